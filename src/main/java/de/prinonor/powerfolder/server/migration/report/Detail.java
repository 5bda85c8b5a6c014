/*
 * A serializable bean with three settable fields and no logic.
 */
package de.prinonor.powerfolder.server.migration.report;

import java.io.Serializable;

/** A tag of the repository in the analysis report: its id (label), text (detail) and usage count. */
public class Detail implements Serializable {
    private static final long serialVersionUID = 1L;

    private String label;
    private String detail;
    /**
     * Boxed, unlike the long counters of the other beans, so code unboxing it must check for null
     * first.
     */
    private Long count;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getDetail() { return detail; }
    public void setDetail(String detail) { this.detail = detail; }
    /** @return how many items carry the tag, null if unknown */
    public Long getCount() { return count; }
    public void setCount(Long count) { this.count = count; }
}
