/*
 * Two callbacks, for a node joining and leaving a folder, each receiving a FolderMembershipEvent.
 */
package de.prinonor.powerfolder.event;

/**
 * Listens to the members of a folder.
 */
public interface FolderMembershipListener extends CoreListener {

    void memberJoined(FolderMembershipEvent e);

    void memberLeft(FolderMembershipEvent e);
}
