/*
 * Drives the admin's directory settings through the preferences API, with an in-memory LDAP
 * directory per test and, for the metadata test, a local HTTP listener. Each test logs in as the
 * admin, posts either a form to an action or a JSON body, and then checks the answer, the stored
 * config or the server's state. Tests that change lasting state undo it in finally blocks: the
 * LDAP tests close the directory with try-with-resources, the ACL test detaches its log handler
 * and saves an empty LDAP list, and the metadata test clears the URL and the IdP list. The helpers
 * build forms from name/value pairs and poll a condition for up to five seconds.
 */
package de.prinonor.powerfolder.server.web.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.ldap.LdapConfigSyncJob;
import de.prinonor.powerfolder.server.web.api.IDPAPIServlet;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestLdap;
import de.prinonor.powerfolder.test.TestServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The admin's LDAP and Shibboleth settings through the preferences API (/admin/preferences),
 * against an in-memory directory and a local metadata listener.
 */
class DirectorySettingsJobsTest {

    private static final String API = "/admin/preferences";

    private final TestServer server = TestServer.get();

    /**
     * Logs in with the test server's admin credentials; the 302 redirect is the sign of a
     * successful login, so a failed login stops the test here.
     */
    private Browser admin() {
        Browser browser = server.browser();
        assertEquals(302, browser.post("/login", Map.of("Username", TestServer.ADMIN_USERNAME,
            "Password", TestServer.ADMIN_PASSWORD)).statusCode());
        return browser;
    }

    /**
     * Pairs the arguments as name, value, name, value; the loop stops at i + 1 < length, so an odd
     * last name without a value is ignored. For example, form("ldapId", "1") gives {ldapId=1}. A
     * mutable HashMap is returned so callers can add the password afterwards.
     */
    private static Map<String, String> form(String... nameValues) {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            form.put(nameValues[i], nameValues[i + 1]);
        }
        return form;
    }

    /**
     * Polls the condition every 50 ms until it holds; after 5000 ms the assertion fails with the
     * given description, so a wait never blocks more than about five seconds plus one check.
     */
    private static void await(String what, java.util.function.BooleanSupplier condition)
        throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /**
     * S4: the admin tests the LDAP connection (200 with the bind password, 403 with a wrong
     * one) and counts the directory's accounts over all pages, floored to hundreds.
     */
    @Test
    void testAndCountLdap() {
        try (TestLdap ldap = TestLdap.start(server)) {
            // 1150 persons are added so the count has to span several result pages; the API floors
            // the total to whole hundreds, so 1150 is reported as 1100.
            for (int i = 0; i < 1150; i++) {
                ldap.addPerson("s4-user" + i, "S4-Pw-1", "User", "No" + i,
                    "s4-user" + i + "@example.test");
            }
            Browser admin = admin();
            // The connection fields are shared by the test and count forms; each form is a fresh
            // map built from this array, and only the password is added to it.
            String[] connection = {"url", ldap.url(), "searchBase", TestLdap.BASE, "userDN",
                TestLdap.BIND_DN, "ldapId", "0"};
            Map<String, String> test = form(connection);
            test.put("password", TestLdap.BIND_PASSWORD);
            assertEquals(200, admin.post(API + "?action=testLdap", test).statusCode());
            // Putting the password again overwrites it in the same map, so the second request
            // differs from the first only in the wrong password, which must give 403.
            test.put("password", "Wrong-Pw-1");
            assertEquals(403, admin.post(API + "?action=testLdap", test).statusCode());

            Map<String, String> count = form(connection);
            count.put("password", TestLdap.BIND_PASSWORD);
            HttpResponse<String> counted = admin.post(API + "?action=countLdap", count);
            assertEquals(200, counted.statusCode(), counted.body());
            JSONObject json = new JSONObject(counted.body());
            assertEquals(1100, json.getInt("numberOfAccounts"));
            // Only the presence of maxNumberAccounts is checked, since its value is not set up by
            // this test.
            assertTrue(json.has("maxNumberAccounts"), counted.body());
        }
    }

    /**
     * S5: the admin imports a saved LDAP configuration: its accounts and (org depth 1) the
     * organization of their unit are imported; the answer counts them.
     */
    @Test
    void importLdap() {
        try (TestLdap ldap = TestLdap.start(server)) {
            // Sets the organization depth on LDAP configuration 1, which is the ldapId the import
            // below names; with depth 1 the unit directly above the persons becomes the imported
            // organization.
            ldap.set("ldap.1.org.depth", "1");
            ldap.addPerson("s5-dora", "Dora-Pw-1", "Dora", "Dietz", "s5-dora@example.test");
            ldap.addPerson("s5-emil", "Emil-Pw-1", "Emil", "Eck", "s5-emil@example.test");

            HttpResponse<String> response = admin().post(API + "?action=importLdap",
                form("ldapId", "1"));
            assertEquals(200, response.statusCode(), response.body());
            JSONObject json = new JSONObject(response.body());
            assertEquals(2, json.getInt("numberOfAccounts"));
            // Both persons sit in the same unit, so two accounts yield exactly one organization.
            assertEquals(1, json.getInt("numberOfOrganizations"));
            assertEquals("2 accounts, 0 groups and 1 organizations were imported",
                json.getString("message"));
            DAOProvider dao = DAOProvider.getInstance(server.controller());
            // The imported organization is looked up by its directory DN, built from the test
            // directory's base.
            Organization people = dao.getOrganizationDAO()
                .findByLdapDN("ou=people," + TestLdap.BASE);
            assertNotNull(people);
            // The organization is deleted in finally so that a later import of the same DN starts
            // without it, even when the account check fails.
            try {
                Account dora = dao.getAccountDAO().findByUsername("s5-dora");
                assertEquals(people.getOID(), dora.getOrganizationOID());
            } finally {
                dao.getOrganizationDAO().delete(people);
            }
        }
    }

    /**
     * S9: the admin saves the LDAP server list as settings section and reads it back (with the
     * empty template ldap-dummy); switching ACL import on starts an ACL sync.
     */
    @Test
    void ldapSettings() throws Exception {
        // A copy-on-write list lets the handler add records from whatever thread logs while the
        // test thread streams over the list.
        CopyOnWriteArrayList<LogRecord> syncLog = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger(LdapConfigSyncJob.class.getName());
        // The logger's own level is kept so the finally block can put it back after it is raised
        // to ALL.
        Level level = logger.getLevel();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                syncLog.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        try (TestLdap ldap = TestLdap.start(server)) {
            Browser admin = admin();
            // The section holds one real server entry and an entry named ldap-dummy whose
            // server.url is empty; reading back must keep both and add no ldap-2.
            JSONObject section = new JSONObject().put("ldap", new JSONObject()
                .put("ldap-1", new JSONObject().put("server.url", ldap.url())
                    .put("search.base", "ou=People," + TestLdap.BASE)
                    .put("search.username", TestLdap.BIND_DN)
                    .put("mapping.username", "uid"))
                .put("ldap-dummy", new JSONObject().put("server.url", "")));
            // With option=category the body is taken as a whole settings section keyed by its
            // name, here "ldap".
            assertEquals(200, admin.post(API + "?option=category", "application/json",
                section.toString()).statusCode());
            HttpResponse<String> read = admin.get(API + "?key=ldap");
            assertEquals(200, read.statusCode(), read.body());
            JSONObject ldapSection = new JSONObject(read.body());
            assertEquals(ldap.url(), ldapSection.getJSONObject("ldap-1").getString("server.url"));
            assertEquals("ou=People," + TestLdap.BASE,
                ldapSection.getJSONObject("ldap-1").getString("search.base"));
            assertEquals("", ldapSection.getJSONObject("ldap-dummy").getString("server.url"));
            assertFalse(ldapSection.has("ldap-2"), read.body());

            // The handler is attached only after the LDAP section is saved, so the records it
            // collects come from the ACL switch below.
            logger.addHandler(handler);
            // Level ALL makes sure the sync job's messages reach the handler whatever level they
            // are logged at.
            logger.setLevel(Level.ALL);
            assertEquals(200, admin.post(API, "application/json",
                new JSONObject().put("ldap.acl_import.enabled", true).toString()).statusCode());
            // The switch is first checked in the stored config, then by waiting for the sync job
            // to log a message about the access list.
            assertEquals("true",
                server.controller().getConfig().getProperty("ldap.acl_import.enabled"));
            await("the ACL sync", () -> syncLog.stream()
                .anyMatch(r -> r.getMessage().contains("access list")));
        } finally {
            // Cleanup runs whether or not the test failed: the handler and level are restored, the
            // ACL switch is removed from the config and an empty list replaces the saved LDAP
            // configurations so later tests see none.
            logger.removeHandler(handler);
            logger.setLevel(level);
            server.setConfig("ldap.acl_import.enabled", null);
            ServerContext.getInstance(server.controller()).saveLdapConfigurations(
                new JSONArray());
        }
    }

    /**
     * S14: a changed Shibboleth metadata URL replaces the identity providers the IdP list
     * (/api/idpd) offers; a blank one clears them.
     */
    @Test
    void shibbolethMetadata() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back from the address
        // below.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String idp : new String[]{"alpha", "beta"}) {
            // Each IdP gets its own metadata document with a single entity whose ID contains the
            // IdP name, so the list can be searched for that ID.
            String xml = "<EntitiesDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\""
                + " xmlns:mdui=\"urn:oasis:names:tc:SAML:metadata:ui\">"
                + "<EntityDescriptor entityID=\"https://" + idp + ".s14.test/idp\">"
                + "<IDPSSODescriptor protocolSupportEnumeration=\"x\"><Extensions><mdui:UIInfo>"
                + "<mdui:DisplayName xml:lang=\"en\">S14 " + idp + "</mdui:DisplayName>"
                + "</mdui:UIInfo></Extensions></IDPSSODescriptor></EntityDescriptor>"
                + "</EntitiesDescriptor>";
            // Every context answers any request with the fixed XML; the length passed to
            // sendResponseHeaders is the byte count, so the body is sent with a known length.
            http.createContext("/" + idp, exchange -> {
                byte[] body = xml.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        Browser admin = admin();
        // Each test of the predicate fetches the IdP list afresh, so it can be polled until the
        // server has loaded the new metadata.
        Predicate<String> listed = idp -> admin.get("/api/idpd").body()
            .contains("https://" + idp + ".s14.test/idp");
        try {
            // The metadata URL is switched to alpha, then to beta, waiting each time until the new
            // IdP appears.
            for (String idp : new String[]{"alpha", "beta"}) {
                assertEquals(200, admin.post(API, "application/json", new JSONObject()
                    .put("shibboleth.metadata_url", base + idp).toString()).statusCode());
                await(idp + " listed", () -> listed.test(idp));
            }
            // Once beta is listed, alpha must be gone: a new URL replaces the providers instead of
            // adding to them.
            assertFalse(listed.test("alpha"));

            assertEquals(200, admin.post(API, "application/json", new JSONObject()
                .put("shibboleth.metadata_url", "").toString()).statusCode());
            // An empty URL clears the list, which then reads as an empty JSON array.
            assertEquals("[]", admin.get("/api/idpd").body().trim());
        } finally {
            // The URL is removed, the static IdP list is cleared and the listener stopped, so the
            // providers do not leak into other tests.
            server.setConfig("shibboleth.metadata_url", null);
            IDPAPIServlet.idpd.clearMetadata();
            http.stop(0);
        }
    }
}
