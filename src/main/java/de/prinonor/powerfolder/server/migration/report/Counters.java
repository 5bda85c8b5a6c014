/*
 * A plain serializable bean of aggregate figures: item counts by outcome, byte totals, a
 * last-update value and a label. It has no logic; whoever builds it sets each field, and fields
 * never set read as 0 or null.
 */
package de.prinonor.powerfolder.server.migration.report;

import java.io.Serializable;

/** Aggregate statistics of the analysis report (see ReportMapper.toStatistics). */
public class Counters implements Serializable {
    /**
     * Fixed at 1: changing it makes reports serialized earlier fail to read back with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private int totalCount;
    private int migratedCount;
    private int failedCount;
    private int skippedCount;
    private int pendingCount;
    /**
     * Byte totals are long while the item counts are int, so only the counts would wrap past
     * Integer.MAX_VALUE.
     */
    private long totalBytes;
    private long transferredBytes;
    private long lastUpdated;
    private String label;

    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
    public int getMigratedCount() { return migratedCount; }
    public void setMigratedCount(int migratedCount) { this.migratedCount = migratedCount; }
    public int getFailedCount() { return failedCount; }
    public void setFailedCount(int failedCount) { this.failedCount = failedCount; }
    public int getSkippedCount() { return skippedCount; }
    public void setSkippedCount(int skippedCount) { this.skippedCount = skippedCount; }
    public int getPendingCount() { return pendingCount; }
    public void setPendingCount(int pendingCount) { this.pendingCount = pendingCount; }
    public long getTotalBytes() { return totalBytes; }
    public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }
    public long getTransferredBytes() { return transferredBytes; }
    public void setTransferredBytes(long transferredBytes) { this.transferredBytes = transferredBytes; }
    public long getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(long lastUpdated) { this.lastUpdated = lastUpdated; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
}
