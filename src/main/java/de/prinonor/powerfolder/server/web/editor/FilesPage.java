package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.api.folder.SubFolderNavigation;
import de.prinonor.powerfolder.server.web.core.VelocityPage;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders the logged-in user's files view and puts the flags the template reads into its context.
 */
public class FilesPage extends VelocityPage {

    public FilesPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/files.vm";
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse res) {
        // Login is required before the sub folder redirect, so anonymous requests never reach the
        // folder lookup.
        Account account = requiresLogin();

        // A link to a sub folder is redirected to the path below its top
        // folder when the navigation view is on.
        if (redirectToSubFolder(req, res)) {
            return;
        }

        // Only show controls for creating folders when user has space
        // available
        boolean canCreateFolders =
                account.getOSSubscription().getStorageSize() > 0;

        boolean moderatedFolders = ConfigurationServerEntry.WEB_MODERATED_FOLDERS_ENABLED
                .getValueBoolean(getController());

        // If moderatedFolders enabled load shared folders by default!
        boolean startOnAvailableFolders =
                moderatedFolders && !canCreateFolders &&
                        account.getFolders().isEmpty();

        // The JSON endpoint is the request URI with its start replaced by "/wapi/folders".
        String jsonURL = getURL(changeURIStart(req, "/wapi/folders"));
        getContext().put("jsonURL", jsonURL);

        getContext().put("canCreateFolders", canCreateFolders);
        getContext().put("isUploadFormEnabled",
                ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED
                        .getValueBoolean(getController()));

        getContext().put("moderatedFoldersEnabled", moderatedFolders);
        getContext().put("startOnAvailableFolders", startOnAvailableFolders);
        boolean isFolderEncryptionEnabled = ConfigurationEntry.ENCRYPTED_STORAGE
                .getValueBoolean(getController());
        getContext().put("isFolderEncryptionEnabled", isFolderEncryptionEnabled);

        boolean folderAgreementEnabled = ConfigurationEntry.FOLDER_AGREE_INVITATION_ENABLED
                .getValueBoolean(getController());
        getContext().put("isAgreeInvitationEnabled", folderAgreementEnabled);

        getContext().put("openDocumentFormat", ConfigurationServerEntry.WEB_ONLINE_EDITOR_OPEN_DOCUMENT_FORMAT
                .getValueBoolean(getController()));
        getContext().put("navigateIntoCreatedFolder", ConfigurationServerEntry.WEB_FOLDER_CREATE_NAVIGATE_ENABLED
                .getValueBoolean(getController()));
        // A user counts as an owner when at least one folder is charged to the account.
        getContext().put("isOwnerOfFolders", !account.getFoldersCharged().isEmpty());
        getContext().put("hasFoldersSharedToMe", hasFoldersSharedToMe(account));
        populateFileTypeExtensionsFromConfig();

    }

    /** {@code true} when at least one folder is shared to this account beyond
     *  the ones it charges. */
    private boolean hasFoldersSharedToMe(Account account) {
        // For example, folders {A, B} with charged {A} gives true, and charged {A, B} gives false.
        // No folders at all gives false.
        return !account.getFoldersCharged().containsAll(
                account.getFolders());
    }

    /**
     * Redirects a files-view link whose first path segment is the base64 ID
     * of a sub folder to the path below its top folder. Only fires with the
     * navigation view on. Returns {@code true} iff a redirect was sent.
     */
    private boolean redirectToSubFolder(HttpServletRequest req,
                                        HttpServletResponse res) {
        try {
            if (!SubFolderNavigation.isNavigationView(getController())) {
                return false;
            }
            String pathInfo = req.getPathInfo();
            // "/" alone or an empty path carries no folder ID.
            if (pathInfo == null || pathInfo.length() < 2) {
                return false;
            }
            // For example, "/ID/docs/x" gives ["ID", "docs", "x"]. Empty segments from doubled
            // slashes are skipped below.
            String[] segs = pathInfo.substring(1).split("/");
            if (segs.length == 0 || segs[0].isEmpty()) {
                return false;
            }
            // The first segment is the base64 folder ID; further segments are
            // appended to the sub folder's path.
            FolderInfo folder = getDAOProvider().getFolderInfoDAO()
                    .findByID(VelocityTools.base64DecodeFolderId(segs[0]));
            // Top level folders render normally; only sub folders are redirected.
            if (folder == null || !folder.isSubFolder()) {
                return false;
            }
            FolderInfo top = folder.getTopFolder();
            DirectoryInfo loc = folder.getLocation();
            if (top == null || loc == null) {
                return false;
            }
            // Result: top folder URL + encoded sub folder location + remaining request segments.
            // For example, location "a/b" and request "/ID/c" give top URL + "/a/b/c".
            StringBuilder url = new StringBuilder(
                    WebUrls.folderUrl(getController(), top));
            for (String s : loc.getRelativeName().split("/")) {
                if (!s.isEmpty()) {
                    url.append('/').append(VelocityTools.URLEncode(s));
                }
            }
            for (int i = 1; i < segs.length; i++) {
                if (!segs[i].isEmpty()) {
                    url.append('/').append(VelocityTools.URLEncode(segs[i]));
                }
            }
            // The query string is carried over unchanged.
            if (StringUtils.isNotBlank(req.getQueryString())) {
                url.append('?').append(req.getQueryString());
            }
            res.sendRedirect(url.toString());
            return true;
        } catch (RuntimeException | IOException e) {
            // Defensive: never fail the page render over the redirect.
            logWarning("Subfolder canonical redirect failed, rendering "
                    + "normally: " + e);
            return false;
        }
    }

}
