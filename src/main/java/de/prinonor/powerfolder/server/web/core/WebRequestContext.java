package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.domain.WOPIToken;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.proxy.ReverseProxyFilter;
import de.prinonor.powerfolder.server.web.security.ControllerLocator;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

// Implementation which is attached to request as attribute.
// Makes it easier to extract state from the request.

public class WebRequestContext extends PFComponent {
    /**
     * Keyed by class name, so there is exactly one context per request attribute map.
     */
    private static final String REQUEST_ATTRIBUTE = WebRequestContext.class
            .getName();
    private static final String API_PREFIX = "api";
    private static final String WAPI_PREFIX = "wapi";
    private static final String ID_PARAM = "ID";
    public static final String SUB_DIR_PATH_PARAM = "subDirPath";

    private HttpServletRequest request;

    private String folderId;

    private FileInfo fileInfo;
    private FileLink fileLink;

    /**
     * Create a new PowerFolder request context instance.
     */
    private WebRequestContext(Controller controller,
        HttpServletRequest request)
    {
        super(controller);
        this.request = request;
    }
    
    /**
     * Resets the per-request caches. Without this, a changed request state would keep returning
     * the first resolved folder, file and link.
     */
    public void clearCache() {
    	folderId = null;
    	fileInfo = null;
    	fileLink = null;
    }

    /**
     * Gets the context from the request attribute or creates it and adds it
     * to the request as attribute.
     * 
     * @param controller
     * @param request
     * 
     * @return the PowerFolder request context.
     */
    public static WebRequestContext getInstance(Controller controller,
        HttpServletRequest request)
    {
        // Every caller within one request shares this instance and its cached folderId, fileInfo
        // and fileLink.
        WebRequestContext result = (WebRequestContext) request
            .getAttribute(REQUEST_ATTRIBUTE);
        if (result == null) {
            // Produce context and add as request attribute
            Reject.ifNull(controller,
                "Controller not found on request as attribute SessionFilter.CONTROLLER_ATTRIBUTE_NAME");
            result = new WebRequestContext(controller, request);
            request.setAttribute(REQUEST_ATTRIBUTE, result);
        }
        return result;
    }

    /**
     * Gets the context from the request attribute or creates it with the
     * controller found on the request and adds it to the request as attribute.
     */
    public static WebRequestContext getInstance(HttpServletRequest request) {

        // Try to see if there is one in the Request Attributes
        WebRequestContext result = (WebRequestContext) request
                .getAttribute(REQUEST_ATTRIBUTE);

        if (result == null) {

            // Produce context and add as request attribute
            Controller controller = ControllerLocator.getController(request);
            Reject.ifNull(controller,
                    "Controller not found on request as attribute SessionFilter.CONTROLLER_ATTRIBUTE_NAME");
            result = new WebRequestContext(controller, request);
            request.setAttribute(REQUEST_ATTRIBUTE, result);
        }

        return result;
    }

    /**
     * Same as {@link #getFolder()} except when lookupSubFolder parameter
     * is true and sharing of sub-folders is enabled, in which case the sub-folder enclosing the
     * requested sub-dir path is returned, if any.
     *
     * @param lookupSubFolder
     */
    public final Folder getFolderOrEnclosingSubFolder(boolean lookupSubFolder) {
        Folder folder = getFolder();
        if (folder == null || !lookupSubFolder) {
            return folder;
        }

        // The parameter wins; otherwise the request path is used, so a plain file URL also selects
        // its enclosing sub-folder.
        String subDirPath = getSubDirPath();
        if (!StringUtils.isBlank(subDirPath)
                && ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED
                .getValueBoolean(getController())) {
            Folder subFolder = getController().getFolderRepository().findEnclosingSubFolder(folder.getInfo(), subDirPath);
            return subFolder != null ? subFolder : folder;

        } else {
            return folder;
        }
    }

    /**
     * The value passed in request parameter {@link #SUB_DIR_PATH_PARAM} if any, or if none is given, just return the Request path (same as {@link #getRequestPath()}
     *
     * @return the path for the sub-folder indicated in calls like /api/folder/$folderID?subDirPath=$subDirPath
     * @see #getRequestPath()
     */
    private String getSubDirPath() {
        // Example: /api/folder/abc?subDirPath=docs/x gives "docs/x". With no parameter it falls
        // back to getRequestPath().
        String subDirPath = request.getParameter(SUB_DIR_PATH_PARAM);
        if (StringUtils.isBlank(subDirPath)) {
            // Default to request path
            subDirPath = getRequestPath();
        }
        return subDirPath;
    }

    /**
     * Tries to resolve the folder based on given url path or request params.
     */
    public final Folder getFolder() {
        String id = getFolderId();
        return findFolder(id);
    }

    public final Folder getSubFolder(boolean lookupSubFolder) {
        Folder folder = getFolder();
        if (folder == null) {
            return null;
        }

        String subDirPath = getSubDirPath();
        // With no path, the folder only counts if it is itself a sub-folder.
        if (StringUtils.isBlank(subDirPath)) {
            return folder.isSubFolder() ? folder : null;
        }

        // First, attempt to find subfolder w/ FolderInfo search
        for (Map.Entry<DirectoryInfo, Folder> entry : getController().getFolderRepository().getSubFolders(folder) .entrySet()) {
            DirectoryInfo subDir = entry.getKey();
            if (subDirPath.equals(subDir.getRelativeName())) {
                return entry.getValue();
            }
        }

        if (!lookupSubFolder) {
            return null; // explicitly requested no fallback lookup, so we're done
        }

        // Otherwise find/resolve it by relative path...
        Folder anyFolder = getFolderOrEnclosingSubFolder(true);
        if (anyFolder == null) {
            return null;
        }

        String relativePath = subDirPath;
        // A different folder means an enclosing sub-folder was found, so the path must be
        // re-expressed relative to that sub-folder.
        if (!anyFolder.equals(folder)) {
            // if folder found is not folder requested, that means a sub-folder lookup happened above
            // so will need to resolve the path relative to it
            relativePath = FolderInfo.relativeNameIn(anyFolder.getInfo(), folder.getInfo(), subDirPath);
            if (relativePath == null) {
                return null;
            }
        }

        // The path must point to a directory
        FileInfo fileInfo = anyFolder.getFileInfo(relativePath);
        // Only a directory can become a sub-folder.
        if (fileInfo == null || !fileInfo.isDiretory()) {
            return null; // sanity check
        }

        // Resolve the sub-folder via its top-level folder
        Folder topFolder = folder.isTopFolder() ? folder : getController().getFolderRepository().getFolder(folder.getInfo().getTopFolder());
        if (topFolder == null) {
            return null;
        }

        // share is called on the top-level folder with the directory mapped to top-folder
        // coordinates, so nested sub-folders resolve against the root.
        return topFolder.share(FileInfoFactory.mapToTopFolder((DirectoryInfo) fileInfo));
    }

    /**
     * Get folder id.
     */
    public final String getFolderId() {
        String result = resolveFolderId();
        // Results starting with '[' are not logged.
        if (isFiner() && StringUtils.isNotBlank(result)
            && !result.startsWith("["))
        {
            logFiner(request.getRequestURI() + " => " + result);
        }
        return result;
    }

    /**
     * The order matters, and the first hit wins: cache, file link, OnlyOffice session, WOPI token,
     * excluded paths, /api/folders ID, /wapi/folders base64 folderID, URL path segment, then the
     * folderID/FolderID parameters. A null returned from the excluded paths is not cached.
     */
    private String resolveFolderId() {
        // Check cache
        if (StringUtils.isNotBlank(folderId)) {
            return folderId;
        }

        if (isFileLinkRequest()) {
            FileLink f = getFileLink();
            if (isFiner()) {
                logFiner("Got filelink: " + fileLink);
            }
            if (f != null) {
                folderId = f.getFolderInfo().getId();
                // Cache result
                return folderId;
            }
        }

        if (isOnlyOfficeRequest()) {
            OnlyOfficeSession session = getOnlyOfficeSession();
            if (session != null) {
                folderId = session.getFolderID();
                return folderId;
            }
        }
        
        // There is no early return here. A token's ID is returned by the cache check further down,
        // after the path exclusions.
        if (isWopiRequest()) {
        	WOPIToken token = WOPIToken.create(request);
        	folderId = token != null ? token.getFolderId() : null;
        }

        String path = request.getRequestURI();

        // Requests on these prefixes never resolve a folder from the URL.
        for (String prefix : ReverseProxyFilter.UNPROXIED_PATH_PREFIXES) {
            if (path.startsWith(prefix)) {
                return null;
            }
        }

        // If calling these bits of the API, better to find correct ID from
        // other point in flow.
        if (path.startsWith("/admin/log")
                || path.startsWith("/admin/dashboard")
                || path.startsWith("/admin/account")
                || path.startsWith("/admin/account.edit")
                || path.startsWith("/admin/folder")
                || path.startsWith("/admin/license")
                || path.startsWith("/admin/preferences")
                || path.startsWith("/api/accounts")
                || path.startsWith("/wapi/accounts"))
        {
            return null;
        }

        if (path.startsWith("/api/folders")) {
            folderId = request.getParameter(ID_PARAM);
        }
        if (StringUtils.isNotBlank(folderId)) {
            // Cache result
            return folderId;
        }

        if (path.startsWith("/wapi/folders")) {
            String encodedFolderID = request.getParameter("folderID");
            if (StringUtils.isNotBlank(encodedFolderID)) {
                // The parameter arrives base64-encoded.
                folderId = VelocityTools.base64Decode(encodedFolderID);
            }
        }
        if (StringUtils.isNotBlank(folderId)) {
            // Cache result
            return folderId;
        }

        String result = null;

		// Determine whether we need to "remove" any path parts, e.g. "/m/" or "/api/" etc.
		// The folder ID will be next part of the path after that.
		StringTokenizer st = new StringTokenizer(path, "/");
		// The first segment is always consumed. After "m", one more segment is skipped; after
		// "api" or "wapi", one more as well. Examples: /m/x/ID, /api/folders/ID and /dl/ID all
		// yield ID.
		if (st.hasMoreTokens()) {

			// First is either Folder ID or "m" or "api".  Examine it
			String firstPart = st.nextToken();
			if ("m".equalsIgnoreCase(firstPart)) {

				// If so, skip next part.
				if (st.hasMoreTokens()) {
					st.nextToken();
				}
			}

			// if firstPart was "api" or "wapi", skip next part.
			if ((API_PREFIX.equalsIgnoreCase(firstPart) || WAPI_PREFIX.equalsIgnoreCase(firstPart))
					&& st.hasMoreTokens()) {
				st.nextToken();
			}
		}

		// Any more left?  That's our folder ID
		if (st.hasMoreTokens()) {
			String folderIdEnc = st.nextToken();
			// WebDAV encodes special characters in URL
			// -> decode them before usage.
			if (path.startsWith("/webdav")) {
				String decodedFolderId;
				try {
					// WebDAV segments are URL-encoded folder names or IDs, not base64 folder IDs.
					decodedFolderId = URLDecoder.decode(folderIdEnc, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					// Should never happen
					decodedFolderId = folderIdEnc;
				}
				boolean hit = getController().getFolderRepository()
						.getFolder(decodedFolderId) != null;
				if (hit) {
					// A folder of this server with that ID.
					result = decodedFolderId;
				} else {
					DAOProvider dao = DAOProvider.getInstance(getController());
					FolderInfo folderInfo = dao.getFolderInfoDAO().findByID(decodedFolderId);
					if (folderInfo != null) {
						// A known folder ID (not mounted here).
						result = folderInfo.getId();
					} else if (WebAuth.getAccount() != null) {
						// Otherwise the segment is a folder name of the logged-in account.
						folderInfo = findFolderInfo(getController(),
								WebAuth.getAccount(), decodedFolderId);
						result = folderInfo != null ? folderInfo.getId()
								: null;
					}
				}
			} else {
				// Other paths carry the folder ID base64-encoded.
				result = VelocityTools.base64DecodeFolderId(folderIdEnc);
			}
		}

		// Cache result
		folderId = result;
		// Query parameters are the last resort, tried in both spellings.
		if (StringUtils.isBlank(folderId)) {
			folderId = request.getParameter("folderID");
		}
		if (StringUtils.isBlank(folderId)) {
			folderId = request.getParameter("FolderID");
		}
		return folderId;
	}

    public boolean isFileLinkRequest() {
        // Once a link has been loaded, the request counts as a file-link request whatever its URI.
        if (fileLink != null) {
            return true;
        }
        return request.getRequestURI().startsWith("/dl")
            || request.getRequestURI().startsWith("/getlink")
            || request.getRequestURI().contains("/fi");
    }

    public FileLink getFileLink() {
        if (fileLink != null) {
            return fileLink;
        }
        if (!isFileLinkRequest()) {
            return null;
        }
        String path = request.getRequestURI();
        String idStr;
        if (path.startsWith("/api/filelink")) {
            idStr = path.replace("/api/filelink/", "");
        } else {
            // Takes the second path segment. Example: /dl/abc/x gives start 3 and end 7, so "abc".
            int start = path.indexOf("/", 2);
            int end = path.indexOf("/", start + 1);
            if (end < 0) {
                end = path.length();
            }
            idStr = path.substring(start + 1, end);
        }
        // If the segment is not a link ID, the fileLinkId or ID parameter is used instead.
        if (!IdGenerator.isFileLinkId(idStr) || idStr.equals("filelink")) {
            idStr = getFileLinkIdParam();
        }
        if (!IdGenerator.isFileLinkId(idStr)) {
            return null;
        }
        // The result is cached, so later calls in this request skip the DAO.
        fileLink = DAOProvider.getInstance(getController()).getFileLinkDAO()
                .findByID(idStr);
        return fileLink;
    }

    private String getFileLinkIdParam() {
        String result = request.getParameter("fileLinkId");
        if (StringUtils.isBlank(result)) {
            // Fallback
            result = request.getParameter("ID");
        }
        return result;
    }

    public boolean isOnlyOfficeRequest() {
        return request.getRequestURI().startsWith("/onlyoffice");
    }

    public boolean isWopiRequest() {
        return request.getRequestURI().startsWith("/wopi/files");
    }

    private OnlyOfficeSession getOnlyOfficeSession() {
        if (!isOnlyOfficeRequest()) {
            return null;
        }
        String idStr = extractPathId(request);
        return DAOProvider.getInstance(getController()).getOnlyOfficeSessionDAO().findByID(idStr);
    }

    private String extractPathId(HttpServletRequest req) {
        // Drops the leading slash and keeps everything after the first remaining slash. Examples:
        // /abc gives "abc", /x/abc gives "abc".
        String path = req.getPathInfo().substring(1);
        int secondSlash = path.indexOf('/');
        String id;
        if (secondSlash > 0) {
            id = path.substring(secondSlash + 1);
        } else {
            id = path;
        }
        return id;
    }

    /**
     * Tries to resolve the local fileinfo based on given url path or request
     * params.
     */
    public final FileInfo getLocalFileInfo() {
        // A resolvable folder is required here, even when the file info comes from a file link.
        Folder folder = getFolder();
        if (folder == null) {
            return null;
        }
        FileInfo fInfo = getFileInfo();
        if (fInfo == null) {
            return null;
        }
        return fInfo.getLocalFileInfo(getController().getFolderRepository());
    }

    /**
     * Tries to resolve the fileinfo based on given url path or request params.
     */
    public final FileInfo getFileInfo() {
        // The cached value is kept for the rest of the request until clearCache.
        if (fileInfo != null) {
            return fileInfo;
        }
        // Phase one uses the file link. Its exceptions are only logged, and resolution then falls
        // through to the plain path lookup below.
        try {
            if (isFileLinkRequest()) {
                FileLink f = getFileLink();
                if (isFiner()) {
                    logFiner("Got filelink: " + f);
                }
                // An empty request path also passes isFileLinkForPath, because every string ends
                // with "".
                if (f != null && (isFileLinkForPath(f) || isDirectoryPath(getRequestPath())))
                {
                    // The FileLink points to the requested path or this is a directory request:
                    // Take the FileInfo from the FileLink.
                    fileInfo = f.getFileInfo(getController());
                    return fileInfo;
                }
                
                if (StringUtils.isNotBlank(getRequestPath()) && !isDirectoryPath(getRequestPath())) {
                	
    
                	/**
                	 * Construct the full relative path, although a requestPath is given
                	 */
                	String fullRelPath;
                	if (f != null) {

                		String relName = f.getRelativeName();
                		String reqPathKey = getRequestPath();
                		
                		// Example: with link name "docs", a request path of "docs/a.txt" is used
                		// as given, while an unrelated path "a.txt" is replaced by "docs".
                		if ((StringUtils.isBlank(relName)) ||
                				(reqPathKey.equals(relName) || reqPathKey.startsWith(relName +  "/"))) {
                			// Relative name not set in FileLink or matching
                			fullRelPath = reqPathKey;
                		} else {
                			fullRelPath = relName;
                		}
                		
                	} else {

                		// No Filelink given, rely on request path only
	                	fullRelPath = getRequestPath();
                	}
                	
            		// Sanitize path for escape attempts 
                    String sanePath = PathUtils.normalizePath(fullRelPath);
                    if (sanePath == null) {
                        logFine("Invalid path (escape attempt) in request: "
                            + request.getRequestURI());
                        return null;
                    }

                    // Determine folder Info
                    FolderInfo foInfo;
                    if (f != null) {
                    	foInfo = f.getFolderInfo();
                    } else {
                    	Folder folder = getFolder();
                        foInfo = folder != null ? folder.getInfo() : null;
                    }
                    if (foInfo == null) {
                        logFine("Folder not found: " + request.getRequestURI());
                        return null;
                    }
                    
                    fileInfo = FileInfoFactory.lookupInstance(foInfo, sanePath);
                    return fileInfo;
                }
            }
        } catch (Exception e) {
            logWarning(
                "Problem with filelink @ " + request.getRequestURI() + ": " + e,
                e);
        }
        // Phase two uses only the URL path. Here any failure becomes a RuntimeException.
        try {

            Folder folder = getFolder();
            if (folder == null) {
                logFine("Folder not found: " + request.getRequestURI());
                return null;
            }
            
            String sanePath = PathUtils.normalizePath(getRequestPath());
            if (sanePath == null) {
                logFine("Invalid path (escape attempt) in request: "
                    + request.getRequestURI());
                return null;
            }
            
            fileInfo = FileInfoFactory.lookupInstance(folder.getInfo(), sanePath);
            return fileInfo;
        } catch (Exception e) {
            throw new RuntimeException(
                "Problems while getting file for URI: "
                    + request.getRequestURI() + ". " + e);
        }
    }

    /**
     * Check if the given filelink ends with the path from the request.
     * 
     * @param fileLink
     * @return
     */
    private boolean isFileLinkForPath(FileLink fileLink) {
        // This matches by suffix, not by equality.
        return StringUtils.isNotBlank(fileLink.getRelativeName()) && fileLink.getRelativeName().endsWith(getRequestPath());
    }

    private boolean isDirectoryPath(String requestPath) {
        // Directory requests are marked by a ".dir" suffix.
        return requestPath.endsWith(".dir");
    }

    /**
     * @return the path extracted from the uri
     */
	public String getRequestPath() {

        // Decode '+' in file names so that they're not treated like spaces
        String requestUri = request.getRequestURI().replaceAll("\\+", "%2b");

        // Remove leading slash if any.
        if (requestUri.startsWith("/")) {
            requestUri = requestUri.substring(1);
        }
        
        // Skips the first segment, and for api/wapi one more. The folder segment after that is
        // skipped below.
        int posAfterPrefix = requestUri.indexOf('/') + 1;
        if (requestUri.startsWith(API_PREFIX) || requestUri.startsWith(WAPI_PREFIX)) {
            posAfterPrefix = requestUri.indexOf('/', posAfterPrefix + 1) + 1;
        }

        /**
         * skip folder in path
         */
        int beginIndex = requestUri.indexOf('/', posAfterPrefix + 1) + 1;
        // With no slash after the folder segment, the result is the empty string.
        if (beginIndex == 0) {
        	beginIndex = requestUri.length();
        }

        // Cuts at the last '?' if one is present.
        int endIndex = requestUri.lastIndexOf('?');
        if (endIndex == -1) {
            endIndex = requestUri.length();
        }

        try {
        	return URLDecoder.decode(requestUri.substring(beginIndex, endIndex), "UTF-8");
            
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tries to resolve the folder based on url path to the folder
     *
     * @param id
     *            the ID of the folder
     * @return the folder of the id
     */
    private Folder findFolder(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }

        return getController().getFolderRepository().getFolder(id);
    }
    
    /**
     * Tries to resolve the FolderInfo referenced by a given folder name/path
     * using the folders of the account. Matches also by unique
     * base64-encoded Folder-ID.
     *
     * @param controller
     *            the controller
     * @param account
     *            the account in the session
     * @param folderNameArg
     *            the folder path/name subject of lookup
     * @return FolderInfo of the accessible folder having the given name/path/ID
     */
    public static FolderInfo findFolderInfo(Controller controller,
            Account account, String folderNameArg) {
        // Trailing and doubled slashes are normalized before matching. Example: "/test//x/"
        // becomes "/test/x".
        Reject.ifNull(account, "Account is null");
        // e.g. /test/_$PF=Yq7NlbhKPZolEtmwB9g5LQ
        // or
        // e.g. _$PF=Yq7NlbhKPZolEtmwB9g5LQ
        String folderName = folderNameArg.replace("//", "/");
        if (folderName.endsWith("/")) {
            folderName = folderName.substring(0, folderName.length() - 1);
        }

        String base64FolderID = "";
        try {
        /**
         * Avoid exception when given ID is no Base64 encoded string
         */
        	base64FolderID = Base64.decodeString(folderName);
        } catch (Exception e) {
			// IGNORE
		}

        // First, try matching a top-level folder on either name or ID
        for (Folder f : controller.getFolderRepository().getFolders()) {
            if (matchesFolderName(folderName, f.getInfo())
                    || f.getId().equals(base64FolderID)) {
                if (account.hasReadPermissions(f.getInfo())) {
                    return f.getInfo();
                }
            }
        }

        // Next, try matching a folder of the account on either name or ID
        for (FolderInfo i : account.getFolders()) {
            if (i.getName() == null) {
                // Not loaded on this server yet: its name is in the database
                FolderInfo stored = DAOProvider.getInstance(controller).getFolderInfoDAO()
                    .findByID(i.getId());
                i = stored != null ? stored : i;
            }
            if (i.getName() != null && matchesFolderName(folderName, i)
                || i.getId().equals(base64FolderID))
            {

                return i;
            }
        }
		
        /**
         * Nothing found!
         */
        return null;
    }


    /**
     * Check if one or other of the two given folder representations match the given folder path given
     *
     * @param checkPathName
     * @param fInfo
     * @return
     */
    private static boolean matchesFolderName(final String checkPathName, FolderInfo fInfo) {
        // Matches either the plain name or the localized name.
        String fName = fInfo.getName().trim();
        String fName2 = fInfo.getLocalizedName().trim();

        return namesMatch(checkPathName, fName) || namesMatch(checkPathName, fName2);
    }

    /**
     * Check if to given names match. Will remove slashes, replaces other chars, etc.
     *
     * @param folderXName
     * @param folderYName
     * @return
     */
    private static boolean namesMatch(final String folderXName, final String folderYName) {
        Reject.ifNull(folderXName, "folderXName");
        Reject.ifNull(folderYName, "folderYName");
        // '+', spaces, backslashes and "//" all become '_', then one trailing slash is dropped.
        // Example: "My Folder" and "my+folder" both become "my_folder" ignoring case.
        String checkPathNameN = StringUtils.replaceIfNecessary(StringUtils.replaceIfNecessary(StringUtils.replaceIfNecessary(StringUtils.replaceIfNecessary(folderXName,"+", "_"), " ", "_"), "\\", "_"), "//", "_").trim();
        if (checkPathNameN.endsWith("/")) {
            checkPathNameN = checkPathNameN.substring(0, checkPathNameN.length() - 1);
        }
        String fNameN = StringUtils.replaceIfNecessary(StringUtils.replaceIfNecessary(StringUtils.replaceIfNecessary(StringUtils.replaceIfNecessary(folderYName,"+", "_"), " ", "_"), "\\", "_"), "//", "_").trim();
        if (fNameN.endsWith("/")) {
            fNameN = fNameN.substring(0, fNameN.length() - 1);
        }

        return checkPathNameN.equalsIgnoreCase(fNameN);
    }
}
