package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;

/**
 * Told when an account's permission on a folder is granted, changed or removed.
 */
public interface PermissionListener {

    /**
     * @param changer
     *            who made the change, null for the system
     * @param target
     *            whose permission changed
     * @param permission
     *            the new permission
     */
    void permissionReceived(Account changer, Account target, FolderPermission permission);

    /**
     * @param permission
     *            the new permission
     */
    void permissionChanged(Account changer, Account target, FolderPermission permission);

    /**
     * @param permission
     *            the permission removed
     */
    void permissionRemoved(Account changer, Account target, FolderPermission permission);
}
