/*
 * Pairs the folder, kept as the event source, with the Member that joined or left. The member
 * field is transient, so a serialized copy of the event carries null for it.
 */
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.disk.Folder;

import java.util.EventObject;

/**
 * A node joined or left a folder.
 */
public class FolderMembershipEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Member member;

    public FolderMembershipEvent(Folder source, Member member) {
        super(source);
        this.member = member;
    }

    public Folder getFolder() {
        return (Folder) getSource();
    }

    /**
     * @return the node that joined or left
     */
    public Member getMember() {
        return member;
    }
}
