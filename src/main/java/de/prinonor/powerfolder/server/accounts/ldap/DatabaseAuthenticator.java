/*
 * Looks the login up by name or e-mail in the AccountStore and checks the given password against
 * the hash stored with the account, turning byte[] credentials into chars first. An unknown login
 * yields null so another Authenticator can be asked. A known account that logs in through LDAP,
 * Shibboleth or RADIUS, or a wrong or empty password, throws AuthenticationFailedException.
 * toChars is also used by RadiusAuthenticator.
 */
package de.prinonor.powerfolder.server.accounts.ldap;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Checks the password against the salted hash stored with the account. Accounts whose password
 * is kept elsewhere (LDAP, Shibboleth, RADIUS) cannot log in here.
 */
public class DatabaseAuthenticator implements Authenticator {

    private final AccountStore accountStore;

    public DatabaseAuthenticator(AccountStore accountStore) {
        Reject.ifNull(accountStore, "AccountStore");
        this.accountStore = accountStore;
    }

    @Override
    public Account authenticate(String login, Object credentials) {
        Account account = accountStore.findByNameOrEmail(login);
        if (account == null) {
            return null;
        }
        // Refused before the password is looked at, so any database hash such an account may carry
        // never lets it in here.
        if (account.authByLDAP() || account.authByShibboleth() || account.authByRADIUS()) {
            throw new AuthenticationFailedException("Unable to authenticate user " + login
                + ". Account does not log in by database password");
        }
        char[] password = toChars(credentials);
        try {
            // An empty or unconvertible password is refused without asking the account to compare.
            if (password == null || password.length == 0 || !account.passwordMatches(password)) {
                throw new AuthenticationFailedException("Unable to authenticate user " + login
                    + ". Wrong password");
            }
        } finally {
            // A converted copy is ours to clear; the caller's char[] is left for completeLogin.
            if (password != null && password != credentials) {
                LoginUtil.clear(password);
            }
        }
        return account;
    }

    @Override
    public boolean requiresRedirect(String username) {
        return false;
    }

    /**
     * @return the password as chars: char[] as given, byte[] decoded as UTF-8, null otherwise.
     */
    static char[] toChars(Object credentials) {
        // A char[] comes back as the very object passed in, which is how callers tell by identity
        // whether the array is theirs or a copy they must clear.
        if (credentials instanceof char[]) {
            return (char[]) credentials;
        }
        if (credentials instanceof byte[]) {
            CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap((byte[]) credentials));
            char[] password = Arrays.copyOfRange(chars.array(), chars.position(), chars.limit());
            // Zeroes the decoder's buffer, which still holds the decoded password, once the exact
            // range has been copied out.
            Arrays.fill(chars.array(), '\0');
            return password;
        }
        return null;
    }
}
