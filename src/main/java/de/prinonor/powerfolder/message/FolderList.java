/*
 * Message wrapping a public array of folders. The constructor turns null into an empty array, but
 * the public field can be reassigned later, so contains checks for null again. contains scans
 * linearly using FolderInfo.equals.
 */
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.FolderInfo;

import java.util.Arrays;

/**
 * The folders a node has joined, sent to the nodes it connects to.
 */
public class FolderList extends Message {

    private static final long serialVersionUID = 100L;

    public FolderInfo[] folders;

    public FolderList(FolderInfo[] folders) {
        this.folders = folders != null ? folders : new FolderInfo[0];
    }

    /**
     * @param node
     *            the node that sent this list
     * @return true if the node announced the folder in this list.
     */
    public boolean contains(FolderInfo folder, Member node) {
        if (folder == null || folders == null) {
            return false;
        }
        for (FolderInfo f : folders) {
            if (folder.equals(f)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "FolderList" + Arrays.toString(folders);
    }
}
