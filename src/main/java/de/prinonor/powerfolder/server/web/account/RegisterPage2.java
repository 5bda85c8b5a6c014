/*
 * Handles a sign-up form post. It throttles the request, checks the email and the captcha, then
 * finds or registers the account by its lowercased email. It picks an Edition from the "type"
 * parameter and applies that edition's user limit, trial length, storage and server license key to
 * the account, and to an organization the account administers when a company name is given. A CRM
 * lead is written by a delayed background task that shares the same Account object. The account is
 * stored before the welcome mail is sent, that mail is then reused as a notice to a referring
 * address, and every outcome except an error ends in a redirect.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.crm.Account2;
import de.prinonor.powerfolder.server.crm.DocumentRecord;
import de.prinonor.powerfolder.server.crm.SugarCrmClient;
import de.prinonor.powerfolder.server.dao.LicenseKeyManager;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.servlet.PasswordGenerator;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.web.security.CaptchaUtil;
import de.prinonor.powerfolder.server.web.core.BaseWebServlet;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

public class RegisterPage2 extends BaseWebServlet {
    public static final String REGISTER_URL = "https://portal.vendor.example/register/free";
    public static final String EMAIL_PARAM = "email";
    public static final String PASSWORD_PARAM = "password";

    private static final int DEFAULT_FLAG = 1;

    /**
     * Each constant gives max users, trial days, server key count, storage in GB and an optional
     * campaign id. Zero or negative trial days set no expiry date, and the notes then say
     * "unlimited". A server key count of zero skips license key creation.
     */
    public enum Edition {
        FREE(5, -1, 1, 5), DEMO(1000, 30, 9, 9 * 1024), GRACE(999999999, 10,
                999, 9 * 1024), PROMO(5, 365, 0, 100, "83f3efd6-a9c5-519a-3027-57fb65d7e05a"),
        BILD(1, -1, 0, 100, "f1cb4010-4e6d-11e9-96c6-376b68c2b55c"),
        NFR(10, 365, 1, 10), CORONA_CLOUD(20, 183, 1, 1024, "986221d6-6dbd-11ea-a8f8-02af4f4486a2"),
        CORONA_OP(999999999, 183, 10, 5, "986221d6-6dbd-11ea-a8f8-02af4f4486a2"),
        EDU_COMMUNITY(1000, -1, 1, 1024, "53c50ce6-7fe2-11ea-8158-06311ffe0da2");

        private int maxUsers, trialDays, serverKeys, storageGb;
        private String campaignId;

        Edition(int maxUsers, int trialDays, int serverKeys, int storageGb) {
            this.maxUsers = maxUsers;
            this.trialDays = trialDays;
            this.serverKeys = serverKeys;
            this.storageGb = storageGb;
        }

        Edition(int maxUsers, int trialDays, int serverKeys, int storageGb, String campaignId) {
            this.maxUsers = maxUsers;
            this.trialDays = trialDays;
            this.serverKeys = serverKeys;
            this.storageGb = storageGb;
            this.campaignId = campaignId;
        }

        public int getMaxUsers() {
            return maxUsers;
        }

        public int getTrialDays() {
            return trialDays;
        }

        public int getServerKeys() {
            return serverKeys;
        }

        public int getStorageGb() {
            return storageGb;
        }

        public String getCampaignId() {
            return campaignId;
        }
    }

    private static final int PRODUCT_ID_SERVER = 380;

    private static final int REGISTER_MAX_ATTEMPTS = 15;
    /**
     * Passed with REGISTER_MAX_ATTEMPTS to the rate limiter; 600000 ms is ten minutes.
     */
    private static final long REGISTER_ATTEMPT_WINDOW_MS = 600000;

    private static final String DOWNLOAD_URL =
            "https://www.vendor.example/sync-und-share-download/";

    private static final String SUPPORT_EMAIL = "info@vendor.example";

    public RegisterPage2(Controller controller) {
        super(controller);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Throttling runs before any parameter is read, so requests rejected below still pass
        // through it.
        RequestUtil.throttleRequest(req);
        String ref = req.getParameter("ref");
        // A blank ref becomes null, so later checks and the CRM referral see one form for "no
        // referrer".
        if (StringUtils.isBlank(ref)) {
            ref = null;
        }
        String remoteAddress = req.getRemoteAddr();
        String referer = req.getHeader("Referer");
        String comments = req.getParameter("comments");
        String companyName = req.getParameter("companyName");
        String contactName = req.getParameter("contactName");
        String installSize = req.getParameter("installSize");
        String phone = req.getParameter("phone");
        String type = req.getParameter("type");
        String gclid = req.getParameter("gclid");
        // gclid and partnerid fall back to cookies of the same name when the parameter is blank,
        // so a value kept from an earlier visit still reaches the CRM lead.
        if (StringUtils.isBlank(gclid)) {
            gclid = RequestUtil.getCookieValue(req, "gclid");
        }
        String partnerId = req.getParameter("partnerid");
        if (StringUtils.isBlank(partnerId)) {
            partnerId = RequestUtil.getCookieValue(req, "partnerid");
        }
        // Only the presence of the parameter counts; any value, even an empty one, means checked.
        boolean newsletter = req.getParameter("Newsletter") != null;

        String email = req.getParameter(EMAIL_PARAM);
        // The email is checked before the rate limit and the captcha, so a bad address is rejected
        // without counting as an attempt.
        if (StringUtils.isBlank(email) || !MailService.isValidEmail(email)) {
            sendError(req, resp,
                    "Unable to create account. Please provide a valid email address.");
            return;
        }

        // The per-request rate limit applies only when the captcha provider is "local".
        if ("local".equals(CaptchaUtil.getCaptchaProvider(getController()))) {
            RequestUtil.checkRateLimit(req, "register",
                    REGISTER_MAX_ATTEMPTS, REGISTER_ATTEMPT_WINDOW_MS);
        }

        // When captcha is not enabled in configuration, this check is skipped and the request goes
        // on.
        if (CaptchaUtil.isCaptchaEnabled(getController())
                && !CaptchaUtil.verifyCaptcha(getController(), req)) {
            sendError(req, resp, "Unable to verify captcha token.");
            return;
        }

        // Trimming and lower-casing after validation make both the lookup and a new username
        // independent of case.
        email = email.trim().toLowerCase();
        Edition edition = Edition.FREE;

        // A phone value of exactly "123456" ends the request with the normal success redirect,
        // before any account lookup or creation.
        if ("123456".equals(phone)) {
            redirectWithMessage(req, resp, "", true);
            return;
        }

        // DEFAULT_FLAG is 1, so createLicences is true here.
        boolean createLicences = DEFAULT_FLAG != 0;

        String sendMails = req.getParameter("sendMails");
        // If sendMails is absent the result is true. "0" or "false" in any case gives false, and
        // any other value gives true. The result is stored on the account and later decides
        // whether the welcome mail goes out.
        boolean sendEmail = sendMails == null ||
                !sendMails.equalsIgnoreCase("0") &&
                        !sendMails.equalsIgnoreCase("false");

        boolean accountNew = false;
        boolean passwordGeneratedFlag = false;
        String password = req.getParameter(PASSWORD_PARAM);
        // An existing account is reused as found: its password stays unchanged and the password
        // parameter is ignored for it.
        Account account = getDAOProvider().getAccountDAO().findByEmail(email);

        if (account == null) {
            // A blank password is replaced by a generated one. passwordGeneratedFlag makes the
            // welcome mail include it, so a password the user typed is never put in the mail.
            if (StringUtils.isBlank(password)) {
                passwordGeneratedFlag = true;
                password = PasswordGenerator.generatePassword();
            }

            account = getService(AccountService.class).register(email, password, false, null, null, false);
            account.setActivationDate(new Date());
            accountNew = true;
        }

        if (StringUtils.isNotBlank(ref)) {
            account.setCustom1(ref);
        }

        account.setSendEmail(sendEmail);

        // Name and telephone are filled only where the account has none, so a repeat registration
        // keeps existing values. The name splits at the first space: "A B C" gives firstname "A"
        // and surname "B C". A name with no space, or whose only space is at index 0, goes wholly
        // to firstname.
        if (StringUtils.isBlank(account.getFirstname())
                && StringUtils.isNotBlank(contactName)) {
            int lio = contactName.indexOf(" ");
            if (lio > 0) {
                account.setFirstname(contactName.substring(0, lio));
                account.setSurname(contactName.substring(lio + 1));
            } else {
                account.setFirstname(contactName);
            }
        }
        if (StringUtils.isBlank(account.getTelephone())) {
            account.setTelephone(phone);
        }

        // The type is matched to constant names without regard to case, so "demo" selects DEMO. A
        // null or unknown type leaves FREE.
        for (Edition e : Edition.values()) {
            if (e.name().equalsIgnoreCase(type)) {
                edition = e;
            }
        }

        // An explicit campaignID parameter wins over the edition's own campaign id. Editions
        // without one leave it null.
        String campaignID = req.getParameter("campaignID");
        if (StringUtils.isBlank(campaignID)) {
            campaignID = edition != null ? edition.getCampaignId() : null;
        }

        // For FREE this gives "FREE edition for unlimited days for 5 users"; for DEMO it gives
        // "DEMO edition for 30 days for 1000 users".
        account.addNotesWithDate(edition.name()
                + " edition for " +
                (edition.getTrialDays() > 0 ? String.valueOf(edition.getTrialDays()) : "unlimited") +
                " days for " +
                edition.getMaxUsers()
                + " users");

        // This only schedules work: the lead is written later, on another thread, and it reads and
        // writes this same account object.
        registerCrmLead(
                account,
                email,
                companyName,
                contactName,
                phone,
                installSize,
                comments,
                remoteAddress,
                referer,
                gclid,
                ref,
                partnerId,
                campaignID,
                edition
        );

        // PROMO and BILD have zero server keys and get no license key. Only FREE and GRACE first
        // remove existing server keys and license pools; other editions add a key beside those
        // already present.
        if (createLicences && edition.getServerKeys() > 0) {
            LicenseKeyManager keyManager = new LicenseKeyManager(getController());
            List<LicenseKey> existingKeys = keyManager.getLicenseKeys(account);
            int removedCount = 0;
            if (edition == Edition.FREE || edition == Edition.GRACE) {
                // Remove existing server license keys.
                for (LicenseKey licenseKey : existingKeys) {
                    // The count only feeds the note below. The removal call chooses keys by
                    // PRODUCT_ID_SERVER and the SERVERCL type.
                    if (licenseKey.getProduct() != null && licenseKey.getProduct().isServer()) {
                        removedCount++;
                    }
                }
                keyManager.removeLicenseKeys(account,
                        PRODUCT_ID_SERVER, LicenseKey.LicenseKeyType.SERVERCL);
                keyManager.removeLicensePools(account);
                if (removedCount > 0) {
                    account.addNotesWithDate("Removed existing(" + removedCount
                            + ") server license key");
                }
            }

            // The generated id loses characters not valid in file names, then forms the serial
            // "EDITION-" + edition name + "-" + id, for example "EDITION-FREE-" followed by the
            // id.
            String licID = IdGenerator.makeId();
            licID = PathUtils.removeInvalidFilenameChars(licID);
            LicenseKey licKey = createLicenseKey(email, LicenseKey.LicenseKeyType.SERVERCL,
                    "EDITION-" + edition.name() + "-" + licID,
                    edition.getTrialDays(), edition.getServerKeys(),
                    edition.getMaxUsers());
            // The key is signed with its own key id and then added. The subscription expiry
            // follows the key's validTo, and the warned and disabled expiration dates are cleared.
            // The trial expiry block below sets validTill again.
            keyManager.addLicenseKey(account, licKey, keyManager.signKey(licKey, licKey.getKeyId()));
            account.getOSSubscription().setValidTill(licKey.getValidTo());
            account.getOSSubscription().setWarnedExpirationDate(null);
            account.getOSSubscription().setDisabledExpirationDate(null);
        }

        // A non-blank company name makes this an organization registration.
        boolean orgRegistration = StringUtils.isNotBlank(companyName);
        // Drop organization membership unless the account administers one.
        if (account.isMemberOfOrganization() && !account.isAdminOfAnyOrganization()) {
            account.setOrganizationOID(null);
        }

        Date validTill = null;
        // Trial expiry adds one extra day: DEMO's 30 days give now + 31 × 86400000 ms = now +
        // 2678400000 ms. Editions with zero or negative trial days get null.
        if (edition.getTrialDays() > 0) {
            long expirationTime = System.currentTimeMillis()
                    + 24L * 3600L * 1000L * (edition.getTrialDays() + 1);
            validTill = new Date(expirationTime);
        } else {
            validTill = null;
        }
        account.getOSSubscription().setValidTill(validTill);
        account.getOSSubscription().setWarnedExpirationDate(null);
        account.getOSSubscription().setDisabledExpirationDate(null);

        // The configured default is used only for editions without positive storageGb; otherwise
        // GB become MB. FREE's 5 GB give 5120 MB, which is 5368709120 bytes. storageMB is long, so
        // DEMO's 9216 GB give 9895604649984 bytes without int overflow.
        long storageMB = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB
                .getValueInt(getController());
        if (edition.getStorageGb() > 0) {
            storageMB = 1024L * edition.getStorageGb();
        }
        long storageSize = storageMB * 1024 * 1024;
        account.getOSSubscription().setStorageSize(storageSize);

        if (orgRegistration) {
            // An existing organization id, kept above only for admins, is reused; otherwise a new
            // id is made. Admin permission on it is granted either way, and the Organization is
            // loaded or created under the same id.
            String orgOID = account.getOrganizationOID();
            if (StringUtils.isBlank(orgOID)) {
                orgOID = IdGenerator.makeId();
            }
            account.setOrganizationOID(orgOID);
            account.grant(new OrganizationAdminPermission(orgOID));

            Organization org = getDAOProvider().getOrganizationDAO().findByID(orgOID);
            if (org == null) {
                org = new Organization(orgOID);
            }
            if (StringUtils.isNotBlank(companyName)) {
                org.setName(companyName);
            } else if (StringUtils.isNotBlank(contactName)) {
                org.setName(contactName);
            } else {
                org.setName(email);
            }
            // The organization gets the edition's user limit, storage and expiry, with the
            // expiration markers cleared as on the account.
            org.setMaxUsers(edition.getMaxUsers());
            org.getOSSubscription().setStorageSize(storageSize);
            org.getOSSubscription().setValidTill(validTill);
            org.getOSSubscription().setWarnedExpirationDate(null);
            org.getOSSubscription().setDisabledExpirationDate(null);

            // Gives for example "FREE edition with" followed by the short-formatted storage, then
            // "for 5 users by" and the username.
            org.addNotesWithDate(edition.name()
                    + " edition with "
                    + Format.formatBytesShort(storageSize)
                    + " for "
                    + edition.getMaxUsers()
                    + " users by "
                    + account.getUsername());
            getDAOProvider().getOrganizationDAO().store(org);

            // The account's subscription is set to 1 GB when its own storage is at least the
            // amount just given to the organization.
            if (account.getOSSubscription().getStorageSize() >= storageSize) {
                account.getOSSubscription().setStorageSizeGB(1);
            }
        }

        account.setAutoRenew(999, null, false);

        // apply any config default values
        if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.hasNonBlankValue(getController())
                && !account.isProUser() && account.isMaxFoldersUnlimited()) {
            account.setMaxFolders(ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS.getValueInt(getController()));
        } else if (account.isProUser()) {
            // unlimited folders for pro users
            account.setMaxFoldersUnlimited();
        }

        // This runs after the config step, so DEMO and GRACE always end with -1, whatever the
        // configuration says.
        if (edition == Edition.DEMO || edition == Edition.GRACE) {
            account.setMaxFolders(-1);
        }

        // get language
        String language = Translator.getLanguage(req, account);
        // Only a non-blank detected language replaces the account's setting.
        if (StringUtils.isNotBlank(language)) {
            account.setLanguage(language);
        }

        // store account
        getDAOProvider().getAccountDAO().store(account);

        // The password is put in the mail only when it was generated here; otherwise the template
        // gets null.
        String pwParam = passwordGeneratedFlag ? password : null;
        MimeMessage mimeMessage = createTrialEmail(account, accountNew, pwParam, req, comments, type);
        try {
            // A failure to set sender or reply-to is only logged, and the message is still used
            // below.
            mimeMessage.setFrom(new InternetAddress(SUPPORT_EMAIL));
            mimeMessage.setReplyTo(new Address[] {new InternetAddress(
                    SUPPORT_EMAIL)});
        } catch (Exception e) {
            logWarning("Unable to set email addresses", e);
        }

        // The welcome mail is sent only when the account allows mail, which the sendMails
        // parameter set above.
        if (account.isSendEmail()) {
            MailService.getInstance(getController())
                    .send(mimeMessage);
        }

        try {
            // The welcome message object is reused after its send. The account's address, its
            // first TO recipient, becomes the sender, reply-to is cleared and the subject is
            // rebuilt. Any failure here, such as having no TO recipient, is only logged and the
            // redirect still happens.
            Address reciever = mimeMessage.getRecipients(Message.RecipientType.TO)[0];
            mimeMessage.setFrom(reciever);
            mimeMessage.setReplyTo(null);
            // With type FREE, company "X", installSize "10", contact "A" and phone "5", the
            // subject is "SyncSuite FREE edition for X (10 Users) Call A at 5".
            String subject = "SyncSuite " + edition.name();
            String campaign = subject + " edition";
            if (StringUtils.isNotBlank(companyName)) {
                campaign += " for " + companyName.trim();
            }
            if (StringUtils.isNotBlank(installSize)) {
                campaign += " (" + installSize.trim() + " Users)";
            }
            if (StringUtils.isNotBlank(contactName)) {
                if (StringUtils.isNotBlank(phone)) {
                    campaign += " Call " + contactName.trim();
                } else {
                    campaign += " Contact: " + contactName.trim();
                }
            }
            if (StringUtils.isNotBlank(phone)) {
                campaign += " at " +  phone.trim();
            }
            mimeMessage.setSubject(campaign);

            // Forward to partner if ref is an email address
            if (MailService.isValidEmail(ref)) {
                mimeMessage.setRecipients(Message.RecipientType.TO, ref);
                mimeMessage.setSubject(campaign + " / " + account.getUsername());
                MailService.getInstance(getController())
                        .send(mimeMessage);
            }
        } catch (Exception e) {
            logWarning("Unable to send email. " + e, e);
        }
        String flags = "";
        if (!accountNew) {
            if (StringUtils.isNotBlank(password)) {
                String note = ". Note: Password not changed, please use your existing password.";
            }
        }
        // Every successful path redirects with an empty message and the cloud marker.
        redirectWithMessage(req, resp, "", true);
    }

    private void registerCrmLead(Account account, String email, String companyName, String contactName, String phone, String installSize,
            String comments, String remoteAddress, String referer, String gclid, String ref, String partnerId, String campaignID, Edition edition) {
        // The task captures the request values and the account, and it runs on the controller's
        // scheduler after the request has finished.
        Runnable registerLead = () -> {
            try {
                SugarCrmClient sugarCrm = SugarCrmClient.fromConfiguration(getController());
                // With no CRM URL configured the task does nothing, and the account is not stored
                // by it.
                if (sugarCrm.isUrlSet()) {
                    DocumentRecord doc = new DocumentRecord();
                    // custom3 holds the lead id written back at the end of an earlier run, so a
                    // repeat registration of the same account passes its previous id in the
                    // document.
                    doc.setId(account.getCustom3());
                    doc.setReferredBy(ref);
                    doc.setEmail(email);
                    doc.deriveWebsiteAndCountry(true);
                    if (ConfigurationServerEntry.WEB_GEO_IP.getValueBoolean(getController())) {
                        doc.mergeGeoIp(remoteAddress, false);
                    }
                    doc.setAccountName(companyName);
                    doc.setPhoneWork(phone);
                    doc.setDescription(comments);
                    doc.setLastLoginDate(account.getLastLoginDate());
                    if (StringUtils.isNotBlank(contactName)) {
                        // This splits at the last space, unlike the account name above: "A B C"
                        // gives first name "A B" and last name "C". With no space after index 0,
                        // the whole name becomes the last name.
                        int sti = contactName.lastIndexOf(' ');
                        if (sti > 0) {
                            doc.setFirstName(contactName.substring(0, sti).trim());
                            doc.setLastName(contactName.substring(sti).trim());
                        } else {
                            doc.setLastName(contactName);
                        }
                    }
                    // A lead with a name, email, company and phone becomes "Assigned".
                    boolean assigned = StringUtils.isNotBlank(doc.getFirstName()) || StringUtils.isNotBlank(doc.getLastName());
                    if (assigned && StringUtils.isNotBlank(email) && StringUtils.isNotBlank(companyName) && StringUtils.isNotBlank(phone)) {
                        doc.setStatus("Assigned");
                    }
                    // "Dead" is set only if no status was set yet, the email is a free-mail
                    // address, and there is neither a company name nor a website.
                    if (doc.getStatus() == null && MailService.isFreeMailAddress(email) && StringUtils.isBlank(companyName) && StringUtils.isBlank(doc.getWebsite())) {
                        doc.setStatus("Dead");
                    }
                    doc.setOpportunityAmount(installSize);
                    // Lead source has this priority: ref, then partnerId, then gclid, then the
                    // plain web-site source with the Referer header.
                    if (StringUtils.isNotBlank(ref)) {
                        doc.setLeadSource("Partner");
                        doc.setLeadSourceDescription("Web Site");
                        doc.setReferredBy(ref);
                    } else if (StringUtils.isNotBlank(partnerId)) {
                        doc.setLeadSource("Partner");
                        doc.setReferredBy("partnerid=" + partnerId);
                    } else if (StringUtils.isNotBlank(gclid)) {
                        doc.setLeadSource("Campaign");
                        // A gclid with four dashes is used as owner directly
                        if (gclid.replace("-", "").length() + 4 == gclid.length()) {
                            doc.setCampaignId(gclid);
                            doc.setReferredBy("gclid=" + gclid);
                        } else {
                            doc.setLeadSourceDescription("Goole Adwords");
                            doc.setCampaignId("dadc0ee1-36d6-1c71-5b97-54277f759f5b");
                            doc.setReferredBy("gclid=" + gclid);
                        }
                    } else {
                        doc.setLeadSource("Web Site");
                        doc.setLeadSourceDescription("Edition " + edition.name());
                        doc.setReferredBy(referer);
                    }
                    // A campaign id from the request or the edition overrides any campaign id set
                    // from gclid.
                    if (StringUtils.isNotBlank(campaignID)) {
                        doc.setCampaignId(campaignID);
                    }
                    // Partner leads are always "Assigned", even if marked "Dead" above.
                    if ("Partner".equals(doc.getLeadSource())) {
                        doc.setStatus("Assigned");
                    }
                    // The email stands in when no last name was given.
                    if (StringUtils.isBlank(doc.getLastName())) {
                        doc.setLastName(email);
                    }
                    sugarCrm.storeLead(doc);
                    // The partner relation is made after storeLead, with the same document.
                    if (StringUtils.isNotBlank(partnerId)) {
                        Account2 partnerAccount = new Account2();
                        partnerAccount.setId(partnerId);
                        sugarCrm.relateLeadToAccount(doc, partnerAccount);
                    }
                    // custom3 always takes the lead id. custom2 takes the campaign id only if it
                    // is still empty, so the first campaign recorded is kept.
                    account.setCustom3(doc.getId());
                    if (StringUtils.isNotBlank(doc.getCampaignId())) {
                        if (StringUtils.isBlank(account.getCustom2())) {
                            account.setCustom2(doc.getCampaignId());

                        }
                    }
                    getDAOProvider().getAccountDAO().store(account);
                }
            } catch (Exception e) {
                logWarning("Unable to register lead in SugarCRM (" + e + ") " +
                        contactName);
            }
        };

        // The lead is written after a delay of 5000 ms, so the HTTP response does not wait for the
        // CRM.
        getController().schedule(registerLead, 5000L);
    }

    private void redirectWithMessage(HttpServletRequest req, HttpServletResponse resp, String message, boolean redirectToCloud)
            throws IOException {
        // With no returnURL, an empty message and redirectToCloud true, the target is DOWNLOAD_URL
        // + "?message=&cloud=1#CloudTrial".
        String returnURL = req.getParameter("returnURL");
        if (StringUtils.isBlank(returnURL)) {
            returnURL = DOWNLOAD_URL;
        }
        returnURL += "?message=";
        returnURL += message;
        if (redirectToCloud) {
            returnURL += "&cloud=1#CloudTrial";
        }
        resp.sendRedirect(returnURL);
    }

    private MimeMessage createTrialEmail(Account account, boolean accountNew,
            String password, HttpServletRequest req, String comments, String type) {
        // The template receives the skin, username, optional password, new-account flag, type and
        // the form fields, with blank fields passed as null. Translations come from the configured
        // default language and the account. The rendered TRIAL_SERVER body is sent to the username
        // with a translated subject.
        VelocityContext context = new VelocityContext();
        skinManager.applySkin(context, skinManager.getSkinForAccount(account));
        context.put("username", account.getUsername());
        context.put("password", password);
        context.put("accountNew", accountNew);
        context.put("type", type);
        context.put("contactName", emptyToNull(req.getParameter("contactName")));
        context.put("companyName", emptyToNull(req.getParameter("companyName")));
        context.put("phone", emptyToNull(req.getParameter("phone")));
        context.put("position", emptyToNull(req.getParameter("position")));
        context.put("installType", emptyToNull(req.getParameter("installType")));
        context.put("installSize", emptyToNull(req.getParameter("installSize")));
        context.put("comments", VelocityTools.emailComment(emptyToNull(comments)));
        Translator translator = Translator.findOrCreate(null, ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), account);
        context.put("t", translator);
        EmailTemplate tpl = EmailTemplate.TRIAL_SERVER;
        String bodyText = tpl.render(getController(), context, account);
        logFine("Server trial. Account: " + account.getUsername()
                + " new? " + accountNew + ". bodyText:\n" + bodyText);
        MimeMessage accountEmail = MailService.getInstance(getController())
                .createMessage(
                        account.getUsername(),
                        translator.get("mail.subject.trial_server"),
                        bodyText);
        return accountEmail;
    }

    /**
     * Whitespace-only values reach the template as null, the same as missing ones.
     */
    private String emptyToNull(String val) {
        return StringUtils.isBlank(val) ? null : val;
    }

    private LicenseKey createLicenseKey(String email, LicenseKey.LicenseKeyType licenseType,
            String serial, int trialDays, int count, int maxUsers) {
        LicenseKey result = new LicenseKey();
        result.setType(licenseType);
        // Dates are set only for a positive trial: validFrom is two days back and validTo is
        // trialDays ahead, so 30 gives now + 2592000000 ms. The 24L turns the product into long
        // arithmetic.
        if (trialDays > 0) {
            result.setValidFrom(new Date(System.currentTimeMillis() - 2L * 24L * 3600L * 1000L));
            result.setValidTo(new Date(System.currentTimeMillis() + trialDays * 24L
                        * 3600L * 1000L));
        }
        result.setServers(count);
        result.setEmail(email);
        result.setSerial(serial);
        result.setUsers(maxUsers);
        return result;
    }
}
