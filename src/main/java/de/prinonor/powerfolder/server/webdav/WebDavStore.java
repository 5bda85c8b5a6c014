/*
 * Defines the operations a WebDAV servlet needs from a storage backend, all addressed by URI
 * within a session. A caller begins one session per request, passes it to every call, and ends
 * with commit after success or rollback after a failure. StoreException and its subclasses are
 * unchecked, so the throws clauses document the failures rather than enforce them. getStoredObject
 * and renameObject declare none.
 */
package de.prinonor.powerfolder.server.webdav;

import de.prinonor.powerfolder.server.webdav.exception.StoreException;

import java.io.InputStream;
import java.security.Principal;

/**
 * The storage a WebDAV request works on. Each request begins a session,
 * works through it by URI and commits or rolls it back.
 */
public interface WebDavStore {

    /** Begins the work of a request of the given user. */
    WebDavSession begin(Principal principal) throws StoreException;

    /**
     * @throws SecurityException
     *             if the user of the session may not use the store
     */
    void checkAuthentication(WebDavSession session) throws SecurityException;

    void commit(WebDavSession session) throws StoreException;

    /**
     * WebDavServlet calls this after any StoreException or SecurityException, so the failed
     * request's work is not kept.
     */
    void rollback(WebDavSession session) throws StoreException;

    /** Creates a collection (directory) at the URI. */
    void createFolder(WebDavSession session, String uri) throws StoreException;

    /** Creates an empty resource (file) at the URI. */
    void createResource(WebDavSession session, String uri) throws StoreException;

    /**
     * Writes the content of the resource at the URI.
     *
     * @return the length written, -1 if unknown
     */
    long setResourceContent(WebDavSession session, String uri, InputStream content,
        String contentType, String characterEncoding) throws StoreException;

    /** @return the names of the members of the collection, null if it has none. */
    String[] getChildrenNames(WebDavSession session, String uri) throws StoreException;

    /** Removes the resource or collection at the URI. */
    void removeObject(WebDavSession session, String uri) throws StoreException;

    /** @return the content of the resource; the caller closes it. */
    InputStream getResourceContent(WebDavSession session, String uri) throws StoreException;

    /**
     * The length in bytes of the resource at the URI; WebDavServlet sends it as Content-Length
     * before the body.
     */
    long getResourceLength(WebDavSession session, String uri) throws StoreException;

    /** @return what is stored at the URI, null if nothing. */
    StoredObject getStoredObject(WebDavSession session, String uri);

    /** @return true if the object was renamed or moved. */
    boolean renameObject(WebDavSession session, String fromUri, String toUri);

    /** Releases the store. */
    void close();
}
