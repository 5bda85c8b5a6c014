package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;

/**
 * Told when the recipient of an invitation accepts or declines it.
 */
public interface InvitationListener {

    /**
     * @param recipient
     *            the account that accepted
     */
    void invitationAccept(Account recipient, Invitation invitation);

    /**
     * @param recipient
     *            the account that declined
     */
    void invitationDecline(Account recipient, Invitation invitation);
}
