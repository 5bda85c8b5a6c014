/*
 * Signals that an account exists but has not yet been activated, with a fixed message.
 */
package de.prinonor.powerfolder.security;

/**
 * Thrown when an account has not been activated yet.
 */
public class AccountNotActiveException extends SecurityException {

    private static final long serialVersionUID = 100L;

    public AccountNotActiveException() {
        super("Account not activated yet");
    }
}
