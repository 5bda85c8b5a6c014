/*
 * Unchecked exception for actions refused on security grounds. The four constructors only pass the
 * message and cause on to RuntimeException, so no method has to declare it.
 */
package de.prinonor.powerfolder.security;

/**
 * Thrown when an action is refused for security reasons: failed authentication, missing
 * permission, invalid account. Unchecked.
 */
public class SecurityException extends RuntimeException {

    /**
     * A fixed serial version keeps serialized instances readable as long as the class layout stays
     * the same.
     */
    private static final long serialVersionUID = 100L;

    public SecurityException() {
        super();
    }

    public SecurityException(String message) {
        super(message);
    }

    public SecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    public SecurityException(Throwable cause) {
        super(cause);
    }
}
