/*
 * Authenticates users through Shibboleth/SAML in two stages. authenticateRequest reads
 * identity-provider attributes from servlet request attributes or SAML-prefixed headers, and
 * authenticateAttributes checks that the required ones are present. findOrCreateAccount then finds
 * or registers the account, syncs its names, emails, custom fields, expiry and organization, and
 * stores a fresh time-limited token as its password. A later authenticate call accepts that token
 * as the password until the timeout embedded in it passes. Both stores are fetched lazily by
 * initStores before any lookup, and organization creation is serialized by a class-wide lock.
 */
package de.prinonor.powerfolder.server.ldap;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.accounts.ldap.Authenticator;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.OrganizationDAO;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.util.Base58;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.DateUtil;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles Shibboleth/SAML authentication and account discovery.
 *
 */
public class ShibbolethAuthenticator extends PFComponent
        implements Authenticator {
    /**
     * Shibboleth attribute -> HTTP header value.
     * <p>
     * Example:
     * <tt>SAMLMail=...<br>
     * SAMLPersistentID=...</tt>
     */
    public static final String SAML_HEADER_PREFIX = "SAML";

    /**
     * Prefix of the long password token.
     */
    public static final String TOKEN_PREFIX = "SHIBBOLETH-TOKEN:";

    /**
     * How long does the token life without interaction.
     */
    public static final long TOKEN_VALIDITY_MILLIS
            = 5 * 60 * 1000; // 5 minutes

    /**
     * Prefix for organization OID.
     */
    public static final String ORGANIZATION_OID_PREFIX = "SHIBBOLETH:";

    /**
     * Lock used to create / load the organization during multiple parallel
     * authentications.
     */
    private static final Object ORGANIZATION_LOCK = new Object();

    /**
     * The relative path to the disco feed.
     */
    private static final String DISCO_FEED_PATH = "Shibboleth.sso/DiscoFeed";

    /**
     * The login path of the SP.
     */
    private static final String LOGIN_PATH = "Shibboleth.sso/Login";

    // Local cache
    private AccountStore accountStore;
    /**
     * Both store fields start null and are filled on first use by initStores, so every method that
     * touches them must call initStores first.
     */
    private OrganizationDAO organizationStore;

    /**
     * No stores are loaded here; they are fetched later by initStores, on the first
     * authentication.
     */
    public ShibbolethAuthenticator(Controller controller) {
        super(controller);
    }

    /**
     * Reads the configured authenticator chain on every call, so a config change takes effect
     * without rebuilding this object.
     */
    public boolean isShibbolethEnabled() {
        String authChain
                = ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(
                getController());
        // Plain substring match: a chain such as "ldap,shibboleth" enables this authenticator, and
        // so does any other entry that contains "shib".
        if (!authChain.contains("shib")) {
            return false;
        }
        return true;
    }

    // External API **********************************************************

    /**
     * @return the disco feed URL of the SAML/Shibboleth SP.
     */
    public String getDiscoFeedUrl() {
        // A configured feed URL takes precedence; otherwise the URL is built from the server's own
        // base URL plus the SP's DiscoFeed path.
        if (ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                .hasValue(getController())) {
            return ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                    .getValue(getController());
        }

        return WebUrls.buildUrl(getController(),
                DISCO_FEED_PATH);
    }

    /**
     * @return the SAML/Shibboleth /login URL needed to authenticate via the SP.
     */
    public String getLoginUrl() {
        // Built from the server's base URL, so it points at the Login handler of the SP running
        // alongside this server.
        return WebUrls.buildUrl(getController(), LOGIN_PATH);
    }

    /**
     * Synchronized so that parallel first logins fetch each store only once; later calls see
     * non-null fields and do nothing.
     */
    private synchronized void initStores() {
        if (accountStore == null) {
            accountStore = DAOProvider.getInstance(getController()).getAccountDAO();
        }
        if (organizationStore == null) {
            organizationStore = DAOProvider.getInstance(getController()).getOrganizationDAO();
        }
    }

    // Authenticator **********************************************************

    @Override
    public Account authenticate(String username, Object password)
            throws SecurityException {

        // Only char arrays are accepted; any other type is rejected before any lookup, with an
        // IllegalArgumentException rather than a SecurityException.
        if (!(password instanceof char[])) {
            throw new IllegalArgumentException("Password in wrong format.");
        }

        // Must run before the lookups below, because the store fields are null until this call.
        initStores();

        // The lookup tries the name as a username, then as an account OID, then as a Shibboleth
        // persistent ID, and stops at the first hit. Every failure throws the same generic
        // message, so the caller cannot tell which check failed.
        try {
            // Only search existing accounts. SAML login MUST have happened
            // before. Do NOT create accounts out of nothing here.
            Account account = accountStore.findByUsername(username);
            if (account == null) {
                account = accountStore.findByOID(username);
                if (account == null) {
                    account = accountStore.findByShibbolethID(username);
                    if (account == null) {
                        logWarning("Unable to authenticate " + username
                                + ". Account not found");
                        throw new SecurityException(
                                "Unable to authenticate");
                    }
                }
            }

            // A password that does not start with TOKEN_PREFIX means findOrCreateAccount never
            // issued a token for this account, so token login is refused.
            if (account.getPassword() == null
                    || !account.getPassword().startsWith(TOKEN_PREFIX)) {
                logFine("Unable to authenticate " + username
                        + ". Account has no Shibboleth token.");
                throw new SecurityException(
                        "Unable to authenticate");
            }

            // Example: a stored password of "SHIBBOLETH-TOKEN:abc:1300000" becomes "abc:1300000".
            // The client must send exactly this remainder, without the prefix.
            String accountToken = account.getPassword()
                    .replace(TOKEN_PREFIX, "");
            // The timeout is the text after the first colon, "1300000" in the example. A value
            // that is not numeric makes Long.valueOf throw, and the generic catch below turns that
            // into a SecurityException.
            String storedMillis = accountToken.substring(
                    accountToken.indexOf(":") + 1);
            // Check Expiration
            long storedTime = Long.valueOf(storedMillis);
            // The stored value is an absolute deadline in epoch milliseconds, not an age. A token
            // issued at 1,000,000 ms stops working once the clock passes 1,300,000 ms.
            if (System.currentTimeMillis() > storedTime) {
                logFine("Unable to authenticate " + username
                        + ". Shibboleth token expired (" + new Date(storedTime)
                        + ").");
                throw new SecurityException(
                        "Unable to authenticate");
            }

            // The whole remainder is compared, timeout included, so a token with the right random
            // part but a changed deadline does not match.
            String stored = Util.toString((char[]) password);
            // Compare tokens
            if (!stored.equals(accountToken)) {
                logFine("Unable to authenticate " + username
                        + ". Shibboleth token mismatch.");
                throw new SecurityException(
                        "Unable to authenticate");
            }

            if (isFine()) {
                logFine("Login of SAML user " + username + " by token");
            }
            return account;
        } catch (SecurityException e) {
            // Rethrown unchanged so that the generic catch below does not wrap the login failures
            // above a second time.
            throw e;
        } catch (Exception e) {
            // Any other error, such as a parse failure or a store exception, is wrapped so that
            // callers only ever see a SecurityException.
            throw new SecurityException(
                    "Shibboleth login failed for user=" + username + ": "
                            + e.getMessage(), e);
        }

    }

    /**
     * Never asks for a redirect; the SAML redirect is driven separately through getLoginUrl and
     * getLoginRedirectUrl.
     */
    @Override
    public boolean requiresRedirect(String username) {
        return false;
    }

    /**
     * Check the shibboleth/SAML attributes in the request.
     *
     * @return the authenticated account or null if not authenticated
     * @throws SecurityException
     *             if account problem occured.
     */
    public Account authenticateRequest(HttpServletRequest req) {
        // Returns null rather than throwing when the chain excludes Shibboleth, so callers can
        // fall through to other authenticators.
        if (!isShibbolethEnabled()) {
            return null;
        }

        // Check attributes
        String sessionId = getSessionIdAttribute(req);
        // Each attribute is resolved through its configured mapping; an unmapped attribute comes
        // back null.
        String mail = getMailAttribute(req);
        String principalName = getUsernameAttribute(req);
        String givenName = getAttribute(req,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_GIVENNAME);
        String surName = getAttribute(req,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SURNAME);
        String organizationName = getAttribute(req,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_ORGANIZATION);
        String persistendID = getPersistentIdAttribute(req);
        String custom1 = getAttribute(req,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM1);
        String custom2 = getAttribute(req,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM2);
        String custom3 = getAttribute(req,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM3);
        String expiration = getAttribute(req,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_EXPIRATION);

        // The request URI is logged here and also passed on below, where it decides the log level
        // of a failed attempt.
        if (isFiner()) {
            logFiner("Request to " + req.getRequestURI() + " from "
                    + req.getRemoteAddr() + ", remoteUser: "
                    + req.getRemoteUser());
        }
        logAttribute("Shibboleth SessionID", sessionId,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SESSIONID);
        logAttribute("mail", mail,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_MAIL);
        logAttribute("givenName", givenName,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_GIVENNAME);
        logAttribute("surName", surName,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SURNAME);
        logAttribute("username", principalName,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_USERNAME);
        logAttribute("persistentId", persistendID,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_PERSISTENTID);
        logAttribute("custom1", custom1,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM1);
        logAttribute("custom2", custom2,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM2);
        logAttribute("custom3", custom3,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_CUSTOM3);
        logAttribute("expiration", expiration,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_EXPIRATION);
        logAttribute("organization", organizationName,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_ORGANIZATION);

        // The servlet remote user is passed along as a fallback username for findOrCreateAccount.
        return authenticateAttributes(req.getRemoteUser(), sessionId,
                mail, persistendID, principalName, givenName, surName,
                organizationName, custom1, custom2, custom3, expiration,
                req.getRequestURI());
    }

    /**
     * Logs one attribute with the config mapping it came from. An attribute with no mapping is
     * shown as "-not mapped-".
     */
    private void logAttribute(String asString, String value,
                              ConfigurationServerEntry entry) {
        // Blank values are logged only at FINER, so FINE logs list just the attributes that were
        // actually delivered.
        Level level = StringUtils.isBlank(value) ? Level.FINER : Level.FINE;
        if (!isLog(level)) {
            return;
        }

        final String condensedAttr = " " + asString + " ";
        if (StringUtils.isNotBlank(entry.getValue(getController()))) {
            logIt(level, condensedAttr + "("
                            + entry.getValue(getController()) + "): " + value,
                    null);
        } else {
            logIt(level, condensedAttr + "(-not mapped-): " + value, null);
        }
    }

    /**
     * Verify the given attributes and create / modify the account from it.
     *
     * @return the auhtenticated account or null of not authenticated.
     */
    public Account authenticateAttributes(String remoteUser, String sessionId,
                                           String mailAttr, String persistentID,
                                           String principalName,
                                           String givenName, String surName,
                                           String organizationName,
                                           String custom1, String custom2,
                                           String custom3,
                                           String expiration,
                                           String requestURI) {
        // Needed because this public method can be called directly, without going through
        // authenticateRequest.
        initStores();
        // All four values must be non-blank. Because principalName is therefore always present,
        // findOrCreateAccount always chooses it as the primary username when called from here.
        boolean validAttributes = StringUtils.isNotBlank(sessionId)
                && StringUtils.isNotBlank(principalName)
                && StringUtils.isNotBlank(mailAttr)
                && StringUtils.isNotBlank(persistentID);

        if (!validAttributes) {
            // Failures for static resources (.js, .css, .json, .jpeg, .png) or with no principal
            // at all are logged at FINER only, since such requests often arrive without SAML
            // attributes.
            final boolean exclude = StringUtils.isEmpty(principalName)
                    || requestURI.endsWith(".js")
                    || requestURI.endsWith(".css")
                    || requestURI.endsWith(".json")
                    || requestURI.endsWith(".jpeg")
                    || requestURI.endsWith(".png");
            final Level level = exclude ? Level.FINER : Level.FINE;

            if (isLog(level)) {
                logIt(level,
                        requestURI
                                + " Authentication failed for remoteUser: "
                                + remoteUser + ", principalName/EPPN: "
                                + principalName + ", Email: " + mailAttr
                                + ", persistentID: " + persistentID, null);
            }
            // Not enough or bad attributes received.
            return null;
        }

        // Find / Create account
        Account account = findOrCreateAccount(mailAttr, persistentID,
                principalName, givenName, surName, organizationName, custom1,
                custom2, custom3, expiration, remoteUser);

        // Check account subscription unless admin.
        if (!account.hasPermission(AdminPermission.INSTANCE)) {
            // Only non-admins are checked. findOrCreateAccount has already stored the account, so
            // a rejected login still keeps the updated attributes and the new token.
            OnlineStorageSubscription subscription = account.getOSSubscription();
            Date now = new Date();
            Date from = subscription.getValidFrom();
            Date till = subscription.getValidTill();
            // A start date in the future rejects the login with the configured "not yet valid"
            // message. A null start date is not checked.
            if (from != null && now.before(from)) {
                throw new SecurityException(
                        ConfigurationServerEntry.REGISTER_ACCOUNT_NOT_YET_VALID_MESSAGE
                                .getValue(getController()));
            }
            // A passed end date rejects the login with the configured "expired" message. A null
            // end date never expires.
            if (till != null && now.after(till)) {
                throw new SecurityException(
                        ConfigurationServerEntry.REGISTER_ACCOUNT_EXPIRED_MESSAGE
                                .getValue(getController()));
            }
        }
        if (isFine()) {
            logFine("Authenticated user " + account.getUsername()
                    + ", eppn: " + principalName
                    + ", Email: " + mailAttr
                    + ", persistentID: " + persistentID
                    + ", Account: " + account);
        }
        return account;
    }

    public String getUsernameAttribute(HttpServletRequest req) {
        return getAttribute(req,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_USERNAME);
    }

    public String getPersistentIdAttribute(HttpServletRequest req) {
        return getAttribute(req,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_PERSISTENTID);
    }

    public String getMailAttribute(HttpServletRequest req) {
        return getAttribute(req,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_MAIL);
    }

    public String getSessionIdAttribute(HttpServletRequest req) {
        return getAttribute(req,
                ConfigurationServerEntry.SHIBBOLETH_ATTRIBUTE_SESSIONID);
    }

    /**
     * Finds / creates the account from the attributes.
     *
     * @param emails
     *            a list of emails, separated by semicolons.
     * @param persistentID
     * @param principalName
     */
    private Account findOrCreateAccount(String emails, String persistentID,
                                        String principalName,
                                        String givenName, String surName,
                                        String organizationName,
                                        String custom1, String custom2,
                                        String custom3, String expiration,
                                        String remoteUser) {
        initStores();
        List<String> mails = new LinkedList<String>();
        if (emails != null) {
            for (String email : emails.split(";")) {
                if (StringUtils.isNotBlank(email)
                        && MailService.isValidEmail(email)) {
                    mails.add(email.trim().toLowerCase());
                }
            }
        }

        // The lookup order runs from most to least exact: persistent ID, then principal name as
        // username, then remote user as username, then email if configured. Each step runs only
        // while no account has been found.
        Account account = null;
        String primaryUsername = null;

        // First try to find account by persistent ID. Pretty exact.
        if (StringUtils.isNotBlank(persistentID)) {
            account = accountStore.findByShibbolethID(persistentID);
            if (isFine()) {
                logFine("find by shibbolethPersistentID = "
                        + persistentID + ": " + account);
            }
        }

        // Try to find account by exact EPPN
        if (StringUtils.isNotBlank(principalName)) {
            if (account == null) {
                account = accountStore.findByUsername(principalName);
                if (isFine()) {
                    logFine("find by eppn = " + principalName + ": " + account);
                }
            }
            // The principal name becomes the primary username even when the account was already
            // found by persistent ID, so the identity provider's name wins over the stored one.
            primaryUsername = principalName;
        }

        // Try a fallback search by username
        if (StringUtils.isNotBlank(remoteUser)) {
            // The remote user is the primary username only when no principal name was given.
            if (primaryUsername == null) {
                primaryUsername = remoteUser;
            }

            if (account == null) {
                account = accountStore.findByUsername(
                        remoteUser);
                if (isFine()) {
                    logFine("find by alternative username = " + remoteUser
                            + ": " + account);
                }
            }
        }

        // Make sure we have a valid primary username by any means
        if (primaryUsername == null) {
            // Without any delivered username, an existing account keeps its own; with neither a
            // username nor an account, the login is refused.
            if (account != null) {
                primaryUsername = account.getUsername();
            } else {
                throw new SecurityException("No valid username found");
            }
        }

        if (isFine()) {
            logFine("Choosen primary username = " + primaryUsername + " of "
                    + account);
        }

        // Email matching is opt-in by config, because an email can link a SAML login to an account
        // that belongs to someone else. The first email that finds an account wins.
        if (account == null
                && ConfigurationServerEntry.SHIBBOLETH_ACCOUNT_MATCH_EMAIL
                .getValueBoolean(getController())) {
            // Still no account? Try to find account by email else.
            for (String email : mails) {
                account = accountStore.findByEmail(
                        email);
                if (isFine()) {
                    logFine("find by email = " + email + ": " + account);
                }
                if (account != null) {
                    break;
                }
            }
        }

        // Registration only happens after every lookup has failed, so repeat logins reuse the same
        // account.
        if (account == null) {
            // No account found by various attempts. Create a new one!
            AccountService accountService
                    = RemoteServiceRegistry.getService(
                    getController(), AccountService.class);

            // The account MUST have a primary username.
            // Use the first email if the primary username is no email.
            if (!MailService.isValidEmail(primaryUsername) && !mails.isEmpty()) {
                // A username that is not an email is replaced by the first delivered email for
                // registration. Further down, the username is set back to primaryUsername
                // regardless.
                account = accountService.register(mails.get(0),
                        "$BL4NK.P4SSW0RD$", false, null, null, false);
            } else {
                account = accountService.register(primaryUsername,
                        "$BL4NK.P4SSW0RD$", false, null, null, false);
            }

            // Example: 30 days gives 30 × 86,400,000 = 2,592,000,000 ms after now. The 1000L keeps
            // the multiplication in long, so large day counts do not overflow int.
            int osDays = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS
                    .getValueInt(getController());
            // Both -1 and 0 leave the new subscription's end date unchanged.
            if (osDays != -1 && osDays != 0) {
                Date validTill
                        = new Date(new Date().getTime()
                        + (1000L * 60 * 60 * 24 * osDays));
                account.getOSSubscription().setValidTill(validTill);
            }
            account.addNotesWithDate("Auto created on first Shibboleth login");
        } else {
            // Found existing account.
            // Apply configuration on demand (not shibboleth account/created)
            if (!account.authByShibboleth()) {
                // Existing accounts not yet marked as Shibboleth accounts get the stored
                // Shibboleth configuration applied once; accounts already marked are left as they
                // are.
                Config shibConfig = DAOProvider.getInstance(getController())
                        .getConfigService().getShibbolethConfig();
                if (shibConfig != null) {
                    shibConfig.apply(getController(), account, true);
                }
            }
        }

        // Link the account forever and ever.
        if (persistentID != null && !persistentID
                .equals(account.getShibbolethPersistentID())) {
            // Failsafe binding!
            account.setShibbolethPersistentID(persistentID);

            // The persistent ID is overwritten only when one was delivered and it differs, so
            // later logins find this account by the most exact key.
            if (isFine()) {
                logFine("Changed shibbolethPersistentId to " + persistentID
                        + " of account " + account);
            }
        }

        // Update the primary username. If the Idp changed it for whatever
        // reason update it also in PowerFolder here.
        if (!account.getUsername().equals(primaryUsername)) {
            account.setUsername(primaryUsername);
            if (isFine()) {
                logFine("Changed primaryUsername to " + primaryUsername
                        + " of account " + account);
            }
        }

        // Update the emails of the account
        if (!mails.isEmpty()) {
            // Each delivered email is added as a SAML email. removeNonExistingSamlEmails then
            // drops SAML emails the IdP no longer sends, so the set mirrors the latest login.
            for (String email : mails) {
                boolean added = account.addSamlEmail(email);
                if (added && isFine()) {
                    logFine("Account " + account.getUsername()
                            + ": Added SAML email " + email);
                }
            }
            // Sits inside the non-empty check, so a login that delivers no valid email never
            // removes existing SAML emails.
            boolean removed = account.removeNonExistingSamlEmails(mails);
            if (removed && isFine()) {
                logFine("Account " + account.getUsername()
                        + ": Removed SAML emails no longer delivered by the IdP");
            }

            // Now that we have SAML emails. Remove all links to LDAP if
            // configured so
            if (ConfigurationServerEntry.AUTH_DISABLED_LDAP_AFTER_SAML
                    .getValueBoolean(getController())) {
                // Read before clearing the LDAP DN, so the log reports whether the account had
                // been an LDAP account.
                boolean converted = account.authByLDAP();
                // Make account SAML only!
                account.setLdapDN(null);
                boolean removedLDAPEmails = account.removeLdapEmails();
                if (converted || removedLDAPEmails) {
                    if (isFine()) {
                        logFine(account + ": Converted to SAML only account. " +
                                "wasLDAP: " + converted
                                + ", removedLDAPEmails: "
                                + removedLDAPEmails);
                    }
                }
            }
        }

        // Names and custom fields are only overwritten by non-blank, changed values; an attribute
        // the IdP leaves out never clears a stored value.
        if (StringUtils.isNotBlank(givenName)
                && !givenName.equals(account.getFirstname())) {
            account.setFirstname(givenName);
            if (isFine()) {
                logFine("Changed givenname to " + givenName + " of account "
                        + account);
            }
        }

        if (StringUtils.isNotBlank(surName)
                && !surName.equals(account.getSurname())) {
            account.setSurname(surName);
            if (isFine()) {
                logFine("Changed surName to " + surName + " of account "
                        + account);
            }
        }

        // custom1 to custom3 follow the same rule as the names: non-blank and different.
        if (StringUtils.isNotBlank(custom1)
                && !custom1.equals(account.getCustom1())) {
            account.setCustom1(custom1);
            if (isFine()) {
                logFine("Changed custom1 to " + custom1 + " of account "
                        + account);
            }
        }

        if (StringUtils.isNotBlank(custom2)
                && !custom2.equals(account.getCustom2())) {
            account.setCustom2(custom2);
            if (isFine()) {
                logFine("Changed custom2 to " + custom2 + " of account "
                        + account);
            }
        }

        if (StringUtils.isNotBlank(custom3)
                && !custom3.equals(account.getCustom3())) {
            account.setCustom3(custom3);
            if (isFine()) {
                logFine("Changed custom3 to " + custom3 + " of account "
                        + account);
            }
        }

        // The IdP's expiration overrides any end date set by osDays above.
        if (StringUtils.isNotBlank(expiration)) {
            Date existingValidTill = account.getOSSubscription().getValidTill();
            try {
                // A value that cannot be parsed is logged at info level and the previous end date
                // stays.
                Date newValidTill = DateUtil.parseDate(expiration);
                if (!Util.equals(newValidTill, existingValidTill)) {
                    account.getOSSubscription().setValidTill(newValidTill);
                }
            } catch (RuntimeException | ParseException e) {
                // An unreadable value keeps the existing expiry.
                logInfo("Could not parse the expiration date '" + expiration
                        + "' for account " + account);
            }
        }

        // The organization name fills custom2 only when the IdP sent no custom2 of its own, so an
        // explicit custom2 always wins.
        if (StringUtils.isNotBlank(organizationName)) {
            // Set organization displayName as custom2 only
            // IF custom2 is still left empty by IdP.
            if (!organizationName.equals(account.getCustom2())
                    && StringUtils.isBlank(custom2)) {
                account.setCustom2(organizationName);
                if (isFine()) {
                    logFine("Changed organization/custom2 to "
                            + organizationName + " of account " + account);
                }
            }

            // Create, link the account to the shibboleth organization if
            // not exists.
            if (ConfigurationServerEntry.SHIBBOLETH_CREATE_ORGANIZATIONS
                    .getValueBoolean(getController())) {
                try {
                    // Example: organization "Example Univ" gets OID "SHIBBOLETH:Example Univ", so
                    // the same name always maps to the same organization.
                    String oid
                            = ORGANIZATION_OID_PREFIX + organizationName;
                    // First, check if registered
                    if (account.getOrganizationOID() == null
                            || !oid.equals(account.getOrganizationOID())) {

                        // Find and create run under one static lock, so two parallel first logins
                        // from the same organization create only one record within this JVM.
                        synchronized (ORGANIZATION_LOCK) {
                            Organization organization = organizationStore
                                    .findByID(oid);
                            // New organizations get unlimited users and unlimited storage.
                            if (organization == null) {
                                organization = new Organization(oid);
                                organization.setName(organizationName);
                                organization.setNotes("Automatically created "
                                        + "by Shibboleth module");
                                organization.setUnlimitedUsers();
                                organization.getOSSubscription()
                                        .setStorageSizeUnlimited();
                                organizationStore.store(organization);
                            }
                        }
                        // The link is set outside the lock; only the lookup and creation need to
                        // be serialized.
                        account.setOrganizationOID(oid);
                        if (isFine()) {
                            logFine("Changed organization to "
                                    + organizationName + " of account "
                                    + account);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while linking the organization is logged and skipped, so the
                    // login itself still succeeds.
                    logWarning("Unable to link account "
                            + account.getUsername() + " to organization "
                            + organizationName + ". " + e);
                }
            }
        }

        // Update the token password
        account.setPasswordPlain(TOKEN_PREFIX, generateToken());

        // Set only on the first successful login; later logins keep the original date.
        if (account.getActivationDate() == null) {
           account.setActivationDate(new Date());
        }
        
        // All changes made above are persisted here in one store call. Skipping it would leave the
        // new token unknown to a later authenticate call.
        accountStore.store(account);
        return account;
    }

    /**
     * Produces "<base58 random>:<deadline millis>", the format that authenticate splits at its
     * first colon.
     */
    private static String generateToken() {
        // Example: issued at 1,000,000 ms, the deadline is 1,000,000 + 300,000 = 1,300,000 ms.
        long timeout = System.currentTimeMillis() + TOKEN_VALIDITY_MILLIS;
        // 8 ids × 16 bytes fill a 128-byte buffer. Each loop pass copies one fresh id into its own
        // 16-byte slot.
        byte[] bytes = new byte[8 * 16];
        for (int i = 0; i < 8; i++) {
            System.arraycopy(IdGenerator.makeIdBytes(), 0, bytes, i * 16, 16);
        }
        // Base58 output has no colon, so the first colon in the token is always the separator
        // before the deadline.
        String token = Base58.encode(bytes) + ":";
        return token + String.valueOf(timeout);
    }

    /**
     * Returns null when the entry has no mapping. Otherwise the mapping is a comma-separated list
     * of attribute names, tried in order.
     */
    private String getAttribute(HttpServletRequest req,
                                ConfigurationServerEntry entry) {
        if (StringUtils.isBlank(entry.getValue(getController()))) {
            return null;
        }
        // Pick the first Attribute found.
        return getFirstAttribute(req, entry.getValue(getController())
                .split(","));
    }

    /**
     * Example: the mapping "eppn, mail" tries "eppn" and then "mail", both trimmed, and returns
     * the first non-blank value. Empty list items are skipped.
     */
    private String getFirstAttribute(HttpServletRequest req,
                                     String... keys) {
        for (String key : keys) {
            if (StringUtils.isBlank(key)) {
                continue;
            }
            String attribute = readAttribute(req, key.trim());
            if (StringUtils.isNotBlank(attribute)) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Tries, in order: the request attribute, the "SAML"-prefixed header, and then the attribute
     * name upper-cased and lower-cased. The literal "(null)" in any case counts as no value.
     */
    private String readAttribute(HttpServletRequest req, String key) {
        // Shibboleth exposes attributes as servlet request attributes. The cast assumes the
        // container stores them as strings.
        String attr = (String) req.getAttribute(key);
        if (StringUtils.isBlank(attr)) {
            // use header
            attr = req.getHeader(SAML_HEADER_PREFIX + key);
            // Optional re-decoding: the header's characters are turned back into ISO-8859-1 bytes
            // and read again as UTF-8, so that UTF-8 sent in headers arrives as the right
            // characters.
            if (ConfigurationServerEntry.SHIBBOLETH_REENCODE_HEADER
                    .getValueBoolean(getController())
                    && StringUtils.isNotBlank(attr)) {
                try {
                    // If the conversion fails, the raw header value is kept and a warning is
                    // logged.
                    attr = new String(attr.getBytes(StandardCharsets.ISO_8859_1),
                            StandardCharsets.UTF_8);
                } catch (Exception e) {
                    logWarning("Unable to convert shibboleth attribute value for "
                            + key + ". Using: " + attr + ". " + e);
                }
            }
        }
        // The upper-case and lower-case fallbacks are request attributes only; headers are tried
        // just with the name as configured.
        if (StringUtils.isBlank(attr)) {
            attr = (String) req.getAttribute(key.toUpperCase());
        }
        if (StringUtils.isBlank(attr)) {
            attr = (String) req.getAttribute(key.toLowerCase());
        }
        // Treats the literal "(null)", in any case, as a missing value rather than a real one.
        if ("(null)".equalsIgnoreCase(attr)) {
            attr = null;
        }
        return attr;
    }

    /**
     * @return the login redirect URL.
     */
    public String getLoginRedirectUrl() {
        return WebUrls.buildUrl(getController(), "/login/shibboleth");
    }

    /**
     * Reads the content of the DiscoFeed, CONTENT is EXPECTED TO BE JSON.
     */
    public JSONArray fetchDiscoFeed() throws IOException, JSONException {
        // Unlike getDiscoFeedUrl, there is no fallback to the SP's own feed path here; a blank
        // setting returns an empty array.
        if (!ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                .hasNonBlankValue(getController())) {
            logWarning("SAML/Shibboleth disco feed URL blank. "
                    + "Please set in config: "
                    + ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                    .getConfigKey());
            return new JSONArray();
        }
        // Opens a plain URL connection with the default settings and decodes the body as UTF-8.
        URL url = new URL(ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL
                .getValue(getController()));
        URLConnection connection = url.openConnection();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                connection.getInputStream(), Convert.UTF8.toString()))) {

            // Lines are joined without separators; this is harmless for JSON, since line breaks
            // there are only whitespace.
            String str = in.readLine();
            StringBuilder builder = new StringBuilder();
            while (str != null) {
                builder.append(str);
                str = in.readLine();
            }
            // A body that is not a JSON array throws JSONException to the caller. The
            // try-with-resources closes the reader either way.
            return new JSONArray(builder.toString());
        }
    }

    @Override
    public String toString() {
        // Shows the login redirect URL so log lines identify which SP endpoint this authenticator
        // uses.
        return "Shibboleth(SP=" + getLoginRedirectUrl() + ")";
    }

}
