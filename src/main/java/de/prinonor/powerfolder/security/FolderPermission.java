/*
 * Provides the base for permissions on a single folder, each with an access mode. Implication
 * compares folder ids and then asks whether the held mode includes the requested one. The static
 * factories build the concrete subclasses, either by mode (get) or by the simple class name
 * written in a stored id (fromId). getId produces the folder id and that class name, which fromId
 * reads back. A permission built from a bare id holds a lookup FolderInfo, and getFolder swaps it
 * for the known instance once one exists.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.util.Reject;

/**
 * A permission on one folder with an {@link AccessMode}. A stronger mode implies the weaker ones on
 * the same folder: owner implies admin implies read-write implies read. Subfolders and meta folders
 * are matched as given: the caller maps them to the folder whose permission counts.
 */
public abstract class FolderPermission extends Permission {

    private static final long serialVersionUID = 100L;

    /**
     * Not final, because getFolder replaces a lookup instance with the known folder. It is never
     * null after construction.
     */
    private FolderInfo folder;

    protected FolderPermission(FolderInfo folder) {
        Reject.ifNull(folder, "Folder is null");
        this.folder = folder;
    }

    /**
     * @return the mode of access this permission grants.
     */
    public abstract AccessMode getMode();

    /**
     * @return the folder. A permission read from its stored id carries the folder known under that
     *         id, or a lookup instance if the folder is not known (yet).
     */
    public FolderInfo getFolder() {
        // Only a lookup instance is re-resolved, and only once the factory knows a non-lookup
        // folder under the same id. Until then, the placeholder is returned.
        if (folder.isLookupInstance()) {
            FolderInfo known = FolderInfoFactory.lookupInstance(folder.getId());
            if (known != null && !known.isLookupInstance()) {
                folder = known;
            }
        }
        return folder;
    }

    @Override
    public String getId() {
        // The folder id, FOLDER_SEPARATOR, then the simple class name. fromId reads the same class
        // names back, so renaming a subclass changes its stored ids.
        return folder.getId() + FOLDER_SEPARATOR + getClass().getSimpleName();
    }

    /**
     * A folder permission implies any folder permission on the same folder with the same or a
     * weaker mode.
     */
    @Override
    public boolean implies(Permission requested) {
        if (!(requested instanceof FolderPermission)) {
            return false;
        }
        FolderPermission other = (FolderPermission) requested;
        // Folders are compared by id, not by FolderInfo equality, so a lookup placeholder matches
        // the real folder. For example, admin on folder X implies readWrite on X (ADMIN includes
        // READ_WRITE), but read on X does not imply admin on X.
        return folder.getId().equals(other.folder.getId())
            && getMode().includes(other.getMode());
    }

    @Override
    public String toString() {
        // Uses the field directly, so a lookup instance is printed as it is, without being
        // resolved.
        return getClass().getSimpleName() + " on " + folder;
    }

    // Factories **************************************************************

    public static FolderReadPermission read(FolderInfo folder) {
        return new FolderReadPermission(folder);
    }

    public static FolderReadWritePermission readWrite(FolderInfo folder) {
        return new FolderReadWritePermission(folder);
    }

    public static FolderAdminPermission admin(FolderInfo folder) {
        return new FolderAdminPermission(folder);
    }

    public static FolderOwnerPermission owner(FolderInfo folder) {
        return new FolderOwnerPermission(folder);
    }

    /**
     * @return the permission to remove the folder from the own account. Implied by any access to
     *         the folder; deleting the data needs more (see the folder service).
     */
    public static FolderDeletePermission delete(FolderInfo folder) {
        return new FolderDeletePermission(folder);
    }

    /**
     * @param mode
     *            READ, READ_WRITE, ADMIN or OWNER
     * @return the folder permission of that mode.
     * @throws IllegalArgumentException
     *             for NO_ACCESS or null, which is no permission.
     */
    public static FolderPermission get(FolderInfo folder, AccessMode mode) {
        // A null mode is rejected before the switch, which would otherwise throw a
        // NullPointerException.
        Reject.ifNull(mode, "Access mode is null");
        switch (mode) {
            case READ :
                return read(folder);
            case READ_WRITE :
                return readWrite(folder);
            case ADMIN :
                return admin(folder);
            case OWNER :
                return owner(folder);
            // Reached for NO_ACCESS, or any mode other than the four above, since none of them
            // maps to a permission.
            default :
                throw new IllegalArgumentException("No folder permission for "
                    + mode + " on " + folder);
        }
    }

    /**
     * @param kind
     *            the simple class name as written in the id
     * @return the permission or null for an unknown kind.
     */
    static FolderPermission fromId(String folderId, String kind) {
        // The folder comes from lookupInstance, which may be a placeholder until the folder is
        // known. The kind is matched against the same simple class names that getId writes.
        FolderInfo folder = FolderInfoFactory.lookupInstance(folderId);
        if (FolderReadPermission.class.getSimpleName().equals(kind)) {
            return read(folder);
        } else if (FolderReadWritePermission.class.getSimpleName().equals(kind)) {
            return readWrite(folder);
        } else if (FolderAdminPermission.class.getSimpleName().equals(kind)) {
            return admin(folder);
        } else if (FolderOwnerPermission.class.getSimpleName().equals(kind)) {
            return owner(folder);
        } else if (FolderDeletePermission.class.getSimpleName().equals(kind)) {
            return delete(folder);
        }
        // An unknown kind yields null, so callers must handle a stored id they cannot read.
        return null;
    }
}
