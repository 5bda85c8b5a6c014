/*
 * The declared order fixes the order in which the per-state counts of MigrationSummary iterate.
 */
package de.prinonor.powerfolder.server.migration;

/** Migration state of one Alfresco site in the analysis report. */
public enum SiteState {
    NOT_MIGRATED,
    QUEUED,
    IN_PROGRESS,
    MIGRATED,
    VERIFIED,
    VERIFICATION_FAILED,
    FAILED
}
