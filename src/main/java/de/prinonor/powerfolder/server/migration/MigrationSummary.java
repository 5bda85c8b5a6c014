/*
 * Builds an immutable snapshot from a list of site records. It holds counts per SiteState with
 * every state preset, the number of non-null records and a sorted copy of the messages. The
 * getters only read this snapshot, so later changes to the records never show in it.
 */
package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.server.migration.report.MigrationRecord;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** How many sites are in which migration state, with the messages of the run. */
public final class MigrationSummary {

    private final Map<SiteState, Integer> counts;
    private final int total;
    private final Set<String> messages;

    private MigrationSummary(Map<SiteState, Integer> counts, int total, Set<String> messages) {
        this.counts = counts;
        this.total = total;
        this.messages = messages;
    }

    /**
     * @param records
     *            the sites; null counts as none
     * @param messages
     *            the distinct messages of the run
     */
    public static MigrationSummary summarize(List<MigrationRecord> records, Set<String> messages) {
        // Presetting every state to 0 lets getCounts list all states and lets getCount unbox
        // without a null check.
        Map<SiteState, Integer> counts = new EnumMap<>(SiteState.class);
        for (SiteState state : SiteState.values()) {
            counts.put(state, 0);
        }
        int total = 0;
        if (records != null) {
            for (MigrationRecord record : records) {
                if (record != null) {
                    // Null records are skipped and not totalled; a record without a state counts
                    // as NOT_MIGRATED.
                    SiteState state = record.getState() != null ? record.getState()
                        : SiteState.NOT_MIGRATED;
                    counts.merge(state, 1, Integer::sum);
                    total++;
                }
            }
        }
        // The TreeSet copy sorts the messages and drops duplicates; a null message set throws
        // NullPointerException.
        return new MigrationSummary(Collections.unmodifiableMap(counts), total,
            Collections.unmodifiableSet(new TreeSet<>(messages)));
    }

    /** @return the number of sites per state, every state present */
    public Map<SiteState, Integer> getCounts() {
        return counts;
    }

    public int getCount(SiteState state) {
        return counts.get(state);
    }

    public int getTotal() {
        return total;
    }

    /** @return sites migrated, verified or failing verification: done with the migration */
    public int getDone() {
        // Example: 3 migrated, 2 verified and 1 verification failed give 6; FAILED, QUEUED and
        // IN_PROGRESS sites are not counted.
        return getCount(SiteState.MIGRATED) + getCount(SiteState.VERIFIED)
            + getCount(SiteState.VERIFICATION_FAILED);
    }

    public Set<String> getMessages() {
        return messages;
    }
}
