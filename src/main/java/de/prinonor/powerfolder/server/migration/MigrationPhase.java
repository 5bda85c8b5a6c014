package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.server.migration.report.MigrationRecord;

/**
 * One step of a site migration. The engine runs the phases of a site in order; the phase name
 * is the key of the site's {@link MigrationRecord#getDetails()}.
 */
public interface MigrationPhase {

    /**
     * @return the phase's name, e.g. "sites" or "accounts"
     */
    String getPhaseName();

    /**
     * Migrates one site. Throwing fails the site and skips the later phases.
     */
    void migrate(MigrationRecord record, MigrationContext2 context) throws Exception;

    /**
     * Drops what the phase kept for the run that just ended.
     */
    default void release() {
    }
}
