/*
 * Checked exception that AlfrescoConnection.getSession throws when the configuration is
 * incomplete, no repository is listed or connecting fails; the two-argument form keeps the
 * underlying cause.
 */
package de.prinonor.powerfolder.server.analysis;

/**
 * The Alfresco repository cannot be reached: not configured, unreachable, or it refused the
 * connection.
 */
public class AlfrescoConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public AlfrescoConnectionException(String message) {
        super(message);
    }

    public AlfrescoConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
