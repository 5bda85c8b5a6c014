/*
 * Authenticates browser, app and Shibboleth login requests and ends each one in a redirect, a JSON
 * answer, an error status or the rendered login page. doPost delegates to doGet, which runs
 * processLogin. processLogin tries its handlers in a fixed order, and a handler returns true once
 * it has written the response; a handler that fails may leave an error status, which the login
 * page later shows as statusCode. Every successful route ends in completeLoginAs, which resets the
 * HTTP session, stores the user and a fresh CSRF token in AuthFilter.* session attributes, and
 * then answers JSON clients directly or redirects browsers. Tokens flow both ways:
 * handleTokenLogin accepts them from parameters, a header or a cookie, and new ones are requested
 * from SecurityService while the account is bound through WebAuth. The session attributes and the
 * lastUsername and token cookies are the state shared between requests.
 */
package de.prinonor.powerfolder.server.web.security;

import com.gdssecurity.utils.AntiXSS;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ActivityService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountExpiredException;
import de.prinonor.powerfolder.security.AccountNotActiveException;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.billing.CustomerDao;
import de.prinonor.powerfolder.server.billing.InvoiceDao;
import de.prinonor.powerfolder.server.stripe.util.StripeUtils;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.federation.LdapDirectory;
import de.prinonor.powerfolder.server.accounts.AccountTransactions;
import de.prinonor.powerfolder.server.accounts.ServerSecurityManager;
import de.prinonor.powerfolder.server.ldap.AuthType;
import de.prinonor.powerfolder.server.ldap.LdapClient;
import de.prinonor.powerfolder.server.ldap.ShibbolethAuthenticator;
import de.prinonor.powerfolder.server.servlet.AccountDetailsCollector;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.web.settings.AuthMessagesSaver;
import de.prinonor.powerfolder.server.web.core.BaseWebServlet;
import de.prinonor.powerfolder.server.web.core.WebServer;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.server.web.mfa.TotpUtil;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Login servlet.
 */
public class LoginServlet extends BaseWebServlet {
    /**
     * Cookie holding the last login name. completeLoginAs writes it for ten days, and
     * getLoginUsername reads it to prefill the form and to decide federated redirects when no
     * Username parameter is sent.
     */
    private static final String LAST_USERNAME_COOKIE = "lastUsername";

    /**
     * Cookie carrying a keep-logged-in token. completeLoginAs sets it, handleTokenLogin reads it
     * as its last token source, and invalidateMismatchedSession expires it with max age 0.
     */
    public static final String TOKEN_COOKIE = "token";

    private static final String LOGIN_TEMPLATE =
            "web-resources/templates/picasso/pages/extern/login.vm";
    /**
     * Request parameter naming the user an admin wants to log in as. Its mere presence also stops
     * isLoginMethodAllowed from federating the request.
     */
    private static final String LOGIN_AS_PARAM = "loginAs";
    /**
     * Parameter that asks handleBackToAdmin to leave a login-as session and restore the admin
     * stored in the session.
     */
    private static final String BACK_TO_ADMIN_PARAM = "backToAdmin";
    /**
     * Relative admin landing path. It is resolved locally through getURL or, for accounts homed
     * elsewhere, through ServerInfo.getURL of their server.
     */
    private static final String ADMIN_DASHBOARD_PATH = "admin/dashboard";

    public LoginServlet(Controller controller) {
        super(controller);
    }

    /**
     * Form posts and plain GETs take the same path, so parameters sent either way are handled
     * identically.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws IOException
    {
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // Start time for logLoginRequest. The finally block below writes the diagnostic line even
        // when a handler throws IOException.
        long loginStartNanos = System.nanoTime();
        try {
            processLogin(request, response);
        } finally {
            logLoginRequest(request, response, loginStartNanos);
        }
    }

    private void processLogin(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // Throttling comes before every check, so each attempt passes through it, including
        // attempts rejected by a later step.
        RequestUtil.throttleRequest(request);

        if (!checkBrowserSupport(request, response)) {
            return;
        }

        if (!checkAppVersion(request, response)) {
            return;
        }

        // Runs before any login route. A request naming a different Username than the signed-in
        // account drops that session instead of reusing it, and the login page is already sent
        // when this returns true.
        if (invalidateMismatchedSession(request, response)) {
            // Session mismatch, login page sent
            return;
        }

        // Federation runs before login-as and token login. A username whose directory entry points
        // at a federated service is therefore sent there before any local authentication is tried.
        if (isFederationLoginEnabled() && handleFederatedLogin(request, response)) {
            return;
        }

        // Login-as and back-to-admin act on the current session's account, so they run before
        // token or password login could replace that account.
        if (handleLoginAs(request, response)) {
            return;
        }

        if (handleBackToAdmin(request, response)) {
            return;
        }

        // Second leg of a Shibboleth browser or app login. redirectWithToken sends the client back
        // to the same URI with a Token parameter, and that request only gets a plain success text
        // here; it is not logged in again by handleTokenLogin.
        if (isShibbolethBrowserRequest(request) && hasTokenParam(request)) {
            writeLoginSuccess(response);
            return;
        }

        if (handleTokenLogin(request, response)) {
            return;
        }

        // With Shibboleth enabled and no Username parameter, this step returns true (login or
        // login page) except after a failed Shibboleth authentication. The password step is
        // therefore reached mainly by requests carrying Username.
        if (handleShibbolethLogin(request, response)) {
            return;
        }

        // Returns true only after a completed login. Every refusal returns false, so the login
        // page below renders with the status the refusal set.
        if (handlePasswordLogin(request, response)) {
            return;
        }

        // If all else fails, send user to login page again
        showLoginPage(request, response);
    }

    /**
     * Writes one diagnostic line per login attempt: who, from where, outcome.
     */
    private void logLoginRequest(HttpServletRequest request,
        HttpServletResponse response, long startedNanos)
    {
        // Elapsed time in milliseconds. For example, a request taking 250,000,000 ns is logged as
        // 250ms.
        long elapsed = (System.nanoTime() - startedNanos) / 1_000_000L;
        // Reflects whatever the handlers set; a response no handler touched reports 200.
        int status = response.getStatus();
        // 3xx successful logins still count as not failed
        boolean failed = status >= 400;
        // Only the Username form parameter is logged. Token, Shibboleth and login-as requests get
        // no user part in the line.
        String username = request.getParameter("Username");
        String user = username != null && !username.trim().isEmpty()
            ? " user='" + username.trim() + "'" : "";
        String from = request.getRemoteAddr();
        // A failed login is logged by its own step already, so this stays at FINE.
        if (failed) {
            logFine("Login request from " + from + user + " FAILED with status "
                + status + " in " + elapsed + "ms (the rejecting step logged "
                + "the reason just above).");
        } else {
            logFine("Login request from " + from + user + " handled in "
                + elapsed + "ms (status " + status + ").");
        }
    }

    private void writeLoginSuccess(HttpServletResponse response)
        throws IOException
    {
        // Body for the second leg of a Shibboleth browser, Android or iOS login. The token has
        // already travelled in the redirect URL, so nothing but this text is needed.
        response.getWriter().println(
            "Login successful. You may close this browser window now.");
    }

    /**
     * For New Android app. Check version.
     */
    private boolean checkAppVersion(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // Only the Android app is checked. Other requests, an unset minimum and an undetectable
        // app version all pass.
        if (!RequestUtil.isAndroidApp(request)) {
            return true;
        }

        if (!ConfigurationEntry.NET_VERSION_MINIMUM.hasNonBlankValue(getController())) {
            return true;
        }

        String minVersion = ConfigurationEntry.NET_VERSION_MINIMUM
            .getValue(getController());

        String remoteVersion = RequestUtil.getAppVersion(request);
        if (remoteVersion == null) {
            // Version not detected. This is not the Android app.
            return true;
        }

        // A blank but non-null version also passes. A true result of
        // Util.compareVersions(minVersion, remoteVersion) counts as too old and is answered with
        // 412 and the required minimum in the message.
        if (StringUtils.isNotBlank(remoteVersion)
            && Util.compareVersions(minVersion, remoteVersion))
        {
            response.sendError(
                HttpServletResponse.SC_PRECONDITION_FAILED,
                "Version of App too old. Minimum required version: "
                    + minVersion);
            if (isFine()) {
                logFine(request.getRemoteAddr()
                    + ": Closing connection to Android App. Version too old. "
                    + "Required version: " + minVersion
                    + ", remote version: " + remoteVersion);
            }
            return false;
        }
        return true;
    }

    /**
     * Plain login without a login-as origin. Passing null means no AuthFilter.loginAsAdmin marker
     * is written to the session.
     */
    private void completeLogin(HttpServletRequest request,
        HttpServletResponse response, Account account, boolean keepLoggedIn,
        String info) throws IOException
    {
        completeLoginAs(request, response, account, keepLoggedIn, info, null);
    }

    /**
     * Usual login done by account.
     *
     * @param request
     * @param response
     * @param account
     * @param keepLoggedIn
     * @param info
     * @param originalAdminAccount original account of admin login as
     * @throws IOException
     */
    private void completeLoginAs(HttpServletRequest request,
        HttpServletResponse response, Account account, boolean keepLoggedIn,
        String info, AccountInfo originalAdminAccount) throws IOException
    {
        // Every caller has already authenticated the account. A null account fails here through
        // Reject instead of producing an authenticated session without a user.
        Reject.ifNull(account, "Illegal login, user not authenticated");

        // Creates the session if the request had none, so the session attributes written below
        // always have a place to go.
        HttpSession session = request.getSession(true);

        if (session != null) {
            // Clear lingering session attributes; on a cluster wait for the
            // removal to propagate.
            List names = Collections.list(session.getAttributeNames());
            boolean dirty = RequestUtil.clearSessionAttributes(session) > 0;
            // More than one known cluster server counts as clustered, and only then is the wait
            // below needed.
            boolean clusteredSession =
                ServerContext.getInstance(getController()).getClusterManager()
                    .getServers().size() > 1;
            if (dirty) {
                logInfo("Post-login session cleanup for "
                    + account.getUsername() + " from "
                    + request.getRemoteAddr()
                    + " cleared " + names.size()
                    + " lingering attribute(s): " + names
                    + (clusteredSession
                    ? " - clustered, so waiting 5s for cache propagation "
                    + "(this is the slow login; clean these up before "
                    + "authSuccess to avoid it)."
                    : "."));
            }
            // Blocks this request for 5000 ms only when attributes were actually cleared on a
            // clustered install. A single server or an already empty session logs in without
            // delay, and an interrupt simply ends the wait early.
            if (dirty && clusteredSession) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    // ignore
                }
            }
        }
        if (isFine()) {
            logFine("User login: " + account + " from "
                + request.getRemoteAddr() + " session id: " + session.getId()
                + " mobile? " + RequestUtil.isMobileBrowser(request) + " "
                + (info != null ? info : ""));
        }

        // Example: the header "de-DE,de;q=0.9" gives the first entry "de-DE", which is cut at the
        // hyphen to "de". An unsupported result falls back to "en". The value is stored on the
        // account, so later logins skip this detection.
        if (StringUtils.isBlank(account.getLanguage())) {
            // Detect language from browser
            String langHeader = request.getHeader("Accept-Language");
            if (langHeader != null) {
                String lang = langHeader.split(",")[0];
                if (lang != null && lang.contains("-")) {
                    lang = lang.substring(0, lang.indexOf("-"));
                }
                if (!Translator.isSupported(lang)) {
                    lang = "en";
                }
                account.setLanguage(lang);
                logFine(account
                    + ": Detected language (" + lang + ") from browser");
                getDAOProvider().getAccountDAO().store(account);
            }
        }
        // Schedule a statistic calculation for folders without counted files.
        for (FolderInfo folderInfo : account.getFolders()) {
            // Folders not loaded on this server (getFolder returns null) are skipped. Folders
            // whose statistic still shows zero files get a calculation scheduled so that counts
            // are available after login.
            Folder folder = folderInfo.getFolder(getController());
            if (folder != null
                && folder.getStatistic().getTotalFilesCount() == 0)
            {
                folder.getStatistic().scheduleCalculate();
            }
        }
        // A new CSRF token for every login. The JSON answer returns it, and handleBackToAdmin
        // compares submitted tokens against this session value.
        String csrfToken = IdGenerator.makeId();
        session.setAttribute("AuthFilter.CSRFToken", csrfToken);
        // These AuthFilter.* attributes mark the session as logged in. loginAsAdmin is written
        // only for login-as sessions and is the marker that handleBackToAdmin later requires.
        session.setAttribute("AuthFilter.authenticated", Boolean.TRUE);
        session.setAttribute("AuthFilter.user", account.createInfo());
        if (originalAdminAccount != null) {
            session.setAttribute("AuthFilter.loginAsAdmin", originalAdminAccount);
        }
        // Handed off to background IO. A failure there is only logged and does not affect this
        // login.
        warmUpActivityCache(account);

        // remember user and redirect to main page
        try {
            // The account is bound through WebAuth for the rest of this method so that the service
            // calls below, such as token requests, run with it set. The finally block clears the
            // binding, so the session attributes above carry the login forward, not WebAuth.
            WebAuth.clearAccount();
            WebAuth.setSessionAccount(account, request);
            // Resolve skin for this account and save the user's skin cookie.
            final String skin = skinManager.getSkinForAccount(account);
            // The account's own skin wins. A blank result falls back to the default skin, so a
            // skin cookie is always written.
            if (StringUtils.isNotBlank(skin)) {
                skinManager.setSkinCookie(response, skin);
            } else {
                skinManager.setSkinCookie(response, skinManager.getDefaultSkin());
            }

            String requestURI = request.getRequestURI();
            // The Shibboleth desktop client path is answered with JSON like app requests, even
            // when the request does not ask for JSON.
            boolean shibbolethLogin =
                requestURI.contains("/login/shibboleth/client");

            if (RequestUtil.isJsonRequest(request) || shibbolethLogin) {

                RequestUtil.setJsonResponseHeaders(response);
                try {
                    JSONWriter w = new JSONWriter(response.getWriter());
                    w.object();
                    // The JSON answer carries the session id, the home server's web URL when set,
                    // the account data, the CSRF token and, when available, a login token.
                    w.key("jsessionid").value(session.getId());
                    if (account.getServer() != null
                            && StringUtils.isNotBlank(account.getServer().getWebUrl())) {
                        w.key("serverURL").value(account.getServer().getWebUrl());
                    }
                    w.key("version").value("28.1.102");
                    w.key("account").object();
                    w.key("ID").value(account.getOID());
                    w.key("username").value(account.getUsername());
                    w.key("displayName").value(account.getDisplayName());
                    AccountDetails aDetails = AccountDetailsCollector.collect(getController(), account);
                    w.key("agreeToS").value(aDetails.needsToAgreeToS());
                    w.key("CSRFToken").value(csrfToken);
                    try {
                        // Token choice: keepLoggedIn always gets a new token. Otherwise the token
                        // that authenticated this request, stored as a request attribute by
                        // handleTokenLogin, is echoed back, and if none exists a new one is
                        // requested. A failure here is only logged and the JSON simply lacks the
                        // token key.
                        String token = null;
                        if (keepLoggedIn) {
                            // generate only if keepLoggedIn is requested.
                            token = getService(SecurityService.class)
                                    .requestToken();
                        } else {
                            token = (String) request.getAttribute("Token");
                        }
                        if (StringUtils.isBlank(token)) {
                            // generate token for app login
                            token = getService(SecurityService.class)
                                    .requestToken();
                        }
                        if (StringUtils.isNotBlank(token)) {
                            w.key("token").value(token);
                        }
                    } catch (Exception e) {
                        logWarning("Exception while generating token login for " + account.getUsername() + ". " + e);
                    }
                    w.endObject(); // account
                    if (shibbolethLogin) {
                        ShibbolethAuthenticator shibboletHandler = new ShibbolethAuthenticator(getController());
                        w.key("shibboleth").object();
                        w.key("sessionID").value(shibboletHandler.getSessionIdAttribute(request));
                        w.key("persistentID").value(shibboletHandler.getPersistentIdAttribute(request));
                        w.key("eppn").value(shibboletHandler.getUsernameAttribute(request));
                        w.key("email").value(shibboletHandler.getMailAttribute(request));
                        // For an account whose stored password starts with the SHIBBOLETH-TOKEN:
                        // prefix, the rest of that value is sent to the client as its token. For
                        // example, "SHIBBOLETH-TOKEN:abc" sends "abc".
                        if (account.getPassword() != null && account.getPassword().startsWith("SHIBBOLETH-TOKEN:")) {
                            w.key("username").value(account.getUsername());
                            String token = account.getPassword().replace("SHIBBOLETH-TOKEN:", "");
                            // send token to client
                            w.key("token").value(token);
                        }
                        w.endObject();  // shibboleth
                    }
                    // Closes the top-level object. After this point only the device update
                    // follows; nothing more is written.
                    w.endObject();

                    // Update the connect time of the logging in device
                    String deviceID = request.getParameter("nodeID");
                    if (StringUtils.isBlank(deviceID)) {
                        // Shibboleth client login: device id is the last path segment
                        if (shibbolethLogin) {
                            int beginIndex = requestURI.lastIndexOf('/');
                            if (beginIndex > 0
                                    && beginIndex < requestURI.length()) {
                                deviceID = VelocityTools
                                        .URLDecode(requestURI.substring(beginIndex + 1));
                            }
                        }
                    }
                    recordDeviceConnect(account, deviceID);
                } catch (JSONException e) {
                    // JSON write errors reach the servlet container as IOException.
                    throw new IOException(e);
                }
                // JSON clients get no cookies and no redirect. Everything below applies to browser
                // logins only.
                return;
            }

            // Value for the lastUsername cookie. Usually this is the username. When usernames must
            // be e-mail addresses but this LDAP account's username is not one, the first profile
            // e-mail is stored instead, so the prefill matches what the user has to type.
            String userEmail = account.getUsername();
            if (!MailService.isValidEmail(userEmail) &&
                ConfigurationEntry.SERVER_USERNAME_IS_EMAIL.getValueBoolean(getController()) &&
                account.getEmails().size() > 0 && account.authByLDAP()) {
                    // e.g. LDAP users without email as username (gathere email from profile)
                    userEmail = account.getEmails().get(0);
            }

            Cookie cAccount = RequestUtil.createCookie(
                getController(), LAST_USERNAME_COOKIE, userEmail);
            cAccount.setMaxAge(864000); // 10 Days
            response.addCookie(cAccount);

            // Target after login: the request parameter first, then the value saved in the
            // session. The session copy is removed in both cases, so it is used at most once.
            String originalURI = request.getParameter("originalURI");
            // first, check if we have one in the request
            if (StringUtils.isBlank(originalURI)) {
                // if not, maybe in the session
                originalURI = (String) session.getAttribute("originalURI");
            }
            session.removeAttribute("originalURI");

            if (StringUtils.isNotBlank(originalURI)) {
                // URI from foreign server?
                try {
                    // An absolute URI is reduced to its path so the redirect stays on this server.
                    // For example, a target with some host and "/files/x?y=1" becomes "/files/x",
                    // which drops both host and query. A value URI.create cannot parse is
                    // discarded.
                    URI uri = URI.create(originalURI);
                    if (uri.isAbsolute()) {
                        // Use only the path of absolute URIs
                        originalURI = uri.getPath();
                    }
                } catch (IllegalArgumentException e) {
                    logFine("Ignoring invalid originalURI: " + originalURI);
                    originalURI = null;
                }
            }

            // A new token is issued. When the target came in the request as an absolute URI (a
            // client or Shibboleth browser start), the token is appended to it as a query
            // parameter: "/files" becomes "/files?Token=…" and "/files?a=1" becomes
            // "/files?a=1&Token=…". Otherwise it goes into the token cookie with the app or web
            // lifetime from configuration.
            if (keepLoggedIn) {
                String token = getService(SecurityService.class).requestToken();
                if (StringUtils.isNotBlank(token)) {
                    // if client/desktop start, on shibboleth browser login,
                    // pass token
                    if (originalURI != null
                        && request.getParameter("originalURI") != null
                        && URI.create(request.getParameter("originalURI"))
                            .isAbsolute())
                    {
                        originalURI += (originalURI.contains("?") ? "&" : "?");
                        originalURI += "Token=" + token;

                    } else {
                        Cookie cToken = RequestUtil.createCookie(
                            getController(), TOKEN_COOKIE, token);
                        int age = 0;
                        if (RequestUtil.isAndroidApp(request)) {
                            age = ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS
                                    .getValueInt(getController());
                        } else {
                            age = ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS
                                    .getValueInt(getController());
                        }
                        cToken.setMaxAge(age);
                        response.addCookie(cToken);
                        logFine("Keep logged in for " + account.getUsername());
                    }
                }
            }

            // Log pages are never restored as landing pages, even when the original request
            // targeted them.
            if (originalURI != null
                    && (originalURI.contains("logdashboard")
                    || originalURI.contains("admin/log"))) {
                // Do not rewind to log pages.
                originalURI = null;
            }

            String indexURI = ConfigurationServerEntry.WEB_INDEX_URI.getValue(getController());

            // Due invoices take precedence over every other redirect, including the redirect to
            // another cluster server.
            if (redirectIfInvoicesDue(account, response)) {
                return;
            }

            // The account is homed on a cluster server whose web URL differs from this one, so the
            // browser is sent there with the target path, the dashboard or the index URI. If that
            // server has no web URL, the problem is only logged and the login continues on this
            // server.
            if (account.getServer() != null && !Objects.equals(
                    getService(ClusterService.class).getServerInfo().getWebUrl(),
                    account.getServer().getWebUrl())) {
                if (StringUtils.isNotBlank(account.getServer().getWebUrl())) {
                    ServerInfo server = account.getServer();
                    String redirectURL;
                    if (StringUtils.isNotBlank(originalURI)) {
                        if (originalURI.startsWith("http")) {
                            // absolute already in
                            redirectURL = originalURI;
                        } else {
                            redirectURL = server.getURL(originalURI);
                        }
                    } else if (showDashboard(account)) {
                        redirectURL = server.getURL(ADMIN_DASHBOARD_PATH);
                    } else {
                        redirectURL = server.getURL(indexURI);
                    }
                    logFine("Redirecting web login for " + account + " to server "
                        + account.getServer().getName() + ": " + redirectURL);
                    response.sendRedirect(redirectURL);
                    return;
                }
                logSevere("Unable to redirect user ("
                    + account.getUsername()
                    + ") to correct server: " + account.getServer());
            }

            if (StringUtils.isNotBlank(originalURI)) {
                logFine("Redirecting to original requestURI: " + originalURI);
            }
            // A target of "/" counts as no target and falls through to the landing choice below.
            if (StringUtils.isNotEmpty(originalURI) && !"/".equals(originalURI))
            {
                // && binds tighter than ||. The raw target is therefore passed to getURL for
                // Shibboleth logins whose target has no leading slash, and for any target
                // containing "oauth".
                if (request.getRequestURI().contains("/login/shibboleth")
                    && !originalURI.startsWith("/")
                    || originalURI.contains("oauth"))
                {
                    response.sendRedirect(getURL(originalURI));
                } else {
                    URI uri = URI.create(originalURI);
                    // A NAS web client link, meaning an absolute http target containing the
                    // configured client port, is followed as is, but only when the WDNAS client
                    // flag is on and the port is not 0.
                    if (uri.isAbsolute() && originalURI.startsWith("http") &&
                        ConfigurationEntry.WDNAS_CLIENT.getValueBoolean(getController()) &&
                        ConfigurationEntry.WEB_CLIENT_PORT.getValueInt(getController()) != 0 &&
                        originalURI.contains(ConfigurationEntry.WEB_CLIENT_PORT.getValue(getController()))) {
                       // client link of nas web client
                       response.sendRedirect(originalURI);
                    } else {
                        // Everything else is URL-encoded, and then ?, = and & are restored so that
                        // query parameters keep working. For example, "x?a=1&b=2" keeps its
                        // separators.
                        response.sendRedirect(getURL(VelocityTools.URLEncode(originalURI)
                                .replace("%3F", "?")
                                .replace("%3D", "=")
                                .replace("%26", "&")
                        ));
                    }
                }
            } else {
                // Landing choice when there is no target: the storage warning at 90 percent use or
                // more comes first, then the MFA reminder for admins without a token, then the
                // dashboard, and otherwise /files.
                if (isNearStorageLimit(account)) {
                    response.sendRedirect(getURL("/myaccount?storageWarning=true"));
                } else if (needsMfaSetup(account)) {
                    // MFA enabled but admin has no 2FA token configured yet -
                    // remind them on the dashboard.
                    response.sendRedirect(getURL(ADMIN_DASHBOARD_PATH + "?adminMFAWarning=true"));
                } else if (showDashboard(account)) {
                    response.sendRedirect(getURL(ADMIN_DASHBOARD_PATH));
                } else {
                    response.sendRedirect(getURL("/files"));
                }
            }
        } finally {
            // logout here, not clean session!
            WebAuth.clearAccount();
        }
    }

    /**
     * Applies only to accounts that may create organizations, when ORGANIZATION_ADMIN_RESTRICT is
     * set and the account is not a server admin. Stripe must be enabled, both DAOs present and a
     * customer record exist. Any due invoice redirects to the account page and returns true so
     * completeLoginAs stops. Any exception is logged and reported as false, so billing problems do
     * not block the login, which is already recorded in the session by then.
     */
    private boolean redirectIfInvoicesDue(Account account,
        HttpServletResponse response)
    {
        try {
            boolean proAdmin =
                account.hasPermission(OrganizationCreatePermission.INSTANCE);
            boolean restrict = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT
                    .getValueBoolean(getController());
            boolean isAdmin = account.hasPermission(AdminPermission.INSTANCE);
            boolean relevant = proAdmin && restrict && !isAdmin;
            if (!relevant) {
                return false;
            }
            if (!StripeUtils.isEnabled(getController())) {
                return false;
            }
            InvoiceDao invoiceDao = getDAOProvider().getInvoiceDao();
            if (invoiceDao == null) {
                return false;
            }
            CustomerDao customerDao = getDAOProvider().getCustomerDao();
            if (customerDao == null || !customerDao.hasCustomer(account)) {
                return false;
            }

            final int FORCE_COLLECTION_DAYS = 0;
            List dueInvoices = invoiceDao.findDueInvoices(
                customerDao.getCustomer(account).getId(), FORCE_COLLECTION_DAYS);
            // An empty result lets the normal landing redirect proceed.
            if (dueInvoices.isEmpty()) {
                logFine("No due invoices found for " + account.getUsername());
                return false;
            }
            logInfo(account + " has " + dueInvoices.size() + " past due invoice(s).");

            response.sendRedirect("/myaccount?invoicesDue=true");

            return true;
        } catch (Exception e) {
            logSevere("Failed to check due invoices for "
                + account.getUsername() + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Only consulted for the landing choice when no target URI was given. Accounts whose
     * subscription storage size is 0 or less are never treated as near the limit.
     */
    private boolean isNearStorageLimit(Account account) {
        AccountDetails details =
            AccountDetailsCollector.collect(getController(), account);
        // A storage size of 0 or less is no quota (VelocityPage treats only > 0 as one): never
        // near a limit. Dividing by 0 gave +Infinity and sent every such user to the warning.
        if (details != null
            && details.getAccount().getOSSubscription().getStorageSize() <= 0)
        {
            return false;
        }
        // Example: 9,500 MB used of 10,000 MB gives 95.0, which returns true. Null details give 0
        // divided by Long.MAX_VALUE, which is 0.0 and returns false.
        double percentUsed = (double) (
            details == null ? 0L : details.getSpaceUsed()) / (
                details == null
                    ? Long.MAX_VALUE
                    : details.getAccount().getOSSubscription().getStorageSize())
            * 100;

        return percentUsed >= 90;
    }

    /**
     * Server admins and organization creators always get the dashboard. Organization admins get it
     * only when WEB_DASHBOARD_ORG_ADMIN_ENABLED is on.
     */
    private boolean showDashboard(Account account) {
        boolean showDashboard =
            account.hasPermission(AdminPermission.INSTANCE) ||
                account.hasPermission(OrganizationCreatePermission.INSTANCE);

        boolean showOrgDashboard =
            account.isAdminOfAnyOrganization() &&
                ConfigurationServerEntry.WEB_DASHBOARD_ORG_ADMIN_ENABLED
                    .getValueBoolean(getController());
        return showDashboard || showOrgDashboard;
    }

    /**
     * Only when MFA is enabled globally. The test is for a null token, so an admin is reminded on
     * every login until a token is stored.
     */
    private boolean needsMfaSetup(Account account) {
        if (!isMfaEnabled()) {
            return false;
        }
        // Only admins without a 2FA token get the warning.
        return account.hasPermission(AdminPermission.INSTANCE)
            && account.getTwoFactorAuthenticationToken() == null;
    }

    /**
     * Invalidates an existing session whose {@code Username} form parameter does
     * not match the current account. Only a mismatching Username with an
     * already-signed-in session invalidates it; no Username, no current
     * account, or a matching Username / e-mail address are left untouched. On
     * mismatch the login page is shown at once.
     *
     * @return {@code true} if the mismatched session was invalidated and the
     *         login page shown, so the caller must stop processing the request.
     */
    private boolean invalidateMismatchedSession(HttpServletRequest request,
        HttpServletResponse response)
    {
        // A blank Username means this is no fresh login attempt, so any existing session is kept.
        String requestedUsername = request.getParameter("Username");
        if (StringUtils.isBlank(requestedUsername)) {
            return false;
        }
        Account current = getAccount();
        if (current == null) {
            return false;
        }
        // Lowercasing is redundant with equalsIgnoreCase but harmless. Surrounding spaces are
        // trimmed, so " Admin " matches the account "admin".
        String requested = requestedUsername.trim().toLowerCase();
        if (requested.equalsIgnoreCase(current.getUsername())) {
            return false;
        }
        for (String email : current.getEmails()) {
            if (requested.equalsIgnoreCase(email)) {
                return false;
            }
        }
        logInfo("Username mismatch: requested='" + requestedUsername.trim()
            + "', current='" + current.getUsername() + "'. Invalidating session.");
        HttpSession session = request.getSession(false);
        if (session != null) {
            // Clear the session attributes explicitly before invalidating.
            RequestUtil.clearSessionAttributes(session);
            session.invalidate();
        }
        WebAuth.setSessionAccount(null, request);
        // The token cookie is expired with max age 0. Otherwise handleTokenLogin could log the
        // previous user back in from that cookie on a later request.
        Cookie token = RequestUtil.createCookie(getController(), TOKEN_COOKIE, "");
        token.setMaxAge(0);
        response.addCookie(token);
        // Show the login page right away.
        showLoginPage(request, response);
        return true;
    }

    private boolean handleFederatedLogin(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // do not federate Shibboleth logins -> handleShibbolethLogin
        if (request.getRequestURI().contains("/login/shibboleth/client")) {
            // Handled by handleShibbolethLogin
            return false;
        }

        // The name comes from the parameter or, when that is blank, from the lastUsername cookie.
        // A returning browser that has only the cookie can therefore be federated as soon as it
        // opens the login page.
        String username = getLoginUsername(request);
        // With Shibboleth on, only explicit db or ldap provider choices are federated; login-as
        // requests never are.
        if (!isLoginMethodAllowed(request)) {
            return false;
        }
        return redirectFederated(username, response);
    }

    /** Returns {@code true} when the login was redirected to the account's home service. */
    private boolean redirectFederated(String username,
        HttpServletResponse response) throws IOException
    {
        // The name is lowercased and trimmed for both the directory lookup and the redirect, so "
        // User@Host " is looked up and sent as "user@host". Only a server marked as a federated
        // service causes a redirect; local or unknown accounts return false.
        if (StringUtils.isBlank(username)) {
            return false;
        }
        username = username.toLowerCase().trim();
        ServerInfo service = new LdapDirectory(getController())
            .findServer(username);
        if (service != null && service.isFederatedService()) {
            // Redirect
            String redirectURL = service.getWebUrl()
                + "/login?Username=" + username;
            response.sendRedirect(redirectURL);
            logInfo(username + " redirected to " + redirectURL);
            return true;
        } else {
            return false;
        }
    }

    /** Lets a server admin log in as another, non-admin user. */
    private boolean handleLoginAs(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // hasPermission checks the account of the current session, not the target. Without admin
        // rights or with the folder-access setting off, this returns false and the request
        // continues as a normal login.
        String loginAsUsername = request.getParameter(LOGIN_AS_PARAM);
        if (loginAsUsername == null) {
            return false;
        }
        // only for the server admin that has enabled that in config
        boolean proceedLoginAs = hasPermission(AdminPermission.INSTANCE)
                && ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS
                .getValueBoolean(getController());
        if (!proceedLoginAs) {
            return false;
        }

        // Lookup by name or e-mail. An unknown user also lets the request continue with the other
        // login steps.
        Account targetAcc = getDAOProvider().getAccountDAO().findByNameOrEmail(loginAsUsername);
        if (targetAcc == null) {
            return false;
        }
        // Admin targets are refused with 403 and true, so no later step tries to log in with the
        // same request.
        if (targetAcc.hasPermission(AdminPermission.INSTANCE)) {
            // do not permit login as other admin
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Unable to login as different admin");
            // Handled: the 403 is sent, the login steps after this one must not run.
            return true;
        }

        // The admin is read before completeLoginAs replaces the session account. Their AccountInfo
        // becomes the marker that handleBackToAdmin needs later, and keepLoggedIn stays false so
        // the masked session issues no persistent token.
        Account loginAsAccount = getAccount();
        ServerSecurityManager.ofController(getController()).logSuccessfulAuth(targetAcc, null, "LOGIN_AS");
        completeLoginAs(request, response, targetAcc, false,
            "Login as user by admin "
                + (loginAsAccount != null ? loginAsAccount.getUsername() : null),
            loginAsAccount != null ? loginAsAccount.createInfo() : null);
        return true;
    }

    /**
     * Restores the original admin session after backing out of a masked user session
     * ({@link #handleLoginAs}). The original admin identity is kept in the session
     * and the request must carry the session's CSRF token.
     * @param request servlet request
     * @param response servlet response
     * @return true if handled
     * @throws IOException
     */
    private boolean handleBackToAdmin(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (request.getParameter(BACK_TO_ADMIN_PARAM) == null) {
            return false;
        }
        HttpSession session = request.getSession(false);
        if (session == null) {
            return false;
        }

        // Only sessions created by handleLoginAs carry this marker. Any other session falls
        // through to the remaining login steps.
        AccountInfo originalAdmin = (AccountInfo) session.getAttribute("AuthFilter.loginAsAdmin");
        if (originalAdmin == null) {
            return false;
        }
        if (!Boolean.TRUE.equals(session.getAttribute("AuthFilter.authenticated"))) {
            return false;
        }
        // CSRF assertion: admin's server-side CSRF token (session scope)
        final String sessionToken = (String) session.getAttribute("AuthFilter.CSRFToken");
        final String submittedToken = request.getParameter("CSRFToken");
        // A blank session token or any mismatch answers 403 and ends the request; no account
        // change happens.
        if (StringUtils.isBlank(sessionToken) || !sessionToken.equals(submittedToken)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Invalid CSRF token");
            return true;
        }

        // Reload the admin for a fresh permission set
        Account admin = getDAOProvider().getAccountDAO().findByOID(originalAdmin.getOID());
        if (admin == null || !admin.hasPermission(AdminPermission.INSTANCE)) {
            logWarning(originalAdmin.getDisplayName()
                + ": Unable to restore masked admin session, account not found or no longer admin");
            session.invalidate();
            // redirect to login for admin to log in again
            response.sendRedirect(WebUrls.getLoginUrl(getController()));
            return true;
        }
        ServerSecurityManager.ofController(getController()).logSuccessfulAuth(admin, null, "LOGIN_AS_BACK");
        // completeLogin writes no new loginAsAdmin marker, so the restored admin session cannot
        // use back-to-admin again.
        completeLogin(request, response, admin, false,
            "Back as admin " + admin.getUsername() + " from masked user session");
        return true;
    }

    private boolean handleShibbolethLogin(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // Only the presence of the key counts, so even an empty Username parameter sends the
        // request to the password path.
        boolean isDbOrLDAP = request.getParameterMap().containsKey("Username");
        if (isDbOrLDAP) {
            // Handled by handlePasswordLogin
            return false;
        }

        ShibbolethAuthenticator shibboleth = new ShibbolethAuthenticator(
            getController());
        if (!shibboleth.isShibbolethEnabled()) {
            return false;
        }

        // Is this a login?
        if (request.getRequestURI().contains("/login/shibboleth")) {
            // Attempt to login!
            try {
                Account acc = shibboleth.authenticateRequest(request);
                if (acc != null) {
                    // A license failure has already sent 403, so true ends processing.
                    if (!checkLicense(request, response, acc)) {
                        return true;
                    }

                    // Set the calling node as call source
                    String callerNodeID = request.getParameter("nodeID");
                    String callerNodeNick = request.getParameter("nodeNick");
                    // Both node id and nick are needed to set the calling node as call source for
                    // the post-login processing. The finally block clears it on every exit.
                    if (StringUtils.isNotBlank(callerNodeID)
                        && StringUtils.isNotBlank(callerNodeNick))
                    {
                        RemoteServiceRegistry.setCallSource(new MemberInfo(callerNodeNick,
                            callerNodeID,
                            getController().getMySelf().getInfo().getNetworkId())
                            .getNode(getController(), true));
                    }
                    
                    getController().getSecurityManager().processAfterShibbolethLogin(acc);

                    // Browser and app paths cannot receive JSON. A request that already carries a
                    // Token gets the success text; otherwise a token is issued through a redirect.
                    if (isShibbolethBrowserRequest(request)) {
                        if (hasTokenParam(request)) {
                            writeLoginSuccess(response);
                            return true;
                        }
                        // provide a token(set browser session), redirect
                        redirectWithToken(request, response, acc);
                        return true;
                    }
                    // login with account
                    completeLogin(request, response, acc, false, "by shibboleth");
                    return true;
                }
                logWarning("Shibboleth login failed from "
                    + request.getRemoteAddr() + ". Full request dump: "
                    + RequestUtil.dumpRequest(request));
                // 401 with false lets processLogin reach the login page, which then shows the
                // error status.
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            } catch (SecurityException e) {
                logWarning("Shibboleth login failed from "
                    + request.getRemoteAddr() + ". " + e);
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            } finally {
                RemoteServiceRegistry.setCallSource(null);
            }
        } else {
            showLoginPage(request, response);
        }
        return true;
    }

    /**
     * We cannot pass the token to our browser, thus we need an additional parameter (and go back to login page)
     */
    private boolean isShibbolethBrowserRequest(HttpServletRequest request) {
        // A URI containing any of these segments anywhere in its path counts as a match.
        return request.getRequestURI().contains(
                "/login/shibboleth/browser")
            || request.getRequestURI().contains(
                "/login/shibboleth/android")
            || request.getRequestURI().contains("/login/shibboleth/ios");
    }

    private boolean hasTokenParam(HttpServletRequest request) {
        return StringUtils.isNotBlank(request.getParameter("Token"));
    }

    private void redirectWithToken(HttpServletRequest request,
        HttpServletResponse response, Account acc) throws IOException
    {
        try {
            WebAuth.clearAccount();
            WebAuth.setSessionAccount(acc, request);
            String tokenRequest = "Token=" + getService(SecurityService.class)
                .requestToken();
            String originalReferer = request.getParameter("nodeConsumeTokenURL");
            String redirectURL;
            if (StringUtils.isNotBlank(originalReferer)
                && originalReferer.toLowerCase().startsWith("http://localhost")
                && isLocalhostURL(originalReferer))
            {
                redirectURL = originalReferer + "?" + tokenRequest;
            } else {
                redirectURL = getURL(request.getRequestURI() + "?"
                    + tokenRequest);
            }
            response.sendRedirect(redirectURL);
        } finally {
            RemoteServiceRegistry.setCallSource(null);
            WebAuth.clearAccount();
        }
    }

    /** Whether the host of the given URL is the local host. */
    private static boolean isLocalhostURL(String url) {
        // The parsed host is compared case-insensitively. An unparseable URL or one without a host
        // gives false.
        try {
            return "localhost".equalsIgnoreCase(new URI(url).getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private boolean handleTokenLogin(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // Token sources in order: the PasswordOBF parameter, the Token parameter, the Token header
        // and finally the token cookie. A later source is used only when all earlier ones are
        // blank.
        String tokenIdentity = request.getParameter("PasswordOBF");
        if (StringUtils.isBlank(tokenIdentity)) {
            tokenIdentity = request.getParameter("Token");
        }
        if (StringUtils.isBlank(tokenIdentity)) {
            tokenIdentity = request.getHeader("Token");
        }
        if (StringUtils.isBlank(tokenIdentity)) {
            // Alternative: token cookie.
            tokenIdentity = RequestUtil.getCookieValue(request, TOKEN_COOKIE);
        }
        boolean tokenProvided = StringUtils.isNotBlank(tokenIdentity);
        if (!tokenProvided) {
            // no token provided, continue with normal login
            return false;
        }

        Account acc = null;
        // authenticate token
        try {
            // The session account is cleared before authenticating, so a rejected token does not
            // leave an earlier account in place.
            WebAuth.setSessionAccount(null, request);
            acc = getController().getSecurityManager().authenticate(
                tokenIdentity);
            if (acc != null) {
                // token login, store for later
                request.setAttribute("Token", tokenIdentity);
            } else {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            }
        } catch (SecurityException e) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }

        String username = acc.getUsername();
        // A valid token for a user of a federated service is redirected there instead of being
        // logged in locally.
        if (isFederationLoginEnabled() && redirectFederated(username, response)) {
            return true;
        }
        try {
            // true includes the case where the license check already sent 403. false means web
            // login was refused with 401.
            if(loginAccount(request, response, acc, false)) {
                return true;
            }
        } catch (IOException e) {
            logWarning("Token login failed for account "
                + acc.getUsername(), e);
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        return false;
    }

    private boolean handlePasswordLogin(HttpServletRequest request,
        HttpServletResponse response)
    {
        String username = request.getParameter("Username");
        if (StringUtils.isBlank(username)) {
            return false;
        }

        username = username.trim();

        // no token/sso login, continue with normal login
        char[] password = getPasswordChars(request);

        // 401 is set only when a Password field was actually submitted. A plain visit with
        // ?Username=… therefore shows the form without an error.
        if (password == null || password.length == 0) {
            if (request.getParameter("Password") != null) {
                logFine("Login failed. No password entered.");
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            }
            return false;
        }

        // Android app logins skip the CAPTCHA. A failed check gives 412 and stops before any
        // credential is checked.
        if (CaptchaUtil.isCaptchaOnLogin(getController())
                && !RequestUtil.isAndroidApp(request)
                && !CaptchaUtil.verifyCaptcha(getController(), request)) {
            logWarning("Login blocked by CAPTCHA for user '" + username + "' from "
                    + request.getRemoteAddr()
                    + " (provider="
                    + CaptchaUtil.getCaptchaProvider(getController()) + ")");
            response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
            return false;
        }

        Account acc = null;
        try {
            // Refusals map to statuses that the login page shows as statusCode: expired accounts
            // get a redirect to the buy URL or 402, locked accounts 423, and other
            // SecurityExceptions 401.
            acc = getController().getSecurityManager().authenticate(
                username, password);
            LoginUtil.clear(password);
        } catch (AccountExpiredException e) {
            // Trial account expired - redirect to buy page
            logInfo("Login refused for '" + username + "' from "
                    + request.getRemoteAddr() + ": account expired.");
            if (ConfigurationEntry.PROVIDER_BUY_URL.hasNonBlankValue(getController())) {
                String buyUrl = ConfigurationEntry.PROVIDER_BUY_URL.getValue(getController());
                try {
                    response.sendRedirect(buyUrl + "?expired=true");
                } catch (IOException ioe) {
                    // ignore
                }
            } else {
                response.setStatus(HttpServletResponse.SC_PAYMENT_REQUIRED);
            }
            return false;
        } catch (AccountNotActiveException e) {
            logInfo("Login refused for '" + username + "' from "
                    + request.getRemoteAddr() + ": account not active (locked).");
            response.setStatus(423);
            return false;
        } catch (SecurityException e) {
            logInfo("Login refused for '" + username + "' from "
                    + request.getRemoteAddr() + ": invalid username or password.");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }

        if (acc != null) {
            boolean keepLoggedIn = Boolean.parseBoolean(request
                .getParameter("KeepLoggedIn"));
            try {
                // Accounts with a non-empty two-factor token, apart from Android app logins, must
                // send the current TOTP code. With no code, false is returned without an error
                // status, so the login page renders the MFA step (showTotp comes from
                // hasTwoFactorToken). A wrong code gives 400.
                if (StringUtils.isNotEmpty(acc.getTwoFactorAuthenticationToken()) &&
                    !RequestUtil.isAndroidApp(request)) {
                    String theirCode = request.getParameter("Totp");
                    if (StringUtils.isBlank(theirCode)) {
                        // MFA is required and no TOTP code was entered yet:
                        // the login page shows the MFA step.
                        logFine("Login for '" + username + "' from "
                                + request.getRemoteAddr()
                                + ": MFA required, TOTP code not yet provided"
                                + " - showing the MFA step.");
                        return false;
                    }

                    String myCode = TotpUtil.currentCode(acc.getTwoFactorAuthenticationToken());
                    // Exact string comparison against TotpUtil.currentCode for the stored token
                    // only.
                    boolean invalidCode = !Objects.equals(theirCode, myCode);
                    if (invalidCode) {
                        logInfo("Login refused for '" + username + "' from "
                                + request.getRemoteAddr()
                                + ": MFA TOTP code incorrect.");
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        return false;
                    }
                }

                if(loginAccount(request, response, acc, keepLoggedIn)) {
                    return true;
                }
            } catch (IOException e) {
                logWarning("Classic login failed for account "
                    + acc.getUsername(), e);
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                return false;
            }
        }
        return false;
    }

    private void showLoginPage(HttpServletRequest request,
        HttpServletResponse response)
    {
        // A session is created before rendering, so the session lookup for originalURI below
        // always finds one.
        request.getSession(true);

        VelocityContext context = new VelocityContext();

        context.put("assets", WebServer.getAssetsPath());

        ContentSecurityPolicyFilter.putCspNonce(context, request);
        context.put("web_csp_report_only",
            ConfigurationServerEntry.WEB_CSP_ENABLE.getValueBoolean(getController())
                && ConfigurationServerEntry.WEB_CSP_REPORT_ONLY.getValueBoolean(getController()));

        String dirname = skinManager.resolveSkin(request, getAccount());
        // The status left by an earlier step, for example 401, 412 or 423, reaches the template
        // and selects the error shown on the page.
        int statusCode = response.getStatus();

        context.put("statusCode", statusCode);

        context.put("Email", VelocityTools.escapeXSite(request.getParameter("Email")));
        boolean passwordChanged = "true".equals(request.getParameter("passwordChanged"));
        context.put("passwordChanged",passwordChanged);
        context.put("Password", request.getParameter("Password"));
        context.put("idpSelect", VelocityTools.escapeXSite(request.getParameter("idpSelect")));
        context.put("skinTitle", skinManager.getSkinTitle(dirname));
        context.put("currentSkin", dirname);
        context.put("isCaptchaEnabled", CaptchaUtil.isCaptchaOnLogin(getController()));
        context.put("captchaProvider", CaptchaUtil.getCaptchaProvider(getController()));
        context.put("captchaSiteKey", CaptchaUtil.getCaptchaSiteKey(getController()));
        context.put("recaptchaV3", CaptchaUtil.isRecaptchaV3Enabled(getController()));
        context.put("KeepLoggedIn", "true".equalsIgnoreCase(request
            .getParameter("KeepLoggedIn")));

        context.put("registerEnabled", ConfigurationEntry.SERVER_REGISTER_ENABLED
            .getValueBoolean(getController()));

        // Display admin set login message if present
        AuthMessagesSaver messages = new AuthMessagesSaver(getController());
        String loginMessage =
            messages.getMessage(ConfigurationServerEntry.LOGIN_MESSAGE.getConfigKey());
        if(loginMessage != null) {
            context.put("messageLogin", loginMessage);
        }

        ShibbolethAuthenticator shibboleth = new ShibbolethAuthenticator(
            getController());
        boolean enableShibboleth = shibboleth.isShibbolethEnabled();
        context.put("isShibbolethEnabled", enableShibboleth);
        // The Shibboleth login URL, with the URL-encoded redirect target as its target parameter.
        context.put("shibbolethLoginURL", shibboleth.getLoginUrl() + "?target="
            + VelocityTools.URLEncode(shibboleth.getLoginRedirectUrl()));
        // Multi page login when federated login or MFA is enabled.
        context.put("isMultiPageLogin", isFederationLoginEnabled() || isMfaEnabled() );

        boolean discovered = request.getAttribute("discovered") != null;
        if (discovered) {
            // Add a boolean for the velocity template
            context.put("discovered", true);
        }

        // Shown when database authentication is enabled, when neither LDAP nor Shibboleth is
        // active, or when invitations are enabled. An explicit SERVER_RECOVER_PASSWORD_ENABLED
        // value overrides that result either way.
        boolean showForgotPassword =
                AuthType.isEnabled(getController(), AuthType.AuthMethod.DATABASE)
                    || (!LdapClient.isEnabled(getController())
                    && !enableShibboleth)
                    || ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED.
                    getValueBoolean(getController());

        if(ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED.hasValue(getController())) {
            showForgotPassword = ConfigurationEntry.SERVER_RECOVER_PASSWORD_ENABLED.getValueBoolean(getController());
        }
        context.put("recoverPasswordEnabled", showForgotPassword);

        context.put("showPoweredBy",
            ConfigurationServerEntry.WEB_SHOW_POWERED_BY
                .getValueBoolean(getController()));
        context.put("downloadAppEnabled",
            ConfigurationServerEntry.WEB_DOWNLOAD_APP_ENABLED
                .getValueBoolean(getController()));
        context.put("provider_url_wiki", ConfigurationEntry.PROVIDER_WIKI_URL
            .getValue(getController()));
        context.put("tosEnabled", ConfigurationServerEntry.SERVER_TOS_VERSION.hasNonBlankValue(getController()));
        context.put("provider_url_accessibility", ConfigurationEntry.PROVIDER_ACCESSIBILITY_URL
            .getValue(getController()));
        context.put("provider_accessibility_report_problem_url", ConfigurationEntry.PROVIDER_ACCESSIBILITY_REPORT_PROBLEM_URL
            .getValue(getController()));
        context.put("provider_url_cookies_policy", ConfigurationEntry.PROVIDER_COOKIES_POLICY_URL
            .getValue(getController()));
        context.put("provider_url_buy", ConfigurationEntry.PROVIDER_BUY_URL
            .getValue(getController()));

        // True only for the value "true", in any case, as Boolean.parseBoolean accepts it.
        boolean hideLogin=request.getParameter("hideLogin")!=null&&Boolean.parseBoolean(request.getParameter("hideLogin"));
        context.put("hideLogin",hideLogin);

        skinManager.applySkin(context, dirname);

        Translator translator = Translator.findOrCreate(request,
            ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), getAccount());
        context.put("usernameText", getUsernameLabel(translator));
        context.put("t", translator);
        context.put("language", Translator.getLanguage(request));
        context.put("supportedLanguages", Translator.getLanguagesList());

        String mobileURL = getURL("/m");
        context.put("mobileURL", mobileURL);
        context.put("mobileName",
            mobileURL.replace("http://", "").replace("https://", ""));
        context.put("popupHTML", "popup_welcome.html");

        context.put("webImprintURL", ConfigurationServerEntry.WEB_IMPRINT_URL.getValue(getController()));
        context.put("webPrivacyPolicyURL", ConfigurationServerEntry.WEB_PRIVACY_POLICY_URL.getValue(getController()));

        // XXX: is that ever used?
        if (request.getHeader("Referer") != null
            && !request.getHeader("Referer").contains("login"))
        {
            context.put("ShowError", false);
            context.put("logInfo", request.getParameter("logInfo"));
        }

        if (request.getParameter("startClient") != null) {
            context.put("startClientChecked", "checked='checked'");
        }

        // Fill username prefill
        String username = getLoginUsername(request);
        if (StringUtils.isNotBlank(username)) {
            context.put("showTotp", hasTwoFactorToken(username));
        }

        // Google Ads conversion tracking
        if (ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID
                .hasNonBlankValue(getController()))
        {
            context.put("googleAdsConversionTrackingID",
                    ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID
                            .getValue(getController()));
        }
        AmplitudeTracker.getInstance().populateContext(context, getAccount());

        // Output
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        try {
            context.put("vt", VelocityTools.getInstance()); // TODO: Get rid of this
            context.put("Username", VelocityTools.escapeXSite(username));

            // Pass the requested URI on to the login form
            HttpSession session = request.getSession(false);
            String originalURI = request.getParameter("originalURI");
            // first, check if we have one in the request
            if (StringUtils.isBlank(originalURI) && session != null) {
                // if not, maybe in the session
                originalURI = (String) session.getAttribute("originalURI");
            }
            if (StringUtils.isNotBlank(originalURI)) {
                context.put("originalURI", AntiXSS.removeScriptTags(originalURI));
            }
            HtmlEscapeHandler.install(getController(), context);
            Velocity.mergeTemplate(LOGIN_TEMPLATE, "UTF-8", context, response
                .getWriter());
            response.getWriter().close();
        } catch (RuntimeException e) {
            logWarning(e.toString(), e);
        } catch (Exception e) {
            logWarning(e.toString());
        }
    }

    private String getLoginUsername(HttpServletRequest request) {
        // A blank parameter falls back to the cookie. The result may still be null when neither is
        // present.
        String username = request.getParameter("Username");
        if (StringUtils.isBlank(username)) {
            username = RequestUtil.getCookieValue(request,
                LAST_USERNAME_COOKIE);
        }
        return username;
    }

    private boolean hasTwoFactorToken(String username) {
        if (StringUtils.isBlank(username)) {
            return false;
        }

        // Looked up by name or e-mail first. If nothing is found, the LDAP directory maps the
        // entry to a login username and that username is looked up. An unknown user gives false.
        Account account = getDAOProvider().getAccountDAO().findByNameOrEmail(username);

        if (account == null) {
            String loginUsername = new LdapDirectory(getController()).getUsername(username);
            if (StringUtils.isNotBlank(loginUsername)) {
                account = getDAOProvider().getAccountDAO().findByUsername(loginUsername);
            }
        }

        if (account != null) {
            return account.hasTwoFactorAuthenticationToken();
        }

        return false;
    }

    private String getUsernameLabel(Translator translator) {
        // The label follows the configured username mode. When no mode matches, the raw
        // SERVER_USERNAME_IS_EMAIL value is returned as the label.
        if (LoginUtil.isUsernameEmailOnly(getController())) {
            return translator.get("general.email");
        } else if (LoginUtil.isUsernameAny(getController())) {
            return translator.get("general.username") + "/"
                + translator.get("general.email");
        } else if (LoginUtil.isBoolConfValue(getController())) {
            return translator.get("general.username");
        } else {
            return ConfigurationEntry.SERVER_USERNAME_IS_EMAIL
                .getValue(getController());
        }
    }

    /**
     * Is the browser supported? Unsupported browsers are redirected.
     *
     * @param request
     * @param response
     * @return true if the browser is supported
     * @throws IOException
     */
    private boolean checkBrowserSupport(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // Only Internet Explorer 6 is redirected to the unsupported-browser page; every other
        // browser passes.
        boolean supported = !RequestUtil.isInternetExplorer6(request);
        if (!supported) {
            if (log().isLoggable(Level.FINE)) {
                log().fine("Browser not supported from "
                    + request.getRemoteAddr() + ". User-Agent: "
                    + RequestUtil.getUserAgent(request));
            }
            response.sendRedirect(getURL("html/unsupportedbrowser.html"));
            return false;
        }
        return true;
    }

    // Private *********************************************************************

    /**
     * @param request
     * @return the password, either by plain or as obfuscated or NULL
     */
    private char[] getPasswordChars(HttpServletRequest request) {
        char[] password = Util.toCharArray(request.getParameter("Password"));
        if (password == null || password.length == 0) {
            // Try obfuscated
            String passwordOBF = request.getParameter("PasswordOBF");
            password = LoginUtil.deobfuscate(passwordOBF);
        }
        return password;
    }

    private boolean loginAccount(HttpServletRequest request,
        HttpServletResponse response, Account acc, boolean keepLoggedIn)
        throws IOException
    {
        // acc is not null, password is correct/token is correct.
        if (acc != null) {
            // Disabled web login affects only non-JSON requests. Admins are still let in, and that
            // branch skips the license check.
            if (!ConfigurationEntry.WEB_LOGIN_ALLOWED.getValueBoolean(getController()) &&
                    !RequestUtil.isJsonRequest(request)) {
                if (!acc.hasPermission(AdminPermission.INSTANCE)) {
                    logWarning("Web login disabled. Disallowed login of '"
                        + acc.getUsername() + "' from " + request.getRemoteHost());
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    return false;
                } else {
                    // allow admins
                    completeLogin(request, response, acc, keepLoggedIn, null);
                    return true;
                }
            } else {
                // Check for license
                if (checkLicense(request, response, acc)) {
                    completeLogin(request, response, acc, keepLoggedIn, null);
                }
                return true;
            }
        } else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            try {
                Thread.sleep(987);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return false;
    }

    private boolean isLoginMethodAllowed(HttpServletRequest request) {
        ShibbolethAuthenticator shibboleth = new ShibbolethAuthenticator(getController());
        // With Shibboleth on, only an explicit provider choice of db or ldap may be federated, so
        // an empty idpSelect keeps the login local.
        if (shibboleth.isShibbolethEnabled()) {
            String providerSelection = request.getParameter("idpSelect");
            return StringUtils.isNotBlank(providerSelection)
                    && (providerSelection.equals("db") || providerSelection.equals("ldap"));
        }
        // do not federate a login-as request
        if (StringUtils.isNotBlank(request.getParameter(LOGIN_AS_PARAM))) {
            return false;
        }
        // no sso
        return true;
    }

    private boolean isFederationLoginEnabled() {
        // Both the federation switch and federated login must be on; either one alone is not
        // enough.
        return ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())
            && ConfigurationEntry.SERVER_FEDERATED_LOGIN.getValueBoolean(getController());
    }

    private boolean isMfaEnabled() {
        // Shared by the MFA reminder on landing and by the multi-page login flag of the login
        // page.
        return ConfigurationServerEntry.MFA_ENABLED.getValueBoolean(getController());
    }

    private boolean checkLicense(HttpServletRequest request, HttpServletResponse response, Account acc) throws IOException {
        // Admins always pass. Other users are blocked only when the node manager is not started
        // and the license is invalid; they then get 403 with a message and false.
        if (!acc.hasPermission(AdminPermission.INSTANCE)
                && !getController().getNodeManager().isStarted()
                && !LicenseLimits.getInstance(getController()).isValid()) {
            logSevere("Server license invalid. User login disallowed for " + acc.getUsername());
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                "Server license invalid. Please contact your server administrator.");
            return false;
        }
        return true;
    }

    /**
     * Best-effort background warmup of the account's activity cache.
     */
    private void warmUpActivityCache(Account acc) {
        // The work is wrapped in AccountTransactions for this account and started through the IO
        // provider, so login does not wait for it. It passes 5000 to getNewsFromAllClusterNodes,
        // and any exception is caught and logged inside the task.
        getController().getIOProvider().startIO(
            new AccountTransactions(acc, () -> {
                try {
                    ActivityService as = RemoteServiceRegistry.getService(
                        getController(), ActivityService.class);
                    as.getNewsFromAllClusterNodes(5000);
                } catch (Exception e) {
                    // Best-effort warmup - never propagate.
                    logWarning("Failed to warmup activity cache for "
                        + acc.getUsername() + ": " + e);
                }
            }));
    }

    /** Best effort to recognize and update device*/
    private void recordDeviceConnect(Account acc, String accessingDeviceID) {
        // A blank id changes nothing. Every device of the account with a matching id gets the
        // current time and is stored; an id not among the account's devices changes nothing.
        if (StringUtils.isBlank(accessingDeviceID)) {
            return;
        }
        for (MemberInfo n : acc.getDevices()) {
            if (n.getId().equals(accessingDeviceID))
            {
                n.setLastConnectTime(new Date());
                getDAOProvider().getMemberInfoDAO().store(n);
                logInfo("Login set last connect time of device: " + n
                    + ". User: " + acc.getUsername());
            }
        }
    }
}
