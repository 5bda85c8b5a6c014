/*
 * Unchecked exception, since it extends SecurityException, signalling a failed permission check;
 * the no-argument form carries a fixed message.
 */
package de.prinonor.powerfolder.security;

/**
 * Thrown when the caller lacks the permission for the requested action.
 */
public class NotAuthorizedException extends SecurityException {

    private static final long serialVersionUID = 100L;

    public NotAuthorizedException() {
        super("Not authorized");
    }

    public NotAuthorizedException(String message) {
        super(message);
    }
}
