/*
 * Names the six status values a migration can have.
 */
package de.prinonor.powerfolder.server.migration;

public enum MigrationStatus {
    PENDING,
    IN_PROGRESS,
    DONE,
    FAILED,
    SKIPPED,
    DISABLED
}
