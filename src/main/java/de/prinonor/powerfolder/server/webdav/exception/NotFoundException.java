/*
 * Signals that a WebDAV URI names nothing stored; WebDavServlet answers 404 Not Found.
 */
package de.prinonor.powerfolder.server.webdav.exception;

/**
 * Nothing is stored at the URI of a WebDAV operation.
 */
public class NotFoundException extends StoreException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
