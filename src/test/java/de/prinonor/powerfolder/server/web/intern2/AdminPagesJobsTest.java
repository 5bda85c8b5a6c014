/*
 * Drives the server's admin web pages end to end through the shared TestServer. Each test logs in
 * as the server admin or as an organization admin built by orgAdmin, sends HTTP requests through a
 * Browser, and checks status codes, page text, headers, mails or stored accounts. It reads the
 * DAOs directly to set up state and to confirm what a page changed. Tests that create
 * organizations delete them afterwards, but accounts stay behind, so each test's usernames carry
 * their own prefix (d3-, d4-, d5-).
 */
package de.prinonor.powerfolder.server.web.intern2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

/**
 * The administration pages: dashboard, accounts (import and export), organizations and logs.
 */
class AdminPagesJobsTest {

    /**
     * One password for every account the tests create, so any of them can log in with it.
     */
    private static final String PASSWORD = "Admin-Page-Secret-1";

    /**
     * The DAO provider and account store come from the same server the requests go to, so changes
     * made over HTTP are visible to direct lookups.
     */
    private final TestServer server = TestServer.get();
    private final DAOProvider dao = DAOProvider.getInstance(server.controller());
    private final AccountStore accounts = dao.getAccountDAO();

    /**
     * Logs in again on each call and returns a new browser session with the built-in admin
     * credentials.
     */
    private Browser admin() {
        return server.login(TestServer.ADMIN_USERNAME, TestServer.ADMIN_PASSWORD);
    }

    /** An account that administers (and belongs to) a new organization. */
    private Account orgAdmin(String username, Organization org) {
        // The organization is stored first so the account can be given its OID and an admin
        // permission on it. The account is then stored again to persist the membership and the
        // grant on the object returned by createAccount.
        dao.getOrganizationDAO().store(org);
        Account account = server.createAccount(username, PASSWORD);
        account.setOrganizationOID(org.getOID());
        account.grant(new OrganizationAdminPermission(org.getOID()));
        accounts.store(account);
        return account;
    }

    /**
     * Builds an organization with a fresh id and unlimited storage but does not store it; callers
     * do that themselves or through orgAdmin.
     */
    private static Organization org(String name) {
        Organization org = new Organization(IdGenerator.makeId());
        org.setName(name);
        org.getOSSubscription().setStorageSizeUnlimited();
        return org;
    }

    /** D2: the admin sees the licence limit, this server and the latest version from the site. */
    @Test
    void dashboardShowsLicenceServerAndLatestVersion() throws Exception {
        // Port 0 makes the OS pick a free port, which is read back below to build the update URL.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/PowerFolderServer_LatestVersion.txt", exchange -> {
            // The trailing newline is part of the served file, yet the page shows exactly
            // "(latest: 99.1.2)".
            byte[] body = "99.1.2\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        try {
            server.setConfig("update.version.url", "http://127.0.0.1:"
                + site.getAddress().getPort() + "/PowerFolderServer_LatestVersion.txt");
            HttpResponse<String> page = admin().get("/admin/dashboard");
            assertEquals(200, page.statusCode(), page.body());
            assertTrue(page.body().contains("(latest: 99.1.2)"), page.body());
            // No valid licence: the page names no licence limit.
            assertTrue(page.body().contains("Account limit: none"), page.body());
            String serverName = dao.getServerDAO().getAllServers().get(0).getName();
            assertTrue(page.body().contains("Server: " + serverName), page.body());
        } finally {
            server.setConfig("update.version.url", null);
            site.stop(0);
        }
        // An organization admin whose organization is gone is sent to the files.
        Organization org = org("D2 Org");
        orgAdmin("d2-orgadmin", org);
        // Deleting the organization leaves the account with an organization OID and an admin
        // permission that point at nothing; the dashboard answers such an account with a redirect
        // ending in /files.
        dao.getOrganizationDAO().delete(org);
        HttpResponse<String> orphan = server.login("d2-orgadmin", PASSWORD).get("/admin/dashboard");
        assertEquals(302, orphan.statusCode());
        assertTrue(orphan.headers().firstValue("Location").orElse("").endsWith("/files"));
    }

    /** D3: an organization admin imports accounts from a CSV file into the own organization. */
    @Test
    void accountsPageImportsCsv() {
        Organization org = org("D3 Org");
        orgAdmin("d3-orgadmin", org);
        try {
            Browser browser = server.login("d3-orgadmin", PASSWORD);
            assertEquals(200, browser.get("/admin/accounts").statusCode());
            // The multipart body is built by hand. The boundary line opens the part, a blank CRLF
            // line ends the part headers, and "--boundary--" closes the body; the field must be
            // named accountscsv.
            String boundary = "d3boundary";
            // The eight columns are separated by semicolons. The first row leaves organization
            // empty and is placed in the admin's own organization, while the second names an
            // organization the admin does not run.
            String csv = "username;firstname;surname;organization;storage;c1;c2;c3\n"
                + "d3-new@example.com;Dora;Diaz;;7;one;;\n"
                + "d3-foreign@example.com;Fred;Foe;Other Org;;;;\n";
            String body = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"accountscsv\"; filename=\"a.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--" + boundary + "--\r\n";
            browser.post("/admin/accounts", "multipart/form-data; boundary=" + boundary, body);

            Account imported = accounts.findByUsername("d3-new@example.com");
            assertNotNull(imported);
            assertEquals("Dora", imported.getFirstname());
            assertEquals("one", imported.getCustom1());
            assertEquals(org.getOID(), imported.getOrganizationOID());
            // The storage column is read as gigabytes: 7 becomes 7 × 1024³ = 7516192768 bytes. The
            // 7L keeps the product in long, because the int product would overflow.
            assertEquals(7L * 1024 * 1024 * 1024,
                imported.getOSSubscription().getStorageSize());
            // Not the admin's organization: refused.
            assertNull(accounts.findByUsername("d3-foreign@example.com"));
        } finally {
            dao.getOrganizationDAO().delete(org);
        }
    }

    /**
     * Wraps a CSV text in the same single-part multipart body as accountsPageImportsCsv and posts
     * it to the accounts page.
     */
    private static HttpResponse<String> importCsv(Browser browser, String csv) {
        String boundary = "d3boundary";
        return browser.post("/admin/accounts", "multipart/form-data; boundary=" + boundary, "--"
            + boundary + "\r\nContent-Disposition: form-data; name=\"accountscsv\"; "
            + "filename=\"a.csv\"\r\nContent-Type: text/csv\r\n\r\n" + csv + "\r\n--"
            + boundary + "--\r\n");
    }

    /** D3: a member of one organization who administers another may not import into the first. */
    @Test
    void accountsImportOnlyIntoAdministeredOrganization() {
        Organization own = org("D3 Member Org");
        Organization other = org("D3 Admin Org");
        // orgAdmin makes the account a member of other; the next lines move its membership to own
        // while it keeps admin rights only on other.
        Account admin = orgAdmin("d3-otheradmin", other);
        dao.getOrganizationDAO().store(own);
        admin.setOrganizationOID(own.getOID());
        accounts.store(admin);
        try {
            importCsv(server.login("d3-otheradmin", PASSWORD),
                "username;firstname;surname;organization;storage;c1;c2;c3\n"
                + "d3-member@example.com;Mia;May;D3 Member Org;;;;\n");
            // Membership alone does not allow the import: the row names own, which the account
            // does not administer, so no account is created.
            assertNull(accounts.findByUsername("d3-member@example.com"));
        } finally {
            dao.getOrganizationDAO().delete(own);
            dao.getOrganizationDAO().delete(other);
        }
    }

    /** D3: a row with a non-numeric storage fails alone; the rows after it are imported. */
    @Test
    void accountsImportSkipsRowWithInvalidStorage() {
        // The response is not checked here, because the outcome is judged per row: "lots" is not a
        // number, so only that row fails, and the row after it with storage 3 is created.
        importCsv(admin(), "username;firstname;surname;organization;storage;c1;c2;c3\n"
            + "d3-badsize@example.com;Bea;Bee;;lots;;;\n"
            + "d3-after@example.com;Al;Ace;;3;;;\n");
        assertNull(accounts.findByUsername("d3-badsize@example.com"));
        assertNotNull(accounts.findByUsername("d3-after@example.com"));
    }

    /** D3: a file with a row of too few columns is refused with the import error. */
    @Test
    void accountsImportRefusesShortRow() {
        // The second row has only 2 of the 8 columns, which fails the whole file with 400 instead
        // of skipping the row.
        HttpResponse<String> response = importCsv(admin(),
            "username;firstname;surname;organization;storage;c1;c2;c3\n"
            + "d3-short@example.com;Sam\n");
        assertEquals(400, response.statusCode(), response.body());
    }

    /** D4: the admin downloads matching accounts as CSV, or gets them zipped by mail. */
    @Test
    void accountsExportAsCsvOrMail() throws Exception {
        server.createAccount("d4-first@example.com", PASSWORD);
        server.createAccount("d4-second@example.com", PASSWORD);
        Browser admin = admin();
        // The query "d4-" matches both accounts, and the download's Content-Disposition file name
        // contains the query text.
        HttpResponse<String> csv = admin.get("/admin/accounts.csv?query=d4-");
        assertEquals(200, csv.statusCode(), csv.body());
        assertTrue(csv.headers().firstValue("Content-Disposition").orElse("")
            .contains("accounts-d4-"));
        assertTrue(csv.body().contains("d4-first@example.com"), csv.body());
        assertTrue(csv.body().contains("d4-second@example.com"), csv.body());

        // The mail capture runs only inside this block. Adding email= makes the export go out by
        // mail, and the page only confirms where it was sent.
        try (TestMail mail = TestMail.start(server)) {
            HttpResponse<String> mailed = admin.get(
                "/admin/accounts.csv?query=d4-first&email=d4-report@example.com");
            assertTrue(mailed.body().contains("emailed to d4-report@example.com"));
            MimeMessage message = mail.awaitMail("d4-report@example.com", 10_000);
            Multipart parts = (Multipart) message.getContent();
            // The zip is taken from the message's last body part and must hold at least one entry
            // with the filtered CSV.
            byte[] zip = parts.getBodyPart(parts.getCount() - 1).getInputStream().readAllBytes();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                assertNotNull(in.getNextEntry());
                String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertTrue(content.contains("d4-first@example.com"), content);
                assertFalse(content.contains("d4-second@example.com"), content);
            }
        }
    }

    /**
     * D4: the admin's export lists accounts with and without organization, an organization
     * admin's only the organization's members.
     */
    @Test
    void accountsExportWithOrganizations() {
        Organization org = org("D4 Org");
        orgAdmin("d4org-admin", org);
        // The member belongs to the organization and the loner to none. The server admin's export
        // lists both, while the organization admin's export lists only the member.
        Account member = server.createAccount("d4org-member@example.com", PASSWORD);
        member.setOrganizationOID(org.getOID());
        accounts.store(member);
        server.createAccount("d4org-loner@example.com", PASSWORD);
        try {
            String all = admin().get("/admin/accounts.csv").body();
            assertTrue(all.contains("d4org-member@example.com"), all);
            assertTrue(all.contains("d4org-loner@example.com"), all);
            String own = server.login("d4org-admin", PASSWORD).get("/admin/accounts.csv").body();
            assertTrue(own.contains("d4org-member@example.com"), own);
            assertFalse(own.contains("d4org-loner@example.com"), own);
        } finally {
            dao.getOrganizationDAO().delete(org);
        }
    }

    /** D5: an organization admin gets the organizations page; no source service, no migration. */
    @Test
    void organizationsPageForOrgAdmin() {
        Organization org = org("D5 Org");
        orgAdmin("d5-orgadmin", org);
        try {
            HttpResponse<String> page = server.login("d5-orgadmin", PASSWORD)
                .get("/admin/organizations");
            assertEquals(200, page.statusCode(), page.body());
            assertFalse(page.body().contains("Migration from a service"), page.body());
            // An account with no admin rights is refused the same page with 403.
            server.createAccount("d5-user", PASSWORD);
            assertEquals(403, server.login("d5-user", PASSWORD).get("/admin/organizations")
                .statusCode());
        } finally {
            dao.getOrganizationDAO().delete(org);
        }
    }

    /** D7: the admin downloads the zipped log file and thread dumps. */
    @Test
    void logFileAndThreadDumps() throws Exception {
        Browser admin = admin();
        // getBytes keeps the binary zip intact; its first entry must be named server.log.
        HttpResponse<byte[]> log = admin.getBytes("/admin/logs?action=downloadFile");
        assertEquals(200, log.statusCode());
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(log.body()))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("server.log", entry.getName());
        }
        HttpResponse<String> all = admin.get("/admin/logs?action=threadDumpAll");
        assertEquals(200, all.statusCode());
        // All threads of the program, this test's own included.
        assertTrue(all.body().contains("\"" + Thread.currentThread().getName() + "\""));
        assertTrue(all.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
    }

    /** D8: the admin gets a link to a support package (report, log) kept for 60 days. */
    @Test
    void supportPackageLink() {
        // The support package is not sent in the response; the server answers with a 302 whose
        // Location ends in /getlink/ followed by the link id.
        HttpResponse<String> created = admin().get("/admin/logs?action=getSupportPackage");
        assertEquals(302, created.statusCode(), created.body());
        String location = created.headers().firstValue("Location").orElseThrow();
        assertTrue(location.contains("/getlink/"), location);
        String linkId = location.substring(location.lastIndexOf('/') + 1);
        Folder serverFolder = ServerContext.getInstance(server.controller()).getServerFolder();
        // The link is looked up among the file links of the server folder by that id, and
        // orElseThrow fails the test if it is absent.
        FileLink link = dao.getFileLinkDAO().findByFolder(serverFolder.getInfo()).stream()
            .filter(l -> linkId.equals(l.getId())).findFirst().orElseThrow();
        // Integer division truncates: a link set to 60 days that has already aged a few
        // milliseconds gives 59.99… days, which becomes 59, so both 59 and 60 are accepted.
        long days = (link.getExpirationDate().getTime() - System.currentTimeMillis())
            / (24L * 60 * 60 * 1000);
        assertTrue(days >= 59 && days <= 60, "expires in " + days + " days");
        // The link's relative name resolves to a directory under the server folder's base, which
        // must contain the log and the debug report.
        Path supportPackage = serverFolder.getLocalBase().resolve(link.getRelativeName());
        assertTrue(Files.exists(supportPackage.resolve("server.log")), supportPackage.toString());
        assertTrue(Files.exists(supportPackage.resolve("Debug-report.txt")));
    }
}
