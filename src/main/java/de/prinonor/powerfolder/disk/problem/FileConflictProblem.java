/*
 * Reports a file conflict and carries the file version that won, which its description shows
 * through the file's detail string.
 */
package de.prinonor.powerfolder.disk.problem;

import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.util.Reject;

/**
 * A version of a file replaced a version it was not based on: the replaced
 * version was moved to the archive of the folder.
 */
public class FileConflictProblem extends Problem {

    private final FileInfo fileInfo;

    /**
     * @param fileInfo
     *            the file in the version that replaced the other one
     */
    public FileConflictProblem(FileInfo fileInfo) {
        // Rejected at construction, so getDescription can always dereference fileInfo.
        Reject.ifNull(fileInfo, "File info is null");
        this.fileInfo = fileInfo;
    }

    /** @return the file in the version that replaced the other one. */
    public FileInfo getFileInfo() {
        return fileInfo;
    }

    @Override
    public String getDescription() {
        return "Conflicting versions of " + fileInfo.toDetailString();
    }
}
