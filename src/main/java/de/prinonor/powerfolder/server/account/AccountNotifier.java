package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.security.Account;

/**
 * Service that sends the mails new accounts receive.
 */
public interface AccountNotifier {

    /**
     * Sends the welcome mail to a newly registered account. With an invitation it carries the
     * link to finish the registration (set a password) with a new registration token of the
     * account.
     *
     * @param account
     *            the new account
     * @param inviteToken
     *            non-blank for an invited account (e.g. the inviting account's id), null for a
     *            plain welcome mail
     */
    void sendWelcomeEmail(Account account, String inviteToken);
}
