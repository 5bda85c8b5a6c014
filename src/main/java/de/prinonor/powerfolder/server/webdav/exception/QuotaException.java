/*
 * Signals an upload beyond the owning account's storage; WebDavServlet answers 507 Insufficient
 * Storage.
 */
package de.prinonor.powerfolder.server.webdav.exception;

/**
 * A WebDAV upload would exceed the storage of the account owning the folder.
 */
public class QuotaException extends StoreException {

    private static final long serialVersionUID = 1L;

    public QuotaException(String message) {
        super(message);
    }
}
