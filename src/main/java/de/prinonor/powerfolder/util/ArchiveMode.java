package de.prinonor.powerfolder.util;

/**
 * How the old versions of changed or deleted files of a folder are kept.
 */
public enum ArchiveMode {
    /** Every replaced or deleted file goes to the folder's archive. */
    FULL_BACKUP
}
