/*
 * Live progress holder for one migration entry, shared between the thread that updates it and the
 * report that reads it. state and total are volatile and replaced whole. count is an AtomicLong,
 * so concurrent incrementCount and addCount calls, such as one per group node in GroupMigrator,
 * lose no updates.
 */
package de.prinonor.powerfolder.server.migration;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Live progress of a single migration entry.
 */
public final class MigrationEntry {

    private final String key;
    private final String label;
    private volatile String state;
    /**
     * Stays 0 until setTotal is called.
     */
    private volatile long total;
    private final AtomicLong count = new AtomicLong();

    public MigrationEntry(String key, String label) {
        this.key = key;
        this.label = label;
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

    public void setState(String state) {
        this.state = state;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getCount() {
        return count.get();
    }

    /** Adds a positive value to the count; other values are ignored. */
    public void addCount(long value) {
        // Example: addCount(-5) and addCount(0) leave the count unchanged, so the count never goes
        // down.
        if (value > 0) {
            count.addAndGet(value);
        }
    }

    public void incrementCount() {
        count.incrementAndGet();
    }
}
