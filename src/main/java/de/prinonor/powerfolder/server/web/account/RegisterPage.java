/*
 * Serves the public registration form and handles its submissions: self-service sign-up,
 * completion of invited accounts and confirmation of account closure. doRequest first prefills the
 * template context from request parameters and handles invite and close tokens that arrive by
 * link. It then checks that registration is enabled, fills skin and CAPTCHA settings through
 * populateViewContext and, for POST only, hands off to handlePost. handlePost runs the anti-bot
 * checks and credential validation, then picks one of three paths depending on whether an account
 * and an invite token exist. Tokens are matched per account through findInviteToken. Slower work,
 * such as closing an account or sending a lead to the CRM client, runs asynchronously on the
 * controller's IO provider.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.OrganizationService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.accounts.ServerSecurityManager;
import de.prinonor.powerfolder.server.crm.DocumentRecord;
import de.prinonor.powerfolder.server.crm.SugarCrmClient;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.web.core.VelocityPage;
import de.prinonor.powerfolder.server.web.security.CaptchaUtil;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.server.web.settings.AuthMessagesSaver;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.UtmTrackingUtil;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration page for WebInterface (extern).
 */
public class RegisterPage extends VelocityPage {

    /**
     * Request parameter that carries an invite or close token. The same string is the context key
     * that lets the template send the invite token back on submit.
     */
    private static final String INVITE_TOKEN_PARAM = "inviteToken";

    /**
     * Form field names. Each string is both the request parameter and the Velocity context key
     * under which its escaped value is prefilled.
     */
    private static final String SURNAME_PARAM = "Surname";
    private static final String FIRSTNAME_PARAM = "Firstname";
    private static final String ORGANIZATION_PARAM = "Organization";
    private static final String PHONE_PARAM = "Phone";
    private static final String STREET_PARAM = "Street";
    private static final String POSTAL_CODE_PARAM = "PostalCode";
    private static final String LOCATION_PARAM = "Location";
    private static final String DEPARTMENT_PARAM = "Department";
    private static final String REASON_PARAM = "Reason";
    private static final String EMAIL_PARAM = "Email";

    /** JSON key for address info saved to account */
    private static final String ADDRESS_JSON_KEY = "address";

    /** Rate limit: max registration attempts per window */
    private static final int RATE_LIMIT_COUNT = 15;
    /** Rate limit: window duration in ms (10 minutes) */
    private static final long RATE_LIMIT_WINDOW_MS = 600_000L;

    public RegisterPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/register.vm";
    }

    /**
     * Every request, GET or POST, runs through here. Token links are handled before the
     * registration-enabled check, so invited users and users confirming a closure get through even
     * when open registration is switched off.
     */
    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // Throttle vor jeglicher Verarbeitung
        RequestUtil.throttleRequest(req);

        String username = null;
        Account account = null;

        username = req.getParameter(EMAIL_PARAM);
        String firstname = req.getParameter(FIRSTNAME_PARAM);
        String surname = req.getParameter(SURNAME_PARAM);
        String organization = req.getParameter(ORGANIZATION_PARAM);
        String phone = req.getParameter(PHONE_PARAM);
        String street = req.getParameter(STREET_PARAM);
        String postalCode = req.getParameter(POSTAL_CODE_PARAM);
        String location = req.getParameter(LOCATION_PARAM);
        String department = req.getParameter(DEPARTMENT_PARAM);
        String reason = req.getParameter(REASON_PARAM);

        if (StringUtils.isNotBlank(username)) {
            username = username.toLowerCase().trim();
            getContext().put("email", VelocityTools.escapeXSite(username));
            account = getDAOProvider().getAccountDAO()
                .findByEmail(username);
        }

        // Check if config is set to show name input fields
        boolean showNames = ConfigurationServerEntry.REGISTER_ACCOUNT_SHOW_NAME_FIELDS
            .getValueBoolean(getController());
        // If the form params are set, fill the field with them
        // even if config was not set to show name fields
        if (StringUtils.isNotBlank(firstname)) {
            // Values are escaped before they reach the template. A submitted value forces its
            // field visible, so a POST that ends on this page again shows what the user typed.
            getContext().put(FIRSTNAME_PARAM,
                VelocityTools.escapeXSite(firstname));
            showNames = true;
        }

        if (StringUtils.isNotBlank(surname)) {
            getContext().put(SURNAME_PARAM,
                VelocityTools.escapeXSite(surname));
            showNames = true;
        }

        getContext().put("server_register_show_name_fields", showNames);

        // Check if the config is set to show organization input field
        boolean showOrganizationField = ConfigurationServerEntry.REGISTER_ACCOUNT_SHOW_ORGANIZATION_FIELD
            .getValueBoolean(getController());

        if (StringUtils.isNotBlank(organization)) {
            getContext().put(ORGANIZATION_PARAM,
                VelocityTools.escapeXSite(organization));
            showOrganizationField = true;
        }
        getContext().put("server_register_show_organization_field",
            showOrganizationField);

        // Check if the config is set to show phone input field
        boolean showPhoneField = ConfigurationServerEntry.REGISTER_ACCOUNT_SHOW_PHONE_FIELD
            .getValueBoolean(getController());

        if (StringUtils.isNotBlank(phone)) {
            getContext().put(PHONE_PARAM,
                VelocityTools.escapeXSite(phone));
            showPhoneField = true;
        }
        getContext().put("server_register_show_phone_field",
            showPhoneField);

        // Check if the config is set to show address fields
        boolean showAddressFields = ConfigurationServerEntry.REGISTER_ACCOUNT_SHOW_ADDRESS_FIELDS
            .getValueBoolean(getController());

        // Department, street, postal code, location and reason share one visibility flag; if any
        // one of them is filled, the whole address block is shown.
        if (StringUtils.isNotBlank(department)) {
            getContext().put(DEPARTMENT_PARAM,
                VelocityTools.escapeXSite(department));
            showAddressFields = true;
        }
        if (StringUtils.isNotBlank(street)) {
            getContext().put(STREET_PARAM,
                VelocityTools.escapeXSite(street));
            showAddressFields = true;
        }
        if (StringUtils.isNotBlank(postalCode)) {
            getContext().put(POSTAL_CODE_PARAM,
                VelocityTools.escapeXSite(postalCode));
            showAddressFields = true;
        }
        if (StringUtils.isNotBlank(location)) {
            getContext().put(LOCATION_PARAM,
                VelocityTools.escapeXSite(location));
            showAddressFields = true;
        }
        if (StringUtils.isNotBlank(reason)) {
            getContext().put(REASON_PARAM,
                VelocityTools.escapeXSite(reason));
            showAddressFields = true;
        }
        getContext().put("server_register_show_address_fields",
            showAddressFields);

        // Check if this invitation token was sent along
        String token = req.getParameter(INVITE_TOKEN_PARAM);

        // The invite link is handled only when no password was submitted, that is on the first
        // visit rather than on the form POST. A POST with a password falls through to handlePost.
        if (StringUtils.isBlank(req.getParameter("Password")) && null != token
            && null != account)
        {
            // findInviteToken matches only tokens owned by this account, so a token belonging to a
            // different email is ignored here.
            Token inviteToken = findInviteToken(token, account.getOID());

            if (null != inviteToken) {
                // Account already has a password: delete the invite and
                // redirect to login
                if (StringUtils.isNotBlank(account.getPassword())) {
                    // An invited account that already has a password needs no form. It is marked
                    // activated, its token is deleted and the user is sent to login with the
                    // username filled in.
                    account.setActivationDate(new Date());
                    getDAOProvider().getAccountDAO().store(account);
                    getDAOProvider().getTokenDAO().delete(inviteToken);
                    resp.sendRedirect(
                        getURL("/login?Username=" + account.getUsername()));
                    return;
                }

                // Otherwise the form is shown with the token so the POST can return it. CAPTCHA
                // settings are set here because this path returns before populateViewContext. The
                // organization field is hidden because the invited branch of handlePost never
                // creates an organization.
                getContext().put(INVITE_TOKEN_PARAM, token);
                getContext().put("isCaptchaEnabled",
                    CaptchaUtil.isCaptchaEnabled(getController()));
                getContext().put("captchaProvider",
                    CaptchaUtil.getCaptchaProvider(getController()));
                getContext().put("captchaSiteKey",
                    CaptchaUtil.getCaptchaSiteKey(getController()));
                getContext().put("recaptchaV3",
                    CaptchaUtil.isRecaptchaV3Enabled(getController()));
                getContext().put("server_register_show_organization_field",
                    false);
                resp.setStatus(StatusCode.OK.getCode());
                return;
            }
        }

        // Check if user was redirected from account-close email link
        String closeToken = req.getParameter("closeAccountConfirmToken");

        // The close link also goes through findInviteToken, so the close token must belong to the
        // account named by the Email parameter. Federated accounts are never closed here and fall
        // through to the normal page.
        if (null != closeToken && null != account) {
            Account accountToClose = account;
            Token inviteToken = findInviteToken(closeToken, account.getOID());

            if (null != inviteToken && !account.isFederatedAccount()) {
                // The close runs on an IO thread under the system account, which is set and then
                // cleared in finally so the thread does not keep that identity after the task. The
                // request does not wait for the close to finish.
                Runnable closeTask = () -> {
                    try {
                        WebAuth.setAccount(ServerSecurityManager.ofController(
                                getController())
                                .getSystemAccount());
                        getService(AccountService.class)
                            .closeAccount(accountToClose);
                    } finally {
                        WebAuth.clearAccount();
                    }
                };

                getController().getIOProvider().startIO(closeTask);

                // The token is deleted right away, before the asynchronous close completes, so the
                // link can be used only once.
                getDAOProvider().getTokenDAO().delete(inviteToken);

                resp.sendRedirect(getURL("register?accountClosed=true"));
                return;
            }
        }

        // Check if redirected after the account was closed
        if (req.getParameter("accountClosed") != null) {
            getContext().put("accountClosed", true);
        }

        // Check if registration is enabled
        if (StringUtils.isBlank(token)
            && !ConfigurationEntry.SERVER_REGISTER_ENABLED
                .getValueBoolean(getController()))
        {
            // Without any token, a disabled registration is refused with 403 before the form is
            // filled.
            resp.sendError(StatusCode.FORBIDDEN.getCode());
            return;
        }

        populateViewContext(req);

        if ("post".equalsIgnoreCase(req.getMethod())) {
            handlePost(req, resp, username, account);
        }

        // Read last, so the template sees any status set by handlePost, for example 400 for an
        // invalid username or 406 for a password that fails the policy.
        getContext().put("statusCode", resp.getStatus());
    }

    /**
     * Populates register-specific context entries: skin, CAPTCHA, register
     * message and ToS.
     */
    private void populateViewContext(HttpServletRequest req) {
        // The skin is resolved from the request and getAccount(), and the title is taken from that
        // resolved skin.
        String currentSkin = skinManager.resolveSkin(req, getAccount());
        skinManager.applySkin(getContext(), currentSkin);
        getContext().put("title", skinManager.getSkinTitle(currentSkin));
        getContext().put("currentSkin", currentSkin);
        getContext().put("isCaptchaEnabled",
            CaptchaUtil.isCaptchaEnabled(getController()));
        getContext().put("captchaProvider",
            CaptchaUtil.getCaptchaProvider(getController()));
        getContext().put("captchaSiteKey",
            CaptchaUtil.getCaptchaSiteKey(getController()));
        getContext().put("recaptchaV3",
            CaptchaUtil.isRecaptchaV3Enabled(getController()));
        getContext().put("showPoweredBy",
            ConfigurationServerEntry.WEB_SHOW_POWERED_BY
                .getValueBoolean(getController()));

        // Admin-configurable infotext/message for the register form
        AuthMessagesSaver authMessagesSaver = new AuthMessagesSaver(
            getController());
        String registerMessage = authMessagesSaver.getMessage(
            ConfigurationServerEntry.REGISTER_MESSAGE.getConfigKey());
        // The admin message is put into the context only when it is non-null; otherwise the key
        // stays absent.
        if (registerMessage != null) {
            getContext().put("messageRegister", registerMessage);
        }

        // ToS acceptance checkbox
        boolean tosEnabled = ConfigurationServerEntry.SERVER_TOS_VERSION
            .hasNonBlankValue(getController());
        // The flag is true whenever any non-blank ToS version is configured.
        getContext().put("tosEnabled", tosEnabled);
    }

    /**
     * Checks run in a fixed order, and each failure sets its own status and returns: 412 for the
     * honeypot or CAPTCHA, 400 for the username, 406 for the password. Only after all of them pass
     * is the path chosen by account and invite token. If none of the three branches applies,
     * nothing is written and the status stays as it is.
     */
    private void handlePost(HttpServletRequest req, HttpServletResponse resp,
        String username, Account account) throws IOException
    {
        // Retrieve optional referer/campaign code
        String ref = req.getParameter("ref");

        // Honeypot: website_url field must be empty
        String honeypot = req.getParameter("website_url");
        // The honeypot field must stay empty. Any value drops the submission with 412 before the
        // rate limit, the CAPTCHA or any write.
        if (StringUtils.isNotBlank(honeypot)) {
            logInfo("Bot detected via honeypot from " + req.getRemoteAddr()
                + "\n" + RequestUtil.dumpRequest(req));
            resp.setStatus(412);
            return;
        }

        // Rate-Limit fuer Self-Service-Register (nur wenn kein externer
        // Verifizierungsdienst die Antibot-Pruefung uebernimmt)
        if ("local".equals(CaptchaUtil.getCaptchaProvider(getController()))) {
            RequestUtil.checkRateLimit(req, "register", RATE_LIMIT_COUNT,
                RATE_LIMIT_WINDOW_MS);
        }

        // Validate CAPTCHA (if enabled)
        if (CaptchaUtil.isCaptchaEnabled(getController())) {
            if (!CaptchaUtil.verifyCaptcha(getController(), req)) {
                logInfo("CAPTCHA rejected registration from "
                    + req.getRemoteAddr());
                resp.setStatus(412);
                return;
            }
        }

        // The username is the lowercased email from doRequest. It is validated before the
        // password, so a bad email reports 400 even when the password is also rejected.
        boolean validUsername = LoginUtil.isValidUsername(getController(),
            username);
        String password = req.getParameter("Password");

        boolean validPassword = StringUtils.isNotBlank(password) && LoginUtil
            .satisfiesUnixPolicy(password);

        if (!validUsername) {
            resp.setStatus(StatusCode.BAD_REQUEST.getCode());
            return;
        }
        if (!validPassword) {
            resp.setStatus(StatusCode.NOT_ACCEPTABLE.getCode());
            return;
        }

        // Check if this invitation token was sent along
        String token = req.getParameter(INVITE_TOKEN_PARAM);

        // A new registration happens only when no token was sent and neither the email lookup nor
        // the username lookup finds an account. The second lookup keeps an existing username from
        // being registered again.
        if (StringUtils.isBlank(token) && null == account
            && null == getDAOProvider().getAccountDAO()
                .findByUsername(username))
        {
            // The account's node is chosen by the cluster service from the optional RegionCode
            // parameter. A null result from register is treated as a refusal.
            account = getService(AccountService.class).register(username,
                password, false, getService(ClusterService.class)
                    .getNodeForNewAccounts(req.getParameter("RegionCode")),
                null, true);

            if (account == null) {
                String msg = "";
                // The German explanation is added to the 403 only when an allowed-domains list is
                // configured.
                if (ConfigurationServerEntry.REGISTER_ACCOUNT_DOMAINS_ALLOWED
                    .hasNonBlankValue(getController()))
                {
                    msg = "Registrierung mit dieser E-Mail Adresse nicht erlaubt.";
                }
                resp.sendError(StatusCode.FORBIDDEN.getCode(), msg);
                return;
            }

            // And add the new names
            account.setFirstname(req.getParameter(FIRSTNAME_PARAM));
            account.setSurname(req.getParameter(SURNAME_PARAM));
            account.setPasswordSalted(password);

            // Add phone to account if provided
            String phone = req.getParameter(PHONE_PARAM);
            if (StringUtils.isNotBlank(phone)) {
                account.setTelephone(phone.trim());
            }

            // Add address fields to account JSON
            storeAddressFields(account, req);

            // Store UTM tracking data (internal use)
            if (Feature.INTERNAL_USE.isEnabled()) {
                UtmTrackingUtil.storeUtmTrackingData(account, req);
            }

            // One store persists the names, password, phone, address JSON and tracking data. The
            // trial organization is created only afterwards, for the stored account.
            getDAOProvider().getAccountDAO().store(account);

            String org = req.getParameter(ORGANIZATION_PARAM);
            if (StringUtils.isNotBlank(org)) {
                getService(OrganizationService.class).createTrial(org, account);
            }

            logInfo("Registered new user: "
                + username + " from " + req.getRemoteAddr());

            // Log full request for Google Ads conversion tracking
            if (UtmTrackingUtil.isGoogleAdsConversionTrackingEnabled(
                getController()))
            {
                logInfo(RequestUtil.dumpRequest(req));
            }

            // Always redirect to success page after registration
            // The user must verify their email or wait for admin approval
            if (MailService.getInstance(getController()).requiresMailVerification(username)) {
                // User needs to verify their email first
                resp.sendRedirect(getURL("/register_check_mails"));
            } else {
                // Admin approval required - show pending approval page
                resp.sendRedirect(getURL("/register_approval_pending"));
            }
        } else if (account != null && token != null) {
            // An account plus a token means an invited user is completing sign-up. A token that
            // does not belong to this account gives 400 and changes nothing.
            Token inviteToken = findInviteToken(token, account.getOID());

            if (null == inviteToken) {
                resp.setStatus(400);
                return;
            }

            // There's already an account, so update what we already have
            account.setFirstname(req.getParameter(FIRSTNAME_PARAM));
            account.setSurname(req.getParameter(SURNAME_PARAM));
            account.setActivationDate(new Date());
            account.setPasswordSalted(password);

            // Add phone to account if provided
            String phone = req.getParameter(PHONE_PARAM);
            if (StringUtils.isNotBlank(phone)) {
                account.setTelephone(phone.trim());
            }

            // Add address fields to account JSON
            storeAddressFields(account, req);

            // Storing the account and deleting the token share one try block. If either fails, the
            // response is 409 and both the CRM call and the redirect are skipped.
            try {
                getDAOProvider().getAccountDAO().store(account);
                getDAOProvider().getTokenDAO().delete(inviteToken);
            } catch (Exception e) {
                logWarning("Unable to update invited user: " + username
                    + " (" + e + ")");
                resp.setStatus(409);
                return;
            }

            logInfo("Successfully updated invited user: " + username);

            // The CRM lead is registered only for invited users and only when a CRM client is
            // configured. It runs asynchronously, so the redirect does not wait for it.
            if (SugarCrmClient.isConfigured(getController())) {
                registerLeadInCrm(username, ref, req.getRemoteAddr(), account);
            }

            String url = getURL("/login") + "?Username="
                + account.getUsername();

            resp.sendRedirect(url);
        } else if (account != null) {
            // Check if account is WAITING (registered but pending email
            // verification or approval)
            if (account.getActivationDate() != null
                || MailService.getInstance(getController())
                    .requiresMailVerification(username))
            {
                // Check password.
                if (account.passwordMatches(password.toCharArray())) {
                    // A correct password on an account that is activated, or whose email needs
                    // mail verification, simply forwards to login with the username filled in.
                    String redirectUrl = getURL("/login?Username=" + account.getUsername());
                    resp.sendRedirect(redirectUrl);
                } else {
                    // Password doesn't match - rate-limited send mail.
                    RequestUtil.checkRateLimit(req, "pw-recover", 5, 60_000L);
                    // The recovery mail is limited twice: by the "pw-recover" rate limit of 5 per
                    // 60,000 ms, and by the per-username cooldown from ChangePasswordPage, which
                    // must be 0 for a mail to be sent. The redirect to the check-mails page
                    // follows either way, so the response is the same whether or not a mail was
                    // sent.
                    if (ChangePasswordPage.checkCooldown(username) == 0L) {
                        sendPasswordRecoveryMail(req, account);
                    } else {
                        logInfo(username
                            + ": password reset mail from register form skipped, still cooling down");
                    }
                    resp.sendRedirect(getURL("/register_check_mails"));
                }
            } else {
                // Account exists but not activated - admin approval pending
                resp.sendRedirect(getURL("/register_approval_pending"));
            }
        }
    }

    /**
     * Only the part before the first "-" is compared with the ids of the tokens owned by the given
     * account; for example "abc-def" is looked up as "abc". Input with a leading hyphen, or empty
     * input, yields a blank id and returns null without matching.
     */
    private Token findInviteToken(String inviteToken, String accountOid) {
        Collection<Token> tokens = getDAOProvider().getTokenDAO()
            .findByAccount(accountOid);

        String searchToken = inviteToken.split("-")[0];
        if (StringUtils.isBlank(searchToken)) {
            return null;
        }

        for (Token token : tokens) {
            if (searchToken.equals(token.getId())) {
                return token;
            }
        }

        return null;
    }

    /**
     * Send a password recovery mail for an existing account from the
     * register flow. Honeypot, rate limit and cooldown are checked by the
     * caller.
     * @return true if the mail was sent, false otherwise.
     */
    private boolean sendPasswordRecoveryMail(HttpServletRequest request,
            Account account) {
        // A separate context is built for the mail, using the skin for the account rather than the
        // one resolved for the request.
        VelocityContext velocityContext = new VelocityContext();
        skinManager.applySkin(velocityContext,
            skinManager.getSkinForAccount(account));

        String resetURL = ChangePasswordPage.createResetUrl(getController(),
            account);
        velocityContext.put("resetURL", resetURL);
        velocityContext.put("account", account);
        // The translator is chosen from the request, the configured default language and the
        // account. The same instance is passed to the template and supplies the subject.
        Translator t = Translator.findOrCreate(request,
            ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), account);
        velocityContext.put("t", t);
        velocityContext.put("language", account.getLanguage());
        velocityContext.put("targetName", account.getDisplayName());
        String body = EmailTemplate.PASSWORD_RECOVER
            .render(getController(), velocityContext, account);
        if (body == null) {
            return false;
        }

        // If no address can be resolved for the account, the mail goes to the default sender
        // address instead.
        String recipient = MailService.getInstance(getController()).getEmailAddress(account);
        if (recipient == null) {
            recipient = MailService.getInstance(getController()).getDefaultSender();
        }
        return MailService.getInstance(getController())
            .sendMail(recipient, t.get("mail.subject.password_recovery"), body);
    }

    /**
     * Registers the user in SugarCRM as new lead using async IO.
     */
    private void registerLeadInCrm(final String username, final String referer,
        final String remoteAddress, final Account account)
    {
        Runnable regLead = () -> {
            try {
                SugarCrmClient sugarCrm = SugarCrmClient
                    .fromConfiguration(getController());

                if (sugarCrm.isUrlSet()) {

                    DocumentRecord lead = new DocumentRecord();
                    // The lead id is read from the account's Custom3 field, and after storing it
                    // is written back there, so the account keeps the id the CRM client left on
                    // the lead.
                    lead.setId(account.getCustom3());
                    lead.setLeadSource("Registration_in_Client");
                    lead.setLeadSourceDescription("Registration in Client");
                    lead.setReferredBy(referer);
                    lead.setEmail(username);
                    // Generate names and stuff
                    lead.deriveWebsiteAndCountry(true);
                    if (ConfigurationServerEntry.WEB_GEO_IP
                        .getValueBoolean(getController()))
                    {
                        lead.mergeGeoIp(remoteAddress, false);
                    }
                    lead.setLastName(username);

                    // If email was able to parse, set New
                    if (StringUtils.isNotBlank(lead.getWebsite())) {
                        lead.setStatus("New");
                    } else {
                        lead.setStatus("Dead");
                    }

                    lead.setLastLoginDate(account.getLastLoginDate());

                    // Send the Lead to SugarCRM
                    sugarCrm.storeLead(lead);

                    // Update existing account with lead id
                    account.setCustom3(lead.getId());
                    // This runs on the IO thread after the request may already have returned, so
                    // the account is stored a second time with the lead id. Any exception,
                    // including one from the CRM client, is only logged.
                    getDAOProvider().getAccountDAO().store(account);
                }
            } catch (Exception e) {
                logWarning("Unable to register lead in SugarCRM (" + e + ") "
                    + username);
            }
        };

        getController().getIOProvider().startIO(regLead);
    }

    /**
     * Store address fields from the registration form to the account JSON
     * field. This creates or updates the 'address' object in the account's
     * JSON data.
     *
     * @param account
     *          the account to store fields into
     * @param req
     *          the HTTP request containing the address fields
     */
    private void storeAddressFields(Account account, HttpServletRequest req) {
        String department = req.getParameter(DEPARTMENT_PARAM);
        String street = req.getParameter(STREET_PARAM);
        String postalCode = req.getParameter(POSTAL_CODE_PARAM);
        String location = req.getParameter(LOCATION_PARAM);
        String reason = req.getParameter(REASON_PARAM);

        // Only store if at least one address field is filled
        if (StringUtils.isBlank(department) && StringUtils.isBlank(street)
            && StringUtils.isBlank(postalCode) && StringUtils.isBlank(location) && StringUtils
            .isBlank(reason))
        {
            return;
        }

        try {
            // Get existing JSON or create new
            JSONObject json = account.getJSONObject();

            // Get or create address object
            JSONObject address = json.optJSONObject(ADDRESS_JSON_KEY);
            // An existing address object is reused, so fields left blank keep their earlier values
            // and only filled fields are overwritten.
            if (address == null) {
                address = new JSONObject();
            }

            // Add non-empty fields
            if (StringUtils.isNotBlank(department)) {
                address.put("department", department.trim());
            }
            if (StringUtils.isNotBlank(street)) {
                address.put("street", street.trim());
            }
            if (StringUtils.isNotBlank(postalCode)) {
                address.put("postalCode", postalCode.trim());
            }
            if (StringUtils.isNotBlank(location)) {
                address.put("location", location.trim());
            }
            if (StringUtils.isNotBlank(reason)) {
                address.put("reason", reason.trim());
                // The reason is also added to the account notes with a date, untrimmed, under a
                // German label.
                account.addNotesWithDate("Registrierungsgrund: " + reason);
            }

            // Store address back to JSON
            json.put(ADDRESS_JSON_KEY, address);
            // setJSONObject is reached only when every put succeeds. A JSONException is logged and
            // does not stop the registration.
            account.setJSONObject(json);

        } catch (JSONException e) {
            logWarning("Failed to store address fields: " + e.getMessage());
        }
    }
}
