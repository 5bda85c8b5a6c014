/*
 * Holds the parameters of one file index search: a set of node ids, a directory path, a result cap
 * and a sort order. The object is filled through its setters and then handed as the only argument
 * to FileInfoDAO.findFilesFast. Setters store their argument as given, without any checks.
 */
package de.prinonor.powerfolder.disk.dao;

import de.prinonor.powerfolder.disk.Folder;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What to look for in the file index: the domains (ids of the nodes whose
 * view of a folder is searched), the directory, how many results and in which
 * order.
 */
public class FileInfoCriteria implements Serializable {

    private static final long serialVersionUID = 100L;

    /**
     * The orders a file list can be sorted in.
     */
    public enum SortField {
        NAME, SIZE, DATE;

        /**
         * @param value
         *            the name of a sort field, any case.
         * @return the sort field of that name, null for a blank or unknown
         *         name.
         */
        public static SortField parse(String value) {
            // A null name gives null, the same as an unknown one, so parse never throws.
            if (value == null) {
                return null;
            }
            // Surrounding spaces are dropped first, so " date " gives DATE, while a blank string
            // trims to "" and matches no constant.
            String name = value.trim();
            // A case-insensitive scan over the constants; valueOf would need exact upper case and
            // would throw on unknown names.
            for (SortField field : values()) {
                if (field.name().equalsIgnoreCase(name)) {
                    return field;
                }
            }
            return null;
        }
    }

    /**
     * Insertion-ordered and free of duplicates: adding the same node id twice keeps one entry, and
     * iteration follows the order of adding.
     */
    private final Set<String> domains = new LinkedHashSet<>();
    private String path;
    /**
     * -1 by default, which falls under the rule that 0 or less means all results.
     */
    private int maxResults = -1;
    /**
     * Null until setSort is called, which getSortField reports as the default order.
     */
    private SortField sortField;
    private boolean sortDescending;

    /**
     * Searches the local node's view of the folder.
     */
    public void addMySelf(Folder folder) {
        // Resolves the local node's id through the folder's controller, so the folder must not be
        // null.
        domains.add(folder.getController().getMySelf().getId());
    }

    /**
     * Searches no node's view until domains are added again.
     */
    public void clearDomains() {
        domains.clear();
    }

    /**
     * @return the ids of the nodes whose view is searched.
     */
    public Set<String> getDomains() {
        // A read-only view over the live set: later addMySelf or clearDomains calls show through
        // it, but callers cannot change it.
        return Collections.unmodifiableSet(domains);
    }

    /**
     * @param path
     *            the relative name of the directory whose direct entries are
     *            searched, empty for the folder's base directory.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * @param maxResults
     *            the most results wanted, 0 or less for all.
     */
    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getMaxResults() {
        return maxResults;
    }

    /**
     * Sorts the results by the field.
     */
    public void setSort(SortField sortField, boolean descending) {
        // Both values are set together; a null field returns to the default order, while the
        // descending flag is still stored as given.
        this.sortField = sortField;
        this.sortDescending = descending;
    }

    /**
     * @return the field to sort by, null for the default order.
     */
    public SortField getSortField() {
        return sortField;
    }

    public boolean isSortDescending() {
        return sortDescending;
    }

    @Override
    public String toString() {
        // The flag is printed only when set, e.g. "sort=NAME desc"; an unset sort prints
        // "sort=null".
        return "FileInfoCriteria [domains=" + domains + ", path=" + path
            + ", maxResults=" + maxResults + ", sort=" + sortField
            + (sortDescending ? " desc" : "") + "]";
    }
}
