/*
 * Carries the per-run state handed to each migration phase: the run name, the job statistics
 * store, the server context, an optional lookup of migration entries by key, and a concurrent
 * cache of lazily built objects shared by every holder of the same context.
 */
package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.server.migrationreport.MigrationJobStore;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class MigrationContext2 {

    private final String name;
    private final MigrationJobStore stats;
    private final ServerContext context;
    private final Map<String, MigrationEntry> entries;
    private final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();

    public MigrationContext2(String name, MigrationJobStore runStats, ServerContext context) {
        this(name, runStats, context, Collections.emptyMap());
    }

    public MigrationContext2(String name, MigrationJobStore runStats, ServerContext context, Map<String, MigrationEntry> entries) {
        this.name     = name;
        this.stats    = runStats;
        this.context = context;
        this.entries = entries;
    }

    public MigrationEntry findEntry(String key) {
        // A null entry map acts like an empty one.
        return entries != null ? entries.get(key) : null;
    }

    public String getName() {
        return name;
    }

    public MigrationJobStore getStats() {
        return stats;
    }

    public ServerContext getContext() {
        return context;
    }

    /**
     * computeIfAbsent runs the factory once per key while concurrent callers wait, but a null
     * result stores nothing, so the next call runs it again. The unchecked cast lets a caller
     * asking for another type under an existing key fail with ClassCastException at its own
     * assignment.
     */
    @SuppressWarnings("unchecked")
    public <T> T getOrCreate(String key, Supplier<T> factory) {
        return (T) cache.computeIfAbsent(key, k -> factory.get());
    }
}
