package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.security.Account;

/**
 * Service that sends the mails new accounts receive.
 */
public interface AccountNotifier {

    /**
     * Sends the welcome mail to a newly registered account. With an invitation token it carries
     * the link to finish the registration (set a password).
     *
     * @param account
     *            the new account
     * @param inviteToken
     *            the secret of the registration token, null for a plain welcome mail
     */
    void sendWelcomeEmail(Account account, String inviteToken);
}
