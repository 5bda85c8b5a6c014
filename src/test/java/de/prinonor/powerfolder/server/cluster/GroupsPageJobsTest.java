/*
 * Logs a new account into the web interface through the TestServer's browser helper, checks that
 * /admin/groups renders and shows nested groups as disabled, then checks that a browser which
 * never logged in is redirected to the login page.
 */
package de.prinonor.powerfolder.server.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestServer;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The groups page of the web interface.
 */
class GroupsPageJobsTest {

    /** G1: a logged-in user gets the groups page; without login it leads to the login. */
    @Test
    void userGetsGroupsPage() {
        TestServer server = TestServer.get();
        server.createAccount("g1-user", "G1-Secret-1");
        Browser browser = server.browser();
        // A successful login answers with a 302 redirect, not 200.
        assertEquals(302, browser.post("/login",
            Map.of("Username", "g1-user", "Password", "G1-Secret-1")).statusCode());
        HttpResponse<String> page = browser.get("/admin/groups");
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("Nested groups: disabled"), page.body());

        // A new browser from server.browser() has not logged in, so the same page must answer 302
        // with a Location containing /login.
        HttpResponse<String> anonymous = server.browser().get("/admin/groups");
        assertEquals(302, anonymous.statusCode());
        assertTrue(anonymous.headers().firstValue("Location").orElse("").contains("/login"));
    }
}
