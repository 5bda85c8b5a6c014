/*
 * Defines the per-folder permission with read-write mode, which implies read-write and read on the
 * same folder.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Read and write access to a folder.
 */
public class FolderReadWritePermission extends FolderPermission {

    private static final long serialVersionUID = 100L;

    public FolderReadWritePermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        return AccessMode.READ_WRITE;
    }
}
