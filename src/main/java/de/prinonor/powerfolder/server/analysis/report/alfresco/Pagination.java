/*
 * Jackson bean for the pagination block of an Alfresco list answer: the entries in this page,
 * whether more follow, the total, the skip count and the maximum items.
 */
package de.prinonor.powerfolder.server.analysis.report.alfresco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The "pagination" of an Alfresco list answer. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pagination {
    private int count;
    private boolean hasMoreItems;
    private int totalItems;
    private int skipCount;
    private int maxItems;

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }
    /**
     * A method named hasMoreItems() is neither getX nor isX, so Jackson would not find it as a
     * getter; the annotation binds it to the hasMoreItems key for writing.
     */
    @JsonProperty("hasMoreItems")
    public boolean hasMoreItems() { return hasMoreItems; }
    public void setHasMoreItems(boolean hasMoreItems) { this.hasMoreItems = hasMoreItems; }
    public int getTotalItems() { return totalItems; }
    public void setTotalItems(int totalItems) { this.totalItems = totalItems; }
    public int getSkipCount() { return skipCount; }
    public void setSkipCount(int skipCount) { this.skipCount = skipCount; }
    public int getMaxItems() { return maxItems; }
    public void setMaxItems(int maxItems) { this.maxItems = maxItems; }
}
