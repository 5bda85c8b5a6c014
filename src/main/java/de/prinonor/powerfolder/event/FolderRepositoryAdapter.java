/*
 * Provides no-op implementations of all six repository callbacks, so a listener overrides only the
 * ones it needs. fireInEventDispatchThread stays abstract and must still be implemented by the
 * subclass.
 */
package de.prinonor.powerfolder.event;

/**
 * A {@link FolderRepositoryListener} that ignores every event; subclasses override what they
 * need.
 */
public abstract class FolderRepositoryAdapter implements FolderRepositoryListener {

    @Override
    public void folderCreated(FolderRepositoryEvent e) {
    }

    @Override
    public void folderRemoved(FolderRepositoryEvent e) {
    }

    @Override
    public void folderMoved(FolderRepositoryEvent e) {
    }

    @Override
    public void subFolderUnshared(FolderRepositoryEvent e) {
    }

    @Override
    public void cleanupStarted(FolderRepositoryEvent e) {
    }

    @Override
    public void cleanupFinished(FolderRepositoryEvent e) {
    }
}
