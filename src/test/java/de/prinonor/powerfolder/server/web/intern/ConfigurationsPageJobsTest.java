/*
 * Checks that the admin's configuration overview shows the LDAP state and the servers known to the
 * server store, and that a plain user is refused the page with 403.
 */
package de.prinonor.powerfolder.server.web.intern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The configuration overview of the administration.
 */
class ConfigurationsPageJobsTest {

    private static final String PAGE = "/admin/configurations";

    private final TestServer server = TestServer.get();

    /** D1: the admin sees the permission mode, the LDAP state and the servers. */
    @Test
    void adminSeesSecurityLdapAndServers() {
        HttpResponse<String> page = server.login(TestServer.ADMIN_USERNAME,
            TestServer.ADMIN_PASSWORD).get(PAGE);
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("LDAP: false"), page.body());
        // The page must list the first server from the store as a list item.
        String serverName = DAOProvider.getInstance(server.controller()).getServerDAO()
            .getAllServers().iterator().next().getName();
        assertTrue(page.body().contains("<li>" + serverName), page.body());

        server.createAccount("d1-user", "D1-Secret-1");
        // A new ordinary account with no admin rights gets 403 instead of the page.
        assertEquals(403, server.login("d1-user", "D1-Secret-1").get(PAGE).statusCode());
    }
}
