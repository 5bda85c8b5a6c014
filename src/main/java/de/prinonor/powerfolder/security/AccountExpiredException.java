/*
 * Signals that an account's subscription has lapsed; the message carries the account's username,
 * or "unknown" when no account is given.
 */
package de.prinonor.powerfolder.security;

/**
 * Thrown when an account's online storage subscription is no longer valid.
 */
public class AccountExpiredException extends SecurityException {

    private static final long serialVersionUID = 100L;

    public AccountExpiredException(Account account) {
        super("Account expired: "
            + (account != null ? account.getUsername() : "unknown"));
    }
}
