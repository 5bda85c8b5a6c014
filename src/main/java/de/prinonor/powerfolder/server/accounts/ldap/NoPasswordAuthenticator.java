/*
 * Grants any login that names a known account without looking at the credentials, but only while
 * the server setting that allows password-less connects is on. The setting is read on every call,
 * so switching it off takes effect at the next login. With the setting off every login throws; an
 * unknown login returns null.
 */
package de.prinonor.powerfolder.server.accounts.ldap;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.util.Reject;

/**
 * Logs in known accounts by their name alone, without checking a password. Only while the
 * setting {@link ConfigurationEntry#SERVER_CONNECT_NO_PASSWORD_ALLOWED} is on.
 */
public class NoPasswordAuthenticator extends PFComponent implements Authenticator {

    private final AccountStore accountStore;

    public NoPasswordAuthenticator(Controller controller, AccountStore accountStore) {
        super(controller);
        Reject.ifNull(accountStore, "AccountStore");
        this.accountStore = accountStore;
    }

    @Override
    public Account authenticate(String login, Object credentials) {
        if (!ConfigurationEntry.SERVER_CONNECT_NO_PASSWORD_ALLOWED
            .getValueBoolean(getController()))
        {
            throw new AuthenticationFailedException(
                "Login without password is not allowed on this server");
        }
        Account account = accountStore.findByNameOrEmail(login);
        if (account != null) {
            // Each password-less login of a known account leaves a fine-level log line.
            logFine("Login of " + account.getUsername() + " without password");
        }
        return account;
    }

    @Override
    public boolean requiresRedirect(String username) {
        return false;
    }
}
