/*
 * Defines the per-folder permission with read mode, which implies only read-mode permissions on
 * the same folder.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Read access to a folder.
 */
public class FolderReadPermission extends FolderPermission {

    private static final long serialVersionUID = 100L;

    public FolderReadPermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        return AccessMode.READ;
    }
}
