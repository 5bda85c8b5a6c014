/*
 * Authenticates users and decides their permissions on the server. Logins by token, one-time
 * password, credentials or SAML all finish in completeLogin. That method links the calling node to
 * the account in the session store, stores the account once and hands follow-up work to IO threads
 * and scheduled tasks. Permission checks for a remote node find its account through that session
 * link, and the cluster's own server nodes map to an internal system account.
 * applySecuritySettings installs the admin account and two static permission hooks. startServices
 * starts a paced, repeating account check, and stopServices cancels it.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.d2d.D2DSocketConnectionHandler;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.security.AbstractSecurityManager;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountExpiredException;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AccountNotActiveException;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.AllFoldersAdminPermission;
import de.prinonor.powerfolder.security.AnonymousAccount;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.ChangePreferencesPermission;
import de.prinonor.powerfolder.security.ChangeTransferModePermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderDeletePermission;
import de.prinonor.powerfolder.security.FolderOwnerPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.FolderRemovePermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.security.SecurityManager;
import de.prinonor.powerfolder.security.SecurityManagerEvent;
import de.prinonor.powerfolder.security.SecurityManagerListener;
import de.prinonor.powerfolder.security.SystemSettingsPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.accountrule.FederationAccountMerger;
import de.prinonor.powerfolder.server.accountrule.SubscriptionCheck;
import de.prinonor.powerfolder.server.accountrule.SyncMandatoryCheck;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.crm.DocumentRecord;
import de.prinonor.powerfolder.server.crm.SugarCrmClient;
import de.prinonor.powerfolder.server.dao.ConfigService;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.FolderSettingsDao;
import de.prinonor.powerfolder.server.dao.ServerInfoDAO;
import de.prinonor.powerfolder.server.account.AccountServiceImpl;
import de.prinonor.powerfolder.clientserver.ActivityService;
import de.prinonor.powerfolder.server.ldap.AuthType;
import de.prinonor.powerfolder.server.accounts.ldap.Authenticator;
import de.prinonor.powerfolder.server.accounts.ldap.DatabaseAuthenticator;
import de.prinonor.powerfolder.server.ldap.LdapAccountImporter;
import de.prinonor.powerfolder.server.accounts.ldap.LdapMatcher;
import de.prinonor.powerfolder.server.accounts.ldap.NoPasswordAuthenticator;
import de.prinonor.powerfolder.server.accounts.ldap.RadiusAuthenticator;
import de.prinonor.powerfolder.server.servlet.ClientPlatform;
import de.prinonor.powerfolder.server.servlet.DeviceType;
import de.prinonor.powerfolder.server.servlet.GeoIpLookup;
import de.prinonor.powerfolder.server.servlet.ParameterParser;
import de.prinonor.powerfolder.server.servlet.ParameterParser.ParsedParts;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.share.SmbContext;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.net.AddressRange;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The server security manager.
 * 
 */
public class ServerSecurityManager extends AbstractSecurityManager {
    /**
     * This one value is both a threshold and a delay. delayRepeatLogin sleeps when a node login
     * comes within this many ms of the account's previous login, and completeLogin waits this long
     * before synchronizing a node's folder memberships.
     */
    public static final long LOGIN_DELAY_MILLIS = 2500L;

    /**
     * Window in which a repeated Desktop/WebDAV login of the same account is
     * considered a duplicate and not recorded in the login history again.
     */
    public static final long DUPLICATE_LOGIN_WINDOW_MILLIS = 60000L;

    /**
     * Username given to the admin account when no other is configured. applySecuritySettings also
     * looks this account up to check its password.
     */
    public static final String DEFAULT_ADMIN_USERNAME = "admin";
    /**
     * Paired with the default admin username. applySecuritySettings logs a severe message while
     * the admin account still accepts it.
     */
    public static final String DEFAULT_ADMIN_PASSWORD = "password";

    /**
     * Period of the account check after its first run: 3 × 60 × 60 × 1000 = 10,800,000 ms, so
     * accounts are checked every three hours.
     */
    private static final long ACCOUNT_CHECK_INTERVAL_MILLIS = 3 * 60 * 60 * 1000L;
    /**
     * Target span of one account check run. computeCheckDelay spaces the pages so that the checked
     * share of accounts follows the elapsed share of this hour.
     */
    private static final long HOUR_MILLIS = 60 * 60 * 1000L;
    /**
     * Minimum pause per account between check pages, so a page of 100 accounts waits at least
     * 5,000 ms.
     */
    private static final long MIN_CHECK_DELAY_MILLIS = 50;

    /**
     * Listener-support object created by ListenerSupportFactory. Calling nodeAccountStateChanged
     * on it, as fireAccountStateChanged does, reaches the listeners registered through
     * addListener.
     */
    private SecurityManagerListener securityListeners;

    /**
     * The stores below are fetched once from DAOProvider in the constructor. All account, session,
     * token, config, server and folder-settings lookups in this class go through them.
     */
    private AccountStore accountStore;
    /**
     * Set by startServices and cleared by stopServices. It is volatile because the account check
     * task and node events read it on other threads, and both return early while it is false.
     */
    private volatile boolean started;
    /**
     * Server identity taken from the ServerContext at construction. Installed admin accounts are
     * assigned to it. A disconnected node's session is removed only when its account has no server
     * or this one.
     */
    private ServerInfo localServerInfo;
    private SessionStore sessionStore;
    private ConfigService configStore;
    private ServerInfoDAO serverInfoStore;
    private TokenDAO tokenStore;
    private FolderSettingsDao folderSettingsStore;
    /**
     * Account returned for the cluster's own server nodes. It is built in the constructor with
     * admin and all-folders admin rights and unlimited storage.
     */
    private Account systemAccount;

    /**
     * Static, so it outlives any single manager instance. It holds the folders that hasPermission
     * has already reported as having no owner, which limits that warning to one per folder while
     * the class is loaded.
     */
    private static Set<FolderInfo> foldersWithoutOwner = new HashSet<FolderInfo>();
    private ServerContext server;
    /**
     * Handle of the repeating account check scheduled in startServices, kept so that stopServices
     * can remove it.
     */
    private ScheduledFuture<?> accountCheckFuture;

    /**
     * Requires a non-null ServerContext. createAuthenticator runs here to pick an authenticator
     * from the current config. Logins call it again, so config changes take effect at the next
     * login.
     */
    public ServerSecurityManager(Controller controller, ServerContext server) {
        super(controller);
        Reject.ifNull(server, "Server");

        this.localServerInfo = server.getLocalServerInfo();
        this.accountStore = DAOProvider.getInstance(controller).getAccountDAO();
        this.sessionStore = DAOProvider.getInstance(controller).getSessionStore();
        this.serverInfoStore = DAOProvider.getInstance(controller).getServerDAO();
        this.configStore = DAOProvider.getInstance(controller).getConfigService();
        this.tokenStore = DAOProvider.getInstance(controller).getTokenDAO();
        this.folderSettingsStore = DAOProvider.getInstance(controller).getFolderSettingsDao();
        this.server = server;
        securityListeners = ListenerSupportFactory.createListenerSupport(
            SecurityManagerListener.class);

        // Define system account for "internal" stuff
        systemAccount = new AnonymousAccount();
        // The internal account is anonymous and holds full admin rights. getAccountForMember hands
        // it out for local cluster server nodes.
        systemAccount.setUsername("SYSTEM");
        systemAccount.grant(AdminPermission.INSTANCE);
        systemAccount.grant(AllFoldersAdminPermission.INSTANCE);

        // Never expires
        systemAccount.getOSSubscription().setStorageSizeUnlimited();

        createAuthenticator();
        if (isInfo()) {
            logInfo("Using auth " + createAuthenticator());
        }
    }

    /**
     * Returns the controller's security manager only when it is this server class. For any other
     * SecurityManager type it returns null, so callers have to check the result.
     */
    public static ServerSecurityManager ofController(Controller controller) {
        Reject.ifNull(controller, "Controller");
        SecurityManager securityManager = controller.getSecurityManager();
        if (!(securityManager instanceof ServerSecurityManager)) {
            return null;
        }
        return (ServerSecurityManager) securityManager;
    }

    // Authentication *********************************************************

    @Override
    public Account authenticate(String token) {
        // Blank or expired tokens return null before any lookup or session change. A resolved
        // account must still have a valid subscription and an activation date, pass the admin IP
        // rule and be inside its validity dates before completeLogin runs.
        ProfilingEntry pe = Profiling.start();
        if (StringUtils.isBlank(token)) {
            return null;
        }

        if (Token.isExpired(token)) {
            return null;
        }

        // Only Android app requests are checked. This can throw SecurityException before the token
        // is looked up.
        checkClientVersion();

        // Get the member who's the sender of this message.
        final Member member = RemoteServiceRegistry.getCallSource();
        try {
            // The caller node's info is passed so that a token bound to a node resolves only from
            // that node. Web calls pass null, which only tokens without a node binding accept.
            Account account = resolveTokenAccount(
                    token,
                    member != null ? member.getInfo() : null);
            if (account == null) {
                throw new AuthenticationFailedException(
                        "Authentication failed. Please re-login");
            }
            // Order matters: expiry is tested before activation, so an account that is both
            // expired and never activated reports AccountExpiredException.
            if (!account.getOSSubscription().isValid()) {
                throw new AccountExpiredException(account);
            }
            if (account.getActivationDate() == null) {
                throw new AccountNotActiveException();
            }

            checkAdminIpAllowed(account);

            // Admins skip the validity dates here, but checkAdminIpAllowed above still applies to
            // them.
            checkSubscriptionValidity(account);
            logSuccessfulAuth(account, null, "TOKEN");
            // Login bookkeeping starts only after every check has passed. An exception thrown
            // inside it still reaches the catch below and removes the member's session.
            completeLogin(account, member, null);
            return account;
        } catch (Exception e) {
            // Any failure removes the caller's session, so a node is not left logged in after a
            // rejected token. This method declares no checked exceptions, so the SecurityException
            // types must be unchecked. The instanceof tests therefore go from most to least
            // specific: testing RuntimeException first would turn security failures into a null
            // result.
            if (member != null) {
                removeSession(member);
            }
            if (e instanceof AuthenticationFailedException) {
                logFine("Unable to authenticate user by token. "
                        + e.getMessage() + getRequestSuffix());
                // Rethrow SE
                throw (SecurityException) e;
            }
            if (e instanceof SecurityException) {
                logWarning("Unable to authenticate user by token. "
                        + e.getMessage() + getRequestSuffix());
                // Rethrow SE
                throw (SecurityException) e;
            }
            // Unexpected runtime errors and checked exceptions are logged and become null instead
            // of propagating.
            if (e instanceof RuntimeException) {
                logSevere("RuntimeException while authenticate user by token. "
                        + e.getMessage() + getRequestSuffix(), e);
                return null;
            }
            logWarning("Unable to authenticate user by token. " + e
                    + getRequestSuffix());
            logFiner(e);
            return null;
        } finally {
            Profiling.end(pe);
        }
    }

    @Override
    public Account authenticate(String login, Object credentials) {
        // A blank login, null credentials or an empty char array returns null without a lookup,
        // profiling or session change.
        if (StringUtils.isBlank(login) || credentials == null
                || (credentials instanceof char[]
                        && ((char[]) credentials).length == 0)) {
            return null;
        }

        ProfilingEntry pe = Profiling.start();

        // As with tokens, an Android app below the configured minimum version is rejected before
        // any account lookup.
        checkClientVersion();

        // Get the member who's the sender of this message.
        final Member member = RemoteServiceRegistry.getCallSource();
        try {
            // A client may send a token in place of a password. It is used only if it is
            // unexpired, resolves to an account, and that account's username or one of its emails
            // equals the login ignoring case. The token overload then does all checks and
            // bookkeeping. Otherwise the string goes on to the password authenticators.
            if (credentials instanceof char[]
                    && Token.looksLikeToken((char[]) credentials)) {
                String s = new String((char[]) credentials);
                if (!Token.isExpired(s)) {
                    Account tokenAccount = resolveTokenAccount(s,
                            member != null ? member.getInfo() : null);
                    if (tokenAccount != null
                            && matchesLogin(tokenAccount, login)) {
                        return authenticate(s);
                    }
                }
            }
            // Authenticate account
            Account account = createAuthenticator().authenticate(login,
                    credentials);
            // The authenticator is rebuilt for each call, so it follows the current config. A null
            // result is reported as an unknown account.
            if (account == null) {
                throw new SecurityException("Unable to authenticate user "
                        + login + ". Account not found");
            }
            if (!account.getOSSubscription().isValid()) {
                throw new AccountExpiredException(account);
            }
            // Only this path sends the registration mail again for an inactive account, on an IO
            // thread. The token path just throws.
            if (account.getActivationDate() == null) {
                notifyAccountNotActive(account);
                throw new AccountNotActiveException();
            }

            checkAdminIpAllowed(account);

            checkSubscriptionValidity(account);
            logSuccessfulAuth(account, login, null);
            // The credentials are passed on so that completeLogin can rehash the stored password
            // from the plain char array.
            completeLogin(account, member, credentials);

            return account;
        } catch (AuthenticationFailedException e) {
            // Caught ahead of the general handler: the failure is logged at info level and
            // rethrown. Unlike the other failures, it leaves the member's session in place. The
            // login "hotline" is never logged, compared ignoring case.
            if (!"hotline".equalsIgnoreCase(login)) {
                logInfo("Unable to authenticate user " + login + ": "
                        + e.getMessage() + getRequestSuffix());
            }
            throw e;
        } catch (Exception e) {
            if (member != null) {
                removeSession(member);
            }
            // Same order as in the token overload: security failures are rethrown, while other
            // runtime errors and checked exceptions are logged and return null.
            if (e instanceof SecurityException) {
                if (!"hotline".equalsIgnoreCase(login)) {
                    logWarning("Unable to authenticate user " + login + ": "
                            + e.getMessage() + getRequestSuffix());
                }
                throw (SecurityException) e;
            }
            if (e instanceof RuntimeException) {
                logSevere("RuntimeException while authenticate user " + login
                        + ". " + e.getMessage() + getRequestSuffix(), e);
                return null;
            }
            logWarning("Unable to authenticate user " + login + ": " + e
                    + getRequestSuffix());
            logFiner(e);
            return null;
        } finally {
            Profiling.end(pe);
        }
    }

    @Override
    public void processAfterShibbolethLogin(Account account) {
        // For an account already authenticated by the SAML flow. Only the validity dates are
        // checked here; then the login is logged as SAML and completed like the other paths.
        Reject.ifNull(account, "Shibboleth account is null");
        ProfilingEntry pe = Profiling.start();

        checkSubscriptionValidity(account);

        // Get the member who's the sender of this message.
        final Member member = RemoteServiceRegistry.getCallSource();
        logSuccessfulAuth(account, null, "SAML");
        completeLogin(account, member, null);
        Profiling.end(pe);
    }

    private void checkClientVersion() {
        // The check applies only to requests from the Android app, and only when a minimum version
        // is configured.
        HttpServletRequest request = WebAuth.getRequest();
        if (request == null || !RequestUtil.isAndroidApp(request)) {
            return;
        }
        if (!ConfigurationEntry.NET_VERSION_MINIMUM
                .hasNonBlankValue(getController())) {
            return;
        }

        String expectedMinVersion = ConfigurationEntry.NET_VERSION_MINIMUM
                .getValue(getController());
        String appVersion = RequestUtil.getAppVersion(request);
        // Requests without a version pass. A known version is rejected when Util.compareVersions
        // returns true for the configured minimum and that version.
        if (appVersion == null) {
            // Unknown app version
            return;
        }
        if (StringUtils.isNotBlank(appVersion)
                && Util.compareVersions(expectedMinVersion, appVersion)) {
            throw new SecurityException(
                    "Version of App too old. Minimum required version: "
                            + expectedMinVersion);
        }
    }

    /** Checks if login is allowed from current IP for admin accounts */
    private void checkAdminIpAllowed(Account account) {
        // Accounts without AdminPermission are never restricted by source IP.
        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            return;
        }
        // IP check for admin logins
        if (!isSourceIpAllowed()) {
            throw new SecurityException("Unable to authenticate user " + account.getUsername() + ". Login from IP forbidden");
        }
    }

    /**
     * Validates that the subscription is currently valid based on validity
     * dates.
     */
    private void checkSubscriptionValidity(Account account) {
        // Admins are exempt from validity dates
        if (account.hasPermission(AdminPermission.INSTANCE)) {
            return;
        }

        OnlineStorageSubscription sub = account.getOSSubscription();
        // Either bound may be missing: a null validFrom or validTill leaves that side open. The
        // message text of each rejection comes from configuration.
        Date now = new Date();

        Date validFrom = sub.getValidFrom();
        Date validTill = sub.getValidTill();

        // Check if not yet valid
        if (validFrom != null && now.before(validFrom)) {
            throw new AuthenticationFailedException(
                    ConfigurationServerEntry.REGISTER_ACCOUNT_NOT_YET_VALID_MESSAGE
                            .getValue(getController()));
        }

        // Check if expired
        if (validTill != null && now.after(validTill)) {
            throw new AuthenticationFailedException(
                    ConfigurationServerEntry.REGISTER_ACCOUNT_EXPIRED_MESSAGE
                            .getValue(getController()));
        }
    }

    /**
     * Checks if the current IP is allowed for admin login based on
     * LOGIN_ADMIN_IP_LIST setting. If setting is null or empty, always
     * permitted.
     * 
     * @return true if login allowed, false otherwise.
     */
    private boolean isSourceIpAllowed() {
        // A comma-separated list of ranges. Each entry is trimmed, blank entries are skipped, and
        // the rest are parsed by AddressRange.parseRange one by one until one contains the source.
        String allowedCIDRs = ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST
                .getValue(getController());
        if (StringUtils.isBlank(allowedCIDRs)) {
            return true;
        }

        try {
            InetAddress sourceAddress = null;
            
            // The source address comes first from the calling node's reconnect address. The web
            // request's remote address is used only when there is no node or the node gave no
            // address.
            Member member = RemoteServiceRegistry.getCallSource();
            if (member != null) {
                sourceAddress = member.getReconnectAddress().getAddress();
            }
            
            if (sourceAddress == null) {
                HttpServletRequest request = WebAuth.getRequest();
                if (request != null) {
                    try {
                        sourceAddress = InetAddress.getByName(request.getRemoteAddr());
                    } catch (UnknownHostException e) {
                        // A remote address that cannot be resolved denies the admin login rather
                        // than skipping the check.
                        logWarning("Unable to determine source IP address for login request: " + request.getRemoteAddr() + ". " + e);
                        return false;
                    }
                }
            }

            if (sourceAddress == null) {
                logWarning("Unable to determine source IP address for login request");
                return false;
            }

            // The address from InetAddress.getLoopbackAddress() always passes, even when no listed
            // range contains it.
            if (InetAddress.getLoopbackAddress().equals(sourceAddress)) {
                return true;
            }

            String[] allowed = allowedCIDRs.split(",");
            for (String cidrs : allowed) {
                cidrs = cidrs.trim();
                if (cidrs.length() > 0) {
                    try {
                        AddressRange range = AddressRange
                                .parseRange(cidrs);
                        // Only IPv4 sources are compared with ranges. With a non-empty list, any
                        // other source that is not the loopback address ends at return false.
                        if (sourceAddress instanceof Inet4Address) {
                            Inet4Address address = (Inet4Address) sourceAddress;
                            if (range.contains(address)) {
                                return true;
                            }
                        }
                    } catch (ParseException e) {
                        // A malformed entry is logged with the config key and skipped; the
                        // remaining entries are still tried.
                        logWarning(
                                "Invalid IP range format: " + cidrs + " in setting: "
                                        + ConfigurationServerEntry.LOGIN_ADMIN_IP_LIST
                                                .getConfigKey());
                    }
                }
            }
            return false;
        } catch (RuntimeException e) {
            // Any runtime error during the check denies the login.
            logSevere("Unable to determine if login allowed by IP range. " + e);
            return false;
        }
    }

    /**
     * Check that the provided login matches the account. Prevents passing of
     * some other valid token together with wrong login.
     * 
     * @param account
     *            account lookup from login
     * @param login
     *            the login to check
     * @return true if username or an entry in email matches the login
     */
    private boolean matchesLogin(Account account, String login) {
        // Compared ignoring case: the username first, then each email.
        if (account.getUsername().equalsIgnoreCase(login)) {
            return true;
        }
        for (String email : account.getEmails()) {
            if (email.equalsIgnoreCase(login)) {
                return true;
            }
        }
        return false;
    }

    private Account resolveTokenAccount(String token,
            MemberInfo nodeID) {
        // A token with an extractable ID is looked up in the token store. It must validate, name
        // an account, and be either unbound or bound to nodeID. Any other string is treated as a
        // one-time password. In both cases an LDAP-backed account is then checked against LDAP
        // again.
        ProfilingEntry pe = Profiling.start();
        Account account = null;
        String tokenID = Token.extractId(token);
        if (StringUtils.isNotBlank(tokenID)) {
            Token tokenObject = tokenStore
                    .findByID(tokenID);

            if (tokenObject != null && tokenObject.validate(token)
                    && tokenObject.getAccountInfo() != null
                    && (tokenObject.getNodeInfo() == null || tokenObject
                            .getNodeInfo().equals(nodeID))) {
                account = accountStore.findByOID(tokenObject
                        .getAccountInfo().getOID());
            }
        } else {
            // The one-time password is matched by the raw string. The invalidation is stored at
            // once, before the login continues, so even a login that fails afterwards uses it up.
            account = accountStore.findByOTP(token);
            if (account != null) {
                account.invalidateOTP();
                accountStore.updateOTP(account);
            }
        }
        
        // Each LDAP configuration that still finds the user by username and DN must still match
        // its search by username or by at least one email; otherwise the whole resolution returns
        // null. Each match replaces the account with the LDAP copy, so with several configurations
        // the last one that finds the user wins.
        if (account != null && account.authByLDAP()) {
            for (LDAPConfiguration ldapConfig : ServerContext.getInstance(
                    getController()).getLdapConfigurations()) {
                LdapAccountImporter ldapAccountImporter = new LdapAccountImporter(
                        getController(), ldapConfig);
                Account ldapAccount = ldapAccountImporter.findAccount(
                        account.getUsername(), account.getLdapDN());
                if (ldapAccount != null) {
                    // Still a match in LDAP?
                    LdapMatcher ldapMatcher = new LdapMatcher(
                            getController(), ldapConfig);
                    boolean ldapMatches = ldapMatches(ldapMatcher,
                            ldapAccount.getUsername());
                    for (String email : ldapAccount.getEmails()) {
                        // Every email is looked up even after a match, because the OR is applied
                        // after each lookup rather than short-circuiting.
                        boolean m = ldapMatches(ldapMatcher, email);
                        ldapMatches |= m;
                    }
                    if (!ldapMatches) {
                        logInfo(ldapAccount
                                + ": Not longer matches LDAP search query on username ("
                                + ldapAccount.getUsername()
                                + ") or any email ("
                                + ldapAccount.getEmails() + ")");
                        return null;
                    }
                    account = ldapAccount;
                }
            }
        }
        Profiling.end(pe);
        return account;
    }

    /**
     * A SecurityException from the lookup counts as no match, so a lookup that throws is treated
     * like a missing entry.
     */
    private boolean ldapMatches(LdapMatcher ldapMatcher, String username) {
        try {
            return ldapMatcher.lookup(username) != null;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Updates the last login date in SugarCRM for the record referenced by
     * custom3.
     */
    private void updateSugarCrmLastLogin(final Account account) {

        // Runs on an IO thread, so the CRM call does not hold up the login, and a failure is only
        // logged. The record ID is the account's custom3 value, and the last login date is read
        // when the task runs.
        Runnable r = new Runnable() {
            @Override
            public void run() {

                try {
                    SugarCrmClient sugarCrmClient = SugarCrmClient
                            .fromConfiguration(getController());
                    if (sugarCrmClient.isUrlSet()) {
                        DocumentRecord document = new DocumentRecord();
                        document.setId(account.getCustom3());
                        document.setLastLoginDate(account.getLastLoginDate());
                        sugarCrmClient.storeLead(document);
                    }
                } catch (Exception e) {
                    logWarning(
                        "Unable to update last login date SugarCRM ("
                                    + e + ") " + account);
                }
            }
        };
        getController().getIOProvider().startIO(r);
    }

    @Override
    public void logout() {
        // For a node caller, the session is removed and nodeAccountStateChanged runs with folder
        // synchronization, so listeners and folder memberships see the logout. Web logouts only
        // clear the account held by WebAuth.
        ProfilingEntry pe = Profiling.start();
        // Get the member who's the sender of this message.
        final Member member = RemoteServiceRegistry.getCallSource();
        if (member != null) {
            removeSession(member);
            nodeAccountStateChanged(member, true);
        }
        logFine("Logout from " + (member != null ? member.getNick() : "web"));
        WebAuth.clearAccount();
        Profiling.end(pe);
    }

    /**
     * Shared tail of every successful login, run after all checks. Steps run in this order:
     * repeat-login delay, optional rehash, blocking login script, stickiness, session and last
     * login source, federation merge, profile auto-config, folder mounting, a single write, then
     * background checks, server switch, non-blocking script and CRM update. tainted records
     * whether any step changed stored fields, which decides between a full store and a
     * last-login-only update.
     */
    private void completeLogin(Account account, Member member,
            Object credentials)
    {
        // Protect against fast re-logins
        delayRepeatLogin(member, account);

        ProfilingEntry pe = Profiling.start();
        boolean tainted = false;
        
        // Rehash password to Argon2id if the stored hash needs it and the
        // credentials are a char[] (plain password).
        if (credentials instanceof char[]
                && LoginUtil.needsRehash(account.getPassword())) {
            // Only char[] credentials are rehashed, so token and SAML logins never rehash. The
            // plain password is hashed again, and the caller's char array is then handed to
            // LoginUtil.clear.
            account.setPasswordSalted((char[]) credentials);
            LoginUtil.clear((char[]) credentials);
            tainted = true;
            logInfo(account + ": Password rehashed to Argon2id");
        }
        
        // Remember before we update
        boolean wasFirstLogin = account.getLastLoginDate() == null;
        // Both values are captured before anything below can set a new last login date.
        // wasFirstLogin tells the login script and auto-config whether this is the first login,
        // and previousLogin drives the server-switch decision further down.
        Date previousLogin = account.getLastLoginDate();
        
        // Computed by SiteUtils for this account, member and local server. The blocking login
        // script runs only when it is true.
        final boolean thisServer = SiteUtils.isHandledHere(account, member,
                this.server.getLocalServerInfo());
        if (SiteUtils.isLoginScriptEnabled(getController()) && !SiteUtils.isApiContext()
                && SiteUtils.isLoginScriptBlocking(getController()) && thisServer) {
            // The account is stored before the blocking script runs and read again by OID
            // afterwards. Later steps therefore work on the stored state after the script, not on
            // the object from before it.
            accountStore.store(account);
            logInfo(account + ": Calling login script, first login: " + wasFirstLogin + ", triggered by " + SiteUtils.getTriggerSource());
            SiteUtils.runLoginScript(getController(), account, wasFirstLogin);
            // Re-Fetch!
            account = accountStore.findByOID(account.getOID());
            logInfo(account + ": Login script completed");
        } else if (SiteUtils.isLoginScriptEnabled(getController())) {
            logFine(account + ": Login script skipped - handledHere: " + thisServer + ", API context: " + SiteUtils.isApiContext() + ", wait: " + SiteUtils.isLoginScriptBlocking(getController()) + ", triggered by " + SiteUtils.getTriggerSource());
        }

        // applyStickiness reports through its result whether it changed the account, and that
        // result joins tainted.
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS
            .getValueBoolean(getController())) {
            tainted |= this.server.getAccountBaseDirResolver().applyStickiness(account);
        }
        // For node logins, the node becomes the last login source and the session is created only
        // now, after all checks. Web logins clear the last login source instead, and that change
        // is not counted in tainted.
        if (member != null) {
            tainted |= account.setLastLoginFrom(member.getInfo());
            // Member must be confirmed at this point!
            saveSession(member, account);
        } else {
            // Clear last login IP on web logins
            account.setLastLoginFrom(null);
        }
        
        // Copy final reference for use in closures
        final Account loggedAccount = account;

        // With federation and federated merge both enabled, the merge check runs 500 ms later on a
        // scheduled thread. It works on a freshly loaded copy of the account rather than this
        // object, and its failures are only logged.
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
            .getValueBoolean(getController())
            && ConfigurationEntry.SERVER_FEDERATED_MERGE
                .getValueBoolean(getController())) {
            getController().schedule(() -> {
                try {
                    Account freshAccount = accountStore.findByOID(loggedAccount
                        .getOID());
                    FederationAccountMerger merger = FederationAccountMerger
                        .create(getController());
                    if (freshAccount != null && merger.needsAction(freshAccount)) {
                        long mergeStart = System.currentTimeMillis();
                        merger.apply(freshAccount);
                        logInfo(freshAccount
                            + ": FederationConvertAccountCheck took "
                            + (System.currentTimeMillis() - mergeStart)
                            + "ms");
                    }
                } catch (Exception e) {
                    logWarning(
                        "Exception while checking federated account merge for "
                            + loggedAccount.getUsername() + ". "
                            + e.getMessage(), e);
                }
            }, 500);
        }

        // Don't update config of federated accounts
        if (!account.isFederatedAccount()) {
            // Federated accounts skip profile auto-configuration. A failing auto-config is logged
            // and does not stop the login.
            try {
                tainted |= Config
                    .autoConfigure(getController(), account, member,
                        wasFirstLogin);
            } catch (RuntimeException e) {
                logSevere("Failed to automatically apply profile to user "
                    + account.getUsername() + ". " +
                    e, e);
            }
        }

        // Folders are mounted on an IO thread. For node logins, folder memberships are
        // synchronized LOGIN_DELAY_MILLIS later on a scheduled thread.
        if (this.server.getFolderMounter() != null) {
            getController().getIOProvider().startIO(() -> {
                this.server.getFolderMounter().mountFolders(
                    loggedAccount);
            });
            if (member != null) {
                getController().schedule(() -> {
                    try {
                        member.synchronizeFolderMemberships();
                    } catch (Exception e) {
                        logWarning(
                                "Problem with post login work. " + e, e);
                    }
                }, LOGIN_DELAY_MILLIS);
            }
        }
        // A single write for the whole login: a full store if any step changed the account,
        // otherwise only the last login date. A failure of that date update is logged without
        // failing the login.
        if (tainted) {
            accountStore.store(account);
        } else {
            try {
                accountStore.updateLastLogin(account);
            } catch (RuntimeException e) {
                logWarning("Unable to update last login date of "
                    + account.getUsername() + ": " + e);
            }
        }

        // Post-login checks run on an IO thread with WebAuth set to the account for the length of
        // the task; the finally clears it again. SubscriptionCheck always runs, SyncMandatoryCheck
        // only when mandatory sync is configured, and the login is then recorded through
        // ActivityService.
        getController().getIOProvider().startIO(() -> {
            try {
                WebAuth.setAccount(loggedAccount);

                // After all updates are done, re-validate subscription
                SubscriptionCheck subscriptionCheck = new SubscriptionCheck(
                    getController());
                subscriptionCheck.check(loggedAccount);

                if (ConfigurationEntry.SERVER_SYNC_MANDATORY
                    .getValueBoolean(getController())) {
                    SyncMandatoryCheck syncMandatoryCheck = new SyncMandatoryCheck(
                        getController());
                    syncMandatoryCheck.check(loggedAccount);
                }
                RemoteServiceRegistry.getService(getController(),
                    ActivityService.class).recordLogin(
                        loggedAccount, member);
            } catch (Exception e) {
                logWarning("Problem with post login work. " + e, e);
            } finally {
                WebAuth.clearAccount();
            }
        });

        // The switch delay is configured in seconds. Example: a setting of 30 gives a 30,000 ms
        // delay, and only accounts whose previous login is older than max(2 * default value in
        // ms, 60,000) ms, or who never logged in, are considered for migration. The default (in
        // seconds) is converted to milliseconds like the setting.
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController())) {

            // Server-Switch delay.
            long dynamicMountDelay = 1000L * ConfigurationServerEntry
                .CLUSTER_NEW_CONNECTS_SWITCH_DELAY.getValueInt(
                    getController());

            // Only switch users that are not logged in for a while
            long lastSmallerThan = Math.max(1000L * Long.parseLong(
                ConfigurationServerEntry.CLUSTER_NEW_CONNECTS_SWITCH_DELAY
                    .getDefaultValue()) * 2, dynamicMountDelay * 2);

            // Starts false and becomes true only when the account never logged in or its previous
            // login is older than lastSmallerThan. Example: a switch delay setting of 0 gives
            // dynamicMountDelay 0 and a lastSmallerThan of twice the default in ms. An account
            // last seen earlier than that then switches at once on this thread instead of on a
            // schedule.
            boolean needServiceMigration = false;

            // Only if user not logged in for a while.
            needServiceMigration |= previousLogin == null
                || previousLogin.before(new Date(
                    System.currentTimeMillis() - lastSmallerThan));

            if (needServiceMigration) {
                // Reloads the account by OID and stores it only when the cluster manager reports a
                // switch. A failed store is logged unless Util.isMySQLDeadlock matches its root
                // cause; in both cases the account stays on this server for now.
                Runnable serverSwitchRunnable = () -> {
                    // Ensure switch happens in it's own TX
                    Account accountToSwitch = accountStore
                        .findByOID(loggedAccount.getOID());
                    if (accountToSwitch != null && server.getClusterManager()
                        .switchServerIfNeeded(accountToSwitch)) {
                        try {
                            accountStore.store(accountToSwitch);
                        } catch (RuntimeException e) {
                            // Sometimes TX fails. Do nothing, we will
                            // likely switch next time user logins.
                            if (!Util.isMySQLDeadlock(Util
                                .getRootCause(e))) {
                                logWarning(accountToSwitch
                                    + ": Unable to switch to new server. Now served by this server. Root cause: "
                                    + Util.getRootCause(e));
                            }
                        }
                    }
                };

                if (dynamicMountDelay > 0) {
                    getController().schedule(serverSwitchRunnable,
                        dynamicMountDelay);
                } else {
                    serverSwitchRunnable.run();
                }
            }
        }

        // Non-blocking form of the login script, started last. It uses the same conditions as the
        // blocking form except for the blocking setting, and asks again whether this server
        // handles the account.
        if (SiteUtils.isLoginScriptEnabled(getController()) && !SiteUtils.isApiContext() &&
        		!SiteUtils.isLoginScriptBlocking(getController())
                && SiteUtils.isHandledHere(account, member,
                    this.server.getLocalServerInfo())) {
            SiteUtils.startLoginScript(getController(), account, wasFirstLogin);
        }

        // The CRM update runs only when the CRM is configured and the account's custom3 field is
        // non-blank.
        if (SugarCrmClient.isConfigured(getController())
                && StringUtils.isNotBlank(account.getCustom3())) {
            updateSugarCrmLastLogin(account);
        }
        
        Profiling.end(pe);
    }

    @Override
    public AccountInfo getAccountInfo(Member member) {
        // This server's own node never has an account. Other members have an account only while
        // the session store holds a session for them.
        if (member.isMySelf()) {
            // Myself has always no account
            return null;
        }
        ProfilingEntry pe = Profiling.start();
        Session session = sessionStore.findByID(member
            .getId());
        Profiling.end(pe);
        if (session == null) {
            // Member not logged in
            return null;
        }
        return session.getAccountInfo();
    }

    @Override
    public void nodeAccountStateChanged(Member node,
            boolean synchronizeFolders) {
        // Node events are ignored until startServices has run, and while the controller is not
        // started or is shutting down.
        if (!started || getController().isShuttingDown()
            || !getController().isStarted()) {
            return;
        }
        ProfilingEntry pe = Profiling.start();
        try {
            // A connected remote node whose account has lost its valid subscription or its
            // activation date is logged out. A runtime failure here is logged, and the rest of the
            // method still runs.
            if (node.isConnected() && !node.isMySelf()) {
                Account account = getAccountForMember(node);
                if (account != null
                        && (!account.getOSSubscription().isValid() || account
                            .getActivationDate() == null)) {
                    removeSession(node);
                }
            }
        } catch (RuntimeException e) {
            logWarning("Unable process account changed event for " + node + ". "
                + e);
        }

        Reject.ifNull(node, "Node is null");

        // With dynamic mounting, a completely connected node triggers the mounting of its
        // account's folders on this thread.
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController())
            && node.isCompletelyConnected())
        {
            Account account = getAccountForMember(node);
            // Without a folder mounter there is nothing to mount, as in completeLogin.
            if (account != null && server.getFolderMounter() != null) {
                server.getFolderMounter().mountFolders(account);
            }
        }

        if (synchronizeFolders && node.isCompletelyConnected()) {
            node.synchronizeFolderMemberships();
        }
        // A disconnected node's session is removed only when its account has no server or this
        // one. Sessions for accounts assigned to another server are kept.
        if (!node.isConnected() && !node.isMySelf()) {
            Account account = getAccountForMember(node);
            if (account != null
                    && (account.getServer() == null || account.getServer()
                        .equals(localServerInfo)))
            {
                // Logout if disconnected.
                removeSession(node);
            }
        }
        // Cached permissions of the node are dropped before listeners are notified, so permission
        // checks made by listeners are computed again.
        clearPermissionCache(node);
        fireAccountStateChanged(node);
        Profiling.end(pe);
    }

    /**
     * Applies the Argon2 setting, ensures the admin account, warns about the default admin
     * password, installs two static permission hooks and marks this node as a server. The hooks
     * read their settings on every call, so later config changes apply without calling this again.
     */
    public void applySecuritySettings() {

        // Switch on/off argon2hash.
        LoginUtil.setUseArgon2(ConfigurationServerEntry.SECURITY_PASSWORD_ARGON2.getValueBoolean(getController()));
        
        // May create or replace the admin account from configured credentials. It runs before the
        // default-password check below, so that check sees the result.
        ensureWebAdminAccount();

        // Warn if admin account still has default password
        final Account defaultAdmin = accountStore
            .findByUsername(ServerSecurityManager.DEFAULT_ADMIN_USERNAME);
        if (defaultAdmin != null
            && defaultAdmin.passwordMatches(DEFAULT_ADMIN_PASSWORD.toCharArray()))
        {
            logSevere(
                "Admin account still has default password. Please urgently change it at Web/Preferences/General.");

        }
        
        // Implication testing for admin permissions
        AdminPermission.ADMIN_PERMISSION_FOLDER_IMPLICATION =
                (held, requested) -> {
                    // Admin hook: a held admin permission grants a folder permission for the
                    // configured maintenance folder and any folder delete permission. Any other
                    // folder permission is granted only when the server-admin folder access
                    // setting is on.
                    String maintenanceFolderId =
                        ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.getValue(getController());
                    if (requested.getFolder().getId().equals(maintenanceFolderId)) {
                        return true;
                    }
                    if (requested instanceof FolderDeletePermission) {
                        return true;
                    }
                    if (ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS
                        .getValueBoolean(getController())) {
                        return true;
                    }
                    return false;
                };

        // Implication testing for organisation permission
        OrganizationAdminPermission.ORGANIZATION_PERMISSION_HELPER =
                (held, requested) -> {
                    // Organization hook: folder owner requests are never granted this way. The
                    // requested organization comes from the folder settings, looked up only when
                    // org admins may access folders or the request is a delete, or from the group.
                    // The request is granted when that organization equals the held permission's
                    // one.
                    if (requested instanceof FolderOwnerPermission) {
                        // Skip all folder owner requests.
                        return false;
                    }
                    String requestedOrgId = null;
                    if (requested instanceof FolderPermission) {
                        // Only resolve the organization if security setting says ok.
                        if (ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS
                                .getValueBoolean(getController())
                                || requested instanceof FolderDeletePermission) {
                            FolderPermission fp = (FolderPermission) requested;
                            FolderSettings fs = DAOProvider.getInstance(getController())
                                    .getFolderSettingsDao()
                                    .findByID(fp.getFolder().getId());
                            if (fs != null) {
                                requestedOrgId = fs.getOrganizationOID();
                            }
                        }
                    }
                    if (requested instanceof GroupAdminPermission) {
                        GroupAdminPermission gap = (GroupAdminPermission) requested;
                        Group g = DAOProvider.getInstance(getController())
                                .getGroupDAO()
                                .findByID(gap.getGroupOID());
                        // An unknown group is refused outright.
                        if (g == null) {
                            return false;
                        }
                        requestedOrgId = g.getOrganizationOID();
                    }
                    return Util.equals(requestedOrgId, held.getOrganizationOID());
                };

        // Marks this node as a server; stopServices sets the flag back.
        getController().getMySelf().setServer(true);
    }

    /**
     * started is set first, so node events are handled from here on. The account check first runs
     * after 5 × 60 × 1000 = 300,000 ms and then every ACCOUNT_CHECK_INTERVAL_MILLIS.
     */
    public void startServices() {
        started = true;
        // Clear permission cache, set later new Permission and Account objects
        // get written.
        clearPermissionCache();

        // Calculate initial stats, so non-zero values are visible to the
        // client.
        for (Folder folder : getController().getFolderRepository()
            .getFolders(true))
        {
            folder.getStatistic().scheduleCalculate();
        }

        accountCheckFuture = getController().scheduleAndRepeat(new AccountCheckTask(), 
                5 * 60 * 1000L, ACCOUNT_CHECK_INTERVAL_MILLIS);
    }

    /**
     * Removes the account check if it was scheduled, stops event handling and removes the
     * organization hook. The admin folder hook set in applySecuritySettings stays in place.
     */
    public void stopServices() {
        if (accountCheckFuture != null) {
            getController().removeScheduled(accountCheckFuture);
        }
        started = false;
        OrganizationAdminPermission.ORGANIZATION_PERMISSION_HELPER = null;
        getController().getMySelf().setServer(false);
    }

    @Override
    public boolean hasPermission(MemberInfo nodeInfo, Permission permission) {
        // Nodes that are servers have every permission without a session. Any other node needs an
        // active session, whose account the account-info overload then checks. No session or an
        // inactive one denies.
        ProfilingEntry pe = Profiling.start(getClass(), "hasPermission(MI)",
            permission.getClass().getSimpleName());
        // getNode is called with true, so a node that is not yet known is still looked up before
        // the server test.
        if (nodeInfo.getNode(getController(), true).isServer()) {
            // Servers have always the permission. client not.
            return true;
        }
        Session session = sessionStore.findByID(nodeInfo
            .getId());
        if (session == null) {
            logFine("Permission denied (no session). Not logged in from "
                + nodeInfo);
            // Not logged in.
            return false;
        }
        if (!session.isActive()) {
            logFine("Permission denied (inactive). Not logged in from "
                + nodeInfo);
            return false;
        }
        boolean hasPermission = hasPermission(session.getAccountInfo(),
            permission);
        Profiling.end(pe);
        return hasPermission;
    }

    @Override
    public boolean hasPermission(AccountInfo ai, Permission permission) {
        // Loads the account again by OID, so the check uses stored permissions. A null info is
        // checked as a null account, which holds no permissions.
        return hasPermission(ai != null ? accountStore.findByOID(ai.getOID())
            : null, permission);
    }

    @Override
    public boolean hasPermission(Account account, Permission permission) {

        // A null permission throws. A null account is accepted and simply has no grants of its
        // own.
        Reject.ifNull(permission, "Permission is null");

        ProfilingEntry pe = Profiling.start(getClass(), "hasPermission(A)",
            permission.getClass().getSimpleName());
        try {
            boolean hasPermission = account != null
                && account.hasPermission(permission);

            // In strict mode, an invalid subscription denies everything, and a missing
            // folder-create grant can still come from canCreateFolders for the calling node.
            // Outside strict mode, the folder create, transfer mode, preferences and folder remove
            // permissions are granted to any caller, including a null account.
            if (ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getValueBoolean(getController()))
            {
                // (1) Check for subscription validity
                if (account != null
                    && !account.getOSSubscription().isValid())
                {
                    return false;
                }

                // (2) Check for CREATE_FOLDER permission using the client's
                // config
                if (account != null
                    && permission.equals(FolderCreatePermission.INSTANCE)
                    && !hasPermission)
                {
                    // Only the folder-create permission has this fallback. Web calls have no call
                    // source, so canCreateFolders returns false for them.
                    hasPermission = canCreateFolders(account,
                        RemoteServiceRegistry.getCallSource());
                }
            } else {
                // Backward support: folders, modes, prefs and folder removal
                // are always ok
                hasPermission = hasPermission
                    || permission.equals(FolderCreatePermission.INSTANCE)
                    || permission
                        .equals(ChangeTransferModePermission.INSTANCE)
                    || permission
                        .equals(ChangePreferencesPermission.INSTANCE)
                    || permission.equals(FolderRemovePermission.INSTANCE);
            }

            if (hasPermission) {
                if (isFiner()) {
                    logFiner(account.getUsername() + " has " + permission);
                }
                // Grant permission
                return true;
            }

            // A denied folder permission reports the folder once if it is not a meta folder and
            // has no owner, no folder settings and no local mount.
            if (permission instanceof FolderPermission) {
                FolderInfo foInfo = ((FolderPermission) permission)
                    .getFolder();
                if (isInfo()) {
                    logFine("Access denied (" + permission + ") to " + account
                        + ".");
                }

                // Report each folder without owner once
                if (!foldersWithoutOwner.contains(foInfo) && !foInfo.isMetaFolder() //
                    && accountStore.findOwner(foInfo) == null
                    && folderSettingsStore.findByID(foInfo.getId()) == null
                    // Stale: not mounted on this server either.
                    && foInfo.getFolder(getController()) == null)
                {
                    foldersWithoutOwner.add(foInfo);
                    logWarning(account + ": Access denied to folder without owner: " //
                        + foInfo + " (" + foldersWithoutOwner.size()
                        + " total).");
                }
            }

            if (isFiner()) {
                logFiner((account != null ? account.getUsername() : "Default")
                    + " has " + (hasPermission ? "" : "NOT ") + permission);
            }
            return hasPermission;
        } catch (Exception e) {
            // Any exception during the check, including one from the lookups above, denies the
            // permission.
            logWarning("Exception while checking " + account + " " + permission
                + ". " + e);
            logFine(e);
            return false;
        } finally {
            Profiling.end(pe);
        }
    }

    public Collection<Member> getMembersOfAccount(Account account) {
        // Returns one Member for each node that has a session for the account. An account without
        // sessions gets an immutable empty list.
        ProfilingEntry pe = Profiling.start();
        Reject.ifNull(account, "Account is null");
        Collection<MemberInfo> memberInfos = sessionStore
            .findMembersOf(account.createInfo());
        if (memberInfos.isEmpty()) {
            return Collections.emptyList();
        }
        Collection<Member> members = new ArrayList<Member>(memberInfos.size());
        for (MemberInfo memberInfo : memberInfos) {
            members.add(memberInfo.getNode(getController(), true));
        }
        if (isFiner()) {
            logFiner(account + " is logged in from " + members.size()
                + " computers: " + members);
        }
        Profiling.end(pe);
        return members;
    }

    /**
     * @return the account of the user that is behind the currently used node.
     */
    public Account getAccountForMember(Member node) {
        // The nodes of this cluster's servers map to the system account, which holds full admin
        // and all-folders admin.
        if (node.isServer() && server.getClusterManager().isLocalServer(node))
        {
            return systemAccount;
        }
        ProfilingEntry pe = Profiling.start();
        // Other nodes resolve through their session's account OID. No session gives null, and so
        // does an OID with no stored account.
        String accountOid = sessionStore.findAccountOid(node
            .getInfo());
        if (accountOid == null) {
            Profiling.end(pe);
            return null;
        }
        Account a = accountStore.findByOID(accountOid);
        Profiling.end(pe);
        return a;
    }

    public Account getSystemAccount() {
        return systemAccount;
    }

    /**
     * The account set by WebAuth for the current request takes precedence over the remote call
     * source. With neither, the result is null. The fallback relies on the controller's security
     * manager being this class.
     */
    @Nullable
    public static Account getCurrentAccount(@NotNull Controller controller) {
        if (WebAuth.getAccount() != null) {
            return WebAuth.getAccount();
        }

        Member member = RemoteServiceRegistry.getCallSource();
        if (member == null) {
            return null;
        }
        return ServerSecurityManager.ofController(controller)
            .getAccountForMember(member);
    }

    /**
     * A web account counts only if it is valid. A node caller counts when it is a server or has a
     * session. With no web account and no call source, the user is not logged in.
     */
    public static boolean isCurrentUserLoggedIn(Controller controller) {
        Reject.ifNull(controller, "Controller");

        if (WebAuth.getAccount() != null) {
            return WebAuth.getAccount() != null && WebAuth.getAccount().isValid();
        }

        Member member = RemoteServiceRegistry.getCallSource();
        if (member == null) {
            return false;
        }
        if (member.isServer()) {
            return true;
        }
        return DAOProvider.getInstance(controller).getSessionStore()
            .findAccountOid(member.getInfo()) != null;
    }

    /**
     * Links the node to the account in the session store. completeLogin calls this only after all
     * checks have passed.
     */
    private void saveSession(Member node, Account account) {
        sessionStore.store(node.getInfo(), account.createInfo());
    }

    private void removeSession(Member node) {
        sessionStore.remove(node.getInfo());
    }

    /**
     * Only node logins of accounts that have logged in before are delayed. Example: a previous
     * login 1,000 ms ago is under LOGIN_DELAY_MILLIS of 2,500 ms, so this thread sleeps 5,000 ms.
     * At 3,000 ms no delay applies.
     */
    private void delayRepeatLogin(Member member, Account account) {
        if (member == null || account.getLastLoginDate() == null) {
            return;
        }
        ProfilingEntry pe = Profiling.start();
        // Serialize logins per account.
        synchronized (account.getOID().intern()) {
            // The lock is the interned OID string, so concurrent logins of one account pass here
            // one at a time, even while one of them sleeps. An interrupt only ends the sleep
            // early.
            long timeSinceLastLogin = System.currentTimeMillis()
                - account.getLastLoginDate().getTime();

            // Add delay if client sends repeated login attempts
            if (timeSinceLastLogin < LOGIN_DELAY_MILLIS) {
                if (isFine()) {
                    logFine("Last login of " + account.getUsername()
                        + " from " + member.getNick() + " was just "
                        + (timeSinceLastLogin / 1000) + "s ago. "
                        + "Delaying login by 5s");
                }
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                }
            }
        }
        Profiling.end(pe);
    }

    /**
     * Priority: a configured authenticator chain, then RADIUS when a server is set, then the
     * no-password authenticator when allowed, and otherwise the database. A chain that is set but
     * reports itself not configured falls through to the next options.
     */
    private Authenticator createAuthenticator() {
        // (1) Use new Auth Chain?
        if (StringUtils.isNotBlank(ConfigurationServerEntry.AUTHENTICATOR_CHAIN
            .getValue(getController())))
        {
            AuthType a = new AuthType(getController());
            if (a.isConfigured()) {
                return a;
            }
        }

        // (2) RADIUS ?
        if (StringUtils.isNotBlank(ConfigurationServerEntry.RADIUS_SERVER
            .getValue(getController())))
        {
            return new RadiusAuthenticator(getController());
        }

        // (3) No password allowed ?
        if (ConfigurationEntry.SERVER_CONNECT_NO_PASSWORD_ALLOWED
            .getValueBoolean(getController()))
        {
            return new NoPasswordAuthenticator(getController(), accountStore);
        }

        // (4) Default: Authenticating trough database.
        return new DatabaseAuthenticator(accountStore);
    }

    /**
     * Adds the current web request's remote address and URI to log lines, or nothing when there is
     * no web request.
     */
    private String getRequestSuffix() {
        if (WebAuth.getRequest() != null) {
            return " from " + WebAuth.getRequest().getRemoteAddr()
                + " to uri " + WebAuth.getRequest().getRequestURI();
        }
        return "";
    }

    /**
     * Builds one tab-separated log line: the given username or the account's, the given method or
     * the account's auth type, and the source. Sources are iOS, Server or Client for nodes;
     * Android, Mobile, WebDAV, Federation or Web for requests; SMB for the current SMB user. With
     * no source at all, a StackDump is thrown and caught, and the line ends with unknown and its
     * message.
     */
    public void logSuccessfulAuth(Account account, String username,
            String method) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Successfully authenticated:\t");
        if (username == null) {
            buffer.append(account.getUsername());
        } else {
            buffer.append(username);
        }
        buffer.append("\t");

        buffer.append("by:\t");
        if (method != null) {
            buffer.append(method);
        } else {
            if (account.authByDatabase()) {
                buffer.append("DATABASE");
            } else if (account.authByLDAP()) {
                buffer.append("LDAP");
            } else if (account.authByShibboleth()) {
                buffer.append("SAML");
            } else if (account.authByRADIUS()) {
                buffer.append("RADIUS");
            }
        }
        buffer.append("\t");

        buffer.append("from:\t");
        try {
            // Get the member who's the sender of this message.
            final Member member = RemoteServiceRegistry.getCallSource();
            HttpServletRequest request = WebAuth.getRequest();
            if (member != null) {
                String joinVersion = "";
                Identity identity = member.getIdentity();
                if (identity != null) {
                    joinVersion = "/" + identity.getProgramVersion();
                    if (identity.getOperatingSystem() != null) {
                        joinVersion += "/" + identity.getOperatingSystem();
                    }
                }
                // D2D socket peers are labelled iOS and use the socket's remote address. Other
                // nodes use their reconnect address.
                if (member.getPeer() instanceof D2DSocketConnectionHandler) {
                    buffer.append("iOS");
                    String addressString = "";
                    if (member.getPeer().getRemoteAddress() != null && member.getPeer().getRemoteAddress().getAddress() != null) {
                        addressString = "/" + member.getPeer().getRemoteAddress().getAddress().getHostAddress();
                    }
                    buffer.append("(").append(member.getNick()).append(joinVersion).append(addressString).append(")");
                } else {
                    String addressString = "";
                    if (member.getReconnectAddress() != null && member.getReconnectAddress().getAddress() != null) {
                        addressString = "/" + member.getReconnectAddress().getAddress().getHostAddress();
                    }
                    if (member.isServer() || member.isSupernode()) {
                        buffer.append("Server");
                    } else {
                        buffer.append("Client");
                    }
                    buffer.append("(").append(member.getNick()).append(joinVersion).append(addressString).append(")");
                }
            } else if (request != null) {
                String joinVersion = "";
                // A serviceURL header is shown inside the parentheses in place of the remote
                // address for every label, including Android, Mobile and WebDAV.
                String serviceUrl = request.getHeader("serviceURL");
                if (RequestUtil.isAndroidApp(request)) {
                    buffer.append("Android");
                    if (RequestUtil.getAppVersion(request) != null) {
                        joinVersion += RequestUtil.getAppVersion(request)
                                + "/";
                    }
                    String userAgent = RequestUtil.getAndroidUserAgentPart(request);
                    if (userAgent != null) {
                        joinVersion += userAgent + "/";
                    }
                } else if (RequestUtil.isMobileBrowser(request)) {
                    buffer.append("Mobile");
                } else if (request.getRequestURI() != null && request.getRequestURI().startsWith("/webdav")) {
                	buffer.append("WebDAV");
                } else if (serviceUrl != null) {
                    buffer.append("Federation");
                } else {
                    buffer.append("Web");
                }
                if (serviceUrl != null) {
                    buffer.append("(").append(joinVersion).append(serviceUrl).append(")");
                } else {
                    buffer.append("(").append(joinVersion).append(request.getRemoteAddr()).append(")");
                }
            } else {
                // With neither a node nor a web request, only a current SMB user counts as a
                // source.
                if (SmbContext.getCurrentUser() != null) {
                    buffer.append("SMB(").append(SmbContext.getCurrentUser()).append(")");
                } else {
                    throw new StackDump("web or client access");
                }
            }
        } catch (Exception e) {
            buffer.append("unknown ");

            buffer.append(e.getMessage());
            logWarning(e.toString(), e);
        }

        // Log successful login in Amplitude.
        AmplitudeTracker.getInstance().track(account, "login");
        logInfo(buffer.toString());

        // Methods starting with LOGIN_AS are logged but kept out of the login history. Every other
        // method, including null, is recorded as a success.
        if (method == null || !method.startsWith("LOGIN_AS")) {
            recordLoginHistory(account, method, true);
        }
    }

    /**
     * Extracts basic information from the current request/call and persists a
     * {@link LoginHistory} entry. Failures here are non fatal and will only be
     * logged.
     */
    private void recordLoginHistory(Account account, String method, boolean success) {
        // History is off when the keep-hours setting is missing or not positive. The entry is
        // filled on the calling thread, because the call source and request are read from the
        // current call. The geo lookup and the store run on the controller's thread pool.
        Integer keepHours = ConfigurationServerEntry.LOGIN_HISTORY_KEEP_HOURS.getValueInt(getController());
        if (keepHours == null || keepHours <= 0) {
            // Login history disabled
            return;
        }

        try {
            LoginHistory lh = new LoginHistory(account.createInfo());

            Member member = RemoteServiceRegistry.getCallSource();
            HttpServletRequest request = WebAuth.getRequest();

            String ip = null;
            String userAgent = null;
            ClientPlatform platform = null;

            if (member != null) {
                // D2D socket peers count as iOS mobile devices with the socket's address; other
                // nodes count as desktop with their reconnect address. An iOS peer without an
                // identity still gets a mobile device entry named iOS.
                if (member.getPeer() instanceof D2DSocketConnectionHandler) {
                    platform = ClientPlatform.IOS;
                } else {
                    platform = ClientPlatform.DESKTOP;
                }

                lh.withNodeInfo(member.getInfo());

                if (platform == ClientPlatform.IOS && member.getPeer() != null && member.getPeer().getRemoteAddress() != null && member.getPeer().getRemoteAddress().getAddress() != null) {
                    ip = member.getPeer().getRemoteAddress().getAddress().getHostAddress();
                } else if (member.getReconnectAddress() != null && member.getReconnectAddress().getAddress() != null) {
                    ip = member.getReconnectAddress().getAddress().getHostAddress();
                }

                Identity identity = member.getIdentity();
                if (identity != null) {
                    String os = identity.getOperatingSystem();
                    String version = identity.getProgramVersion();
                    if (platform == ClientPlatform.IOS) {
                        if (StringUtils.isBlank(os)) {
                            os = "iOS";
                        }
                        lh.withDeviceInfo(DeviceType.MOBILE, os, version);
                    } else {
                        lh.withDeviceInfo(DeviceType.DESKTOP, os, version);
                    }
                } else if (platform == ClientPlatform.IOS) {
                    lh.withDeviceInfo(DeviceType.MOBILE, "iOS", null);
                }
            } else if (request != null) {
                
                // HTTP(S) and WebDAV Login
                ip = RequestUtil.getClientAddress(request);
                userAgent = RequestUtil.getUserAgent(request);

                // Web callers are classified in this order, and the first match wins: Android app,
                // iOS browser, other mobile browser, /webdav path, serviceURL header, /api path,
                // then web. Example: a mobile browser request to a /webdav URI is recorded as WEB,
                // not WEBDAV.
                String chUa = request.getHeader("Sec-CH-UA");
                String serviceUrl = request.getHeader("serviceURL");

                if (RequestUtil.isAndroidApp(request)) {
                    platform = ClientPlatform.ANDROID;
                    String os = RequestUtil.getAndroidUserAgentPart(request);
                    String version = RequestUtil.getAppVersion(request);
                    lh.withDeviceInfo(DeviceType.MOBILE, os, version);
                } else if (RequestUtil.isIosBrowser(request)) {
                    platform = ClientPlatform.IOS;
                    ParsedParts parsed = ParameterParser.parse(chUa, userAgent);
                    // iPad in the user agent marks a tablet, and other iOS browsers count as
                    // mobile. The OS name defaults to iOS when parsing finds none.
                    DeviceType devType = userAgent != null && userAgent.contains("iPad")
                            ? DeviceType.TABLET : DeviceType.MOBILE;
                    lh.withDeviceInfo(devType, parsed.getOsName() != null
                            ? parsed.getOsName() : "iOS", parsed.getOsVersion());
                } else if (RequestUtil.isMobileBrowser(request)) {
                    platform = ClientPlatform.WEB;
                    ParsedParts parsed = ParameterParser.parse(chUa, userAgent);
                    lh.withDeviceInfo(parsed.getDeviceType(), parsed.getOsName(), parsed.getOsVersion());
                } else if (request.getRequestURI() != null && request.getRequestURI().startsWith("/webdav")) {
                    platform = ClientPlatform.WEBDAV;
                    lh.withDeviceInfo(DeviceType.DESKTOP, null, null);
                } else if (serviceUrl != null) {
                    platform = ClientPlatform.FEDERATION;
                    lh.withDeviceInfo(DeviceType.DESKTOP, null, null);
                } else if (request.getRequestURI() != null && request.getRequestURI().startsWith("/api")) {
                    platform = ClientPlatform.API;
                    ParsedParts parsed = ParameterParser.parse(chUa, userAgent);
                    lh.withDeviceInfo(parsed.getDeviceType(), parsed.getOsName(), parsed.getOsVersion());
                } else {
                    // Default fallback
                    platform = ClientPlatform.WEB;
                    ParsedParts parsed = ParameterParser.parse(chUa, userAgent);
                    lh.withDeviceInfo(parsed.getDeviceType(), parsed.getOsName(), parsed.getOsVersion());
                }
            }

            lh.withIpAddress(ip);
            lh.withUserAgent(userAgent);
            lh.withPlatform(platform);

            // Auth Method. If not set: Probe account itself.
            if (method == null) {
                // Probe
                if (account.authByDatabase()) {
                    method = "DATABASE";
                } else if (account.authByLDAP()) {
                    method = "LDAP";
                } else if (account.authByShibboleth()) {
                    method = "SAML";
                } else if (account.authByRADIUS()) {
                    method = "RADIUS";
                }
            }

            // As in the log line, a null method falls back to the account's auth type, tested in
            // the order database, LDAP, SAML, RADIUS. If none applies, the method stays null.
            lh.withAuthMethod(method);
            lh.withSuccess(success);

            final String ipFinal = ip;
            final ClientPlatform platformFinal = platform;
            // The entry is finished on a pool thread. Geo data is added only when an IP is known
            // and the geo setting is on, and a failed lookup is logged at finer level without
            // stopping the store.
            getController().getThreadPool().execute(() -> {
                try {
                    if (ipFinal != null && ConfigurationServerEntry.WEB_GEO_IP.getValueBoolean(getController())) {
                        GeoIpLookup geoLookup = new GeoIpLookup(ipFinal);
                        if (geoLookup.hasResult()) {
                            lh.withGeoInfo(
                                    geoLookup.getCountry(),
                                    geoLookup.getRegion(),
                                    geoLookup.getCity(),
                                    parseDoubleOrNull(geoLookup.getLatitude()),
                                    parseDoubleOrNull(geoLookup.getLongitude()));
                        }
                    }
                } catch (Exception e) {
                    logFiner(
                        "GeoIP lookup failed for " + ipFinal + ": " +
                            e.getMessage());
                }

                try {
                    DAOProvider daoProvider = DAOProvider.getInstance(getController());
                    // For desktop and WebDAV, a successful entry for the same account and platform
                    // within DUPLICATE_LOGIN_WINDOW_MILLIS means this one is skipped. Example: a
                    // WebDAV login 40 s after the last recorded one is skipped, while one after 70
                    // s is stored.
                    if (daoProvider != null && daoProvider.getLoginHistoryStore() != null) {
                        // Check for duplicate login history entry for Desktop / WebDAV
                        if (platformFinal == ClientPlatform.DESKTOP || 
                            platformFinal == ClientPlatform.WEBDAV) {
                            Date since = new Date(
                                System.currentTimeMillis() -
                                    DUPLICATE_LOGIN_WINDOW_MILLIS);
                            if (daoProvider.getLoginHistoryStore().hasSuccessfulLoginSince(account, platformFinal, since)) {
                                logFine(
                                    "Skipping duplicate login history for " +
                                        lh.getAccount().getUsername() +
                                        " (entry exists within last 60s)");
                                return;
                            }
                        }
                        
                        daoProvider.getLoginHistoryStore().store(lh);
                    }
                } catch (Exception e) {
                    logWarning("Failed to store login history: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            // Non critical
            logWarning("Failed to create login history entry: " +
                e.getMessage());
        }
    }

    /**
     * Null, empty or unparsable coordinates become null instead of making the geo step fail.
     */
    private Double parseDoubleOrNull(String str) {
        if (str == null || str.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return the installed admin account or null if none was installed
     */
    private Account ensureWebAdminAccount() {
        // Installs an admin when both the configured web username and password are non-blank, or
        // when no account exists at all. Because && binds tighter than ||, an empty store is
        // enough on its own. Example: with no accounts and nothing configured, the default admin
        // is installed; with existing accounts and only a username configured, nothing happens.
        Account defaultAdmin = null;
        boolean firstLogin = accountStore.countAll() == 0;

        String username = ConfigurationServerEntry.WEBINTERFACE_USERNAME
            .getValue(getController());
        String password = ConfigurationServerEntry.WEBINTERFACE_PASSWORD
            .getValue(getController());

        if (!StringUtils.isBlank(username) && !StringUtils.isBlank(password) || firstLogin) {
            // Nothing given and no accounts yet. Install default
            if (StringUtils.isBlank(username)) {
                username = DEFAULT_ADMIN_USERNAME;
                password = DEFAULT_ADMIN_PASSWORD;
            }
            defaultAdmin = installAdminAccount(username, password);
        }
        return defaultAdmin;
    }

    public Account installDefaultAdmin() {
        return installAdminAccount(DEFAULT_ADMIN_USERNAME,
            DEFAULT_ADMIN_PASSWORD);
    }

    /**
     * Replaces rather than adds: the account with the same trimmed username is deleted, and so is
     * every account holding both admin and system settings permission. The new account gets
     * unlimited storage, immediate activation, auto-renew from REGISTER_ACCOUNT_LICENSE_COMPUTERS
     * and both permissions. The configured web credentials are then removed and the config saved,
     * so they are applied only once.
     */
    private Account installAdminAccount(String adminUsername,
                                        String adminPassword)
    {
        adminUsername = adminUsername.trim();
        logWarning("Installing admin account '" + adminUsername
            + "'. Resetting password.");

        for (Account existing : accountStore.findAll()) {
            if (existing.getUsername().equals(adminUsername)) {
                // Remove account if exists
                accountStore.delete(existing);
                // Skips the permission test for an account that has just been deleted.
                continue;
            }
            if (existing.hasPermission(AdminPermission.INSTANCE)
                    && existing.hasPermission(SystemSettingsPermission.INSTANCE))
            {
                // Remove other accounts with both admin permission
                // and system settings permission
                accountStore.delete(existing);
            }
        }

        Account account = AccountFactory.createAccountWithLanguage(getController());
        account.setUsername(adminUsername);
        account.setPasswordSalted(adminPassword);
        account.setServer(localServerInfo);
        account.getOSSubscription().setStorageSizeUnlimited();
        account.setActivationDate(new Date());
        account.setAutoRenew(ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS
                        .getValueInt(getController()), null, true);
        account.grant(AdminPermission.INSTANCE);
        account.grant(SystemSettingsPermission.INSTANCE);
        // Persist
        accountStore.store(account);

        // Fix config.
        ConfigurationServerEntry.WEBINTERFACE_USERNAME
            .removeValue(getController());
        ConfigurationServerEntry.WEBINTERFACE_PASSWORD
            .removeValue(getController());
        getController().saveConfig();
        return account;
    }

    /**
     * Checks every account assigned to this node in pages of 100 through
     * AccountService.checkAccounts, inside one transaction, and then the accounts with no server.
     * Pauses between pages come from computeCheckDelay. The running flag prevents two runs from
     * overlapping.
     */
    private class AccountCheckTask extends TimerTask {
        /**
         * True for the length of a run and cleared in finally, so a run that fails does not block
         * later runs.
         */
        private AtomicBoolean running = new AtomicBoolean(false);

        @Override
        public void run() {
            if (!started) {
                return;
            }
            if (!ConfigurationServerEntry.ACCOUNT_CHECKS_ENABLED.getValueBoolean(getController())) {
                return;
            }
            // The plain get is a cheap early exit; the compareAndSet below is what lets only one
            // run start. started is read again in case stopServices ran in between.
            if (running.get()) {
                return;
            }
            if (!started) {
                return;
            }

            // Run only once. Do not accumulate operations
            if (!running.compareAndSet(false, true)) {
                return;
            }
            final long start = System.currentTimeMillis();
            AtomicInteger accountsChecked = new AtomicInteger();
            AtomicLong sleptMillis = new AtomicLong();

            // Counted before the transaction starts. It is 0 when the count is unknown, and then
            // every page waits only the minimum pause.
            int accountsToCheck = countServerAccounts();
            logInfo("Starting to check accounts");

            ProfilingEntry pe = Profiling.start(this.getClass(), "checkAccounts");
            try {
                // Run in own transaction
                AccountTransactions.execute(getController(), () -> {
                    AccountService accountService = RemoteServiceRegistry
                            .getService(getController(),
                                    AccountService.class);
                    int batchSize = 100;
                    int offset = 0;

                    // Check accounts of this server (if we have some)
                    Collection<Account> serverAccounts;
                    // Pages are fetched by this node's ID with a growing offset until a page comes
                    // back empty. started is checked before each page, so a stop ends the run
                    // after the current page; an interrupt during a pause also ends the run.
                    while (!(serverAccounts = accountStore
                            .findByServerPaged(getController().getMySelf()
                                    .getId(), offset,
                                    batchSize)).isEmpty()) {
                        if (!started) {
                            // Server is shutting down
                            return null;
                        }

                        if (isFine()) {
                            logFine(
                                    "Checking accounts hosted on this server ("
                                            + serverAccounts.size()
                                            + ")");
                        }
                        accountsChecked.addAndGet(serverAccounts.size());
                        offset += batchSize;

                        // Each page is checked before its pause is computed, so the pause reflects
                        // the count including this page.
                        accountService.checkAccounts(serverAccounts);
                        long delay = computeCheckDelay(start,
                                accountsToCheck, accountsChecked.get(),
                                serverAccounts.size());
                        sleptMillis.addAndGet(delay);

                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            return null;
                        }
                    }

                    // Find accounts that are not hosted on any server
                    Collection<Account> unassignedAccounts = accountStore
                            .findByServerPaged(null, 0, -1);
                    // Accounts with no server are loaded in one call and checked in the same run.
                    // The warning lists them only when there are fewer than 100.
                    if (!unassignedAccounts.isEmpty()) {
                        logWarning("Found "
                                + unassignedAccounts.size()
                                + " accounts that are not assigned to any server: "
                                + (unassignedAccounts.size() < 100 ? unassignedAccounts
                                        .toString()
                                        : "..."));
                        accountsChecked.addAndGet(unassignedAccounts.size());
                        accountService.checkAccounts(unassignedAccounts);
                    }

                    return null;
                });
            } finally {
                // took includes the pauses and workSeconds subtracts them. Example: a run of
                // 3,900,000 ms with 3,600,000 ms of pauses logs 65 minutes, of which 300 s actual
                // work.
                long took = System.currentTimeMillis() - start;
                long workSeconds = (took - sleptMillis.get()) / 1000;
                logInfo("Checked " + accountsChecked.get()
                        + " accounts. Took " + (took / 1000 / 60)
                        + " minutes, of which " + workSeconds + "s actual work");
                Profiling.end(pe);
                running.set(false);
            }
        }
    }

    /**
     * Paces a run so it finishes after about one hour. Example: 1,000 accounts, 100 checked, a
     * page of 100, 60,000 ms after start. The minimum is 50 × 100 = 5,000 ms; a done share of 0.1
     * sets the target at 360,000 ms after start, so the delay is 300,000 ms. When the run is
     * behind the target or the total is unknown, the minimum applies.
     */
    private long computeCheckDelay(long start, int accountsTotal,
            int accountsChecked, int batchSize)
    {
        long delay = MIN_CHECK_DELAY_MILLIS * batchSize;
        if (accountsTotal > 0 && accountsChecked > 0) {

            double percDone = accountsChecked / ((double) accountsTotal);
            long lastRound = (long) (percDone * HOUR_MILLIS);
            delay = Math.max(MIN_CHECK_DELAY_MILLIS * batchSize, start
                    + lastRound - System.currentTimeMillis());
        }
        return delay;
    }

    /**
     * Counts the accounts hosted on this server. Used for computing the delay
     * between account checks.
     *
     * @return number of accounts of this server, 0 if unknown
     */
    private int countServerAccounts() {
        int accounts = 0;
        try {
            ServerInfo thisServer = serverInfoStore
                    .findByID(getController().getMySelf().getId());
            accounts = thisServer != null ? accountStore
                    .countByServer(thisServer) : 0;

        } catch (RuntimeException e) {
            logWarning("Unable to count the accounts of this server, checking at the slowest pace. "
                    + e);
        }
        return accounts;
    }

    /**
     * Strict-mode fallback for folder creation. The calling node must be logged in as this same
     * account, and its client config URL must contain this server's client deployment URL and name
     * a stored config that has backup folders. Every failed step returns false, and a missing node
     * returns false at once.
     */
    private boolean canCreateFolders(Account account, Member node) {
        if (node == null) {
            return false;
        }
        Reject.ifNull(account, "Account");
        if (node.getAccountInfo() == null) {
            // No login from node
            logWarning("Not logged in at " + node.getNick()
                + ". Disallowing to create folders");
            return false;
        }
        // Accounts are compared by OID, so a node logged in as another account cannot gain this
        // account's right.
        if (!node.getAccountInfo().getOID().equals(account.getOID())) {
            // Account mismatch
            logWarning("Login mismatch at " + node.getNick()
                + ". Disallowing to create folders for " + node.getAccountInfo()
                + ", " + account.getUsername() + ")");
            return false;
        }

        Identity identity = node.getIdentity();
        if (identity == null || StringUtils.isBlank(identity.getConfigURL())) {
            // Don't have a identity/artifact for this client on our server.
            // Disallow to create folders.
            return false;
        }

        String configURL = identity.getConfigURL();
        String clientDeploy = WebUrls.buildUrl(getController(),
            "client_deployment");
        if (StringUtils.isBlank(clientDeploy)
            || !configURL.contains(clientDeploy))
        {
            logWarning(
                "Config of client not from this server: " + configURL);
            return false;
        }

        // Determine config name
        String configName = configURL.replace(clientDeploy, "");
        // The config name is the URL with the deployment URL removed and one leading slash
        // dropped. For example, the deployment URL followed by /Sales gives Sales.
        if (configName.startsWith("/")) {
            configName = configName.substring(1);
        }
        Config config = configStore
            .findConfig(configName);
        if (config == null) {
            logWarning("Config of client not found on server: "
                + configName);
            return false;
        }
        // The stored config alone decides the result once the node and URL checks have passed.
        return config.containsBackupFolders();
    }

    /**
     * Triggers the registration mail for an account that is not activated
     * yet. Executes in it's own IO Thread.
     *
     * @param account
     *            the inactive account
     */
    private void notifyAccountNotActive(final Account account) {
        // Runs on an IO thread, so sending the mail does not hold up the failing login. If no
        // AccountService is registered, no mail is sent.
        Runnable r = () -> {
            AccountServiceImpl accountService = (AccountServiceImpl) RemoteServiceRegistry
                    .getService(getController(),
                            AccountService.class);
            if (accountService != null) {
                accountService.triggerRegistrationMail(account, true);
            }
        };
        getController().getIOProvider().startIO(r);
    }

    protected void fireAccountStateChanged(Member node) {
        // Hands the event to the listener-support object, which passes it on to the listeners
        // registered through addListener.
        securityListeners.nodeAccountStateChanged(new SecurityManagerEvent(
            node));
    }

    @Override
    public void addListener(SecurityManagerListener listener) {
        ListenerSupportFactory.addListener(securityListeners, listener);
    }

    @Override
    public void removeListener(SecurityManagerListener listener) {
        ListenerSupportFactory.removeListener(securityListeners, listener);
    }
}
