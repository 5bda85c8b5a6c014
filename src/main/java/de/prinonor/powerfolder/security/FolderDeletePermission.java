/*
 * Defines the folder permission that is requested when a folder is removed from the own account.
 * It is granted implicitly by any access to the folder and implies only itself.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

/**
 * The permission to remove a folder from the own account. It is only requested, never granted:
 * any access to the folder implies it (mode READ). Admins and organization admins get it through
 * their implication rules.
 */
public class FolderDeletePermission extends FolderPermission {

    private static final long serialVersionUID = 100L;

    public FolderDeletePermission(FolderInfo folder) {
        super(folder);
    }

    @Override
    public AccessMode getMode() {
        // READ is the weakest mode, so any folder permission on the same folder, from read to
        // owner, implies this one.
        return AccessMode.READ;
    }

    /**
     * Implies nothing but itself: holding it grants no access to the folder.
     */
    @Override
    public boolean implies(Permission requested) {
        // This overrides the mode-based rule, so even if it were held it would grant no read
        // access.
        return equals(requested);
    }
}
