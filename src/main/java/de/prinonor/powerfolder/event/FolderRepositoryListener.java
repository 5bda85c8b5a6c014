/*
 * Callbacks for folder creation, removal, move, unsharing of a sub folder, and the cleanup run.
 * Each receives a FolderRepositoryEvent, and events about the whole repository, such as cleanup,
 * carry no folder.
 */
package de.prinonor.powerfolder.event;

/**
 * Listens to the folder repository.
 */
public interface FolderRepositoryListener extends CoreListener {

    void folderCreated(FolderRepositoryEvent e);

    void folderRemoved(FolderRepositoryEvent e);

    /**
     * A folder was moved to another directory.
     */
    void folderMoved(FolderRepositoryEvent e);

    /**
     * A shared sub folder was turned back into a plain directory of its parent.
     */
    void subFolderUnshared(FolderRepositoryEvent e);

    /**
     * The repository started to remove folders that are no longer used.
     */
    void cleanupStarted(FolderRepositoryEvent e);

    void cleanupFinished(FolderRepositoryEvent e);
}
