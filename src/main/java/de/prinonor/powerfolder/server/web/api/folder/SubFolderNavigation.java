/*
 * Static helpers that read the sub-folder navigation setting and use it to build a folder's name
 * for mails. The private constructor prevents instances.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FolderInfo;

/**
 * Shared sub-folders (a directory of a folder shared as a folder of its own) seen from the top
 * folder: whether the web interface opens them at their place in the top folder, and how they
 * are named in mails.
 */
public final class SubFolderNavigation {

    private SubFolderNavigation() {
    }

    /**
     * @return true if sub-folders are opened inside their top folder
     *         (FOLDER_SUBFOLDER_NAVIGATION_VIEW_ENABLED).
     */
    public static boolean isNavigationView(Controller controller) {
        // Boolean.TRUE.equals makes an unset (null) value count as false.
        return Boolean.TRUE.equals(
            ConfigurationEntry.FOLDER_SUBFOLDER_NAVIGATION_VIEW_ENABLED.getValueBoolean(controller));
    }

    /**
     * @param controller
     * @param folderInfo
     * @return the folder's name for mails: for a sub-folder with navigation view
     *         "&lt;top folder&gt; / &lt;path in it&gt;", else its (localized) name.
     */
    public static String emailDisplayName(Controller controller, FolderInfo folderInfo) {
        if (folderInfo == null) {
            return "";
        }
        // For a top folder, or when navigation view is off, the plain localized name below is
        // used.
        if (folderInfo.isSubFolder() && isNavigationView(controller)) {
            FolderInfo top = folderInfo.getTopFolder();
            String path = folderInfo.getLocation() != null
                ? folderInfo.getLocation().getRelativeName()
                : null;
            if (top != null && path != null && !path.isEmpty()) {
                // Spaces are put around each path separator: top folder "Projects" with path "a/b"
                // gives "Projects / a / b". If the top folder or the path is missing or empty, the
                // code falls through to the plain name.
                return top.getLocalizedName() + " / " + path.replace("/", " / ");
            }
        }
        return folderInfo.getLocalizedName();
    }
}
