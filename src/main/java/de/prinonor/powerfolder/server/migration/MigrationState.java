package de.prinonor.powerfolder.server.migration;

/** Lifecycle of a migration run. */
public enum MigrationState {

    /** Not started yet. */
    PENDING,

    /** Is running. */
    RUNNING,

    /** Was stopped. */
    PAUSED,

    /** Ended with a failure. */
    FAILED,

    /** Completed. */
    FINISHED
}
