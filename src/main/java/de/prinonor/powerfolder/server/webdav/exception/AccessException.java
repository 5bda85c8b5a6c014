/*
 * Signals a refused WebDAV operation; WebDavServlet rolls back the session and answers 403
 * Forbidden.
 */
package de.prinonor.powerfolder.server.webdav.exception;

/**
 * The user may not do the WebDAV operation: not logged in, WebDAV switched
 * off, a permission or the folder limit missing.
 */
public class AccessException extends StoreException {

    private static final long serialVersionUID = 1L;

    public AccessException(String message) {
        super(message);
    }
}
