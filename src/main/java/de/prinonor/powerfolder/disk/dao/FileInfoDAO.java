package de.prinonor.powerfolder.disk.dao;

import de.prinonor.powerfolder.light.FileInfo;

import java.util.Collection;

/**
 * The file index of one folder: the files known in it, per domain (the node
 * whose view of the folder they are).
 */
public interface FileInfoDAO {

    /**
     * @param info
     *            the file to look up (only folder and relative name count).
     * @param domain
     *            the id of the node whose view to search, null for the local
     *            node.
     * @return the indexed file, null if unknown.
     */
    FileInfo find(FileInfo info, String domain);

    /**
     * @return the files that match the criteria, without deep checks.
     */
    Collection<FileInfo> findFilesFast(FileInfoCriteria criteria);
}
