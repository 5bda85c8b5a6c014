/*
 * Runs the LDAP account jobs against an in-memory directory that TestLdap starts for each test and
 * that try-with-resources closes at the end. The tests set configuration through the directory
 * handle, add entries, then run the bulk import directly through LdapAccountImporter or log in
 * through the /login form. Each test then reads the outcome back from the shared server's account
 * store by username or DN.
 */
package de.prinonor.powerfolder.server.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.TestLdap;
import de.prinonor.powerfolder.test.TestServer;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * LDAP directory jobs against an in-memory directory: the bulk import and the sync of one user
 * on login.
 */
class LdapJobsTest {

    private final TestServer server = TestServer.get();
    private final AccountStore accounts = DAOProvider.getInstance(server.controller())
        .getAccountDAO();

    /**
     * Returns "" when there is no Location header, so a failed check shows the empty value instead
     * of throwing.
     */
    private static String location(HttpResponse<?> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    /**
     * Posts the login form and returns the raw response; callers read the status themselves: 302
     * for success, 401 for a refusal.
     */
    private HttpResponse<String> login(String username, String password) {
        return server.browser().post("/login",
            Map.of("Username", username, "Password", password));
    }

    /**
     * E4: the bulk import creates the directory's accounts, links an existing one, skips
     * disabled and system entries, imports the groups and answers the counts as JSON.
     */
    @Test
    void bulkImport() {
        try (TestLdap ldap = TestLdap.start(server)) {
            // The group count of 2 checked below relies on group sync being on for directory
            // configuration 1.
            ldap.set("ldap.1.groups.sync.enabled", "true");
            // The groups are referred to only through the memberOf values; their names e4-staff
            // and e4-admins come from the cn part.
            String staff = "cn=e4-staff,ou=Groups," + TestLdap.BASE;
            String admins = "cn=e4-admins,ou=Groups," + TestLdap.BASE;
            ldap.addPerson("e4-anna", "Anna-Pw-1", "Anna", "Arndt", "e4-anna@example.test",
                "title: Engineer", "telephoneNumber: +49 30 1234", "memberOf: " + staff,
                "memberOf: " + admins);
            ldap.addPerson("e4-bert", "Bert-Pw-1", "Bert", "Brandt", "e4-bert@example.test",
                "memberOf: " + staff);
            // This entry carries a userAccountControl value, and the test expects the import to
            // leave no account for it.
            ldap.addPerson("e4-off", "Off-Pw-1", "Otto", "Off", "e4-off@example.test",
                "userAccountControl: 514");
            // The sm_ username prefix is the other entry the test expects the import to skip.
            ldap.addPerson("sm_e4svc", "Svc-Pw-1", "Service", "Account", "e4-svc@example.test");
            // A local account already uses this username, so the import must link it to the
            // directory entry instead of creating a second account.
            Account bert = server.createAccount("e4-bert", "Local-Pw-1");

            String reply = new LdapAccountImporter(server.controller(),
                ServerContext.getInstance(server.controller()).getLDAPConfiguration(1))
                    .importAccounts();

            JSONObject json = new JSONObject(reply);
            // 2 accounts means e4-anna and the linked e4-bert; e4-off and sm_e4svc are not
            // counted.
            assertEquals(2, json.getInt("numberOfAccounts"), reply);
            assertEquals(2, json.getInt("numberOfGroups"), reply);
            Account anna = accounts.findByUsername("e4-anna");
            assertNotNull(anna);
            // The DN is stored in lowercase, the same form that the login tests compare against
            // with toLowerCase.
            assertEquals("uid=e4-anna,ou=people,dc=example,dc=test", anna.getLdapDN());
            assertEquals("Anna", anna.getFirstname());
            assertEquals("Arndt", anna.getSurname());
            assertEquals("Engineer", anna.getTitle());
            assertEquals("+49 30 1234", anna.getTelephone());
            assertTrue(anna.getEmails().contains("e4-anna@example.test"), anna.getEmails()
                .toString());
            // The names are collected into a set so the check ignores the order of the groups.
            Set<String> groups = new TreeSet<>();
            for (Group group : anna.getGroups()) {
                groups.add(group.getName());
            }
            assertEquals(Set.of("e4-admins", "e4-staff"), groups);
            Account linked = accounts.findByUsername("e4-bert");
            assertEquals(bert.getOID(), linked.getOID());
            assertEquals("uid=e4-bert,ou=people,dc=example,dc=test", linked.getLdapDN());
            assertNull(accounts.findByUsername("e4-off"));
            assertNull(accounts.findByUsername("sm_e4svc"));
        }
    }

    /**
     * E5: with LDAP in the auth chain a directory user logs in with the directory password:
     * the account is created from the entry, synced from it on the next login; a wrong
     * password is refused.
     */
    @Test
    void ldapLoginSyncsAccount() {
        try (TestLdap ldap = TestLdap.start(server)) {
            // LDAP comes first in the chain, so the directory password is the one checked, with
            // the local database as the fallback.
            ldap.set("server.auth.chain", "ldap,db");
            String dn = ldap.addPerson("e5-carla", "Carla-Pw-1", "Carla", "Conrad",
                "e5-carla@example.test", "title: Engineer");

            // The first successful login creates the account from the directory entry and
            // redirects to /files.
            HttpResponse<String> first = login("e5-carla", "Carla-Pw-1");
            assertEquals(302, first.statusCode(), first.body());
            assertTrue(location(first).endsWith("/files"), location(first));
            Account created = accounts.findByUsername("e5-carla");
            assertEquals(dn.toLowerCase(), created.getLdapDN());
            assertEquals("Carla", created.getFirstname());
            assertEquals("Engineer", created.getTitle());
            assertTrue(created.getEmails().contains("e5-carla@example.test"));

            // The title is changed in the directory only; the second login must copy it into the
            // same account, with the same OID.
            ldap.modify(dn, "replace: title", "title: Manager");
            assertEquals(302, login("e5-carla", "Carla-Pw-1").statusCode());
            Account synced = accounts.findByUsername("e5-carla");
            assertEquals(created.getOID(), synced.getOID());
            assertEquals("Manager", synced.getTitle());

            assertEquals(401, login("e5-carla", "Wrong-Pw-1").statusCode());
        }
    }

    /**
     * E5 rule: a DN with an escaped comma (Active Directory) is stored by the login sync in the
     * form the bulk import stores it, so both find the same account by DN.
     */
    @Test
    void loginKeepsImportedDn() {
        try (TestLdap ldap = TestLdap.start(server)) {
            ldap.set("server.auth.chain", "ldap,db");
            // With this server type the username is taken from sAMAccountName instead of uid.
            ldap.set("ldap.1.server.type", "ACTIVE_DIRECTORY");
            // The Java literal "\\," puts the escaped comma \, into the DN.
            String dn = "cn=Doe\\, E5,ou=People," + TestLdap.BASE;
            ldap.add("dn: " + dn, "objectClass: top", "objectClass: person",
                "objectClass: user", "cn: Doe, E5", "sn: Doe", "givenName: E5",
                "sAMAccountName: e5-doe", "userPassword: Doe-Pw-1",
                "distinguishedName: " + dn);
            new LdapAccountImporter(server.controller(),
                ServerContext.getInstance(server.controller()).getLDAPConfiguration(1))
                    .importAccounts();
            String imported = accounts.findByUsername("e5-doe").getLdapDN();
            // The import stores the DN in lowercase with the escape kept, and the login sync must
            // store exactly this value.
            assertEquals(dn.toLowerCase(), imported);

            assertEquals(302, login("e5-doe", "Doe-Pw-1").statusCode());
            assertEquals(imported, accounts.findByUsername("e5-doe").getLdapDN());
            // Finding the account by the stored DN shows that the import and the login agree on
            // its form.
            assertNotNull(accounts.findByLdapDN(imported));
        }
    }

    /**
     * E5 rule: a user whose DN has an escaped comma in its first part is found and synced on
     * login.
     */
    @Test
    void loginWithEscapedCommaInDn() {
        try (TestLdap ldap = TestLdap.start(server)) {
            ldap.set("server.auth.chain", "ldap,db");
            // This uses the default server type with uid, so the escaped comma is checked on the
            // inetOrgPerson lookup path as well.
            String dn = "cn=Poe\\, E5,ou=People," + TestLdap.BASE;
            ldap.add("dn: " + dn, "objectClass: top", "objectClass: person",
                "objectClass: inetOrgPerson", "cn: Poe, E5", "sn: Poe", "uid: e5-poe",
                "userPassword: Poe-Pw-1");
            assertEquals(302, login("e5-poe", "Poe-Pw-1").statusCode());
            assertEquals(dn.toLowerCase(), accounts.findByUsername("e5-poe").getLdapDN());
        }
    }
}
