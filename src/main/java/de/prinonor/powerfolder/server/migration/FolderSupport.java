package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.TagUtil;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Shared helpers for the folder related migration phases. A top folder matches
 * a migration record by its permission OID.
 *
 */
public final class FolderSupport {

    /**
     * Prefix of the permission OID on top folders.
     */
    public static final String OID_PREFIX = "M_";

    /**
     * Heading of the folders.created entries.
     */
    public static final String FOLDERS_CREATED_PREFIX = "folders.created:";

    /**
     * Heading of the folders.ids entries.
     */
    public static final String FOLDERS_IDS_PREFIX = "folders.ids:";

    private FolderSupport() {
    }

    /**
     * Changes the tags of the folder and, after an actual change, renames it
     * in the folder repository and stores the new folder info.
     *
     * @param controller
     *            current controller
     * @param folder
     *            target folder.
     * @param tags
     *            site tags.
     */
    public static void applyTags(Controller controller, Folder folder,
                                 String tags) {
        // A null folder or null tags is a no-op. An empty tags string is still passed on.
        if (folder == null || tags == null) {
            return;
        }
        FolderInfo folderInfo = folder.getInfo();
        FolderInfo tagged = FolderInfoFactory.changeTags(folderInfo, tags);
        // Only a different instance counts as a change. When changeTags returns the current info,
        // nothing is renamed or stored.
        if (tagged == folderInfo) {
            return;
        }
        // The repository rename happens before the new info is stored.
        controller.getFolderRepository().renameFolder(tagged, tagged.getName());
        DAOProvider.getInstance(controller).getFolderInfoDAO().store(tagged);
    }

    /**
     * A folder that is not a top folder is returned alone. For a top folder,
     * returns the folder itself and all of its subfolders that do not inherit
     * permissions.
     *
     * @param controller
     *            current controller.
     * @param folder
     *            folder from which the subfolders are considered
     * @return all folders with their own permission.
     */
    public static Collection<Folder> foldersWithPermissions(
            Controller controller, Folder folder) {
        if (folder == null) {
            return Collections.emptyList();
        }
        if (!folder.isTopFolder()) {
            return Collections.singletonList(folder);
        }
        List<Folder> result = new ArrayList<>();
        // The folder itself is kept whatever its inherit flag; getSubFolders holds only the
        // folders below it.
        result.add(folder);
        for (Folder subFolder : controller.getFolderRepository().getSubFolders(folder)
                .values()) {
            if (!subFolder.getInfo().inheritsPermissions()) {
                result.add(subFolder);
            }
        }
        return result;
    }

    /**
     * The permission and top folder OID of the folder assigned to a record.
     *
     * @param record
     *            migration record.
     * @return M_ followed by the record name.
     */
    public static String permissionOidFor(MigrationRecord record) {
        // Example: record name "site1" gives "M_site1".
        return OID_PREFIX + record.getName();
    }

    /**
     * The group and permission label: the display name of the record, falling
     * back to the record name.
     *
     * @param record
     *            migration record.
     * @return the label of the record.
     */
    public static String groupLabelOf(MigrationRecord record) {
        // Null, empty and whitespace-only display names fall back to the record name.
        return StringUtils.isBlank(record.getDisplayName())
                ? record.getName()
                : record.getDisplayName();
    }

    /**
     * @param record
     *            migration record.
     * @return true if the trimmed folder id value of the record is MODERATED
     *         or PUBLIC, ignoring case.
     */
    public static boolean isPublicOrModerated(MigrationRecord record) {
        if (record == null || StringUtils.isBlank(record.getFolderId())) {
            return false;
        }
        // Example: " public " and "Moderated" both give true. A null record or a blank id gives
        // false.
        String visibility = record.getFolderId().trim();
        return "MODERATED".equalsIgnoreCase(visibility)
                || "PUBLIC".equalsIgnoreCase(visibility);
    }

    /**
     * The tags of a folder, deduced from the migration record: the display
     * name if it differs from the group label, and the path.
     *
     * @param record
     *            migration record.
     * @return normalized tags.
     */
    public static List<String> tagsOf(MigrationRecord record) {
        String groupLabel = groupLabelOf(record);
        List<String> tags = new ArrayList<>(2);
        if (StringUtils.isNotBlank(record.getDisplayName())
                && !record.getDisplayName().equals(groupLabel)) {
            tags.add(record.getDisplayName());
        }
        // The path is added when not blank, so the list holds at most two entries before
        // normalization.
        if (StringUtils.isNotBlank(record.getPath())) {
            tags.add(record.getPath());
        }
        return TagUtil.normalize(tags);
    }

    /**
     * Finds the local folder for a record.
     *
     * @param controller
     *            current controller
     * @param record
     *            migration record.
     * @return the folder, null if not migrated yet.
     */
    public static Folder findFolder(Controller controller,
            MigrationRecord record) {
        // The lookup uses the same "M_" OID as the permission, so folder and permission both
        // resolve from the record name.
        return controller.getFolderRepository()
                .getFolder(FolderInfoFactory.lookupInstance(permissionOidFor(record)));
    }

}
