/*
 * Jackson model of a search request body, built by setting only the parts needed and then
 * serialized to JSON. NON_NULL inclusion on this class and every nested type omits unset parts, so
 * a request with only the query text set serializes to just its query object. The nested types map
 * the query text, paging window, facet fields and stats requests, and several are written under
 * other JSON names through @JsonProperty.
 */
package de.prinonor.powerfolder.server.analysis.report.alfresco;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The body of an Alfresco search API request (POST .../search/versions/1/search): the AFTS
 * query, paging, includes, fields, facet fields and stats.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class NodeQuery {
    private QueryText query;
    private QueryPaging paging;
    private List<String> include;
    private List<String> fields;
    /**
     * Written as facetFields, an object whose facets list carries the QueryField entries.
     */
    private QueryFacets facetFields;
    private List<QueryStats> stats;

    public QueryText getQuery() { return query; }
    public void setQuery(QueryText query) { this.query = query; }
    public QueryPaging getPaging() { return paging; }
    public void setPaging(QueryPaging paging) { this.paging = paging; }
    public List<String> getInclude() { return include; }
    public void setInclude(List<String> include) { this.include = include; }
    public List<String> getFields() { return fields; }
    public void setFields(List<String> fields) { this.fields = fields; }
    @JsonProperty("facetFields")
    public QueryFacets getFacets() { return facetFields; }
    public void setFacets(QueryFacets facets) { this.facetFields = facets; }
    public List<QueryStats> getStats() { return stats; }
    public void setStats(List<QueryStats> stats) { this.stats = stats; }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class QueryText {
        private String query;
        /**
         * Defaults to afts, so it is always written unless it is explicitly set to null.
         */
        private String language = "afts";

        public String getQuery() { return query; }
        public void setQuery(String query) { this.query = query; }
        public String getLanguage() { return language; }
        public void setLanguage(String language) { this.language = language; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class QueryPaging {
        /**
         * Boxed, so an unset value stays null and is omitted; the setters take int, so once set a
         * value cannot be cleared back to null through them.
         */
        private Integer maxItems;
        private Integer skipCount;

        public Integer getMaxItems() { return maxItems; }
        public void setMaxItems(int maxItems) { this.maxItems = maxItems; }
        public Integer getSkipCount() { return skipCount; }
        public void setSkipCount(int skipCount) { this.skipCount = skipCount; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class QueryField {
        private String field;
        /**
         * Boxed like the paging values, so a facet field without a limit omits it.
         */
        private Integer limit;

        public String getField() { return field; }
        public void setField(String field) { this.field = field; }
        public Integer getLimit() { return limit; }
        public void setLimit(int limit) { this.limit = limit; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class QueryFacets {
        private List<QueryField> facets;

        /**
         * Written as facets inside facetFields, e.g. {facets: [{field: ..., limit: 10}]}.
         */
        @JsonProperty("facets")
        public List<QueryField> getFields() { return facets; }
        public void setFields(List<QueryField> fields) { this.facets = fields; }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class QueryStats {
        private String field;
        private String label;

        public String getField() { return field; }
        public void setField(String field) { this.field = field; }
        /**
         * Written under label; getName and setName are only the Java-side names.
         */
        @JsonProperty("label")
        public String getName() { return label; }
        public void setName(String name) { this.label = name; }
    }
}
