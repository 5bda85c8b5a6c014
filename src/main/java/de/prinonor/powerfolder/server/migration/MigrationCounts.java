/*
 * Condenses one MigrationStats entry for the report into two totals and a map of counters. from
 * reads every key in COUNTER_KEYS and keeps only the non-zero ones, in the order of that array.
 */
package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.server.migration.status.MigrationStats;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Documents, folders and the non-zero counters of a migration statistics entry.
 */
public final class MigrationCounts {

    /** The counters taken over, in this order. */
    private static final String[] COUNTER_KEYS = { "existing", "unresolved", "directories",
        "skipped", "versions", "downloaded", "bytes", "versionBytes",
        "deleted", "tags" };

    private final long documents;
    private final long folders;
    /** Non-zero counters in the order of COUNTER_KEYS. */
    private final Map<String, Long> counts;

    private MigrationCounts(long documents, long folders, Map<String, Long> counts) {
        this.documents = documents;
        this.folders = folders;
        this.counts = counts;
    }

    public static MigrationCounts from(MigrationStats stats) {
        // LinkedHashMap keeps the COUNTER_KEYS order. Example: existing=3, unresolved=0,
        // bytes=2048 and all others zero gives {existing=3, bytes=2048}. All zeros give an empty
        // map. Negative values are kept because the test is != 0.
        Map<String, Long> counts = new LinkedHashMap<>();
        for (String key : COUNTER_KEYS) {
            long value = stats.getCount(key);
            if (value != 0) {
                counts.put(key, value);
            }
        }
        // documents takes stats.getDone() and folders takes stats.getFailed().
        return new MigrationCounts(stats.getDone(), stats.getFailed(), counts);
    }

    public long getDocuments() {
        return documents;
    }

    public long getFolders() {
        return folders;
    }

    public Map<String, Long> getCounts() {
        return counts;
    }
}
