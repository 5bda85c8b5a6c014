/*
 * Serves the browser page that opens a document in an online office editor. It picks a WOPI server
 * or an ONLYOFFICE server, and redirects to the download endpoint when neither handles the file's
 * extension. doRequest validates the file name taken from the last URI segment, checks that the
 * chosen editor server is reachable, then hands off to openWopiEditor or openOnlyOfficeEditor.
 * Both paths resolve folder and file from the WebRequestContext, combine account rights with
 * file-link rights, may create a blank file from a bundled template, and switch to the top folder
 * for inheriting sub-folders. Results reach the Velocity template only as values put into
 * getContext(), so each branch either fills the context or commits an error or redirect and
 * returns.
 */
package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.domain.WOPIToken;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AnonymousAccount;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.FileLinkDAO;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.web.api.folder.GlobalFileSearch;
import de.prinonor.powerfolder.server.web.core.VelocityPage;
import de.prinonor.powerfolder.server.web.core.WebRequestContext;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.DiscoveryItem;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.OnlyOfficeLicenser;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.WOPIUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the document editor page (WOPI/ONLYOFFICE).
 */
public class OnlineDocumentEditorPage extends VelocityPage {
    private static final long POLL_INTERVAL_MS = 100;
    private static final String EDITOR_TEMPLATE = "picasso/pages/special/editor.vm";
    /**
     * Used as an offset added to the current time in putAccessToken, so the template receives an
     * absolute expiry rather than a duration.
     */
    private static final long TOKEN_TTL_MILLIS = 36_000_000; // 10h
    /**
     * Upper bound of listed recent documents. Up to RECENT_SEARCH_LIMIT candidates are fetched
     * first because the current file and unsupported formats are filtered out, so 100 candidates
     * can still yield fewer than 10 entries.
     */
    private static final int MAX_RECENT_DOCUMENTS = 10;
    private static final int RECENT_SEARCH_LIMIT = 100;
    /**
     * The unsuffixed base name counts as attempt 1, so numbered suffixes run from (2) to (99).
     */
    private static final int MAX_NEW_FILE_ATTEMPTS = 99;
    /**
     * When this parameter is "true", the ONLYOFFICE path picks an unused name, creates that file
     * and redirects instead of rendering the editor.
     */
    private static final String NEW_DOCUMENT_PARAM = "newDocument";
    /**
     * The %SRC% placeholder is replaced in putViewerContent with the viewer URL.
     */
    private static final String IFRAME_TEMPLATE =
            "<iframe id='view' src='%SRC%' width='100%' style='border: none;'></iframe>";

    public OnlineDocumentEditorPage(Controller controller) {
        super(controller);
    }

    // VelocityPage ********************************************************

    @Override
    public String getTemplateFilename() {
        return EDITOR_TEMPLATE;
    }

    @Override
    public void doRequest(HttpServletRequest request,
                          HttpServletResponse response)
            throws ServletException, IOException {

        response.setContentType("text/html");

        // A rejected name has already been answered with 406, so nothing else may write to the
        // response.
        if (!validateFileName(request, response)) {
            return;
        }

        // The extension is used exactly as written in the URI, without lower-casing, for the
        // discovery lookup below.
        String fileName = fileNameFromUri(request.getRequestURI());
        String extension = extensionOf(fileName);

        // Both flags can be true at once: WOPI wins when its discovery also lists the extension,
        // otherwise ONLYOFFICE is tried.
        boolean wopi = WOPIUtils.isEnabled(getController());
        boolean onlyOffice = OnlyOfficeUtils.isEnabled(getController());

        if (wopi) {
            // WOPI only handles extensions listed in its discovery actions
            Map<?, ?> filesActionsMap =
                    WopiDiscovery.getInstance(getController()).getFilesActionsMap();
            // A missing discovery map counts as no WOPI support, so such files fall through to
            // ONLYOFFICE or the download redirect.
            if (filesActionsMap == null || !filesActionsMap.containsKey(extension)) {
                wopi = false;
            }
        }

        // Reachability is checked before openWopiEditor runs, so an unreachable server never leads
        // to a blank document being created.
        if (wopi) {
            if (!WOPIUtils.isReachable(getController())) {
                logWarning("WOPI server not reachable at " +
                        WOPIUtils.getURL(getController()) +
                        ". Refusing to open document: " + fileName +
                        " (Account: " + getAccount() + ")");
                response.sendError(503, "Document editing is temporarily unavailable. The editor server is not reachable.");
                return;
            }
            openWopiEditor(request, response);
            AmplitudeTracker.getInstance().track(getAccount(), "file_opened");
        } else if (onlyOffice) {
            if (!OnlyOfficeUtils.isReachable(getController())) {
                logWarning("ONLYOFFICE server not reachable at " +
                        OnlyOfficeUtils.getURL(getController()) +
                        ". Refusing to open document: " + fileName +
                        " (Account: " + getAccount() + ")");
                response.sendError(503, "Document editing is temporarily unavailable. The editor server is not reachable.");
                return;
            }
            openOnlyOfficeEditor(request, response);
            // openOnlyOfficeEditor commits the response when it sends an error or redirect, so the
            // open event is tracked only while the response is still uncommitted.
            if (!response.isCommitted()) {
                AmplitudeTracker.getInstance().track(getAccount(), "file_opened");
            }
        } else {
            // No editor handles the file: hand off to the download
            // endpoint, asking for inline content when the browser or
            // gallery can show the file.
            String url = getURL(RequestUtil.replaceFirstPathSegment(request, "download"));
            if (isInlineViewable(extension)) {
                response.sendRedirect(url + (url.contains("?") ? "&" : "?") + "inline=true");
            } else {
                response.sendRedirect(url);
            }
        }
    }

    /**
     * Rejects file names containing characters that are not allowed.
     *
     * @return false when the request has been rejected
     */
    private boolean validateFileName(HttpServletRequest request,
                                     HttpServletResponse response) throws IOException {
        // The name is URL-decoded before stripping, so an encoded slash in "a%2Fb.docx" decodes to
        // "a/b.docx" and only "b.docx" is checked.
        String fileName = stripPathAndQuotes(fileNameFromUri(request.getRequestURI()));
        if (PathUtils.containsInvalidChar(fileName)) {
            String message = t(request, "notification_error_illegal_chars");
            logWarning("Invalid file name: " + fileName + " for document.");
            response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, message);
            return false;
        }
        return true;
    }

    private String fileNameFromUri(String uri) {
        // Takes the last path segment of the raw URI, trims it and decodes it as UTF-8, e.g.
        // "/edit/id/My%20Doc.docx" gives "My Doc.docx". URLDecoder also turns "+" into a space.
        return URLDecoder.decode(Paths.get(uri).getFileName().toString().trim(), StandardCharsets.UTF_8);
    }

    private String extensionOf(String fileName) {
        // Splits at the last dot: "a.tar.gz" gives "gz", "README" gives "" and ".docx" gives
        // "docx". Case is kept.
        int dotIndex = fileName.lastIndexOf(".");
        return dotIndex != -1 ? fileName.substring(dotIndex + 1) : "";
    }

    /**
     * True when either the browser or the gallery provider claims the extension; it decides
     * whether download redirects carry inline=true.
     */
    private boolean isInlineViewable(String extension) {
        return InlineViewProvider.BROWSER.handlesExtension(extension, getController())
                || InlineViewProvider.GALLERY.handlesExtension(extension, getController());
    }

    /**
     * Removes any directory part as well as quote and semicolon characters
     * to obtain a clean file name.
     */
    private String stripPathAndQuotes(String name) {
        if (name.contains("/")) {
            name = name.substring(name.lastIndexOf("/") + 1);
        }
        // Quotes and semicolons are removed anywhere in the name, e.g. a";b.docx becomes ab.docx.
        return name.replaceAll("[\";]", "");
    }

    /**
     * Resolves the folder requested by the context, or sends 404.
     */
    private Folder findRequestedFolder(HttpServletRequest request,
                                       HttpServletResponse response) throws IOException {
        Folder folder = WebRequestContext.getInstance(request).getFolder();
        // Null is still returned after sending 404, and callers must return at once because the
        // response is committed.
        if (folder == null) {
            response.sendError(404);
        }
        return folder;
    }

    // WOPI ****************************************************************

    private void openWopiEditor(HttpServletRequest request,
                                HttpServletResponse response) throws IOException {
        // Requests without a logged-in account go on as an AnonymousAccount, so read or write
        // rights can still come from a file link below.
        Account account = currentAccountOrAnonymous();
        // Unlike the ONLYOFFICE path, the name keeps its extension, which selectDiscoveryItem
        // needs for its lookup.
        String fileName = stripPathAndQuotes(fileNameFromUri(request.getRequestURI()));

        Folder folder = findRequestedFolder(request, response);
        if (folder == null) {
            return;
        }

        WebRequestContext requestContext = WebRequestContext.getInstance(request);
        FileInfo fileInfo = requestContext.getFileInfo();
        FileLink fileLink = findFileLink(request, fileInfo);

        // Without a file info in the context, permissions are checked against a lookup instance
        // for the raw request path, which need not exist on disk yet.
        FileInfo requestedFileInfo = fileInfo != null
                ? fileInfo
                : FileInfoFactory.lookupInstance(folder.getInfo(),
                requestContext.getRequestPath());
        boolean read = account.hasReadPermissions(folder.getInfo(),
                requestedFileInfo.getRelativeName());
        boolean write = account.hasWritePermissions(folder.getInfo(),
                requestedFileInfo.getRelativeName());

        // File-link rights are OR-ed in, so they can only widen what the account already has; they
        // are checked against the access token read from the request.
        if (fileLink != null) {
            String token = RequestUtil.getAccessToken(request);
            read |= fileLink.hasReadPermissions(getController(), requestedFileInfo, token);
            write |= fileLink.hasWritePermissions(getController(), requestedFileInfo, token);
        }

        // Force read-only if configured server-wide
        boolean readOnly = WOPIUtils.isReadOnly(getController());
        if (readOnly) {
            write = false;
        }

        // The read check comes after read-only forcing, so users can still view a document when
        // writing is disabled.
        if (!read) {
            response.sendError(403);
            return;
        }

        // On a read-only server a missing file is refused here, before resolveOrCreateFile would
        // create it.
        if (readOnly && findExistingFile(folder, fileInfo, fileName) == null) {
            response.sendError(403, "The document server is read-only");
            return;
        }

        // Creating a file checks only the account's write permission on the directory, not
        // file-link rights, and throws SecurityException when it is missing.
        FileInfo targetInfo = resolveOrCreateFile(folder, fileInfo,
                fileName, account);

        // If this is a subfolder of a inheriting parent folder, use top folder
        Folder topFolder = resolveTopFolder(folder, response);
        if (topFolder == null) {
            return;
        }

        // The mapped info is passed so that the token's relative name pairs with the top folder's
        // id rather than the sub-folder's.
        FileInfo mapped = FileInfoFactory.mapToTopFolder(targetInfo);
        WOPIToken token = buildWopiToken(account, mapped, fileLink,
                topFolder, write);
        // The write flag is already false in this case; the read-only flag is also set on the
        // token itself.
        if (readOnly) {
            token.setReadOnly(true);
        }
        // The encoded token and its expiry go to the template; the action URL built next refers to
        // the token only through its id in WOPISrc.
        putAccessToken(token);

        DiscoveryItem discoveryItem = selectDiscoveryItem(request,
                topFolder, fileName, write);
        // When no discovery item matches, actionUrl is put into the context as null.
        putActionUrl(discoveryItem, token);
    }

    /**
     * Resolves the file link for this request, if any.
     */
    private FileLink findFileLink(HttpServletRequest request, FileInfo fileInfo) {
        if (hasFileLinkRequest(request)) {
            // Looked up only when the context marks a file-link request or a fileLinkId parameter
            // is present; otherwise only account permissions apply.
            return loadFileLinkForRequest(fileInfo, request);
        }
        return null;
    }

    /**
     * Loads the file link associated with the file, falling back to the one
     * identified by an explicit request parameter.
     */
    private FileLink loadFileLinkForRequest(FileInfo fileInfo,
                                            HttpServletRequest request) {
        FileLinkDAO fileLinkDAO = getDAOProvider().getFileLinkDAO();
        FileLink fileLink = fileLinkDAO.findByFileInfo(fileInfo);
        // A link found by file info wins; fileLinkId is consulted only when no link matches the
        // file.
        if (Objects.isNull(fileLink) && Objects.nonNull(request.getParameter("fileLinkId"))) {
            fileLink = fileLinkDAO.findByID(request.getParameter("fileLinkId"));
        }
        return fileLink;
    }

    private boolean hasFileLinkRequest(HttpServletRequest request) {
        return WebRequestContext.getInstance(request).isFileLinkRequest() ||
                Objects.nonNull(request.getParameter("fileLinkId"));
    }

    private Account currentAccountOrAnonymous() {
        Account a = getAccount();
        return a != null ? a : new AnonymousAccount();
    }

    /**
     * Resolves the file requested by the context, or creates a blank file
     * of the requested extension when it does not exist yet.
     */
    private FileInfo resolveOrCreateFile(Folder folder, FileInfo fileInfo,
                                         String fileName, Account account) throws IOException {
        Reject.ifNull(folder, "Folder");
        // An existing file on disk is returned as it is; only the creation branch below checks
        // write permission.
        FileInfo targetInfo = findExistingFile(folder, fileInfo, fileName);

        if (targetInfo == null) {
            // The new file goes next to the requested file info, or into the folder's base
            // directory when there is none.
            DirectoryInfo dirInfo = null != fileInfo
                    ? fileInfo.getDirectory()
                    : folder.getBaseDirectoryInfo();

            if (!account.hasWritePermissions(folder.getInfo(),
                    dirInfo.getRelativeName())) {
                throw new de.prinonor.powerfolder.security.SecurityException(
                        "Permission denied for " + account.getUsername());
            }

            // Example: directory "docs/" gives prefix "docs/" and target "docs/Report.docx"; a
            // base directory with a blank name gives just "Report.docx".
            String dirName = Util.removeLastSlashFromURI(dirInfo.getRelativeName());
            if (StringUtils.isNotBlank(dirName)) {
                dirName = dirName + "/";
            }

            targetInfo = createFileInfo(folder, dirName + fileName, account);
            // createFileInfo builds only metadata; the template is written only when nothing
            // already exists at that disk path.
            if (!Files.exists(targetInfo.getDiskFile(getController().getFolderRepository()))) {
                createBlankFile(targetInfo.getDiskFile(getController().getFolderRepository()));
            }

            // The modification time is set to now just before the folder is told to scan the
            // changed file.
            touchFile(targetInfo.getDiskFile(getController().getFolderRepository()));
            folder.scanChangedFile(targetInfo);
        }
        return targetInfo;
    }

    /**
     * Finds the existing file matching the file info or the file name.
     */
    private FileInfo findExistingFile(Folder folder, FileInfo fileInfo,
                                      String fileName) {
        // Uses the same directory rule as the creation branch, so both look at the same disk path
        // for a given name.
        String dirName = directoryPrefix(fileInfo, folder);

        FileInfo targetInfo = FileInfoFactory.lookupInstance(folder.getInfo(), dirName + fileName);
        // Existence is decided on disk alone; a name with no file yields null.
        return Files.exists(targetInfo.getDiskFile(getController().getFolderRepository())) ? targetInfo : null;
    }

    private String directoryPrefix(FileInfo fileInfo, Folder folder) {
        String dirName = fileInfo != null
                ? Util.removeLastSlashFromURI(fileInfo.getDirectory().getRelativeName())
                : folder.getBaseDirectoryInfo().getRelativeName();
        // Example: "docs/" becomes "docs/" after trimming and re-adding the slash, and a blank
        // directory name gives an empty prefix.
        return StringUtils.isNotBlank(dirName) ? dirName + "/" : "";
    }

    private FileInfo createFileInfo(Folder folder, String fileName, Account account) {
        // The lookup instance supplies the disk path, OID, hashes and tags passed to
        // FileInfoFactory.newFile, together with this server's member info and the account's info.
        FileInfo info = FileInfoFactory.lookupInstance(folder.getInfo(), fileName);
        return FileInfoFactory.newFile(folder, info.getDiskFile(getController().getFolderRepository()), info.getOID(),
                getController().getMySelf().getInfo(), account.createInfo(), info.getHashes(), false, info.getTags());
    }

    private void createBlankFile(Path path) throws IOException {
        // The template is chosen by lower-cased extension, e.g. "Budget.XLSX" copies
        // "documents/new.xlsx". When no template was copied, an empty file is created, so
        // afterwards the path exists or an IOException has been thrown.
        Util.copyResourceTo("documents/new." + extensionOf(path.getFileName().toString()).toLowerCase(), null,
                path, false, false);
        if (!Files.exists(path)) {
            Files.createFile(path);
        }
    }

    private void touchFile(Path path) throws IOException {
        Files.setLastModifiedTime(path, FileTime.fromMillis(System.currentTimeMillis()));
    }

    /**
     * Resolves the top folder of a sub-folder inheriting permissions, or
     * sends 404 and returns null when it is unavailable.
     */
    private Folder resolveTopFolder(Folder folder, HttpServletResponse response)
            throws IOException {
        // Only sub-folders that inherit permissions are swapped for their top folder; any other
        // folder, including a non-inheriting sub-folder, is used as it is.
        if (folder.isSubFolder() && folder.getInfo().inheritsPermissions()) {
            Folder top = folder.getTopFolder();
            if (top == null) {
                logWarning("Folder " + folder.getInfo() + " is a subfolder of "
                        + folder.getInfo().getTopFolder() + ", but the top folder is unavailable.");
                response.sendError(404);
                return null;
            }
            return top;
        }
        return folder;
    }

    private WOPIToken buildWopiToken(Account account, FileInfo fileInfo,
                                     FileLink fileLink, Folder folder, boolean write) {
        // Each call makes a fresh token id, which later becomes the path segment in WOPISrc.
        WOPIToken token = new WOPIToken(IdGenerator.makeId());
        token.setBaseFileName(fileInfo.getFilenameOnly());
        token.setUserFriendlyName(account.getDisplayName());
        // Accounts for which isValid is false are marked anonymous.
        token.setAnonymousUser(!account.isValid());
        token.setUserId(account.getOID());
        token.setUserCanReview(write);
        token.setUserCanWrite(write);
        // A file without a modification date reports the current time.
        token.setLastModifiedTime(fileInfo.getModifiedDate() == null ? new Date() : fileInfo.getModifiedDate());
        token.setType(WOPIToken.Type.COLLABORATIVE_EDIT);
        token.setFolderId(folder.getId());
        token.setRelativeFileName(fileInfo.getRelativeName());
        // Lookup instances report a size of 0 instead of their own size.
        token.setFileSize(fileInfo.isLookupInstance() ? 0 : fileInfo.getSize());
        token.setFileLinkId(fileLink == null ? null : fileLink.getId());
        return token;
    }

    /**
     * Selects the discovery item matching the request and access level.
     */
    private DiscoveryItem selectDiscoveryItem(HttpServletRequest request,
                                              Folder folder, String fileName, boolean write) {
        Map<?, ?> discoveryItemMap =
                WopiDiscovery.getInstance(getController()).getFilesActionsMap();
        String extension = extensionOf(fileName);

        // The discovery map must be non-null here; doRequest reaches this path only when the map
        // contains the extension, and any other extension gives null.
        if (discoveryItemMap.containsKey(extension)) {
            Map<?, ?> actionUrlSrcMap = (Map<?, ?>) discoveryItemMap.get(extension);
            // The mobile edit action is picked only when it and the desktop "edit" action exist and
            // the user may write. Otherwise a view action is chosen, and the result may be null.
            boolean hasEdit = actionUrlSrcMap.containsKey("edit")
                    && actionUrlSrcMap.get("edit") != null;
            if (RequestUtil.isMobileBrowser(request)) {
                return write && hasEdit && actionUrlSrcMap.get("mobileEdit") != null
                        ? (DiscoveryItem) actionUrlSrcMap.get("mobileEdit")
                        : (DiscoveryItem) actionUrlSrcMap.get("mobileView");
            }
            return write && hasEdit
                    ? (DiscoveryItem) actionUrlSrcMap.get("edit")
                    : (DiscoveryItem) actionUrlSrcMap.get("view");
        }
        return null;
    }

    private void putAccessToken(WOPIToken token) {
        // The template gets an absolute expiry in epoch milliseconds, e.g. a request at 1,000,000
        // ms yields 1,000,000 + 36,000,000 = 37,000,000.
        getContext().put("access_token", token.encode());
        long ttl = System.currentTimeMillis() + TOKEN_TTL_MILLIS;
        getContext().put("access_token_ttl", ttl);
    }

    private void putActionUrl(DiscoveryItem discoveryItem, WOPIToken token) {
        getContext().put("actionUrl", buildActionUrl(discoveryItem, token));
    }

    public String buildActionUrl(DiscoveryItem discoveryItem, WOPIToken token) {
        if (discoveryItem != null) {
            String actionUrlSrcRaw = discoveryItem.getActionUrlSrc();
            String actionUrlSrc = actionUrlSrcRaw.substring(0,
                    actionUrlSrcRaw.indexOf('?') + 1); // get base only

            Map<String, String> wopiParams = buildWopiParams(token);
            // The mobile flag is added only when the raw discovery URL itself contains mobile=1.
            if (actionUrlSrcRaw.contains("mobile=1")) {
                wopiParams.put("mobile", "1");
            }
            // Of the keys from buildWopiParams, this leaves only WOPISrc, ui and possibly mobile,
            // since the others are put with null.
            wopiParams.entrySet().removeIf(
                    entry -> entry.getValue() == null
                            || entry.getValue().isEmpty()); // Remove null or empty

            StringBuilder actionUrl = new StringBuilder(actionUrlSrc);
            // HashMap order is unspecified, so parameter order in the URL can vary; values are
            // appended as they are, without URL encoding.
            for (Map.Entry<String, String> stringStringEntry : wopiParams.entrySet()) {
                actionUrl.append(stringStringEntry.getKey()).append("=")
                        .append(stringStringEntry.getValue()).append("&");
            }
            int len = actionUrl.length();
            // Drops the '&' left after the last pair, e.g. "...?WOPISrc=W&ui=en&" becomes
            // "...?WOPISrc=W&ui=en".
            if (len >= 1 && actionUrl.substring(len - 1).equals("&")) {
                actionUrl.delete(len - 1, len);
            }
            return actionUrl.toString();
        }
        return null;
    }

    private Map<String, String> buildWopiParams(WOPIToken token) {
        Map<String, String> params = new HashMap<>();
        // Parameters without a value are dropped when the URL is built
        params.put("rs", null);
        params.put("dchat", null);
        params.put("embed", null);
        params.put("fs", null);

        params.put("hid", null);
        params.put("rec", null);
        params.put("sc", null);

        params.put("thm", null);

        // WOPISrc points the WOPI server at this server's /wopi/files endpoint for the token id,
        // built from the configured web base URL.
        params.put("WOPISrc", getWopiBaseUrl() + "/wopi/files/" + token.getId());
        params.put("ui", "en");
        return params;
    }

    private String getWopiBaseUrl() {
        return ConfigurationServerEntry.WEB_BASE_URL.getValue(getController());
    }

    // ONLYOFFICE **********************************************************

    private void openOnlyOfficeEditor(HttpServletRequest request,
                                      HttpServletResponse response) throws IOException {
        response.setContentType("text/html");
        Account account = currentAccountOrAnonymous();

        // Decodes the name like fileNameFromUri, but splits off the extension before stripping
        // path and quote characters, e.g. "Report.v2.xlsx" gives base "Report.v2" and extension
        // "xlsx".
        String fileName = URLDecoder.decode(Paths.get(request.getRequestURI()).getFileName().toString().trim(), StandardCharsets.UTF_8);
        String extension = "";
        int dotIndex = fileName.lastIndexOf(".");
        if (-1 != dotIndex) {
            extension = fileName.substring(dotIndex + 1);
            fileName = fileName.substring(0, dotIndex);
        }
        if (fileName.contains("/")) {
            fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        }
        fileName = fileName.replaceAll("[\";]", "");

        // ONLYOFFICE support for this particular extension is checked here; doRequest only checked
        // that ONLYOFFICE is enabled.
        if (OnlyOfficeUtils.isEnabled(getController()) &&
                InlineViewProvider.ONLYOFFICE.handlesExtension(extension, getController())) {
            // The document is opened under the extension returned by getNativeExtension, which may
            // differ from the requested one.
            openOnlyOfficeDocument(request, response, account, fileName,
                    OnlyOfficeUtils.getNativeExtension(extension));
        } else {
            requiresLogin();

            // redirect to download page
            String url;
            // Federated accounts are sent to the download endpoint of their own server, without
            // the inline flag.
            if (account.isFederatedAccount()) {
                url = account.getServer().getURL(
                        RequestUtil.replaceFirstPathSegment(request, "download"));
            } else {
                url = getURL(RequestUtil.replaceFirstPathSegment(request, "download"));
                if (isInlineViewable(extension)) {
                    url += (url.contains("?") ? "&" : "?") + "inline=true";
                }
            }
            response.sendRedirect(url);
        }
        response.addHeader("Access-Control-Allow-Headers", "*");
    }

    private FileInfo resolveOrCreateFileWithExt(Folder folder, FileInfo fileInfo,
                                                String fileName, String extension, Account account) {
        Reject.ifNull(folder, "Folder");

        // The directory comes from the file info in the context or, when there is none, from the
        // folder's base directory.
        FileInfo dirInfo = null != fileInfo
                ? fileInfo.getDirectory()
                : folder.getBaseDirectoryInfo();

        String dirName = Util.removeLastSlashFromURI(dirInfo.getRelativeName());
        if (StringUtils.isNotBlank(dirName)) {
            dirName = dirName + "/";
        }

        FileInfo targetInfo = FileInfoFactory.lookupInstance(folder.getInfo(), dirName + fileName + "." + extension);
        Path diskFile = targetInfo.getDiskFile(getController().getFolderRepository());
        // Existing files are returned without any write check; only creation needs write
        // permission on the directory.
        if (!Files.exists(diskFile)) {
            // A read-only server never creates files here; the caller answers null with 403.
            if (OnlyOfficeUtils.isReadOnly(getController())) {
                return null;
            }
            if (!account.hasWritePermissions(folder.getInfo(), dirInfo.getRelativeName())) {
                throw new de.prinonor.powerfolder.security.SecurityException(
                        "Permission denied for " + account.getUsername());
            }

            FileInfo createdInfo = FileInfoFactory.newFile(folder, diskFile, targetInfo.getOID(),
                    getController().getMySelf().getInfo(), account.createInfo(), targetInfo.getHashes(),
                    false, targetInfo.getTags());
            // Copies the blank template for the lower-cased extension and falls back to an empty
            // file. I/O errors in the block below are logged and become null, which the caller
            // answers with 404.
            Util.copyResourceTo("documents/new." + extension.toLowerCase(),
                    null, diskFile, false, false);
            try {
                if (!Files.exists(diskFile)) {
                    Files.createFile(diskFile);
                }
                Files.setLastModifiedTime(diskFile, FileTime.fromMillis(System.currentTimeMillis()));
            } catch (IOException e) {
                logWarning(folder + ": Unable to create new file " + targetInfo + ". " + e);
                return null;
            }
            folder.scanChangedFile(createdInfo);
            return createdInfo;
        }
        return targetInfo;
    }

    private void openOnlyOfficeDocument(HttpServletRequest request,
                                        HttpServletResponse response, Account account, String fileName,
                                        String extension) throws IOException {
        // update ONLYOFFICE License file async
        if (account.isValid()) {
            // Skipped for accounts that are not valid; page rendering does not wait for the
            // license update.
            getController().getIOProvider().startIO(() -> new OnlyOfficeLicenser(getController()).updateOnlyOfficeLicenseFile(account));
        }

        WebRequestContext requestContext = WebRequestContext.getInstance(request);
        Folder folder = requestContext.getFolder();
        FileInfo fileInfo = requestContext.getFileInfo();

        if (folder == null) {
            response.sendError(404);
            return;
        }

        FileLink fileLink = findFileLink(request, fileInfo);

        FileInfo requestedFileInfo = fileInfo != null
                ? fileInfo
                : FileInfoFactory.lookupInstance(folder.getInfo(),
                requestContext.getRequestPath());
        boolean read = account.hasReadPermissions(folder.getInfo(),
                requestedFileInfo.getRelativeName());
        boolean write = account.hasWritePermissions(folder.getInfo(),
                requestedFileInfo.getRelativeName());
        // For file links, fileDownload is false when maxDownloads is 0 and true for any other
        // value; without a link it is true.
        if (fileLink != null) {
            String token = RequestUtil.getAccessToken(request);
            read |= fileLink.hasReadPermissions(getController(), requestedFileInfo, token);
            write |= fileLink.hasWritePermissions(getController(), requestedFileInfo, token);

            getContext().put("fileDownload", false);
            if (fileLink.getMaxDownloads() != 0) {
                getContext().put("fileDownload", true);
            }
        } else {
            getContext().put("fileDownload", true);
        }

        // Android app requests, and Android browser requests that carry a Token parameter, always
        // get fileDownload false, overriding the value set above.
        boolean discoveryToken = RequestUtil.isAndroidBrowser(request) && request.getParameter("Token") != null;
        if (RequestUtil.isAndroidApp(request) || discoveryToken) {
            getContext().put("fileDownload", false);
        }

        // Read-only forcing comes before the read check, so users of a read-only server can still
        // view documents.
        if (OnlyOfficeUtils.isReadOnly(getController())) {
            write = false;
        }
        if (!read) {
            response.sendError(403);
            return;
        }

        // With newDocument=true the base name is first replaced by an unused one, so a new file is
        // created instead of an existing one being opened, unless all 99 names are taken.
        FileInfo targetInfo = resolveOrCreateFileWithExt(folder, fileInfo,
                Boolean.parseBoolean(request.getParameter(NEW_DOCUMENT_PARAM)) ? findUnusedName(folder, fileInfo, fileName, extension) : fileName, extension,
                account);

        if (null == targetInfo) {
            if (OnlyOfficeUtils.isReadOnly(getController())) {
                response.sendError(403, "The document server is read-only");
            } else {
                response.sendError(404);
            }
            return;
        }

        // If this is a subfolder of a inheriting parent folder, use top folder
        Folder topFolder = resolveTopFolder(folder, response);
        if (topFolder == null) {
            return;
        }

        FileInfo finalInfo = FileInfoFactory.mapToTopFolder(targetInfo);

        // The redirect target lacks newDocument, so the follow-up request opens the created file
        // instead of choosing yet another name; no session is created for this request.
        if (Boolean.parseBoolean(request.getParameter(NEW_DOCUMENT_PARAM))) {
            // Redirect to the URL of the resolved file
            response.sendRedirect(buildRedirectUrl(request, finalInfo));
            return;
        }

        // Write access gives a collaborative edit session and anything else a user view session;
        // both the session id and its type go to the template.
        OnlyOfficeSession.Type sessionType =
                write ? OnlyOfficeSession.Type.COLLABORATIVE_EDIT
                        : OnlyOfficeSession.Type.USER_VIEW;
        OnlyOfficeSession session = getDAOProvider().getOnlyOfficeSessionDAO().createSession(
                sessionType, account, finalInfo);

        // account is federated account
        if (account.isFederatedAccount()) {
            // Federated WebUrl
            String baseUrl = account.getServer().getWebUrl();
            // These three values are put only for federated accounts, and baseURL is read back
            // below when ooBackendUrl is built.
            getContext().put("baseURL", baseUrl);

            // Get CSRFToken
            String csrfToken = request.getParameter("CSRFToken");
            getContext().put("CSRFToken", csrfToken);

            // get token from request header
            String federatedToken = request.getHeader("Token");
            getContext().put("federatedToken", federatedToken);
        }

        // The Token parameter is passed through for every account and may be null.
        String token = request.getParameter("Token");
        getContext().put("token", token);

        getContext().put("provider", "OnlyOffice");
        getContext().put("ooSessionId", session.getId());
        getContext().put("ooSessionTimeout",
                OnlyOfficeUtils.getSessionTimeout(getController()));
        getContext().put("ooUrl", OnlyOfficeUtils.getURL(getController(), account));
        // Takes the form baseURL/onlyoffice/<base64 top folder id>/<session id>. It uses the top
        // folder, not the requested sub-folder, and reads baseURL from the context.
        getContext().put("ooBackendUrl", String.format("%s/onlyoffice/%s/%s",
                getContext().get("baseURL"),
                VelocityTools.base64Encode(topFolder.getId()),
                session.getId()));
        getContext().put("ooEditorMode", session.getType().toString());
        getContext().put("fileEdit", write);
        getContext().put("account", account);
        getContext().put("fileName", finalInfo.getFilenameOnly());
        getContext().put("fileExt", extension);

        String userImageUrl = "";
        String createUrl = "";
        String versionsUrl = "";
        String recentDocuments = "[]";
        // Avatar, recent list, create and version links are offered only to valid non-federated
        // accounts, and create and version links also need write access. Otherwise the defaults
        // stay as empty strings and an empty JSON array.
        if (account.isValid() && !account.isFederatedAccount()) {
            userImageUrl = getURL("/avatars/" + account.getOID());
            recentDocuments = recentDocumentsJson(account, finalInfo);
            if (write) {
                createUrl = getFolderOpenUrl(finalInfo);
                versionsUrl = getURL("/wapi/files/" +
                        VelocityTools.base64Encode(finalInfo.getFolderInfo().id) + "/" +
                        VelocityTools.URLEncode(finalInfo.getRelativeName()));
            }
        }
        getContext().put("ooUserImage", userImageUrl);
        getContext().put("ooCreateUrl", createUrl);
        getContext().put("ooVersionsUrl", versionsUrl);
        getContext().put("ooRecent", recentDocuments);
        // The version description prefers the repository's local file info and falls back to the
        // mapped info.
        FileInfo localFileInfo = finalInfo.getLocalFileInfo(getController().getFolderRepository());
        getContext().put("ooCurrentVersion", currentVersionJson(localFileInfo != null ? localFileInfo : finalInfo));
        getContext().put("openDocumentFormat", ConfigurationServerEntry.WEB_ONLINE_EDITOR_OPEN_DOCUMENT_FORMAT.getValueBoolean(getController()));
    }

    /**
     * Finds a name, the base name or the base name with a number appended,
     * that does not yet exist in the folder.
     */
    private String findUnusedName(Folder folder, FileInfo fileInfo,
                                  String baseName, String extension) {
        String dirName = directoryPrefix(fileInfo, folder);
        // Example: with "Doc.docx" and "Doc (2).docx" present, attempts 1 and 2 fail and "Doc (3)"
        // is returned. The extension is appended only for the disk check.
        for (int number = 1; number <= MAX_NEW_FILE_ATTEMPTS; number++) {
            String candidateName = number == 1
                    ? baseName
                    : baseName + " (" + number + ")";
            FileInfo candidateInfo = FileInfoFactory.lookupInstance(folder.getInfo(),
                    dirName + candidateName + "." + extension);
            if (Files.notExists(candidateInfo.getDiskFile(getController().getFolderRepository()))) {
                return candidateName;
            }
        }
        // When all 99 candidates exist, the base name is returned and the caller opens that
        // existing file.
        return baseName;
    }

    /**
     * @return the recently used editor documents of the account as a JSON
     * array string.
     */
    private String recentDocumentsJson(Account account, FileInfo current) {
        JSONArray recent = new JSONArray();
        try {
            boolean serverAuth = ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());
            boolean orgAuth = ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());
            GlobalFileSearch search = new GlobalFileSearch(getController());
            // Asks for up to 100 recent files and stops once 10 have been kept.
            for (FileInfo fileInfo : search.recentFiles(account, RECENT_SEARCH_LIMIT)) {
                if (recent.length() >= MAX_RECENT_DOCUMENTS) {
                    break;
                }
                // The file that is currently open is skipped, matched by folder and relative name.
                if (fileInfo.getFolderInfo().equals(current.getFolderInfo())
                        && fileInfo.getRelativeName().equals(current.getRelativeName())) {
                    continue;
                }
                // Only formats ONLYOFFICE handles are listed, checked by lower-cased extension.
                String extension = extensionOf(fileInfo.getFilenameOnly()).toLowerCase();
                if (!InlineViewProvider.ONLYOFFICE.handlesExtension(extension, getController())) {
                    continue;
                }
                recent.put(new JSONObject()
                        .put("folder", fileInfo.getFolderInfo().getLocalizedName())
                        .put("title", fileInfo.getFilenameOnly())
                        .put("url", getOpenFileUrl(fileInfo)));
            }
        } catch (Exception e) {
            // Any failure in configuration, search or JSON building yields an empty list instead
            // of failing the page.
            logWarning(account + ": Unable to collect the recent documents for the editor. " + e);
            return "[]";
        }
        return escapeForScript(recent.toString());
    }

    /**
     * @return the current file version description as a JSON string.
     */
    private String currentVersionJson(FileInfo file) {
        try {
            // created is epoch milliseconds, or 0 without a date, and user is the modifier's
            // display name or empty, e.g. version 3 with no date and no modifier gives created 0
            // and user "".
            return escapeForScript(new JSONObject()
                    .put("version", file.getVersion())
                    .put("created", file.getModifiedDate() != null
                            ? file.getModifiedDate().getTime() : 0L)
                    .put("user", file.getModifiedByAccount() != null
                            ? file.getModifiedByAccount().getDisplayName() : "")
                    .toString());
        } catch (Exception e) {
            logWarning(file + ": Unable to describe the current version for the editor. " + e);
            return "{}";
        }
    }

    /**
     * Escapes the JSON string so that it can be embedded into the HTML of
     * the page within a script literal.
     */
    private String escapeForScript(String json) {
        // Breaking "</" stops a value such as "</script>" from ending the inline script, and "<\/"
        // still reads back as "</" in JSON. U+2028 and U+2029 are escaped because older JavaScript
        // engines treat them as line ends inside string literals.
        return json.replace("</", "<\\/")
                .replace(String.valueOf('\u2028'), "\\u2028")
                .replace(String.valueOf('\u2029'), "\\u2029");
    }

    /**
     * @param file a file info of a top folder entry
     * @return the web URL of the folder containing the file
     */
    private String getFolderOpenUrl(FileInfo file) {
        // Example: a file in "docs/a.docx" gives "/open/<base64 folder id>/docs", while a file at
        // the folder root gives just "/open/<base64 folder id>".
        String url = "/open/" + VelocityTools.base64Encode(file.getFolderInfo().id);
        String folderPath = Util.removeLastSlashFromURI(file.getDirectory().getRelativeName());
        if (StringUtils.isNotBlank(folderPath)) {
            url += "/" + VelocityTools.URLEncode(folderPath);
        }
        return getURL(url);
    }

    /**
     * @return the web URL which opens the file, with the query parameters
     * of the current request except the new-document parameter.
     */
    private String buildRedirectUrl(HttpServletRequest request, FileInfo finalInfo) {
        String url = getOpenFileUrl(finalInfo);
        String query = request.getQueryString();
        if (StringUtils.isBlank(query)) {
            return url;
        }
        StringBuilder params = new StringBuilder();
        // Drops "newDocument" and any "newDocument=..." pair, e.g. "newDocument=true&Token=t"
        // gives "?Token=t", and a query holding only newDocument adds no "?" at all.
        for (String param : query.split("&")) {
            if (param.equals(NEW_DOCUMENT_PARAM)
                    || param.startsWith(NEW_DOCUMENT_PARAM + "=")) {
                continue;
            }
            params.append(params.length() == 0 ? "?" : "&").append(param);
        }
        return url + params;
    }

    /**
     * @param file a file info of a top folder entry
     * @return the web URL which opens the file in the editor
     */
    private String getOpenFileUrl(FileInfo file) {
        // Uses the same /open/ prefix as getFolderOpenUrl but with the file's full relative name,
        // encoded with VelocityTools.URLEncode.
        return getURL("/open/" + VelocityTools.base64Encode(file.getFolderInfo().id) + "/" +
                VelocityTools.URLEncode(file.getRelativeName()));
    }

    private void putViewerContent(HttpServletRequest request, String url) {
        Folder folder = WebRequestContext.getInstance(request).getFolder();
        // Without a local file info, the folder's base directory is used, so the viewer gets the
        // folder's download link.
        FileInfo fileInfo = WebRequestContext.getInstance(request).getLocalFileInfo();
        if (fileInfo == null) {
            fileInfo = folder.getBaseDirectoryInfo();
        }
        String downloadLink = getService(FolderService.class).getDownloadLink(fileInfo);
        // The %URL% placeholder in the configured viewer URL gets the download link, and the
        // result fills the iframe's %SRC%.
        getContext().put("content", IFRAME_TEMPLATE.replace("%SRC%",
                url.replace("%URL%", downloadLink)));
    }

    private void showMsOfficeViewer(HttpServletRequest request) {
        // Takes the viewer URL configured for the MS_OFFICE inline provider.
        final String url = InlineViewProvider.MS_OFFICE.getConfigValue(getController(), InlineViewProvider.ConfigEntryType.URL);
        putViewerContent(request, url);
    }

    private void showGoogleDocsViewer(HttpServletRequest request) {
        // Takes the viewer URL configured for the GOOGLE_DOCS inline provider.
        final String url = InlineViewProvider.GOOGLE_DOCS.getConfigValue(getController(), InlineViewProvider.ConfigEntryType.URL);
        putViewerContent(request, url);
    }
}
