/*
 * Checks the migration dashboard page as the admin. With no source repository configured, the page
 * says so. Once cmis.url and cmis.username are set, it shows a site URL prefix built from the same
 * host and port. The settings are reset to null in finally because the server is shared, and a
 * non-admin account gets 403.
 */
package de.prinonor.powerfolder.server.web.intern2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The migration dashboard of the administration.
 */
class MigrationDashboardJobsTest {

    private static final String PAGE = "/admin/cmis-migration-dashboard";

    private final TestServer server = TestServer.get();

    /** D6: the admin sees whether a source repository is set and its site URL prefix. */
    @Test
    void adminSeesRepositoryStateAndSiteUrlPrefix() {
        Browser admin = server.login(TestServer.ADMIN_USERNAME, TestServer.ADMIN_PASSWORD);
        HttpResponse<String> page = admin.get(PAGE);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("No source repository is configured"), page.body());
        try {
            // Only scheme, host and port of this atom URL reappear in the expected prefix; the
            // page puts /share/page/site/ after them.
            server.setConfig("cmis.url",
                "http://127.0.0.1:9/alfresco/api/-default-/public/cmis/versions/1.1/atom");
            server.setConfig("cmis.username", "migrator");
            page = admin.get(PAGE);
            assertTrue(page.body().contains("http://127.0.0.1:9/share/page/site/"), page.body());
        } finally {
            // Passing null resets each setting, so other tests again see no repository configured.
            server.setConfig("cmis.url", null);
            server.setConfig("cmis.username", null);
        }

        server.createAccount("d6-user", "D6-Secret-1");
        assertEquals(403, server.login("d6-user", "D6-Secret-1").get(PAGE).statusCode());
    }
}
