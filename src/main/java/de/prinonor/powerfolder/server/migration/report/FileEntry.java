/*
 * A serializable tree node: each entry owns its children list, so a root entry carries a whole
 * folder hierarchy with its aggregate figures. The only logic is in the children setter; the other
 * members just store values.
 */
package de.prinonor.powerfolder.server.migration.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a site's document library in the detailed analysis. The name is the node kind
 * ("folder" or "document"), the hash the node's own name; for documents the started-at value
 * is the content size, the status the MIME type.
 */
public class FileEntry implements Serializable {
    /**
     * Fixed version id; since entries nest, serializing a root writes its whole subtree with it.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String path;
    private String hash;
    private long startedAt;
    private String status;
    private String owner;
    private String remark;
    /**
     * The three aggregates default to 0 and nothing here computes them; a document node keeps 0
     * unless a caller sets them.
     */
    private long folderCount;
    private long documentCount;
    private long bytes;
    /**
     * Starts empty, so a leaf node never returns null children.
     */
    private List<FileEntry> children = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getHash() { return hash; }
    public void setHash(String hash) { this.hash = hash; }
    public long getStartedAt() { return startedAt; }
    public void setStartedAt(long startedAt) { this.startedAt = startedAt; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    /** @return folders below this folder */
    public long getFolderCount() { return folderCount; }
    public void setFolderCount(long folderCount) { this.folderCount = folderCount; }
    /** @return documents below this folder */
    public long getDocumentCount() { return documentCount; }
    public void setDocumentCount(long documentCount) { this.documentCount = documentCount; }
    /** @return bytes below this folder */
    public long getBytes() { return bytes; }
    public void setBytes(long bytes) { this.bytes = bytes; }
    public List<FileEntry> getChildren() { return children; }
    /**
     * Null becomes a fresh empty list. Any other list is stored as is, so the caller and this node
     * then share it.
     */
    public void setChildren(List<FileEntry> children) { this.children = children != null ? children : new ArrayList<>(); }
}
