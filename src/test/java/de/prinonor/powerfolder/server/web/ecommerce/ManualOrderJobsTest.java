/*
 * Checks the manual order page of the shop administration over HTTP as a logged-in admin. A
 * processed order creates the buyer's account, stores a licence key under the prefixed order
 * number and mails the buyer. An empty form and an order whose expiry date has already passed are
 * both refused. Mail is captured by a `TestMail` opened around the post, and the results are then
 * read back through the account store, the licence key manager and the page's JSON lookup action.
 */
package de.prinonor.powerfolder.server.web.ecommerce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.LicenseKeyManager;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The manual order page of the shop administration.
 */
class ManualOrderJobsTest {

    /**
     * Both the order form posts and the lookup requests go to this one path; the `action`
     * parameter chooses between them.
     */
    private static final String PAGE = "/admin/manual-order";
    /**
     * The account is created under this mail address, so it serves as the lookup parameter, the
     * mail recipient and the username the account store is searched by.
     */
    private static final String BUYER = "d9-buyer@example.com";

    /**
     * D9: an order creates the account, stores the key file and mails it with the invoice
     * link; the server holds no signing key, so the key is no valid licence.
     */
    @Test
    void processOrder() throws Exception {
        // The server is a shared test instance, so this buyer address must not be used by any
        // other test, or the first lookup would not report it as new.
        TestServer server = TestServer.get();
        Browser admin = server.browser();
        // The login form answers with a 302 redirect on success, so this status is the proof of
        // login before any admin page is used.
        assertEquals(302, admin.post("/login", Map.of("Username", TestServer.ADMIN_USERNAME,
            "Password", TestServer.ADMIN_PASSWORD)).statusCode());
        // The lookup answers JSON; before the order, `exists` must be false, so the account seen
        // afterwards can only come from this order.
        assertFalse(new JSONObject(admin.get(PAGE + "?action=lookup&email=" + BUYER).body())
            .getBoolean("exists"));

        // The mail capture starts before the order is posted and is closed by try-with-resources,
        // so the order mail sent during processing is caught.
        try (TestMail mail = TestMail.start(server)) {
            // The order number 4711 is sent bare; the page and the mail show it with the shop's
            // prefix, which is what the next assertions look for.
            HttpResponse<String> page = admin.post(PAGE, Map.of("action", "process",
                "email", BUYER, "orderNumber", "4711", "nComputers", "1", "users", "10",
                "expires", "2040-01-31", "invoiceLink", "http://127.0.0.1/invoice/4711"));
            assertEquals(200, page.statusCode(), page.body());
            assertTrue(page.body().contains("Order AVG-4711 processed"), page.body());

            // Waits up to 10 000 ms for the buyer's mail, because sending may finish after the
            // page has answered.
            MimeMessage message = mail.awaitMail(BUYER, 10_000);
            String text = TestMail.text(message);
            assertTrue(text.contains("http://127.0.0.1/invoice/4711"), text);
            assertTrue(text.contains("AVG-4711"), text);
        }
        // The buyer's account is looked up by its mail address as username, which shows the order
        // used the address as login name.
        Account account = DAOProvider.getInstance(server.controller()).getAccountDAO()
            .findByUsername(BUYER);
        assertNotNull(account);
        // The expiry form value 2040-01-31 must be stored as midnight of that day in the JVM's
        // default zone; comparing instants makes the test fail if another zone or time of day were
        // used.
        assertEquals(LocalDate.of(2040, 1, 31).atStartOfDay(ZoneId.systemDefault()).toInstant(),
            account.getOSSubscription().getValidTill().toInstant());
        // The first stored key carries the prefixed order number. Without a signing key it is
        // still not a valid licence.
        LicenseKeyManager keys = new LicenseKeyManager(server.controller());
        assertEquals("AVG-4711", keys.getLicenseKeys(account).get(0).getOrderNumber());
        assertFalse(keys.hasValidLicense(account));

        // A second lookup now reports the account as existing and not expired, since its expiry
        // date lies in 2040.
        JSONObject lookup = new JSONObject(admin.get(PAGE + "?action=lookup&email=" + BUYER)
            .body());
        assertTrue(lookup.getBoolean("exists"));
        assertFalse(lookup.getBoolean("expired"));
    }

    /** D9: the page opens with its form; an order with empty fields is refused with its message. */
    @Test
    void pageOpensAndRefusesEmptyFields() {
        // `login` returns a browser that is already logged in, so unlike `processOrder` there is
        // no status check on the login itself.
        Browser admin = TestServer.get().login(TestServer.ADMIN_USERNAME,
            TestServer.ADMIN_PASSWORD);
        HttpResponse<String> page = admin.get(PAGE);
        assertEquals(200, page.statusCode(), page.body());
        // The form is recognised by its order number field, and no error block may be shown before
        // anything is submitted.
        assertTrue(page.body().contains("name=\"orderNumber\""), page.body());
        assertFalse(page.body().contains("class=\"error\""), page.body());

        // All fields are posted empty, with no invoice link at all, to reach the validation
        // messages.
        HttpResponse<String> empty = admin.post(PAGE, Map.of("action", "process", "email", "",
            "orderNumber", "", "nComputers", "", "users", "", "expires", ""));
        assertEquals(200, empty.statusCode(), empty.body());
        // Both messages appear together in one text, so validation checks every field before
        // answering rather than stopping at the first error.
        assertTrue(empty.body().contains("Email invalid. Order number empty."), empty.body());
        assertFalse(empty.body().contains("processed"), empty.body());
    }

    /** An order whose key would be expired already is refused: no account, no mail. */
    @Test
    void expiredOrderRefused() {
        // Here the login response is not asserted; the refusal text expected below can only appear
        // on the admin page after a successful login.
        TestServer server = TestServer.get();
        Browser admin = server.browser();
        admin.post("/login", Map.of("Username", TestServer.ADMIN_USERNAME,
            "Password", TestServer.ADMIN_PASSWORD));
        // The capture is open during the post so that any mail sent would be seen by `mailsTo`.
        try (TestMail mail = TestMail.start(server)) {
            HttpResponse<String> page = admin.post(PAGE, Map.of("action", "process",
                "email", "d9-late@example.com", "orderNumber", "4712", "nComputers", "1",
                "users", "5", "expires", "2001-01-01"));
            // An expiry date of 2001-01-01 lies in the past, and the page answers with the licence
            // generation error instead of the success text.
            assertTrue(page.body().contains("Unable to generate license"), page.body());
            // No mail may reach this address; `mailsTo` is checked at once, without waiting.
            assertTrue(mail.mailsTo("d9-late@example.com").isEmpty());
        }
        // A refused order leaves no account behind, so the account is created only after the key
        // was generated.
        assertEquals(null, DAOProvider.getInstance(server.controller()).getAccountDAO()
            .findByUsername("d9-late@example.com"));
    }
}
