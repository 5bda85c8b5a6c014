/*
 * Signals a failed folder creation with a fixed message; WebDavServlet answers 409 Conflict.
 */
package de.prinonor.powerfolder.server.webdav.exception;

/**
 * A folder could not be created through WebDAV.
 */
public class FolderCreationException extends StoreException {

    private static final long serialVersionUID = 1L;

    public FolderCreationException() {
        super("Unable to create folder");
    }
}
