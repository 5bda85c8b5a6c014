/*
 * Fixed copy of a MigrationEntry's key, label, state, count and total, made by MigrationReport so
 * that the report does not read the live counters.
 */
package de.prinonor.powerfolder.server.migration;

/** Snapshot of the progress of a migration entry, for the report. */
public final class MigrationEntrySnapshot {

    private final String key;
    private final String label;
    private final String state;
    private final long total;
    private final long count;

    /**
     * count comes before total here, unlike the field order. MigrationReport passes getCount() and
     * then getTotal().
     */
    public MigrationEntrySnapshot(String key, String label, String state, long count, long total) {
        this.key = key;
        this.label = label;
        this.state = state;
        this.count = count;
        this.total = total;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getState() {
        return state;
    }

    public long getTotal() {
        return total;
    }

    public long getCount() {
        return count;
    }
}
