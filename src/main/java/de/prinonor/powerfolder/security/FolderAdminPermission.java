/*
 * Defines the per-folder permission with admin mode, which implies read-write and read on the same
 * folder.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Admin access to a folder: manage its members and settings.
 */
public class FolderAdminPermission extends FolderPermission {

    private static final long serialVersionUID = 100L;

    public FolderAdminPermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        // The mode alone decides what this implies, through FolderPermission.implies.
        return AccessMode.ADMIN;
    }
}
