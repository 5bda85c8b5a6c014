/*
 * Provides empty implementations of all four folder callbacks, so a listener can extend this and
 * override only the events it handles. fireInEventDispatchThread stays abstract.
 */
package de.prinonor.powerfolder.event;

/**
 * A {@link FolderListener} that ignores every event; subclasses override what they need.
 */
public abstract class FolderAdapter implements FolderListener {

    @Override
    public void syncProfileChanged(FolderEvent e) {
    }

    @Override
    public void archiveSettingsChanged(FolderEvent e) {
    }

    @Override
    public void archivePurged(FolderEvent e) {
    }

    @Override
    public void statisticsCalculated(FolderEvent e) {
    }
}
