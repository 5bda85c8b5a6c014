/*
 * Tells whether a file is locked by finding its mounted folder in the repository and asking that
 * folder for the file's lock.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.light.FileInfo;

/**
 * The locks on the files of all mounted folders, see
 * {@link Folder#lock(FileInfo, de.prinonor.powerfolder.light.MemberInfo,
 * de.prinonor.powerfolder.light.AccountInfo)}.
 */
public class Locking {

    private final FolderRepository repository;

    Locking(FolderRepository repository) {
        this.repository = repository;
    }

    /**
     * @return true if the file is locked because someone edits it; false if
     *         it is not locked or its folder is not mounted.
     */
    public boolean isEditing(FileInfo fileInfo) {
        if (fileInfo == null) {
            return false;
        }
        Folder folder = repository.getFolder(fileInfo.getFolderInfo());
        // A folder that is not mounted counts as not locked, so no lock lookup happens for it.
        return folder != null && folder.getLock(fileInfo) != null;
    }
}
