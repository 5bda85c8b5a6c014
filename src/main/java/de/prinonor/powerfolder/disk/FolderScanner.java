/*
 * Stops every local-file scan that is running now: each folder the repository returns is asked to
 * abort, but only if it reports that it is scanning. No state is kept beyond the repository
 * reference.
 */
package de.prinonor.powerfolder.disk;

/**
 * Controls the scans of all local files of the mounted folders, see
 * {@link Folder#scanLocalFiles()}.
 */
public class FolderScanner {

    private final FolderRepository repository;

    FolderScanner(FolderRepository repository) {
        this.repository = repository;
    }

    /**
     * Stops the scans that run now. The index keeps what they found so far;
     * the folders scan again on their next maintenance.
     */
    public void abortScan() {
        for (Folder folder : repository.getFolders(true)) {
            if (folder.isScanning()) {
                folder.abortScan();
            }
        }
    }
}
