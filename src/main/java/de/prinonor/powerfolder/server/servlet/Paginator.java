/*
 * Splits a list of items into numbered pages and reports the current page's bounds, items and
 * counts, also as JSON. The list and set constructors slice the held items in memory:
 * setCurrentPage and setPageSize update the start index, and recalculate then derives the page
 * count and the end index from it. The four-argument constructor takes a list that is already the
 * wanted page, plus the overall total, and only computes the numbers.
 */
package de.prinonor.powerfolder.server.servlet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Paginator<T> {
    public static final int DEFAULT_PAGE_SIZE = 50;
    public static final int UNLIMITED = Integer.MAX_VALUE;

    private List<T> items;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private int currentPage;
    private int firstIndex;
    private int lastIndex;
    private int pageCount;
    // Negative means the total is taken from the item list
    private int totalSize = -1;
    /**
     * When true, getPageItems returns the list whole rather than slicing it; only the
     * four-argument constructor sets it.
     */
    private boolean showAll;

    public Paginator(List<T> newItems) {
        this.items = newItems;
        this.currentPage = 1;
        this.pageCount = 1;
        // Page count is still 1 here, so the page clamps to 1 and the start index to 0 before
        // recalculate sets the real count.
        this.setCurrentPage(this.currentPage);
        this.recalculate();
    }

    public Paginator(Set<T> newItems) {
        // Copied into a list so pages can be cut with subList; item order is the set's iteration
        // order.
        this.items = new ArrayList<>();
        this.items.addAll(newItems);
        this.currentPage = 1;
        this.pageCount = 1;
        this.setCurrentPage(this.currentPage);
        this.recalculate();
    }

    public Paginator(List<T> newItems, int totalSize, int currentPage, int pageSize) {
        this.items = newItems;
        this.showAll = true;

        this.totalSize = Math.max(totalSize, 0);
        this.pageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
        // Ceiling division with at least one page, e.g. total 101 and size 50 give (101 + 49) / 50
        // = 3.
        this.pageCount = Math.max(1, (this.totalSize + this.pageSize - 1) / this.pageSize);
        this.currentPage = Math.min(Math.max(currentPage, 1), this.pageCount);
        this.firstIndex = this.pageSize * (this.currentPage - 1);
        this.lastIndex = Math.min(this.firstIndex + this.pageSize, this.totalSize);
    }

    public void updateFromParams(String currentPage, String pageSize) {
        // The page size comes first, so the page is counted in pages of the new size.
        try {
            this.setPageSize(Integer.parseInt(pageSize));
        } catch (NumberFormatException e) {
            // Ignore invalid value
        }

        try {
            this.setCurrentPage(Integer.parseInt(currentPage));
        } catch (NumberFormatException e) {
            // Ignore invalid value
        }

        this.recalculate();
    }

    private void recalculate() {
        // A page size of zero or less skips the update and keeps the old count and end index.
        if (this.pageSize > 0) {
            int localTotal = this.computeTotal();
            // Rounds up: 101 items in pages of 50 give 2 full pages plus 1, so 3; an empty list
            // gives 0 pages.
            if (0 == localTotal % this.pageSize) {
                this.pageCount = localTotal / this.pageSize;
            } else {
                this.pageCount = localTotal / this.pageSize + 1;
            }

            this.lastIndex = this.firstIndex + this.pageSize;
            if (this.lastIndex > localTotal) {
                this.lastIndex = localTotal;
            }
        }
    }

    private int computeTotal() {
        return 0 <= this.totalSize ? this.totalSize : this.items.size();
    }

    public List<T> getPageItems() {
        // A subList view, so it reflects the backing list rather than a copy.
        return this.showAll ? this.items : this.items.subList(this.firstIndex, this.lastIndex);
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        this.recalculate();
    }

    public int getCurrentPage() {
        return this.currentPage;
    }

    public void setCurrentPage(int currentPage) {
        // Checked before the lower bound, so with 0 pages the page becomes 0; with 3 pages, asking
        // for 7 gives 3 and a start index of 100 for size 50.
        if (currentPage >= this.pageCount) {
            this.currentPage = this.pageCount;
        } else if (currentPage <= 1) {
            this.currentPage = 1;
        } else {
            this.currentPage = currentPage;
        }

        this.firstIndex = (this.currentPage - 1) * this.pageSize;
        // Guards the page-0 case, which would otherwise give a start index of minus one page size.
        if (this.firstIndex < 0) {
            this.firstIndex = 0;
        }

        this.recalculate();
    }

    public int getPageCount() {
        return this.pageCount;
    }

    public int getPreviousPage() {
        // Returns 0 to mean there is no previous page, as getNextPage does past the last page.
        return 1 < this.currentPage ? this.currentPage - 1 : 0;
    }

    public int getNextPage() {
        return this.currentPage < this.pageCount ? this.currentPage + 1 : 0;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("curPage", this.getCurrentPage());
        json.put("maxPages", this.getPageCount());
        json.put("pageSize", this.getPageSize());
        json.put("totalSize", this.computeTotal());
        return json;
    }
}
