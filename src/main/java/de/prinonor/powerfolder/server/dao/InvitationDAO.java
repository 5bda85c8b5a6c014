package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

/**
 * The pending invitations to folders (and join requests).
 */
public interface InvitationDAO extends GenericDAO<Invitation> {

    /**
     * @return the invitations the account received.
     */
    Collection<Invitation> findByRecipient(Account account);

    /**
     * @return the invitations the account sent.
     */
    Collection<Invitation> findBySender(Account account);

    /**
     * @return the invitations to the folder.
     */
    Collection<Invitation> findByFolder(FolderInfo folder);

    /**
     * @return true if the recipient (username or email) has an invitation to
     *         the folder.
     */
    boolean isInvited(FolderInfo folder, String recipient);

    /**
     * @return true if the recipient (username or email) has an invitation to
     *         become owner of the folder.
     */
    boolean hasPendingOwnerInvitation(FolderInfo folder, String recipient);

    /**
     * Deletes the invitations the account sent or received.
     */
    void deleteByAccount(Account account);

    /**
     * Deletes the invitations to the folder.
     */
    void deleteByFolder(FolderInfo folder);
}
