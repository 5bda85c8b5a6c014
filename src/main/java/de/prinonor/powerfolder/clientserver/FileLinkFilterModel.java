/*
 * Carries the criteria of a file link search as a Serializable value, so it can travel as an
 * argument of FolderService.getAll to the node that runs the search.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.light.FolderInfo;

import java.io.Serializable;
import java.util.Collection;

/**
 * Filter for file link searches, see {@link FolderService#getAll(FileLinkFilterModel)}
 * and the file link DAO.
 */
public class FileLinkFilterModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Collection<FolderInfo> folders;
    private String query;

    /**
     * @return the folders the links must point into, null for any. An empty
     *         collection matches nothing.
     */
    public Collection<FolderInfo> getFolders() {
        return folders;
    }

    public void setFolders(Collection<FolderInfo> folders) {
        this.folders = folders;
    }

    /** @return the text to search in the links, or null. */
    public String getQuery() {
        return query;
    }

    @Override
    public String toString() {
        // Prints the number of folders rather than the folders themselves: three folders print
        // folders=3, a null collection prints any, and an empty one prints 0, which matches no
        // link.
        return "FileLinkFilterModel [folders=" + (folders != null ? folders.size() : "any")
            + ", query=" + query + "]";
    }
}
