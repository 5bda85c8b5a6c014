/*
 * Tests the Shibboleth login paths with headers that stand in for a service provider placed in
 * front of the server. The shared SETTINGS map the attribute roles to header names and switch the
 * auth chain to shib before each test, and every key is cleared again after it. spLogin sends
 * those headers to /login/shibboleth/client and returns the shibboleth JSON object. The tests use
 * it to check how accounts are created and updated, how a client logs in over RPC with the issued
 * token, and how the IdP discovery feed is used.
 */
package de.prinonor.powerfolder.server.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.RpcClient;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.DateUtil;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Shibboleth (SAML) jobs: the attributes the service provider in front of the server hands on
 * as SAML&lt;name&gt; headers, the token login of clients and the IdP selection.
 */
class ShibbolethJobsTest {

    /**
     * A LinkedHashMap keeps the insertion order, so the settings are applied and cleared in this
     * order. Each value is an attribute name, and the headers send it behind the SAML prefix, for
     * example SAMLeppn.
     */
    private static final Map<String, String> SETTINGS = new LinkedHashMap<>();
    static {
        SETTINGS.put("server.auth.chain", "shib");
        SETTINGS.put("shibboleth.attribute.sessionid", "Shib-Session-ID");
        SETTINGS.put("shibboleth.attribute.mail", "mail");
        SETTINGS.put("shibboleth.attribute.persistentid", "persistent-id");
        SETTINGS.put("shibboleth.attribute.username", "eppn");
        SETTINGS.put("shibboleth.attribute.givenname", "givenName");
        SETTINGS.put("shibboleth.attribute.surname", "sn");
        SETTINGS.put("shibboleth.attribute.organization", "o");
        SETTINGS.put("shibboleth.attribute.custom1", "employeeType");
        SETTINGS.put("shibboleth.attribute.expiration", "expiry");
        SETTINGS.put("shibboleth.create_organizations", "true");
    }

    private final TestServer server = TestServer.get();
    private final AccountStore accounts = DAOProvider.getInstance(server.controller())
        .getAccountDAO();

    @BeforeEach
    void enableShibboleth() {
        // Setting the configuration per test is needed because the server is shared, and restore
        // undoes it afterwards.
        SETTINGS.forEach(server::setConfig);
    }

    @AfterEach
    void restore() {
        // Setting each key to null clears it, so later tests on the shared server do not run with
        // the shib auth chain.
        SETTINGS.keySet().forEach(key -> server.setConfig(key, null));
    }

    /** The SP's login of a user: GET /login/shibboleth/client with the SAML headers. */
    private JSONObject spLogin(String eppn, String persistentId, String... more) {
        // The headers are flat name/value pairs; eppn fills both mail and username, and the
        // session id is built from it so each user gets its own.
        String[] headers = {"SAMLShib-Session-ID", "_session-" + eppn, "SAMLmail", eppn,
            "SAMLpersistent-id", persistentId, "SAMLeppn", eppn};
        // Extra pairs are appended after the fixed ones, so a caller can add attributes such as
        // SAMLexpiry.
        String[] all = new String[headers.length + more.length];
        System.arraycopy(headers, 0, all, 0, headers.length);
        System.arraycopy(more, 0, all, headers.length, more.length);
        HttpResponse<String> response = server.browser().get("/login/shibboleth/client", all);
        assertEquals(200, response.statusCode(), response.body());
        // The returned object holds the username and token that tokenLogin uses.
        return new JSONObject(response.body()).getJSONObject("shibboleth");
    }

    /**
     * E1: the SAML attributes create the account with names, organization, custom field,
     * expiry and a 5-minute token; the next login finds it by persistent ID and updates it.
     */
    @Test
    void accountFromSaml() throws Exception {
        // The time is taken before the login so the token expiry can be checked against a window:
        // at least before + 5 min, at most now + 5 min.
        long before = System.currentTimeMillis();
        spLogin("e1-user@idp.test", "idp!sp!e1", "SAMLgivenName", "Erna", "SAMLsn", "Eins",
            "SAMLo", "E1 University", "SAMLemployeeType", "staff", "SAMLexpiry",
            "20301231235959Z");

        Account account = accounts.findByShibbolethID("idp!sp!e1");
        assertNotNull(account);
        assertEquals("e1-user@idp.test", account.getUsername());
        assertEquals("Erna", account.getFirstname());
        assertEquals("Eins", account.getSurname());
        assertEquals("staff", account.getCustom1());
        // The organization id is "SHIBBOLETH:" followed by the o value, and with
        // create_organizations set the organization itself is stored.
        assertEquals("SHIBBOLETH:E1 University", account.getOrganizationOID());
        assertNotNull(DAOProvider.getInstance(server.controller()).getOrganizationDAO()
            .findByID("SHIBBOLETH:E1 University"));
        assertEquals(DateUtil.parseDate("20301231235959Z"),
            account.getOSSubscription().getValidTill());
        assertTrue(account.getEmails().contains("e1-user@idp.test"));
        String password = account.getPassword();
        assertTrue(password.startsWith(ShibbolethAuthenticator.TOKEN_PREFIX), password);
        // The token's expiry is the number in milliseconds after its last colon.
        long expiry = Long.parseLong(password.substring(password.lastIndexOf(':') + 1));
        assertTrue(expiry >= before + 5 * 60 * 1000 && expiry <= System.currentTimeMillis()
            + 5 * 60 * 1000, password);

        // The IdP renames the user and sends an unreadable expiry: the account follows the
        // persistent ID and keeps its expiry.
        spLogin("e1-renamed@idp.test", "idp!sp!e1", "SAMLexpiry", "not-a-date");
        // The account is found by its persistent ID, so the new eppn renames it instead of
        // creating another account.
        Account renamed = accounts.findByShibbolethID("idp!sp!e1");
        assertEquals(account.getOID(), renamed.getOID());
        assertEquals("e1-renamed@idp.test", renamed.getUsername());
        assertTrue(renamed.getEmails().contains("e1-renamed@idp.test"));
        // An expiry that cannot be parsed leaves the stored expiry unchanged.
        assertEquals(account.getOSSubscription().getValidTill(),
            renamed.getOSSubscription().getValidTill());
    }

    /**
     * E2: a client logs in with the username and token the SAML login gave it; a wrong or
     * expired token is refused.
     */
    @Test
    void tokenLogin() {
        JSONObject saml = spLogin("e2-user@idp.test", "idp!sp!e2");
        String username = saml.getString("username");
        String token = saml.getString("token");
        // The token returned by the SAML login works as the password for the RPC login.
        assertTrue(RpcClient.connect(server).service(SecurityService.class)
            .login(username, token.toCharArray()));

        // Adding one character to the token makes the login throw instead of returning false.
        assertThrows(RuntimeException.class, () -> RpcClient.connect(server)
            .service(SecurityService.class).login(username, (token + "x").toCharArray()));

        Account account = accounts.findByUsername(username);
        // The token has the same form, text then a colon then the expiry in milliseconds, but its
        // expiry is one second in the past.
        String expired = "abc:" + (System.currentTimeMillis() - 1000);
        account.setPasswordPlain(ShibbolethAuthenticator.TOKEN_PREFIX, expired);
        // The account must be stored again, because the RPC login reads the token from the account
        // store.
        accounts.store(account);
        assertThrows(RuntimeException.class, () -> RpcClient.connect(server)
            .service(SecurityService.class).login(username, expired.toCharArray()));
    }

    /**
     * E3: /api/idpd answers the IdPs of the discovery feed (a local listener here); the login
     * page links the SP's login URL with the way back to /login/shibboleth.
     */
    @Test
    void identityProviderSelection() throws Exception {
        String feed = "[{\"entityID\":\"https://idp.e3.test/idp\",\"DisplayNames\":"
            + "[{\"value\":\"E3 College\",\"lang\":\"en\"}]}]";
        // Port 0 on the loopback address lets the system choose a free port, which is read back
        // when the feed URL is built.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/DiscoFeed", exchange -> {
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The content length is the exact size of the UTF-8 body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        String feedUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/DiscoFeed";
        try {
            server.setConfig("server.idp.disco_feed_url", feedUrl);
            HttpResponse<String> idps = server.browser().get("/api/idpd");
            assertEquals(200, idps.statusCode(), idps.body());
            assertEquals("E3 College", new JSONArray(idps.body()).getJSONObject(0)
                .getJSONArray("DisplayNames").getJSONObject(0).getString("value"));
            String login = server.browser().get("/login").body();
            // The target in the SP login link has its colons encoded as %3A but its slashes left
            // as they are, and the link ends at /login/shibboleth followed by a closing quote.
            assertTrue(login.contains("/Shibboleth.sso/Login?target=http%3A//localhost%3A"
                + server.port() + "/login/shibboleth\""), login);
        } finally {
            // Clearing the feed URL before stopping the listener leaves no setting on the shared
            // server that points at a closed port; stop(0) closes at once.
            server.setConfig("server.idp.disco_feed_url", null);
            http.stop(0);
        }
    }
}
