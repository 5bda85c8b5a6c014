/*
 * Runs the server side of account handling: registering new accounts, running account checks,
 * merging accounts, changing an account's extra e-mail addresses, deleting accounts and
 * organizations, and sending account-related mails. The public register overloads funnel into
 * createAccount, which validates the request, builds the account from configuration defaults,
 * stores it, optionally re-syncs it from LDAP and queues a mail. E-mail changes flow from
 * updateEmails through processEmailMerges and requestEmailVerification into token creation. Each
 * token is kept twice: in the token DAO, and as an entry in the account's JSON "token_info" array,
 * which findToken and verifyEmail later read. Mails are rendered from Velocity templates and, on
 * several paths, sent on IO threads started via the controller's IO provider.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.clientserver.RegisterFailedException;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.clientserver.UpdateEmailResponse;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderRemovePermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.accountrule.AccountChecker;
import de.prinonor.powerfolder.server.accountrule.ArchiveCleanupCheck;
import de.prinonor.powerfolder.server.accountrule.AccountDefaultsApplier;
import de.prinonor.powerfolder.server.accountrule.AutoRemoveFoldersCheck;
import de.prinonor.powerfolder.server.accountrule.DuplicateFolderCheck;
import de.prinonor.powerfolder.server.accountrule.DynamicMountCheck;
import de.prinonor.powerfolder.server.accountrule.EcommerceCheck;
import de.prinonor.powerfolder.server.accountrule.EncryptedFolderCheck;
import de.prinonor.powerfolder.server.accountrule.FederationAccountMerger;
import de.prinonor.powerfolder.server.accountrule.FolderStoragePathCheck;
import de.prinonor.powerfolder.server.accountrule.InactiveDeviceRemover;
import de.prinonor.powerfolder.server.accountrule.LicenseCheck;
import de.prinonor.powerfolder.server.accountrule.MemberCheck;
import de.prinonor.powerfolder.server.accountrule.OrganizationCheck;
import de.prinonor.powerfolder.server.accountrule.PaymentCheck;
import de.prinonor.powerfolder.server.accountrule.SubscriptionCheck;
import de.prinonor.powerfolder.server.accountrule.SyncMandatoryCheck;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.accounts.AccountTransactions;
import de.prinonor.powerfolder.server.ldap.AuthType;
import de.prinonor.powerfolder.server.ldap.LdapAccountImporter;
import de.prinonor.powerfolder.server.ldap.LdapClient;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.LicenseKeyManager;
import de.prinonor.powerfolder.server.federation.AccountMerger;
import de.prinonor.powerfolder.server.federation.LdapDirectory;
import de.prinonor.powerfolder.server.servlet.ImageManager;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.web.velocity.AccountContextFiller;
import de.prinonor.powerfolder.server.web.account.ChangePasswordPage;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.utils.URIBuilder;
import org.apache.velocity.VelocityContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server service for account.
 */
public class AccountServiceImpl extends AbstractServerService implements
        AccountService
{
    /**
     * Query parameter names for the verification link built in createVerifyContext. TOKEN_KEY also
     * names the token id field of each token_info entry that storeToken writes and findToken reads
     * back.
     */
    private static final String ACTION_KEY = "action";
    private static final String NAME_KEY = "name";
    private static final String TOKEN_KEY = "token";
    private static final String EMAIL_KEY = "email";
    private static final String VERIFY_KEY = "verify";

    /**
     * Fills the Velocity context for verification mails only; the other mail methods build their
     * own AccountContextFiller each time.
     */
    private AccountContextFiller webHelper;

    public AccountServiceImpl(Controller controller) {
        super(controller);
        this.webHelper = new AccountContextFiller(getController());
    }

    /**
     * Strict registration entry point: unlike the overloads below, it throws
     * RegisterFailedException with a reason instead of returning null, and it first decides
     * whether this server accepts self-registration for this username at all.
     */
    @Override
    public Account register(String username, String password, boolean pro,
        String inviteToken) throws RegisterFailedException
    {
        // Starts as allowed only when both invite flags are on. The LDAP block below can open
        // registration for directory users, or narrow it to database auth for everyone else. The
        // Shibboleth block never changes it.
        boolean registrationAllowed = ConfigurationEntry.SERVER_INVITE_ENABLED
            .getValueBoolean(getController())
            && ConfigurationEntry.SERVER_INVITE_NEW_USERS_ENABLED
                .getValueBoolean(getController());
        
        // Ends up deciding whether a welcome mail is sent (see the end of this method). It is true
        // for a non-LDAP user when LDAP is on, and it is overwritten by the Shibboleth check when
        // that runs.
        boolean onlyInviteNewUsers = false;
        boolean ldapUser = false;
        boolean oidUser = false; 
        if (LdapClient.isEnabled(getController())) {
            LdapDirectory ldapDir = new LdapDirectory(getController());
            ldapUser = ldapDir.isLdapUser(username.trim().toLowerCase());
            onlyInviteNewUsers = !ldapUser;
            // A username found in the LDAP directory may always register, even with both invite
            // flags off. A non-directory user keeps the invite result only if database
            // authentication is also enabled.
            if (ldapUser) {
                registrationAllowed = true;
            } else if (registrationAllowed) {
                registrationAllowed = AuthType.isEnabled(getController(),
                    AuthType.AuthMethod.DATABASE);
            }
        } 
        
        // Skipped for LDAP users. Otherwise, a username whose domain matches an organization
        // counts as a Shibboleth user and gets a welcome mail. Any other username keeps
        // registrationAllowed unchanged but gets no welcome mail.
        if (!ldapUser && AuthType.isEnabled(getController(),
            AuthType.AuthMethod.SHIBBOLETH)) {
            oidUser = DAOProvider.getInstance(getController())
                .getOrganizationDAO().matchesDomain(username);
            onlyInviteNewUsers = !oidUser;
        }

        if (!registrationAllowed) {
            logWarning(username
                + ": Unable to register new account: Not allowed on this server.");
            throw new RegisterFailedException(username
                + ": Unable to register new account: Not allowed on this server.");
        }
        // A null password passes this check; only a non-null password shorter than 6 characters is
        // rejected, e.g. "abc12" (5 chars). Both problems are appended into one message when both
        // apply.
        if (StringUtils.isEmpty(username)
            || (password != null && password.length() < 6))
        {
            StringBuilder builder = new StringBuilder();
            builder.append("Unable to register new account from ");
            builder.append(getCallSource());
            builder.append(": ");
            if (StringUtils.isEmpty(username)) {
                builder.append("The username was empty. ");
            }
            if (password != null && password.length() < 6) {
                builder.append("Password to short.");
            }
            logSevere(builder.toString());
            throw new RegisterFailedException(builder.toString());
        } else if (!LoginUtil.isValidUsername(getController(), username)) {
            StringBuilder builder = new StringBuilder();
            builder.append("Unable to register new account from ");
            builder.append(getCallSource());
            builder.append(": ");
            builder.append("Username '");
            builder.append(username);
            builder.append("' is not a valid e-mail address.");
            logSevere(builder.toString());
            throw new RegisterFailedException(builder.toString());
        } else if (getAccountDao().findByUsername(username) != null
            // Usernames are stored trimmed and lower-cased: either form taken means it exists.
            || getAccountDao().findByUsername(username.trim().toLowerCase()) != null)
        {
            // The duplicate check needs both lookups, because the caller's spelling may differ in
            // case or whitespace from the stored, normalized username.
            StringBuilder builder = new StringBuilder();
            builder.append("Unable to register new account from ");
            builder.append(getCallSource());
            builder.append(": ");
            builder.append("Username '");
            builder.append(username);
            builder.append("' already exists.");
            logSevere(builder.toString());
            throw new RegisterFailedException(builder.toString());
        }
        // The three-argument server info is null, so createAccount picks the cluster node itself,
        // and this overload enforces the allowed-domains list.
        boolean sendWelcomeEmail = !onlyInviteNewUsers;
        return register(username, password, pro, null, inviteToken,
            sendWelcomeEmail);
    }

    /**
     * Checks the configured allowed registration domains, unlike registerInvitee below; otherwise
     * the two behave identically. Both return null instead of throwing when validation fails.
     */
    @Override
    public Account register(String username, String password, boolean pro,
        ServerInfo serverInfo, String inviteToken, boolean sendWelcomeMail)
    {
        return createAccount(username, password, serverInfo, inviteToken, sendWelcomeMail, true);
    }
    
    /**
     * Same as register, but skips the allowed-domains list, so an invited person from any domain
     * can get an account.
     */
    @Override
    public Account registerInvitee(String username, String password, boolean pro,
        ServerInfo serverInfo, String inviteToken, boolean sendWelcomeMail)
    {
        return createAccount(username, password, serverInfo, inviteToken, sendWelcomeMail, false);
    }
    
    /**
     * Validates again (returning null rather than throwing), then builds the account with
     * configured defaults and stores it. When an LDAP DN is found, it imports LDAP details and
     * reloads the account. Finally it queues a mail and tracks the event. Callers must handle a
     * null result on every rejected or failed path.
     */
    @Nullable
    private Account createAccount(String username, String password, ServerInfo serverInfo, String inviteToken, boolean sendWelcomeMail, boolean checkAllowedDomainsNames) {
        if (StringUtils.isEmpty(username)
            || (password != null && password.length() < 6)) {
            logWarning("Unable to register new account '" + username
                + "' from " + getCallSource() + ". Password mismatch/empty.");
            return null;
        } else if (!LoginUtil.isValidUsername(getController(), username)) {
            logWarning("Unable to register new account '" + username
                + "' from " + getCallSource()
                + ". Username is not a valid e-mail address.");
            return null;
        } else if (getAccountDao().findByUsername(username) != null
            // Usernames are stored trimmed and lower-cased: either form taken means it exists.
            || getAccountDao().findByUsername(username.trim().toLowerCase()) != null)
        {
            logWarning(username + ": Unable to register new account from "
                + getCallSource() + ". Already exists.");
            return null;
        }

        String domainNames = ConfigurationServerEntry.REGISTER_ACCOUNT_DOMAINS_ALLOWED
            .getValue(getController());
        if (checkAllowedDomainsNames && StringUtils.isNotBlank(domainNames)) {
            List<String> allowedDomains = Arrays.asList(domainNames.trim()
                .toLowerCase().replace("@", "").split("\\s*,\\s*"));

            String domain = username.trim().toLowerCase();
            if (domain.indexOf('@') >= 0) {
                domain = domain.substring(domain.indexOf('@') + 1);
            }

            if (!allowedDomains.contains(domain)) {
                StringBuilder builder = new StringBuilder();
                builder.append("Unable to register new account from ");
                builder.append(getCallSource());
                builder.append(": ");
                builder.append("Username '");
                builder.append(username);
                builder.append("' not allowed to register.");
                logWarning(builder.toString());
                return null;
            }
        }

        // Unless the no-activation feature is enabled, the account is activated at once. An
        // unactivated account later makes triggerRegistrationMail create a registration token for
        // self-activation.
        Account newAccount = AccountFactory.createAccountWithLanguage(getController());
        if (Feature.REGISTER_DONT_ACTIVATE_ACCOUNTS.isDisabled()) {
            newAccount.setActivationDate(new Date()); // Activate user
        }
        // Under strict permissions folder creation and removal are no longer implicit, so new
        // accounts receive both grants explicitly.
        if (ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
            .getValueBoolean(getController()))
        {
            newAccount.grant(FolderCreatePermission.INSTANCE);
            newAccount.grant(FolderRemovePermission.INSTANCE);
        }

        // A supplied server is kept, except when it is not a federated service and folders mount
        // dynamically; then the cluster service's node for new accounts replaces it. Without
        // server info that node is always used.
        ClusterService clusterService = getService(ClusterService.class);
        if (serverInfo != null) {
            newAccount.setServer(serverInfo);
            if (!serverInfo.isFederatedService() && ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                .getValueBoolean(getController()))
            {
                newAccount.setServer(clusterService
                    .getNodeForNewAccounts(null));
            }
        } else {
            newAccount.setServer(clusterService
                .getNodeForNewAccounts(null));
        }
        // Stored trimmed and lower-cased, the same form the duplicate checks above look up.
        newAccount.setRegisterDate(new Date());
        newAccount.setUsername(username.toLowerCase().trim());
        newAccount.setPasswordSalted(password);
        // Set only when the directory returns a DN for the normalized username. It drives the LDAP
        // import after the first store and also suppresses the registration mail further down.
        boolean syncWithLDAP = false;
        if (LdapClient.isEnabled(getController())) {
            LdapDirectory ldapDir = new LdapDirectory(getController());
            String ldapDN = ldapDir.findLdapDn(newAccount.getUsername());
            if (StringUtils.isNotBlank(ldapDN)) {
                newAccount.setLdapDN(ldapDN);
                syncWithLDAP = true;
                ldapDN = null;
            }
        }
        // When configured, the new account joins the organization of the currently logged-in
        // account (for example an organization member registering someone); with nobody logged in
        // nothing is inherited.
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_INHERIT_ORGANIZATION.getValueBoolean(getController()) && getAccount() != null) {
            newAccount.setOrganizationOID(getAccount().getOrganizationOID());
        } 
        // Outsync defaults for non-federated accounts. With days = 30, validTil = now +
        // 24*60*60*1000*30 = 2,592,000,000 ms. That exceeds int range, hence the 24L. Days below
        // -1 (e.g. -2) give a date already in the past; 0 and -1 leave validTil null. Storage
        // converts MB to bytes: 100 MB becomes 104,857,600.
        if (!newAccount.isFederatedAccount()) {
            Integer outSyncMBDefault = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB
                .getValueInt(getController());
            Integer outSyncDays = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS
                .getValueInt(getController());
            Date validTil = null;
            if (outSyncDays > 0) {
                validTil = new Date(System.currentTimeMillis() + 24L
                    * 60 * 60 * 1000 * outSyncDays);
            } else if (outSyncDays < -1) {
                validTil = new Date(System.currentTimeMillis() + 24L * 60
                    * 60 * 1000 * outSyncDays);
            }
            newAccount.getOSSubscription().setStorageSize(
                1024L * 1024 * outSyncMBDefault);
            newAccount.getOSSubscription().setValidTill(validTil);
        }
        // With an invite token, a welcome mail is sent through AccountNotifier on an IO thread.
        // The lambda captures a final copy because newAccount is reassigned after the LDAP reload,
        // so it is not effectively final.
        if (StringUtils.isNotBlank(inviteToken)) {
            Account finalAccount = newAccount;
            getController().getIOProvider().startIO(
                () -> getService(AccountNotifier.class)
                    .sendWelcomeEmail(finalAccount, inviteToken));
        } 

        // Auto-renewal uses the configured licensed-computer count and AccountFactory's
        // pro-registration flag; isProUser below is read after this call.
        newAccount.setAutoRenew(
            ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS
                .getValueInt(getController()),
            null, AccountFactory.isRegisterProAccount(getController()));

        // A configured folder limit is applied only to non-pro accounts that are still unlimited.
        // Pro accounts are forced to unlimited. Otherwise the factory default stays.
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
            .hasNonBlankValue(getController()) && !newAccount.isProUser() && newAccount.isMaxFoldersUnlimited()) {
            newAccount.setMaxFolders(
                ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
                    .getValueInt(getController()));
        } else if (newAccount.isProUser()) { 
            newAccount.setMaxFoldersUnlimited();
        }

        // Language comes from the current web request only when the account is created locally (no
        // server info, or a cluster server). A failure is logged and the language set by
        // AccountFactory stays.
        if (serverInfo == null || serverInfo.isClusterServer()) {
            HttpServletRequest request = WebAuth.getRequest();
            if (request != null) {
                try {
                    newAccount.setLanguage(Translator.getLanguage(request,
                        newAccount));
                } catch (RuntimeException e) {
                    logWarning("Could not set language to new account "
                        + newAccount.getUsername(), e);
                }
            }
        }
        // Federated accounts are always activated, even when the no-activation feature left the
        // date unset above.
        if (newAccount.isFederatedAccount()) {
            newAccount.setActivationDate(new Date());
        }

        // Stored before the LDAP import, so the importer can find the account and the OID
        // comparison below can tell whether the import resolved to this same account.
        getAccountDao().store(newAccount);
        if (syncWithLDAP) {
            Account ldapAccount = null;
            // Every LDAP configuration is tried. ldapAccount keeps the result of the last attempt,
            // and an exception in one configuration does not stop the others.
            for (LDAPConfiguration config : ServerContext
                .getInstance(getController()).getLdapConfigurations())
            {
                try {
                    LdapAccountImporter importer = new LdapAccountImporter(
                        getController(), config);
                    ldapAccount = importer.findAccountByDn(
                        newAccount.getUsername(), newAccount.getLdapDN(), false);
                    // Only an imported account with the new account's OID is stored, i.e. LDAP
                    // details written onto this account; a match to some other account is not
                    // stored here.
                    if (ldapAccount != null && ldapAccount.getOID()
                        .equals(newAccount.getOID()))
                    {
                        getAccountDao().store(ldapAccount);
                    }
                } catch (RuntimeException e) {
                    logWarning(newAccount.getUsername()
                        + "Unable to sync account details from LDAP with DN: "
                        + newAccount.getLdapDN(), e);
                }
            }
            // Only reflects the last configuration tried, so an earlier successful import followed
            // by a miss still logs this warning.
            if (ldapAccount == null) {
                logWarning(newAccount
                    + ": Unable to sync account details from LDAP with DN: "
                    + newAccount.getLdapDN());
            }

            // Reload the newAccount if ldap sync
            final Account refreshedAccount = getAccountDao().findByOID(
                newAccount.getOID());
            // Check if reloaded account is null, the account may have been
            // deleted during the ldap sync.
            // If deleted then return the account found via LDAP, if any.
            if (refreshedAccount == null) {
                // The stored account vanished during the sync. If LDAP resolved the username to an
                // existing account, that account is returned instead of the new one; otherwise
                // registration fails with null.
                if (ldapAccount == null) {
                    logWarning(username + ": Unable to register new account from "
                        + getCallSource() + ". " +
                        "Account gone after LDAP sync");
                    return null;
                } else {
                    logInfo(username + ": Registration resolved to existing account " + ldapAccount);
                    return ldapAccount;
                }
            }

            // Continue with the reloaded copy so the returned account and the mail below carry the
            // LDAP-imported details.
            newAccount = refreshedAccount;
        }

        logInfo("Registered new account '" + newAccount.getUsername()
            + "' hosted on " + newAccount.getServer());

        // Accounts whose username is a valid address in an organization's domain get no
        // registration mail here. Neither do LDAP-synced or federated accounts, or callers that
        // passed sendWelcomeMail false.
        boolean isOidAccount = MailService.isValidEmail(newAccount.getUsername())
            && getDAOProvider().getOrganizationDAO().matchesDomain(
                newAccount.getUsername());
        if (!syncWithLDAP && !isOidAccount && !newAccount.isFederatedAccount()
            && sendWelcomeMail)
        {
            Account finalAccount = newAccount;
            // checkActivation true: sendRegistrationMail may skip the mail when the address needs
            // no verification; a not-yet-activated account gets a registration token.
            getController().getIOProvider().startIO(
                () -> triggerRegistrationMail(finalAccount, true));
        }
        AmplitudeTracker.getInstance().track(newAccount, "register_account");
        return newAccount;
    }

    /**
     * Delegates to the SecurityService, so this service adds no permission check or logic of its
     * own.
     */
    @Override
    public AccountDetails getAccountDetails() {
        return getService(SecurityService.class).getAccountDetails();
    }

    /**
     * Acts on the logged-in account only. The account is stored only when the device was actually
     * removed. The session with the device's id is deleted only when inactive, so a connected
     * device keeps its session.
     */
    @Override
    public void removeComputer(MemberInfo memberInfo) {
        Account account = requiresLogin();
        if (account.removeDevice(memberInfo)) {
            getDAOProvider().getAccountDAO().store(account);
        }
        Session sessionToDelete = getDAOProvider().getSessionStore().findByID(memberInfo.getId());
        if (sessionToDelete != null && !sessionToDelete.isActive()) {
            getDAOProvider().getSessionStore().delete(sessionToDelete);                    
        }
    }

    /**
     * Send tell a friend emails.
     * 
     * @param emails
     *            the emails to send mail to.
     * @param comment
     *            an additional comment
     * @return true if all emails have send, false if minimum one failed
     */
    @Override
    @Deprecated
    public boolean tellFriend(Collection<String> emails, String comment) {
        // Blank addresses are skipped and the rest trimmed. Each recipient gets its own context
        // and message. The sender's username is used as From when it is a valid address; otherwise
        // the server's From address shows the username as display name. A failure setting From
        // marks the result false but the message is still sent.
        Reject.ifNull(emails, "Emails null");
        boolean allsend = true;
        Account account = getAccount();
        for (String mail : emails) {
            if (StringUtils.isBlank(mail)) {
                continue;
            }
            mail = mail.trim();
            VelocityContext velocityContext = new VelocityContext();
            new AccountContextFiller(getController()).fill(velocityContext,
                account);
            velocityContext.put("sender", account.getUsername());
            velocityContext.put("language", account.getLanguage());
            velocityContext.put("registerURL",
                WebUrls.getRegisterUrl(getController(), account.getOID()));
            velocityContext.put("target", mail);
            Translator translator = Translator.findOrCreate(null,
                ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), account);
            velocityContext.put("t", translator);

            if (StringUtils.isNotBlank(comment)) {
                velocityContext.put("message",
                    VelocityTools.emailComment(comment));
            }

            // Create msg body
            String emailBody = EmailTemplate.TELL_FRIEND.render(
                getController(), velocityContext, account);
            MimeMessage message = MailService.getInstance(getController()).createMessage(
                mail,
                translator.get("mail.subject.tell_friend"), emailBody);
            try {
                InternetAddress from;
                if (MailService.isValidEmail(account.getUsername())) {
                    from = new InternetAddress(account.getUsername());
                } else {
                    from = MailService.getInstance(getController()).getFromAddress();
                    from.setPersonal(account.getUsername(), "UTF-8");
                }
                message.setFrom(from);
                message.saveChanges();
            } catch (Exception e) {
                logWarning("Failed to send email to " + mail + ". " + e, e);
                allsend = false;
            }
            boolean send = MailService.getInstance(getController()).send(message);
            if (send) {
                logFine("Tell a friend message send to " + mail
                    + ". From: " + account.getUsername());
            } else {
                allsend = false;
                logWarning("Failed to send email to " + mail);
            }
        }
        return allsend;
    }

    /**
     * Admin only. The check list is built once per call from current configuration and each
     * account runs through every check in list order. A failing check is logged and the next one
     * still runs. Null entries are skipped and the loop stops once the controller is not started
     * or is shutting down.
     */
    @Override
    public void checkAccounts(Collection<Account> accounts) {
        Reject.ifNull(accounts, "Accounts is null");
        if (!isCurrentUserAdmin(accounts)) {
            throw new NotAuthorizedException();
        }
        List<AccountChecker> checks = createAccountChecks();
        for (Account account : accounts) {
            if (account == null) {
                continue;
            }

            if (!getController().isStarted() || getController().isShuttingDown())
            {
                // Abort on shutdown
                break;
            }

            for (AccountChecker accountChecker : checks) {
                try {
                    accountChecker.check(account);
                } catch (RemoteCallException e) {
                    logWarning(e);
                } catch (RuntimeException e) {
                    logSevere("RuntimeException while checking " + account
                        + ": " + e, e);
                }
            }
        }
    }

    /**
     * Depends only on the logged-in account holding AdminPermission; returns false when nobody is
     * logged in.
     */
    public boolean isCurrentUserAdmin(Collection<Account> accounts) {
        Account account = getAccount();
        if (account == null
            || !account.hasPermission(AdminPermission.INSTANCE))
        {
            return false;
        }
        return true;
    }

    /**
     * Builds the checks in the order checkAccounts runs them. License, subscription, member and
     * organization checks are always present; every other check is added only under its
     * configuration flag. Federation merging is added either as the always-on or the nightly
     * variant, or only logs a warning when neither mode is set.
     */
    private List<AccountChecker> createAccountChecks() {
        List<AccountChecker> checks = new ArrayList<>();
        checks.add(new LicenseCheck(getController()));
        checks.add(new SubscriptionCheck(getController()));
        checks.add(new MemberCheck(getController()));
        if (ConfigurationServerEntry.ECOMMERCE_ENABLED
            .getValueBoolean(getController()))
        {
            checks.add(new EcommerceCheck(getController()));
            checks.add(new PaymentCheck(getController()));
            checks.add(new AccountDefaultsApplier(getController()));
        }
        checks.add(new OrganizationCheck(getController()));
        if (ConfigurationServerEntry.AUTO_REMOVE_FOLDERS
            .getValueBoolean(getController()))
        {
            checks.add(new AutoRemoveFoldersCheck(getController()));
        }
        if (ConfigurationServerEntry.REPAIR_DUPLICATE_FOLDERS
            .getValueBoolean(getController()))
        {
            checks.add(new DuplicateFolderCheck(getController()));
        }
        if (FolderStoragePathCheck.isAvailable() && (ConfigurationServerEntry.FOLDER_STORAGE_PATH_CHECK
            .getValueBoolean(getController()) || ConfigurationServerEntry.FOLDER_STORAGE_PATH_REPORT
                .getValueBoolean(getController())))
        {
            checks.add(new FolderStoragePathCheck(getController()));
        }
        if (ConfigurationServerEntry.ENCRYPTED_FOLDER_CHECK
            .getValueBoolean(getController())
            && ConfigurationEntry.ENCRYPTED_STORAGE
                .getValueBoolean(getController())
            && ConfigurationEntry.ENCRYPTED_STORAGE_PASSPHRASE
                .hasNonBlankValue(getController()))
        {
            checks.add(new EncryptedFolderCheck(getController()));
        }
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
            .getValueBoolean(getController())
            && ConfigurationEntry.SERVER_FEDERATED_MERGE
                .getValueBoolean(getController()))
        {
            if (ConfigurationEntry.SERVER_FEDERATED_MERGE_ALWAYS
                .getValueBoolean(getController()))
            {
                checks.add(FederationAccountMerger.create(getController()));
            } else if (ConfigurationEntry.SERVER_FEDERATED_MERGE_AT_NIGHT
                .getValueBoolean(getController()))
            {
                checks.add(
                    FederationAccountMerger.createNightly(getController()));
            } else {
                logWarning("Federation merge accounts is not active. "
                    + "Please check config entries beginning with server.federation.auto_merge_accounts");
            }

        }
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController()))
        {
            checks.add(new DynamicMountCheck(getController()));
        }
        if (ConfigurationEntry.SERVER_SYNC_MANDATORY
            .getValueBoolean(getController()))
        {
            checks.add(new SyncMandatoryCheck(getController()));
        }
        if (ConfigurationEntry.DEFAULT_ARCHIVE_CLEANUP_DAYS
            .getValueInt(getController()) > 0)
        {
            checks.add(new ArchiveCleanupCheck(getController()));
        }
        if (ConfigurationServerEntry.AUTO_REMOVE_INACTIVE_DEVICES_MONTHS
            .getValueInt(getController()) > 0)
        {
            checks.add(new InactiveDeviceRemover(getController()));
        }

        return checks;
    }

    /**
     * Admin only. Example: 9.5 GB used of a 10 GB subscription gives 95%, so almostFull. The 100.0
     * makes this double arithmetic, so a zero storage size gives Infinity (true) or NaN (false)
     * rather than an exception.
     */
    @Override
    public void enableAccount(AccountDetails accountDetails) {
        requiredAdminPermission();
        Account account = accountDetails.getAccount();
        int foldersEnabled;
        boolean almostFull = (accountDetails.getSpaceUsed() * 100.0)
            / account.getOSSubscription().getStorageSize() >= 90;
        // A subscription that is not disabled, and either almost full or never warned, only gets
        // folder sync re-enabled. Otherwise the account is fully enabled and stored.
        if (!account.getOSSubscription().isDisabled()
            && (almostFull || !account.getOSSubscription().isWarnedUsage()))
        {
            // Not disabled: only enable folder sync
            foldersEnabled = account.enableSync(getController());
            if (foldersEnabled > 0) {
                logInfo("Activated sync on " + foldersEnabled
                    + " folders for " + account);
            }
        } else {
            logInfo("Enabling: " + account);
            account.enable(getController());
            getAccountDao().store(account);
        }
    }

    /**
     * Checks run in this order: missing account returns false; no right to merge throws; a
     * federated target returns false; a federated source reports success without merging. Only
     * then does the DAO merge, after which the merged account's username and extra addresses
     * become addresses of intoMe.
     */
    @Override
    public boolean mergeAccounts(Account intoMe, Account mergeAccount) {
        if (intoMe == null || mergeAccount == null) {
            logWarning("Failed to merge accounts. "
                + "Can't find all merge accounts!");
            return false;

        } else if (!canMergeAccounts(intoMe, mergeAccount)) {
            throw new NotAuthorizedException();

        } else if (intoMe.isFederatedAccount()) {
            logWarning("Failed to merge accounts. "
                + "Merge of federated accounts not supported!");
            return false;

        } else if (mergeAccount.isFederatedAccount()) {
            // Silently succeeded
            return true;

        } else {
            // A missing LDAP DN on the target is looked up first, so isMergeAllowed can see the
            // target as LDAP-authenticated.
            if (StringUtils.isBlank(intoMe.getLdapDN())) {
                LdapDirectory ldapDir = new LdapDirectory(getController());
                String ldapDN = ldapDir.findLdapDn(intoMe.getUsername());
                if (StringUtils.isNotBlank(ldapDN)) {
                    intoMe.setLdapDN(ldapDN);
                }
            }

            // getAccount is non-null here because canMergeAccounts returned true. Admins skip the
            // auth-type rules; everyone else must pass isMergeAllowed.
            if (!getAccount().hasPermission(AdminPermission.INSTANCE)
                && !isMergeAllowed(intoMe, mergeAccount))
            {
                return false;
            }

            getAccountDao().mergeInto(intoMe, new Account[]{mergeAccount});
            logInfo(intoMe + ": Merged account " + mergeAccount
                + " into it, requested by " + getAccount());

            AccountMerger accountMerger = new AccountMerger(getController());
            accountMerger.mergeEmails(intoMe, mergeAccount.getUsername());
            if (!mergeAccount.getEmails().isEmpty()) {
                accountMerger.mergeEmails(intoMe, mergeAccount.getEmails().toArray(new String[0]));
            }
           
            return true;
        }
    }

    /**
     * Allowed for admins, for an admin of the merging account's organization, or for the target
     * account itself when it holds an unexpired "merge" token stored under the merging account's
     * OID. Nobody logged in, or a federated requestor, is never allowed.
     */
    public boolean canMergeAccounts(Account intoMe, Account mergeAccount) {
        if (intoMe == null || mergeAccount == null) {
            return false;
        } 
               
        Account requestor = getAccount();
        if (requestor == null || requestor.isFederatedAccount()) {
            return false;
            
        } else if (requestor.hasPermission(AdminPermission.INSTANCE)) {
            return true;
            
        } else if ( mergeAccount.isMemberOfOrganization() 
            && requestor.hasPermission(OrganizationAdminPermission.of(
                mergeAccount.getOrganizationOID()))) {
            return true;
            
        } else if (requestor.equals(intoMe)) {
            Token token = findToken(intoMe, mergeAccount.getOID(),
                "merge");
            return token != null && !token.isExpired();
        }
        return false;
    }

    /**
     * A database-authenticated merging account may always be merged. LDAP into LDAP and Shibboleth
     * into Shibboleth depend on their config flags. Any mixed pairing is refused.
     */
    private boolean isMergeAllowed(@NotNull Account intoThisAcc,
        @NotNull Account mergingAcc)
    {
        if (mergingAcc.authByDatabase()) {
            return true;

        } else if (mergingAcc.authByLDAP() && intoThisAcc.authByLDAP()) {
            return ConfigurationServerEntry.MERGE_LDAP_ACCOUNTS_ALLOWED
                .getValueBoolean(getController());

        } else if (mergingAcc.authByShibboleth() && intoThisAcc.authByShibboleth()) {
            return ConfigurationServerEntry.MERGE_SHIBBOLETH_ACCOUNTS_ALLOWED
                .getValueBoolean(getController());
        } 
        return false;
    }

    /**
     * splitEmails leaves in raw the current addresses that were not resubmitted, and in toAdd the
     * submitted ones not present yet. Example: raw {a@x, b@x}, new [a@x, c@x] gives toRemove {b@x}
     * and toAdd {c@x}. Removals are applied only when nothing is added. A null newEmails matches
     * nothing, so every current address is removed.
     */
    @Override
    @NotNull
    public UpdateEmailResponse updateEmails(@NotNull Account account,
                                            @Nullable String[] newEmails) {
        if (!canEditEmails(account, newEmails)) {
            throw new NotAuthorizedException();
        }

        Set<String> raw = new HashSet<>(account.getRawEmails());
        Set<String> toAdd = new HashSet<>();
        Set<String> toRemove;
        splitEmails(account, newEmails, raw, toAdd);
        toRemove = raw;

        if (!toAdd.isEmpty()
            && !ConfigurationServerEntry.WEB_EMAILS_ADDITIONAL_ENABLED
            .getValueBoolean(getController())) {
            return UpdateEmailResponse.createNotAllowed(toAdd, "addEmail");
        }
        if (toAdd.isEmpty() && toRemove.isEmpty()) {
            return UpdateEmailResponse.createNothingChanged();
        }

        if (toAdd.isEmpty()) {
            removeEmails(account, toRemove);
            return UpdateEmailResponse.createRemovedEmails(toRemove);
        }

        // Note, if an email is marked for merging, it is removed from toAdd
        UpdateEmailResponse mergeResponse = processEmailMerges(account, toAdd);
        UpdateEmailResponse addEmailResponse =
            requestEmailVerification(account, toAdd);
        if (mergeResponse != null) {
            return mergeResponse;
        }
        return addEmailResponse;
    }

    /**
     * Allowed for the account itself, for admins, and for an admin of the organization the account
     * belongs to.
     */
    public boolean canEditEmails(@NotNull Account accountToChange,
                                 @Nullable String[] newEmails) {
        Account requestor = getAccount();
        if (requestor == null) {
            return false;
        } else if (Objects.equals(requestor, accountToChange)) {
            return true;
        } else if (requestor.hasPermission(AdminPermission.INSTANCE)) {
            return true;
        } else if (requestor.isAdminOfAnyOrganization()
            && accountToChange.isMemberOfOrganization()) {
            return requestor.hasPermission(
                OrganizationAdminPermission
                    .of(accountToChange.getOrganizationOID()));
        } else {
            return false;
        }
    }

    /**
     * Admin only, like the two getAll overloads below; the filter is passed unchanged to the DAO.
     */
    @Override
    public List<Account> getAll(AccountFilterModel filterModel) {
        requiredAdminPermission();
        return getDAOProvider().getAccountDAO().findByFilter(filterModel);
    }

    @Override
    public List<Group> getAll(GroupFilterModel filterModel) {
        requiredAdminPermission();
        return getDAOProvider().getGroupDAO().getGroups(filterModel);
    }

    @Override
    public List<Organization> getAll(OrganizationFilterModel filterModel) {
        requiredAdminPermission();
        return getDAOProvider().getOrganizationDAO().findByFilter(filterModel);
    }

    /**
     * Admin only. An unknown OID is rejected, and join requests are filtered out of the
     * recipient's invitations.
     */
    @Override
    public Collection<Invitation> getInvitationsFor(AccountInfo ai) {
        requiredAdminPermission();
        Account account = getAccountDao().findByOID(ai.getOID());
        Reject.ifNull(account, "Account not found");
        return getDAOProvider().getInvitationDAO().findByRecipient(account)
            .stream().filter(invitation -> !invitation.isJoinRequest())
            .collect(Collectors.toList());
    }

    /**
     * Admin only; an unknown OID is rejected before the tokens are looked up by the account's OID.
     */
    @Override
    public Collection<Token> getTokensFor(AccountInfo ai) {
        requiredAdminPermission();
        Account account = getAccountDao().findByOID(ai.getOID());
        Reject.ifNull(account, "Account not found");
        return getDAOProvider().getTokenDAO().findByAccount(account.getOID());
    }

    /**
     * Admin only; an unknown ID throws IllegalStateException, otherwise the outsync validity is
     * set (null accepted as given) and the organization stored.
     */
    @Override
    public void setOrganizationValidTill(String id, Date validTill) {
        requiredAdminPermission();
        Organization organization = getDAOProvider().getOrganizationDAO()
            .findByID(id);
        if (organization == null) {
            throw new IllegalStateException(
                "Organization not found with ID=" + id);
        }
        logWarning(organization.getName() + ": Set valid till to " + validTill);
        organization.getOSSubscription().setValidTill(validTill);
        getDAOProvider().getOrganizationDAO().store(organization);
    }

    /**
     * Requires organization-admin permission for this ID and refuses to delete the caller's own
     * organization. Deletion order: folders, then member accounts, then groups, then the
     * organization and its avatar. Members go through deleteAccount, which re-checks
     * hasAccountAccess; a denied member throws and stops the remaining steps.
     */
    @Override
    public void deleteOrganization(String id) {
        Reject.ifBlank(id, "organizationID");
        Account managingAccount = requiresPermission(
            new OrganizationAdminPermission(id));

        if (id.equals(managingAccount.getOrganizationOID())) {
            logWarning(
                managingAccount.getUsername()
                    + ": Not allowed to delete own organization ID=" + id);
            throw new IllegalStateException(
                managingAccount.getUsername()
                    + ": Not allowed to delete own organization ID=" + id);
        }

        Organization org = getDAOProvider().getOrganizationDAO().findByID(id);
        if (org == null) {
            throw new IllegalStateException("Organization not found with ID="
                + id);
        }

        AccountFilterModel accFilter = new AccountFilterModel();
        accFilter.setMemberOfOrganizationOID(org.getOID());

        Collection<Account> accountMembers = getDAOProvider()
            .getAccountDAO().findByFilter(accFilter);

        GroupFilterModel groupFilter = new GroupFilterModel();
        groupFilter.setMemberOfOrganizationOID(org.getOID());
        Collection<Group> orgGroups = getDAOProvider().getGroupDAO()
            .getGroups(groupFilter);

        FolderSettingsFilterModel orgFolders = new FolderSettingsFilterModel();
        orgFolders.setMemberOfOrganizationOID(org.getOID());
        Collection<FolderSettings> orgFolderSettings = 
            getDAOProvider().getFolderSettingsDao().findByFilter(orgFolders);

        logInfo(String.format(
            "Organization#delete - called by [ %s ] for %s. Also deleting %s accounts, %s groups and %s folders",
            managingAccount.getDisplayName(), org.getName(),
            accountMembers.size(), orgGroups.size(), orgFolderSettings.size()));

        // Each folder is removed through FolderService before its settings record is deleted.
        for (FolderSettings folderSettings : orgFolderSettings) {
            getService(FolderService.class).removeFolder(folderSettings.getFolder(),
                    true, true);
            getDAOProvider().getFolderSettingsDao().delete(folderSettings);
        }

        for (Account acc : accountMembers) {
            deleteAccount(acc);
            logInfo(acc + ": Deleted because organization " + org
                + " was deleted");
        }

        for (Group group : orgGroups) {
            getDAOProvider().getGroupDAO().delete(group);
            logInfo(group + ": Deleted because organization " + org
                + " was deleted");
            try {
                ImageManager.getInstance(getController())
                    .deleteAvatar(group.getOID());
            } catch (IOException e) {
                logWarning(
                    group.getName() + ": Unable to delete group avatar. " + e);
            }
            // The caller loses membership in and admin rights over each deleted group; the account
            // is stored only in the final block below.
            managingAccount.removeGroup(group);
            managingAccount.revoke(new GroupAdminPermission(group));
        }

        getDAOProvider().getOrganizationDAO().delete(org);
        try {
            ImageManager.getInstance(getController())
                .deleteAvatar(org.getOID());
        } catch (IOException e) {
            logWarning(
                org.getName() + ": Unable to delete organization avatar. " + e);
        }
        // A non-admin who may create organizations also loses the admin right on the deleted
        // organization, and the account is stored.
        if (managingAccount.hasPermission(OrganizationCreatePermission.INSTANCE)
            && !managingAccount.hasPermission(AdminPermission.INSTANCE))
        {
            managingAccount
                .revoke(new OrganizationAdminPermission(org.getOID()));
            getDAOProvider().getAccountDAO().store(managingAccount);
        }
    }

    /**
     * Same removal as deleteAccount; only the log message differs.
     */
    @Override
    public void closeAccount(Account account) {
        removeAccount(account);
        logInfo(account + ": Account closed");
    }

    /**
     * Delegates to hasAccountAccess with the logged-in account, so an account can never manage
     * itself here.
     */
    public boolean canManageAccount(Account managedAccount) {
        return hasAccountAccess(getController(), getAccount(), managedAccount);
    }

    @Override
    public void deleteAccount(Account anAccount) {
        removeAccount(anAccount);
        logInfo(anAccount + ": Account deleted");
    }

    /**
     * Requires login and access before the null check. Federated accounts are rejected. The
     * interned OID is a lock shared by equal strings in this JVM, so concurrent removals of one
     * account run one after another. The record is deleted first, then charged folder mounts, the
     * avatar (failure only logged) and every device's node.
     */
    private void removeAccount(Account aAccount) {
        Account actorAccount = requiresLogin();
        if (!hasAccountAccess(getController(), actorAccount, aAccount)) {
            throw new de.prinonor.powerfolder.security.SecurityException("Access denied");
        }
        Reject.ifNull(aAccount, "Account");
        Reject.ifTrue(aAccount.isFederatedAccount(),"Federated account");

        synchronized (aAccount.getOID().intern()) {
            getDAOProvider().getAccountDAO().delete(aAccount);

            // undo all folder mounts
            for (FolderInfo folderInfo : aAccount.getFoldersCharged()) {
                FolderService folderService = RemoteServiceRegistry
                    .getFolderService(getController(), folderInfo);
                // Folders without a reachable folder service are skipped, leaving their mounts in
                // place.
                if (folderService != null) {
                    folderService.removeFolder(folderInfo, true, true);
                }
            }
            try {
                ImageManager.getInstance(getController())
                    .deleteAvatar(aAccount.getOID());
            } catch (Exception e) {
                logInfo(aAccount + ": Could not delete avatar. " + e);
            }
            // kick all of those members if logged in
            for (MemberInfo member : aAccount.getDevices()) {
                member.getNode(getController(), true).shutdown();
            }
        }
    }

    /**
     * Granted only to non-federated accounts acting on another account. Admins may manage anyone.
     * An organization admin needs the admin right for the managed account's organization. Example:
     * a managed member who may create organizations, while the restrict flag is on and who is not
     * an admin, is denied.
     */
    public static boolean hasAccountAccess(Controller c, Account actorAccount,
        Account managedAccount)
    {
        if (Objects.isNull(actorAccount)) {
            return false;
        } else if (actorAccount.isFederatedAccount()) {
            return false;
        } else if (Objects.equals(actorAccount, managedAccount)) {
            return false;
        } else if (actorAccount.hasPermission(AdminPermission.INSTANCE)) {
            return true;
        } else if (actorAccount.isAdminOfAnyOrganization() 
            && Objects.nonNull(managedAccount) 
            && managedAccount.isMemberOfOrganization()) 
        {
            boolean godAdminAccount = managedAccount
                .hasPermission(AdminPermission.INSTANCE);

            boolean restrictAdminShip = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT
                .getValueBoolean(c);
            boolean orgCreateAdmin = managedAccount.hasPermission(
                OrganizationCreatePermission.INSTANCE)
                && restrictAdminShip && !godAdminAccount;

            return actorAccount.hasPermission(OrganizationAdminPermission
                .of(managedAccount.getOrganizationOID())) && !orgCreateAdmin;
        }
        return false;
    }

    /**
     * For LDAP or Shibboleth accounts, addresses that belong to directory users are refused and
     * removed from toAdd. The remaining addresses still get verification tokens and mails. When
     * something was refused, the response reports only the refused addresses.
     */
    @NotNull
    private UpdateEmailResponse requestEmailVerification(
        @NotNull Account account, @NotNull Set<String> toAdd) {
        Set<String> notAllowed = new HashSet<>();
        LdapDirectory ldapDirectory = new LdapDirectory(getController());
        if (account.authByLDAP() || account.authByShibboleth()) {
            for (String mail : new HashSet<>(toAdd)) {
                if (ldapDirectory.isLdapUser(mail)) {
                    notAllowed.add(mail);
                    toAdd.remove(mail);
                }
            }
        }
        requestAddEmailVerification(account, toAdd.toArray(new String[0]));

        if (!notAllowed.isEmpty()) {
            return UpdateEmailResponse.createNotAllowed(notAllowed, "addEmail");
        }
        return UpdateEmailResponse.createEmailVerificationNeeded(toAdd);
    }

    /**
     * Handles addresses already held by another account. A merge is requested when either
     * isMergeAllowed passes or merging is enabled in config; otherwise the address is refused. A
     * refusal takes precedence over merge requests in the response. Null means no address belonged
     * to another account.
     */
    @Nullable
    private UpdateEmailResponse processEmailMerges(
        @NotNull Account account, @NotNull Set<String> toAdd) {
        Set<String> mergeRequests = new HashSet<>();
        Set<String> mergesNotAllowed = new HashSet<>();
        boolean mergeEnabled = ConfigurationServerEntry.MERGE_ACCOUNTS_ENABLED
                .getValueBoolean(getController());
        for (String mail : new HashSet<>(toAdd)) {
            Account found = getAccountDao().findByEmail(mail);
            if (found != null && !found.equals(account)) {
                if (!isMergeAllowed(account, found) && !mergeEnabled) {
                    mergesNotAllowed.add(mail);
                    toAdd.remove(mail);
                } else {
                    requestMerge(account, found, mail);
                    mergeRequests.add(mail);
                    toAdd.remove(mail);
                }
            }
        }

        if (!mergesNotAllowed.isEmpty()) {
            return UpdateEmailResponse.createNotAllowed(mergesNotAllowed, "merge");
        }
        if (!mergeRequests.isEmpty()) {
            return UpdateEmailResponse.createMergeVerificationNeeded(mergeRequests);
        }
        return null;
    }

    /**
     * Reuses the merge token already recorded under the merging account's OID; otherwise a new one
     * is recorded in the account JSON and stored in the token DAO. The mail is queued on every
     * call. The account is stored last so a new token_info entry persists.
     */
    private void requestMerge(@NotNull Account accountThatAsksForMerge,
                              @NotNull Account mergingAccount,
                              @NotNull String mergingEmail) {
        Token token = findToken(accountThatAsksForMerge,
            mergingAccount.getOID(), "merge");
        if (token == null) {
            token = Token.newMergeToken(accountThatAsksForMerge.createInfo(),
                accountThatAsksForMerge.getOID());
            storeToken(accountThatAsksForMerge, mergingAccount.getOID(), token,
                "merge");
            getDAOProvider().getTokenDAO().store(token);
        }
        Token finalToken = token;
        getController().getIOProvider().startIO(
            () -> sendTokenEmail(accountThatAsksForMerge, mergingEmail,
                finalToken, "merge"));
        getAccountDao().store(accountThatAsksForMerge);
    }

    /**
     * Same pattern per address, with tokens keyed by the address. The account is stored once after
     * all addresses, even when the list is empty.
     */
    private void requestAddEmailVerification(
        @NotNull Account account, @NotNull String... mails) {
        for (String mail : mails) {
            Token token = findToken(account, mail, "addEmail");
            if (token == null) { // Generate new token only once
                token = Token.newAddEmailToken(account.createInfo(), mail);
                storeToken(account, mail, token, "addEmail");
                getDAOProvider().getTokenDAO().store(token);
            }
            Token finalToken = token;
            getController().getIOProvider().startIO(
                () -> sendTokenEmail(account, mail, finalToken, "addEmail"));
        }
        getAccountDao().store(account);
    }

    /**
     * Follows the link of an "addEmail" or "merge" mail: with the account's unexpired token of
     * that id for the address, the address is added to the account, or the account holding it is
     * merged into this one as {@link #mergeAccounts} does for the token's owner. The token is then
     * deleted.
     *
     * @return true if the address was added or the accounts merged
     */
    public boolean verifyEmail(@NotNull Account account, @NotNull String tokenId,
        @NotNull String email) {
        // Mode follows the address's current holder: another account holding it means a merge,
        // keyed by that account's OID; otherwise an addEmail token keyed by the address. The token
        // must exist, be unexpired and match the link's id.
        Account holder = getAccountDao().findByEmail(email);
        boolean merge = holder != null && !holder.equals(account);
        Token token = findToken(account, merge ? holder.getOID() : email,
            merge ? "merge" : "addEmail");
        if (token == null || token.isExpired() || !token.getId().equals(tokenId)) {
            return false;
        }
        if (merge) {
            // The lambda cannot assign a local, so it writes the merge result into a one-element
            // array. mergeAccounts applies canMergeAccounts to the logged-in account, which the
            // token check above satisfies for the account itself.
            boolean[] merged = new boolean[1];
            new AccountTransactions(account,
                () -> merged[0] = mergeAccounts(account, holder)).run();
            if (!merged[0]) {
                return false;
            }
        } else {
            account.addEmail(email);
            getAccountDao().store(account);
        }
        // Reached only on success, so a failed merge leaves the token usable for another attempt.
        getDAOProvider().getTokenDAO().delete(token);
        return true;
    }

    /**
     * Scans the account's token_info array and returns the token of the first entry whose
     * "account" and "type" match. The key parameter holds an address or, for merges, an account
     * OID. A missing array returns null, and malformed entries are skipped.
     */
    private Token findToken(@NotNull Account account, @NotNull String email,
        @NotNull String type) {
        JSONObject jsonObject = account.getJSONObject();
        JSONArray jsonArray;
        try {
            jsonArray = jsonObject.getJSONArray("token_info");
        } catch (JSONException e) {
            return null;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject entry;
            try {
                entry = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                continue;
            }
            String mailToVerify = entry.optString("account");
            String requestType = entry.optString("type");
            if (email.equals(mailToVerify) && type.equals(requestType)) {
                String tokenId = entry.optString(TOKEN_KEY);
                if (tokenId == null) {
                    return null;
                }
                return getDAOProvider().getTokenDAO().findByID(tokenId);
            }
        }
        return null;
    }

    /**
     * Appends an entry; callers only do so after findToken found none for the same key and type,
     * so each key/type pair is recorded once. The account is not stored here. On a JSON failure
     * the token is not recorded, so findToken cannot find it.
     */
    private void storeToken(@NotNull Account account, @NotNull String mail,
        @NotNull Token token, @NotNull String type) {
        try {
            JSONObject tokenEntry = new JSONObject();
            tokenEntry.put("type", type);
            tokenEntry.put(TOKEN_KEY, token.getId());
            tokenEntry.put("account", mail);

            JSONObject jsonObject = account.getJSONObject();
            JSONArray tokenJsonArray = null;
            try {
                tokenJsonArray = jsonObject.getJSONArray("token_info");
            } catch (JSONException e) {
                // Do nothing, we create an array later
            }
            if (tokenJsonArray == null) {
                tokenJsonArray = new JSONArray();
            }
            tokenJsonArray.put(tokenEntry);
            jsonObject.put("token_info", tokenJsonArray);
            account.setJSONObject(jsonObject);
        } catch (JSONException e) {
            // Nothing to do if json fails, the mail will not be saved as verify
            // required
        }
    }

    /**
     * Removes each address and stores the account once afterwards.
     */
    private void removeEmails(@NotNull Account account,
        @NotNull Set<String> toRemove) {

        for (String email : toRemove) {
            account.removeEmail(email);
        }
        getAccountDao().store(account);
    }

    /**
     * toRemove starts as a copy of all raw addresses and loses each one matched. A raw entry
     * matches when it starts with the trimmed, lower-cased submitted address, while unmatched
     * addresses are added to toAdd as submitted. Null entries are ignored; a null array changes
     * neither set.
     */
    private void splitEmails(@NotNull Account account,
        @Nullable String[] newEmails, @NotNull Set<String> toRemove,
        @NotNull Set<String> toAdd) {
        if (null == newEmails) {
            return;
        }

        for (String email : newEmails) {
            if (null == email) {
                continue;
            }
            // Find match
            boolean found = false;
            for (String rawEmail : account.getRawEmails()) {
                if (rawEmail.startsWith(email.trim().toLowerCase())) {
                    // Email is already assigned
                    toRemove.remove(rawEmail);
                    found = true;
                    break;
                }
            }
            if (!found) {
                toAdd.add(email);
            }
        }
    }

    /**
     * "addEmail" in any letter case selects the add-address template and subject; any other type
     * gets the merge template. The mail goes to the address being verified, not to the sending
     * account's username.
     */
    private void sendTokenEmail(@NotNull Account sendingAccount,
        @NotNull String email, @NotNull Token token, @NotNull String type) {
        VelocityContext context = createVerifyContext(sendingAccount,
            token, email);
        Translator translator = Translator.findOrCreate(null,
            ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), sendingAccount);
        context.put("t", translator);
        MailService m = MailService.getInstance(getController());
        EmailTemplate emailTemplate;
        String subject;
        if ("addEmail".equalsIgnoreCase(type)) {
            emailTemplate = EmailTemplate.ADD_EMAIL_ADDRESS;
            subject = translator.get("mail.subject.add_email_address");
        } else {
            emailTemplate = EmailTemplate.MERGE;
            subject = translator.get("mail.subject.merge_accounts");
        }
        m.sendMail(email, subject,
            emailTemplate.render(getController(), context,
                sendingAccount));
    }

    /**
     * Builds the link path wapi/accounts?action=verify&name=<username>&token=<token
     * id>&email=<address>; URIBuilder encodes the values and WebUrls.buildUrl forms the full link.
     * If the URI cannot be built, verify_link is simply absent from the context.
     */
    @NotNull
    private VelocityContext createVerifyContext(@NotNull Account account,
        @NotNull Token token, @NotNull String email) {
        VelocityContext context = new VelocityContext();
        webHelper.fill(context, account);
        context.put(EMAIL_KEY, email);
        context.put("mergingAccount", account.getUsername());
        context.put("language", account.getLanguage());

        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setPath("wapi/accounts");
        uriBuilder.addParameter(ACTION_KEY, VERIFY_KEY);
        uriBuilder.addParameter(NAME_KEY, account.getUsername());
        uriBuilder.addParameter(TOKEN_KEY, token.getId());
        uriBuilder.addParameter(EMAIL_KEY, email);

        try {
            context.put("verify_link", WebUrls.buildUrl(getController(),
                uriBuilder.build().toString()));

        } catch (URISyntaxException e) {
            logWarning("Could not build URI. " + e);
        }
        return context;
    }

    /**
     * Requires login and returns the license key contents for the logged-in account only.
     */
    @Override
    public List<String> getLicenseKeyContents() {
        Account acc = requiresLogin();
        return new LicenseKeyManager(getController()).getKeyContents(acc);
    }

    /**
     * Skipped when MailService finds no address for the account. An invite token adds the token
     * and a register URL carrying the encoded Email and inviteToken parameters. Rendering uses the
     * registration template and the subject includes the configured web title.
     */
    private void sendWelcomeEmail(Account account, String optionalInviteToken) {
        String target = MailService.getInstance(getController()).getEmailAddress(
            account);
        if (target == null) {
            logInfo("Not sending welcome email to " + account
                + ". Email not found");
            return;
        }
        VelocityContext velocityContext = new VelocityContext();
        new AccountContextFiller(getController())
            .fill(velocityContext, account);
        velocityContext.put("title",
            ConfigurationServerEntry.WEB_TITLE.getValue(getController()));
        velocityContext.put("account", account);
        velocityContext.put("resetURL",
            ChangePasswordPage.createResetUrl(getController(), account));
        velocityContext.put("username", account.getUsername());
        velocityContext.put("name", account.getDisplayName());
        velocityContext.put("daysLeft",
            account.getOSSubscription().getDaysLeft());
        velocityContext.put("language", account.getLanguage());

        velocityContext.put("target", account.getUsername());
        velocityContext.put("loginUsernameURL",
            WebUrls.getLoginUrl(getController()) + "?Username="
                + VelocityTools.URLEncode(account.getUsername()));
        if (StringUtils.isNotBlank(optionalInviteToken)) {
            velocityContext.put("inviteToken", optionalInviteToken);
            velocityContext.put(
                "registerInviteURL", WebUrls.getRegisterUrl(getController(),
                    (String) null)
                    + "?Email=" + VelocityTools.URLEncode(account.getUsername())
                    + "&inviteToken="
                    + VelocityTools.URLEncode(optionalInviteToken));
        }
        Translator translator = Translator.findOrCreate(null,
            ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), account);
        velocityContext.put("t", translator);

        // Create msg body
        String emailBody = EmailTemplate.REGISTRATION.render(getController(),
            velocityContext, account);
        MailService mailService = MailService.getInstance(getController());
        MimeMessage message = mailService.createMessage(target,
            translator.get("mail.subject.registration",
                velocityContext.get("title")),
            emailBody);

        mailService.send(message);
    }

    /**
     * A registration token is requested only for accounts without an activation date, so activated
     * accounts get the welcome mail without a self-activation token.
     */
    public void triggerRegistrationMail(Account account,
        boolean checkActivation)
    {
        boolean notActivated = account.getActivationDate() == null;
        sendRegistrationMail(account, checkActivation, notActivated);
    }
    
    /**
     * Admin only; like the welcome mail, but with a migration password-reset URL and the migration
     * template. It returns silently when no address is found.
     */
    public void sendMigrationEmail(Account account) {
        if (!canMigrateAccount(account)) {
            throw new NotAuthorizedException();
        }
        String target = MailService.getInstance(getController()).getEmailAddress(
            account);
        if (target == null) {
            logWarning("Not sending migration email to " + account
                + ". Email not found");
            return;
        }
        VelocityContext velocityContext = new VelocityContext();
        new AccountContextFiller(getController())
            .fill(velocityContext, account);
        velocityContext.put("title",
            ConfigurationServerEntry.WEB_TITLE.getValue(getController()));
        velocityContext.put("account", account);
        velocityContext.put("resetURL",
            ChangePasswordPage.createMigrationResetUrl(getController(), account));
        velocityContext.put("username", account.getUsername());
        velocityContext.put("name", account.getDisplayName());
        velocityContext.put("language", account.getLanguage());

        velocityContext.put("target", account.getUsername());
        velocityContext.put("loginUsernameURL",
            WebUrls.getLoginUrl(getController()) + "?Username="
                + VelocityTools.URLEncode(account.getUsername()));
        Translator translator = Translator.findOrCreate(null,
            ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), account);
        velocityContext.put("t", translator);

        // Create msg body
        String emailBody = EmailTemplate.ACCOUNT_MIGRATION.render(getController(),
            velocityContext, account);
        MailService mailService = MailService.getInstance(getController());
        MimeMessage message = mailService.createMessage(target,
            translator.get("mail.subject.account_migration",
                velocityContext.get("title")),
            emailBody);

        mailService.send(message);
    }
    
    /**
     * True only when both an account is given and the logged-in account is an admin.
     */
    public boolean canMigrateAccount(Account account) {
        Account requestor = getAccount();
        return account != null && requestor != null 
            && requestor.hasPermission(AdminPermission.INSTANCE);
    }

    /**
     * With checkActivation, no mail is sent when the address needs no mail verification. The token
     * object is stored while only its generated secret is passed into the mail.
     */
    public void sendRegistrationMail(Account account,
        boolean checkActivation, boolean createToken)
    {
        if (checkActivation) {
            MailService mailService = MailService.getInstance(getController());
            String email = mailService.getEmailAddress(account);
            if (!mailService.requiresMailVerification(email)) {
                logInfo(email
                    + ": Account needs activation by admin. Not sending "
                    + "welcome email with self-activation link");
                return;
            }
        }
        String token = null;
        if (createToken) {
            Token registrationToken = Token.newRegistrationToken(account
                .createInfo());
            token = registrationToken.generateSecret();
            getDAOProvider().getTokenDAO().store(registrationToken);
        }
        sendWelcomeEmail(account, token);
    }

    // Internal helper **********************************************************

    private AccountStore getAccountDao() {
        // All account lookups and stores in this class go through this DAO from the shared DAO
        // provider.
        return getDAOProvider().getAccountDAO();
    }

    @Override
    @Deprecated
    public String getClientSkinName(AccountInfo ai) {
        // Delegates to a fresh AccountContextFiller and performs no permission check.
        return new AccountContextFiller(getController()).getSkinName(ai);
    }

    /** ************************************************************************
     * Closing own account
     */

    @Override
    public void requestToCloseOwnAccount() {
        // Requires login and rejects admins and accounts not authenticated by the database. The
        // token is stored before the mail, and only its secret goes into the mail. The send result
        // is ignored, so a failed mail leaves the stored token unused.
        Account requestor = requiresLogin();
        Reject.ifTrue(requestor.hasPermission(AdminPermission.INSTANCE),
            "Unable to close admin account");
        Reject.ifFalse(requestor.authByDatabase(),
            "Unable to close non database account");
        Token token = Token.newCloseAccountToken(requestor.createInfo());
        String closeAccountConfirmToken = token.generateSecret();
        getDAOProvider().getTokenDAO().store(token);
        sendCloseAccountEmail(requestor, closeAccountConfirmToken);
    }

    /**
     * Returns false when no address is found, the template renders null or no message is created.
     * The confirmation URL reuses the register URL with encoded Email and closeAccountConfirmToken
     * parameters.
     */
    private boolean sendCloseAccountEmail(Account account,
                                          String closeAccountConfirmToken) {
        Reject.ifNull(account, "Account");
        Reject.ifBlank(closeAccountConfirmToken, "closeAccountConfirmToken");

        String target = MailService.getInstance(getController())
            .getEmailAddress(account);

        if (target == null) {
            logWarning(
                "Not sending close account email to " + account +
                    ". Email not found");
            return false;
        }
        VelocityContext velocityContext = new VelocityContext();
        new AccountContextFiller(getController())
            .fill(velocityContext, account);
        velocityContext.put("title",
            ConfigurationServerEntry.WEB_TITLE.getValue(getController()));
        velocityContext.put("account", account);
        velocityContext.put("name", account.getDisplayName());
        velocityContext.put("target", account.getUsername());
        velocityContext.put("closeAccountConfirmToken",
            closeAccountConfirmToken);
        velocityContext.put(
            "closeAccountURL", WebUrls.getRegisterUrl(getController(),
                (String) null)
                + "?Email=" + VelocityTools.URLEncode(account.getUsername())
                + "&closeAccountConfirmToken="
                + VelocityTools.URLEncode(closeAccountConfirmToken));

        Translator translator = Translator.findOrCreate(null,
            ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), account);
        velocityContext.put("t", translator);
        String emailBody = EmailTemplate.CLOSE_ACCOUNT.render(getController(),
            velocityContext, account);
        if (emailBody == null) {
            return false;
        }
        MailService mailService = MailService.getInstance(getController());
        MimeMessage message = mailService.createMessage(target,
            translator.get("mail.subject.close.account",
                velocityContext.get("title")),
            emailBody);
        if (message == null) {
            return false;
        }
        mailService.send(message);
        return true;
    }
}
