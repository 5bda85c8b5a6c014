/*
 * Drives the CRM integration end to end against a local CRM server started for each test. It
 * points the shared test server at that CRM, triggers a registration, a login or the CLI entry
 * point, then reads the CRM's stored entries and relations back to check what was written. Pushes
 * to the CRM happen after the HTTP request has returned, so the checks poll through await until
 * the data appears or five seconds pass. Each test undoes the configuration or system property it
 * set, because the test server is shared with other tests.
 */
package de.prinonor.powerfolder.server.crm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.TestServer;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import standin.sugarcrm.SugarCrmStandIn;

/**
 * The CRM jobs (K1, K2) against the SugarCRM stand-in.
 */
class CrmJobsTest {

    private static final String CRM_USER = "crm-api";
    private static final String CRM_PASSWORD = "Crm-Secret-1";

    /**
     * Shared test server; the CRM settings put on it are cleared in finally blocks, so later tests
     * don't push to a CRM that is already closed.
     */
    private final TestServer server = TestServer.get();

    /**
     * K1: a registration on /register/server stores a lead in the CRM, relates it to the partner
     * account it names and keeps the lead id in the account (custom3); the login of that account
     * then writes its last login day to the same lead.
     */
    @Test
    void pushLeads() throws Exception {
        // Closed by try-with-resources only after the inner finally block has cleared the CRM
        // settings.
        try (SugarCrmStandIn crm = new SugarCrmStandIn(0)) {
            crm.addUser(CRM_USER, CRM_PASSWORD);
            server.setConfig("sugar.url", crm.getUrl());
            server.setConfig("sugar.username", CRM_USER);
            server.setConfig("sugar.password", CRM_PASSWORD);
            try {
                SugarCrmClient client = SugarCrmClient.fromConfiguration(server.controller());
                Account2 partner = new Account2();
                partner.setName("K1 Partner Ltd");
                // The partner account is created in the CRM first, so its id can be sent as
                // partnerid in the registration form.
                String partnerId = client.storeAccount(partner);
                assertNotNull(partnerId);

                HttpResponse<String> reg = server.browser().post("/register/server", Map.of(
                    "email", "k1-lead@company.ch", "password", "K1-Secret-1",
                    "contactName", "Karla Lead", "companyName", "K1 Company",
                    "phone", "+41 44 1234", "partnerid", partnerId, "sendMails", "0"));
                // Any status below 400 passes, so a redirect after the registration is accepted
                // too; the body is shown on failure.
                assertTrue(reg.statusCode() < 400, reg.statusCode() + " " + reg.body());

                // The lead is written in the background, so the test first waits for any entry and
                // only then takes the single lead from the values.
                await(() -> !crm.entries("Leads").isEmpty());
                Map<String, String> lead = crm.entries("Leads").values().iterator().next();
                String leadId = lead.get("id");
                assertEquals("k1-lead@company.ch", lead.get("email1"));
                // The contact name is expected to be split at its space into first and last name.
                assertEquals("Karla", lead.get("first_name"));
                assertEquals("Lead", lead.get("last_name"));
                assertEquals("K1 Company", lead.get("account_name"));
                assertEquals("Partner", lead.get("lead_source"));
                assertEquals("CH", lead.get("primary_address_country"));
                assertEquals("www.company.ch", lead.get("website"));
                // Two more background effects: the partner account gains the lead in its leads
                // relation, and the local account stores the lead id in custom3.
                await(() -> crm.related("Accounts", partnerId, "leads").contains(leadId));
                await(() -> leadId.equals(account("k1-lead@company.ch").getCustom3()));

                // Drops any last-login value already written, so the wait below passes only once
                // the login writes it; that check relies on this map being the entry the CRM
                // holds.
                lead.remove("lastlogin_c");
                HttpResponse<String> login = server.browser().post("/login",
                    Map.of("Username", "k1-lead@company.ch", "Password", "K1-Secret-1"));
                // A successful form login answers with a 302 redirect.
                assertEquals(302, login.statusCode(), login.body());
                await(() -> lead.containsKey("lastlogin_c"));
                // The login must update the existing lead rather than add a second one.
                assertEquals(1, crm.entries("Leads").size());
            } finally {
                // Cleared whether or not the assertions passed.
                server.setConfig("sugar.url", null);
                server.setConfig("sugar.username", null);
                server.setConfig("sugar.password", null);
            }
        }
    }

    /**
     * K2: the CLI smoke test with user and password writes the test account, an opportunity of
     * it and a lead (stored twice) to the CRM named by sugar.url, and relates the lead to both.
     */
    @Test
    void smokeTest() throws Exception {
        try (SugarCrmStandIn crm = new SugarCrmStandIn(0)) {
            crm.addUser(CRM_USER, CRM_PASSWORD);
            // The CLI entry point reads the CRM location from a system property, not from the
            // server configuration; the property is cleared right after, so it does not leak into
            // other tests in the same JVM.
            System.setProperty("sugar.url", crm.getUrl());
            try {
                SugarCrmClient.main(CRM_USER, CRM_PASSWORD);
            } finally {
                System.clearProperty("sugar.url");
            }
            // Fixed id under which the smoke test is expected to store its test account.
            String accountId = "a6178e33-efd2-03d9-6c3d-54200fb7daf5";
            assertEquals("Test", crm.entries("Accounts").get(accountId).get("name"));
            Map<String, String> opportunity = crm.entries("Opportunities").values().iterator()
                .next();
            assertEquals(accountId, opportunity.get("account_id"));
            // The lead is stored twice but must remain one entry, so the second store updates the
            // first.
            assertEquals(1, crm.entries("Leads").size());
            Map<String, String> lead = crm.entries("Leads").values().iterator().next();
            assertEquals("test@crm-host.example", lead.get("email1"));
            assertEquals("+4916012345678", lead.get("phone_mobile"));
            assertNotNull(lead.get("lastlogin_c"));
            assertTrue(crm.related("Accounts", accountId, "leads").contains(lead.get("id")));
            assertTrue(crm.related("Opportunities", opportunity.get("id"), "leads")
                .contains(lead.get("id")));
        }
    }

    /**
     * K1 rule: a password whose MD5 digest starts with a zero logs in (32 hex digits are sent).
     */
    @Test
    void loginWithLeadingZeroDigest() throws Exception {
        try (SugarCrmStandIn crm = new SugarCrmStandIn(0)) {
            crm.addUser(CRM_USER, "Crm-Secret-2");
            // The client is built from the URL alone, without the server configuration, and login
            // must return true.
            assertTrue(new SugarCrmClient(crm.getUrl()).login(CRM_USER, "Crm-Secret-2"));
        }
    }

    /**
     * Reads the local account fresh through the DAO on every call, so a value written after the
     * registration is seen by the polling wait.
     */
    private Account account(String email) {
        return DAOProvider.getInstance(server.controller()).getAccountDAO().findByEmail(email);
    }

    /**
     * Polls the condition every 20 ms and fails with timed out once five seconds have passed. A
     * condition that is already true returns at once without sleeping. Because the deadline is
     * checked only after a false result, the last check can run up to one sleep past five seconds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
