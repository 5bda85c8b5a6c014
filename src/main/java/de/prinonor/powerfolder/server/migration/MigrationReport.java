/*
 * Builds a point-in-time view of a migration run for the report. With a MigrationContext it copies
 * run state and times, one MigrationEntrySnapshot per entry, the failed folder bindings, a
 * MigrationCounts per phase and the messages, each into a list or map built here. Without a
 * context only the progress summary over the records is filled. The flags are false, the other
 * fields are null or empty collections.
 */
package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.migration.status.MigrationStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Snapshot of the current migration run. */
public final class MigrationReport {

    private final boolean running;
    private final boolean complete;
    private final String siteId;
    private final MigrationState state;
    private final Date startedAt;
    private final Date endedAt;
    /** Summary over the records of the run. */
    private final MigrationSummary progress;
    private final List<MigrationEntrySnapshot> entries;
    private final List<MigratedItem> failures;
    /** Migration statistics per key. */
    private final Map<String, MigrationCounts> counts;
    private final List<String> messages;
    private final boolean valid;

    /**
     * Composes the snapshot from the context of the run, or from the records
     * alone when there is no context.
     */
    public MigrationReport(MigrationContext context, List<MigrationRecord> bindings) {
        // No run context: the records alone are summarised, against an empty message set.
        if (context == null) {
            this.running = false;
            this.complete = false;
            this.siteId = null;
            this.state = null;
            this.startedAt = null;
            this.endedAt = null;
            this.progress = MigrationSummary.summarize(bindings, Collections.emptySet());
            this.entries = Collections.emptyList();
            this.failures = Collections.emptyList();
            this.counts = Collections.emptyMap();
            this.messages = Collections.emptyList();
            // In both branches valid takes the current value of SitePurger.isDeletionRunning().
            this.valid = SitePurger.isDeletionRunning();
            return;
        }
        // true only for RUNNING. PAUSED, PENDING, FAILED and FINISHED all give false.
        this.running = context.getState() == MigrationState.RUNNING;
        this.complete = context.isComplete();
        this.siteId = context.getSiteId();
        this.state = context.getState();
        this.startedAt = context.getStartedAt();
        this.endedAt = context.getEndedAt();
        // The messages go in as a HashSet, so duplicates count once in the summary, while the
        // messages field below keeps them in a list.
        this.progress = MigrationSummary.summarize(bindings, context.getMessages() != null
            ? new HashSet<>(context.getMessages()) : Collections.emptySet());
        this.valid = SitePurger.isDeletionRunning();
        List<MigrationEntrySnapshot> displayEntries = new ArrayList<>();
        // One snapshot per entry, in the iteration order of getEntryMap().values(). Count and
        // total are read by separate calls.
        for (MigrationEntry entry : context.getEntryMap().values()) {
            displayEntries.add(new MigrationEntrySnapshot(entry.getKey(), entry.getLabel(), entry.getState(), entry.getCount(), entry.getTotal()));
        }
        this.entries = displayEntries;
        List<MigratedItem> failed = new ArrayList<>();
        // Only the folder bindings of sites that failed, in the run or in its verification.
        for (FolderBinding binding : context.getFolderBindings()) {
            if (binding.getState() == SiteState.FAILED
                || binding.getState() == SiteState.VERIFICATION_FAILED) {
                // The binding's message is passed in the kind position of MigratedItem, so getKind
                // returns it.
                failed.add(new MigratedItem(binding.getName(), binding.getDisplayName(), binding.getState(), binding.getMessage()));
            }
        }
        this.failures = failed;
        Map<String, MigrationCounts> statsCopy = new LinkedHashMap<>();
        // Each phase's MigrationStats is reduced by MigrationCounts.from. LinkedHashMap keeps the
        // phase order of getPhaseStates().
        for (Map.Entry<String, MigrationStats> statsEntry : context
            .getStats().getPhaseStates().entrySet()) {
            statsCopy.put(statsEntry.getKey(), MigrationCounts.from(statsEntry.getValue()));
        }
        this.counts = statsCopy;
        // The list is copied. A null message list gives an empty list.
        this.messages = context.getMessages() != null ? new ArrayList<>(context.getMessages()) : Collections.emptyList();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isComplete() {
        return complete;
    }

    public String getSiteId() {
        return siteId;
    }

    public MigrationState getState() {
        return state;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public Date getEndedAt() {
        return endedAt;
    }

    public MigrationSummary getProgress() {
        return progress;
    }

    public List<MigrationEntrySnapshot> getEntries() {
        return entries;
    }

    public List<MigratedItem> getFailures() {
        return failures;
    }

    public Map<String, MigrationCounts> getCounts() {
        return counts;
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean isValid() {
        return valid;
    }
}
