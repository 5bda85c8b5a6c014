/*
 * Resolves the Account behind a web request and keeps per-thread and per-request auth state.
 * authenticate tries, in a fixed order: a result already stored on the request, HTTP Basic, the
 * container principal, login parameters, tokens, the HTTP session, the container's remote user and
 * finally the Shibboleth provider. A valid hit is stored as a request attribute, so repeated calls
 * in the same request cost nothing. Basic and token results are kept in two five-minute caches,
 * whose lookups are serialized by a shared pool of striped locks. Separate ThreadLocals hold the
 * current account and request; setSessionAccount writes both together, and clearAccount resets
 * both.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.ldap.ShibbolethAuthenticator;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.net.UrlNormalizer;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class WebAuth {

    private static final Logger LOG = Logger.getLogger(WebAuth.class.getName());

    /**
     * Request parameter carrying the session id.
     */
    public static final String SESSION_ID_PARAM = "jsessionid";

    /**
     * Number of lock stripes; lockFor maps every key onto one of these 32 monitors.
     */
    private static final int LOCK_COUNT = 32;

    /** Striped lock pool shared by the Basic-auth and token lookups. */
    private static final Object[] basicAuthLocks = new Object[LOCK_COUNT];
    static {
        // Filled once at class load. The array is never replaced, so lockFor always hands out the
        // same 32 objects.
        for (int i = 0; i < basicAuthLocks.length; i++) {
            basicAuthLocks[i] = new Object();
        }
    }

    /**
     * Basic-auth cache. Keyed by SHA-256 of the Authorization header.
     * 5-minute TTL.
     */
    public static final SimpleCache<String, Account> basicAuthCache =
        new SimpleCache<>(5L, TimeUnit.MINUTES);

    /**
     * Token auth cache. Keyed by plaintext token. Same TTL as the Basic-auth
     * cache.
     */
    public static final SimpleCache<String, Account> tokenCache =
        new SimpleCache<>(5L, TimeUnit.MINUTES);

    /**
     * These values stay on the thread until setSessionAccount, setAccount or clearAccount
     * overwrites them, so a reused thread keeps its previous values unless they are cleared.
     */
    private static ThreadLocal<Account> CURRENT_ACCOUNT = new ThreadLocal<Account>();
    private static ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();
    /**
     * A request attribute holding the Account found for this request. AUTH_CHECKED_ATTR marks that
     * an outcome, success or failure, has been recorded.
     */
    private static final String SESSION_ACCOUNT_ATTR = "pf.session.account";
    private static final String AUTH_CHECKED_ATTR = "pf.auth.check.done";
    public static final String APP_VERSION_HEADER = "App-Version";

    private WebAuth() {
    }

    /**
     * @return the current / active account of the request context or null if
     * none present/session expired
     */
    public static final Account getAccount() {
        return CURRENT_ACCOUNT.get();
    }

    /**
     * @return true if the uri or browser targets mobile
     */
    public static final boolean isMobileRequest() {
        HttpServletRequest request = getRequest();
        // Returns false when no request is bound to the thread, for example after setAccount,
        // which binds a null request.
        return request != null ? RequestUtil.isMobileBrowser(request) : false;
    }

    /**
     * @return The current request.
     */
    public static final HttpServletRequest getRequest() {
        return CURRENT_REQUEST.get();
    }

    /**
     * the current account
     *
     * @param account
     * @param request the request of the current thread, may be null
     */
    public static final void setSessionAccount(Account account, HttpServletRequest request) {
        Account currentAccount = getAccount();
        // Replacing one non-null account with a different one is logged as SEVERE, with a stack
        // dump and the call source from describeSession. Clearing to null or setting the same
        // account is silent. The assignment below happens in every case.
        if (currentAccount != null && account != null && !currentAccount.equals(account)) {
            String source = " from " + describeSession();
            LOG.log(Level.SEVERE, "Overwriting session account "
                + currentAccount.getUsername() + " with account " + account.getUsername() + source,
                new StackDump());
        }
        CURRENT_ACCOUNT.set(account);
        // The request is overwritten as well, so setAccount and clearAccount also unbind any
        // request set earlier.
        CURRENT_REQUEST.set(request);
    }

    /**
     * the current account
     */
    public static final void setAccount(Account account) {
        setSessionAccount(account, null);
    }

    /**
     * unset current session account - revert state
     */
    public static final void clearAccount() {
        setSessionAccount(null, null);
    }

    private static void storeInRequest(
            HttpServletRequest request,
            Account account)
    {
        // The flag is set even when account is null. A later authenticate call on the same request
        // then returns null at once instead of trying every method again.
        request.setAttribute(AUTH_CHECKED_ATTR, Boolean.TRUE);
        if (account != null) {
            request.setAttribute(SESSION_ACCOUNT_ATTR, account);
        } else {
            request.removeAttribute(SESSION_ACCOUNT_ATTR);
        }
    }

    /**
     * Authenticates the client either by Basic auth, principal, explicit
     * username and password, token, session, remote user or an external
     * provider.
     *
     * @param controller
     * @param request
     * @return the account if found.
     */
    public static Account authenticate(Controller controller,
                                       HttpServletRequest request)
    {
        // A stored account is reused only while isValid() holds. An invalid one falls through to
        // the checked flag, which storeInRequest also set, and so yields null.
        Account account = (Account) request.getAttribute(SESSION_ACCOUNT_ATTR);
        if (account != null && account.isValid()) {
            return account;
        }

        Boolean authCheckDone = (Boolean) request.getAttribute(AUTH_CHECKED_ATTR);
        if (authCheckDone != null && authCheckDone) {
            return null;
        }

        account = authenticateBasicCached(controller, request);
        // Re-read because a failed Basic attempt marks the request checked. That flag then
        // suppresses the principal and remote-user lookups below, but not the parameter, token,
        // session or provider attempts.
        authCheckDone = (Boolean) request.getAttribute(AUTH_CHECKED_ATTR);
        if (account == null && authCheckDone == null) {
            account = authenticateByPrincipal(request);
        }

        // Parameter and token auth are skipped for the login and activation pages
        if (!request.getRequestURI().startsWith("/login")
            && !request.getRequestURI().equals("/activation"))
        {
            // Reached only when the path does not start with /login and is not exactly
            // /activation. For example, /login/sso skips parameter and token auth, but
            // /activation/x does not.
            if (account == null) {
                account = authenticateParameters(controller, request);
            }

            if (account == null) {
                account = authenticateToken(controller, request);
            }
        }

        if (account == null) {
            account = authenticateBySession(controller, request);
        }

        if (account == null && authCheckDone == null) {
            account = lookupByRemoteUser(controller, request);
        }

        // If authentication fails, try the external provider.
        if (account == null) {
            // The external provider is tried last, after every local method has failed, and it
            // runs on the login and activation pages too.
            account = authenticateWithProvider(controller, request);
        }

        // if account is found add it to the request
        if (account != null && account.isValid()) {
            // Only valid accounts are stored. An account that is returned but not valid still goes
            // back to the caller, unstored.
            storeInRequest(request, account);
        }
        return account;
    }

    private static Account lookupByRemoteUser(Controller controller,
                                              HttpServletRequest request)
    {
        // The remote user is matched as a username first, then as an account id; a blank value
        // skips both lookups.
        String remoteUser = request.getRemoteUser();
        if (StringUtils.isBlank(remoteUser)) {
            return null;
        }
        Account account = DAOProvider.getInstance(controller)
            .getAccountDAO().findByUsername(remoteUser);
        if (account != null) {
            return account;
        }

        return DAOProvider.getInstance(controller).getAccountDAO().findByID(remoteUser);

    }

    private static Account authenticateBySession(Controller controller,
                                                 HttpServletRequest request)
    {
        HttpSession session = request.getSession(false);
        // A jsessionid parameter replaces the container's own session with whatever
        // WebUrls.findSession returns for that id.
        if (request.getParameter(SESSION_ID_PARAM) != null) {
            LOG.warning("INT-1687 Deprecated: jsessionid parameter used from "
                        + request.getRemoteAddr() + " on " + request.getRequestURI()
                        + ". Use token auth instead.");
            session = WebUrls.findSession(controller, request.getParameter(SESSION_ID_PARAM));
        }
        AccountInfo accountInfo = null;
        if (session != null) {
            accountInfo = (AccountInfo) session
                .getAttribute("AuthFilter.user");
        }
        // Only the id is taken from the session's AccountInfo; the Account itself is loaded from
        // the DAO.
        if (accountInfo != null) {
            return DAOProvider.getInstance(controller).getAccountDAO()
                .findByID(accountInfo.getOID());
        }
        return null;
    }

    /**
     * Returns the account bound to the request's user principal, if the
     * principal is an {@link AccountPrincipal}.
     */
    private static Account authenticateByPrincipal(HttpServletRequest request) {
        Principal principal = request.getUserPrincipal();
        // Any other principal type yields null, so container principals that are not
        // AccountPrincipal are ignored here.
        if (principal instanceof AccountPrincipal) {
            return ((AccountPrincipal) principal).getAccount();
        }
        return null;
    }

    private static Object lockFor(String authHeader) {
        // Masking the sign bit keeps the index non-negative. For example, a hashCode of -5 masks
        // to 2147483643, which modulo 32 picks stripe 27. Different keys may share a stripe and
        // then wait on each other.
        int idx = (authHeader.hashCode() & 0x7fffffff) % basicAuthLocks.length;
        return basicAuthLocks[idx];
    }

    private static String sha256Hex(String value) {
        try {
            MessageDigest md =
                MessageDigest.getInstance("SHA-256");
            // The 32 digest bytes become 64 lowercase hex characters; %02x prints a byte such as
            // -1 as ff, never with a sign.
            byte[] digest = md.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is mandatory in every JRE.
            throw new RuntimeException(e);
        }
    }

    /**
     * Basic-auth lookup with a 5-minute lightweight cache.
     */
    public static Account authenticateBasicCached(Controller controller,
                                          HttpServletRequest request)
    {
        String authHeader = request.getHeader("Authorization");
        // Only the Basic scheme is handled here; Bearer and other headers are left to
        // authenticateToken.
        if (StringUtils.isBlank(authHeader) || !authHeader.startsWith("Basic ")) {
            return null;
        }

        // The same request-attribute checks as in authenticate, so a direct call also stops early
        // for a request that is already resolved or refused.
        Account account = (Account) request.getAttribute(SESSION_ACCOUNT_ATTR);
        Boolean authCheckDone = (Boolean) request.getAttribute(AUTH_CHECKED_ATTR);
        if (account != null && account.isValid()) {
            return account;
        }
        if (authCheckDone != null && authCheckDone) {
            return null;
        }

        // Hashing the header keeps the credentials themselves out of the cache key. The lock is
        // taken on the hash, so concurrent requests with the same header wait and then find the
        // freshly cached entry.
        String cacheKey = sha256Hex(authHeader);
        synchronized (lockFor(cacheKey)) {
            Account cached = basicAuthCache.getValidEntry(cacheKey);
            // A cached account is used only while it reports valid; otherwise the credentials are
            // checked again.
            if (cached != null && cached.isValid()) {
                storeInRequest(request, cached);
                return cached;
            }
            account = authenticateBasicHeader(controller, request);
            if (account != null) {
                basicAuthCache.put(cacheKey, account);
                storeInRequest(request, account);
            } else {
                // A failed check drops any cache entry for this header.
                basicAuthCache.invalidate(cacheKey);
            }
            return account;
        }

    }

    /**
     * basic access authentication
     *
     * @return the account if found.
     */
    private static Account authenticateBasicHeader(Controller controller,
                                          HttpServletRequest request)
    {
        String authHeader = request.getHeader("Authorization");
        if (StringUtils.isBlank(authHeader)
            || !authHeader.startsWith("Basic ")) {
            return null;
        }

        boolean setThreadLocal = false;
        Account account = null;
        try {
            // Strips the six characters of "Basic " before Base64 decoding.
            String userpassEncoded = authHeader.substring(6);
            String up = new String(Base64.decode(userpassEncoded), "UTF-8");
            // Splits at the first colon, so the password may contain colons: u:p:q gives username
            // u and password p:q. A decoded value without any colon returns null without marking
            // the request checked.
            int pos = up.indexOf(':');
            if (pos < 0) {
                return null;
            }
            String username = up.substring(0, pos);
            char[] pwd = up.substring(pos + 1).toCharArray();
            // make the request available to the security manager
            if (getRequest() == null) {
                // The request is bound only when the thread has none. The finally block unbinds
                // only what was bound here, leaving an outer request in place.
                CURRENT_REQUEST.set(request);
                setThreadLocal = true;
            }
            // With a blank username or an empty password no check runs and account stays null.
            // Null is then returned without the request being marked checked.
            if (StringUtils.isNotBlank(username) && pwd != null && pwd.length > 0) {
                account = controller.getSecurityManager().authenticate(username, pwd);
                LoginUtil.clear(pwd);
                if (account == null) {
                    // Turning a rejected login into a SecurityException sends it to the catch
                    // below, which records a checked-but-failed outcome on the request.
                    throw new SecurityException("Invalid credentials");
                }
            }

            if (account != null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Basic auth: " + username + " from "
                        + request.getRemoteAddr() + " successful");
                }
                if (account.hasPermission(AdminPermission.INSTANCE)) {
                   LOG.warning("HTTP Basic Authentication is deprecated for admin accounts. " +
                        "Use token-based authentication (Authorization: Bearer <TOKEN>) instead. " +
                        "See https://apidoc.example for details. " +
                        "Account: " + username + ", IP: " + request.getRemoteAddr() + ", URI: " + request.getRequestURI());
                }
                storeInRequest(request, account);
            }
        } catch (IllegalArgumentException | SecurityException e) {
            LOG.fine("Basic access authentication failed: " + e);
            storeInRequest(request, null);
            return null;
        } catch (Exception e) {
            LOG.log(Level.WARNING,"Unable to check basic authorization header: " + e, e);
            return null;
        } finally {
            if (setThreadLocal) {
                CURRENT_REQUEST.set(null);
            }
        }

        return account;
    }

    /**
     * try authenticate by username and password obfuscated
     *
     * @param request
     * @return the valid account
     */
    private static Account authenticateParameters(Controller controller,
                                           HttpServletRequest request)
    {
        String username = request.getParameter("Username");
        String passwordObfuscated = request.getParameter("PasswordOBF");
        char[] password = Util.toCharArray(request.getParameter("Password"));
        if (password == null) {
            password = LoginUtil.deobfuscate(passwordObfuscated);
        }

        // Returns before the deprecation warning when either part is missing, so only actual login
        // attempts are logged.
        if (StringUtils.isBlank(username) || password == null || password.length == 0) {
            return null;
        }

        LOG.warning("INT-1687 Deprecated: Parameter-based authentication used by "
                    + username + " from " + request.getRemoteAddr() + " on "
                    + request.getRequestURI() + ". Use token or Basic Auth instead.");
        Account account = null;
        try {
            // Ask security manager
            account = controller.getSecurityManager().authenticate(username, password);
            // The password array is wiped on both the success path and the exception path.
            LoginUtil.clear(password);
            
            if (account != null && LOG.isLoggable(Level.FINE)) {
                LOG.fine("Param auth: " + username + " from " + request.getRemoteAddr()
                            + " successful");
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING,"Unable to check parameter authorization: " + e, e);
            account = null;
            LoginUtil.clear(password);
        }
        
        return account;
    }

    /**
     * authenticates by a token from parameter or header
     *
     * @param controller
     * @param request
     * @return the account if the token is valid, otherwise null
     */
    static Account authenticateToken(Controller controller,
                                     HttpServletRequest request)
    {

        String token = null;

        // Token sources are tried in a fixed order, each one only while no token has been found
        // yet: the federatedToken parameter, the Token parameter, the Token header, the
        // Authorization Bearer value and the PasswordOBF header.
        if (request.getHeader("serviceURL") != null) {

            // A federated token is only used if the issuing service is
            // another known server than this one.
            String jwtIssuerURL = request.getHeader("serviceURL");
            ServerInfo issuerInfo = null;
            if (StringUtils.isNotBlank(jwtIssuerURL)) {
                jwtIssuerURL = UrlNormalizer.normalize(jwtIssuerURL);
                issuerInfo = DAOProvider.getInstance(controller).getServerDAO()
                    .findByWebUrl(jwtIssuerURL);
            }
            // A serviceURL that matches no known server, or that matches this server itself,
            // leaves federatedToken unused.
            if (issuerInfo != null && !issuerInfo.equals(ServerContext.getInstance(controller).getLocalServerInfo())) {
                // Another instance issued this token
                token = request.getParameter("federatedToken");
            }
        }

        if (StringUtils.isBlank(token)) {
            token = request.getParameter("Token");
            if (StringUtils.isNotBlank(token)) {
                Level level = Level.WARNING;
                if (request.getRequestURI() != null
                    && request.getRequestURI().contains("/thumb/")
                    && RequestUtil.isAndroidApp(request)) {
                    // Thumbnail requests of the Android app only log at FINE.
                    level = Level.FINE;
                }
                if (LOG.isLoggable(level)) {
                    LOG.log(level, "INT-1687 Deprecated: Token passed as URL parameter from "
                                + request.getRemoteAddr() + " on " + request.getRequestURI()
                                + ". Use Authorization header instead.");
                }
            }
        }

        if (StringUtils.isBlank(token)) {
            token = request.getHeader("Token");
        }

        if (StringUtils.isBlank(token)) {
            // Check for Token by Authorization header, Bearer param style
            token = request.getHeader("Authorization");
            if ((StringUtils.isNotBlank(token) && token.startsWith("Bearer"))) {
                // replace removes every occurrence of Bearer, and trim drops the remaining space,
                // so "Bearer abc" gives abc.
                token = token.replace("Bearer", "").trim();
            } else {
                // Another scheme (a failed Basic auth) is no token: the PasswordOBF header below
                // is still checked.
                token = null;
            }
        }

        if (StringUtils.isBlank(token)) {
            token = request.getHeader("PasswordOBF");
        }

        if (StringUtils.isBlank(token)) {
            return null;
        } else {
            Account account = null;

            // Clearing first means the SEVERE overwrite log in setSessionAccount does not fire for
            // a thread still holding another account. It also binds this request to the thread
            // during the check.
            try {
                // Reset any previous accounts to null
                setSessionAccount(null, request);

                // The plaintext token serves as both the lock key and the cache key, drawing on
                // the same lock pool as the Basic-auth cache.
                synchronized (lockFor(token)) {
                    Account cached = tokenCache.getValidEntry(token);
                    if (cached != null && cached.isValid()) {
                        account = cached;
                    } else {
                        account = controller.getSecurityManager().authenticate(token);
                        if (account != null) {
                            tokenCache.put(token, account);
                        } else {
                            tokenCache.invalidate(token);
                        }
                    }
                }

                if (account != null) {
                    // On success the thread keeps both the account and the request after this
                    // method returns; every failure path clears them through clearAccount.
                    setSessionAccount(account, request);
                    storeInRequest(request, account);
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.fine("Token auth: " + account.getUsername() + " from "
                            + request.getRemoteAddr() + " successful");
                    }
                } else {
                    clearAccount();
                }

            } catch (SecurityException e) {
                // Token not valid
                LOG.log(Level.FINE, e.getClass().getSimpleName() + ": " + e.getMessage());
                account = null;
                clearAccount();
            } catch (Exception e) {
                LOG.log(Level.WARNING,"Check of token failed: " + e, e);
                clearAccount();
                account = null;
            }

            return account;
        }
    }

    /**
     * Checks a token directly, with no cache and no thread-local or request state. Reject refuses
     * a blank token before any check, and failures are logged and give null.
     */
    public static Account authenticateTokenString(Controller controller, String token) {
        Reject.ifBlank(token, "String is blank");
        Account account;
        try {
            account = controller.getSecurityManager().authenticate(token);
            if (account != null && LOG.isLoggable(Level.FINE)) {
                LOG.fine("Token auth: " + account.getUsername() + " successful");
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING,"Check of token failed: " + e, e);
            account = null;
        }
        return account;
    }

    /**
     * Tries to authenticate the request with an external authentication
     * provider.
     *
     * @param controller controller instance
     * @param request request instance
     * @return the associated account, or null if invalid or not present.
     */
    public static Account authenticateWithProvider(Controller controller, HttpServletRequest request) {
        ShibbolethAuthenticator shibbolethAuthenticator = new ShibbolethAuthenticator(controller);
        // A new authenticator is built on every call.
        return shibbolethAuthenticator.authenticateRequest(request);
    }


    public static String describeSession() {
        try {
            Member source = RemoteServiceRegistry.getCallSource();
            String retval;
            // A bound request takes precedence over a remote-service call source. With neither,
            // the description is empty, and any exception becomes "unknown" plus its message.
            if (getRequest() != null) {
                retval = (RequestUtil.isMobileBrowser(getRequest()) ? "mobile " : "web ") + "(" + getRequest().getRemoteAddr() + ")" + " to uri " + getRequest().getRequestURI();
            } else if (source != null) {
                retval = "client " + source.getNick() + "/" + source.getReconnectAddress();
            } else {
                retval = "";
            }
            return retval;
        } catch (Exception e) {
            return "unknown " + e.getMessage();
        }
    }

}
