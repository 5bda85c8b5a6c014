/*
 * Serializable recursive node whose children are TreeNodes again, so a whole hierarchy hangs off
 * the roots that MigrationReport keeps in its job list. Both lists start empty, and the setters
 * turn null into a new empty list, so walking the tree never meets a null list.
 */
package de.prinonor.powerfolder.server.migration.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a group tree in the analysis report: a group (name = Alfresco group id, path =
 * display name, type = the site role it holds, tags = its member person ids, children = its
 * subgroups) or a site member (name = user id, type = site role, path = display name).
 */
public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String type;
    private String path;
    private List<String> tags = new ArrayList<>();
    /**
     * getChildren returns this live list, so callers can add children in place without calling
     * setChildren.
     */
    private List<TreeNode> children = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags != null ? tags : new ArrayList<>(); }
    public List<TreeNode> getChildren() { return children; }
    public void setChildren(List<TreeNode> children) { this.children = children != null ? children : new ArrayList<>(); }
}
