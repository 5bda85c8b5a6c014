/*
 * Renders the page for a shared file link. doRequest gets the file and link from the per-request
 * WebRequestContext, looks the link up by file when only the file is known, takes the file from a
 * support package link when no file is known, and answers 404 when no file is found. JSON requests
 * go first to sendFileLink, which writes the link URL or redirects; once that commits the
 * response, doRequest stops. Otherwise the put helpers fill the Velocity context for getlink.vm
 * with upload fields, file facts, link details, permission flags and server file link settings.
 */
package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.FileLinkPasswordPolicy;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderReadWritePermission;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.servlet.SupportPackageBuilder;
import de.prinonor.powerfolder.server.web.core.VelocityPage;
import de.prinonor.powerfolder.server.web.core.WebRequestContext;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Page to handle file links for on-demand downloading of files.
 *
 *
 */
public class FileLinkPage extends VelocityPage {

    /**
     * Keys for values placed in the template context; the three upload keys also name the request
     * parameters read in putUploadFields.
     */
    private static final String uploadNameKey = "uploadName";
    private static final String uploadMailKey = "uploadMail";
    private static final String uploadPasswordKey = "uploadPassword";
    private static final String directoryKey = "directory";
    private static final String filenameKey = "filename";
    private static final String downloadUrlKey = "downloadURL";
    private static final String isDirectoryKey = "isDirectory";
    private static final String folderUrlKey = "folderURL";
    private static final String idKey = "ID";
    private static final String isDownloadLimitHitKey = "isDownloadLimitHit";
    private static final String isVideoKey = "isVideo";
    private static final String openUrlKey = "openURL";
    private static final String isMediaKey = "isMedia";
    private static final String isImageKey = "isImage";
    private static final String showContextMenuKey = "showContextMenu";
    private static final String serverAllowsFileLinkUploadsKey = "serverAllowsFileLinkUploads";
    private static final String isPasswordRequiredKey = "isPasswordRequired";
    private static final String expirationDateKey = "expiration_date";
    private static final String isExpiredKey = "isExpired";
    private static final String publicAccessKey = "publicAccess";
    private static final String isPasswordCorrectKey = "isPasswordCorrect";
    private static final String tokenKey = "token";
    private static final String isPasswordProtectedKey = "isPasswordProtected";
    private static final String inlineUrlKey = "inlineUrl";
    private static final String isTextFileKey = "isTextFile";
    private static final String isMarkdownFileKey = "isMarkdownFile";
    private static final String pCreatorKey = "pCreator";
    private static final String writePermissionKey = "writePermission";
    private static final String isUploadAllowedKey = "isUploadAllowed";
    private static final String readPermissionKey = "readPermission";
    private static final String nameKey = "name";
    private static final String isIncompleteSupportPackageKey = "isIncompleteSupportPackage";

    public FileLinkPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/getlink.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
                          HttpServletResponse response)
            throws ServletException, IOException
    {
        // Both values come from the same per-request context, and either may be null.
        FileInfo info = WebRequestContext.getInstance(request).getLocalFileInfo();
        FileLink link = WebRequestContext.getInstance(request).getFileLink();


        // A request that names a file but no link gets the link stored for that file, if there is
        // one.
        if (link == null && info != null) {
            link = getDAOProvider().getFileLinkDAO().findByFileInfo(info);
        }

        // When the request names no local file but the link is a support package file, the file
        // comes from the link, and the same flag later marks the package as incomplete.
        boolean linkMissing = info == null && SupportPackageBuilder.isSupportPackageFile(getController(), link);
        if (linkMissing) {
            info =  link.getFileInfo(getController());
        }

        if (info == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // After the JSON answer the request cache is cleared; if sendFileLink committed the
        // response, nothing more is done, otherwise the page context is still filled.
        if (RequestUtil.isJsonRequest(request)) {
            RequestUtil.setJsonResponseHeaders(response);
            sendFileLink(request, response);
            WebRequestContext.getInstance(request).clearCache();
            if (response.isCommitted()) {
                return;
            }

        }

        // A file without a link is shown only to those who may read it.
        if (link == null) {
            checkAccess(info, null);
        }

        putUploadFields(request);
        putFileInfo(info);
        // Link details are put before the permission flags, so checkAccess inside
        // putPermissionFlags runs after part of the context is already filled.
        if (link != null) {
            putLinkDetails(request, link);
            putPermissionFlags(info, link);
        }

        // True when the file came from a support package link, or when canRemoveSupportPackage
        // refuses this link.
        getContext().put(isIncompleteSupportPackageKey,
                linkMissing ||!SupportPackageBuilder.canRemoveSupportPackage(getController(), link));

        putFileLinkSettings();


    }

    private void putFileLinkSettings() {
        getContext().put(showContextMenuKey, ConfigurationServerEntry.FILE_LINK_DISPLAY_CONTEXT_MENU.getValueBoolean(getController()));
        getContext().put(serverAllowsFileLinkUploadsKey, ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.getValueBoolean(getController()));
        // The stored policy name is parsed with the enum's valueOf, which throws
        // IllegalArgumentException for a name that is not a constant; only REQUIRED gives true.
        getContext().put(isPasswordRequiredKey, FileLinkPasswordPolicy.valueOf(
            ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.getValue(getController())) == FileLinkPasswordPolicy.REQUIRED);
    }

    /**
     * The password is kept on its own when not blank, but mail and name are kept only as a pair: a
     * mail with a blank name puts neither.
     */
    private void putUploadFields(HttpServletRequest request) {
        String uploadPassword = request.getParameter(uploadPasswordKey);
        if (StringUtils.isNotBlank(uploadPassword)) {
            getContext().put(uploadPasswordKey, uploadPassword);
        }
        String uploadMail = request.getParameter(uploadMailKey);
        String uploadName = request.getParameter(uploadNameKey);
        if (StringUtils.isNotBlank(uploadMail) && StringUtils.isNotBlank(uploadName)) {
            getContext().put(uploadMailKey, uploadMail);
            getContext().put(uploadNameKey, uploadName);
        }
    }

    private void putFileInfo(FileInfo info) {
        // The same directory flag is stored under two keys, directory and isDirectory.
        getContext().put(directoryKey, info.isDiretory());
        getContext().put(filenameKey, VelocityTools.escapeXSite(
            getDisplayFilename(info)));
        // For a file with a link, putInlineViewing later replaces this URL with the file link URL
        // under the same key.
        getContext().put(downloadUrlKey, getDownloadUrl(info));
        getContext().put(isDirectoryKey, info.isDiretory());
        getContext().put(folderUrlKey, getFolderUrl());
        getContext().put(isMediaKey, InlineViewProvider.PLAYER.handlesExtension(info.getExtension(), getController()));
        getContext().put(isImageKey, InlineViewProvider.GALLERY.handlesExtension(info.getExtension(), getController()));
    }


    private String getFolderUrl() {
        return getURL("files");
    }

    /**
     * Puts id, display name, download limit, video flag, optional expiry and open URL, public
     * access, password state and inline viewing, then the file type extensions from the
     * configuration.
     */
    private void putLinkDetails(HttpServletRequest request, FileLink link) {
        getContext().put(idKey, link.getId());
        getContext().put(nameKey, link.getDisplayName());
        getContext().put(isDownloadLimitHitKey, link.isDownloadLimitHit());
        getContext().put(isVideoKey, isVideoLink(link));

        if (null != link.getExpirationDate()) {
            putExpiration(link);
        }

        // The password the visitor typed is read from the plain request parameter and reused for
        // the open URL, the password check and the inline token.
        String password = request.getParameter("password");
        if (supportsOfficeViewing(getController(), link.getFileInfo(getController()).getExtension())) {
            getContext().put(openUrlKey, getOpenUrl(link, password));
        }


        // Any non-null public permission counts as public access, whether read-only or read-write.
        getContext().put(publicAccessKey, link.getPublicPermission() != null);

        putPasswordState(request, link, password);
        putInlineViewing(request, link, password);

        populateFileTypeExtensionsFromConfig();
    }

    private boolean supportsOfficeViewing(Controller controller, String extension) {
        // True when any of the four office inline viewers accepts the extension; the single bar
        // operator queries all four before combining.
        return  InlineViewProvider.ONLYOFFICE.handlesExtension(extension, controller) |
                InlineViewProvider.WOPI.handlesExtension(extension, controller) |
                InlineViewProvider.MS_OFFICE.handlesExtension(extension, controller) |
                InlineViewProvider.GOOGLE_DOCS.handlesExtension(extension, controller);
    }

    private boolean isVideoLink(FileLink link) {
        return isVideoExtension(link.getExtension());
    }

    private boolean isVideoExtension(String fileExt) {
        // A blank or null extension is never treated as video, so the player is not asked.
        if (StringUtils.isBlank(fileExt)) {
            return false;
        }
        return InlineViewProvider.PLAYER.handlesExtension(fileExt, getController());

    }

    /**
     * Configure inline viewing options.
     */
    private void putInlineViewing(HttpServletRequest request, FileLink link, String password) {
        // Starts from the file link URL; for a browser-viewable file the inline URL adds query
        // flags, for example a protected link gives
        // URL?fileLinkToken=T&skipCounter=true&inline=true and an unprotected one gives
        // URL?skipCounter=true&inline=true.
        String downloadUrl = WebUrls.getFileLinkUrl(getController(), link);
        // Extension checks here use the request's local file info, or the file resolved from the
        // link when the request has none.
        FileInfo info = WebRequestContext.getInstance(request).getLocalFileInfo();
        if (info == null) {
            info = link.getFileInfo(getController());
        }

        if (InlineViewProvider.BROWSER.handlesExtension(info.getExtension(), getController())) {
            String inlineUrl = downloadUrl + "?";
            if (link.isPasswordProtected()) {
                // The token is taken from the supplied password whether or not that password is
                // correct.
                String token = link.getToken(password);
                inlineUrl += "fileLinkToken=" + token + "&";
            }
            inlineUrl += "skipCounter=true&inline=true";
            getContext().put(inlineUrlKey, inlineUrl);

            String fileExtension = info.getExtension();
            // The comparison ignores case, so both TXT and md count as text files, while only md
            // marks markdown.
            getContext().put(isTextFileKey,
                "txt".equalsIgnoreCase(fileExtension) || "md".equalsIgnoreCase(fileExtension));
            getContext().put(isMarkdownFileKey, "md".equalsIgnoreCase(fileExtension));
        }

        // Replaces the download URL put by putFileInfo, so pages with a link offer the link URL.
        getContext().put(downloadUrlKey, downloadUrl);
    }

    private void putPasswordState(HttpServletRequest request, FileLink link, String password) {
        // The correctness flag and token are only put for protected links; the protected flag
        // itself is always put.
        if (link.isPasswordProtected()) {
            getContext().put(isPasswordCorrectKey, link.isCorrectPassword(password));

            getContext().put(tokenKey, link.getToken(password));
            // A wrong or missing password is logged with the remote address and holds this request
            // for one second; an interrupt during the wait is ignored.
            if (!link.isCorrectPassword(password)) {
                logInfo("Authentication failed from "
                    + request.getRemoteAddr() + " for " + link);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Ok
                }
            }
        }
        getContext().put(isPasswordProtectedKey, link.isPasswordProtected());
    }

    /**
     * The expiry is shown in canonical date form, and the link counts as expired only when now is
     * strictly after the expiration date.
     */
    private void putExpiration(FileLink link) {
        Date now = new Date(System.currentTimeMillis());
        getContext().put(expirationDateKey, Format.formatDateCanonical(link.getExpirationDate()));
        getContext().put(isExpiredKey, now.after(link.getExpirationDate()));
        getContext().put(isExpiredKey, now.after(link.getExpirationDate()));
    }

    /**
     * Runs the access check first, so a request without access throws before any permission flag
     * is put.
     */
    private void putPermissionFlags(FileInfo info, FileLink link) {
        checkAccess(info, link);
        putFolderPermissions(info);
        if (getAccount() != null) {
            // Compared ignoring case, so a creator name in different case still matches the
            // logged-in user.
            getContext().put(pCreatorKey,
                getAccount().getUsername()
                    .equalsIgnoreCase(link.getAccountUsername()));
        }

        // Write and upload flags are set only for a directory whose public permission is
        // read-write; every other case gets just the read flag.
        if (info.isDiretory() && link.getPublicPermission() instanceof FolderReadWritePermission) {
            getContext().put(writePermissionKey, true);
            getContext().put(isUploadAllowedKey, true);
        } else {
            getContext().put(readPermissionKey, true);
        }
    }

    private void putFolderPermissions(FileInfo info) {
        // Folder permissions are added only for a logged-in account.
        if (getAccount() != null) {
            putPermissions(info.getFolderInfo());
        }
    }

    private void checkAccess(FileInfo info, FileLink link) {
        // A link with any public permission skips the check; otherwise requiresLogin supplies the
        // account, and one without read permission on the file gets a SecurityException naming its
        // user.
        if (link == null || link.getPublicPermission() == null) {
            Account account = requiresLogin();
            if (!account.hasReadPermissions(info)) {
                throw new de.prinonor.powerfolder.security.SecurityException("Permission denied for "
                    + account.getUsername());
            }
        }
    }



    private String getDownloadUrl(FileInfo info) {
        return buildUrl(info, "/download/");
    }

    /**
     * Gives /open/ plus folder id and path, then ?fileLinkId=ID; &fileLinkToken=T is added only
     * when the supplied password is correct.
     */
    private String getOpenUrl(FileLink link, String password) {
        FileInfo info = link.getFileInfo(getController());
        String id = link.getId();
        String openUrl = buildUrl(info, "/open/");
        openUrl += "?fileLinkId=" + id;
        if (link.isCorrectPassword(password)) {
            openUrl += "&fileLinkToken=";
            openUrl += link.getToken(password);
        }
        return openUrl;
    }

    /**
     * Joins the context prefix, the Base64 form of the folder id, a slash and the URL-encoded
     * relative name, then lets getURL make the full address.
     */
    private String buildUrl(FileInfo info, String context) {
        return getURL(context + VelocityTools.base64Encode(info.getFolderInfo().id)
                + '/' + VelocityTools.URLEncode(info.getRelativeName()));
    }

    private String getDisplayFilename(FileInfo info) {
        // The base directory of a folder shows the folder's localized name instead of a file name.
        if (info.isBaseDirectory()) {
            return info.getFolderInfo().getLocalizedName();
        }
        return info.getFilenameOnly();
    }

    private void sendFileLink(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Folder folder = WebRequestContext.getInstance(request).getFolder();
        // Without a folder in the request context there is no link to look up, so a not-found
        // answer is sent.
        if (folder == null) {
            notFound(request, response, "FileLink");
            return;
        }

        FolderService service = getService(FolderService.class);
        FileInfo info = WebRequestContext.getInstance(request).getFileInfo();
        // A request naming no file inside the folder asks for the link of the folder's base
        // directory.
        if (info == null) {
            info = folder.getBaseDirectoryInfo();
        }
        String fileLink = service.getFileLink(info);
        if (fileLink == null) {
            notFound(request, response, "FileLink");
            return;
        }

        // This is to avoid a recursive link call
        if (!fileLink.endsWith(request.getRequestURI())) {
            // JSON callers get an object with a single url key holding the link; other callers are
            // redirected to it.
            if (RequestUtil.isJsonRequest(request)) {
                RequestUtil.setJsonResponseHeaders(response);
                try {
                    JSONWriter writer = new JSONWriter(response.getWriter());

                    writer.object();
                    writer.key("url").value(fileLink);
                    writer.endObject();
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            } else {
                // Redirect
                response.sendRedirect(fileLink);
            }
            // Closing the writer and flushing commits the response, which makes doRequest return
            // without filling the page.
            response.getWriter().close();
            response.flushBuffer();
        }
    }
}
