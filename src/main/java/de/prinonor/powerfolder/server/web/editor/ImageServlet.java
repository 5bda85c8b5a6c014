/*
 * Serves PNG thumbnails of files and avatar images for accounts, groups and organizations, and
 * lets avatars be uploaded and deleted. doGet, doPost and doDelete each dispatch on the lowercased
 * URI prefix "/thumb" or "/avatars", and thumbnails answer 405 to POST and DELETE. Reads are gated
 * by canReadFile (folder permission or file link) and canViewAvatar (branding or relationship to
 * the avatar owner), while writes go through hasAvatarPermission, which requires a login.
 * ImageManager produces, stores and deletes the image files, and getLastModified feeds the
 * servlet's conditional-GET handling.
 */
package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.AnonymousAccount;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.dao.FileLinkDAO;
import de.prinonor.powerfolder.server.cluster.AccountStateNotifier;
import de.prinonor.powerfolder.server.servlet.ImageManager;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.web.core.BaseWebServlet;
import de.prinonor.powerfolder.server.web.core.WebRequestContext;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ImageServlet extends BaseWebServlet {
    /**
     * sendImageFile labels every thumbnail and avatar it streams with this type.
     */
    private static final String PNG_CONTENT_TYPE = "image/png";
    /**
     * getAvatarFileItem matches this multipart field name ignoring case, and any other form fields
     * are skipped.
     */
    private static final String FILE_FIELD_NAME = "file";

    /**
     * Built once in the constructor and shared by all upload requests; it parses multipart bodies
     * with a disk-backed item factory.
     */
    private final ServletFileUpload fileUpload;

    public ImageServlet(Controller controller) {
        super(controller);
        fileUpload = RequestUtil.createFileUpload(new DiskFileItemFactory());
    }

    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws IOException {
        // Lowercased so "/Thumb" and "/AVATARS" dispatch the same way; any other path falls
        // through and this method writes nothing.
        String uri = request.getRequestURI().toLowerCase();

        if (uri.startsWith("/thumb")) {
            sendThumbnail(request, response);
        } else if (uri.startsWith("/avatars")) {
            sendAvatar(request, response);
        }

    }

    /**
     * Returns if a user can read the file from the file info.
     * If the file has a valid file link, return for file link.
     */
    private boolean canReadFile(HttpServletRequest request,
                                HttpServletResponse response) {
        Account account = getAccount();
        // Substituting an anonymous account keeps the checks below free of null tests and still
        // lets a visitor without a session read through a file link.
        if (account == null) {
            account = new AnonymousAccount();
        }

        WebRequestContext webRequestContext =
                WebRequestContext.getInstance(request);
        Folder folder = webRequestContext.getFolder();
        FileInfo fileInfo = webRequestContext.getFileInfo();
        // If the request context cannot resolve both the folder and the file, the caller answers
        // 403 rather than 404.
        if (folder == null || fileInfo == null) {
            return false;
        }

        // Check normal user permission.
        boolean hasPerm = account.hasPermission(
                FolderPermission.read(folder.getInfo()));
        if (hasPerm) {
            return true;
        }

        // Only reached when folder read permission is missing.
        FileLink fileLink = findFileLink(request, fileInfo);
        // An invalid account without any link is denied at once; a valid account without a link
        // also ends up false, since hasPerm is still false.
        if (!account.isValid() && fileLink == null) {
            return false;
        }

        // Check valid fileLink, if available.
        if (fileLink != null) {
            // The link decides with the access token from the request; an absent token is passed
            // on as returned.
            String accessToken = RequestUtil.getAccessToken(request);
            hasPerm = fileLink.hasReadPermissions(getController(),
                    fileInfo, accessToken);
        }
        return hasPerm;
    }

    /**
     * Looks for a specified file link first, then tries to find a file link
     * for this file info.
     */
    private FileLink findFileLink(HttpServletRequest request,
                                  FileInfo fileInfo) {
        FileLinkDAO linkDAO = getDAOProvider().getFileLinkDAO();
        // An explicit fileLinkId wins only when it names an existing link; a blank or unknown id
        // falls back to the link stored for the file, so a stale id does not block a file that has
        // its own link.
        String fileLinkId = request.getParameter("fileLinkId");
        if (StringUtils.isNotBlank(fileLinkId)) {
            FileLink fileLink = linkDAO.findByID(fileLinkId);
            if (fileLink != null) {
                return fileLink;
            }
        }

        return linkDAO.findByFileInfo(fileInfo);
    }

    private void sendThumbnail(HttpServletRequest request,
                               HttpServletResponse response) throws IOException {
        if (!canReadFile(request, response)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Read access was checked above, by folder permission or by file link; getFileInfo would
        // check the folder permission only and miss the link.
        FileInfo fileInfo = WebRequestContext.getInstance(request).getLocalFileInfo();
        // The local file info is used, and a file that is not in any folder of the repository gets
        // 404.
        if (fileInfo == null || fileInfo.getFolder(getController().getFolderRepository()) == null) {
            RequestUtil.setJsonResponseHeaders(response);
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        Path path;
        try {
            // The size comes from the "size" parameter and defaults to 256, as traced in
            // getThumbnailSize.
            path = ImageManager.getInstance(getController())
                    .getThumbnail(fileInfo, getThumbnailSize(request));
        } catch (FileNotFoundException e) {
            RequestUtil.setJsonResponseHeaders(response);
            sendError(request, response, "Original file " + fileInfo.toString() + " not found to get thumbnail for", 404);
            return;
        }
        // ImageManager can return a path that was never written, so existence is checked before
        // streaming.
        if (Files.notExists(path)) {
            RequestUtil.setJsonResponseHeaders(response);
            sendError(request, response, "Could not find thumbnail for " + fileInfo.toString(), 404);
            return;

        }
        sendImageFile(response, path);
    }

    private boolean canViewAvatar(HttpServletRequest request,
                                  HttpServletResponse response) {
        // The id is taken from the raw URI, not the lowercased one, so ids keep their case.
        String oid = decodeAvatarId(request.getRequestURI());
        Account account = getAccount();

        // A branded organization's avatar is checked before any login test, so anyone can fetch
        // it.
        if (hasBrandedOrganization(oid)) {
            return true;
        }

        if (account == null || !account.isValid()) {
            return false;
        }

        // The oid may belong to an account, a group or an organization; each check looks it up in
        // its own DAO and fails when it is not found there.
        return canViewAccount(account, oid) || canViewGroup(account, oid) ||
                canViewOrganization(account, oid);
    }

    private boolean hasBrandedOrganization(String oid) {
        if (StringUtils.isBlank(oid)) {
            return false;
        }

        Organization organization = getDAOProvider()
                .getOrganizationDAO()
                .findByID(oid);
        return (organization != null && organization.hasBranding());
    }

    private String decodeAvatarId(String uri) {
        // Every "/avatars/" is removed and the rest is URL-decoded as UTF-8; for example
        // "/avatars/a%2Fb+c" yields "a/b c", since "+" decodes to a space.
        return URLDecoder.decode(uri.replace("/avatars/", ""),
                StandardCharsets.UTF_8);
    }

    private boolean canViewAccount(Account account, String oid) {
        Account retrievedAccount = getDAOProvider().getAccountDAO().findByID(oid);
        if (retrievedAccount == null) {
            return false;
        }

        // Check for org admin;
        boolean isOrgAdmin = retrievedAccount.isMemberOfOrganization() &&
                account.hasPermission(OrganizationAdminPermission.of(
                        retrievedAccount.getOrganizationOID()));

        // Global admins, the account itself, its organization admins and members of the same
        // organization may view.
        return (account.hasPermission(AdminPermission.INSTANCE) ||
                account.equals(retrievedAccount) || isOrgAdmin ||
                shareOrganization(account, retrievedAccount));
    }

    private boolean shareOrganization(Account account, Account retrievedAccount) {
        // A blank organization on the viewer yields false, so two accounts without any
        // organization are not treated as sharing one.
        return (StringUtils.isNotBlank(account.getOrganizationOID()) &&
                account.getOrganizationOID().equals(
                        retrievedAccount.getOrganizationOID()));
    }

    private boolean canViewGroup(Account account, String oid) {
        Group group = getDAOProvider().getGroupDAO().findByID(oid);
        if (group == null) {
            return false;
        }

        // Global admins, group admins, group members and accounts in the group's organization may
        // view.
        return (account.hasPermission(AdminPermission.INSTANCE) ||
                account.hasPermission(new GroupAdminPermission(group)) ||
                account.getGroups().contains(group) ||
                isInGroupOrganization(account, group));
    }

    private boolean isInGroupOrganization(Account account, Group group) {
        return (StringUtils.isNotBlank(account.getOrganizationOID()) &&
                account.getOrganizationOID().equals(group.getOrganizationOID()));
    }

    private boolean canViewOrganization(Account account, String oid) {
        Organization organization = getDAOProvider()
                .getOrganizationDAO()
                .findByID(oid);
        if (organization == null) {
            return false;
        }

        // Global admins, admins of this organization and its own members may view.
        return (
                account.hasPermission(AdminPermission.INSTANCE) ||
                account.hasPermission(OrganizationAdminPermission.of((organization.getOID()))) ||
                organization.getOID().equals(account.getOrganizationOID()));
    }

    private void sendAvatar(HttpServletRequest request,
                            HttpServletResponse response) throws IOException {
        if (!canViewAvatar(request, response)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String oid = decodeAvatarId(request.getRequestURI());
        // A blank id is answered with 400 only after the permission check has passed.
        if (StringUtils.isBlank(oid)) {
            RequestUtil.setJsonResponseHeaders(response);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // Avatars use the same "size" parameter and default as thumbnails.
        int size = getThumbnailSize(request);
        Path imagePath = ImageManager.getInstance(getController())
                .getAvatar(oid, size);
        if (Files.notExists(imagePath)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        sendImageFile(response, imagePath);
    }

    private void sendImageFile(@NotNull HttpServletResponse response,
                               @NotNull Path imagePath) throws IOException {
        response.setContentType(PNG_CONTENT_TYPE);
        response.setContentLength((int) Files.size(imagePath));
        // The file is streamed straight into the response after the type and length headers are
        // set.
        Files.copy(imagePath, response.getOutputStream());
    }

    private int getThumbnailSize(@NotNull HttpServletRequest request) {
        try {
            // A missing parameter makes parseInt(null) throw NumberFormatException, so the size
            // becomes 256, as does "abc"; "64" gives 64, and zero or negative values pass through
            // unchanged.
            return Integer.parseInt(request.getParameter("size"));
        } catch (Exception e) {
            return 256;
        }
    }

    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws IOException {
        // JSON headers are set first, so every error sent by either branch is formatted as JSON.
        RequestUtil.setJsonResponseHeaders(response);
        String uri = request.getRequestURI().toLowerCase();

        if (uri.startsWith("/thumb")) {
            sendError(request, response, "Method not allowed", 405);
        } else if (uri.startsWith("/avatars")) {
            uploadAvatar(request, response);
        }
    }

    private void uploadAvatar(HttpServletRequest request,
                              HttpServletResponse response) throws IOException {
        String id = decodeAvatarId(request.getRequestURI());
        if (StringUtils.isBlank(id)) {
            sendError(request, response, "No ID was passed");
            return;
        }

        // Permission is checked before the multipart body is parsed, so a denied request never has
        // its upload read.
        if (!hasAvatarPermission(id)) {
            sendError(request, response, "Permission denied",
                    HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        FileItem fileItem = getAvatarFileItem(request);
        if (fileItem == null) {
            sendError(request, response, "No Avatar image was sent");
            return;
        }

        Path tempPath = null;
        try {
            // The id is used as the temp file prefix, and createTempFile already creates an empty
            // file.
            tempPath = Files.createTempFile(id, null);
            // REPLACE_EXISTING is needed because the temp file already exists; without it the copy
            // would throw FileAlreadyExistsException.
            Files.copy(fileItem.getInputStream(), tempPath, StandardCopyOption.REPLACE_EXISTING);
            ImageManager.getInstance(getController()).storeAvatar(tempPath, id);
            // The 201 is sent before the notifier runs, and only ids that resolve to an account
            // trigger a state notification, so group and organization avatars do not.
            sendMessageWithStatus(request, response,
                    t(request, "api.data_created"),
                    HttpServletResponse.SC_CREATED);
            Account account = getDAOProvider().getAccountDAO().findByID(id);
            if (account != null) {
                new AccountStateNotifier(getController()).accountStateChanged(account);
            }
        } catch (IOException e) {
            logWarning("Could not store avatar. " + e);
            sendError(request, response, "Could not store avatar",
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            // Runs on success and failure alike; tempPath stays null only if createTempFile itself
            // failed.
            if (tempPath != null) {
                Files.deleteIfExists(tempPath);
            }
        }
    }

    @Nullable
    private FileItem getAvatarFileItem(@NotNull HttpServletRequest request) {
        try {
            // Parsing consumes the whole request body, and the first item named "file" wins.
            List<FileItem> fileItems = fileUpload.parseRequest(request);
            for (FileItem item : fileItems) {
                if (item.getFieldName().equalsIgnoreCase(FILE_FIELD_NAME)) {
                    return item;
                }
            }
        } catch (FileUploadException e1) {
            // A login is already required here, because hasAvatarPermission called requiresLogin
            // before this method.
            logWarning("Could not parse file trying to upload avatar for " +
                    getAccount().getUsername());
            return null;
        }
        return null;
    }

    @Override
    protected void doDelete(HttpServletRequest request,
                            HttpServletResponse response) throws IOException {
        RequestUtil.setJsonResponseHeaders(response);
        String uri = request.getRequestURI().toLowerCase();

        if (uri.startsWith("/thumb")) {
            sendError(request, response, "Method not allowed", 405);
        } else if (uri.startsWith("/avatars") && deleteAvatar(request, response)) {
            sendSuccess(request, response, "Avatar deleted.");
        }
    }

    /**
     * @return true if deleted, false after an error was sent
     */
    private boolean deleteAvatar(HttpServletRequest request,
                              HttpServletResponse response) throws IOException {
        String id = decodeAvatarId(request.getRequestURI());
        if (StringUtils.isBlank(id)) {
            sendError(request, response, "No ID was passed");
            return false;
        }

        if (!hasAvatarPermission(id)) {
            sendError(request, response, "Permission denied",
                    HttpServletResponse.SC_FORBIDDEN);
            return false;
        }

        ImageManager.getInstance(getController()).deleteAvatar(id);
        // As with uploads, a state notification follows only when the id is an account.
        Account account = getDAOProvider().getAccountDAO().findByID(id);
        if (account != null) {
            new AccountStateNotifier(getController()).accountStateChanged(account);
        }
        return true;
    }

    private boolean hasAvatarPermission(String id) {
        // The acting account, which requires a login.
        Account account = requiresLogin();
        // The same id is looked up as an account, a group and an organization, since an avatar id
        // can name any of the three.
        Account userToEdit = getDAOProvider().getAccountDAO().findByID(id);
        Group group = getDAOProvider().getGroupDAO().findByID(id);
        Organization organization = getDAOProvider()
                .getOrganizationDAO()
                .findByID(id);

        // Rights are tried in order, global admin, own id, admin of the target user's
        // organization, group admin and admin of the target organization, and each step runs only
        // while the earlier ones failed.
        boolean hasPermission = account.hasPermission(AdminPermission.INSTANCE);
        if (!hasPermission) {
            hasPermission = account.getOID().equals(id);
        }

        if (!hasPermission && userToEdit != null &&
                userToEdit.isMemberOfOrganization()) {
            hasPermission = account.hasPermission(new OrganizationAdminPermission(
                    userToEdit.getOrganizationOID()));
        }
        if (!hasPermission && group != null) {
            hasPermission = account.hasPermission(new GroupAdminPermission(group));
        }

        if (!hasPermission && organization != null) {
            hasPermission = account.hasPermission(new OrganizationAdminPermission(
                    organization));
        }

        return hasPermission;
    }

    /**
     * HttpServlet compares this value with If-Modified-Since, and -1 means unknown, so the full
     * response is always sent.
     */
    @Override
    protected long getLastModified(HttpServletRequest request) {
        String uri = request.getRequestURI().toLowerCase();
        if (uri.startsWith("/thumb")) {
            return getThumbnailLastModified(request);
        } else if (uri.startsWith("/avatars")) {
            return getAvatarLastModified(request);
        }

        return -1;
    }

    private long getAvatarLastModified(HttpServletRequest request) {
        // The avatar date uses the "oid" query parameter, not the path segment that sendAvatar
        // decodes.
        String id = request.getParameter("oid");
        if (StringUtils.isBlank(id)) {
            return -1;
        }
        return ImageManager.getInstance(getController()).getAvatarLastModified(id);
    }

    private long getThumbnailLastModified(HttpServletRequest request) {
        FileInfo fileInfo = getFileInfo(request);

        // No date is given for a missing file or a lookup instance.
        if (fileInfo == null || fileInfo.isLookupInstance()) {
            return -1;
        }
        // The file's modification date in milliseconds since the epoch, the unit HttpServlet
        // expects.
        return fileInfo.getModifiedDate().getTime();
    }
}
