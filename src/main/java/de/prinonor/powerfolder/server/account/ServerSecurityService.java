/*
 * Implements the server side of account security: logging in, issuing one-time passwords and
 * access tokens, answering permission queries, handling folder invitations and join requests,
 * setting folder permissions and switching permission inheritance on subfolders. Many public
 * methods first establish the caller through requiresLogin or requiresPermission, then load
 * accounts, groups, invitations and folder settings through the DAO provider, change them and
 * store them back. Mail to folder admins, requesters and invitation senders is handed to the
 * controller's IO provider, so the calling request does not wait for it. Registered invitation and
 * permission listeners are told about accepted or declined invitations and changed permissions. On
 * a Windows server, folder permissions of LDAP-imported accounts are also mirrored into file
 * system ACLs.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.activity.InvitationListener;
import de.prinonor.powerfolder.activity.PermissionListener;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.message.clientserver.AccountStateChanged;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.AuthenticationFailedException;
import de.prinonor.powerfolder.security.FolderAdminPermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderOwnerPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.FolderReadPermission;
import de.prinonor.powerfolder.security.FolderReadWritePermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.accounts.ServerSecurityManager;
import de.prinonor.powerfolder.server.ldap.LdapClient;
import de.prinonor.powerfolder.server.cluster.AccountStateNotifier;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.cluster.exception.MaxFoldersExceededException;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.FolderSettingsDao;
import de.prinonor.powerfolder.server.dao.FolderSettingsUpdater;
import de.prinonor.powerfolder.server.federation.AccountMerger;
import de.prinonor.powerfolder.server.federation.FederationInvitationService;
import de.prinonor.powerfolder.server.federation.LdapDirectory;
import de.prinonor.powerfolder.server.federation.SharedSpacePublisher;
import de.prinonor.powerfolder.server.servlet.AccountDetailsCollector;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.servlet.FolderPermissionSnapshot;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.web.velocity.AccountContextFiller;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.server.web.api.folder.SubFolderNavigation;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.os.OSUtil;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;
import javax.naming.NamingException;

import org.apache.velocity.VelocityContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server side implementation of {@link SecurityService}.
 */
public class ServerSecurityService extends AbstractServerService implements
    SecurityService {

    /**
     * Static so that the static revokeFolderAccess, which has no instance and so no instance log
     * helpers, can still log.
     */
    private static final Logger logger = Logger
        .getLogger(ServerSecurityService.class.getName());

    /**
     * Stays null until the first addInvitationListener call. Every place that notifies checks for
     * null first, so a service without listeners just skips notifying.
     */
    private Collection<InvitationListener> invitationListeners;
    /**
     * Created lazily like invitationListeners; applyFolderPermission consults it only when the
     * change is not silent.
     */
    private Collection<PermissionListener> permissionListeners;
    // Shared monitor for loading an account and granting folder ownership.
    private Object accountLock;

    /**
     * The lock object is created here so grantOwnerPermission has its monitor from the first call;
     * nothing in this class assigns it again.
     */
    public ServerSecurityService(Controller controller) {
        super(controller);

        accountLock = new Object();
    }

    @Override
    public boolean login(String loginData, char[] password) {
        // Any non-null authentication result counts as logged in. AuthenticationFailedException is
        // turned into false rather than propagated, so callers see a plain yes or no.
        try {
            return getSecurityManager().authenticate(loginData, password) != null;
        } catch (AuthenticationFailedException e) {
            return false;
        }
    }

    /**
     * Same failure-to-false mapping as the char[] variant, with the password passed to the
     * security manager as bytes.
     */
    @Override
    public boolean login(String loginData, byte[] password) {
        try {
            return getSecurityManager().authenticate(loginData, password) != null;
        } catch (AuthenticationFailedException e) {
            return false;
        }
    }

    /**
     * Same failure-to-false mapping, but the security manager is called with the login data alone
     * and no password.
     */
    @Override
    public boolean login(String loginData) {
        try {
            return getSecurityManager().authenticate(loginData) != null;
        } catch (AuthenticationFailedException e) {
            return false;
        }
    }

    @Override
    public void logout() {
        getSecurityManager().logout();
    }

    @Override
    public boolean isLoggedIn() {
        return ServerSecurityManager.isCurrentUserLoggedIn(getController());
    }

    /**
     * Returns the caller's account details, filtered by the protocol version of a remote client so
     * older clients are not sent folder permissions the code hides from them.
     */
    @Override
    public AccountDetails getAccountDetails() {
        Account account = requiresLogin();

        // Filtering happens only for a remote, connected member whose peer reports an identity.
        // Calls without a member source and calls from this node itself get the account
        // unfiltered.
        final Member callSource = getCallSource();
        if (callSource != null && !callSource.isMySelf()
            && callSource.isConnected())
        {
            ConnectionHandler conHand = callSource.getPeer();
            if (conHand != null && conHand.getIdentity() != null) {
                // The two thresholds overlap. A client at protocol version 109 passes both checks
                // and loses subfolder permissions and then permissions on folders without folder
                // settings; a client at 110 to 113 loses only subfolder permissions; 114 and above
                // lose nothing.
                int protocolVersion = conHand.getIdentity().getProtocolVersion();
                if (protocolVersion <= 113) {
                    // Hide subfolders from clients with protocol version 113 or lower
                    for (Permission p : account.getPermissions()) {
                        if (p instanceof FolderPermission) {
                            if (((FolderPermission) p).getFolder()
                                .isSubFolder()) {
                                // Revocation happens on the loaded account object and on its
                                // groups. This method calls no store afterwards; it only shapes
                                // what toAccountDetails is given.
                                account.revoke(p);
                            }
                        }
                    }
                    for (Group group : account.getGroups()) {
                        for (Permission p : group.getPermissions()) {
                            if (p instanceof FolderPermission) {
                                FolderPermission fp = (FolderPermission) p;
                                if (fp.getFolder().isSubFolder()) {
                                    group.revoke(p);
                                }
                            }
                        }
                    }
                }

                // Hide legacy folders from clients with protocol version below 110. A legacy
                // folder has no folder settings (it is not hosted by a server of this system).
                if (protocolVersion < 110) {
                    for (Permission p : account.getPermissions()) {
                        if (p instanceof FolderPermission) {
                            FolderPermission fp = (FolderPermission) p;
                            FolderInfo fi = fp.getFolder();
                            if (getFolderSettingsDao().findByID(fi.getId()) == null) {
                                account.revoke(p);
                            }
                        }
                    }
                    for (Group group : account.getGroups()) {
                        for (Permission p : group.getPermissions()) {
                            if (p instanceof FolderPermission) {
                                FolderPermission fp = (FolderPermission) p;
                                FolderInfo fi = fp.getFolder();
                                if (getFolderSettingsDao().findByID(fi.getId()) == null) {
                                    group.revoke(p);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Converts the possibly reduced account through AccountDetailsCollector.
        return toAccountDetails(account);
    }

    @Override
    public String requestOTP() {
        final Account account = requiresLogin();
        // An invalid account gets null, not an exception, and so does a generated OTP that fails
        // LoginUtil.isOTPValid; in both cases nothing is written to the account store.
        if (!account.isValid()) {
            logWarning("Unable to generate valid OTP for invalid account "
                + account);
            return null;
        }
        String otp = account.generateAndSetOTP();
        if (!LoginUtil.isOTPValid(otp)) {
            logWarning("Unable to generate valid OTP for "
                + account.getUsername());
            return null;
        }

        // The OTP is persisted before it is returned, so the value handed to the caller is the one
        // stored for the account.
        getDAOProvider().getAccountDAO().updateOTP(account);
        return otp;

    }

    /**
     * Shared by requestToken (member info included, not WebDAV) and requestWebDAVToken (no member
     * info, WebDAV). Returns the token secret rather than the token, or null when the account or
     * the generated token is not valid.
     */
    private String createToken(boolean includeInfo, boolean webDAV) {
        final Account account = requiresLogin();
        if (!account.isValid()) {
            logWarning("Unable to generate token for invalid account "
                + account);
            return null;
        }
        final Member client = getCallSource();
        // A null call source is told apart as web or Android (app) by WebAuth.isMobileRequest. A
        // member call source is either iOS or another client. Exactly one of the four flags is
        // true.
        final boolean fromWeb = client == null && !WebAuth.isMobileRequest();
        final boolean fromAndroid = client == null && WebAuth.isMobileRequest();
        final boolean fromClient = client != null && !client.isIOS();
        final boolean fromIOS = client != null && client.isIOS();

        // The lifetime setting is chosen in priority order: WebDAV first whatever the origin, then
        // web, desktop client, and iOS and Android together. Example: an Android caller asking for
        // a WebDAV token gets the WebDAV lifetime, while the same caller through requestToken gets
        // the apps lifetime.
        final ConfigurationServerEntry configurationEntry;
        if (webDAV) {
             configurationEntry = ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS;
        } else if (fromWeb) {
             configurationEntry = ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS;
        } else if (fromClient) {
            configurationEntry = ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS;
        } else if (fromIOS || fromAndroid) {
            configurationEntry = ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS;
        } else {
            // Fallback
            configurationEntry = ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS;
        }

        // A zero or negative lifetime ends the call with SecurityException before any token is
        // built, rather than returning null like the other failures here.
        final int validTimeSeconds = configurationEntry.getValueInt(getController());
        if (validTimeSeconds <= 0) {
            throw new SecurityException("Token based authentication configuration invalid");
        }

        // Member info is attached only when requested and when a member made the call, so web,
        // Android and all WebDAV tokens carry none.
        MemberInfo info = null;
        if (includeInfo && client != null) {
            info = client.getInfo();
        }

        // Token takes its lifetime in milliseconds: a configured 3600 seconds becomes 3,600,000
        // ms. The 1000L factor makes the multiplication long, so large second values do not
        // overflow int.
        final Token token = Token.newAccessToken(1000L * validTimeSeconds,
            account.createInfo(), info);
        final String tokenSecret = token.generateSecret();
        // Validity and a non-blank secret are checked before the Android and WebDAV marks are set
        // and before storing, so a failed generation leaves nothing in the token store.
        if (!token.isValid() || StringUtils.isBlank(tokenSecret)) {
            logWarning("Unable to generate valid token for " + account.getUsername());
            return null;
        }

        if (fromAndroid) {
            token.setAndroid();
        }

        if (webDAV) {
            token.setWebDAV();
        }

        // Tokens of server admins are logged at info level, all others only at fine level. The
        // logged origin is the member's nick, otherwise WebDAV, Android or Web in that order.
        if (isInfo() && account.hasPermission(AdminPermission.INSTANCE)) {
            logInfo("Generated admin token for " + account.getUsername() + " @ " +
                (client != null ? client.getNick() : (webDAV ? "WebDAV" : fromAndroid ? "Android" : "Web")) +
                ": " + token.getId() + ". Valid for " + validTimeSeconds + "s.");
        } else if (isFine()) {
            logFine("Generated token for " + account.getUsername() + " @ " +
                (client != null ? client.getNick() : (webDAV ? "WebDAV" : fromAndroid ? "Android" : "Web")) +
                ": " + token.getId() + ". Valid for " + validTimeSeconds + "s.");
        }

        // The token is stored with its marks already set; only the secret goes back to the caller.
        getDAOProvider().getTokenDAO().store(token);
        return tokenSecret;
    }

    /**
     * Token for the current caller that records the calling member's info when there is one.
     */
    @Override
    public String requestToken() {
        return createToken(true, false);
    }

    /**
     * Issues three tokens for one iOS device, one for the calling member and two for member IDs
     * derived from it, and returns a map from each member ID to its secret. Every failure here
     * throws SecurityException instead of returning null as createToken does.
     */
    @Override
    @Nullable
    public Map<String, String> requestTokensIOS() {
        // Unlike createToken, the lifetime here comes from the apps setting in every case, and it
        // is checked before login is required.
        final int validTimeSeconds = ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS.getValueInt(getController());
        if (validTimeSeconds < 0) {
            throw new SecurityException("Token based authentication configuration invalid");
        }

        final Account account = requiresLogin();
        if (!account.isValid()) {
            throw new SecurityException("Unable to generate token for invalid account "
                + account);
        }

        // A member call source is needed because the tokens are bound to the device's member info
        // and keyed by its ID.
        Member client = getCallSource();
        if (client == null) {
            throw new SecurityException("Unable get calling device");
        }

        Map<String, String> tokens = new HashMap<>();

        if (isFine()) {
            logFine("Requesting token for " + account.getUsername() + ", device: " + client);
        }

        MemberInfo memberInfo = client.getInfo();
        AccountInfo accountInfo = account.createInfo();
        // Accepted when the member reports itself as an iOS host app or as iOS; any other device
        // reaches the rejection at the end of the method.
        if (memberInfo.isIOSHostApp() || memberInfo.isIOS()) {
            final Token legacyToken = Token.newAccessToken(1000L * validTimeSeconds,
                accountInfo, memberInfo);
            final String legacyTokenSecret = legacyToken.generateSecret();
            if (!legacyToken.isValid() || StringUtils.isBlank(legacyTokenSecret)) {
                throw new SecurityException("Unable to generate valid token for " +
                    account.getUsername());
            }

            if (isInfo()) {
                logInfo("Generated host app token for " + account.getUsername() +
                    " @ " + client.getNick() + ": " + legacyToken.getId());
            }

            getDAOProvider().getTokenDAO().store(legacyToken);

            String clientId = memberInfo.getId();
            tokens.put(clientId, legacyTokenSecret);

            String nick = memberInfo.getNick();
            String networkId = memberInfo.getNetworkId();
            // Derived IDs drop a trailing _HA and append a suffix. Example: client ID abc_HA gives
            // abc_SE here and abc_FP below; an ID without the suffix, such as abc, gives abc_SE
            // and abc_FP.
            String shellClientId = clientId.replaceAll("_HA$", "") + "_SE";
            MemberInfo shellMember = new MemberInfo(nick, shellClientId, networkId);
            Token shellToken = Token.newAccessToken(1000L * validTimeSeconds,
                accountInfo, shellMember);
            final String shellTokenSecret = shellToken.generateSecret();
            if (!shellToken.isValid() || StringUtils.isBlank(shellTokenSecret)) {
                throw new SecurityException("Unable to generate valid shell extensions token for " +
                    account.getUsername());
            }

            if (isInfo()) {
                logInfo("Generated shell extension token for " + account.getUsername() +
                    " @ " + shellMember + ": " + shellToken.getId());
            }

            // Both the derived member info and its token are persisted; the caller's own member
            // info is not stored by this method.
            getDAOProvider().getMemberInfoDAO().store(shellMember);
            getDAOProvider().getTokenDAO().store(shellToken);

            tokens.put(shellMember.getId(), shellTokenSecret);

            String fpClientId = clientId.replaceAll("_HA$", "") + "_FP";
            MemberInfo fileProviderMember = new MemberInfo(nick, fpClientId, networkId);
            Token fileProviderToken = Token.newAccessToken(1000L * validTimeSeconds,
                accountInfo, fileProviderMember);
            final String fileProviderTokenSecret = fileProviderToken.generateSecret();
            if (!fileProviderToken.isValid() || StringUtils.isBlank(fileProviderTokenSecret)) {
                throw new SecurityException("Unable to generate valid file provider token for " +
                    account.getUsername());
            }

            if (isInfo()) {
                logInfo("Generated file provider token for " + account.getUsername() +
                    " @ " + fileProviderMember + ": " + fileProviderToken.getId());
            }

            getDAOProvider().getMemberInfoDAO().store(fileProviderMember);
            getDAOProvider().getTokenDAO().store(fileProviderToken);

            tokens.put(fileProviderMember.getId(), fileProviderTokenSecret);
        } else {
            throw new SecurityException("Invalid iOS node " + memberInfo.getId());
        }

        // Three entries keyed by member ID: the caller's own ID, the _SE ID and the _FP ID, each
        // mapped to its token secret.
        return tokens;
    }

    /**
     * WebDAV token without member info; see createToken for lifetime and marks.
     */
    @Override
    public String requestWebDAVToken() {
        return createToken(false, true);
    }

    /**
     * Maps members to account infos without requiring login. Null input is rejected, empty input
     * returns the immutable empty map, and only members that resolve to a non-server node are
     * included.
     */
    @Override
    public Map<MemberInfo, AccountInfo> getAccountInfos(
        Collection<MemberInfo> nodes) {

        Reject.ifNull(nodes, "Nodes is null");
        if (nodes.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<MemberInfo, AccountInfo> infos = new HashMap<>(nodes.size());
        int counter = 0;
        for (MemberInfo memberInfo : nodes) {
            // Resolve node.
            Member node = memberInfo.getNode(getController(), false);

            // Members that do not resolve to a node, and server nodes, are skipped without
            // counting toward the limit.
            if (node == null || node.isServer()) {
                continue;
            }

            infos.put(node.getInfo(), node.getAccountInfo());

            // The counter is raised after the entry is put, so the loop stops with 51 nodes in the
            // map and logs the call source in the warning.
            if (++counter > 50) {
                logWarning("Tried to get account infos for more than 50 computers from " + getCallSource());
                break;
            }
        }
        return infos;
    }

    /**
     * Requires login and returns at most 25 matches from the member info store.
     */
    @Override
    public Collection<MemberInfo> searchNodes(String query) {
        requiresLogin();
        return getDAOProvider().getMemberInfoDAO().search(query, 25);
    }

    /**
     * Answers for any given account, not only the caller's, and does not require login.
     */
    @Override
    public boolean hasPermission(AccountInfo accountInfo, Permission permission) {
        return getController().getSecurityManager().hasPermission(accountInfo, permission);
    }

    /**
     * The result is parallel to the input: index i holds the answer for permissions.get(i). Null
     * or empty input yields an empty list, never null.
     */
    @Override
    public List<Boolean> hasPermissions(AccountInfo accountInfo,
        List<Permission> permissions) {
        if (permissions == null || permissions.isEmpty()) {
            return Collections.emptyList();
        }
        List<Boolean> result = new ArrayList<>(permissions.size());
        for (Permission permission : permissions) {
            boolean hasPermission = getController().getSecurityManager()
                .hasPermission(accountInfo, permission);
            result.add(hasPermission);
        }
        return result;
    }

    /**
     * Needs read access to the folder. Accounts found by folder permission are scanned and only
     * permissions on this exact folder are kept; group-held permissions are reported only by
     * getAllFolderPermissions.
     */
    @Override
    public Map<AccountInfo, FolderPermission> getFolderPermissions(
        FolderInfo folderInfo)
    {
        // Simple check for access.
        requiresPermission(FolderPermission.read(folderInfo));

        Collection<Account> accounts = getDAOProvider().getAccountDAO()
            .findByFolderPermission(folderInfo);
        Map<AccountInfo, FolderPermission> folderPermissions = new HashMap<>(
            accounts.size());
        for (Account account : accounts) {
            for (Permission permission : account.getPermissions()) {
                if (permission instanceof FolderPermission) {
                    FolderPermission fp = (FolderPermission) permission;
                    if (!fp.getFolder().equals(folderInfo)) {
                        // Not interested
                        continue;
                    }
                    // Keyed by AccountInfo, so when one account holds several permissions on this
                    // folder the one iterated last stays in the map.
                    folderPermissions.put(account.createInfo(), fp);
                }
            }
        }
        if (isFiner()) {
            logFiner("getFolderPermission(" + folderInfo + "): "
                + folderPermissions);
        }
        return folderPermissions;
    }

    /**
     * Like getFolderPermissions but also lists groups; account infos and group infos share one
     * map, which is why the key type is Serializable.
     */
    @Override
    public Map<Serializable, FolderPermission> getAllFolderPermissions(
        FolderInfo folderInfo)
    {
        // Simple check for access.
        requiresPermission(FolderPermission.read(folderInfo));

        Collection<Account> accounts = getDAOProvider().getAccountDAO()
            .findByFolderPermission(folderInfo);
        Collection<Group> groups = getDAOProvider().getGroupDAO()
            .findWithFolderPermission(folderInfo);
        // Sized for one entry per holder found.
        Map<Serializable, FolderPermission> folderPermissions = new HashMap<>(
            accounts.size() + groups.size());
        for (Account account : accounts) {
            for (Permission permission : account.getPermissions()) {
                if (permission instanceof FolderPermission) {
                    FolderPermission fp = (FolderPermission) permission;
                    if (!fp.getFolder().equals(folderInfo)) {
                        // Not interested
                        continue;
                    }
                    folderPermissions.put(account.createInfo(), fp);
                }
            }
        }
        for (Group group : groups) {
            for (Permission permission : group.getPermissions()) {
                if (permission instanceof FolderPermission) {
                    FolderPermission fp = (FolderPermission) permission;
                    if (!fp.getFolder().equals(folderInfo)) {
                        // Not interested
                        continue;
                    }
                    folderPermissions.put(group.createInfo(), fp);
                }
            }
        }
        return folderPermissions;
    }

    private void notifyPublicShareAsync(final FolderInfo fi, final FolderPermission newPermission) {
        if (Feature.INTERNAL_USE.isDisabled()) {
            // Only enabled for internal use.
            return;
        }
        final Account grantingAccount = getAccount();

        getController().getIOProvider().startIO(new Runnable() {
            @Override
            public void run() {
                sendPublicShareNotification(grantingAccount, fi, newPermission);
            }
        });
    }

    private void sendPublicShareNotification(Account grantingAccount, FolderInfo fi,
        FolderPermission newPermission)
    {
        if (newPermission == null) {
            return;
        }

        final String folderURL = WebUrls.folderUrl(getController(), fi);
        MailService mailService = MailService.getInstance(getController());
        String content = "User: " + grantingAccount.getUsername();
        content += "\njust publicly shared the following folder:";
        content += "\nFolder: " + fi.getName();
        content += "\nURL: " + folderURL;
        content += "\n";
        String emailAddr = mailService.getAdminAddress();
        String subject = "Publicly shared folder " + fi.getName() + " by " + grantingAccount.getUsername();
        mailService.sendMail(emailAddr, subject, content);
    }

    /**
     * Lets the logged-in caller claim ownership of a folder. The result follows
     * grantOwnerPermission, so null means the caller is a server admin or another account already
     * owns the folder.
     */
    @Override
    public FolderPermission obtainFolderPermission(FolderInfo fi) {
        // Obtain permission for current user
        Account acc = requiresLogin();
        return grantOwnerPermission(acc, fi);
    }

    /**
     * When the folder was not already granted to another account, grant the
     * owner status. If already granted skip this.
     *
     * @param targetAccount
     *            the account targeted in the future.
     * @param folderInfo
     *            the folder.
     * @return the folder permission. null if the account is an admin or
     *         another account already owns the folder.
     */
    private FolderPermission grantOwnerPermission(Account targetAccount,
        FolderInfo folderInfo)
    {
        // Meta folders are refused before any other check, even for server admins.
        Reject.ifTrue(folderInfo.isMetaFolder(),
            "Obtain folder permission not allowed for meta folders");

        // Admin had all permission.
        if (targetAccount.hasPermission(AdminPermission.INSTANCE)) {
            return null;
        }
        // Loading, checking and granting all run under accountLock, so two concurrent claims
        // through this service cannot both see the folder unowned and both become owner.
        synchronized (accountLock) {
            // Load fresh from DB
            Account freshTargetAccount = getDAOProvider().getAccountDAO()
                .findByOID(targetAccount.getOID());
            // A missing account throws here. The passed account is then replaced by the fresh
            // copy, so the checks below read stored permissions and the grant is made on the
            // object that gets stored.
            Reject.ifNull(freshTargetAccount,
                String.format("%s: not found in database", targetAccount));
            targetAccount = freshTargetAccount;

            final FolderOwnerPermission newPerm = FolderPermission
                .owner(folderInfo);
            // Account already has the folder granted.
            if (targetAccount.hasPermission(newPerm)) {
                logFine(targetAccount + " already has " + newPerm);
                return newPerm;
            }
            // With strict permissions on, the account also needs FolderCreatePermission. The
            // message names getAccount(), which for obtainFolderPermission is the same account.
            boolean strictPermissions = ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getValueBoolean(getController());
            if (strictPermissions && !getSecurityManager().hasPermission(targetAccount,
                FolderCreatePermission.INSTANCE))
            {
                throw new SecurityException("Permission denied to "
                    + getAccount().getUsername() + ". "
                    + FolderCreatePermission.INSTANCE);
            }
            // Does anyone have this folder already?
            Collection<Account> current = getDAOProvider()
                .getAccountDAO().findByFolderPermission(folderInfo);
            // An empty result means no account holds a permission on this folder, so the target
            // becomes owner after the quota check.
            if (current.isEmpty()) {
                // No - > Target account owns this folder now.
                if (targetAccount.getMaxFolders() != null
                    && targetAccount.getMaxFolders() >= 0
                    && targetAccount.getFolders().size() >= targetAccount
                        .getMaxFolders())
                {
                    // A null or negative maximum skips the quota. Example: maxFolders 3 with 3
                    // folders already held throws here; maxFolders 0 blocks any new folder.
                    throw new MaxFoldersExceededException(targetAccount);
                }
                targetAccount.grant(newPerm);
                getDAOProvider().getAccountDAO().store(targetAccount);
                return newPerm;
            }
            // Other accounts hold permissions; the target still becomes owner unless a non-admin
            // account other than the target already owns the folder.
            boolean someOtherHasOwnership = false;
            for (Account currentOwner : current) {
                // Admins don't count as others.
                if (currentOwner.hasPermission(AdminPermission.INSTANCE)) {
                    continue;
                }
                // Skip when user is already owner
                if (!currentOwner.getOID().equals(targetAccount.getOID())
                    && currentOwner.hasPermission(newPerm))
                {
                    someOtherHasOwnership = true;
                    logFine(targetAccount + ": Not grant ownership on "
                        + folderInfo + ". Already has owner: " + currentOwner);
                    break;
                }
            }
            // Same quota rule as for an unused folder, applied before granting.
            if (!someOtherHasOwnership) {
                if (targetAccount.getMaxFolders() != null
                    && targetAccount.getMaxFolders() >= 0
                    && targetAccount.getFolders().size() >= targetAccount
                        .getMaxFolders())
                {
                    throw new MaxFoldersExceededException(targetAccount);
                }
                targetAccount.grant(newPerm);
                getDAOProvider().getAccountDAO().store(targetAccount);
                logFine(targetAccount + ": Granted ownership on " + folderInfo);
                return newPerm;
            }
            return null;
        }
    }

    /**
     * Lists the permissions offered to the caller by pending invitations; join requests addressed
     * to the caller are left out, since acceptInvitation refuses them.
     */
    @Override
    public Collection<FolderPermission> getInvitations() {
        Collection<FolderPermission> result = new LinkedList<>();
        Collection<Invitation> invitations = DAOProvider.getInstance(getController())
            .getInvitationDAO().findByRecipient(requiresLogin());
        for (Invitation invitation : invitations) {
            if (invitation.isJoinRequest()) {
                // Join requests are not invitations.
                continue;
            }
            result.add(invitation.getPermission());
        }
        return result;
    }

    /**
     * Needs read access to the folder. Recipients are resolved by username only; invitations whose
     * recipient has no account by that name are logged and skipped, and two invitations for one
     * account keep the later one.
     */
    @Override
    public Map<AccountInfo, FolderPermission> getInvitations(
        FolderInfo folderInfo)
    {
        // Simple check for access.
        requiresPermission(FolderPermission.read(folderInfo));

        Map<AccountInfo, FolderPermission> result = new HashMap<>();
        AccountStore accountStore = DAOProvider.getInstance(getController()).getAccountDAO();
        Collection<Invitation> invitations = DAOProvider.getInstance(getController())
            .getInvitationDAO().findByFolder(folderInfo);
        for (Invitation invitation : invitations) {
            if (invitation.isJoinRequest()) {
                // Join requests are not invitations.
                continue;
            }
            FolderPermission fp = invitation.getPermission();
            Account targetAccount = accountStore
                .findByUsername(invitation.getRecipient());
            if (targetAccount == null) {
                logFine(invitation.getRecipient()
                    + ": Recipient for invitation to " + folderInfo
                    + " not found.");
                continue;
            }
            result.put(targetAccount.createInfo(), fp);
        }
        return result;
    }

    /**
     * Public entry point; federated servers are notified because silent is false.
     */
    @Override
    public void acceptInvitation(Invitation invitation) {
        acceptInvitationInternal(invitation, false);
    }

    /**
     * Re-reads the invitation from the DAO by OID and works only on that stored copy from then on,
     * so apart from its OID the passed object decides nothing. A missing stored copy ends the call
     * with a warning and no error.
     */
    public void acceptInvitationInternal(Invitation invitation,
                                         boolean silent) {
        Reject.ifNull(invitation, "Invitation");
        Account account = requiresLogin();
        Invitation dbInvitation = getDAOProvider().getInvitationDAO()
            .findByID(invitation.getOID());
        if (dbInvitation == null) {
            logWarning(invitation.folder + ": Not found " + invitation
                + ": Maybe already accepted");
            return;
        }
        invitation = dbInvitation;

        if (invitation.isJoinRequest()) {
            // Just a join request.
            throw new SecurityException(
                "A join request must be approved by a folder admin");
        }

        // Sender and recipient are looked up by lowercased, trimmed name or email, and the
        // logged-in account must equal that recipient.
        Account sender = getDAOProvider().getAccountDAO()
            .findByNameOrEmail(invitation.getSender().toLowerCase().trim());
        Account recipient = getDAOProvider().getAccountDAO()
            .findByNameOrEmail(invitation.getRecipient().toLowerCase().trim());
        if (!account.equals(recipient)) {
            throw new SecurityException(
                "You cannot accept an invitation for another user");
        }
        FolderPermission joinPermission = invitation.getPermission();

        // An OWNER invitation transfers ownership and returns early: listeners, the permission
        // snapshot and the federation step below do not run for it, though the sender still gets
        // the email response.
        if (joinPermission != null
            && joinPermission.getMode() == AccessMode.OWNER)
        {
            // Transfer ownership here.
            transferOwnership(recipient, invitation);
            getDAOProvider().getInvitationDAO().delete(invitation);
            sendInvitationResponse(invitation, true);
            return;
        } else {
            // A limited user gets at most the configured limited-user mode: when that mode neither
            // implies nor equals the offered permission, it replaces the offer.
            if (joinPermission != null && recipient.isLimitedUser()) {
                FolderPermission limitedPerm = FolderPermission.get(invitation.folder,
                    AccessMode.valueOf(ConfigurationServerEntry
                            .SECURITY_FOLDER_LIMITED_USER_PERMISSION.getValue(getController())));
                if (!limitedPerm.implies(joinPermission) && !limitedPerm.equals(joinPermission)) {
                    joinPermission = limitedPerm;
                }
            }
            recipient.grant(joinPermission);
        }
        // If the normalized lookup missed, the sender is tried once more with the stored name as
        // is; a sender still unknown only means the listeners are not told.
        if (sender == null) {
            sender = getDAOProvider().getAccountDAO()
                    .findByNameOrEmail(invitation.getSender());
        }
        if (sender != null && invitationListeners != null) {
            Account s = sender;
            invitationListeners.forEach(l -> l.invitationAccept(s, dbInvitation));
        }
        // The recipient is stored before the invitation is deleted, and a snapshot of the folder's
        // permissions is written after both.
        getDAOProvider().getAccountDAO().store(recipient);
        getDAOProvider().getInvitationDAO().delete(invitation);

        FolderPermissionSnapshot snapshot = new FolderPermissionSnapshot(
                invitation.folder);
        snapshot.store(getController());

        // Invitations without a server or from a non-federated server get an email reply; for a
        // federated server the folder is assigned to that server instead and no email is sent.
        if (invitation.getServer() == null
            || !invitation.getServer().isFederatedService()) {
            sendInvitationResponse(invitation, true);
        } else {
            // Assign the federated server to the folder
            new FolderSettingsUpdater(getController()).assignServer(invitation.getPermission().getFolder(),
                invitation.getServer());
        }

        // The acceptance goes on to federated servers only when both federation settings are on
        // and the call is not silent.
        if (!silent &&
            ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController()) &&
            ConfigurationEntry.SERVER_FEDERATED_SHARING.getValueBoolean(getController())) {
            FederationInvitationService fis = new FederationInvitationService(getController());
            fis.sendAcceptance(invitation);
        }

        logInfo(recipient + " accepted invitation to "
            + invitation.getPermission().getFolder() + " with "
            + invitation.getPermission().getMode());
    }

    /**
     * Public entry point; see declineInvitationInternal for the silent flag.
     */
    @Override
    public void declineInvitation(Invitation invitation) {
        declineInvitationInternal(invitation, false);
    }

    /**
     * Works from the stored invitation found by OID; unlike acceptance the passed object is not
     * replaced, but every later step reads dbInvitation.
     */
    public void declineInvitationInternal(Invitation invitation,
                                          boolean silent) {
        Reject.ifNull(invitation, "Invitation");
        Account account = requiresLogin();
        Invitation dbInvitation = getDAOProvider().getInvitationDAO()
            .findByID(invitation.getOID());
        if (dbInvitation == null) {
            logWarning(invitation.folder + ": Not found " + invitation
                + ": Maybe already declined");
            return;
        }
        if (dbInvitation.isJoinRequest()) {
            // Just a join request.
            throw new SecurityException(
                "A join request must be declined by a folder admin");
        }
        // Only the recipient may decline, compared against the account found by lowercased,
        // trimmed name or email.
        Account recipient = getDAOProvider().getAccountDAO()
            .findByNameOrEmail(dbInvitation.getRecipient().toLowerCase().trim());
        if (!account.equals(recipient)) {
            throw new SecurityException(
                "You cannot decline an invitation for another user");
        }

        // The sender is looked up by username, then by name or email, only to tell the listeners.
        Account sender = getDAOProvider().getAccountDAO()
            .findByUsername(dbInvitation.getSender());
        if (sender == null) {
            sender = getDAOProvider().getAccountDAO()
                    .findByNameOrEmail(dbInvitation.getSender());
        }
        if (sender != null && invitationListeners != null) {
            Account s = sender;
            invitationListeners.forEach(l -> l.invitationDecline(s, dbInvitation));
        }

        // The invitation is deleted before the email reply; federated invitations get no email
        // here, only the federation decline below.
        getDAOProvider().getInvitationDAO().delete(dbInvitation);
        if (dbInvitation.getServer() == null
            || !dbInvitation.getServer().isFederatedService())
        {
            sendInvitationResponse(dbInvitation, false);
        }

        if (!silent &&
            ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController()) &&
            ConfigurationEntry.SERVER_FEDERATED_SHARING.getValueBoolean(getController())) {
            FederationInvitationService fis = new FederationInvitationService(getController());
            fis.sendDecline(dbInvitation);
        }

        logInfo(recipient + " DECLINED invitation to "
            + dbInvitation.getPermission().getFolder() + " with "
            + dbInvitation.getPermission().getMode());

        // Notify about updated status.
        new AccountStateNotifier(getController()).accountStateChanged(recipient);
    }

    /**
     * Grants the recipient ownership of the invitation's folder after checks: the inviter must
     * exist, the folder must not be a subfolder, the target must not be a server admin and must
     * have a storage size other than zero, and the inviter must be a server admin or current
     * owner. Previous owners are downgraded through revokeExistingOwners.
     */
    private void transferOwnership(Account targetAccount, Invitation invitation) {
        Account invitor = getDAOProvider().getAccountDAO()
            .findByNameOrEmail(invitation.getSender());
        FolderInfo fi = invitation.getPermission().getFolder();
        Reject.ifNull(invitor, "The invitor was not found.");
        Reject.ifTrue(fi.isSubFolder(),
            "Cannot set owner permission on subfolder " + fi.getName());
        Reject.ifTrue(targetAccount.hasPermission(AdminPermission.INSTANCE),
            "Unable to set admin-account " + targetAccount.getUsername()
                + " as owner of folder " + fi.getName());
        Reject.ifTrue(
            targetAccount.getOSSubscription().getStorageSize() == 0L,
            "Unable to change owner. Target account "
                + targetAccount.getUsername() + " has 0 GB space (no quota).");

        // When ownership changes are disabled by configuration, the only case let through is
        // granting ownership to an account that already owns the folder.
        boolean targetIsCurrentOwner = targetAccount.hasOwnerPermission(fi);
        boolean invitorHasOwnershipChangeRight = ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE
            .getValueBoolean(getController())
            || targetIsCurrentOwner;

        if (!invitorHasOwnershipChangeRight) {
            throw new SecurityException("Not allowed to change owner on this server.");
        }

        // Only current owner or a server admin can grant new ownership.
        boolean hasPermission = invitor.hasPermission(AdminPermission.INSTANCE);
        boolean invitorIsOwner = invitor.hasOwnerPermission(fi);
        if (!(hasPermission || invitorIsOwner)) {
            throw new SecurityException("Only a server admin or the previous owner of a folder can invite a new owner");
        }

        // Remove old ownership
        Account oldOwner = revokeExistingOwners(fi, targetAccount);

        // Grant ownership for targetAccount.
        targetAccount.grant(FolderPermission.owner(fi));
        // Only the new owner is stored here; revokeExistingOwners stores each downgraded account
        // itself.
        getDAOProvider().getAccountDAO().store(targetAccount);
        logInfo(fi + ": New owner is now " + targetAccount
            + (oldOwner != null ? ". Last owner was " + oldOwner : ""));
    }

    /**
     * Sends the response to an invitation to its sender by email.
     *
     * @param invitation
     * @param result
     *            true if the invitation was accepted.
     */
    private void sendInvitationResponse(Invitation invitation, boolean result) {
        Reject.ifNull(invitation, "Invitation is null");
        // The reply goes to the invitation's sender; without a sender account it is dropped with a
        // warning. The recipient account may be null and is then left out of the mail context.
        Account accReply = getDAOProvider().getAccountDAO()
            .findByNameOrEmail(invitation.getSender());
        if (accReply == null) {
            logWarning("Could not send invitation response to "
                + invitation.getSender() + " no account found with this name or email");
            return;
        }
        final Account recipient = getDAOProvider().getAccountDAO()
                .findByNameOrEmail(invitation.getRecipient());

        final InvitationResponseSender irs = new InvitationResponseSender(invitation,
                accReply, recipient, result);

        // Rendering and sending run on the IO provider, so accepting or declining does not wait
        // for the mail.
        getController().getIOProvider().startIO(() -> irs.send());
    }

    /**
     * Stores a join request from the caller for a moderated top-level folder. The permission asked
     * for is replaced by READ whatever the client sent; the approving admin picks the actual mode
     * in approveJoinRequest.
     */
    @Override
    public void requestJoin(Invitation invitation) {
        Reject.ifNull(invitation, "Invitation");
        Reject.ifFalse(invitation.isJoinRequest(), "Not a join request");
        Account account = requiresLogin();

        FolderInfo folderInfo = invitation.getPermission().getFolder();
        // Check if intended recipient equals requester.
        String recipient = invitation.getRecipient();
        // The recipient must be the caller, matched case-insensitively against the username or any
        // of the account's emails; a null recipient fails.
        boolean recipientIsValid = recipient != null
            && (account.getUsername().equalsIgnoreCase(recipient)
                || account.getEmails().stream().anyMatch(adr -> adr
                            .equalsIgnoreCase(recipient)));
        if (!recipientIsValid) {
            throw new SecurityException(
                "You cannot request to join a folder for another user");
        }
        invitation.setPermission(FolderPermission.read(folderInfo));

        FolderSettings settings = getDAOProvider().getFolderSettingsDao()
                .findByID(folderInfo.getId());
        // Unknown folder settings, unmoderated folders and subfolders are all refused with the
        // same message.
        if (settings == null || !settings.isModerated() || folderInfo.isSubFolder()) {
            String lname = folderInfo.getLocalizedName();
            throw new SecurityException("Folder is not moderated: " + lname);
        }
        // Check if the account may join
        String shouldOrgOid = settings.getOrganizationOID();
        String accountOrgOid = account.getOrganizationOID();
        // A folder without organization OID is private and open only to accounts without one;
        // otherwise the OIDs must be equal. Example: folder in org X and account in org X passes;
        // folder without org and account in org X fails.
        boolean privateFolder = StringUtils.isBlank(shouldOrgOid);
        boolean sameOrganization = privateFolder ? StringUtils.isBlank(accountOrgOid)
            : shouldOrgOid.equals(accountOrgOid);
        if (!sameOrganization) {
            String lname = folderInfo.getLocalizedName();
            throw new SecurityException("Folder is not available for your organization: " + lname);
        }
        // Existing members, including members of any subfolder, and callers who already have a
        // pending request for this folder are refused.
        if (isFolderMember(account, folderInfo)) {
            throw new SecurityException("You are already a member of this folder: "
                + folderInfo.getLocalizedName());
        }
        if (findPendingJoinRequest(folderInfo, account) != null) {
            throw new SecurityException("A join request for this folder is already pending: "
                + folderInfo.getLocalizedName());
        }
        // Stamped with the caller as creator and stored before admins are notified, so the link in
        // their mail refers to a stored request OID.
        invitation.setCreatedNowBy(account);
        getDAOProvider().getInvitationDAO().store(invitation);
        logInfo(account + " requested to join moderated folder " + folderInfo);

        // Notify folder administrators asynchronously
        notifyFolderAdminsAsync(invitation, account);
    }

    /**
     * Returns the folder followed by its subfolders from the folder info DAO; approveJoinRequest
     * uses it to accept groups that hold permissions anywhere in the folder tree.
     */
    private Collection<FolderInfo> getFolderWithSubFolders(FolderInfo info) {
        Collection<FolderInfo> folders = new ArrayList<>();
        folders.add(info);
        folders.addAll(getDAOProvider().getFolderInfoDAO().getSubFolders(info));
        return folders;
    }

    /**
     * Lets a folder admin turn a stored join request into membership, by adding the requester to
     * groups, granting a direct permission, or both. Returns false when no stored join request has
     * the given OID, otherwise true, including when the requester no longer exists and the request
     * is only deleted.
     */
    @Override
    public boolean approveJoinRequest(Invitation invitation,
                                      Collection<String> groupOIDs, String comment, boolean permissionGranted) {
        Reject.ifNull(invitation, "Invitation");
        Account account = requiresLogin();

        // group or permission check
        boolean groupProcessing = groupOIDs != null && !groupOIDs.isEmpty();
        // At least one group or a direct permission is required; an approval that would grant
        // nothing is refused before any lookup.
        if (!groupProcessing && !permissionGranted) {
            throw new SecurityException("Approval must assign at least one group or a direct permission");
        }

        Invitation dbInvitation = getDAOProvider().getInvitationDAO()
            .findByID(invitation.getOID());
        if (dbInvitation != null && dbInvitation.isJoinRequest()) {
            FolderInfo folderInfo = dbInvitation.getPermission().getFolder();
            // Check permission
            FolderPermission fpr = FolderPermission.admin(folderInfo);
            // The admin check uses the folder of the stored request, not the folder of the passed
            // object.
            if (!account.hasPermission(fpr)) {
                // Denied
                throw new SecurityException(
                    "Only a folder admin may approve a join request");
            }
            // Resolve recipient
            final Account recipient = getDAOProvider().getAccountDAO().
                findByNameOrEmail(dbInvitation.getRecipient().toLowerCase().trim());
            if (recipient == null) {
                logWarning(folderInfo + ": Requester of join request not found: "
                    + dbInvitation.getRecipient() + ". Deleting request.");
                getDAOProvider().getInvitationDAO().delete(dbInvitation);
                return true;
            }

            // check if assignedGroups belong to this folder
            if (groupProcessing) {
                // Each named group must hold a permission on the folder or one of its subfolders.
                // Blank OIDs are skipped, and the first unknown or unrelated group aborts the
                // approval before anything is stored.
                Collection<FolderInfo> folderWithSubFolders = getFolderWithSubFolders(folderInfo);
                Collection<Group> groups =
                        getDAOProvider().getGroupDAO().findWithFolderPermission(folderWithSubFolders);
                for (String s : groupOIDs) {
                    if (StringUtils.isBlank(s)) {
                        continue;
                    }
                    Group grp = getDAOProvider().getGroupDAO().findByID(s);
                    if (grp == null || groups == null || !groups.contains(grp)) {
                        throw new SecurityException("Group is not a member of this folder: " + s);
                    } else {
                        recipient.addGroup(grp);
                    }
                }
            }
            // Make join
            if (permissionGranted) {
                // The mode comes from the passed invitation, since requestJoin stores join
                // requests with READ; it must still name the request's folder and be READ or
                // READ_WRITE.
                FolderPermission permission = invitation.getPermission();
                if (permission == null || !folderInfo.equals(permission.getFolder())) {
                    throw new SecurityException("Permission does not match the folder of the join request");
                }
                AccessMode mode = permission.getMode();
                if (mode != AccessMode.READ && mode != AccessMode.READ_WRITE) {
                    throw new SecurityException("Only READ or READ_WRITE may be granted for a join request");
                }
                // A limited user is capped to the configured limited-user mode, as in
                // acceptInvitationInternal.
                if (recipient.isLimitedUser()) {
                    FolderPermission fp = FolderPermission.get(
                            folderInfo,
                            AccessMode.valueOf(
                                    ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION
                                            .getValue(getController())));
                    if (!fp.implies(permission) && !fp.equals(permission)) {
                        permission = fp;
                    }
                }
                recipient.grant(permission);
            }
            // Order after granting: store the recipient, notify listeners, delete the request,
            // write the permission snapshot, notify account state, then mail the requester
            // asynchronously.
            getDAOProvider().getAccountDAO().store(recipient);
            if (invitationListeners != null) {
                invitationListeners.forEach(l -> l.invitationAccept(recipient, dbInvitation));
            }

            getDAOProvider().getInvitationDAO().delete(dbInvitation);

            FolderPermissionSnapshot snapshot = new FolderPermissionSnapshot(
                    folderInfo);
            snapshot.store(getController());

            new AccountStateNotifier(getController()).accountStateChanged(recipient);

            sendJoinRequestResponse(dbInvitation, recipient, account, comment, true);
            logInfo(account + " APPROVED join request of " + recipient + " to "
                + folderInfo);

            return true;
        } else {
            logWarning(invitation.folder + ": Not found " + invitation
                + ": Join request maybe already processed");
            return false;
        }
    }

    /**
     * A folder admin rejects a stored join request. A requester whose account cannot be found is
     * neither mailed nor passed to listeners, but the request is still deleted; false means no
     * stored join request has that OID.
     */
    @Override
    public boolean declineJoinRequest(Invitation invitation, String comment) {
        Reject.ifNull(invitation, "Invitation");
        Account account = requiresLogin();
        Invitation dbInvitation = getDAOProvider().getInvitationDAO()
            .findByID(invitation.getOID());
        if (dbInvitation != null && dbInvitation.isJoinRequest()) {
            FolderInfo folderInfo = dbInvitation.getPermission().getFolder();
            // Check permission
            FolderPermission fpr = FolderPermission.admin(folderInfo);
            if (!account.hasPermission(fpr)) {
                // Denied
                throw new SecurityException(
                    "Only a folder admin may decline a join request");
            }
            final Account recipient = getDAOProvider().getAccountDAO()
                    .findByNameOrEmail(dbInvitation.getRecipient().toLowerCase().trim());
            if (invitationListeners != null && recipient != null) {
                invitationListeners.forEach(l -> l.invitationDecline(recipient, dbInvitation));
            }
            getDAOProvider().getInvitationDAO().delete(dbInvitation);
            if (recipient != null) {
                sendJoinRequestResponse(dbInvitation, recipient, account, comment, false);
            }
            logInfo(account + " DECLINED join request of "
                + dbInvitation.getRecipient() + " to " + folderInfo);
            return true;
        } else {
            logWarning(invitation.folder + ": Not found " + invitation
                + ": Join request maybe already processed");
            return false;
        }
    }

    /**
     * True when the account holds the folder itself or any subfolder whose top folder is this
     * folder; null entries in the account's folder list are ignored.
     */
    private boolean isFolderMember(Account account, FolderInfo folderInfo) {
        for (FolderInfo fi : account.getFolders()) {
            if (fi == null) {
                continue;
            }
            if (fi.equals(folderInfo)) {
                // Is folder
                return true;
            }
            if (fi.isSubFolder() && folderInfo.equals(fi.getTopFolder())) {
                // Is sub folder
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the folder's invitations for a join request addressed to the account by username or
     * any email, ignoring case, and returns the first match; null when none matches or the DAO
     * returns null.
     */
    private Invitation findPendingJoinRequest(FolderInfo folderInfo,
        Account account)
    {
        Collection<Invitation> pendingInvitations = getDAOProvider()
            .getInvitationDAO().findByFolder(folderInfo);
        if (pendingInvitations == null) {
            return null;
        }
        for (Invitation invitation : pendingInvitations) {
            if (!invitation.isJoinRequest()) {
                continue;
            }
            String recipient = invitation.getRecipient();
            boolean matches = account.getUsername().equalsIgnoreCase(recipient)
                || account.getEmails().stream().anyMatch(adr -> adr.equalsIgnoreCase(recipient));
            if (matches) {
                // Found it.
                return invitation;
            }
        }
        return null;
    }

    /**
     * Runs notifyFolderAdmins on the IO provider so requestJoin returns without waiting for mail.
     */
    private void notifyFolderAdminsAsync(final Invitation dbInvitation,
        final Account account)
    {
        getController().getIOProvider().startIO(new Runnable() {
            @Override
            public void run() {
                notifyFolderAdmins(dbInvitation, account);
            }
        });
    }

    /**
     * Candidates come from two sources, accounts with a permission on the folder and members of
     * groups holding folder admin on it, keyed by OID so an account found twice is mailed once.
     * Each candidate other than the requester is mailed only if it has folder admin permission.
     */
    private void notifyFolderAdmins(Invitation invitation, Account account) {
        FolderInfo fi = invitation.getPermission().getFolder();
        FolderAdminPermission fap = FolderPermission.admin(fi);
        Map<Object, Account> admins = new HashMap<>();

        Collection<Account> adminAccounts = getDAOProvider()
            .getAccountDAO().findByFolderPermission(fi);
        if (adminAccounts != null) {
            for (Account admin : adminAccounts) {
                admins.put(admin.getOID(), admin);
            }
        }
        Collection<Group> adminGroups = getDAOProvider()
            .getGroupDAO().findWithFolderPermission(fi);
        if (adminGroups != null) {
            for (Group adminGroup : adminGroups) {
                if (!adminGroup.hasPermission(fap)) {
                    continue;
                }
                adminAccounts = getDAOProvider().getAccountDAO()
                    .findByGroup(adminGroup);
                if (adminAccounts == null) {
                    continue;
                }
                for (Account admin : adminAccounts) {
                    admins.put(admin.getOID(), admin);
                }
            }
        }
        for (Account admin : admins.values()) {
            if (!admin.equals(account)) {
                if (admin.hasPermission(fap)) {
                    sendJoinRequestMail(invitation, account, admin);
                }
            }
        }
    }

    /**
     * Renders the join request template for one folder admin and mails it; an admin without an
     * email address is skipped with a fine-level note.
     */
    private void sendJoinRequestMail(final Invitation invitation,
        final Account account, final Account admin)
    {
        FolderInfo fi = invitation.getPermission().getFolder();

        MailService mailService = MailService.getInstance(getController());
        // Email address of the folder admin.
        String emailAddress = mailService.getEmailAddress(admin);

        if (StringUtils.isBlank(emailAddress)) {
            logFine("Unable to send join request mail to " + admin
                + ". No email address found");
            return;
        }

        // Build velocity context
        VelocityContext context = new VelocityContext();
        new AccountContextFiller(getController()).fill(context, admin);
        // The translator is chosen for the admin, with the server's default language passed along.
        Translator translator = Translator.findOrCreate(null,
            ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), admin);

        // The link points to the web files page with the request OID URL-encoded as joinRequestID.
        String processURL = WebUrls.buildUrl(getController(), "/files")
                + "?joinRequestID=" + Util.encodeForURL(invitation.getOID());

        context.put("language", admin.getLanguage());
        context.put("t", translator);
        String folderName = SubFolderNavigation.emailDisplayName(getController(), fi);
        context.put("folderName", folderName);
        context.put("recipientName", admin.getDisplayName());
        context.put("requesterName", account.getDisplayName());
        context.put("requesterUsername", account.getUsername());
        context.put("requesterComment", VelocityTools.emailComment(invitation.getInvitationText()));
        context.put("hasRequesterComment", StringUtils.isNotBlank(invitation.getInvitationText()));
        context.put("processURL", processURL);

        EmailTemplate et = EmailTemplate.FOLDER_JOIN_REQUEST;

        String emailContent = et.render(getController(), context, admin);

        String subject = translator.get("mail.subject.join_request", folderName);
        MimeMessage message = mailService.createMessage(emailAddress,
            subject, emailContent);
        // A failure setting the sender address or saving changes is only logged; sending is still
        // attempted with the message as it stands.
        try {
            message.setFrom(mailService.getFromAddress());
            message.saveChanges();
        } catch (Exception e) {
            logWarning("Failed to prepare join request email to "
                + emailAddress + ". " + e, e);
        }
        if (mailService.send(message)) {
            logFine("Join request for " + fi.getLocalizedName()
                + " sent to folder admin " + emailAddress);
        } else {
            logWarning("Failed to send join request email to " + emailAddress);
        }
    }

    /**
     * Mails the requester the admin's decision on the IO provider. Approvals use the approved
     * template and carry a folder link; declines use the declined template without one.
     */
    private void sendJoinRequestResponse(final Invitation invitation,
        final Account account, final Account admin, final String comment,
        final boolean approved)
    {
        getController().getIOProvider().startIO(new Runnable() {
            @Override
            public void run() {
                FolderInfo fi = invitation.getPermission().getFolder();

                MailService mailService = MailService.getInstance(getController());
                // Email address of the requester.
                String emailAddress = mailService.getEmailAddress(account);
                // A missing address means no mail, logged as a warning, unlike the fine-level note
                // for admins in sendJoinRequestMail.
                if (StringUtils.isBlank(emailAddress)) {
                    logWarning("Unable to send join request response to "
                        + account + ". No email address found");
                    return;
                }
                // Build velocity context
                VelocityContext context = new VelocityContext();
                new AccountContextFiller(getController()).fill(context, account);
                Translator translator = Translator.findOrCreate(null,
                        ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), account);
                context.put("language", account.getLanguage());

                context.put("t", translator);
                String folderName = SubFolderNavigation.emailDisplayName(getController(), fi);
                context.put("folderName", folderName);
                context.put("recipientName", account.getDisplayName());
                context.put("folderAdminName", admin.getDisplayName());
                context.put("folderAdminComment", VelocityTools.emailComment(comment));
                context.put("hasFolderAdminComment", StringUtils.isNotBlank(comment));
                // folderURL is put into the context only for approvals.
                if (approved) {
                    context.put("folderURL",
                        WebUrls.folderUrl(getController(), fi));
                }

                EmailTemplate et = approved ? EmailTemplate.FOLDER_JOIN_REQUEST_APPROVED
                    : EmailTemplate.FOLDER_JOIN_REQUEST_DECLINED;
                String subjectKey = approved ? "mail.subject.join_request_approved"
                    : "mail.subject.join_request_declined";
                String emailContent = et.render(getController(), context, account);

                String subject = translator.get(subjectKey, folderName);
                MimeMessage message = mailService.createMessage(emailAddress,
                    subject, emailContent);
                try {
                    message.setFrom(mailService.getFromAddress());
                    message.saveChanges();
                } catch (Exception e) {
                    logWarning(
                        "Failed to prepare join request response email to "
                            + emailAddress + ". " + e, e);
                }
                if (mailService.send(message)) {
                    logFine("Join request response ("
                        + (approved ? "approved" : "declined")
                        + ") for " + fi.getLocalizedName() + " sent to "
                        + emailAddress);
                } else {
                    logWarning("Failed to send join request response email to "
                        + emailAddress);
                }
            }
        });
    }

    /**
     * Public entry point; listeners and federated servers are notified because silent is false.
     */
    @Override
    public void setFolderPermission(AccountInfo accountInfo,
        FolderInfo folderInfo, FolderPermission folderPermission)
    {
        applyFolderPermission(accountInfo, folderInfo, folderPermission, false);
    }

    /**
     * Sets the permission of an account on a folder.
     *
     * @param accountInfo
     * @param folderInfo
     * @param folderPermission
     * @param silent
     *            true to skip notifying the permission listeners and the
     *            federated servers about the change.
     */
    public void applyFolderPermission(AccountInfo accountInfo,
        FolderInfo folderInfo, FolderPermission folderPermission, boolean silent)
    {
        Reject.ifNull(accountInfo, "AccountInfo");
        Reject.ifNull(folderInfo, "FolderInfo is null");

        // A null permission means removing access; a non-null one must be on the same folder.
        if (folderPermission != null) {
            Reject.ifFalse(folderInfo.equals(folderPermission.getFolder()),
                "Mismatch: Permission needs to be on same folder");
        }

        // The caller needs folder admin on this folder; the returned account is the acting account
        // used in the ownership branch and for the listeners.
        FolderAdminPermission pr = FolderPermission.admin(folderInfo);
        Account account = requiresPermission(pr);

        Account targetAccount = getDAOProvider().getAccountDAO()
            .findByOID(accountInfo.getOID());

        Reject.ifNull(targetAccount, "Target Account not found");

        // Recorded before any change, because it decides both whether ownership may change and
        // whether the call would remove the current owner.
        boolean targetWasCurrentOwner = targetAccount
            .hasOwnerPermission(folderInfo);

        boolean ownerRequested = false;
        boolean limitedUser = false;

        // For a limited user, a request above the configured limited mode is replaced by that
        // mode. limitedUser marks the downgrade, which ends the call with SecurityException after
        // storing; ownerRequested remembers that ownership was asked for.
        if (targetAccount.isLimitedUser() && folderPermission != null) {
            FolderPermission permissions = FolderPermission.get(
                folderInfo,
                AccessMode.valueOf(
                    ConfigurationServerEntry.SECURITY_FOLDER_LIMITED_USER_PERMISSION
                        .getValue(getController())));

          if (!permissions.implies(folderPermission) && !permissions.equals(folderPermission)) {
            ownerRequested = folderPermission.getMode() == AccessMode.OWNER;
            folderPermission = permissions;
            limitedUser = true;
          }
        }

        // Federated accounts cannot receive folder admin. The check comes after the limited-user
        // downgrade, so it applies to the permission that would actually be granted.
        if (targetAccount.getServer() != null && targetAccount.getServer().isFederatedService() &&
            folderPermission instanceof FolderAdminPermission)
        {
            throw new IllegalArgumentException("Setting unsupported permission: " +
                "ADMIN to federated account " + targetAccount.getUsername() +
                " on " + folderPermission.getFolder().getName());
        }

        // Owner branch: refuses subfolders, server admins and accounts with storage size 0, and
        // requires ownership changes to be enabled unless the target already owns the folder.
        Account oldOwner = null;
        if (folderPermission != null
            && folderPermission.getMode() == AccessMode.OWNER)
        {
            if (folderInfo.isSubFolder()) {
                throw new IllegalArgumentException(
                    "Cannot set owner permission on subfolder "
                        + folderInfo.getName());
            }

            Reject.ifTrue(targetAccount.hasPermission(AdminPermission.INSTANCE),
                "Unable to set admin-account "
                    + targetAccount.getUsername() + " as owner of folder "
                    + folderInfo.getName());

            Reject.ifTrue(
                targetAccount.getOSSubscription().getStorageSize() == 0L,
                "Unable to change owner. Target account "
                    + targetAccount.getUsername()
                    + " has 0 GB space (no quota).");

            boolean invitorHasOwnershipChangeRight = ConfigurationEntry.FOLDER_OWNERSHIP_CHANGEABLE
                .getValueBoolean(getController())
                || targetWasCurrentOwner;

            if (!invitorHasOwnershipChangeRight) {
                throw new SecurityException(
                    "Not allowed to change owner on this server.");
            }
            // Remove old ownership
            if (account.hasPermission(AdminPermission.INSTANCE) || (targetAccount.isMemberOfOrganization() && account.hasPermission(OrganizationAdminPermission.of(targetAccount.getOrganizationOID())))) {
                // Reached by a server admin or an organization admin of the target's organization:
                // ownership moves at once and the existing owners are downgraded.
                oldOwner = revokeExistingOwners(folderInfo, targetAccount);
            } else {
                // Anyone else must own the folder and only gets an owner invitation sent to the
                // target; the method then returns without granting, storing, notifying or writing
                // a snapshot.
                FolderPermission fp = FolderPermission.owner(folderInfo);
                requiresPermission(fp);

                StatusCode status = requestOwnershipTransfer(account, targetAccount, folderInfo);
                logFine("Changing owner of Folder %s from %s to %s: %d", folderInfo.getId(), account.getUsername(), targetAccount.getUsername(), status.getCode());
                return;
            }
        } else if (targetWasCurrentOwner) {
            // Any non-owner request for the current owner, removal included, is refused so the
            // folder keeps its owner.
            throw new SecurityException("Unable to remove owner "
                + targetAccount.getUsername());
        }
        // Grant or remove permission to targetAccount.

        // Current permission
        FolderPermission oldPermission = targetAccount
            .getPermissionFor(folderInfo);

        // Revoke all
        targetAccount.revokeAllFolderPermission(folderInfo);

        // Grant
        if (folderPermission != null) {
          // With folder admin hidden by configuration an ADMIN request is not granted; the revoke
          // above still stands, so the target ends with no permission on the folder while the rest
          // of the method continues.
          if (folderPermission.getMode() == AccessMode.ADMIN && 
            !ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN.getValueBoolean(getController())) {
            logWarning("User '" + targetAccount.getUsername() + "' tried to set FolderAdminPermission to " +
              " Folder '" + folderPermission.getFolder().getName() + "' although it is disabled to set FolderAdminPermission");
            
            // A limited user asked to become owner must not get the downgraded permission
            if(limitedUser  && ownerRequested) {
                throw new SecurityException("Cannot pass ownership to '" + targetAccount.getDisplayName() + "'. User does not have enough quota.");
            }
          } else {
            targetAccount.grant(folderPermission);
          }
        }

        // Notify permission listeners
        if (permissionListeners != null && !silent) {
            // Listeners get one event chosen from old and new permission: removed, received, or
            // changed. No event fires when both are null, and changed fires even if the mode is
            // the same.
            Account changer = account;
            final FolderPermission newPermission = folderPermission;
            // Permission was removed
            if (oldPermission != null && newPermission == null) {
                permissionListeners.forEach(l -> l.permissionRemoved(changer, targetAccount, oldPermission));
            }
            // New permission is set
            if (oldPermission == null && newPermission != null) {
                permissionListeners.forEach(l -> l.permissionReceived(changer, targetAccount, newPermission));
            }
            // Existing permission is changed
            if (oldPermission != null && newPermission != null) {
                permissionListeners.forEach(l -> l.permissionChanged(changer, targetAccount, newPermission));
            }
        }

        // ACLs are adjusted only on a Windows host acting as server, before the account is stored;
        // an ACL failure throws, so this call does not store the account change.
        if (OSUtil.isWindowsSystem() && getMySelf().isServer()) {
            applyFileSystemAcl(folderInfo, folderPermission, targetAccount);
        }

        // Store
        getDAOProvider().getAccountDAO().store(targetAccount);
        if (folderPermission instanceof FolderOwnerPermission) {
            logInfo(folderInfo
                + ": New owner is now "
                + targetAccount
                + (oldOwner != null ? ". Last owner was " + oldOwner
                    : ""));
        }

        // Thrown after storing, so the downgraded permission is kept while the caller learns the
        // highest allowed mode; the federation steps and the snapshot below are skipped.
        if (limitedUser) {
            throw new SecurityException("Highest permission for " + targetAccount.getUsername()
                + " is " + folderPermission.getMode());
        }

        // notify federated servers
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController()) &&
            ConfigurationEntry.SERVER_FEDERATED_SHARING.getValueBoolean(getController()))
        {
            if (!silent) {
                // Federation peers get the new mode name, or NO_ACCESS on removal; the folder's
                // accounts are then merged even for silent calls.
                String mode = folderPermission != null ?
                    folderPermission.getMode().name() : AccessMode.NO_ACCESS.name();
                new SharedSpacePublisher(getController()).notifyPermission(targetAccount,
                    folderInfo, mode);
            }

            Collection<Account> folderAccounts = getDAOProvider()
                .getAccountDAO().findByFolderPermission(folderInfo);
            AccountMerger accountMerger = new AccountMerger(getController());
            accountMerger.mergeAccounts(folderAccounts);
        }

        // A snapshot of the folder's permissions is written after each completed change;
        // interruptInheritance can later seed a subfolder from such snapshots.
        FolderPermissionSnapshot snapshot = new FolderPermissionSnapshot(folderInfo);
        snapshot.store(getController());
    }

    /**
     * Gives a subfolder its own permissions. RESTORE_ARCHIVED loads the last snapshot and falls
     * back to ADOPT_SNAPSHOT when none exists, ADOPT_SNAPSHOT copies the merged inherited
     * permissions, and any other mode seeds nothing. The top folder's owner becomes the
     * subfolder's owner, seeded OWNER modes become ADMIN, and the acting account keeps admin.
     */
    @Override
    public void interruptInheritance(FolderInfo folderInfo, InheritanceInterruptMode mode) {
        Reject.ifNull(folderInfo, "SubFolderInfo");
        Reject.ifNull(mode, "Mode");
        Reject.ifFalse(folderInfo.isSubFolder(), folderInfo + ": Not a subfolder");

        Account actor = requiresPermission(FolderPermission.admin(folderInfo));
        Folder folder = resolveFolder(folderInfo);

        // A subfolder already interrupted is a no-op with a warning, not an error.
        if (!folder.getInfo().inheritsPermissions()) {
            logWarning(folder.getInfo() + ": Permission inheritance already interrupted");
            return;
        }

        // The owner of the top folder also owns the interrupted subfolder.
        FolderInfo topFolderInfo = folder.getInfo().getTopFolder();
        // Looked up before any change; may be null, which is logged after the switch.
        Account topFolderOwner = getDAOProvider().getAccountDAO()
            .findOwner(topFolderInfo);

        // Permissions to seed the subfolder with, filled from the archive when restoring.
        Map<Account, AccessMode> seedAccounts = new HashMap<>();
        Map<Group, AccessMode> seedGroups = new HashMap<>();

        if (mode == InheritanceInterruptMode.RESTORE_ARCHIVED) {
            if (!archivePermissions(folderInfo, seedAccounts, seedGroups)) {
                logWarning(folderInfo + ": No archived permissions to restore - adopting the currently inherited ones instead");
                mode = InheritanceInterruptMode.ADOPT_SNAPSHOT;
            }
        }

        // Seed with the currently inherited permissions when adopting the snapshot.
        if (mode == InheritanceInterruptMode.ADOPT_SNAPSHOT) {
            seedAccounts = collectInheritedAccountPermissions(folder);
            seedGroups = collectInheritedGroupPermissions(folder);
        }

        // The switch is made and stored before granting, so the permissions below are granted on
        // the subfolder's updated info.
        folder.setInheritsPermissions(false);

        // Store the updated folder info.
        FolderInfo currentFolderInfo = folder.getInfo();
        getDAOProvider().getFolderInfoDAO().store(currentFolderInfo);

        if (topFolderOwner != null) {
            topFolderOwner.grant(FolderPermission.owner(currentFolderInfo));
            getDAOProvider().getAccountDAO().store(topFolderOwner);
        } else {
            logWarning(currentFolderInfo + ": Top folder " + topFolderInfo
                + " has no owner - interrupted subfolder left without owner");
        }

        for (Map.Entry<Account, AccessMode> entry : seedAccounts.entrySet()) {
            Account account = entry.getKey();
            // The top folder owner already got OWNER above and is skipped so no seeded mode is
            // granted on top of it.
            if (account.equals(topFolderOwner)) {
                continue;
            }
            account.grant(FolderPermission.get(currentFolderInfo, ownerAsAdmin(entry.getValue())));
            getDAOProvider().getAccountDAO().store(account);
        }

        for (Map.Entry<Group, AccessMode> entry : seedGroups.entrySet()) {
            Group group = entry.getKey();
            group.grant(FolderPermission.get(currentFolderInfo, ownerAsAdmin(entry.getValue())));
            getDAOProvider().getGroupDAO().store(group);
        }

        // Example: a folder admin who is not the top owner and was not seeded with ADMIN receives
        // ADMIN here, so the actor can still manage the subfolder afterwards.
        if (!actor.equals(topFolderOwner) && !actor.hasPermission(FolderPermission.admin(currentFolderInfo))) {
            // The acting account keeps admin access to the subfolder.
            actor.grant(FolderPermission.admin(currentFolderInfo));
            getDAOProvider().getAccountDAO().store(actor);
        }

        logInfo(currentFolderInfo + ": Interrupted permission inheritance by " + actor.getUsername()
            + " (mode " + mode + ", owner " + (topFolderOwner != null ? topFolderOwner.getUsername() : "none")
            + "), seeded with " + describeArchivedPermissions(seedAccounts, seedGroups));
    }

    /**
     * Turns inheritance back on for a subfolder: writes a snapshot of its permissions, revokes
     * every direct account and group permission on it, then re-enables inheritance and stores the
     * folder info. A failed snapshot aborts before anything is revoked.
     */
    @Override
    public void restoreInheritance(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "SubFolderInfo");
        Reject.ifFalse(folderInfo.isSubFolder(), folderInfo + ": Not a subfolder");

        Account actor = requiresPermission(FolderPermission.admin(folderInfo));
        Folder folder = resolveFolder(folderInfo);
        if (folder.getInfo().inheritsPermissions()) {
            logWarning(folderInfo + ": Permission inheritance already active");
            return;
        }

        // Archive before touching the local permissions - if the archive fails the inheritance
        // must not be re-enabled, otherwise the directly granted permissions would be lost
        // without a copy.
        if (!new FolderPermissionSnapshot(folderInfo).store(getController())) {
            throw new IllegalStateException(folderInfo
                + ": Could not archive permissions - aborting restore to avoid unrecoverable loss");
        }

        // Archived, now revoke all direct permissions. 
        Map<Account, AccessMode> revokedAccounts = new HashMap<>();
        Map<Group, AccessMode> revokedGroups = new HashMap<>();

        // Direct modes are collected only for the log message; revocation covers all folder
        // permissions of each holder whether or not a direct one was found.
        for (Account account : getDAOProvider().getAccountDAO()
            .findByFolderPermission(folderInfo)) {
            FolderPermission direct = account.getDirectPermissionFor(folderInfo);
            if (direct != null) {
                revokedAccounts.put(account, direct.getMode());
            }
            account.revokeAllFolderPermission(folderInfo);
            getDAOProvider().getAccountDAO().store(account);
        }

        for (Group group : getDAOProvider().getGroupDAO().findWithFolderPermission(folderInfo)) {
            FolderPermission direct = group.getDirectPermissionFor(folderInfo);
            if (direct != null) {
                revokedGroups.put(group, direct.getMode());
            }
            group.revokeAllFolderPermissions(folderInfo);
            getDAOProvider().getGroupDAO().store(group);
        }

        folder.setInheritsPermissions(true);

        getDAOProvider().getFolderInfoDAO().store(folder.getInfo());

        logInfo(folderInfo + ": Restored permission inheritance by " + actor.getUsername() + ", archived and revoked "
            + describeArchivedPermissions(revokedAccounts, revokedGroups));
    }

    /**
     * Loads the archived permission snapshot of the folder and resolves the
     * respective accounts and groups by OID.
     *
     * @return true if an archive was found.
     */
    private boolean archivePermissions(FolderInfo folderInfo, Map<Account, AccessMode> accountsOut,
            Map<Group, AccessMode> groupsOut) {
        FolderPermissionSnapshot snapshot = FolderPermissionSnapshot.loadForFolder(getController(), folderInfo);
        if (snapshot == null) {
            return false;
        }

        List<String> unresolved = new ArrayList<>();
        // Holders deleted since the snapshot, or whose mode is missing, are listed as unresolved
        // and skipped. True is still returned when none resolve, so RESTORE_ARCHIVED then seeds
        // nothing instead of falling back.
        if (snapshot.getMembers() != null) {
            for (Account arc : snapshot.getMembers()) {
                AccessMode mode = snapshot.getAccountPermission(arc);
                Account recreated = getDAOProvider().getAccountDAO().findByOID(arc.getOID());
                if (recreated == null || mode == null) {
                    unresolved.add("account " + arc.getUsername() + '/' + arc.getOID());
                    continue;
                }
                accountsOut.put(recreated, mode);
            }
        }
        if (snapshot.getGroups() != null) {
            for (Group arc : snapshot.getGroups()) {
                AccessMode mode = snapshot.getGroupPermission(arc);
                Group recreated = getDAOProvider().getGroupDAO().findByID(arc.getOID());
                if (recreated == null || mode == null) {
                    unresolved.add("group " + arc.getName() + '/' + arc.getOID());
                    continue;
                }
                groupsOut.put(recreated, mode);
            }
        }
        if (!unresolved.isEmpty()) {
            logWarning(folderInfo + ": Archived permissions of " + unresolved.size()
                + " holders cannot be restored - they no longer exist: " + unresolved);
        }
        return true;
    }

    /**
     * Builds the log text. Example: one account u1 with OID 7 holding READ and no groups gives 1
     * account [u1/7=READ]; two empty maps give nothing. setLength drops the comma and space after
     * the last entry.
     */
    private static String describeArchivedPermissions(Map<Account, AccessMode> accounts,
            Map<Group, AccessMode> groups) {
        StringBuilder sb = new StringBuilder();
        if (!accounts.isEmpty()) {
            sb.append(accounts.size()).append(accounts.size() == 1 ? " account [" : " accounts [");
            accounts.forEach((acc, mode) -> sb.append(acc.getUsername()).append('/')
                .append(acc.getOID()).append('=').append(mode).append(", "));
            sb.setLength(sb.length() - 2);
            sb.append(']');
        }
        if (!groups.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(groups.size()).append(groups.size() == 1 ? " group [" : " groups [");
            groups.forEach((grp, mode) -> sb.append(grp.getName()).append('/')
                .append(grp.getOID()).append('=').append(mode).append(", "));
            sb.setLength(sb.length() - 2);
            sb.append(']');
        }
        return sb.length() > 0 ? sb.toString() : "nothing";
    }

    /**
     * Downgrades OWNER to ADMIN, other modes are returned unchanged.
     */
    private static AccessMode ownerAsAdmin(AccessMode mode) {
        return mode == AccessMode.OWNER ? AccessMode.ADMIN : mode;
    }

    /**
     * Mounts the folder when it is not loaded and reads it again; still not loaded means
     * IllegalStateException, so a caller gets either a folder or an exception.
     */
    private Folder resolveFolder(FolderInfo folderInfo) {
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            // Not mounted yet, mount for the inheritance switch.
            ServerContext.getInstance(getController()).getFolderMounter().mountFolder(folderInfo);
            folder = folderInfo.getFolder(getController());
        }
        if (folder == null) {
            throw new IllegalStateException(folderInfo + ": Folder not mounted on this server - cannot change inheritance");
        }
        return folder;
    }

    /**
     * Collects the subfolders on the path from the folder's location up to the
     * top folder that inherit their permissions.
     */
    private List<FolderInfo> getInheritingFolders(Folder folder) {
        List<FolderInfo> inheriting = new ArrayList<>();
        Folder topFolder = folder.getTopFolder();
        if (topFolder == null) {
            inheriting.add(folder.getInfo());
            return inheriting;
        }
        Map<DirectoryInfo, Folder> subFolders = getController().getFolderRepository().getSubFolders(topFolder);
        DirectoryInfo location = folder.getInfo().getLocation();
        // Walks from the folder's own location up through its parents, collecting every location
        // that holds an inheriting subfolder, the folder itself first. Locations without such a
        // subfolder are passed over and the walk goes on. A folder without a top folder yields
        // only itself. The walk ends with the folder the chain inherits from: the first enclosing
        // subfolder with its own permissions, else the top folder (their permissions are the
        // inherited ones).
        while (location != null) {
            // Example: folder c at a/b/c inherits, b at a/b inherits, and a at a has its own
            // permissions: the walk yields c, b, a and returns at a without adding the top folder.
            Folder node = subFolders.get(location);
            if (node != null && node.getInfo().inheritsPermissions()) {
                inheriting.add(node.getInfo());
            } else if (node != null) {
                inheriting.add(node.getInfo());
                return inheriting;
            }
            location = location.getParent();
        }
        inheriting.add(topFolder.getInfo());
        return inheriting;
    }

    /**
     * Merges the permissions granted on all inheriting folders, highest mode wins per account.
     */
    private Map<Account, AccessMode> collectInheritedAccountPermissions(Folder folder) {
        // Keyed by OID, so the same account found on several inheriting folders counts once. A
        // mode replaces the stored one only when it comes later in the AccessMode declaration
        // order; on a tie the first holder found stays.
        Map<Object, Account> holders = new HashMap<>();
        Map<Object, AccessMode> modes = new HashMap<>();
        for (FolderInfo ancestor : getInheritingFolders(folder)) {
            for (Account account : getDAOProvider().getAccountDAO().findByFolderPermission(ancestor)) {
                FolderPermission perm = account.getPermissionFor(ancestor);
                if (perm == null) {
                    continue;
                }
                AccessMode current = modes.get(account.getOID());
                if (current == null || perm.getMode().ordinal() > current.ordinal()) {
                    modes.put(account.getOID(), perm.getMode());
                    holders.put(account.getOID(), account);
                }
            }
        }
        Map<Account, AccessMode> result = new HashMap<>();
        for (Map.Entry<Object, Account> entry : holders.entrySet()) {
            result.put(entry.getValue(), modes.get(entry.getKey()));
        }
        return result;
    }

    /**
     * Same merge as collectInheritedAccountPermissions, applied to groups holding permissions on
     * the inheriting folders.
     */
    private Map<Group, AccessMode> collectInheritedGroupPermissions(Folder folder) {
        Map<Object, Group> holders = new HashMap<>();
        Map<Object, AccessMode> modes = new HashMap<>();
        for (FolderInfo ancestor : getInheritingFolders(folder)) {
            for (Group group : getDAOProvider().getGroupDAO().findWithFolderPermission(ancestor)) {
                FolderPermission perm = group.getPermissionFor(ancestor);
                if (perm == null) {
                    continue;
                }
                AccessMode current = modes.get(group.getOID());
                if (current == null || perm.getMode().ordinal() > current.ordinal()) {
                    modes.put(group.getOID(), perm.getMode());
                    holders.put(group.getOID(), group);
                }
            }
        }
        Map<Group, AccessMode> result = new HashMap<>();
        for (Map.Entry<Object, Group> entry : holders.entrySet()) {
            result.put(entry.getValue(), modes.get(entry.getKey()));
        }
        return result;
    }

    /**
     * Asks the recipient to accept ownership instead of granting it: sends an OWNER invitation
     * from the invitor and returns OK. OK without sending when both accounts are the same or an
     * owner invitation is already pending; PRECONDITION_FAILED when the recipient has no storage
     * or too little for a folder hosted here.
     */
    private StatusCode requestOwnershipTransfer(@NotNull Account invitor,
            @NotNull Account recipient, @NotNull FolderInfo fi)
    {
        if (invitor.equals(recipient)) {
            return StatusCode.OK;
        }

        String username = recipient.getUsername();

        // For accounts with authByShibboleth and at least one email, the invitation is addressed
        // to the first email instead of the username.
        if (recipient.authByShibboleth() && !recipient.getEmails().isEmpty()) {
            username = recipient.getEmails().get(0);
        }

        final boolean hasPendingInvite = getDAOProvider()
            .getInvitationDAO().hasPendingOwnerInvitation(fi, username);
        if (hasPendingInvite) {
            return StatusCode.OK;
        }

        // No ownership transfer to accounts without storage.
        final long availableStorage = recipient.getOSSubscription().getStorageSize();
        if (availableStorage == 0L) {
            return StatusCode.PRECONDITION_FAILED;
        }

        // Do not transfer ownership to user with insufficient space.
        final Folder folder = fi.getFolder(getController());
        if (folder != null) {
            final long folderSize = folder.getStatistic().getTotalSize();
            // Example: storage 1000 against a folder totalling 1200 gives PRECONDITION_FAILED.
            // When the folder is not hosted here the size check is skipped.
            // An unlimited subscription (negative size) has room for any folder.
            if (!recipient.getOSSubscription().isUnlimited() && availableStorage < folderSize) {
                return StatusCode.PRECONDITION_FAILED;
            }
        } else {
            logWarning("Unable to check quota while passing ownership to " +
                recipient.getUsername() + ". Folder not hosted here");
        }

        final Invitation ownerInvitation = new Invitation(
            FolderPermission.get(fi, AccessMode.OWNER));

        // The invitation carries this server's own member as sender device and the invitor's
        // username as sender.
        ownerInvitation.setSenderDevice(getController().getMySelf().getInfo());
        ownerInvitation.setSender(invitor.getUsername());
        ownerInvitation.setRecipient(username);
        getService(FolderService.class).sendInvitation(ownerInvitation, true);
        return StatusCode.OK;
    }

    /**
     * Mirrors a folder permission into the ACL of the folder's local base path, only when ACL
     * import is enabled and the account has an LDAP DN. The account's directory name becomes a
     * file system principal; a null permission removes that principal's entries, any other adds an
     * allow entry.
     */
    private void applyFileSystemAcl(FolderInfo folderInfo, FolderPermission folderPermission, Account targetAccount) {
        if (!ConfigurationServerEntry.ACL_IMPORT_ENABLED.getValueBoolean(getController())) {
            return;
        }

        if (StringUtils.isBlank(targetAccount.getLdapDN())) {
            logFine(targetAccount + " was not imported via LDAP -> not changing ACL");
            return;
        }

        Folder folder = folderInfo.getFolder(getController());
        Path local = folder.getLocalBase();

        UserPrincipal principal;
        try {
            principal = lookupPrincipal(local, targetAccount);
        } catch (IOException e) {
            throw new SecurityException("Could not retrieve user name. " + e.getMessage());
        }

        // Null means no LDAP configuration returned a name for the account's DN.
        if (principal == null) {
            throw new SecurityException("The LDAP/AD connection could not be established.");
        }

        if (folderPermission == null) {
            removeAclEntry(principal, local);
        } else {
            setAclEntry(folderPermission, principal, local);
        }
    }

    private void setAclEntry(FolderPermission folderPermission, UserPrincipal name, Path local) {
        Set<AclEntryPermission> permissionSet = null;
        boolean setNewOwner = false;
        // Read maps to the read set, read-write and folder admin share the write set, and owner
        // gets the full set and also becomes the file owner.
        if (folderPermission instanceof FolderReadPermission) {
            permissionSet = readPermissionSet();
        } else if (folderPermission instanceof FolderReadWritePermission ||
            folderPermission instanceof FolderAdminPermission)
        {
            permissionSet = writePermissionSet();
        } else if (folderPermission instanceof FolderOwnerPermission) {
            permissionSet = ownerPermissionSet();
            setNewOwner = true;
        }

        AclFileAttributeView view = Files.getFileAttributeView(local, AclFileAttributeView.class);
        if (view == null) {
            logWarning("Could not set ACLs. The file system does not support ACLs.");
            throw new SecurityException("Could not change the permission. Please contact your administrator.");
        }

        List<AclEntry> acl = null;
        try {
            acl = view.getAcl();
            // Allow entry with inherit flags, so the rights apply to files and subdirectories
            // under the base path.
            AclEntry entry = AclEntry.newBuilder()
                .setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT)
                .setType(AclEntryType.ALLOW)
                .setPermissions(permissionSet)
                .setPrincipal(name)
                .build();

            int i = 0;
            boolean added = false;
            for (AclEntry aclEntry : acl) {
                if (aclEntry.principal().equals(name)) {
                    // The break right after add is needed. Going on with the for-each after
                    // inserting into the list would throw ConcurrentModificationException. The new
                    // entry goes in front of the principal's first existing entry.
                    acl.add(i, entry);
                    added = true;
                    break;
                }
                i++;
            }
            // When the principal has no entry yet, the new entry goes in front of all others.
            if (!added) {
                acl.add(0, entry);
            }
        } catch (IOException e) {
            logWarning("Could not retrieve the current ACLs while trying to set new ACLs. " + e);
            throw new SecurityException("Could not change the permission. Please contact your administrator.");
        }
        try {
            view.setAcl(acl);
        } catch (IOException e) {
            logWarning("Could not set new ACLs while trying to set new ACLs. " + e);
            throw new SecurityException("Could not change the permission. Please contact your administrator.");
        }

        // The owner is set after the ACL is written; if setting the owner fails, the new ACL stays
        // in place.
        if (setNewOwner) {
            try {
                view.setOwner(name);
            } catch (IOException e) {
                logWarning("Could not set new owner while trying to set new ACLs. " + e);
                throw new SecurityException("Could not set the new owner. Please contact your administrator.");
            }
        }
    }

    /**
     * Drops every entry of the principal, allow or deny, and writes the filtered list back.
     */
    private void removeAclEntry(UserPrincipal principal, Path local) {
        AclFileAttributeView view = Files.getFileAttributeView(local, AclFileAttributeView.class);
        if (view == null) {
            logWarning("Could not remove ACLs. The file system does not support ACLs.");
            throw new SecurityException("Could not change the permission. Please contact your administrator.");
        }

        List<AclEntry> newACL = null;
        try {
            List<AclEntry> acls = view.getAcl();
            // Sized like the old list, which may be empty.
            newACL = new ArrayList<>(acls.size());
            for (AclEntry aclEntry: acls) {
                if (aclEntry.principal().equals(principal)) {
                    continue;
                }
                newACL.add(aclEntry);
            }
        } catch (IOException e) {
            logWarning("Could not retrieve the current ACLs while trying to remove ACLs. " + e);
            throw new SecurityException("Could not change the permission. Please contact your administrator.");
        }
        try {
            view.setAcl(newACL);
        } catch (IOException e) {
            logWarning("Could not set new ACLs while trying to remove ACLs. " + e);
            throw new SecurityException("Could not change the permission. Please contact your administrator.");
        }
    }

    /**
     * Tries each LDAP configuration in turn, searching by the escaped DN for sAMAccountName. A
     * search error is logged at fine level and the next configuration is tried; the first
     * non-blank name ends the loop and is resolved through the file system's principal lookup.
     */
    private UserPrincipal lookupPrincipal(Path local, Account targetAccount) throws IOException {
        String name = null;
        for (LDAPConfiguration ldapConfig: ServerContext.getInstance(getController()).getLdapConfigurations()) {
            try {
                name = (String) LdapClient.search(ldapConfig.getServerURL(),
                        ldapConfig.getSearchUsername(),
                        Util.toString(LoginUtil.deobfuscate(ldapConfig.getPasswordObf())),
                        ldapConfig.getSearchBase(),
                        "(distinguishedName=" + escapeLdapFilterValue(targetAccount.getLdapDN()) + ")",
                        "sAMAccountName");
            } catch (IllegalStateException | NamingException e) {
                logFine("Retrieving account name failed. " + e);
            }
            if (StringUtils.isNotBlank(name)) {
                break;
            }
        }
        if (name == null) {
            return null;
        }
        UserPrincipalLookupService lookupService = local.getFileSystem().getUserPrincipalLookupService();
        return lookupService.lookupPrincipalByName(name);
    }

    /**
     * Escapes the special characters of a value used in an LDAP search filter
     * (RFC 4515).
     */
    private static String escapeLdapFilterValue(String value) {
        // Backslash, asterisk, both parentheses and NUL each become a backslash plus two hex
        // digits; other characters pass unchanged. Example: a(b*) becomes a\28b\2a\29. A null
        // value would throw, and applyFileSystemAcl rejects a blank DN before getting here.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Base set; the write and owner sets start from a new copy made by this method, so every call
     * returns a fresh mutable set.
     */
    private static Set<AclEntryPermission> readPermissionSet() {
        Set<AclEntryPermission> set = new HashSet<>();
        set.add(AclEntryPermission.EXECUTE);
        set.add(AclEntryPermission.READ_ACL);
        set.add(AclEntryPermission.READ_ATTRIBUTES);
        set.add(AclEntryPermission.READ_DATA);
        set.add(AclEntryPermission.READ_NAMED_ATTRS);
        set.add(AclEntryPermission.SYNCHRONIZE);
        return set;
    }

    /**
     * Adds data and attribute writes and DELETE on top of the read set.
     */
    private static Set<AclEntryPermission> writePermissionSet() {
        Set<AclEntryPermission> set = readPermissionSet();
        set.add(AclEntryPermission.APPEND_DATA);
        set.add(AclEntryPermission.DELETE);
        set.add(AclEntryPermission.WRITE_ATTRIBUTES);
        set.add(AclEntryPermission.WRITE_DATA);
        set.add(AclEntryPermission.WRITE_NAMED_ATTRS);
        return set;
    }

    /**
     * Adds DELETE_CHILD and the rights to change owner and ACL on top of the write set.
     */
    private static Set<AclEntryPermission> ownerPermissionSet() {
        Set<AclEntryPermission> set = writePermissionSet();
        set.add(AclEntryPermission.DELETE_CHILD);
        set.add(AclEntryPermission.WRITE_OWNER);
        set.add(AclEntryPermission.WRITE_ACL);
        return set;
    }

    /**
     * Revoke all current owner, except the one we want to grant ownership now.
     *
     * @param fi
     * @param ownerToKeep
     *            the owner to keep.
     * @return the old owner
     */
    private Account revokeExistingOwners(FolderInfo fi, Account ownerToKeep) {
        // Remove old ownership
        Collection<Account> currentOwnAccounts = getDAOProvider()
            .getAccountDAO().findByFolderPermission(fi);
        if (currentOwnAccounts.isEmpty()) {
            return null;
        }

        Account oldOwner = null;
        FolderOwnerPermission newOwnerPermission = FolderPermission.owner(fi);
        // Every other owner is downgraded to folder admin, or to read-write when folder admin is
        // hidden by configuration, and stored one by one. With several former owners the one
        // processed last is returned.
        for (Account currentOwner : currentOwnAccounts) {
            if (currentOwner.equals(ownerToKeep)) {
                // Don't remove current owner, if owner did not change.
                continue;
            }
            if (currentOwner.hasPermission(newOwnerPermission)) {
                currentOwner.revoke(newOwnerPermission);
                FolderPermission permission;
                boolean show = ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN.getValueBoolean(getController());
                if(show) {
                    // downgrade owner to admin
                    permission = FolderPermission.admin(fi);
                } else {
                    // downgrade owner to readwrite
                    permission = FolderPermission.readWrite(fi);
                }
                currentOwner.grant(permission);
                getDAOProvider().getAccountDAO().store(currentOwner);

                logInfo(fi + ": Removed owner " + currentOwner + ". Granted: " + permission);

                oldOwner = currentOwner;
            }
        }
        return oldOwner;
    }

    /**
     * Blank usernames return null without a directory lookup; a miss is logged at fine level and
     * also returns null.
     */
    @Override
    public ServerInfo getHostingService(String username) {
        if (StringUtils.isBlank(username)) {
            return null;
        }

        ServerInfo hostingService = new LdapDirectory(getController())
            .findServer(username);
        if (hostingService == null) {
            logFine("Can't find service for account " + username);
        }

        return hostingService;
    }

    /**
     * Listener lists are ArrayLists created on first add, so a listener added twice is notified
     * twice.
     */
    public void addInvitationListener(InvitationListener listener) {
        if (invitationListeners == null) {
            invitationListeners = new ArrayList<>();
        }
        invitationListeners.add(listener);
    }

    public void addPermissionListener(PermissionListener listener) {
        if (permissionListeners == null) {
            permissionListeners = new ArrayList<>();
        }
        permissionListeners.add(listener);
    }

    /**
     * Removes one occurrence; removing from a list never created does nothing.
     */
    public void removeInvitationListener(InvitationListener listener) {
        if (invitationListeners == null || invitationListeners.isEmpty()) {
            return;
        }
        invitationListeners.remove(listener);
    }

    public void removePermissionListener(PermissionListener listener) {
        if (permissionListeners == null || permissionListeners.isEmpty()) {
            return;
        }
        permissionListeners.remove(listener);
    }

    // Helper code ************************************************************

    /**
     * @return the folder settings of the given folder info.
     */
    private FolderSettings getFolderSettings(FolderInfo folderInfo) {
        return getFolderSettingsDao().findByID(folderInfo.id);
    }

    private AccountDetails toAccountDetails(Account account) {
        return AccountDetailsCollector.collect(getController(), account);
    }

    /**
     * Stores the given folder settings.
     *
     * @param folderSettings
     */
    private synchronized void storeFolderSettings(
        FolderSettings folderSettings)
    {
        Reject.ifNull(folderSettings, "Folder security settings are null");

        getFolderSettingsDao().store(folderSettings);
        if (isFine()) {
            logFine("Updated " + folderSettings + " by " + getAccount());
        }
    }

    private FolderSettingsDao getFolderSettingsDao() {
        return getDAOProvider().getFolderSettingsDao();
    }

    /**
     * Runs the notifier on the IO provider, so callers return before connected members are
     * informed.
     */
    @Override
    public void notifyAccountStateChanged(final Account... accounts) {
        getController().getIOProvider().startIO(() ->
            new AccountStateNotifier(getController()).accountStateChanged(accounts));
    }

    /**
     * Notifies the connected members about the updated items.
     * <p>
     * <b>Note</b>: Only those members will get notified a folder is visible
     * (present in last folder list.)
     */
    private void notifyConnectedMembers(FolderSettings folderSettings) {
        Reject.ifNull(folderSettings, "FolderSettings");

        for (Member member : getController().getNodeManager()
            .getConnectedNodes())
        {
            FolderList lastFolderList = member.getLastFolderList();
            if (lastFolderList == null) {
                continue;
            }

            if (lastFolderList.contains(folderSettings.getFolder(), member)) {
                member.sendMessagesAsynchron(
                    new AccountStateChanged(member.getInfo(), 1));
            }
        }
    }

    /**
     * Revokes all permissions on a folder from accounts and groups.
     *
     * @param daoProvider
     *            the data access provider.
     * @param folderInfo
     *            the folder to revoke.
     * @return the accounts whose permissions were revoked.
     */
    public static Collection<Account> revokeFolderAccess(
        DAOProvider daoProvider, FolderInfo folderInfo)
    {
        Reject.ifNull(daoProvider, "DAOProvider");
        Reject.ifNull(folderInfo, "FolderInfo");

        // Remove folder permissions from accounts and groups
        Collection<Account> accounts = daoProvider.getAccountDAO()
            .findByFolderPermission(folderInfo);
        // Each account's permission is read before revoking only for the log line.
        for (Account account : accounts) {
            FolderPermission permission = account.getPermissionFor(folderInfo);
            account.revokeAllFolderPermission(folderInfo);
            logger.fine("Revoked " + permission + " from " + account);
        }
        // The accounts keep existing; only their changed permissions are stored, as for the
        // groups below.
        if (!accounts.isEmpty()) {
            daoProvider.getAccountDAO()
                .storeAll(accounts.toArray(new Account[0]));
        }

        Collection<Group> groups = daoProvider.getGroupDAO()
            .findWithFolderPermission(folderInfo);
        // Groups are stored one at a time and are not part of the returned collection.
        for (Group group : groups) {
            group.revokeAllFolderPermissions(folderInfo);
            daoProvider.getGroupDAO().store(group);
            logger.fine(
                "Revoked access to " + folderInfo + " from group " + group.getName());
        }
        return accounts;
    }

    /**
     * Holds what the reply mail needs so it can be built later on an IO thread: account is the
     * invitation's sender, who receives the mail, and recipientAccount is the invitee, which may
     * be null.
     */
    private class InvitationResponseSender {
        private final Invitation invitation;
        private final Account account;
        private final Account recipientAccount;
        private final boolean accepted;

        public InvitationResponseSender(Invitation invitation, Account account, Account recipientAccount, boolean accepted) {
            this.invitation = invitation;
            this.account = account;
            this.recipientAccount = recipientAccount;
            this.accepted = accepted;
        }

        /**
         * Builds the context in the sender's language; the template is rendered before the
         * sender's email address is checked.
         */
        public void send() {
            MailService mailService = MailService.getInstance(getController());

            VelocityContext context = new VelocityContext();
            new AccountContextFiller(getController()).fill(context, account);
            Translator translator = Translator.findOrCreate(null,
                    ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), account);

            context.put("language", this.account.getLanguage());
            context.put("t", translator);

            String subject = translator.get("mail.invitation_response.salutation");
            context.put("invitationResponseSubject", subject);
            context.put("folderName", SubFolderNavigation.emailDisplayName(getController(), invitation.getPermission().getFolder()));
            context.put("permission", translator.get(invitation.getPermission().getMode().getTranslationKey()));
            // just username text
            context.put("inviteeUsername", invitation.getRecipient());

            // Falls back to the username when the sender has no display name.
            if (this.account.getDisplayName() == null) {
                context.put("invitorUsername", this.account.getUsername());
            } else {
                context.put("invitorUsername", this.account.getDisplayName());
            }

            context.put("senderAccount", this.account);
            context.put("senderName", this.account.getDisplayName());
            context.put("senderUsername", this.account.getUsername());

            // Recipient fields are absent from the context when the invitee has no account.
            if (recipientAccount != null) {
                context.put("recipientAccount", this.recipientAccount);
                context.put("recipientName", this.recipientAccount.getDisplayName());
                context.put("recipientUsername", this.recipientAccount.getUsername());
            }

            String status;
            if (accepted) {
                status = translator.get("mail.invitation_response.accepted");
            } else {
                status = translator.get("mail.invitation_response.declined");
            }
            context.put("status", status);

            EmailTemplate et = EmailTemplate.INVITATION_RESPONSE;
            String emailContent = et.render(getController(), context, this.account);

            String emailAddress = mailService.getEmailAddress(account);
            if (StringUtils.isBlank(emailAddress)) {
                logWarning("Unable to send invitation reply to " + account + ". No email address found");
                return;
            }
            MimeMessage message = mailService.createMessage(emailAddress, translator.get("mail.invitation_response.salutation"),
                emailContent);
            // As in the join request mails, a failure preparing the message is only logged and
            // sending is still attempted.
            try {
                message.setFrom(mailService.getFromAddress());
                message.saveChanges();
            } catch (Exception e) {
                logWarning("Failed to send email to " + emailAddress + ". " + e, e);
            }
            if (mailService.send(message)) {
                logFine("Invitation to " + invitation.getPermission().getFolder().getLocalizedName() +
                    " sent to " + emailAddress);
            } else {
                logWarning("Failed to send email to " + emailAddress);
            }
        }
    }
}
