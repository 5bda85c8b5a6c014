/*
 * A plain value holder that a store fills in to describe one stored object. The collection field
 * defaults to false, so a fresh instance reports itself as a resource until setCollection(true) is
 * called.
 */
package de.prinonor.powerfolder.server.webdav;

import java.util.Date;

/**
 * What a {@link WebDavStore} tells about a stored resource (file) or
 * collection (directory).
 */
public class StoredObject {

    private boolean collection;
    private Date created;
    private Date modified;
    /**
     * Only meaningful for resources; WebDavServlet reports it only for them.
     */
    private long contentLength;

    /** @param collection true for a collection (directory), false for a resource (file) */
    public void setCollection(boolean collection) {
        this.collection = collection;
    }

    /** @return true for a resource (file). */
    public boolean isResource() {
        return !collection;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    /** @return the length of the resource in bytes. */
    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    @Override
    public String toString() {
        // Unset dates appear as "null" in the text.
        return (collection ? "Collection" : "Resource") + " [length=" + contentLength
            + ", created=" + created + ", modified=" + modified + "]";
    }
}
