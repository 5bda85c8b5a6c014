/*
 * Checked exception that carries the affected FolderInfo, which may be null, and puts the folder's
 * name in front of the message.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * A folder could not be used: it is not mounted here, or an operation on it
 * failed.
 */
public class FolderException extends Exception {

    private static final long serialVersionUID = 1L;

    private final FolderInfo folderInfo;

    public FolderException(FolderInfo folderInfo, String message) {
        // The name prefix is added only when an info is given: a folder named "Docs" with message
        // "not mounted" gives "Docs: not mounted", while a null info leaves the message as it is.
        super((folderInfo != null ? folderInfo.getName() + ": " : "") + message);
        this.folderInfo = folderInfo;
    }

    /** @return the folder concerned, may be null. */
    public FolderInfo getFolderInfo() {
        return folderInfo;
    }
}
