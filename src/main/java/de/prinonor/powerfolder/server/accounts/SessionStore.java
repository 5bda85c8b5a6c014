package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

/**
 * Stores which account each device (node) is logged in with: one session per device, its id is
 * the node id, so {@link #findByID(String)} finds the session of a node.
 */
public interface SessionStore extends GenericDAO<Session> {

    /**
     * @return the devices that have a session of the account.
     */
    Collection<MemberInfo> findMembersOf(AccountInfo account);

    /**
     * @return the OID of the account the device is logged in with, null without session.
     */
    String findAccountOid(MemberInfo node);

    /**
     * Creates the session of the device for the account, replacing an existing one.
     */
    void store(MemberInfo node, AccountInfo account);

    /**
     * Deletes the session of the device (logout).
     */
    void remove(MemberInfo node);

    /**
     * @return the number of devices that have a session.
     */
    int memberCount();
}
