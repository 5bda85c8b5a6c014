package de.prinonor.powerfolder.server.accounts.ldap;

import de.prinonor.powerfolder.security.Account;

/**
 * Checks the credentials of a login against one source of accounts (database, LDAP, RADIUS,
 * Shibboleth).
 */
public interface Authenticator {

    /**
     * @param login
     *            the username or e-mail address
     * @param credentials
     *            the password as char[] or as UTF-8 byte[]
     * @return the authenticated account, null if this source does not know the login
     * @throws de.prinonor.powerfolder.security.AuthenticationFailedException
     *             if the source knows the login but the credentials are wrong
     */
    Account authenticate(String login, Object credentials);

    /**
     * @return true if the user must be sent elsewhere (e.g. to an identity provider) to log in.
     */
    boolean requiresRedirect(String username);
}
