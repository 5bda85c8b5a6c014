/*
 * Wraps an authenticated Account as a java.security.Principal, so it can be used wherever a
 * principal is expected; the principal's name is the account's username.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Reject;

import java.io.Serializable;
import java.security.Principal;

/**
 * A request principal that carries an authenticated account. {@link WebAuth} and the WebDAV
 * store accept it as proof of login.
 */
public class AccountPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final Account account;

    /**
     * @param account
     *            the authenticated account
     */
    public AccountPrincipal(Account account) {
        Reject.ifNull(account, "Account");
        this.account = account;
    }

    /**
     * @return the authenticated account.
     */
    public Account getAccount() {
        return account;
    }

    /**
     * @return the username of the account.
     */
    @Override
    public String getName() {
        // account is read without a null check, relying on the check in the constructor.
        return account.getUsername();
    }

    @Override
    public String toString() {
        return "AccountPrincipal[" + account.getUsername() + "]";
    }
}
