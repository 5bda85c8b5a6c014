/*
 * Drives the request pipeline of the shared TestServer through Browser. The tests cover CSP
 * headers and nonces, request profiling, the client address taken from X-Forwarded-For for the
 * rate limiter, templated pages with and without login, HTML escaping of request values, and
 * redirects back to the Referer. Config keys and the static Profiling.ENABLED flag change only
 * inside try blocks and are restored in finally, because all tests share one server and the later
 * ones rely on the defaults.
 */
package de.prinonor.powerfolder.server.web.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.Profiling;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Jobs of the web request pipeline (filters and the Velocity pages), through the running server.
 */
class WebPipelineJobsTest {

    private final TestServer server = TestServer.get();
    private final Browser browser = server.browser();

    /**
     * W5: with CSP on, every page gets the header with a fresh nonce that the page's scripts
     * carry; report-only mode uses the report-only header; /open gets 'unsafe-eval'; violation
     * reports answer 204.
     */
    @Test
    void contentSecurityPolicy() {
        try {
            // The captcha keys are set before the page is fetched so that it renders with them;
            // finally clears them along with the CSP keys.
            server.setConfig("server.captcha.provider", "recaptcha");
            server.setConfig("server.recaptcha.site_key", "site-key-1");
            server.setConfig("server.recaptcha.secret_key", "secret-key-1");
            HttpResponse<String> page = browser.get("/activation");
            assertEquals(200, page.statusCode());
            String csp = page.headers().firstValue("Content-Security-Policy").orElse("");
            // The nonce is taken from the header and must appear as a nonce attribute in the body,
            // which ties the page's scripts to this one response.
            Matcher nonce = Pattern.compile("'nonce-([^']+)'").matcher(csp);
            assertTrue(nonce.find(), csp);
            assertTrue(csp.contains("report-uri /csp-report"), csp);
            assertFalse(csp.contains("'unsafe-eval'"), csp);
            assertTrue(page.body().contains("nonce=\"" + nonce.group(1) + "\""), page.body());
            // A second request must carry a different nonce: the first nonce, taken from group(1),
            // must not appear in the new header.
            String next = browser.get("/activation").headers()
                .firstValue("Content-Security-Policy").orElse("");
            assertFalse(next.contains(nonce.group(1)), "nonce reused");

            // Only the /open path adds 'unsafe-eval'; /open/x need not exist for the header to be
            // checked.
            assertTrue(browser.get("/open/x").headers().firstValue("Content-Security-Policy")
                .orElse("").contains("'unsafe-eval'"));

            // In report-only mode the policy moves to the Report-Only header and the enforcing
            // header is gone.
            server.setConfig("web.csp.report_only", "true");
            HttpResponse<String> reportOnly = browser.get("/activation");
            assertTrue(reportOnly.headers().firstValue("Content-Security-Policy-Report-Only")
                .isPresent());
            assertFalse(reportOnly.headers().firstValue("Content-Security-Policy").isPresent());

            // report_only is still true at this point, so the check on the Report-Only header
            // shows that disabling CSP removes that header as well.
            server.setConfig("web.csp.enabled", "false");
            assertFalse(browser.get("/activation").headers()
                .firstValue("Content-Security-Policy-Report-Only").isPresent());
        } finally {
            server.setConfig("server.captcha.provider", null);
            server.setConfig("server.recaptcha.site_key", null);
            server.setConfig("server.recaptcha.secret_key", null);
            server.setConfig("web.csp.report_only", null);
            server.setConfig("web.csp.enabled", null);
        }
        // The report is posted after the config has been reset, so the endpoint answers 204 with
        // CSP at its default settings.
        String report = "{\"csp-report\":{\"document-uri\":\"http://localhost/files\","
            + "\"violated-directive\":\"script-src\",\"blocked-uri\":\"inline\"}}";
        assertEquals(204, browser.post("/csp-report", "application/csp-report", report)
            .statusCode());
    }

    /** W8: with profiling on (as PROFILING_ENABLED makes the start do), requests are timed by URI and action. */
    @Test
    void requestProfiling() throws InterruptedException {
        // Profiling.ENABLED is a static flag shared with the server in this JVM; saving and
        // restoring it keeps other tests unaffected.
        boolean before = Profiling.ENABLED;
        try {
            Profiling.ENABLED = true;
            browser.get("/activation?action=profiled");
            // The page is sent before the filter ends the entry: wait for it.
            String stats = Profiling.dumpStats();
            // Polls at most 50 times with 100 ms sleeps, about 5 s in all; the entry key is "URI:"
            // plus the path, "#" and the action parameter.
            for (int i = 0; i < 50 && !stats.contains("URI:/activation#profiled"); i++) {
                Thread.sleep(100);
                stats = Profiling.dumpStats();
            }
            assertTrue(stats.contains("URI:/activation#profiled"), stats);
        } finally {
            Profiling.ENABLED = before;
        }
    }

    /**
     * W6: a loopback proxy's X-Forwarded-For is the client address, so the rate limit counts per
     * forwarded client: the 6th MFA recovery attempt of one client gets 429, another client
     * behind the same proxy still gets through.
     */
    @Test
    void forwardedClientAndRateLimit() {
        // With an empty username and phrase each attempt fails with 400, so only the limiter can
        // produce 429.
        Map<String, String> form = Map.of("username", "", "recoveryPhrase", "");
        // The header lists the client and then the loopback proxy, and the first entry is counted:
        // five attempts get through and the sixth from the same client gets 429.
        for (int i = 0; i < 5; i++) {
            assertEquals(400, browser.post("/mfa_recover", form, "X-Forwarded-For",
                "203.0.113.7, 127.0.0.1").statusCode());
        }
        assertEquals(429, browser.post("/mfa_recover", form, "X-Forwarded-For",
            "203.0.113.7, 127.0.0.1").statusCode());
        // A different forwarded client, here without a proxy entry, still gets 400, so the count
        // is kept per client and not per connection.
        assertEquals(400, browser.post("/mfa_recover", form, "X-Forwarded-For",
            "203.0.113.8").statusCode());
    }

    /**
     * W2: a page without login and a logged-in admin page are rendered from their templates with
     * the common context (language, account, permission flags).
     */
    @Test
    void velocityPages() {
        HttpResponse<String> activation = browser.get("/activation");
        assertEquals(200, activation.statusCode());
        assertTrue(activation.headers().firstValue("Content-Type").orElse("")
            .startsWith("text/html"));
        assertTrue(activation.body().contains("<h1>Account activation</h1>"), activation.body());
        assertTrue(activation.body().contains("<html lang=\"en\">"), activation.body());
        // "$!" in the output would mean a template reference was left unrendered.
        assertFalse(activation.body().contains("$!"), activation.body());

        Browser admin = server.browser();
        // Without a login the admin page redirects. After the login answers 302, the same Browser
        // must carry the session to get the dashboard with 200.
        assertEquals(302, admin.get("/admin/dashboard").statusCode());
        HttpResponse<String> login = admin.post("/login", Map.of("Username",
            TestServer.ADMIN_USERNAME, "Password", TestServer.ADMIN_PASSWORD));
        assertEquals(302, login.statusCode(), login.body());
        HttpResponse<String> dashboard = admin.get("/admin/dashboard");
        assertEquals(200, dashboard.statusCode(), dashboard.body());
        assertTrue(dashboard.body().contains("Logged in as " + TestServer.ADMIN_USERNAME
            + " (administrator)"), dashboard.body());
    }

    /**
     * W3: a request value with markup is HTML-escaped on the page; a reference marked safe (a
     * provider URL) is inserted as it is.
     */
    @Test
    void htmlEscaping() {
        try {
            // The URL contains "&", which a plain value would show as "&amp;". Finding the raw "&"
            // in the href shows the reference is inserted without escaping.
            server.setConfig("provider.url.wiki", "https://wiki.example/help?a=1&b=2");
            HttpResponse<String> login = browser.get(
                "/login?logInfo=%3Cscript%3Ealert(1)%3C/script%3E", "Referer",
                "http://localhost:" + server.port() + "/files");
            assertEquals(200, login.statusCode());
            assertTrue(login.body().contains("&lt;script&gt;alert(1)&lt;/script&gt;"),
                login.body());
            assertFalse(login.body().contains("<script>alert(1)"), login.body());
            assertTrue(login.body().contains("href=\"https://wiki.example/help?a=1&b=2\""),
                login.body());
        } finally {
            server.setConfig("provider.url.wiki", null);
        }
    }

    /**
     * W3: names with quotes and angle brackets from the request show as typed, escaped once
     * (a script shown, not run), on the login, register, MFA-recovery and link pages.
     */
    @Test
    void requestValuesEscapedOnce() throws Exception {
        String name = "<script>o'neil\"";
        // The expected form escapes each character once: < and > as named entities, ' as &#39; and
        // " as &#34;.
        String shown = "&lt;script&gt;o&#39;neil&#34;";
        String query = URLEncoder.encode(name, StandardCharsets.UTF_8);
        Folder serverFolder = ServerContext.getInstance(server.controller()).getServerFolder();
        // The same string serves as the file name, so the link page shows it taken from the file.
        Path file = Files.writeString(serverFolder.getLocalBase().resolve(name + ".txt"), "w3");
        try {
            serverFolder.scanLocalFiles();
            FileLink link = new FileLink(serverFolder.getFileInfo(name + ".txt"), true);
            // Public read permission lets the browser, which has not logged in, open the link
            // page.
            link.setPublicPermission(FolderPermission.read(serverFolder.getInfo()));
            DAOProvider.getInstance(server.controller()).getFileLinkDAO().store(link);
            for (String page : new String[] {"/login?Username=" + query,
                "/register?Email=" + query, "/mfa_recover?Username=" + query,
                "/getlink/" + link.getId()})
            {
                String body = browser.get(page).body();
                assertTrue(body.contains(shown), page + ": " + body);
                // "<script>o" in the body would mean no escaping took place; "&amp;" anywhere
                // would mean a value was escaped twice.
                assertFalse(body.contains("<script>o") || body.contains("&amp;"),
                    page + ": " + body);
            }
        } finally {
            Files.deleteIfExists(file);
        }
    }

    /**
     * The redirect back to the Referer replaces an earlier logInfo=/logError= parameter, also
     * when it is the first of several.
     */
    @Test
    void refererRedirectReplacesMessage() {
        String base = "http://localhost:" + server.port();
        // The test expects /oauth/allow on this request to redirect back to the Referer with a
        // logError parameter.
        HttpResponse<String> response = browser.get("/oauth/allow", "Referer",
            base + "/files?logError=old&b=1");
        assertEquals(302, response.statusCode(), response.body());
        String location = response.headers().firstValue("Location").orElse("");
        // The old logError was the first parameter: "?logError=old&b=1" becomes "?b=1&logError=…",
        // and the index check proves only one logError is left.
        assertTrue(location.startsWith(base + "/files?b=1&logError="), location);
        assertEquals(location.indexOf("logError="), location.lastIndexOf("logError="), location);

        // A logInfo is also replaced: "?a=1&logInfo=x" becomes "?a=1&logError=…".
        location = browser.get("/oauth/allow", "Referer", base + "/files?a=1&logInfo=x")
            .headers().firstValue("Location").orElse("");
        assertTrue(location.startsWith(base + "/files?a=1&logError="), location);
        assertFalse(location.contains("logInfo"), location);
    }
}
