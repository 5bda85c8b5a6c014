package de.prinonor.powerfolder.event;

/**
 * Listens to the changes of a folder.
 */
public interface FolderListener extends CoreListener {

    /**
     * The transfer (sync) profile of the folder changed.
     */
    void syncProfileChanged(FolderEvent e);

    /**
     * The archive settings (versions kept) of the folder changed.
     */
    void archiveSettingsChanged(FolderEvent e);

    /**
     * Old versions were removed from the archive of the folder.
     */
    void archivePurged(FolderEvent e);

    /**
     * The statistics (sizes, file counts) of the folder were calculated anew.
     */
    void statisticsCalculated(FolderEvent e);
}
