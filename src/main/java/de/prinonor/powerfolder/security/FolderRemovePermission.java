/*
 * Defines the single shared permission that allows removing folders from the own account.
 */
package de.prinonor.powerfolder.security;

/**
 * Allows to remove folders from the own account.
 */
public class FolderRemovePermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final FolderRemovePermission INSTANCE = new FolderRemovePermission();

    private FolderRemovePermission() {
    }
}
