/*
 * Drives the admin mail template pages over HTTP against the shared running TestServer. A
 * logged-in admin Browser fetches the listing page and calls the JSON API under API, with the
 * action as a query or form parameter: GET for reads, POST for changes. The json helper checks for
 * status 200 before it parses, so every call it wraps also asserts success. The first test changes
 * templates and styles and resets them with restoreAll in a finally block, because the server is
 * shared with other tests. The second test checks the refusals for anonymous, non-admin and
 * malformed requests.
 */
package de.prinonor.powerfolder.server.web.intern2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;

import java.net.http.HttpResponse;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The mail template pages of the administration: list, preview, edit, restore, test mail.
 */
class EmailPreviewJobsTest {

    /**
     * Base path of the JSON API; the action and template come as query parameters or as POST form
     * fields.
     */
    private static final String API = "/admin/email-preview/api";

    /**
     * The server is shared across tests, so every template or style change made here must be
     * undone before the test ends.
     */
    private final TestServer server = TestServer.get();

    /**
     * Asserts 200 before parsing and passes the body as the failure message, so a failed call
     * shows the server's answer instead of a JSON parse error.
     */
    private static JSONObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /** M6: an admin lists, previews, edits, restores the templates and sends a test mail. */
    @Test
    void previewEditRestoreAndTestSend() throws Exception {
        Browser admin = server.login(TestServer.ADMIN_USERNAME, TestServer.ADMIN_PASSWORD);
        HttpResponse<String> page = admin.get("/admin/email-preview");
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("registration.vm"), page.body());
        assertTrue(page.body().contains("include_header.vm"), page.body());
        assertFalse(page.body().contains("tell_friend.vm"), "not customizable");

        // render is addressed here by the name REGISTRATION, while the query prefix below uses the
        // file name registration.vm; the API accepts both forms as they are used.
        HttpResponse<String> preview = admin.get(API + "?action=render&template=REGISTRATION");
        assertEquals(200, preview.statusCode(), preview.body());
        assertTrue(preview.body().contains("Set your password here"), preview.body());

        // Shared query prefix; each use appends only the action name.
        String q = API + "?template=registration.vm&action=";
        assertFalse(json(admin.get(q + "isCustomized")).getBoolean("customized"));
        // The default source is kept so that, after restoreDefault, the test can assert it is back
        // unchanged.
        String source = json(admin.get(q + "getSource")).getString("source");
        // Everything up to finally changes shared server state, and the finally block resets it
        // even when an assertion fails.
        try {
            // The edit puts a marker in front of "welcome to", which the following render must
            // then contain; this relies on the default source containing that phrase.
            assertTrue(json(admin.post(API, Map.of("action", "saveSource", "template",
                "REGISTRATION", "source", source.replace("welcome to", "Edited: welcome to"))))
                .getBoolean("saved"));
            assertTrue(json(admin.get(q + "isCustomized")).getBoolean("customized"));
            assertTrue(admin.get(q + "render").body().contains("Edited: welcome to"));
            // A source with an unclosed #if is refused with 400, so a template that does not parse
            // is not saved.
            assertEquals(400, admin.post(API, Map.of("action", "saveSource", "template",
                "REGISTRATION", "source", "#if($x) unclosed")).statusCode());

            // restoreDefault drops only the customized copy: isCustomized turns false again and
            // getSource returns the saved default text.
            assertTrue(json(admin.post(API, Map.of("action", "restoreDefault", "template",
                "REGISTRATION"))).getBoolean("restored"));
            assertFalse(json(admin.get(q + "isCustomized")).getBoolean("customized"));
            assertEquals(source, json(admin.get(q + "getSource")).getString("source"));

            // Styles are not tied to a template: once saved, they appear in the render of the
            // registration template.
            assertTrue(json(admin.post(API, Map.of("action", "saveStyles", "styles",
                "p { color: red; }"))).getBoolean("saved"));
            assertEquals("p { color: red; }",
                json(admin.get(API + "?action=getStyles")).getString("styles"));
            assertTrue(admin.get(q + "render").body().contains("p { color: red; }"));
            // A style text that closes the style element and opens a script is refused with 400.
            assertEquals(400, admin.post(API, Map.of("action", "saveStyles", "styles",
                "</style><script>")).statusCode());
        } finally {
            // restored holds a count here, asserted above 3; the styles and the registration
            // template are both reported as not customized afterwards.
            assertTrue(json(admin.post(API, Map.of("action", "restoreAll")))
                .getInt("restored") > 3);
        }
        assertFalse(json(admin.get(API + "?action=getStyles")).getBoolean("customized"));
        assertFalse(json(admin.get(q + "isCustomized")).getBoolean("customized"));

        // TestMail is opened in try-with-resources so it is closed once the mail has been checked.
        try (TestMail mail = TestMail.start(server)) {
            // The sent flag only reports the server's answer; whether the mail was actually
            // delivered is checked next.
            assertTrue(json(admin.post(API, Map.of("action", "sendTestEmail", "template",
                "PASSWORD_RECOVER", "email", "m6-admin@mail.test", "language", "en")))
                .getBoolean("sent"));
            // Waits, with a limit of 5000, for the mail sent to that address.
            MimeMessage message = mail.awaitMail("m6-admin@mail.test", 5000);
            // The subject carries a preview marker with the template file name, and the link uses
            // the placeholder reset token preview instead of a real one.
            assertEquals("[Preview] password_recovery.vm", message.getSubject());
            assertTrue(TestMail.text(message).contains("/changepassword?resetToken=preview"));
        }
    }

    /** M6 rules: only admins (page and API); unknown template or action 404; no template 400. */
    @Test
    void previewRefusals() {
        // Without a login the API answers 401, before any template is looked at.
        assertEquals(401, server.browser().get(API + "?action=render&template=REGISTRATION")
            .statusCode());
        // A plain account without admin permission gets 403 on API reads, on API writes and on the
        // page itself.
        server.createAccount("m6-user", "Mail-Secret-6");
        Browser user = server.login("m6-user", "Mail-Secret-6");
        assertEquals(403, user.get(API + "?action=getSource&template=REGISTRATION")
            .statusCode());
        assertEquals(403, user.post(API, Map.of("action", "restoreAll")).statusCode());
        assertEquals(403, user.get("/admin/email-preview").statusCode());

        Browser admin = server.login(TestServer.ADMIN_USERNAME, TestServer.ADMIN_PASSWORD);
        // An unknown template and an unknown action both give 404; a render with no template at
        // all gives 400.
        assertEquals(404, admin.get(API + "?action=render&template=NO_SUCH").statusCode());
        assertEquals(404, admin.get(API + "?action=noSuchAction").statusCode());
        assertEquals(400, admin.get(API + "?action=render").statusCode());
    }
}
