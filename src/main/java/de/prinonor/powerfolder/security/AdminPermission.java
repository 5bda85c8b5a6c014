/*
 * Defines the single server administrator permission and its implication rule. Non-folder requests
 * are decided by type alone. Folder requests are delegated to a replaceable predicate held in a
 * shared static field, and with no predicate installed an admin gets no folder permission from
 * this permission alone.
 */
package de.prinonor.powerfolder.security;

import java.util.function.BiPredicate;

/**
 * The server administrator permission. It implies every other non-folder permission except
 * {@link SystemSettingsPermission} and {@link AllFoldersAdminPermission}, which are granted on
 * their own. Folder permissions are implied
 * only where {@link #ADMIN_PERMISSION_FOLDER_IMPLICATION} says so (installed by the server
 * security manager from the security settings); without it an admin holds no folder permission by
 * this permission alone.
 */
public class AdminPermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final AdminPermission INSTANCE = new AdminPermission();

    /**
     * Decides whether the held admin permission implies a requested folder permission. Null: never.
     */
    public static volatile BiPredicate<AdminPermission, FolderPermission> ADMIN_PERMISSION_FOLDER_IMPLICATION;

    private AdminPermission() {
    }

    @Override
    public boolean implies(Permission requested) {
        if (requested == null) {
            return false;
        }
        if (requested instanceof FolderPermission) {
            // The volatile field is read once into a local, so the null check and the test use the
            // same predicate even if another thread replaces it in between.
            BiPredicate<AdminPermission, FolderPermission> implication = ADMIN_PERMISSION_FOLDER_IMPLICATION;
            return implication != null
                && implication.test(this, (FolderPermission) requested);
        }
        // Any other non-folder permission is implied, including AdminPermission itself and every
        // singleton client permission.
        return !(requested instanceof SystemSettingsPermission)
            && !(requested instanceof AllFoldersAdminPermission);
    }
}
