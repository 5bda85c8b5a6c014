/*
 * Base of all permissions, tying each one to a string id that serves for equality, hashing and
 * storage. Subclasses supply getId and may widen implies. fromId reverses getId by looking for the
 * folder, group and organization separators in that order, and otherwise by matching the id of
 * each singleton permission.
 */
package de.prinonor.powerfolder.security;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A permission an account or group may hold. Permissions are values: two permissions are equal
 * when their ids are equal. The id is also the persistent form: accounts and groups store the ids
 * of their permissions (tables Account_permissions and AGroup_permissions, column element), and
 * {@link #fromId(String)} turns a stored id back into a permission.
 * <p>
 * Id formats:
 * <ul>
 * <li>folder permissions: {@code <folderId>_FP_<class name>}, e.g. {@code abc_FP_FolderReadPermission}</li>
 * <li>group admin: {@code <groupOID>_GP_GroupAdminPermission}</li>
 * <li>organization admin: {@code <organizationOID>_OP_OrganizationAdminPermission}</li>
 * <li>all others: the simple class name, e.g. {@code AdminPermission}</li>
 * </ul>
 */
public abstract class Permission implements Serializable {

    private static final long serialVersionUID = 100L;

    private static final Logger LOG = Logger.getLogger(Permission.class.getName());

    /**
     * Package-private so that subclasses and PermissionIds build and parse ids with the same
     * markers.
     */
    static final String FOLDER_SEPARATOR = "_FP_";
    static final String GROUP_SEPARATOR = "_GP_";
    static final String ORGANIZATION_SEPARATOR = "_OP_";

    /**
     * @return the unique id of this permission, which is also its stored form.
     */
    public abstract String getId();

    /**
     * @param requested
     *            the permission asked for
     * @return true if holding this permission also grants the requested one. A permission always
     *         implies an equal one.
     */
    public boolean implies(Permission requested) {
        // Subclasses override this to grant more than an equal permission, as
        // OrganizationAdminPermission does.
        return equals(requested);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Permission)) {
            return false;
        }
        // Only ids are compared, not classes, so any two permissions with the same id are equal
        // and share a hash code.
        return getId().equals(((Permission) obj).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getId();
    }

    /**
     * Re-creates a permission from its id (the stored form).
     *
     * @param id
     *            the id as written by {@link #getId()}
     * @return the permission or null if the id is blank or of an unknown kind.
     */
    public static Permission fromId(String id) {
        if (id == null || id.trim().isEmpty()) {
            return null;
        }
        // The folder marker is tried first, searching from the right: in
        // "abc_FP_FolderReadPermission" it is at index 3, so the folder id is abc and the class
        // name FolderReadPermission. An id whose folder id itself contains _FP_ still splits at
        // the final marker.
        int i = id.lastIndexOf(FOLDER_SEPARATOR);
        // i > 0 requires a non-empty prefix; a marker at index 0 falls through to the next kinds
        // and may end up as unknown.
        if (i > 0) {
            FolderPermission fp = FolderPermission.fromId(id.substring(0, i),
                id.substring(i + FOLDER_SEPARATOR.length()));
            if (fp == null) {
                LOG.log(Level.WARNING, "Unknown folder permission: " + id);
            }
            return fp;
        }
        i = id.lastIndexOf(GROUP_SEPARATOR);
        if (i > 0) {
            return new GroupAdminPermission(id.substring(0, i));
        }
        i = id.lastIndexOf(ORGANIZATION_SEPARATOR);
        if (i > 0) {
            return new OrganizationAdminPermission(id.substring(0, i));
        }
        // Remaining ids must equal a singleton's id exactly; anything else is logged and returned
        // as null, which PermissionIds.toPermissions skips.
        for (Permission p : singletons()) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        LOG.log(Level.WARNING, "Unknown permission: " + id);
        return null;
    }

    /**
     * Built on each call: a static array here would be filled while a subclass is still being
     * initialized and hold null for it.
     */
    private static Permission[] singletons() {
        return new Permission[]{AdminPermission.INSTANCE,
            AllFoldersAdminPermission.INSTANCE,
            SystemSettingsPermission.INSTANCE, ConfigAppPermission.INSTANCE,
            FolderCreatePermission.INSTANCE, FolderRemovePermission.INSTANCE,
            ChangePreferencesPermission.INSTANCE,
            ChangeTransferModePermission.INSTANCE,
            OrganizationCreatePermission.INSTANCE};
    }
}
