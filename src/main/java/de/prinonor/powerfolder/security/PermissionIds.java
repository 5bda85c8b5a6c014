/*
 * Works directly on the id collections that accounts and groups store, so callers change
 * permissions by adding and removing strings rather than objects. The reading methods turn ids
 * back into permissions through Permission.fromId and skip unknown ones. grant and revoke edit the
 * caller's collection in place and report whether it changed. A folder is matched by the prefix
 * "<folderId>_FP_" with no further marker after it.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.light.FolderInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers for the persistent form of permissions: a collection of permission ids (see
 * {@link Permission#getId()}), as accounts and groups store them.
 */
final class PermissionIds {

    private PermissionIds() {
    }

    /**
     * @return the permissions of the ids; unknown ids are skipped.
     */
    static List<Permission> toPermissions(Collection<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        List<Permission> list = new ArrayList<>(ids.size());
        // Iterates a copy of the ids; the result is unmodifiable, and null or empty input gives
        // the shared empty list.
        for (String id : new ArrayList<>(ids)) {
            Permission p = Permission.fromId(id);
            if (p != null) {
                list.add(p);
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Adds the permission. A folder permission replaces any other folder permission on the same
     * folder, so a holder has one mode per folder.
     *
     * @return true if the ids changed.
     */
    static boolean grant(Collection<String> ids, Permission permission) {
        if (permission == null) {
            return false;
        }
        boolean changed = false;
        if (permission instanceof FolderPermission) {
            // Other modes on the same folder are removed first, keeping the permission's own id.
            // If abc_FP_FolderReadPermission is held and another folder permission on abc is
            // granted, the read id is removed, the new id is added, and true is returned.
            changed = revokeFolder(ids, ((FolderPermission) permission).getFolder(),
                permission.getId());
        }
        // Duplicates are not added, so granting a non-folder permission that is already held
        // returns false.
        if (!ids.contains(permission.getId())) {
            ids.add(permission.getId());
            changed = true;
        }
        return changed;
    }

    /**
     * @return true if the permission was held.
     */
    static boolean revoke(Collection<String> ids, Permission permission) {
        if (permission == null) {
            return false;
        }
        boolean changed = false;
        // Collection.remove drops one occurrence per call, so the loop clears every copy of the
        // id.
        while (ids.remove(permission.getId())) {
            changed = true;
        }
        return changed;
    }

    /**
     * Removes all folder permissions on the folder, except the one with the given id.
     *
     * @return true if any was removed.
     */
    static boolean revokeFolder(Collection<String> ids, FolderInfo folder, String keepId) {
        if (folder == null) {
            return false;
        }
        String prefix = folder.getId() + Permission.FOLDER_SEPARATOR;
        boolean changed = false;
        for (Iterator<String> it = ids.iterator(); it.hasNext();) {
            String id = it.next();
            // The second test keeps folder abc from claiming abc_FP_x_FP_FolderReadPermission,
            // which belongs to folder abc_FP_x.
            if (id.startsWith(prefix)
                && id.indexOf(Permission.FOLDER_SEPARATOR, prefix.length()) < 0
                && !id.equals(keepId))
            {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * @return the folder permission held directly on the folder with the strongest mode, null if
     *         none.
     */
    static FolderPermission folderPermission(Collection<String> ids, FolderInfo folder) {
        if (folder == null || ids == null) {
            return null;
        }
        String prefix = folder.getId() + Permission.FOLDER_SEPARATOR;
        FolderPermission best = null;
        for (String id : new ArrayList<>(ids)) {
            if (!id.startsWith(prefix)
                || id.indexOf(Permission.FOLDER_SEPARATOR, prefix.length()) >= 0)
            {
                continue;
            }
            Permission p = Permission.fromId(id);
            // FolderDeletePermission never counts. The others compete by the ordinal of their
            // mode: a later enum constant wins, and on a tie the first one found stays.
            if (p instanceof FolderPermission && !(p instanceof FolderDeletePermission)) {
                FolderPermission fp = (FolderPermission) p;
                if (best == null || fp.getMode().ordinal() > best.getMode().ordinal()) {
                    best = fp;
                }
            }
        }
        return best;
    }

    /**
     * @return true if one of the permissions is or implies the requested one.
     */
    static boolean implies(Collection<String> ids, Permission requested) {
        if (requested == null || ids == null) {
            return false;
        }
        // A plain id match answers without parsing. Only otherwise is each held id parsed and
        // asked implies, which is how, for example, the organization admin helper is reached.
        if (ids.contains(requested.getId())) {
            return true;
        }
        for (Permission held : toPermissions(ids)) {
            if (held.implies(requested)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the folders of all folder permissions, without duplicates.
     */
    static List<FolderInfo> folders(Collection<String> ids) {
        List<FolderInfo> folders = new ArrayList<>();
        for (Permission p : toPermissions(ids)) {
            if (p instanceof FolderPermission) {
                FolderInfo folder = ((FolderPermission) p).getFolder();
                // Duplicate folders are judged by FolderInfo.equals; the order follows the first
                // permission found on each folder.
                if (!folders.contains(folder)) {
                    folders.add(folder);
                }
            }
        }
        return folders;
    }
}
