package de.prinonor.powerfolder.server.web.core;

import com.gdssecurity.utils.AntiXSS;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.NotLoggedInException;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.AccountDetailsCollector;
import de.prinonor.powerfolder.server.servlet.Paginator;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.server.web.velocity.AccountContextFiller;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.compare.FolderInfoIdComparator;
import de.prinonor.powerfolder.server.cluster.ServerContext;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for internal servlets. Allows easy access to internal core.
 */
@SuppressWarnings("serial")
public abstract class BaseWebServlet extends HttpServlet {

    // The default maximum results to pass back in a result set.
    protected static final int DEFAULT_MAX_RESULTS = 500;

    /**
     * Controller helps finding/service objects.
     */
    private final Controller controller;

    /**
     * Various elements filled into Velocity context.
     */
    final protected AccountContextFiller skinManager;

    static public final String ACTION = "action";

    /**
     * Creates a new core aware instance.
     *
     * @param controller
     */
    protected BaseWebServlet(Controller controller) {
        // Every helper here relies on the controller, so null is rejected at construction.
        Reject.ifNull(controller, "Controller is null");
        this.controller = controller;
        skinManager = new AccountContextFiller(controller);
    }

    /**
     * @return the core.
     */
    protected final Controller getController() {
        return controller;
    }

    /**
     * @return the persistence provider
     */
    protected final DAOProvider getDAOProvider() {
        return DAOProvider.getInstance(controller);
    }

    protected final <T> T getService(Class<T> clazz) {
        return RemoteServiceRegistry.getService(getController(), clazz);
    }

    public FolderService getFolderService(FolderInfo fi) {
        // A folder-specific service is used when the registry has one. Otherwise the general
        // FolderService is used.
        FolderService fs = RemoteServiceRegistry.getFolderService(getController(), fi);
        if (fs == null)
            fs = getService(FolderService.class);
        return fs;
    }

    /** logger instance */
    private Logger logger;

    /**
     * lazy init of logger instance
     */
    protected final Logger log() {
        // Lazy initialization without a lock. A race only repeats Logger.getLogger, which returns
        // the same logger for the same name.
        if (logger == null) {
            logger = Logger.getLogger(getClass().getName());
        }
        return logger;
    }

    protected final void logFiner(String msg) {
        log().finer(msg);
    }

    protected final void logFiner(Throwable t) {
        log().log(Level.FINER, t.toString(), t);
    }

    protected final void logFine(String msg) {
        log().fine(msg);
    }

    protected final void logFine(Throwable t) {
        log().log(Level.FINE, t.toString(), t);
    }

    protected final void logWarning(String msg) {
        log().warning(msg);
    }

    protected final void logAPI(String formatStr, Object... args) {
        logAPI(Level.FINE, formatStr, args);
    }

    protected final void logAPI(Level level, String formatStr, Object... args) {
        // formatStr follows String.format rules. A stray '%' in it throws.
        log().log(level, String.format(formatStr, args));
    }

    protected final void logWarning(String msg, Throwable e) {
        log().log(Level.WARNING, msg, e);
    }

    protected final void logInfo(String msg) {
        log().info(msg);
    }

    protected final void logInfo(String msg, Object... args) {
        log().info(String.format(msg, args));
    }

    protected final void logSevere(String msg) {
        log().severe(msg);
    }

    protected final void logSevere(Throwable e) {
        log().log(Level.SEVERE, e.toString(), e);
    }

    protected final void logSevere(String msg, Throwable e) {
        log().log(Level.SEVERE, msg, e);
    }

    protected final boolean isSevere() {
        return isLevelLoggable(Level.SEVERE);
    }

    protected final boolean isWarning() {
        return isLevelLoggable(Level.WARNING);
    }

    protected final boolean isInfo() {
        return isLevelLoggable(Level.INFO);
    }

    protected final boolean isFine() {
        return isLevelLoggable(Level.FINE);
    }

    protected final boolean isFiner() {
        return isLevelLoggable(Level.FINER);
    }

    private final boolean isLevelLoggable(Level level) {
        return log().isLoggable(level);
    }

    /**
     * Throws an exception if no account is logged in.
     *
     * @throws NotLoggedInException
     *             if no account is logged in
     * @return the logged in account.
     */
    @Deprecated
    protected final Account requiresLogin() {
        Account acc = getAccount();
        if (acc == null) {
            throw new NotLoggedInException();
        }
        return acc;
    }

    /**
     * Throws an exception if account has no permission
     *
     * @param permission
     * @throws NotLoggedInException
     *             if no account is logged in
     * @return the logged in account.
     */
    protected final Account requiresPermission(Permission permission) {
        // Missing login throws NotLoggedInException, and a missing permission throws the
        // PowerFolder SecurityException.
        Account acc = requiresLogin();
        if (!acc.hasPermission(permission)) {
            throw new de.prinonor.powerfolder.security.SecurityException("Permission denied for "
                    + getAccount().getUsername());
        }
        return acc;
    }

    /**
     * @return see if the currently logged in account has admin permission
     */
    protected final boolean hasServerAdminPermission() {
        Account acc = getAccount();
        return acc != null && acc.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * @return see if the currently logged in account has organization or
     *         server admin permission
     */
    protected final boolean hasOrganizationAdminPermissions() {
        Account acc = getAccount();
        return acc != null && (acc.isAdminOfAnyOrganization() ||
                acc.hasPermission(AdminPermission.INSTANCE));
    }

    protected final boolean isLoggedIn() {
        return Objects.nonNull(getAccount());
    }

    /**
     * @return see if the currently logged in account has organization or
     *         server admin permission
     */
    protected final boolean hasOrganizationAdminPermission() {
        Account acc = getAccount();
        return acc != null && (acc.isAdminOfAnyOrganization() ||
                acc.hasPermission(AdminPermission.INSTANCE));
    }

    /**
     * Throws an exception if account has no admin permission
     *
     * @throws NotLoggedInException
     *             if no account is logged in
     * @return the logged in account.
     */
    @Deprecated
    protected final Account requiredAdminPermission() {
        Account acc = requiresLogin();
        if (!acc.hasPermission(AdminPermission.INSTANCE)) {
            throw new de.prinonor.powerfolder.security.SecurityException("Permission denied for "
                    + getAccount().getUsername());
        }
        return acc;
    }

    /**
     * Throws an exception if account has neither organization nor server
     * admin permission
     *
     * @throws NotLoggedInException
     *             if no account is logged in
     * @return the logged in account.
     */
    @Deprecated
    protected final Account requiredOrganizationAdminPermission() {
        Account acc = requiresLogin();
        if (!acc.isAdminOfAnyOrganization() &&
                !acc.hasPermission(AdminPermission.INSTANCE)) {
            throw new de.prinonor.powerfolder.security.SecurityException("Permission denied for "
                    + getAccount().getUsername());
        }
        return acc;
    }

    /**
     * @return the currently logged in account for the thread.
     */
    protected final Account getAccount() {
        // The account is looked up per thread by WebAuth, so it is valid only while the current
        // request is being handled.
        return WebAuth.getAccount();
    }

    /**
     * @param permission
     * @return true if the account has the permission.
     */
    protected final boolean hasPermission(Permission permission) {
        return getController().getSecurityManager().hasPermission(
                getAccount(), permission);
    }

    /**
     * See if the current logged in user has permission to change the organization of the target account.
     * @param targetAcct the account being updated
     * @param newOrgOID and the target org
     * @return true if has permission
     */
    protected boolean hasPermissionToChangeOrganization(Account targetAcct, String newOrgOID) {
        // If organization remains the same, no change being made, no need to check permission.
        if (StringUtils.isEqual(targetAcct.getOrganizationOID(), newOrgOID)) {
            return true;
        } else {
            // Get current logged in account info
            Account editingAccount = getAccount();
            // Ensure logged in user with org admin can modify target account
            if (targetAcct.isMemberOfOrganization()) {
                // The editor must be an admin of the organization the target leaves. Moving the
                // target into another organization also requires admin rights there, and removing
                // it from every organization requires server admin.
                if (!editingAccount.hasPermission(new OrganizationAdminPermission(targetAcct.getOrganizationOID()))) {
                    return false;
                }
                // If assigning/reassigning to a new org, then the logged in user must be admin in that org too.
                if (newOrgOID != null) {
                    if (!editingAccount.hasPermission(new OrganizationAdminPermission(newOrgOID))) {
                        return false;
                    }
                } else {
                    // Only a server admin can un-assign the account from an org
                    if (!editingAccount.hasPermission(AdminPermission.INSTANCE)) {
                        return false;
                    }
                }
                return true;
            } else {
                // Assigning an account without an org requires admin rights in the target org.
                return editingAccount.hasPermission(new OrganizationAdminPermission(newOrgOID));
            }
        }
    }

    /**
     * @return the folder from the path.
     */
    protected final Folder getFolder(HttpServletRequest request) {
        return WebRequestContext.getInstance(request).getFolder();
    }

    /**
     * @return the folder ID from the path.
     */
    protected final String getFolderID(HttpServletRequest request) {
        return WebRequestContext.getInstance(request).getFolderId();
    }

    /**
     * @return the fileinfo from the path.
     */
    protected final FileInfo getFileInfo(HttpServletRequest request) {
        FileInfo fInfo = WebRequestContext.getInstance(request)
            .getLocalFileInfo();
        if (fInfo == null) {
            return null;
        }

        WebRequestContext ctx = WebRequestContext.getInstance(request);

        // Read access is tried in a fixed order, and the first grant wins: the file's folder, then
        // an enclosing subfolder, then a file link together with the request's access token. If
        // none of them grants access, the method returns null, the same result as when the path
        // names no file.
        boolean allowed = hasPermission(FolderPermission.read(fInfo.getFolderInfo()));

        // Permission may also have been given on an enclosing subfolder
        if (!allowed) {
            Folder folder = ctx.getFolderOrEnclosingSubFolder(true);
            if ((folder != null) && folder.getInfo().isSubFolder()) {
                allowed = hasPermission(FolderPermission.read(folder.getInfo()));
            }
        }

        // Check if file link can be used for folder page.
        FileLink fileLink = ctx.getFileLink();
        if (fileLink != null && !allowed) {
            String accessToken = RequestUtil.getAccessToken(request);
            allowed = fileLink.hasReadPermissions(getController(), fInfo, accessToken);
        }

        return allowed
                ? fInfo
                : null;
    }

    protected String getDirectoryPathFromRequest(HttpServletRequest request) {
        String path = request.getParameter("directory");

        if (StringUtils.isBlank(path)) {
            List<String> pathParts = new LinkedList<>();
            // Each '+' becomes %2b before decoding, so a literal plus in the URI decodes back to
            // '+'.
            String pathString = RequestUtil
                .trimSlashes(VelocityTools.URLDecode(request
                    .getRequestURI()
                    .replaceAll("\\+", "%2b")));
            // The URI needs at least two segments, because the first two nextToken calls do not
            // check first; with fewer, StringTokenizer throws NoSuchElementException. A third
            // segment is skipped too when present. For example, "/a/b/c/d/e.txt" leaves "d/e.txt".
            StringTokenizer nTok = new StringTokenizer(pathString, "/");
            // Skip the leading segments that precede the directory path
            String part = nTok.nextToken();
            part = nTok.nextToken();
            if (nTok.hasMoreTokens()) {
                part = nTok.nextToken();
            }
            // The empty first entry stands for the root, so pathParts is never empty when the file
            // check below runs.
            pathParts.add("");
            if (nTok.hasMoreTokens()) {

                path = "";

                while (nTok.hasMoreTokens()) {
                    part = nTok.nextToken();
                    path += part;
                    pathParts.add(part);
                    if (nTok.hasMoreTokens()) {
                        path += "/";
                    }
                }

                logFine("Path: " + path);
            } else {
                logFine("Path: /");
                path = "";
            }

            FileInfo fInfo = getFileInfo(request);
            try {
                if ((fInfo != null) && fInfo.isFile()
                    && !pathParts.isEmpty())
                {
                    pathParts.remove(pathParts.size() - 1);

                    // When the path names a file, its filename is removed. For example, "d/e.txt"
                    // becomes "d", and a bare "e.txt" becomes "".
                    if (path.endsWith(fInfo.getFilenameOnly())) {
                        int posSlash = path.lastIndexOf('/');
                        if (posSlash >= 0) {
                            // Uses slash. Strip away filename.
                            path = path.substring(0, posSlash);
                        } else {
                            // Only filename
                            path = path
                                .replace(fInfo.getFilenameOnly(), "");
                        }
                    }
                }
            } catch (RuntimeException e) {
                logWarning("Unable to remove last part of path: " + path
                    + ". ", e);
            }
        }
        return path;
    }

    /**
     * @return the folder infos accessible to the given account.
     */
    protected final Collection<FolderInfo> getFolders(Account account,
           boolean mountedOnly, int maxResults) {

        return getFolders(getController(), account, mountedOnly, maxResults);
    }

    public static final Collection<FolderInfo> getFolders(
            Controller controller, Account account, boolean mountedOnly,
            int maxResults) {

        // The TreeSet ordered by FolderInfoIdComparator merges folders that arrive from several
        // sources below, so one folder is listed once. A duplicate add does not grow the set, so
        // it never uses up part of the maxResults cap.
        Set<FolderInfo> folders = new TreeSet<>(FolderInfoIdComparator.INSTANCE);
        // Zero or a negative maxResults means no limit, so every "size < maxResults" check below
        // always passes.
        if (maxResults <= 0) {
            maxResults = Integer.MAX_VALUE;
        }

        // Use persistence layer.
        DAOProvider p = DAOProvider.getInstance(controller);
        // The account's own folders are listed only when strict permissions are off or the
        // account's OS subscription is valid. Otherwise only the admin paths below can add
        // folders.
        if ((!ConfigurationEntry.SECURITY_PERMISSIONS_STRICT.getValueBoolean(controller)) || account.getOSSubscription().isValid()) {
            for (FolderInfo fInfo : account.getFolders()) {
                // With mountedOnly, a folder counts if this server has joined it or if it is
                // mounted in the cloud. All other folders are skipped.
                if(mountedOnly) {
                    boolean folderJoined = controller.getFolderRepository()
                        .hasJoinedFolder(fInfo);
                    if (!folderJoined) {
                        // Folders from cloud count as joined also
                        if (!p.getFolderSettingsDao().isStoredInCloud(fInfo)) {
                            continue;
                        }
                    }
                    if (folders.size() < maxResults) {
                        folders.add(fInfo);
                    }
                }
                else {
                    if (folders.size() < maxResults) {
                        folders.add(fInfo);
                    }
                }
            }
        }

        Boolean adminViewAll = ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.getValueBoolean(controller);
        Boolean orgAdminViewAll = ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS.getValueBoolean(controller);
        // Server admins and organization admins see more than their own folders only when the
        // matching server setting allows it. Each role is checked against its own flag.
        if ((account.hasPermission(AdminPermission.INSTANCE) && adminViewAll) ||
                (account.isAdminOfAnyOrganization() && orgAdminViewAll)) {
            // Also allow folder accessing for admins
            FolderSettingsFilterModel filter;
            if (mountedOnly) {
                filter = FolderSettingsFilterModel.mountedInCloud(maxResults);
            } else {
                filter = FolderSettingsFilterModel.all(maxResults);
            }
            // An organization admin who is not a server admin gets a narrower filter: their own
            // organization, if they belong to one, plus every organization they hold an
            // OrganizationAdminPermission for.
            if (!account.hasPermission(AdminPermission.INSTANCE)
                    && account.isAdminOfAnyOrganization()) {

                if (account.isMemberOfOrganization()) {
                    filter.setMemberOfOrganizationOID(account.getOrganizationOID());
                }
                // Add to the filter any organizationOIDs the account has admin access to.
                for (Permission permission : account.getPermissions()) {
                    if (permission instanceof OrganizationAdminPermission) {
                        filter.addAdminOfOrganizationOIDs(
                                ((OrganizationAdminPermission) permission).getOrganizationOID()
                        );
                    }
                    if (filter.getAdminOfOrganizationOIDs() == null) {
                        // Filter for no admin orgs at all.
                        filter.addAdminOfOrganizationOIDs("");
                    }
                }
            }

            Collection<FolderSettings> settingses
                    = p.getFolderSettingsDao().findByFilter(filter);

            for (FolderSettings settings : settingses) {
                if (folders.size() < maxResults) {
                    folders.add(settings.getFolder());
                }
            }

            // Folders joined on this server are added only when the account can read them, after
            // the persisted settings have already filled part of the cap.
            Collection<Folder> folderCollection = controller
                    .getFolderRepository().getFolders();

            for (Folder folder : folderCollection) {
                if (folders.size() < maxResults && account
                        .hasReadPermissions(folder.getInfo())) {
                    folders.add(folder.getInfo());
                }
            }
        }

        // A server admin without view-all access still gets the server folder, but only if the cap
        // has room left.
        if (!adminViewAll && account.hasPermission(AdminPermission.INSTANCE)
                && folders.size() < maxResults) {
            folders.add(ServerContext.getInstance(controller).getServerFolder().getInfo());
        }

        return folders;
    }

    /**
     * Builds an AccountDetails message from a supplied user
     *
     * @param account
     */
    protected final AccountDetails collectAccountDetails(Account account) {
        // The target account must not be null; the caller must also be logged in.
        Reject.ifNull(account, "Account");
        // Any logged in user may be the caller. The account whose details are collected can be a
        // different one.
        requiresLogin();

        return AccountDetailsCollector.collect(getController(), account);
    }

    /**
     * Sends sucessful status for json connections.
     *
     * @param request
     * @param response
     * @param msg
     * @throws java.io.IOException
     */
    @Deprecated
    protected final void sendSuccess(HttpServletRequest request,
                                           HttpServletResponse response, String msg) throws IOException {
        sendSuccess(request, response, msg, null);
    }

    /**
     * Sends sucessful status for json connections.
     *
     * @param request
     * @param response
     * @param msg
     * @param redirectUrl
     *             the url to redirect to if not json.
     * @throws java.io.IOException
     */
    @Deprecated
    protected final void sendSuccess(HttpServletRequest request,
                                           HttpServletResponse response, String msg, String redirectUrl)
            throws IOException {
        boolean json = RequestUtil.isJsonRequest(request) || RequestUtil.isJsonResponse(response);
        // A message starting with "{" is taken as a complete JSON body and is written as it is,
        // even for non-JSON requests.
        if (msg.startsWith("{")) {
            // full JSON body
            RequestUtil.setJsonResponseHeaders(response);
            response.getWriter().write(msg);
            response.flushBuffer();
        }
        else if (json) {
            // A plain-text message on a JSON request is wrapped as {"message": msg}.
            try {
                sendSuccess(request, response, new JSONObject()
                    .put("message", msg));
            } catch (JSONException e) {
                throw new IOException();
            }
        } else {
            if (StringUtils.isNotBlank(redirectUrl)) {
                // Redirect -------------------------------------------------
                String newLoc;
                // The parameter joins with '&' when the URL already has a query, and with '?'
                // otherwise. Newlines are removed before encoding so the message fits on a single
                // redirect line.
                if (redirectUrl.indexOf('?') >= 0) {
                    newLoc = redirectUrl + "&";
                } else {
                    newLoc = redirectUrl + "?";
                }
                newLoc += "logInfo=";
                response.sendRedirect(newLoc
                    + VelocityTools.URLEncode(msg.replace("\n", "")));
                // ------------------------------------------------------------
            } else {
                String loc = request.getHeader("Referer");
                if (StringUtils.isNotBlank(loc)) {
                    // Remove previous info msg
                    loc = withoutParameter(loc, "logInfo=");
                    // Remove previous error msg
                    loc = withoutParameter(loc, "logError=");
                    // Set new msg if any.
                    if (StringUtils.isNotBlank(msg)) {
                        loc += loc.indexOf('?') >= 0 ? "&" : "?";
                        loc += "logInfo=";
                        loc += VelocityTools.URLEncode(msg.replace("\n", ""));
                    }
                    response.sendRedirect(loc);
                } else {
                    // Emergency redirection
                    StringBuilder htmlBuf = new StringBuilder();
                    htmlBuf.append("<html><head>");
                    htmlBuf
                        .append("<meta http-equiv=\"Refresh\" content=\"5;url=/login\">");
                    htmlBuf.append("<script type='text/javascript'>");
                    htmlBuf
                        .append("setTimeout(function(){ window.location.href = '/login'; }, 4000 );");
                    htmlBuf.append("</script>");
                    htmlBuf.append("</head><body>");
                    htmlBuf.append("<h3>");
                    // The message is escaped because it is placed into HTML markup.
                    htmlBuf.append(escapeHtml(msg));
                    htmlBuf.append("</h3>");
                    htmlBuf
                        .append("<br><a href='/login'>Redirecting to login in 4 seconds...</a>");
                    htmlBuf.append("</body></html>");
                    response.setContentType("text/html");
                    response.getWriter().write(htmlBuf.toString());
                    response.flushBuffer();
                    if (isFine()) {
                        logFine("No referrer found for "
                            + request.getRequestURI() + ". msg: " + msg
                            + " Request: " + RequestUtil.dumpRequest(request));
                    }
                }
            }
        }
    }

    /**
     * Sends sucessful status for json connections.
     *
     * @param request
     * @param response
     * @param jo
     *            the json objet
     * @throws java.io.IOException
     */
    @Deprecated
    protected final void sendSuccess(HttpServletRequest request,
                                           HttpServletResponse response, JSONObject jo) throws IOException {
        RequestUtil.setJsonResponseHeaders(response);
        try {
            jo.write(response.getWriter());
            response.flushBuffer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Sends a message with a given status.
     *
     * @param request
     * @param response
     * @param msg
     * @param statusCode
     * @throws java.io.IOException
     */
    @Deprecated
    protected final void sendMessageWithStatus(HttpServletRequest request, HttpServletResponse response, String msg, int statusCode) throws IOException {
        RequestUtil.setJsonResponseHeaders(response);
        try {
            JSONObject jo = new JSONObject();
            jo.put("message", msg);
            jo.put("statusCode", statusCode);
            jo.write(response.getWriter());
            response.setStatus(statusCode);
            response.flushBuffer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    protected final void sendMessageWithStatus(HttpServletRequest request, HttpServletResponse response, String msg, @NotNull StatusCode statusCode) throws IOException {
        RequestUtil.setJsonResponseHeaders(response);
        try {
            JSONObject jo = new JSONObject();
            jo.put("message", msg);
            jo.put("statusCode", statusCode.getCode());
            jo.put("statusName", statusCode.name());
            jo.write(response.getWriter());
            response.setStatus(statusCode.getCode());
            response.flushBuffer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    protected final void sendMessageWithStatusAndID(HttpServletRequest request, HttpServletResponse response, String msg, String id, @NotNull StatusCode statusCode) throws IOException {
        RequestUtil.setJsonResponseHeaders(response);
        try {
            JSONObject jo = new JSONObject();
            jo.put("message", msg);
            jo.put("id", id);
            jo.put("statusCode", statusCode.getCode());
            jo.put("statusName", statusCode.name());
            jo.write(response.getWriter());
            response.setStatus(statusCode.getCode());
            response.flushBuffer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Sends JSON result set for json connections.
     *
     * @param request
     * @param response
     * @param jo
     * @throws java.io.IOException
     */
    protected final void sendResultSet(HttpServletRequest request,
                                       HttpServletResponse response, JSONObject jo)
            throws IOException {
        JSONArray results = new JSONArray();
        // An empty object is not wrapped, so the array stays empty and the client receives 204
        // rather than [{}].
        if (0 < jo.length()) {
            results.put(jo);
        }
        sendResultSetWithPageable(request, response, results, null);
    }

    /**
     * Sends sucessful status for json connections.
     *
     * @param request
     * @param response
     * @param jArray
     * @throws java.io.IOException
     */
    protected final void sendResultSet(HttpServletRequest request,
            HttpServletResponse response, JSONArray jArray) throws IOException {
        sendResultSetWithPageable(request, response, jArray, null);
    }

    /**
     * Sends json result set with optional pageable information for json
     * connections. An empty array results in status 204 (no content).
     *
     * @param request
     * @param response
     * @param jArray
     * @param paginator
     *            may be null
     * @throws java.io.IOException
     */
    public static final void sendResultSetWithPageable(HttpServletRequest request,
            HttpServletResponse response, JSONArray jArray,
            Paginator paginator) throws IOException {

        RequestUtil.setJsonResponseHeaders(response);

        // An empty array produces status 204 and no body. Otherwise the shape is
        // {"ResultSet":{"Result":[...]}}, with "Pageable" inside ResultSet only when a paginator
        // is given.
        if (0 < jArray.length()) {
            try {
                JSONObject json = new JSONObject();

                JSONObject resultSet = new JSONObject();
                resultSet.put("Result", jArray);
                json.put("ResultSet", resultSet);
                if (null != paginator) {
                    resultSet.put("Pageable", paginator.toJson());
                }

                json.write(response.getWriter());
                response.flushBuffer();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            response.flushBuffer();
        }
    }

    /**
     * Sends json result set with pageable information (curPage, maxPages,
     * pageSize and totalSize) for json connections. An empty array results in
     * status 204 (no content).
     *
     * @param request
     * @param response
     * @param jArray
     * @throws java.io.IOException
     */
    public static final void sendResultSetWithPageable(HttpServletRequest request,
            HttpServletResponse response, JSONArray jArray, int curPage,
            int maxPage, int pageSize, int totalSize) throws IOException {

        RequestUtil.setJsonResponseHeaders(response);

        if (0 < jArray.length()) {
            try {
                JSONObject json = new JSONObject();

                JSONObject resultSet = new JSONObject();
                resultSet.put("Result", jArray);
                json.put("ResultSet", resultSet);

                // The keys here match the other overload's documented fields. Note that maxPage is
                // written as "maxPages".
                JSONObject pageable = new JSONObject();
                pageable.put("curPage", curPage);
                pageable.put("maxPages", maxPage);
                pageable.put("pageSize", pageSize);
                pageable.put("totalSize", totalSize);
                resultSet.put("Pageable", pageable);

                json.write(response.getWriter());
                response.flushBuffer();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            response.flushBuffer();
        }
    }

    /**
     * Sends a JSONObject with the given status for json connections.
     * The JSONObject may be null, in which case only the status is sent.
     *
     * @param request
     * @param response
     * @param json
     * @throws java.io.IOException
     */
    protected final void sendJSONObject(HttpServletRequest request,
          HttpServletResponse response, @Nullable JSONObject json, int status) throws IOException {
    
        RequestUtil.setJsonResponseHeaders(response);
        // The status is set before the body is written. Once the body reaches the client the
        // response is committed, and a later status change has no effect.
        response.setStatus(status);
        try {
            // A null object sends only the headers and the status, with no body.
            if (null!=json)
                json.write(response.getWriter());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        response.flushBuffer();
    }

    /**
     * Sends sucessful status with a JSONObject for json connections.
     *
     * @param request
     * @param response
     * @param json
     * @throws java.io.IOException
     */
    protected final void sendJSONObject(HttpServletRequest request,
          HttpServletResponse response, JSONObject json) throws IOException {
        sendJSONObject(request, response, json, StatusCode.OK.getCode());
    }

    protected final void notFound(HttpServletRequest request,
                                  HttpServletResponse response, String msg) throws IOException {
        // Script tags are removed from the message before it is echoed back in the 404 body.
        msg = AntiXSS.removeScriptTags(msg);
        sendMessageWithStatus(request, response, msg, StatusCode.NOT_FOUND);
    }

    /**
     * Sends error response for json connections.
     *
     * @param request
     * @param response
     * @param msg
     * @throws java.io.IOException
     */
    @Deprecated
    protected final void sendError(HttpServletRequest request,
                                         HttpServletResponse response, String msg) throws IOException {
        // Defaults to 400 Bad Request.
        sendError(request, response, msg, HttpServletResponse.SC_BAD_REQUEST);
    }

    /**
     * Sends error response for json connections.
     *
     * @param request
     * @param response
     * @param msg
     * @throws java.io.IOException
     */
    @Deprecated
    protected final void sendError(HttpServletRequest request,
                                         HttpServletResponse response, String msg, int status) throws IOException {
        boolean json = RequestUtil.isJsonRequest(request) || RequestUtil.isJsonResponse(response);
        // A body that starts with "{" goes to the container's sendError as the message, and is
        // also stored as the "errorMessage" request attribute.
        if (msg.startsWith("{")) {
            // full JSON body
            RequestUtil.setJsonResponseHeaders(response);
            request.setAttribute("errorMessage", msg);
            response.sendError(status, msg);
        }
        else if (json) {
            try {
                sendError(request, response, status, new JSONObject().put(
                    "error", msg), msg);
            } catch (JSONException e) {
                throw new IOException();
            }
        } else {
            // A non-JSON error goes back to the Referer with a logError parameter, after clearing
            // earlier logInfo and logError parameters in the same way as sendSuccess.
            String loc = request.getHeader("Referer");
            if (StringUtils.isNotBlank(loc)) {
                // Remove previous info msg
                loc = withoutParameter(loc, "logInfo=");
                // Remove previous error msg
                loc = withoutParameter(loc, "logError=");
                // Set new msg if any.
                if (StringUtils.isNotBlank(msg)) {
                    loc += loc.indexOf('?') >= 0 ? "&" : "?";
                    loc += "logError=";
                    loc += VelocityTools.URLEncode(msg.replace("\n", ""));
                }
                response.sendRedirect(loc);
            } else {
                // Emergency redirection
                StringBuilder htmlBuf = new StringBuilder();
                htmlBuf.append("<html><head>");
                htmlBuf
                    .append("<meta http-equiv=\"Refresh\" content=\"5;url=/login\">");
                htmlBuf.append("<script type='text/javascript'>");
                htmlBuf
                    .append("setTimeout(function(){ window.location.href = '/login'; }, 4000 );");
                htmlBuf.append("</script>");
                htmlBuf.append("</head><body>");
                htmlBuf.append("<h3>");
                htmlBuf.append("Error: ");
                htmlBuf.append(escapeHtml(msg));
                htmlBuf.append("</h3>");
                htmlBuf
                    .append("<br><a href='/login'>Redirecting to login in 4 seconds...</a>");
                htmlBuf.append("</body></html>");

                // Unlike the success page, the emergency error page keeps the error status.
                response.setStatus(status);
                response.setContentType("text/html");
                response.getWriter().write(htmlBuf.toString());
                response.flushBuffer();
                if (isFine()) {
                    logFine("No referrer found for "
                        + request.getRequestURI() + ". msg: " + msg
                        + " Request: " + RequestUtil.dumpRequest(request));
                }
            }

        }
    }

    /**
     * Sends error response for json connections.
     *
     * @param request
     * @param response
     * @param jo
     * @throws java.io.IOException
     */
    @Deprecated
    protected final void sendError(HttpServletRequest request,
                                         HttpServletResponse response, int status, JSONObject jo, String msg)
            throws IOException {
        RequestUtil.setJsonResponseHeaders(response);
        // The JSON object is stored as the "errorMessage" request attribute, and sendError then
        // hands the response to the container's error handling. A blank msg sends only the status.
        request.setAttribute("errorMessage", jo);

        if (StringUtils.isNotBlank(msg)) {
            response.sendError(status, msg);
        } else {
            response.sendError(status);
        }
    }

    /**
     * The first part of an URI is replaced with a supplied path
     *
     * @param request
     *            the Request
     * @param path
     *            the replacement path
     * @return An URI with the first part of the request URI (after context
     *         path) replace by a suplied path.
     */
    protected final String changeURIStart(HttpServletRequest request,
        String path)
    {
        return RequestUtil.replaceFirstPathSegment(request, path);
    }

    /**
     * Builds full url.
     *
     * @param path
     */
    protected final String getURL(String path) {
        return WebUrls.buildUrl(getController(), path);
    }

    protected final String t(HttpServletRequest request, String key) {
        return getTranslator(request).get(key);
    }

    protected final String t(HttpServletRequest request, String key, String... args) {
        return getTranslator(request).get(key, args);

    }

    protected final Translator getTranslator(HttpServletRequest request) {
        // Translations use the server's default locale together with the request and the current
        // account, which may be null.
        return Translator.findOrCreate(request, ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), this.getAccount());
    }

    private static String escapeHtml(String text) {
        // Null becomes "". Only &, <, >, " and ' are replaced. For example, "a<b" becomes
        // "a&lt;b".
        if (text == null) {
            return "";
        }
        StringBuilder buf = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * @return the URL without the parameter that starts with name (e.g. "logInfo=") and the '?'
     *         or '&' before it. If it is the first of several parameters ("/x?logInfo=a&b=1"),
     *         the '?' stays and the next parameter's '&' goes: "/x?b=1".
     */
    private static String withoutParameter(String loc, String name) {
        int pos = loc.indexOf(name);
        if (pos <= 0) {
            return loc;
        }
        int locAmp = loc.indexOf('&', pos + 1);
        if (locAmp >= 0 && loc.charAt(pos - 1) == '?') {
            return loc.substring(0, pos) + loc.substring(locAmp + 1);
        }
        if (locAmp < 0) {
            locAmp = loc.length();
        }
        return loc.substring(0, pos - 1) + loc.substring(locAmp);
    }
}
