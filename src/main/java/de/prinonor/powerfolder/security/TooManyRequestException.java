/*
 * Unchecked exception signalling that a client exceeded the request rate limit. The constructors
 * only pass the message and cause on to RuntimeException.
 */
package de.prinonor.powerfolder.security;

/**
 * Thrown when a client sends more requests than the rate limit allows. Unchecked; answered with
 * HTTP 429.
 */
public class TooManyRequestException extends RuntimeException {

    /**
     * A fixed serial version keeps serialized instances compatible while the class layout stays
     * the same.
     */
    private static final long serialVersionUID = 100L;

    public TooManyRequestException() {
        super();
    }

    public TooManyRequestException(String message) {
        super(message);
    }

    public TooManyRequestException(String message, Throwable cause) {
        super(message, cause);
    }

    public TooManyRequestException(Throwable cause) {
        super(cause);
    }
}
