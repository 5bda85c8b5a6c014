/*
 * A one-way flag: only cancel writes it and it only ever becomes true, so one token serves a
 * single run.
 */
package de.prinonor.powerfolder.server.migration;

/**
 * The cancel token of one migration run, shared by the job and every phase of the run (through
 * {@link MigrationContext2#getContext()}). Not the cluster's server context.
 */
public final class ServerContext {

    /**
     * Volatile, so workers see a cancel without locking.
     */
    private volatile boolean cancelled;

    /** Asks the run to stop: sites stop after their current phase, queued sites never start. */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
