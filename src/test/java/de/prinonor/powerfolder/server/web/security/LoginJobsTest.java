/*
 * Exercises the /login servlet and the authentication around it with real HTTP requests to the
 * shared TestServer. Each test creates its own accounts under a test-specific name prefix. Where
 * the web cannot change an account (activation, expiry, MFA, quota, federation home), the test
 * changes it directly and writes it back through the DAOs. It then checks status codes, the
 * Location header and page text. Settings changed for a test are set back to null in finally so
 * the shared server returns to its defaults. Helpers turn a JSON login into a token, URL-encode
 * values and read the pending captcha answer from the server-side session.
 */
package de.prinonor.powerfolder.server.web.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.OAuthCredentials;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.server.web.mfa.TotpUtil;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Login jobs through the running server's /login.
 */
class LoginJobsTest {

    /**
     * Shared password for every account these tests create and log in with.
     */
    private static final String PASSWORD = "Login-Secret-1";

    private final TestServer server = TestServer.get();

    /**
     * Writes the changed account back through the account DAO so the next login sees the change;
     * returns the same object.
     */
    private Account store(Account account) {
        DAOProvider.getInstance(server.controller()).getAccountDAO().store(account);
        return account;
    }

    /**
     * Empty string when there is no Location header, so the endsWith and contains checks fail with
     * a message instead of throwing.
     */
    private static String location(HttpResponse<?> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    /** L1: the login page, a form login into the files page and a JSON login of an app. */
    @Test
    void passwordLogin() {
        server.createAccount("l1-user", PASSWORD);
        Browser browser = server.browser();
        // The page must carry the Username and Password fields that the form login below posts.
        HttpResponse<String> page = browser.get("/login");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("name=\"Username\""), page.body());
        assertTrue(page.body().contains("name=\"Password\""), page.body());

        // A form login answers with a redirect to the files page; the same Browser keeps the
        // session, so /files then answers 200.
        HttpResponse<String> login = browser.post("/login",
            Map.of("Username", "l1-user", "Password", PASSWORD));
        assertEquals(302, login.statusCode(), login.body());
        assertTrue(location(login).endsWith("/files"), location(login));
        assertEquals(200, browser.get("/files").statusCode());

        // With Accept application/json, the same login answers 200 with a JSON account holding the
        // username, CSRF token and login token instead of a redirect; a fresh browser is used so
        // no session carries over.
        HttpResponse<String> json = server.browser().post("/login",
            Map.of("Username", "l1-user", "Password", PASSWORD), "Accept", "application/json");
        assertEquals(200, json.statusCode(), json.body());
        JSONObject account = new JSONObject(json.body()).getJSONObject("account");
        assertEquals("l1-user", account.getString("username"));
        assertTrue(account.getString("CSRFToken").length() > 10);
        assertTrue(account.getString("token").length() > 10);
    }

    /**
     * L1 rules: each refusal has its status and shows the login page again (IE6 and too old
     * apps are refused before); the redirect goes to originalURI, else the storage warning (only
     * with a quota), else the files.
     */
    @Test
    void passwordLoginRefusalsAndRedirects() {
        Browser browser = server.browser();
        server.createAccount("l1-rules", PASSWORD);
        // A wrong password gives 401 and shows the login form again instead of redirecting.
        HttpResponse<String> wrong = browser.post("/login",
            Map.of("Username", "l1-rules", "Password", "wrong"));
        assertEquals(401, wrong.statusCode());
        assertTrue(wrong.body().contains("name=\"Username\""), wrong.body());

        Account inactive = server.createAccount("l1-inactive", PASSWORD);
        // An account without an activation date is refused with 423.
        inactive.setActivationDate(null);
        store(inactive);
        assertEquals(423, browser.post("/login",
            Map.of("Username", "l1-inactive", "Password", PASSWORD)).statusCode());

        Account expired = server.createAccount("l1-expired", PASSWORD);
        // A disabled-expiration date of now makes the subscription count as expired at login: 402.
        expired.getOSSubscription().setDisabledExpirationDate(new Date());
        store(expired);
        assertEquals(402, browser.post("/login",
            Map.of("Username", "l1-expired", "Password", PASSWORD)).statusCode());

        Account mfa = server.createAccount("l1-mfa", PASSWORD);
        // With a TOTP secret set, the right password alone leads to a second page with a Totp
        // field rather than a redirect.
        mfa.setTwoFactorAuthenticationToken("JBSWY3DPEHPK3PXP");
        store(mfa);
        HttpResponse<String> totpStep = browser.post("/login",
            Map.of("Username", "l1-mfa", "Password", PASSWORD));
        assertEquals(200, totpStep.statusCode());
        assertTrue(totpStep.body().contains("name=\"Totp\""), totpStep.body());
        // Picks a code that differs from the current one (111111 if the current code is 000000,
        // else 000000), so the post must be refused with 400.
        String wrongCode = "000000".equals(TotpUtil.currentCode("JBSWY3DPEHPK3PXP"))
            ? "111111" : "000000";
        assertEquals(400, browser.post("/login",
            Map.of("Username", "l1-mfa", "Password", PASSWORD, "Totp", wrongCode)).statusCode());

        // An IE6 user agent is redirected to the unsupported browser page before any login
        // handling.
        HttpResponse<String> ie6 = browser.get("/login", "User-Agent",
            "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)");
        assertTrue(location(ie6).endsWith("html/unsupportedbrowser.html"), location(ie6));
        try {
            // With a minimum version of 3.0, an Android client reporting App-Version 2.9 is
            // refused with 412.
            server.setConfig("net.version.minimum", "3.0");
            assertEquals(412, browser.get("/login", "User-Agent",
                "Mozilla/5.0 (Linux; Android 13)", "App-Version", "2.9").statusCode());
        } finally {
            server.setConfig("net.version.minimum", null);
        }

        // A valid originalURI takes precedence over the default target.
        HttpResponse<String> toOriginal = server.browser().post("/login",
            Map.of("Username", "l1-rules", "Password", PASSWORD, "originalURI", "/profile"));
        assertTrue(location(toOriginal).endsWith("/profile"), location(toOriginal));

        // Used space on a folder the account owns; a storage size of 0 is no quota.
        Account owner = server.createAccount("l1-owner", PASSWORD);
        // A new folder with used storage 95 and no archived storage; the owner permission granted
        // below makes it the account's folder.
        FolderInfo folder = new FolderInfo("l1-folder", IdGenerator.makeId());
        DAOProvider dao = DAOProvider.getInstance(server.controller());
        dao.getFolderInfoDAO().store(folder);
        FolderSettings settings = new FolderSettings(folder);
        settings.setUsedStorage(95L);
        settings.setArchivedStorage(0L);
        dao.getFolderSettingsDao().store(settings);
        owner.grant(FolderPermission.get(folder, AccessMode.OWNER));
        owner.getOSSubscription().setStorageSize(0L);
        store(owner);
        HttpResponse<String> noQuota = server.browser().post("/login",
            Map.of("Username", "l1-owner", "Password", PASSWORD));
        assertTrue(location(noQuota).endsWith("/files"), location(noQuota));
        // With a storage size of 100, the used 95 triggers the storage warning redirect instead of
        // /files.
        owner.getOSSubscription().setStorageSize(100L);
        store(owner);
        HttpResponse<String> nearLimit = server.browser().post("/login",
            Map.of("Username", "l1-owner", "Password", PASSWORD));
        assertTrue(location(nearLimit).endsWith("/myaccount?storageWarning=true"),
            location(nearLimit));
    }

    /** L1: an originalURI that is no valid URI is ignored; the login redirects to the files. */
    @Test
    void passwordLoginIgnoresInvalidOriginalUri() {
        server.createAccount("l1-baduri", PASSWORD);
        // The space makes "/files?q=a b" an invalid URI, so the login falls back to /files.
        HttpResponse<String> login = server.browser().post("/login",
            Map.of("Username", "l1-baduri", "Password", PASSWORD, "originalURI", "/files?q=a b"));
        assertEquals(302, login.statusCode(), login.body());
        assertTrue(location(login).endsWith("/files"), location(login));
    }

    /**
     * URL-encodes in UTF-8 so a token can be put into a query string.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Logs in by JSON with a fresh browser and returns the login token of the account; the test
     * fails if that login does not answer 200.
     */
    private String jsonToken(String username) {
        HttpResponse<String> json = server.browser().post("/login",
            Map.of("Username", username, "Password", PASSWORD), "Accept", "application/json");
        assertEquals(200, json.statusCode(), json.body());
        return new JSONObject(json.body()).getJSONObject("account").getString("token");
    }

    /**
     * L2: "keep me logged in" sets the token cookie; the token logs in from the cookie, the Token
     * parameter and the Token header; a one-time password works once; a wrong token gets 401.
     */
    @Test
    void tokenLogin() {
        server.createAccount("l2-user", PASSWORD);
        // KeepLoggedIn true makes the response set a token cookie.
        HttpResponse<String> login = server.browser().post("/login",
            Map.of("Username", "l2-user", "Password", PASSWORD, "KeepLoggedIn", "true"));
        assertEquals(302, login.statusCode());
        // Picks the Set-Cookie header of the token cookie; if there is none, the empty string
        // makes the next assertion fail and print it.
        String cookie = login.headers().allValues("Set-Cookie").stream()
            .filter(c -> c.startsWith("token=")).findFirst().orElse("");
        assertTrue(cookie.contains("Max-Age=604800"), cookie);
        // The token is the text between "token=" and the first semicolon; the Max-Age check above
        // ensures that a semicolon follows.
        String token = cookie.substring("token=".length(), cookie.indexOf(';'));

        Browser byCookie = server.browser();
        // A fresh browser that sends only the cookie is logged in and redirected to the files.
        HttpResponse<String> cookieLogin = byCookie.get("/login", "Cookie", "token=" + token);
        assertEquals(302, cookieLogin.statusCode(), cookieLogin.body());
        assertTrue(location(cookieLogin).endsWith("/files"), location(cookieLogin));
        assertTrue(byCookie.get("/files").body().contains("Logged in as l2-user"));
        // As a query parameter the token is encoded; as a header it is sent raw.
        assertEquals(302, server.browser().get("/login?Token=" + enc(token)).statusCode());
        assertEquals(302, server.browser().get("/login", "Token", token).statusCode());
        // One extra character makes the token wrong, which gives 401.
        assertEquals(401, server.browser().get("/login", "Token", token + "0").statusCode());

        Account account = DAOProvider.getInstance(server.controller()).getAccountDAO()
            .findByUsername("l2-user");
        // The one-time password is stored on the account, so the first use logs in and the second
        // is refused with 401.
        String otp = account.generateAndSetOTP();
        store(account);
        assertEquals(302, server.browser().get("/login?Token=" + otp).statusCode());
        assertEquals(401, server.browser().get("/login?Token=" + otp).statusCode());
    }

    /**
     * L3 (login servlet side): with Shibboleth in the auth chain the SP's attributes log in;
     * /login/shibboleth/client answers JSON with the SAML values, /login/shibboleth/browser
     * redirects back to itself with a token.
     */
    @Test
    void shibbolethLoginEndpoint() {
        // Puts shib into the auth chain and maps each attribute to the name the SP sends.
        Map<String, String> settings = Map.of("server.auth.chain", "shib",
            "shibboleth.attribute.sessionid", "Shib-Session-ID",
            "shibboleth.attribute.mail", "mail",
            "shibboleth.attribute.persistentid", "persistent-id",
            "shibboleth.attribute.username", "eppn");
        // Header name and value pairs passed to get; each header name is the configured attribute
        // name with SAML in front, for example eppn is sent as SAMLeppn.
        String[] sp = {"SAMLShib-Session-ID", "_l3session", "SAMLmail", "l3-user@idp.test",
            "SAMLpersistent-id", "idp!sp!l3-user", "SAMLeppn", "l3-user@idp.test"};
        try {
            // Applies each setting; finally resets every key of the same map.
            settings.forEach(server::setConfig);
            HttpResponse<String> client = server.browser().get("/login/shibboleth/client", sp);
            assertEquals(200, client.statusCode(), client.body());
            JSONObject json = new JSONObject(client.body());
            // The client endpoint answers with the SP values in a shibboleth object, with
            // persistent-id reported as persistentID.
            assertEquals("l3-user@idp.test", json.getJSONObject("shibboleth").getString("eppn"));
            assertEquals("idp!sp!l3-user",
                json.getJSONObject("shibboleth").getString("persistentID"));

            // The browser endpoint redirects back to itself with a Token parameter.
            HttpResponse<String> browser = server.browser().get("/login/shibboleth/browser", sp);
            assertEquals(302, browser.statusCode(), browser.body());
            assertTrue(location(browser).contains("/login/shibboleth/browser?Token="),
                location(browser));
        } finally {
            settings.keySet().forEach(key -> server.setConfig(key, null));
        }
    }

    /**
     * L4 (login servlet side): with federated login on, a user whose account is homed on
     * another service of the federation is sent to that service's login; a local user logs in.
     */
    @Test
    void federatedLoginRedirect() {
        DAOProvider dao = DAOProvider.getInstance(server.controller());
        // A federation service with no id given, only its URL; it is stored so an account can
        // point to it.
        ServerInfo service = new ServerInfo(null, "http://fed.example.test");
        dao.getServerDAO().store(service);
        Account homedThere = server.createAccount("l4-user", PASSWORD);
        // Homing the account on that service is what makes its login redirect below.
        homedThere.setServer(service);
        store(homedThere);
        server.createAccount("l4-local", PASSWORD);
        try {
            server.setConfig("server.federation.enabled", "true");
            server.setConfig("server.federation.login", "true");
            HttpResponse<String> redirect = server.browser().post("/login",
                Map.of("Username", "l4-user", "Password", PASSWORD));
            assertEquals(302, redirect.statusCode());
            // The redirect is the service URL plus /login with only the username; the password is
            // not passed on.
            assertEquals("http://fed.example.test/login?Username=l4-user", location(redirect));
            HttpResponse<String> local = server.browser().post("/login",
                Map.of("Username", "l4-local", "Password", PASSWORD));
            assertTrue(location(local).endsWith("/files"), location(local));
        } finally {
            server.setConfig("server.federation.enabled", null);
            server.setConfig("server.federation.login", null);
            // The account is removed before the service it points to.
            dao.getAccountDAO().delete(homedThere);
            dao.getServerDAO().delete(service);
        }
    }

    /**
     * L5: an admin logs in as a user and goes back by the page's link with the session's CSRF
     * token (403 with a wrong one); logging in as another admin is refused with 403.
     */
    @Test
    void adminLogsInAsUserAndBack() {
        server.createAccount("l5-user", PASSWORD);
        Browser admin = server.browser();
        // The admin logs in through the form so the admin session lives in this Browser.
        assertEquals(302, admin.post("/login", Map.of("Username", TestServer.ADMIN_USERNAME,
            "Password", TestServer.ADMIN_PASSWORD)).statusCode());
        // loginAs switches the session to the user; with Accept JSON it answers 200 with that
        // account's data, including its CSRF token.
        HttpResponse<String> loginAs = admin.get("/login?loginAs=l5-user",
            "Accept", "application/json");
        assertEquals(200, loginAs.statusCode(), loginAs.body());
        JSONObject account = new JSONObject(loginAs.body()).getJSONObject("account");
        assertEquals("l5-user", account.getString("username"));
        String files = admin.get("/files").body();
        assertTrue(files.contains("Logged in as l5-user"), files);
        // The page writes the back link with &amp; as HTML escaping; the request below turns it
        // back into a plain &.
        String backLink = "/login?backToAdmin=true&amp;CSRFToken="
            + account.getString("CSRFToken");
        assertTrue(files.contains("href=\"" + backLink + "\""), files);

        // A wrong CSRF token is refused with 403 and leaves the user session in place for the real
        // back link.
        assertEquals(403, admin.get("/login?backToAdmin=true&CSRFToken=wrong").statusCode());
        HttpResponse<String> back = admin.get(backLink.replace("&amp;", "&"));
        assertEquals(302, back.statusCode(), back.body());
        // Going back lands on the admin dashboard, and the files page then shows the admin without
        // any back link.
        assertTrue(location(back).endsWith("admin/dashboard"), location(back));
        files = admin.get("/files").body();
        assertTrue(files.contains("Logged in as " + TestServer.ADMIN_USERNAME), files);
        assertFalse(files.contains("backToAdmin"), files);

        // A second admin account: loginAs onto another admin is refused with 403 and the session
        // stays the first admin's.
        Account otherAdmin = server.createAccount("l5-admin", PASSWORD);
        otherAdmin.grant(AdminPermission.INSTANCE);
        store(otherAdmin);
        assertEquals(403, admin.get("/login?loginAs=l5-admin").statusCode());
        assertTrue(admin.get("/files").body().contains("Logged in as "
            + TestServer.ADMIN_USERNAME));
    }

    /**
     * L8: a page is opened with Basic auth, the Token header, a Bearer token, the PasswordOBF
     * header or the session; without (or with wrong) credentials it redirects to the login.
     */
    @Test
    void everyRequestAuthenticated() {
        server.createAccount("l8-user", PASSWORD);
        String loggedIn = "Logged in as l8-user";
        // Without credentials the files page redirects to the login with the page as originalURI,
        // accepted encoded or unencoded.
        HttpResponse<String> anonymous = server.browser().get("/files");
        assertEquals(302, anonymous.statusCode());
        assertTrue(location(anonymous).contains("/login?originalURI=%2Ffiles")
            || location(anonymous).contains("/login?originalURI=/files"), location(anonymous));

        // Basic auth from user:password in Base64: the right pair opens the page, while a wrong
        // one redirects like an anonymous request.
        String basic = "Basic " + Base64.getEncoder().encodeToString(
            ("l8-user:" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        assertTrue(server.browser().get("/files", "Authorization", basic).body()
            .contains(loggedIn));
        String wrongBasic = "Basic " + Base64.getEncoder().encodeToString(
            "l8-user:wrong".getBytes(StandardCharsets.UTF_8));
        assertEquals(302, server.browser().get("/files", "Authorization", wrongBasic)
            .statusCode());

        // The token from a JSON login works both in the Token header and as a Bearer token.
        String token = jsonToken("l8-user");
        assertTrue(server.browser().get("/files", "Token", token).body().contains(loggedIn));
        assertTrue(server.browser().get("/files", "Authorization", "Bearer " + token).body()
            .contains(loggedIn));
        // A failed Basic auth is no token: the token in the PasswordOBF header still counts.
        assertTrue(server.browser().get("/files", "Authorization", wrongBasic,
            "PasswordOBF", token).body().contains(loggedIn));

        // Session route: a form login in the same Browser, whose cookies then authenticate /files.
        Browser session = server.browser();
        session.post("/login", Map.of("Username", "l8-user", "Password", PASSWORD));
        assertTrue(session.get("/files").body().contains(loggedIn));
    }

    /**
     * L10: with the local provider the login form shows the image (a PNG from /captcha); a
     * wrong answer refuses the login with 412, the right one (checked once) lets it pass.
     */
    @Test
    void localCaptchaOnLogin() throws Exception {
        server.createAccount("l10-user", PASSWORD);
        // Base credentials; each attempt copies them into a HashMap to add the captcha answer,
        // because Map.of gives an immutable map.
        Map<String, String> credentials = Map.of("Username", "l10-user", "Password", PASSWORD);
        try {
            // The local provider makes the login form ask for a captcha.
            server.setConfig("server.captcha.provider", "local");
            Browser browser = server.browser();
            assertTrue(browser.get("/login").body().contains("name=\"captcha-answer\""));
            // Fetching /captcha sets a challenge in the session and returns a PNG; by the PNG
            // signature, the second byte of the file is 'P'.
            HttpResponse<byte[]> image = browser.getBytes("/captcha");
            assertEquals(200, image.statusCode());
            assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
            assertEquals('P', image.body()[1]);

            Map<String, String> wrong = new HashMap<>(credentials);
            wrong.put("captcha-answer", "WRONG");
            // A wrong answer is refused with 412.
            assertEquals(412, browser.post("/login", wrong).statusCode());
            Map<String, String> right = new HashMap<>(credentials);
            // Each challenge is checked only once, so after the wrong attempt even this answer is
            // refused with 412.
            right.put("captcha-answer", captchaAnswer(browser).toLowerCase());
            assertEquals(412, browser.post("/login", right).statusCode(), "checked once");

            // A new image request sets a new challenge; its answer, sent lower-cased, lets the
            // login pass with a redirect.
            browser.getBytes("/captcha");
            right.put("captcha-answer", captchaAnswer(browser).toLowerCase());
            HttpResponse<String> login = browser.post("/login", right);
            assertEquals(302, login.statusCode(), login.body());
        } finally {
            server.setConfig("server.captcha.provider", null);
        }
    }

    /** The answer of the browser's pending challenge, read from its session. */
    private String captchaAnswer(Browser browser) throws Exception {
        // Takes the session cookie whose name starts with JSESSIONID; orElseThrow fails the test
        // when the browser has no session.
        String sessionId = browser.cookies().getCookieStore().getCookies().stream()
            .filter(c -> c.getName().startsWith("JSESSIONID")).findFirst().orElseThrow()
            .getValue();
        // Looks up the server-side session by that id to reach the stored challenge.
        HttpSession session = WebUrls.findSession(server.controller(), sessionId);
        Object challenge = session.getAttribute(LocalCaptcha.SESSION_ATTRIBUTE);
        // With no pending challenge, the string none is returned and sent as the answer.
        if (challenge == null) {
            return "none";
        }
        // Reads the private answer field by reflection, which ties the test to that field name in
        // the challenge class.
        Field answer = challenge.getClass().getDeclaredField("answer");
        answer.setAccessible(true);
        return (String) answer.get(challenge);
    }

    /** Log-out: /logout ends the web session and goes to the login page. */
    @Test
    void logout() {
        server.createAccount("l-out-user", PASSWORD);
        Browser browser = server.login("l-out-user", PASSWORD);
        assertEquals(200, browser.get("/files").statusCode());
        // Logout redirects to the login page, and afterwards the same browser is redirected away
        // from /files again.
        HttpResponse<String> logout = browser.get("/logout");
        assertEquals(302, logout.statusCode());
        assertTrue(location(logout).endsWith("/login"), location(logout));
        assertEquals(302, browser.get("/files").statusCode());
    }

    /**
     * L11: the consent page (503 while OAuth is off) sends an anonymous visitor to the login and,
     * logged in, back; it names the client of a valid authorization request; allow sends the
     * client a code (usable as token) and the state; decline logs out.
     */
    @Test
    void oauthConsent() {
        Browser browser = server.browser();
        // While server.oauth.enabled is unset, the consent page answers 503.
        assertEquals(503, browser.get("/oauth/allow").statusCode());
        // Registers the client with the callback URL that the request below uses as redirect_uri.
        DAOProvider.getInstance(server.controller()).getOAuthClientDAO()
            .store(new OAuthCredentials("l11-client", "hash", "http://app.example.test/cb"));
        server.createAccount("l11-user", PASSWORD);
        String request = "/oauth/allow?response_type=code&client_id=l11-client&state=s1"
            + "&redirect_uri=" + enc("http://app.example.test/cb");
        try {
            server.setConfig("server.oauth.enabled", "true");
            HttpResponse<String> toLogin = browser.get(request);
            assertEquals(302, toLogin.statusCode(), toLogin.body());
            // Drops everything up to originalURI= and decodes the rest, which must equal the
            // request exactly, query included.
            String originalURI = URLDecoder.decode(location(toLogin).replaceAll(
                ".*/login\\?originalURI=", ""), StandardCharsets.UTF_8);
            assertEquals(request, originalURI);
            // Strips scheme and host from the absolute Location so the Browser can request the
            // path.
            assertTrue(browser.get(location(toLogin).replaceAll("^http://[^/]*", "")).body()
                .contains("name=\"Password\""));
            // Logging in with that originalURI sends the browser back to the consent request.
            HttpResponse<String> back = browser.post("/login", Map.of("Username", "l11-user",
                "Password", PASSWORD, "originalURI", originalURI));
            assertTrue(location(back).endsWith(request), location(back));
            // An unknown client_id gives 401.
            assertEquals(401, browser.get(request.replace("l11-client", "unknown"))
                .statusCode());
            HttpResponse<String> page = browser.get(request);
            assertEquals(200, page.statusCode(), page.body());
            assertTrue(page.body().contains("app.example.test"), page.body());
            assertTrue(page.body().contains("action=\"/oauth/allow\""), page.body());

            // Only allow is posted; the request parameters come from the consent page that was
            // shown just before in this session.
            HttpResponse<String> allow = browser.post("/oauth/allow", Map.of("allow", "true"));
            assertEquals(302, allow.statusCode(), allow.body());
            String redirect = location(allow);
            assertTrue(redirect.startsWith("http://app.example.test/cb?"), redirect);
            assertTrue(redirect.contains("state=s1"), redirect);
            // Takes the code parameter out of the redirect and decodes it; a fresh browser then
            // logs in with it as a Token.
            String code = URLDecoder.decode(
                redirect.replaceAll(".*[?&]code=([^&]*).*", "$1"), StandardCharsets.UTF_8);
            assertTrue(server.browser().get("/files", "Token", code).body()
                .contains("Logged in as l11-user"));

            // The consent page is opened again so a pending request exists; declining it logs out,
            // so the login redirect follows and /files redirects again.
            browser.get(request);
            HttpResponse<String> decline = browser.post("/oauth/allow",
                Map.of("decline", "true"));
            assertTrue(location(decline).endsWith("/login"), location(decline));
            assertEquals(302, browser.get("/files").statusCode());
        } finally {
            server.setConfig("server.oauth.enabled", null);
        }
    }
}
