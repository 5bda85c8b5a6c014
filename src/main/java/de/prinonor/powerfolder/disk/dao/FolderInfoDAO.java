package de.prinonor.powerfolder.disk.dao;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

/**
 * The stored folder infos.
 */
public interface FolderInfoDAO extends GenericDAO<FolderInfo> {

    /**
     * Stores the folder only if none of its id is stored yet. Lookup
     * instances of unknown folders are not stored.
     */
    void storeIfMissing(FolderInfo folder);

    /**
     * Sets the negative versions written by stored lookup instances back to
     * 0.
     *
     * @return the number of rows corrected, -1 on failure.
     */
    int repairLookupInstances();

    /**
     * @return the number of folder permissions of accounts and groups on the
     *         folder.
     */
    int countMembers(FolderInfo fInfo);

    /**
     * @return the stored subfolders of the top folder.
     */
    Collection<FolderInfo> getSubFolders(FolderInfo folderInfo);

    /**
     * @return the folders at the same location as the subfolder (same top
     *         folder, path and name) but of another id.
     */
    Collection<FolderInfo> findSameLocation(FolderInfo folderInfo);
}
