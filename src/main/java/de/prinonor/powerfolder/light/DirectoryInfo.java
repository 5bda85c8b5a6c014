/*
 * A FileInfo for a directory: its size is always 0, its hashes are null and isDiretory returns
 * true. FileInfo uses that flag to give directories no extension and to recognize the base
 * directory, whose relative name is "".
 */
package de.prinonor.powerfolder.light;

import java.util.Date;

/**
 * A directory of a folder. The base directory has the relative name "".
 */
public class DirectoryInfo extends FileInfo {

    private static final long serialVersionUID = 100L;

    /**
     * A lookup instance of the directory at this path.
     */
    DirectoryInfo(FolderInfo folderInfo, String relativeName) {
        // Lookup instance: only the folder and path are set; there is no modifier, date, OID or
        // tags, the version is 0 and it is not deleted.
        this(folderInfo, relativeName, null, null, null, 0, false, null, null, true);
    }

    DirectoryInfo(FolderInfo folderInfo, String relativeName,
        MemberInfo modifiedBy, AccountInfo modifiedByAccount,
        Date lastModifiedDate, int version, boolean deleted, String oid,
        String tags, boolean lookup)
    {
        super(folderInfo, relativeName, 0L, modifiedBy, modifiedByAccount,
            lastModifiedDate, version, deleted, oid, null, tags, lookup);
    }

    @Override
    public boolean isDiretory() {
        return true;
    }

    /**
     * @return the directory above this one, null for the base directory.
     */
    public DirectoryInfo getParent() {
        // Builds a new lookup instance for the parent path. For example, "a/b" gives "a", "a"
        // gives the base directory "", and the base directory gives null.
        return getDirectory();
    }
}
