/*
 * Store contract for the shared links to files and folders, built on the generic DAO. It adds
 * lookups by file, by folder, by name prefix within a folder, by filter and by creating account,
 * plus bulk deletes by account, folder or file. The link to a folder itself has its own lookup,
 * findByFolderRoot.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.clientserver.FileLinkFilterModel;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;
import java.util.List;

/**
 * The links to files and folders that the accounts share.
 */
public interface FileLinkDAO extends GenericDAO<FileLink> {

    /**
     * Stores every link of the collection in one call.
     */
    void storeAll(Collection<FileLink> objects);

    /**
     * @return the link to that file, null if none.
     */
    FileLink findByFileInfo(FileInfo fileInfo);

    /**
     * Returns a List, so the order in which the filter's results come back is kept for the caller.
     */
    List<FileLink> findByFilter(FileLinkFilterModel filterModel);

    Collection<FileLink> findByFolder(FolderInfo folderInfo);

    /**
     * @return the links in the folder whose relative name starts with start
     *         (* as wildcard; blank: all).
     */
    Collection<FileLink> findByFolderAndName(FolderInfo folderInfo, String start);

    /**
     * @return the link to the folder itself, null if none.
     */
    FileLink findByFolderRoot(FolderInfo folderInfo);

    /**
     * Deletes the links the account created.
     */
    void deleteByAccount(Account account);

    /**
     * Bulk removal keyed by folder, the counterpart of findByFolder.
     */
    void deleteByFolder(FolderInfo folder);

    /**
     * Bulk removal keyed by a single file, the counterpart of findByFileInfo.
     */
    void deleteByFileInfo(FileInfo fileInfo);

    /**
     * @return the links the account created.
     */
    Collection<FileLink> findByAccount(Account account);
}
