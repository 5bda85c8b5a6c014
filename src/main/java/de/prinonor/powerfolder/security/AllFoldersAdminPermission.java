/*
 * Defines the one permission that implies every folder permission on every folder, in every mode,
 * plus itself and nothing else.
 */
package de.prinonor.powerfolder.security;

/**
 * Grants every folder permission, up to owner, on all folders. Held by the internal system
 * account.
 */
public class AllFoldersAdminPermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final AllFoldersAdminPermission INSTANCE = new AllFoldersAdminPermission();

    private AllFoldersAdminPermission() {
    }

    @Override
    public boolean implies(Permission requested) {
        // Folder and mode are not checked, so any FolderPermission request passes, even an owner
        // request.
        return requested instanceof FolderPermission || equals(requested);
    }
}
