/*
 * Starts an UnboundID in-memory directory on a loopback port for one test, seeds it with the base
 * entry and the People and Groups units, and points the shared test server's ldap.1.* settings at
 * it. Tests add and change entries as LDIF lines, with the SDK's checked exceptions turned into
 * IllegalStateException. Each setting's old value is recorded before its first override. close
 * shuts the directory down, then writes those values back even if shutdown fails.
 */
package de.prinonor.powerfolder.test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFException;

import de.prinonor.powerfolder.util.LoginUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An LDAP directory (UnboundID's in-memory server) on a free port for one test, with the shared
 * test server's first LDAP configuration (ldap.1.*) pointed at it; {@link #close()} stops it and
 * restores the settings; usernames need not be e-mail addresses meanwhile. Base {@value #BASE}
 * with the units People and Groups.
 */
public final class TestLdap implements AutoCloseable {

    public static final String BASE = "dc=example,dc=test";
    public static final String PEOPLE = "ou=People," + BASE;
    /**
     * Lies outside BASE; the in-memory server accepts a bind as this DN only because the
     * constructor registers it as additional bind credentials.
     */
    public static final String BIND_DN = "cn=Directory Manager";
    public static final String BIND_PASSWORD = "Ldap-Bind-1";

    private final TestServer server;
    private final InMemoryDirectoryServer directory;
    private final Map<String, String> saved = new LinkedHashMap<>();

    private TestLdap(TestServer server) throws Exception {
        this.server = server;
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials(BIND_DN, BIND_PASSWORD);
        // Port 0 picks a free port. The null argument is the StartTLS socket factory, so the
        // listener speaks plain LDAP only.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP",
            InetAddress.getLoopbackAddress(), 0, null));
        // No schema check: entries may carry directory-specific attributes (memberOf, ...).
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        // Parents come first: the in-memory server rejects an entry whose parent entry does not
        // exist, so BASE must precede the units, and the units must precede people and groups.
        directory.add("dn: " + BASE, "objectClass: top", "objectClass: domain", "dc: example");
        directory.add("dn: " + PEOPLE, "objectClass: top", "objectClass: organizationalUnit",
            "ou: People");
        directory.add("dn: ou=Groups," + BASE, "objectClass: top",
            "objectClass: organizationalUnit", "ou: Groups");
        directory.startListening();
        set("ldap.1.server.url", url());
        set("ldap.1.search.base", BASE);
        set("ldap.1.search.username", BIND_DN);
        set("ldap.1.search.password.obf", LoginUtil.obfuscate(BIND_PASSWORD.toCharArray()));
        // Directory usernames (uid) are no e-mail addresses.
        set("server.username_is_email", "both");
    }

    /**
     * @return a started directory the test server's LDAP configuration 1 points at
     */
    public static TestLdap start(TestServer server) {
        try {
            return new TestLdap(server);
        } catch (Exception e) {
            throw new IllegalStateException("LDAP directory did not start: " + e, e);
        }
    }

    /**
     * @return e.g. ldap://127.0.0.1:12345
     */
    public String url() {
        return "ldap://127.0.0.1:" + directory.getListenPort();
    }

    /**
     * Adds a person under ou=People.
     *
     * @param attributes
     *            more "name: value" lines (e.g. "title: Engineer")
     * @return the DN of the entry
     */
    public String addPerson(String uid, String password, String givenName, String surname,
        String mail, String... attributes)
    {
        String dn = "uid=" + uid + "," + PEOPLE;
        // cn is built from the two names, so given name X and surname Y give cn: X Y. The entry's
        // DN is uid=<uid>,ou=People,dc=example,dc=test.
        List<String> lines = new ArrayList<>(List.of("dn: " + dn, "objectClass: top",
            "objectClass: person", "objectClass: organizationalPerson",
            "objectClass: inetOrgPerson", "uid: " + uid, "userPassword: " + password,
            "givenName: " + givenName, "sn: " + surname, "cn: " + givenName + " " + surname,
            "mail: " + mail));
        // With the schema check off, any attribute name is accepted; a line repeating an attribute
        // above, such as a second mail line, adds another value.
        lines.addAll(List.of(attributes));
        add(lines.toArray(new String[0]));
        return dn;
    }

    /**
     * Adds an entry given as LDIF lines.
     */
    public void add(String... ldifLines) {
        try {
            directory.add(ldifLines);
        } catch (LDAPException | LDIFException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Changes an entry; LDIF lines after the DN, e.g. "replace: title", "title: Manager".
     */
    public void modify(String dn, String... changeLines) {
        List<String> lines = new ArrayList<>(List.of("dn: " + dn, "changetype: modify"));
        lines.addAll(List.of(changeLines));
        try {
            directory.modify(lines.toArray(new String[0]));
        } catch (LDAPException | LDIFException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets a config value of the test server until {@link #close()} (then the old value returns).
     */
    public void set(String key, String value) {
        if (!saved.containsKey(key)) {
            saved.put(key, server.controller().getConfig().getProperty(key));
        }
        server.setConfig(key, value);
    }

    @Override
    public void close() {
        try {
            // true also closes client connections still open, so connections the test server holds
            // do not outlive the directory.
            directory.shutDown(true);
        } finally {
            saved.forEach(server::setConfig);
        }
    }
}
