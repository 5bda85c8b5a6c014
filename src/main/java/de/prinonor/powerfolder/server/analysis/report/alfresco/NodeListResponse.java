/*
 * Generic Jackson model of one page of a REST collection answer, unwrapping each entry into an
 * element of type E. Jackson can only build E when it is given the full generic type, such as
 * through a TypeReference; with the raw class, entries come back as maps.
 */
package de.prinonor.powerfolder.server.analysis.report.alfresco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection answer of the Alfresco REST API:
 * {"list": {"pagination": {...}, "entries": [{"entry": {...}}]}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeListResponse<E> {
    private NodeList<E> list;

    public NodeList<E> getList() { return list; }
    public void setList(NodeList<E> list) { this.list = list; }

    /** @return the entities of this page, never null */
    public List<E> entities() {
        // Builds a new list in page order. A missing list or entries array gives an empty list,
        // and null wrappers or wrappers without an entry are skipped, so three entries with one
        // empty wrapper yield two elements.
        List<E> result = new ArrayList<>();
        if (list != null && list.getEntries() != null) {
            for (Entry<E> e : list.getEntries()) {
                if (e != null && e.getEntry() != null) {
                    result.add(e.getEntry());
                }
            }
        }
        return result;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NodeList<E> {
        private Pagination pagination;
        private List<Entry<E>> entries;

        public Pagination getPagination() { return pagination; }
        public void setPagination(Pagination pagination) { this.pagination = pagination; }
        public List<Entry<E>> getEntries() { return entries; }
        public void setEntries(List<Entry<E>> entries) { this.entries = entries; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Entry<E> {
        private E entry;

        public E getEntry() { return entry; }
        public void setEntry(E entry) { this.entry = entry; }
    }
}
