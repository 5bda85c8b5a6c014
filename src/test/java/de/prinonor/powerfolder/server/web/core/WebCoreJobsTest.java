package de.prinonor.powerfolder.server.web.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Jobs of the web core, through the running server.
 */
class WebCoreJobsTest {

    private final TestServer server = TestServer.get();
    private final Browser browser = server.browser();

    /** W1: the server answers on its web port. */
    @Test
    void serverAnswersOnWebPort() {
        HttpResponse<String> response = browser.get("/html/unsupportedbrowser.html");
        assertEquals(200, response.statusCode());
    }

    /** W10: static files from web-resources with MIME type and Last-Modified; traversal 404. */
    @Test
    void staticFilesAndTraversal() {
        HttpResponse<String> page = browser.get("/html/unsupportedbrowser.html");
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(page.headers().firstValue("Last-Modified").isPresent());
        assertTrue(page.body().contains("Browser not supported"));
        assertEquals(404, browser.get("/html/..%2Ftemplates/picasso/pages/extern/login.vm")
            .statusCode());
        assertEquals(404, browser.get("/html/").statusCode());
    }

    /** W9: an unknown path gets the branded error page; a JSON request the bare message. */
    @Test
    void errorPages() {
        HttpResponse<String> html = browser.get("/no/such/page");
        assertEquals(404, html.statusCode());
        assertTrue(html.body().contains("<html"), html.body());
        HttpResponse<String> json = browser.get("/no/such/page", "Accept", "application/json");
        assertEquals(404, json.statusCode());
        assertTrue(!json.body().contains("<html"), json.body());
    }
}
