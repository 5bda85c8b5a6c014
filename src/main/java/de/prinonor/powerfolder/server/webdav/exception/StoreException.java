/*
 * Unchecked base of all WebDAV store failures. WebDavServlet maps the known subclasses to specific
 * statuses and any other StoreException to 409 Conflict.
 */
package de.prinonor.powerfolder.server.webdav.exception;

/**
 * A WebDAV store operation failed.
 */
public class StoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StoreException(String message) {
        super(message);
    }

    public StoreException(String message, Throwable cause) {
        super(message, cause);
    }

    public StoreException(Throwable cause) {
        super(cause);
    }
}
