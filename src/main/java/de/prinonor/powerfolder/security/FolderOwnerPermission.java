/*
 * Defines the per-folder permission with owner mode, the strongest, which implies every other mode
 * on the same folder.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Ownership of a folder: it is charged to the owner's storage.
 */
public class FolderOwnerPermission extends FolderPermission {

    private static final long serialVersionUID = 100L;

    public FolderOwnerPermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        // Owner mode implies admin, read-write and read on the same folder.
        return AccessMode.OWNER;
    }
}
