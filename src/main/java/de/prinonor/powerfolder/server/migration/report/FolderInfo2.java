/*
 * A serializable bean with two strings and a string list, with no logic beyond the list setter.
 */
package de.prinonor.powerfolder.server.migration.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A tagged item of a site in the analysis report: node id (name), its path (aliases), its tags (path). */
public class FolderInfo2 implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String aliases;
    private List<String> path = new ArrayList<>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getAliases() { return aliases; }
    public void setAliases(String aliases) { this.aliases = aliases; }
    public List<String> getPath() { return path; }
    /**
     * Null becomes a fresh empty list, so getPath never returns null; a given list is kept, not
     * copied.
     */
    public void setPath(List<String> path) { this.path = path != null ? path : new ArrayList<>(); }
}
