/*
 * Jackson model of a search answer. NodePage holds the page's pagination, the hits each wrapped as
 * an AlfrescoNode, and the search context with facet results. Each facet group has labelled
 * buckets, and each bucket has an optional count and a list of metrics whose value carries a sum.
 * Unknown fields are ignored throughout, and several JSON names are bound to differently named
 * accessors, e.g. buckets to getValues and metrics to getStats. Any list is null when the answer
 * lacks it, so readers must check before iterating.
 */
package de.prinonor.powerfolder.server.analysis.report.alfresco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The answer of the Alfresco search API: {"list": {"pagination", "entries": [{"entry"}],
 * "context": {"facetsFields": [...], "facets": [...]}}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeQueryResponse {
    private NodePage list;

    public NodePage getList() { return list; }
    public void setList(NodePage list) { this.list = list; }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NodePage {
        private Pagination pagination;
        /**
         * Unlike NodeListResponse.entities, nothing here skips null wrappers or wrappers without
         * an entry.
         */
        private List<NodeWrapper> entries;
        private SearchContext context;

        public Pagination getPagination() { return pagination; }
        public void setPagination(Pagination pagination) { this.pagination = pagination; }
        public List<NodeWrapper> getEntries() { return entries; }
        public void setEntries(List<NodeWrapper> entries) { this.entries = entries; }
        public SearchContext getContext() { return context; }
        public void setContext(SearchContext context) { this.context = context; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class NodeWrapper {
        /**
         * Null when a hit carries no entry object.
         */
        private AlfrescoNode entry;

        public AlfrescoNode getEntry() { return entry; }
        public void setEntry(AlfrescoNode entry) { this.entry = entry; }
    }

    /** Facet results: field facets ("facetsFields") and grouped facets with metrics ("facets"). */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SearchContext {
        /**
         * Two lists of the same type read from differently named JSON arrays: facetsFields for
         * plain field facets and facets for grouped facets with metrics.
         */
        private List<FacetGroup> facetsFields;
        private List<FacetGroup> facets;

        @JsonProperty("facetsFields")
        public List<FacetGroup> getFields() { return facetsFields; }
        @JsonProperty("facetsFields")
        public void setFields(List<FacetGroup> fields) { this.facetsFields = fields; }
        @JsonProperty("facets")
        public List<FacetGroup> getGroups() { return facets; }
        @JsonProperty("facets")
        public void setGroups(List<FacetGroup> groups) { this.facets = groups; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FacetGroup {
        /**
         * The label that identifies this group among the context's facet results.
         */
        private String label;
        private List<FacetValue> buckets;

        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
        @JsonProperty("buckets")
        public List<FacetValue> getValues() { return buckets; }
        @JsonProperty("buckets")
        public void setValues(List<FacetValue> values) { this.buckets = values; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FacetValue {
        private String label;
        /**
         * Boxed, so a bucket without a count reads as null rather than 0.
         */
        private Long count;
        private List<FacetStat> metrics;

        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
        public Long getCount() { return count; }
        public void setCount(Long count) { this.count = count; }
        @JsonProperty("metrics")
        public List<FacetStat> getStats() { return metrics; }
        @JsonProperty("metrics")
        public void setStats(List<FacetStat> stats) { this.metrics = stats; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FacetStat {
        /**
         * The metric type from the JSON, exposed as getName.
         */
        private String type;
        private StatValue value;

        @JsonProperty("type")
        public String getName() { return type; }
        @JsonProperty("type")
        public void setName(String type) { this.type = type; }
        public StatValue getValue() { return value; }
        public void setValue(StatValue value) { this.value = value; }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class StatValue {
        /**
         * Primitive, so a value without a sum reads as 0; a long holds totals beyond the int
         * range.
         */
        private long sum;

        public long getSum() { return sum; }
        public void setSum(long sum) { this.sum = sum; }
    }
}
