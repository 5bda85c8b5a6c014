/*
 * Unchecked exception for a failed Alfresco call, carrying the HTTP status or 0 when none applies;
 * AlfrescoClient throws it, and its RestClientException subclass for 4xx answers.
 */
package de.prinonor.powerfolder.server.analysis;

/**
 * A call to the Alfresco REST API failed: an HTTP error status (see {@link #getStatusCode()}),
 * an unreadable answer or a missing entity (status 0).
 */
public class AlfrescoApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public AlfrescoApiException(String message) {
        // Status 0 marks a failure with no HTTP answer involved.
        this(message, 0, null);
    }

    public AlfrescoApiException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /**
     * @return the HTTP status of the failed call, 0 if there was none
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * @return true for a 4xx status: the request itself was wrong, so repeating it does not help
     */
    public boolean isClientError() {
        // Status 0 and 5xx both count as not a client error.
        return statusCode >= 400 && statusCode < 500;
    }
}
