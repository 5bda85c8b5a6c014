/*
 * Immutable holder of three totals for one node's subtree, all set once in the constructor; long
 * values keep byte sums above the int range from overflowing.
 */
package de.prinonor.powerfolder.server.analysis;

/** Folders, documents and content bytes below an Alfresco node, as the search API counted them. */
public class NodeCounts {

    private final long folders;
    private final long documents;
    private final long total;

    public NodeCounts(long folders, long documents, long total) {
        this.folders = folders;
        this.documents = documents;
        this.total = total;
    }

    public long getFolders() {
        return folders;
    }

    public long getDocuments() {
        return documents;
    }

    /** @return the summed content size in bytes */
    public long getTotal() {
        return total;
    }
}
