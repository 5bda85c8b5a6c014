/*
 * Accepts multipart HTML form uploads into a folder, sent either by a logged-in account or through
 * a file link, and answers as a normal web request or in AJAX mode. processUpload picks a temp
 * directory, parses the request with commons-fileupload, normalizes the target path and then runs
 * either the file-link checks or the account write check. It may move the target into a subfolder,
 * then stores each file item through a WebFileUploader and sends one success or error answer. Temp
 * files go to one shared TempUploadCleaner, which the constructor sweeps hourly and each stored
 * item sweeps again. Helper methods keep every target inside the folder's local base and register
 * the directories along the path.
 */
package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.FileLinkPasswordPolicy;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderException;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.event.api.UploadedFileWeb;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderReadWritePermission;
import de.prinonor.powerfolder.server.accountrule.LicenseCheck;
import de.prinonor.powerfolder.server.cluster.AccountBaseDirResolver;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.servlet.AccountException;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.servlet.WebFileUploader;
import de.prinonor.powerfolder.server.web.core.BaseWebServlet;
import de.prinonor.powerfolder.server.web.core.WebRequestContext;
import de.prinonor.powerfolder.server.web.security.HtmlSanitizer;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.jetbrains.annotations.NotNull;

/**
 * Servlet which handles file uploads into folders from HTML web forms. Works
 * in non-AJAX (normal web request) and AJAX mode.
 *
 * Notifies about the upload if uploadMail and uploadName are set to a non
 * empty value.
 */
public class UploadServlet extends BaseWebServlet {


    /**
     * Localized message key sent with status 405 when the target file is currently locked for
     * editing.
     */
    private static final String NOT_ALLOWED_MESSAGE_KEY = "api.not_allowed";
    public static final String PATH_SEPARATOR = "/";

    /**
     * Shared by the disk item factory, the per-item temp file registration and the periodic sweep,
     * so all three act on one set of tracked directories and files.
     */
    private final TempUploadCleaner cleaningTracker = new TempUploadCleaner();
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, so the background sweep runs once an hour.
     */
    private static final long TEMP_CLEAN_PERIOD_MILLIS = 60L * 60 * 1000;
    /**
     * Used only on the file-link path, and only when the form carries both a non-blank uploader
     * name and mail.
     */
    private final UploadNotifier uploadNotifier;
    /**
     * Maps an account to its own base directory so that its upload temp files land beside its data
     * instead of under the shared folders base dir.
     */
    private final AccountBaseDirResolver accountBaseDirResolver;

    // Parameter of upload form
    private static final String UPLOAD_NAME_PARAM = "uploadName";
    /**
     * Both values are HTML-sanitized before use; the notification goes out only when both are
     * non-blank after sanitizing.
     */
    private static final String UPLOAD_MAIL_PARAM = "uploadMail";

    /**
     * Sets up the notifier and the resolver, then registers the default temp directory and starts
     * the periodic sweep before any request arrives.
     */
    public UploadServlet(Controller controller) {
        super(controller);
        uploadNotifier = new UploadNotifier(controller);
        accountBaseDirResolver = ServerContext.getInstance(getController()).getAccountBaseDirResolver();
        // Old temp files nobody deleted (e.g. of aborted uploads or an earlier run) are swept in
        // the background.
        cleaningTracker.addTempDirectory(getController().getFolderRepository().getFoldersBasedir()
            .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR).resolve("web_upload_temp"));
        // The controller runs the sweep repeatedly with the one-hour period; it removes files left
        // behind by aborted uploads.
        getController().scheduleAndRepeat(cleaningTracker::deleteTrackedFiles,
            TEMP_CLEAN_PERIOD_MILLIS);
    }

    /**
     * Overrides service, so every HTTP method comes here; only multipart bodies are processed and
     * everything else gets status 400.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {

        // In commons-fileupload this is true only for POST requests whose content type starts with
        // multipart/.
        if (ServletFileUpload.isMultipartContent(request)) {
            processUpload(request, response);
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No file selected");
        }
    }

    // Private methods

    private void processUpload(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        try {
            // This must happen before parseRequest, because getFormFields later decodes the form
            // fields with request.getCharacterEncoding().
            request.setCharacterEncoding(StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            // Ignore, UTF-8 is always natively supported.
        }

        Path tempUploadBaseDir;
        // The temp base dir is the account's resolved base dir when there is an account and the
        // resolver returns non-null; otherwise it is the folders base dir. Both use the same two
        // subdirectories the constructor registered.
        Account account = getAccount();
        if (account != null) {
            String baseDir = accountBaseDirResolver.getBaseDir(account);
            if (baseDir != null) {
                tempUploadBaseDir = Paths.get(baseDir)
                        .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                        .resolve("web_upload_temp");
            } else {
                // The account has no resolved base dir, so the shared default location is used.
                tempUploadBaseDir = getController().getFolderRepository().getFoldersBasedir()
                        .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                        .resolve("web_upload_temp");
            }
        } else {
            // No account (for example, a file-link upload), so the shared default location is
            // used.
            tempUploadBaseDir = getController().getFolderRepository().getFoldersBasedir()
                    .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                    .resolve("web_upload_temp");
        }

        // The temporary files needed for uploading are put in the base
        // folder's
        // system subdirectory.
        try {
            // The directory is created on first use; if that fails the request ends with status
            // 500 before the body is parsed.
            if (Files.notExists(tempUploadBaseDir)) {
                Files.createDirectories(tempUploadBaseDir);
            }
        } catch (IOException e) {
            logSevere("Unable to create temp directory for temporary web uploads " + tempUploadBaseDir
                    + ". " + e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // Parse the multi part file upload
        // Create a factory for disk-based file items
        DiskFileItemFactory factory = new DiskFileItemFactory(
            10 * 1024, // 10KB
            tempUploadBaseDir.toFile());
        // Items of up to 10 KB stay in memory and larger ones are written into tempUploadBaseDir;
        // through this tracker the factory's temp files are registered with the shared cleaner.
        factory.setFileCleaningTracker(cleaningTracker);
        // Registers the directory this request actually uses, which may be account-specific, so
        // the sweep also covers it.
        cleaningTracker.addTempDirectory(tempUploadBaseDir);

        ServletFileUpload upload = RequestUtil.createFileUpload(factory);

        try {

            // Parse the request
            List items = upload.parseRequest(request);
            // The parsed items are split into plain form fields, keyed by name, and file items.
            Map<String, String> params = RequestUtil.getFormFields(items,
                request.getCharacterEncoding());
            List<FileItem> uploadItems = RequestUtil.getFileItems(items);

            // Order of sources: the form field "path", then the request parameter "path", then ""
            // (the folder root).
            String fullPath = params.get("path");
            if (StringUtils.isBlank(fullPath)) {
                // try URI, otherwise default will be used
                fullPath = request.getParameter("path");
                if (StringUtils.isBlank(fullPath)) {
                    fullPath = "";
                }
            }
            // Normalization turns "/docs/sub" into "docs/sub/", so the file name can be appended
            // directly; a blank path stays "".
            if (fullPath.startsWith(PATH_SEPARATOR)) {
                fullPath = fullPath.substring(PATH_SEPARATOR.length());  // Remove leading slash
            }
            // Should end with /
            if (StringUtils.isNotBlank(fullPath) && !fullPath.endsWith(PATH_SEPARATOR)) {
                fullPath = fullPath + PATH_SEPARATOR;
            }
            // Because a trailing slash was just added, "a/.." becomes "a/../" and is rejected here
            // too; anything this text test misses is still caught by staysInsideFolder.
            if (fullPath.contains(".." + PATH_SEPARATOR)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Path must not contain .." + PATH_SEPARATOR);
                return;
            }

            // A non-null file link switches the request into link mode. The folder ID from the
            // context takes priority over the form field.
            FileLink fileLink = WebRequestContext.getInstance(request).getFileLink();
            String folderID = WebRequestContext.getInstance(request).getFolderId();

            boolean viaFileLink = fileLink != null;
            if (viaFileLink) {

                boolean folderUploadFormEnabled = ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED.getValueBoolean(getController());
                // Link uploads pass when either the file-link upload setting or the folder upload
                // form setting is on; with both off the answer is 403.
                boolean uploadEnabled = ConfigurationServerEntry.FILE_LINK_ALLOW_UPLOADS.getValueBoolean(getController()) || folderUploadFormEnabled;
                if (!uploadEnabled) {
                    String msg = "Server doesn't support FileLink uploads. Upload aborted!";
                    logWarning(msg);
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "FileLink uploads not supported by this server.");
                    return;
                }

                // The link's public permission must be read-write; read-only links are refused
                // before any password check.
                if (!(fileLink.getPublicPermission() instanceof FolderReadWritePermission)) {
                    String msg = "File Link with ID " + fileLink.getId() +
                            " got no write permission on folder with ID " + folderID;
                    sendError(request, response, msg);
                    return;
                }

                // valueOf throws IllegalArgumentException for an unknown configured value; that
                // ends in the RuntimeException handler and a 500 answer.
                FileLinkPasswordPolicy passwordPolicy = FileLinkPasswordPolicy.valueOf(
                        ConfigurationServerEntry.FILE_LINK_PASSWORD_POLICY.getValue(getController()));
                // Under the REQUIRED policy a link without a password is refused, even if the
                // caller would supply a token.
                if (passwordPolicy == FileLinkPasswordPolicy.REQUIRED && !fileLink.isPasswordProtected()) {
                    String msg = "File Link with ID " + fileLink.getId() +
                            " has no password. Passwords are required. Folder: " +
                            fileLink.getFolderInfo().getLocalizedName() + "/" + folderID;
                    sendError(request, response, msg);
                    return;
                }

                // A null expiration date means the link never expires; otherwise any moment after
                // that date gets the localized expired message with status FORBIDDEN.
                if (fileLink.getExpirationDate() != null && new Date().after(fileLink.getExpirationDate())) {
                    sendMessageWithStatus(request, response, t(request, "file_link.expired"), StatusCode.FORBIDDEN);
                    return;
                }

                // A password-protected link must be matched by the "uploadPassword" or
                // "fileLinkToken" form field; see authenticateFileLink.
                if (fileLink.isPasswordProtected()) {
                    boolean authenticationSuccess = authenticateFileLink(fileLink, params, request, response);
                    if (!authenticationSuccess) {
                        logInfo("Authentication failed from " + request.getRemoteAddr() + " for " + fileLink);
                        try {
                            // The failed attempt waits one second before the 403 is sent, which
                            // slows down repeated guesses; an interrupt only cuts the wait short.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // Ignore
                        }
                        sendError(request, response, "Authentication required", HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                }

                // For a link that points at a directory, uploads go below that directory. The path
                // is prefixed only when the upload form is enabled and the form has an uploadName
                // field: relative name "shared" with path "docs/" gives "shared/docs/".
                if (StringUtils.isNotBlank(fileLink.getRelativeName()) && fileLink.getFileInfo(getController()).isDiretory()) {
                    if (fullPath.equals(PATH_SEPARATOR)) {
                        String msg = "FileLink uploads to parent folder no allowed by this server.";
                        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, msg);
                        return;
                    }
                    if (shouldApplyUploadName(params, folderUploadFormEnabled)) {
                        fullPath = fileLink.getRelativeName() + PATH_SEPARATOR + fullPath;
                    }
                }
            }

            // Without a folder ID from the context, the form field "folderID" is required. The
            // ServletException is not caught by the handlers below, so it leaves service to the
            // container.
            if (folderID == null) {
                // Get folder ID from upload form
                folderID = params.get("folderID");
                if (folderID == null) {
                    logWarning("Received illegal upload request (folder missing) from "
                            + request.getRemoteAddr());
                    throw new ServletException(
                            "Received illegal upload request from "
                                    + request.getRemoteAddr());
                }
            }
            // The DAO is tried first; FolderInfoFactory.lookupInstance serves as the fallback when
            // the DAO finds nothing.
            FolderInfo folderInfo = getDAOProvider().getFolderInfoDAO().findByID(folderID);
            if (folderInfo == null) {
                // Try lookup
                folderInfo = FolderInfoFactory.lookupInstance(folderID);
            }
            // The folder is mounted before getFolder so a folder that exists but is not loaded can
            // be opened; a null result still means 404.
            ServerContext.getInstance(getController()).getFolderMounter().mountFolder(folderInfo);
            Folder folder = folderInfo.getFolder(getController());
            if (folder == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND,
                        "Folder not found on this server.");
                return;
            }
            // This compares the normalized absolute target with the folder base, so it also covers
            // backslash or absolute paths that the "../" text test lets through.
            if (!staysInsideFolder(folder, fullPath)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Path must stay inside the folder");
                return;
            }

            // Refuse uploads while out of contact with the cluster
            if (ServerContext.getInstance(getController()).getClusterManager().hasUnreachableServer()) {
                logWarning("Upload to " + folderInfo + PATH_SEPARATOR + fullPath
                        + " refused: out of contact with the cluster, so this node cannot be sure it still serves the folder");
                // Status 503 marks the refusal as temporary, so the client may retry the same
                // request later.
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                        "This server cannot reach the rest of the cluster right now. Please try the upload again in a moment.");
                return;
            }

            // Check if this person has write permissions in this folder
            boolean fileLinkWriteAllowed = viaFileLink && fileLink != null;
            // In link mode the account check is skipped, because every file is checked against the
            // link at hasFileLinkWritePermission. Otherwise an account with write permission on
            // folderInfo and fullPath is needed, and this check uses the parent folder, before any
            // subfolder redirect.
            if (!fileLinkWriteAllowed && (account == null || !account.hasWritePermissions(folderInfo, fullPath))) {
                // No write permission
                logWarning("Write access denied to " + folderInfo + PATH_SEPARATOR
                    + fullPath + ". " + getAccount() + " from "
                    + request.getRemoteAddr());
                response.sendError(HttpServletResponse.SC_FORBIDDEN, "Write access denied to " + folderInfo);
                return;
            }

            // The upload might belong to a subfolder that this node holds.
            // If so, redirect the upload request there.
            Folder subFolder = findSubfolderFor(folder, fullPath);
            // Example: folder base /data/F, subfolder base /data/F/a/b and path "a/b/c/". The
            // prefix "a/b/" is removed, leaving "c/", and folder and folderInfo switch to the
            // subfolder for everything that follows.
            if (subFolder != null) {
                String remainingPath = stripFolderPrefix(folder, subFolder, fullPath);
                folderInfo = subFolder.getInfo();
                folder = subFolder;
                fullPath = remainingPath;
            }

            // Mark AJAX requests
            if ("1".equalsIgnoreCase(params.get("ajax"))
                || "true".equalsIgnoreCase(params.get("ajax")))
            {
                // The attribute is set when the "ajax" field is "1" or "true" in any case; it
                // marks the request as AJAX mode.
                request.setAttribute("json", Boolean.TRUE);
            }
            WebFileUploader uploader;
            try {
                // The uploader is built for the folder after any redirect. A disabled account and
                // a missing storage figure both end the request with 403 before any file is read.
                uploader = new WebFileUploader(getController(),
                    folderInfo);
            } catch (AccountException.AccountLimitException e) {
                logFine("Account " + e.getAccount().getUsername()
                    + " disabled. Canceled file upload request from "
                    + request.getRemoteAddr());
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "Account disabled");
                return;
            } catch (AccountException.AccountMissingException e) {
                logWarning("Unable to retrieve current storage for "
                    + e.getAccount() + ". Canceled file upload request from "
                    + request.getRemoteAddr());
                response.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "Unable to retrieve current storage");
                return;
            }

            // Stays "No file selected" unless a quota refusal replaces it; it is only sent when no
            // item succeeded.
            String deniedMsg = "No file selected";
            boolean success = false;
            // Counts every file item looked at, including skipped blank names, and decides which
            // error status is used when nothing succeeded.
            int uploadItemCount = 0;

            // For every item in the HTTP request
            for (Iterator i = uploadItems.iterator(); i.hasNext();) {
                FileItem item = (FileItem) i.next();
                uploadItemCount++;

                // Do not process form fields
                if (item.isFormField()) {
                    continue;
                }

                // Strip the filename out of the given path, some browser's
                // sending
                // win paths.
                String fileName = item.getName();
                // An empty file input sends a part with a blank name; it is skipped without
                // counting as a failure.
                if (StringUtils.isBlank(fileName)) {
                    continue;
                }
                // Keeps only the last segment after either separator: "C:\\docs\\a.txt" or
                // "x/y/a.txt" both become "a.txt".
                int lastSlashIdx = Math.max(fileName.lastIndexOf('/'),
                    fileName.lastIndexOf('\\'));
                if (lastSlashIdx >= 0) {
                    fileName = fileName.substring(lastSlashIdx + 1);
                }

                // "+" are removed by the input stream.
                // Workaround: Replace "+" by "%2b" before decoding.
                String fileNameNew = fileName.replaceAll("\\+", "%2b");

                // URLDecode the filename, which is HTTP encoded
                fileName = VelocityTools.URLDecode(fileNameNew);

                // Rename "image.jpg" to a timestamped name.
                if ("image.jpg".equals(fileName)) {
                    // Gives files named exactly "image.jpg" a name of the form "image-yyyy-MM-dd
                    // HH-mm-ss.jpg", so repeated uploads of that name don't land on one file; a
                    // new SimpleDateFormat is made per use because that class is not thread-safe.
                    SimpleDateFormat format = new SimpleDateFormat(
                        "yyyy-MM-dd HH-mm-ss");
                    String date = format.format(new Date());
                    fileName = "image-" + date;
                    fileName += ".jpg";
                }

                // Checked again after decoding, because the decoded name is what gets appended to
                // the path.
                if (!staysInsideFolder(folder, fullPath + fileName)) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Path must stay inside the folder");
                    return;
                }

                // Upload file
                // 1. Create "virtual" file info
                FileInfo virtualFile = FileInfoFactory.lookupInstance(folderInfo, fullPath + fileName);

                // A locked target stops the whole request with 405; files stored earlier in the
                // same request stay stored.
                if (getController().getFolderRepository().getLocking().isEditing(virtualFile)) {
                    String errorMessage = t(request, NOT_ALLOWED_MESSAGE_KEY);
                    sendMessageWithStatus(request, response, errorMessage, StatusCode.METHOD_NOT_ALLOWED);
                    return;
                }

                // This per-file link check replaces the skipped account check and uses the
                // password or token from the form.
                if (viaFileLink && !hasFileLinkWritePermission(request, params, virtualFile)) {
                    String msg = "Upload denied to " + virtualFile + " - the file link is not issued for it. From " + request.getRemoteAddr();
                    logWarning(msg);
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Write access denied to " + folderInfo);
                    return;
                }

                // Get a temporary file to upload the file to
                Path tempFile = null;
                // The factory's own temp file is reused when the item was spilled to disk and the
                // file still exists; items kept in memory are copied to a uniquely named file in
                // the folder's system subdirectory.
                if (item instanceof DiskFileItem && !item.isInMemory()) {
                    tempFile = ((DiskFileItem) item).getStoreLocation().toPath();
                    if (tempFile != null && Files.notExists(tempFile)) {
                        tempFile = null;
                    }
                }
                if (tempFile == null) {
                    tempFile = folder.getSystemSubDir().resolve("upload" + IdGenerator.makeFileId() + ".temp");
                    Files.copy(item.getInputStream(), tempFile);
                }

                AccountInfo who = null;
                // A missing or invalid account leaves who null, so the upload and new directories
                // carry no account.
                if (account == null || !account.isValid()) {
                    // set to anonymous
                } else {
                    who = account.createInfo();
                }
                // Ensure the path exists
                if (StringUtils.isNotBlank(fullPath)) {
                    // Directory infos for the whole path are created before the file is stored, so
                    // its parent exists in the folder.
                    ensureDirectoryInfos(folder, fullPath, who);
                }

                // Get new date (modified date) if present.
                Date modifiedDate = null;
                // "lastModified" is read as milliseconds since the epoch; a value that isn't a
                // number is logged and ignored, leaving the date null for the uploader.
                if (StringUtils.isNotBlank(params.get("lastModified"))) {
                    try {
                        modifiedDate = new Date(Long.parseLong(params.get(
                            "lastModified").trim()));
                    } catch (NumberFormatException e) {
                        logFine("Ignoring invalid lastModified parameter: "
                            + params.get("lastModified"));
                    }
                }

                // 2. Upload file
                logFine("Upload file '" + fileName + "' (path: " + fullPath
                    + ") to " + virtualFile);
                try {
                    // Uploads via file link pass no account (no "last modified by").
                    if (viaFileLink) {
                        if (WebRequestContext.getInstance(request).getFileLink() != null) {
                            // Link uploads pass a null account, so no account is recorded as the
                            // one that last changed the file.
                            uploader.uploadFile(virtualFile, null, tempFile, modifiedDate);
                        }

                        // Read and sanitize params
                        String uploadMail = params.get(UPLOAD_MAIL_PARAM) != null ? HtmlSanitizer.sanitize(params.get(UPLOAD_MAIL_PARAM)) : null;
                        // Name and mail are sanitized before the blank check, so a value that
                        // sanitizes to blank sends no notification; the file name is sanitized as
                        // well.
                        String uploadName = params.get(UPLOAD_NAME_PARAM) != null ? HtmlSanitizer.sanitize(params.get(UPLOAD_NAME_PARAM)) : null;
                        if (StringUtils.isNotBlank(uploadName) && StringUtils.isNotBlank(uploadMail)) {
                            uploadNotifier.notifyUpload(
                                    WebRequestContext.getInstance(request).getFileLink().getId(),
                                    uploadMail, uploadName, HtmlSanitizer.sanitize(fileName));
                        }

                    } else {
                        uploader.uploadFile(virtualFile, who, tempFile, modifiedDate);
                    }
                    // An event is sent only when its URL is configured. It prefers the local
                    // FileInfo the upload produced and falls back to the virtual one when none
                    // exists.
                    if (ConfigurationEntry.EVENT_API_URL_UPLOADED_FILE_WEB.hasNonBlankValue(getController())) {
                        FileInfo lfi = virtualFile.getLocalFileInfo(getController().getFolderRepository());
                        FileInfo fileInfo = lfi != null ? lfi : virtualFile;
                        new UploadedFileWeb(getController())
                                .of(fileInfo)
                                .fromRemote(account)
                                .fromRemote(request.getRemoteAddr())
                                .happened(true);
                    }
                } catch (FolderException e) {
                    // Folder gone ?
                    logWarning("Received illegal upload request (Folder not found) from "
                            + request.getRemoteAddr() + " / " + getAccount());
                    // A FolderException ends the whole request with 404; the finally block still
                    // registers the temp file.
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "Folder not found");
                    return;
                } catch (AccountException.AccountDeniedException e) {
                    // The folder owner's license check is told about the quota, and the loop
                    // stops; earlier files remain uploaded and still count as success.
                    new LicenseCheck(getController())
                        .onQuotaExceeded(getDAOProvider()
                            .getAccountDAO().findOwner(folderInfo));
                    deniedMsg = "Quota exceeded for Folder "
                        + folderInfo.getName();
                    break;
                } finally {
                    // Runs for stored, failed and quota-refused items alike, so every temp file is
                    // registered and a sweep is started on the IO provider right away.
                    cleaningTracker.addTempFile(tempFile);
                    getController().getIOProvider().startIO(cleaningTracker::deleteTrackedFiles);
                }

                // The log names the stored version, or says "new" when there is no local file info
                // or its version is 0; link uploads log the directory name instead of an account
                // name.
                FileInfo localFileInfo = virtualFile.getLocalFileInfo(getController().getFolderRepository());
                if(viaFileLink) {
                    log().info("Received file upload "
                            + "("
                            +
                            ((localFileInfo != null
                                    && localFileInfo.getVersion() != 0) ? ("version " + localFileInfo.getVersion()) : "new")
                            + "): " + virtualFile
                            + " of " + virtualFile.getDirectory().getFilenameOnly()
                            + " from " + request.getRemoteAddr());
                } else {
                    log().info("Received file upload "
                            + "("
                            +
                            ((localFileInfo != null
                                    && localFileInfo.getVersion() != 0) ? ("version " + localFileInfo.getVersion()) : "new")
                            + "): " + virtualFile
                            + " of " + getAccount().getUsername()
                            + " from " + request.getRemoteAddr());
                }
                // One stored file is enough for a success answer, even if a later item is refused
                // for quota.
                success = true;
            }

            // Create directories also
            if (uploadItems.isEmpty() && fullPath != null) {
                // Ensure the path exists
                if (StringUtils.isNotBlank(fullPath)) {
                    // A request without file items only creates the directories of its path, and
                    // counts as success even when the path is blank.
                    ensureDirectoryInfos(folder, fullPath,
                        (account == null || !account.isValid())
                            ? null
                            : account.createInfo());
                }
                success = true;
            }

            if (success) {
                String msg = t(request, "us.file_uploaded");
                // Exactly one answer goes out per request: success with a localized message, or an
                // error that uses deniedMsg.
                sendSuccess(request, response, msg);
            } else {
                if (uploadItemCount == 0) {
                    // Nothing was tried, so the default error status is used; if items were tried
                    // but none stored (for example, a quota refusal on the first item) the status
                    // is 409.
                    sendError(request, response, deniedMsg);
                } else {
                    sendError(request, response, deniedMsg, HttpServletResponse.SC_CONFLICT);
                }
            }

            // Returns so that the 500 below is reached only through the exception handlers.
            return;
        } catch (AccountException e) {
            logWarning("Account exception of '" + getAccount() +
                "' while upload of file: " + e);
        } catch (FileUploadException e) {
            // Messages containing "EOF", in any letter case, are logged at fine level only; other
            // parse failures are logged as warnings.
            if (e.getMessage() != null && e.getMessage().toUpperCase().contains("EOF")) {
                logFine("Exception while upload of file: " + e);
            } else {
                logWarning("Exception while upload of file: " + e);
            }
        } catch (IOException e) {
            logWarning("IO exception while upload of file: " + e, e);
        } catch (RuntimeException e) {
            logWarning("RuntimeException while upload of file: " + e, e);
        }
        // Only a failed upload gets here: it must not answer as a success.
        if (!response.isCommitted()) {
            // sendError on a committed response throws IllegalStateException, so the 500 is sent
            // only when no answer has gone out yet.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Upload failed");
        }
    }

    /**
     * Finds the subfolder of {@code folder} that holds the requested path.
     * Returns <code>null</code> if the path is held by {@code folder} itself, if no enclosing subfolder is found,
     * if that subfolder is not available on this node, or if it does not lie below the requested path.
     */
    private Folder findSubfolderFor(Folder folder, String fullPath) {
        // An empty candidate list is passed. A result that is null or equal to the folder's own
        // info means the folder itself holds the path and nothing is redirected.
        FolderInfo awaitedEnclosingFolderInfo = FolderInfo.findEnclosingSubFolder(Collections.<FolderInfo> emptyList(), folder.getInfo(), fullPath);
        if (awaitedEnclosingFolderInfo != null && !awaitedEnclosingFolderInfo.equals(folder.getInfo())) {
            // The subfolder is mounted before it is resolved, the same as the parent folder in
            // processUpload.
            ServerContext.getInstance(getController()).getFolderMounter()
                    .mountFolder(awaitedEnclosingFolderInfo);
            Folder subFolder = awaitedEnclosingFolderInfo.getFolder(getController());
            if (subFolder == null) {
                logWarning("Upload to " + fullPath
                        + ": the subfolder that holds it is not available here ("
                        + awaitedEnclosingFolderInfo.getLocalizedName() + ")");
                return null;
            }
            // A redirect only makes sense if the containing Folder is deeper than the requested parent one
            if (!fullPath.startsWith(relativePathPrefix(folder, subFolder))) {
                // For example, prefix "a/b/" against path "a/c/x/" does not match, so the upload
                // stays in the parent folder. This check also guarantees that stripFolderPrefix
                // can safely cut the prefix.
                return null;
            }
            logInfo("Upload to " + fullPath
                    + " goes to the subfolder that holds it: "
                    + awaitedEnclosingFolderInfo.getLocalizedName());
            return subFolder;
        }
        return null;
    }

    /**
     * Checks if the FileLink provided in the request has write permissions based on password or token.
     *
     * @param request The HTTP servlet request.
     * @param params The map containing form parameters.
     * @param virtualFile The file being accessed.
     * @return {@code true} if write permission is granted, {@code false} otherwise.
     */
    private boolean hasFileLinkWritePermission(HttpServletRequest request, Map<String, String> params, FileInfo virtualFile) {
        // Without a file link in the request context, permission is always denied.
        FileLink fileLink = WebRequestContext.getInstance(request).getFileLink();
        if (fileLink == null) return false;

        // The password wins; the token is used only when the password field is blank. The check
        // covers this one file, so a link can allow some targets and refuse others.
        String authenticationParam = params.get("uploadPassword");
        if (StringUtils.isBlank(authenticationParam)) {
            authenticationParam = params.get("fileLinkToken");
        }
        return fileLink.hasWritePermissions(getController(), virtualFile, authenticationParam);
    }

    /**
     * Removes the relative path of the subfolder in respect to "folder" from the start of the given path.
     */
    private String stripFolderPrefix(Folder folder, Folder subFolder, String fullPath) {
        // Cuts by length alone, so it depends on findSubfolderFor having checked with startsWith
        // that fullPath begins with this prefix.
        return fullPath.substring(relativePathPrefix(folder, subFolder).length());
    }

    /**
     * Returns the relative path of the "sub"Folder in respect to "folder", each part followed by a slash.
     */
    private String relativePathPrefix(Folder folder, Folder subFolder) {
        StringBuilder sb = new StringBuilder();
        // Relativizing /data/F to /data/F/a/b gives "a/b"; each name element is appended with a
        // slash, which gives "a/b/" in the same form as fullPath.
        for (Path path : folder.getLocalBase().relativize(subFolder.getLocalBase())) {
            sb.append(path.getFileName())
                    .append(PATH_SEPARATOR);
        }
        return sb.toString();
    }

    /**
     * Checks that the given relative path resolves to a location within the local base of the folder.
     */
    private static boolean staysInsideFolder(Folder folder, String relativePath) {
        // Base /data/F with "x/../../G" normalizes to /data/G and fails. Path.startsWith compares
        // whole name elements, so /data/FG is not inside /data/F.
        Path base = folder.getLocalBase().toAbsolutePath().normalize();
        Path target = base.resolve(relativePath).normalize();
        return target.startsWith(base);
    }

    /**
     * Determines if the file link's relative name should be prefixed to the upload path.
     */
    private static boolean shouldApplyUploadName(Map<String, String> params, boolean folderUploadFormEnabled) {
        // Both conditions are needed: the upload form setting on and an uploadName field present,
        // even if that field is blank.
        return folderUploadFormEnabled
                && params.containsKey(UPLOAD_NAME_PARAM);
    }

    /**
     * Authenticates the upload request against the FileLink using the provided credentials.
     *
     * @param fileLink The FileLink object.
     * @param params The request parameters containing authentication data.
     * @param request The HTTP servlet request.
     * @param response The HTTP servlet response.
     * @return {@code true} if authentication is successful, {@code false} otherwise.
     * @throws IOException If an I/O error occurs.
     */
    private boolean authenticateFileLink(FileLink fileLink, Map<String, String> params, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The password is tried first and the token second; either one alone is enough to
        // authenticate.
        String authPassword = params.get("uploadPassword");
        String authToken = params.get("fileLinkToken");

        if (StringUtils.isNotBlank(authPassword) && fileLink.isCorrectPassword(authPassword)) {
            return true;
        } else {
            return StringUtils.isNotBlank(authToken) && fileLink.isCorrectToken(authToken);
        }
    }

    /**
     * Makes sure the directory infos of the given path exist.
     */
    private void ensureDirectoryInfos(@NotNull Folder folder,
                                      @NotNull String relFolderPath, AccountInfo who)
    {
        // Only do a setup, scan, when the new path of the directory was unknown
        // before.
        Path directoryPath = folder.getLocalBase()
            .resolve(relFolderPath);
        // The directory is created on disk before the walk so that the scans below find it; a
        // failure here is not reported.
        if (Files.notExists(directoryPath)) {
            try {
                Files.createDirectories(directoryPath);
            } catch (IOException e) {
            }
        }

        // The walk goes upward from the target directory to the folder's base directory, and
        // 100,000 steps bound the loop. For "a/b/" it visits b, then a, then stops at the base.
        FileInfo dir = FileInfoFactory.lookupInstance(folder, directoryPath);
        try {
            int it = 0;
            while (dir != null && !dir.equals(folder.getBaseDirectoryInfo()) && it < 100000)
            {
                it++;
                FileInfo existingFile = folder.getFile(dir);
                // Unknown directories get a new FileInfo and deleted ones are restored, and each
                // is scanned; directories that already exist and are not deleted are only passed
                // on the way up.
                if (existingFile == null) {
                    // Directory really new
                    Path diskFile = folder
                        .getDiskFile(dir);
                    dir = FileInfoFactory.newFile(folder, diskFile, null, getController()
                        .getMySelf().getInfo(), who, null, true, null);
                    folder.scanDirectory(dir, diskFile);
                    logInfo("Received directory (new): " + dir);
                } else if (existingFile.isDeleted()) {
                    // Restore deleted directory
                    Path diskFile = folder
                        .getDiskFile(dir);
                    dir = FileInfoFactory.modifiedFile(existingFile, folder, diskFile,
                        getController().getMySelf().getInfo(), who, null);
                    folder.scanDirectory(dir, diskFile);
                    logInfo("Received directory (restored): " + dir);
                }
                // Continues from the parent of the info just created or restored, which points at
                // the same place as the one it replaced.
                dir = dir.getDirectory();
            }
        } catch (Exception e) {
            // Any failure stops the walk, is logged and is not rethrown, so the upload itself goes
            // on.
            logWarning("Unable to scan directories of " + dir.toDetailString()
                + ": " + e, e);
        }
    }
}
