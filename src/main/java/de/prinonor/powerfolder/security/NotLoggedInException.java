/*
 * Unchecked exception, since it extends SecurityException, signalling that no account is logged
 * in; the no-argument form carries a fixed message.
 */
package de.prinonor.powerfolder.security;

/**
 * Thrown when an action needs a logged-in account and there is none.
 */
public class NotLoggedInException extends SecurityException {

    private static final long serialVersionUID = 100L;

    public NotLoggedInException() {
        super("Not logged in");
    }

    public NotLoggedInException(String message) {
        super(message);
    }
}
