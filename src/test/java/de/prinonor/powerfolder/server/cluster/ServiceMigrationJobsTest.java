/*
 * Starts a second OtherInstance as a migration source, registers an account and creates a folder
 * there, then points this test server at it through config keys and applyConfig. set records each
 * key's previous value in saved, and disconnect writes them back and applies the config again
 * before stopping the source. The tests run in order: browseSource confirms the connection,
 * copyAccount imports the source account with its folder, and the last two check the migration
 * percentage and migration mails on local organizations.
 */
package de.prinonor.powerfolder.server.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.OtherInstance;
import de.prinonor.powerfolder.test.RpcClient;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Service migration: the test server connects, as its client does, to a source service (another
 * instance of the program with its own database), browses it and copies from it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceMigrationJobsTest {

    private static final String PASSWORD = "Source-Secret-1";
    private static final String USERNAME = "c14-user@jobs.test";

    private static final TestServer server = TestServer.get();
    /**
     * Keys changed by set with their prior values; LinkedHashMap keeps the order they were set, so
     * disconnect restores them in that order.
     */
    private static final Map<String, String> saved = new LinkedHashMap<>();
    private static OtherInstance source;
    /**
     * Created on the source in setup; copyAccount expects it on this server after the copy.
     */
    private static FolderInfo folder;

    @BeforeAll
    static void connectToSource() throws Exception {
        source = OtherInstance.start("source", new Properties());
        // There a person registered and made a folder, as a client does.
        RpcClient device = RpcClient.connect(source.url(), IdGenerator.makeId());
        // Registered and logged in through the source's own services, as a client does, so the
        // account and folder exist only in the source database.
        assertNotNull(device.service(AccountService.class).register(USERNAME, PASSWORD, false,
            null));
        assertTrue(device.service(SecurityService.class).login(USERNAME, PASSWORD
            .toCharArray()));
        folder = new FolderInfo("c14 folder", IdGenerator.makeId());
        device.service(FolderService.class).createFolder(folder);

        set("server.service_migration.copy_folders.enabled", "true");
        set("server.connect", "true");
        set("server.web.url", source.url());
        set("server.connect.username", "admin");
        set("server.connect.password", Base64.getEncoder().encodeToString("Other-Admin-1"
            .getBytes(StandardCharsets.UTF_8)));
        // Applied once, after all keys are set, so the connection settings take effect together.
        ServerContext.getInstance(server.controller()).applyConfig();
    }

    @AfterAll
    static void disconnect() throws Exception {
        // Every saved key gets its previous value back and the config is applied again before the
        // source stops.
        saved.forEach(server::setConfig);
        ServerContext.getInstance(server.controller()).applyConfig();
        if (source != null) {
            source.close();
        }
    }

    /** C13: connected and logged in to the source, whose accounts, groups and orgs are listed. */
    @Test
    @Order(1)
    void browseSource() throws Exception {
        // findConnectionProblem returns null once the connection works; it is polled every 100 ms
        // for up to 8 s, and the assertion prints the source log if it never clears.
        ServiceMigration migration = new ServiceMigration(server.controller());
        long end = System.currentTimeMillis() + 8000;
        while (migration.findConnectionProblem() != null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertNull(migration.findConnectionProblem(), source.log());
        assertTrue(migration.isServiceConnected());
        // Exactly one source account matches the username filter.
        List<Account> accounts = migration.listAccounts(byUsername(USERNAME));
        assertEquals(1, accounts.size());
        assertNotNull(migration.listGroups(new GroupFilterModel()));
        assertNotNull(migration.listOrganizations(new OrganizationFilterModel()));
    }

    /** C14: an account of the source is copied here with its folder. */
    @Test
    @Order(2)
    void copyAccount() {
        ServiceMigration migration = new ServiceMigration(server.controller());
        // The remote account comes from the source's listing; copyAccountTree with true must
        // return true when run as this server's admin.
        Account remote = migration.listAccounts(byUsername(USERNAME)).get(0);
        // An admin of this server runs it.
        Account admin = DAOProvider.getInstance(server.controller()).getAccountDAO()
            .findByUsername(TestServer.ADMIN_USERNAME);
        assertTrue(server.callAs(admin, () -> migration.copyAccountTree(remote, true)));
        // The copy keeps the source OID, so a local lookup by remote.getOID() finds it.
        Account local = DAOProvider.getInstance(server.controller()).getAccountDAO().findByOID(
            remote.getOID());
        assertNotNull(local);
        // The charged folders must include the source folder and the folder repository must have
        // it, so the folder came across, not only the account.
        assertTrue(local.getFoldersCharged().contains(folder), local.getFoldersCharged()
            .toString());
        assertNotNull(server.controller().getFolderRepository().getFolder(folder));
    }

    /** C15: an org's migration percentage (-1 for a placeholder); its admins get the mail. */
    @Test
    @Order(3)
    void progressAndMails() {
        ServiceMigration migration = new ServiceMigration(server.controller());
        Organization org = new Organization(IdGenerator.makeId());
        org.setName("c15 org");
        org.getOSSubscription().setStorageSizeUnlimited();
        // The status is set before the org is stored; a placeholder org reports -1 instead of a
        // percentage.
        ServiceMigration.setMigrationStatus(org, ServiceMigration.MigrationStatus.PLACEHOLDER);
        dao().getOrganizationDAO().store(org);
        assertEquals(-1, migration.computeMigrationPercentage(org, false));
        ServiceMigration.setMigrationStatus(org, ServiceMigration.MigrationStatus.ACTIVE);
        dao().getOrganizationDAO().store(org);
        // Switched to ACTIVE while the org has no accounts yet, the percentage is 100.
        assertEquals(100, migration.computeMigrationPercentage(org, false));

        Account admin = server.createAccount("c15-admin@jobs.test", PASSWORD);
        admin.setOrganizationOID(org.getOID());
        // The admin gets the admin permission for this org and the create permission; the member
        // gets neither.
        admin.grant(new OrganizationAdminPermission(org), OrganizationCreatePermission.INSTANCE);
        dao().getAccountDAO().store(admin);
        Account member = server.createAccount("c15-member@jobs.test", PASSWORD);
        member.setOrganizationOID(org.getOID());
        dao().getAccountDAO().store(member);
        try (TestMail mail = TestMail.start(server)) {
            // With the admin restriction on, the admin receives the mail within 5 s and the member
            // none.
            mail.set("server.organization.admin_restrict", "true");
            migration.sendMigrationEmails(org);
            assertNotNull(mail.awaitMail("c15-admin@jobs.test", 5000));
            assertTrue(mail.mailsTo("c15-member@jobs.test").isEmpty());
        }
    }

    /** C15: without the admin restriction (the default) the org admins get the mail too. */
    @Test
    @Order(4)
    void mailsWithoutAdminRestriction() {
        // No migration status is set on this org before the mails go out.
        Organization org = new Organization(IdGenerator.makeId());
        org.setName("c15 open org");
        org.getOSSubscription().setStorageSizeUnlimited();
        dao().getOrganizationDAO().store(org);
        Account admin = server.createAccount("c15-open-admin@jobs.test", PASSWORD);
        admin.setOrganizationOID(org.getOID());
        admin.grant(new OrganizationAdminPermission(org), OrganizationCreatePermission.INSTANCE);
        dao().getAccountDAO().store(admin);
        try (TestMail mail = TestMail.start(server)) {
            // Set explicitly to false rather than left to the default.
            mail.set("server.organization.admin_restrict", "false");
            new ServiceMigration(server.controller()).sendMigrationEmails(org);
            assertNotNull(mail.awaitMail("c15-open-admin@jobs.test", 5000));
        }
    }

    private static DAOProvider dao() {
        return DAOProvider.getInstance(server.controller());
    }

    private static AccountFilterModel byUsername(String username) {
        // Filters on the username alone.
        AccountFilterModel filter = new AccountFilterModel();
        filter.setUsername(username);
        return filter;
    }

    private static void set(String key, String value) {
        // Records the current value before overwriting it, so disconnect can restore it; a key
        // that had no value is recorded as null.
        saved.put(key, server.controller().getConfig().getProperty(key));
        server.setConfig(key, value);
    }
}
