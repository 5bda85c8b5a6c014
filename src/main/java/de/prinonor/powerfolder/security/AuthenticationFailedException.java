/*
 * Signals that credentials do not authenticate an account or that the account may not log in now,
 * optionally keeping the underlying cause.
 */
package de.prinonor.powerfolder.security;

/**
 * Thrown when the given credentials do not authenticate an account, or the account may not log in
 * now (not yet valid, expired).
 */
public class AuthenticationFailedException extends SecurityException {

    private static final long serialVersionUID = 100L;

    public AuthenticationFailedException(String message) {
        super(message);
    }

    public AuthenticationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
