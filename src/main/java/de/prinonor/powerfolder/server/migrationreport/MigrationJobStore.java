/*
 * Routes counts by key to one MigrationStats per key, created on first use, and keeps a bounded
 * list of error lines. The map and each stats object are concurrent, so parallel workers call the
 * mark, add and record methods without outside locking. Readers get the live stats map but only a
 * copy of the error list.
 */
package de.prinonor.powerfolder.server.migrationreport;

import de.prinonor.powerfolder.server.migration.status.MigrationStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The migration statistics of the engine, per key (phase name): items done and failed, named
 * counters and the last error lines. Phases of parallel sites count into it at the same time.
 */
public class MigrationJobStore {

    private static final Logger LOG = Logger.getLogger(MigrationJobStore.class.getName());

    /** Error lines kept; older ones are dropped. */
    private static final int MAX_ERRORS = 500;

    private final Map<String, MigrationStats> phaseStates = new ConcurrentHashMap<>();
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>());

    private MigrationStats of(String key) {
        // computeIfAbsent on the concurrent map gives every caller of one key the same stats
        // object, even when several ask for a new key at once.
        return phaseStates.computeIfAbsent(key, k -> new MigrationStats());
    }

    /** Counts one item of the key as done. */
    public void markDone(String key) {
        of(key).markDone();
    }

    /** Counts one item of the key as failed. */
    public void markFailed(String key) {
        of(key).markFailed();
    }

    /** Adds n to a named counter of the key. */
    public void add(String key, String counter, long n) {
        of(key).add(counter, n);
    }

    /** Records the error of one item (site, account, group, node) of the key. */
    public void recordError(String itemId, String key, String message) {
        String line = key + " " + itemId + ": " + message;
        LOG.fine(line);
        // The add and the trim share one lock, so the size check sees its own add; the 501st line
        // removes the oldest, keeping at most 500.
        synchronized (errors) {
            errors.add(line);
            if (errors.size() > MAX_ERRORS) {
                errors.remove(0);
            }
        }
    }

    /** @return the live statistics per key */
    public Map<String, MigrationStats> getPhaseStates() {
        // Live map, not a copy: keys can appear while it is being read.
        return phaseStates;
    }

    /** @return a copy of the last error lines */
    public List<String> getErrors() {
        synchronized (errors) {
            return new ArrayList<>(errors);
        }
    }
}
