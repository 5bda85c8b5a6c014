/*
 * Tests the web server of the shared test server over HTTP: the web port, static files, error
 * pages and the TLS connector. httpsWhenKeystoreExists builds two extra WebInterfaceServer
 * instances from temporarily changed config, one before and one after a keystore exists, and
 * compares their connector counts. It then starts the second one and calls it over TLS. The
 * changed config keys are restored, and the generated keystore is deleted, in finally blocks.
 */
package de.prinonor.powerfolder.server.web.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestServer;

import de.prinonor.powerfolder.server.ssl.KeyStoreManager;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/**
 * Jobs of the web core, through the running server.
 */
class WebCoreJobsTest {

    /**
     * keytool uses this password for both the keystore and the key, and the server is given it
     * through config to open the keystore.
     */
    private static final String KEYSTORE_PASSWORD = "Web-Keystore-1";

    private final TestServer server = TestServer.get();
    private final Browser browser = server.browser();

    /** W1: the server answers on its web port. */
    @Test
    void serverAnswersOnWebPort() {
        // A static page served without login shows the port answers.
        HttpResponse<String> response = browser.get("/html/unsupportedbrowser.html");
        assertEquals(200, response.statusCode());
    }

    /**
     * W1: the HTTPS connector comes with the keystore: without one the server runs HTTP only,
     * with one (made by the JDK's keytool, with the configured password) it answers over TLS on
     * the SSL port.
     */
    @Test
    void httpsWhenKeystoreExists() throws Exception {
        // The keystore is created at the path where the server's KeyStoreManager looks for it.
        Path keystore = KeyStoreManager.getInstance(server.controller()).getKeyStorePath();
        int sslPort;
        // Binding port 0 picks a free port. The socket is closed at once so the TLS connector can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            sslPort = socket.getLocalPort();
        }
        WebInterfaceServer tls;
        try {
            server.setConfig("webinterface.ssl.port", String.valueOf(sslPort));
            server.setConfig("webinterface.port", "0");
            WebInterfaceServer plain = new WebInterfaceServer(server.controller(),
                "http://localhost");
            // No keystore exists yet, so this instance has only the plain HTTP connector.
            assertEquals(1, plain.getServer().getConnectors().length);

            // keytool from the running JDK's java.home makes an RSA key pair, valid for 2 days,
            // for localhost. The SAN entry lets the HTTP client's hostname check pass. An exit
            // code of 0 is required.
            Process keytool = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keystore.toString(), "-storepass", KEYSTORE_PASSWORD,
                "-keypass", KEYSTORE_PASSWORD, "-alias", "web", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start();
            assertEquals(0, keytool.waitFor());
            server.setConfig("webinterface.ssl.keystore.password", KEYSTORE_PASSWORD);
            // With the keystore and its password present, this instance gets a second connector,
            // the TLS one.
            tls = new WebInterfaceServer(server.controller(), "https://localhost:" + sslPort);
        } finally {
            // The config is restored before the TLS checks and even when keytool fails; the web
            // port goes back to the running server's port.
            server.setConfig("webinterface.ssl.port", null);
            server.setConfig("webinterface.ssl.keystore.password", null);
            server.setConfig("webinterface.port", String.valueOf(server.port()));
        }
        try {
            assertEquals(2, tls.getServer().getConnectors().length);
            tls.getServer().start();
            // The trust store is loaded from the same keystore file, so the client trusts the
            // self-signed certificate.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore)) {
                trusted.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            HttpResponse<String> response = HttpClient.newBuilder().sslContext(ssl).build().send(
                HttpRequest.newBuilder(URI.create("https://localhost:" + sslPort + "/x")).build(),
                HttpResponse.BodyHandlers.ofString());
            // A present SSL session proves the answer came over TLS. The 404 for the unknown path
            // /x shows the server handled the request.
            assertTrue(response.sslSession().isPresent());
            assertEquals(404, response.statusCode());
        } finally {
            // Stopping the instance and deleting the keystore leave later tests without a
            // keystore.
            tls.getServer().stop();
            Files.deleteIfExists(keystore);
        }
    }

    /** W10: static files from web-resources with MIME type and Last-Modified; traversal 404. */
    @Test
    void staticFilesAndTraversal() {
        HttpResponse<String> page = browser.get("/html/unsupportedbrowser.html");
        // The MIME type comes from the file's extension, and Last-Modified is set.
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(page.headers().firstValue("Last-Modified").isPresent());
        assertTrue(page.body().contains("Browser not supported"));
        // An encoded slash that would climb from html into templates is not found. The bare
        // directory /html/ is 404 too.
        assertEquals(404, browser.get("/html/..%2Ftemplates/picasso/pages/extern/login.vm")
            .statusCode());
        assertEquals(404, browser.get("/html/").statusCode());
    }

    /**
     * W9: an unknown path gets the branded error page; a JSON request the bare message; an
     * avatar error an empty body.
     */
    @Test
    void errorPages() {
        HttpResponse<String> html = browser.get("/no/such/page");
        assertEquals(404, html.statusCode());
        // Browsers get an HTML page with the status heading.
        assertTrue(html.body().contains("<h1>Error 404</h1>"), html.body());
        HttpResponse<String> json = browser.get("/no/such/page", "Accept", "application/json");
        assertEquals(404, json.statusCode());
        // A request that accepts JSON gets only the reason phrase.
        assertEquals("Not Found", json.body().trim());
        HttpResponse<String> avatar = browser.get("/avatars/no-such-account");
        // Only an error status is required, but the body must be empty.
        assertTrue(avatar.statusCode() >= 400, "" + avatar.statusCode());
        assertEquals("", avatar.body());
    }
}
