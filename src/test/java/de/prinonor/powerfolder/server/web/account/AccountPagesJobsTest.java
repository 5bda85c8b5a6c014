/*
 * Drives the account web pages end to end through the running test server: Browser objects send
 * HTTP requests as a user would, and the stored accounts, organizations and tokens are then
 * checked through the DAOs. Mail-based flows first start a TestMail capture. They then trigger a
 * mail, either through a page or directly on AccountServiceImpl, pull the wanted link out of the
 * mail HTML with link(), and follow it. Tests that change server configuration set it back to null
 * in a finally block, so later requests run without it. Where a mail or a removal may show up only
 * after the response, the test polls in short sleeps before asserting.
 */
package de.prinonor.powerfolder.server.web.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.account.AccountServiceImpl;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.LicenseKeyManager;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

/**
 * The account pages of the web interface, used through the running server as a browser does.
 */
class AccountPagesJobsTest {

    /**
     * Accepted by the password rules: registration with it succeeds, while "weak" is refused with
     * 406 below.
     */
    private static final String PASSWORD = "Pages-Secret-1";
    /**
     * Captures the value of every double-quoted href attribute; single-quoted or unquoted links
     * are not matched.
     */
    private static final Pattern LINK = Pattern.compile("href=\"([^\"]+)\"");

    private final TestServer server = TestServer.get();
    /**
     * Cast to the implementation because the tests call sendRegistrationMail and
     * requestToCloseOwnAccount on it directly, without going through a page.
     */
    private final AccountServiceImpl accounts = (AccountServiceImpl) RemoteServiceRegistry
        .getService(server.controller(), AccountService.class);

    private DAOProvider dao() {
        return DAOProvider.getInstance(server.controller());
    }

    /**
     * Rereads the account by OID, so assertions see what was stored rather than the in-memory
     * object the test changed; the result is null once the account is removed, which
     * confirmAccountClose relies on.
     */
    private Account load(Account account) {
        return dao().getAccountDAO().findByOID(account.getOID());
    }

    /**
     * Yields an empty string when there is no Location header, so the endsWith and contains checks
     * simply fail and print the empty value.
     */
    private static String location(HttpResponse<?> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    /** The link of the mail text that contains the part, as path and query on this server. */
    private static String link(String text, String part) {
        Matcher m = LINK.matcher(text);
        while (m.find()) {
            if (m.group(1).contains(part)) {
                URI uri = URI.create(m.group(1));
                return uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            }
        }
        throw new AssertionError("No link with " + part + " in " + text);
    }

    /**
     * A 302 answer to the login post counts as a successful login; the returned Browser is then
     * used for pages that need it.
     */
    private Browser loggedIn(String username) {
        Browser browser = server.browser();
        HttpResponse<String> login = browser.post("/login",
            Map.of("Username", username, "Password", PASSWORD));
        assertEquals(302, login.statusCode(), login.body());
        return browser;
    }

    /** A1: a self-registration stores the account with its details and mails the activation. */
    @Test
    void selfRegister() throws Exception {
        String email = "a1-user@mail.test";
        try (TestMail mail = TestMail.start(server)) {
            // The form must offer an Email field before the post is tried.
            HttpResponse<String> form = server.browser().get("/register");
            assertEquals(200, form.statusCode());
            assertTrue(form.body().contains("name=\"Email\""), form.body());

            // The extra fields are checked below: Firstname and Telephone on the account, Street
            // inside the account's JSON under address.street.
            HttpResponse<String> reg = server.browser().post("/register", Map.of("Email", email,
                "Password", PASSWORD, "Firstname", "Ada", "Surname", "Lovelace", "Street",
                "Main St 1", "Phone", "+49 1"));
            assertEquals(302, reg.statusCode(), reg.body());
            assertTrue(location(reg).endsWith("/register_check_mails"), location(reg));
            // The username of a self-registered account is its e-mail address.
            Account account = dao().getAccountDAO().findByUsername(email);
            assertEquals("Ada", account.getFirstname());
            assertEquals("+49 1", account.getTelephone());
            assertEquals("Main St 1",
                account.getJSONObject().getJSONObject("address").getString("street"));
            assertTrue(account.passwordMatches(PASSWORD.toCharArray()));
            // The activation mail carries a reset-token link to /changepassword.
            String text = TestMail.text(mail.awaitMail(email, 10000));
            assertNotNull(link(text, "/changepassword?resetToken="));

            // Known user with the right password: on to the login.
            HttpResponse<String> again = server.browser().post("/register",
                Map.of("Email", email, "Password", PASSWORD));
            assertEquals(302, again.statusCode());
            assertTrue(location(again).contains("/login?Username=" + email), location(again));
            // With a wrong one: a password reset mail.
            HttpResponse<String> wrong = server.browser().post("/register",
                Map.of("Email", email, "Password", "Other-Secret-9"));
            assertTrue(location(wrong).endsWith("/register_check_mails"), location(wrong));
            // Waits up to 100 × 50 ms = 5 s for the second mail. The assertion then takes the mail
            // at index 1 as the reset mail; "assword" matches both "Password" and "password" in
            // the subject.
            for (int i = 0; i < 100 && mail.mailsTo(email).size() < 2; i++) {
                Thread.sleep(50);
            }
            assertTrue(mail.mailsTo(email).get(1).getSubject().contains("assword"),
                mail.mailsTo(email).get(1).getSubject());
        }
    }

    /** A1 rules: bots, bad addresses, weak passwords, failed captchas and barred domains. */
    @Test
    void selfRegisterRefusals() {
        // A mutable copy, so the website_url field can be added and removed again while Email and
        // Password stay for the later posts.
        Map<String, String> form = new java.util.HashMap<>(
            Map.of("Email", "a1-refused@mail.test", "Password", PASSWORD));
        // A filled website_url field makes the post fail with 412 even though Email and Password
        // are valid.
        form.put("website_url", "http://spam.test");
        assertEquals(412, server.browser().post("/register", form).statusCode());
        form.remove("website_url");
        assertEquals(400, server.browser().post("/register",
            Map.of("Email", "not an address", "Password", PASSWORD)).statusCode());
        assertEquals(406, server.browser().post("/register",
            Map.of("Email", "a1-refused@mail.test", "Password", "weak")).statusCode());
        // With only other.test allowed, the mail.test address is refused with 403 first. With the
        // local captcha provider switched on, the same form, sent without any captcha answer, gets
        // 412.
        server.setConfig("register.account.domains_allowed", "other.test");
        try {
            assertEquals(403, server.browser().post("/register", form).statusCode());
            server.setConfig("server.captcha.provider", "local");
            assertEquals(412, server.browser().post("/register", form).statusCode());
        } finally {
            // Both settings are reset even when an assertion fails, so the remaining tests
            // register without a domain limit or captcha.
            server.setConfig("server.captcha.provider", null);
            server.setConfig("register.account.domains_allowed", null);
        }
        // None of the refused posts may have stored an account.
        assertNull(dao().getAccountDAO().findByUsername("a1-refused@mail.test"));
    }

    /** A2: the invitation link of the mail completes the account and leads to the login. */
    @Test
    void finishInvitedRegistration() throws Exception {
        String email = "a2-guest@mail.test";
        Account account = server.createAccount(email, PASSWORD);
        // Without activation date and password the account looks like one that was invited but not
        // yet completed, which is what the invitation mail is sent for.
        account.setActivationDate(null);
        account.setPasswordSalted((String) null);
        dao().getAccountDAO().store(account);
        try (TestMail mail = TestMail.start(server)) {
            // The invitation mail is sent directly through the service, bypassing any folder
            // invite.
            accounts.sendRegistrationMail(account, false, true);
            String invite = link(TestMail.text(mail.awaitMail(email, 5000)), "inviteToken=");
            Browser browser = server.browser();
            HttpResponse<String> form = browser.get(invite);
            assertEquals(200, form.statusCode(), form.body());
            assertTrue(form.body().contains("name=\"inviteToken\""), form.body());

            String token = URI.create("http://x" + invite).getQuery().replaceAll(".*inviteToken=", "");
            HttpResponse<String> done = browser.post("/register", Map.of("Email", email,
                "inviteToken", token, "Password", PASSWORD, "Firstname", "Grace",
                "Surname", "Hopper"));
            assertEquals(302, done.statusCode(), done.body());
            assertTrue(location(done).contains("/login?Username=" + email), location(done));
            Account stored = load(account);
            assertNotNull(stored.getActivationDate());
            assertEquals("Grace", stored.getFirstname());
            assertTrue(stored.passwordMatches(PASSWORD.toCharArray()));
            // The part of the token before the first dash is looked up as the token ID; null means
            // the token was removed once used.
            assertNull(dao().getTokenDAO().findByID(token.split("-")[0]));
            // The link is used up.
            assertEquals(400, browser.post("/register", Map.of("Email", email, "inviteToken",
                token, "Password", PASSWORD)).statusCode());
        }
    }

    /** A2 rule: an invitation that cannot be stored is refused and stays usable. */
    @Test
    void invitedRegistrationRefusedWhenNotStored() throws Exception {
        String email = "a2-full@mail.test";
        Organization org = new Organization(IdGenerator.makeId());
        org.setName("A2 Full Org");
        // Unlimited storage keeps storage from being the reason for the refusal; only the user
        // limit set below should trigger it.
        org.getOSSubscription().setStorageSizeUnlimited();
        dao().getOrganizationDAO().store(org);
        Account member = server.createAccount("a2-member@mail.test", PASSWORD);
        member.setOrganizationOID(org.getOID());
        dao().getAccountDAO().store(member);
        Account account = server.createAccount(email, PASSWORD);
        account.setActivationDate(null);
        account.setPasswordSalted((String) null);
        account.setOrganizationOID(org.getOID());
        dao().getAccountDAO().store(account);
        try (TestMail mail = TestMail.start(server)) {
            accounts.sendRegistrationMail(account, false, true);
            String invite = link(TestMail.text(mail.awaitMail(email, 5000)), "inviteToken=");
            String token = URI.create("http://x" + invite).getQuery().replaceAll(".*inviteToken=", "");
            // The limit is lowered only after the mail went out. With member already in the
            // organization, a limit of 1 leaves no room for the invitee, so completing the
            // invitation must fail.
            org.setMaxUsers(1);
            dao().getOrganizationDAO().store(org);

            HttpResponse<String> done = server.browser().post("/register", Map.of("Email", email,
                "inviteToken", token, "Password", PASSWORD));
            // The 409 must leave the account unactivated and its token stored, so the same link
            // can be used later.
            assertEquals(409, done.statusCode(), done.body());
            assertNull(load(account).getActivationDate());
            assertNotNull(dao().getTokenDAO().findByID(token.split("-")[0]));
        }
    }

    /** A1 rule: the way on to the login does not carry the password. */
    @Test
    void knownUserRedirectCarriesNoPassword() {
        server.createAccount("a1-known@mail.test", PASSWORD);
        HttpResponse<String> again = server.browser().post("/register",
            Map.of("Email", "a1-known@mail.test", "Password", PASSWORD));
        assertEquals(302, again.statusCode());
        assertTrue(location(again).contains("/login?Username=a1-known@mail.test"), location(again));
        // The password must not appear anywhere in the redirect target, query included.
        assertFalse(location(again).contains(PASSWORD), location(again));
    }

    /** A3: the link of the close-account mail closes the account. */
    @Test
    void confirmAccountClose() throws Exception {
        String email = "a3-user@mail.test";
        Account account = server.createAccount(email, PASSWORD);
        try (TestMail mail = TestMail.start(server)) {
            // requestToCloseOwnAccount acts for the account set here. The finally block clears it,
            // so no later code in this thread runs as that account.
            WebAuth.setAccount(account);
            try {
                accounts.requestToCloseOwnAccount();
            } finally {
                WebAuth.clearAccount();
            }
            String close = link(TestMail.text(mail.awaitMail(email, 5000)),
                "closeAccountConfirmToken=");
            HttpResponse<String> confirm = server.browser().get(close);
            assertEquals(302, confirm.statusCode(), confirm.body());
            assertTrue(location(confirm).endsWith("register?accountClosed=true"),
                location(confirm));
            // Polls up to 100 × 50 ms = 5 s until the account can no longer be loaded, so a
            // removal that completes after the redirect still passes.
            for (int i = 0; i < 100 && load(account) != null; i++) {
                Thread.sleep(50);
            }
            assertNull(load(account));
        }
    }

    /** A4: a server trial signup makes account, organization and (unsigned) trial key, mails. */
    @Test
    void serverTrialSignup() throws Exception {
        String email = "a4-buyer@mail.test";
        try (TestMail mail = TestMail.start(server)) {
            // The signup is sent to /register/server with lower-case field names, unlike the
            // /register form.
            HttpResponse<String> signup = server.browser().post("/register/server",
                Map.of("email", email, "password", PASSWORD, "type", "demo",
                    "companyName", "A4 Corp", "contactName", "Alan Turing",
                    "returnURL", "http://localhost/thanks"));
            assertEquals(302, signup.statusCode(), signup.body());
            // The redirect goes back to the returnURL given in the form, with a message query
            // added.
            assertTrue(location(signup).startsWith("http://localhost/thanks?message="),
                location(signup));
            Account account = dao().getAccountDAO().findByUsername(email);
            assertNotNull(account.getActivationDate());
            // The first name is expected to be the first word of contactName "Alan Turing".
            assertEquals("Alan", account.getFirstname());
            Organization org = dao().getOrganizationDAO().findByID(account.getOrganizationOID());
            assertEquals("A4 Corp", org.getName());
            assertEquals(1000, org.getMaxUsers());
            // The trial key is kept, but without a signing key it is no valid licence.
            LicenseKeyManager keys = new LicenseKeyManager(server.controller());
            // One key file is stored on the account, yet hasValidLicense reports false for it.
            assertEquals(1, account.getLicenseKeyFiles().size());
            assertFalse(keys.hasValidLicense(account));
            assertTrue(TestMail.text(mail.awaitMail(email, 5000)).contains(email));
        }
    }

    /** A5: the recovery request mails a reset link; its form sets the new password. */
    @Test
    void passwordRecovery() throws Exception {
        String email = "a5-user@mail.test";
        Account account = server.createAccount(email, PASSWORD);
        try (TestMail mail = TestMail.start(server)) {
            // The first recovery request succeeds with 200 and mails the reset link.
            HttpResponse<String> recover = server.browser()
                .get("/changepassword?action=recover&username=" + email);
            assertEquals(200, recover.statusCode(), recover.body());
            // A second request in the cooldown is refused.
            HttpResponse<String> cooling = server.browser()
                .get("/changepassword?action=recover&username=" + email);
            // An immediate second request for the same user is answered with 429.
            assertEquals(429, cooling.statusCode(), cooling.body());

            String reset = link(TestMail.text(mail.awaitMail(email, 5000)),
                "/changepassword?resetToken=");
            Browser browser = server.browser();
            HttpResponse<String> form = browser.get(reset);
            assertEquals(200, form.statusCode());
            assertTrue(form.body().contains("name=\"password_confirmation\""), form.body());
            // Takes everything after the first '=' of the raw link and decodes it, so the posted
            // field carries the token itself rather than its percent-escaped form.
            String token = java.net.URLDecoder.decode(reset.substring(reset.indexOf('=') + 1),
                "UTF-8");
            String newPassword = "Pages-New-Secret-2";
            HttpResponse<String> set = browser.post("/changepassword", Map.of("resetToken", token,
                "password", newPassword, "password_confirmation", newPassword));
            assertEquals(302, set.statusCode(), set.body());
            assertTrue(location(set).contains("passwordChanged=true"), location(set));
            assertTrue(load(account).passwordMatches(newPassword.toCharArray()));
            // After the change no token is left for the account, which is also why the same reset
            // link then answers 410.
            assertTrue(dao().getTokenDAO().findByAccount(account.getOID()).isEmpty());
            // The link is used up.
            assertEquals(410, browser.get(reset).statusCode());
        }
    }

    /** A5 rules: mismatched or weak passwords and unknown links change nothing. */
    @Test
    void passwordResetRefusals() {
        Account account = server.createAccount("a5-refused", PASSWORD);
        // The reset URL is built directly, without sending a mail. Each refused post below must
        // leave the stored password unchanged.
        String token = ChangePasswordPage.createResetUrl(server.controller(), account)
            .replaceAll(".*resetToken=", "");
        token = java.net.URLDecoder.decode(token, java.nio.charset.StandardCharsets.UTF_8);
        // Passwords that do not match give 409, a weak password gives 406, and an altered token
        // (one "x" appended) gives 410.
        assertEquals(409, server.browser().post("/changepassword", Map.of("resetToken", token,
            "password", "Pages-New-1", "password_confirmation", "Pages-New-2")).statusCode());
        assertEquals(406, server.browser().post("/changepassword", Map.of("resetToken", token,
            "password", "weak", "password_confirmation", "weak")).statusCode());
        assertEquals(410, server.browser().post("/changepassword", Map.of("resetToken",
            token + "x", "password", "Pages-New-1", "password_confirmation", "Pages-New-1"))
            .statusCode());
        // Without a token, GET /changepassword answers 400.
        assertEquals(400, server.browser().get("/changepassword").statusCode());
        assertTrue(load(account).passwordMatches(PASSWORD.toCharArray()));
    }

    /** A6: the recovery phrase turns the second factor off. */
    @Test
    void mfaRecovery() {
        Account account = server.createAccount("a6-user", PASSWORD);
        // A second-factor token and a hashed recovery phrase are stored, so the recovery page has
        // something to switch off.
        account.setTwoFactorAuthenticationToken("JBSWY3DPEHPK3PXP");
        account.setEncodedRecoveryPhrase(LoginUtil.hashPassword("apple river stone".toCharArray()));
        dao().getAccountDAO().store(account);

        HttpResponse<String> page = server.browser().get("/mfa_recover?Username=a6-user");
        assertEquals(200, page.statusCode());
        // The Username query parameter is echoed into the form's value.
        assertTrue(page.body().contains("value=\"a6-user\""), page.body());
        // A wrong phrase gives 400 and leaves the second factor in place.
        assertEquals(400, server.browser().post("/mfa_recover",
            Map.of("username", "a6-user", "recoveryPhrase", "wrong")).statusCode());
        assertTrue(load(account).hasTwoFactorAuthenticationToken());

        HttpResponse<String> ok = server.browser().post("/mfa_recover",
            Map.of("username", "a6-user", "recoveryPhrase", "apple river stone"));
        assertEquals(200, ok.statusCode(), ok.body());
        assertFalse(load(account).hasTwoFactorAuthenticationToken());
        // After a successful recovery the phrase itself no longer matches, so it cannot be used a
        // second time.
        assertFalse(load(account).recoveryPhraseMatches("apple river stone".toCharArray()));
    }

    /** A7: "check your mail", "awaiting approval" and the e-mail check result. */
    @Test
    void resultPages() {
        HttpResponse<String> check = server.browser().get("/register_check_mails");
        assertEquals(200, check.statusCode());
        assertTrue(check.body().contains("We sent you a mail"), check.body());
        HttpResponse<String> pending = server.browser().get("/register_approval_pending");
        assertEquals(200, pending.statusCode());
        assertTrue(pending.body().contains("activated by an administrator"), pending.body());

        Browser browser = server.browser();
        // This request only obtains a session cookie; the cookie is looked up below.
        browser.get("/login");
        // Without a stored verify result in the session, /verify_email redirects.
        assertEquals(302, browser.get("/verify_email").statusCode());
        // Finds the server-side session behind the JSESSIONID cookie and puts the message and
        // success flag in it, as a verify link would, so the page can be tested alone.
        String sessionId = browser.cookies().getCookieStore().getCookies().stream()
            .filter(c -> c.getName().startsWith("JSESSIONID")).findFirst().orElseThrow()
            .getValue();
        HttpSession session = WebUrls.findSession(server.controller(), sessionId);
        session.setAttribute(VerifyEmailPage.VERIFY_MESSAGE_KEY, "a7 address confirmed");
        session.setAttribute(VerifyEmailPage.VERIFY_SUCCESS_KEY, Boolean.TRUE);
        HttpResponse<String> result = browser.get("/verify_email");
        assertEquals(200, result.statusCode());
        assertTrue(result.body().contains("a7 address confirmed"), result.body());
        // On success the page links on to /myaccount.
        assertTrue(result.body().contains("href=\"/myaccount\""), result.body());
        // Shown once.
        assertEquals(302, browser.get("/verify_email").statusCode());
    }

    /** A8: the logged-in user gets the profile page. */
    @Test
    void profilePage() {
        server.createAccount("a8-user", PASSWORD);
        HttpResponse<String> page = loggedIn("a8-user").get("/profile");
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("Username: a8-user"), page.body());
        assertTrue(page.body().contains("href=\"/changepassword\""), page.body());
        // The same page fetched by a fresh Browser without login redirects.
        assertEquals(302, server.browser().get("/profile").statusCode());
    }

    /** A9: an expired user renews the default storage and time. */
    @Test
    void renewOwnSubscription() {
        Account account = server.createAccount("a9-user", PASSWORD);
        Browser browser = loggedIn("a9-user");
        account = load(account);
        account.getOSSubscription().setStorageSize(1);
        // Validity set one day (86,400,000 ms) in the past and storage to 1 make the subscription
        // expired with almost no space.
        account.getOSSubscription().setValidTill(new Date(System.currentTimeMillis() - 86400000L));
        dao().getAccountDAO().store(account);
        assertTrue(load(account).getOSSubscription().isExpired());

        // Opening /upgrade while logged in does the renewal itself.
        assertEquals(200, browser.get("/upgrade").statusCode());
        Account renewed = load(account);
        assertFalse(renewed.getOSSubscription().isExpired());
        // The renewed storage is the default 5120 MiB, 5120 × 1024 × 1024 = 5,368,709,120 bytes.
        assertEquals(5120L * 1024 * 1024, renewed.getOSSubscription().getStorageSize());
    }

    /** A10: the activation page carries the captcha. */
    @Test
    void activationPage() {
        // With the local captcha provider the activation page must contain "captcha"; the setting
        // is reset in finally.
        server.setConfig("server.captcha.provider", "local");
        try {
            HttpResponse<String> page = server.browser().get("/activation");
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("captcha"), page.body());
        } finally {
            server.setConfig("server.captcha.provider", null);
        }
    }

    /** A11: the user gets the desktop client download page. */
    @Test
    void downloadClientPage() {
        HttpResponse<String> page = server.browser().get("/download_client");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("Download the desktop client"), page.body());
    }

    /** W11: a member of a branded organization gets its layout; others get the plain file. */
    @Test
    void brandedLayout() throws Exception {
        Folder serverFolder = ServerContext.getInstance(server.controller()).getServerFolder();
        // The layout file is placed under branding/ in the server folder's local base, where
        // /branding/w11-layout.html serves it.
        Path file = serverFolder.getLocalBase().resolve("branding/w11-layout.html");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "<p>w11 plain</p>");

        Organization org = new Organization(IdGenerator.makeId());
        org.setName("W11 Org");
        org.getOSSubscription().setStorageSizeUnlimited();
        // color2 is set through reflection. The branded answer is expected to show this value as
        // its background color.
        Field color = Organization.class.getDeclaredField("color2");
        color.setAccessible(true);
        color.set(org, "#123456");
        dao().getOrganizationDAO().store(org);
        Account account = server.createAccount("w11-user", PASSWORD);
        account.setOrganizationOID(org.getOID());
        dao().getAccountDAO().store(account);

        // A request without login gets the file exactly as written.
        HttpResponse<String> plain = server.browser().get("/branding/w11-layout.html");
        assertEquals(200, plain.statusCode());
        assertEquals("<p>w11 plain</p>", plain.body());

        // The same file for a member of the organization gets the organization's color, the
        // wallpaper URL and a data-organization attribute with its OID.
        HttpResponse<String> branded = loggedIn("w11-user").get("/branding/w11-layout.html");
        assertEquals(200, branded.statusCode());
        assertTrue(branded.body().contains("background-color: #123456"), branded.body());
        assertTrue(branded.body().contains("url(\"/images/wallpaper.jpeg\")"), branded.body());
        assertTrue(branded.body().contains("data-organization=\"" + org.getOID() + "\""),
            branded.body());
    }

    /** W11: the upload page of a branded organization's folder gets its layout. */
    @Test
    void brandedLayoutForUploadPage() throws Exception {
        Folder serverFolder = ServerContext.getInstance(server.controller()).getServerFolder();
        Path file = serverFolder.getLocalBase().resolve("branding/w11-upload.html");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "<p>w11 upload</p>");
        Organization org = new Organization(IdGenerator.makeId());
        org.setName("W11 Upload Org");
        org.getOSSubscription().setStorageSizeUnlimited();
        Field color = Organization.class.getDeclaredField("color2");
        color.setAccessible(true);
        color.set(org, "#654321");
        dao().getOrganizationDAO().store(org);
        Account owner = server.createAccount("w11-owner", PASSWORD);
        owner.setOrganizationOID(org.getOID());
        dao().getAccountDAO().store(owner);
        FolderInfo folder = new FolderInfo("w11 folder", IdGenerator.makeId());
        // The folder is created as the owner, so it belongs to a member of the branded
        // organization.
        server.callAs(owner, () -> {
            RemoteServiceRegistry.getService(server.controller(), FolderService.class)
                .createFolder(folder);
            return null;
        });

        // This request carries no login; only the Referer names the upload page of the owner's
        // folder. The assertion expects the layout to use that folder's organization color.
        HttpResponse<String> branded = server.browser().get("/branding/w11-upload.html",
            "Referer", WebUrls.buildUrl(server.controller(), "/preparefilelink?folderID="
                + folder.getId() + "&embedded"));
        assertEquals(200, branded.statusCode(), branded.body());
        assertTrue(branded.body().contains("background-color: #654321"), branded.body());
    }
}
