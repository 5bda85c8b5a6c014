/*
 * Counts progress with atomic longs: two fixed counters and a map of named ones created on first
 * use. Any number of threads may call the mark and add methods at once. Readers get each value as
 * of its own read, not a consistent snapshot across counters.
 */
package de.prinonor.powerfolder.server.migration.status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Statistics of one migration key (phase): items done, items failed and named counters
 * ("existing", "unresolved", "skipped", ...). Thread-safe.
 */
public class MigrationStats {

    private final AtomicLong done = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

    public void markDone() {
        done.incrementAndGet();
    }

    public void markFailed() {
        failed.incrementAndGet();
    }

    public void add(String counter, long n) {
        // computeIfAbsent creates a new counter atomically, so two threads adding to the same new
        // name share one AtomicLong; n may be negative.
        counters.computeIfAbsent(counter, k -> new AtomicLong()).addAndGet(n);
    }

    /** @return the items migrated (documents, accounts, groups, ... as the key counts them) */
    public long getDone() {
        return done.get();
    }

    /** @return the items that failed */
    public long getFailed() {
        return failed.get();
    }

    public long getCount(String counter) {
        AtomicLong value = counters.get(counter);
        // An unknown name reads as 0 and creates no entry.
        return value != null ? value.get() : 0;
    }
}
