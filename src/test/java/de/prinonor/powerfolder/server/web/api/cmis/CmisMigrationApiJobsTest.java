/*
 * Tests the admin's migration actions over HTTP against a test repository. In @BeforeAll the
 * repository is started, the admin logs in, and the analysis runs to its end, so every test finds
 * repository data. All tests share these static fields. Requests go through call, which posts the
 * action as a form field. json requires a 200 and parses the body, awaitJob polls the current job
 * until it stops, and migrate combines a start with the wait. A job refuses a second start with
 * 409 while it runs, so each test that starts a job waits for it to stop.
 */
package de.prinonor.powerfolder.server.web.api.cmis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.analysis.AnalysisReport;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.OtherInstance;
import de.prinonor.powerfolder.test.TestAlfresco;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;

import java.io.ObjectOutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The by-hand migration actions at /api/cmis-migration (T1, T3, T7-T11) against the Alfresco
 * stand-in, called by an admin's browser.
 */
class CmisMigrationApiJobsTest {

    /**
     * Actions are posted to this path as form data, with the action name in the field action.
     */
    private static final String API = "/api/cmis-migration";

    private static final TestServer server = TestServer.get();
    private static final Controller c = server.controller();
    /**
     * Set in analyse and closed in stop.
     */
    private static TestAlfresco alfresco;
    private static Browser admin;

    /** T1: the admin starts the analysis; a second start while it runs is refused. */
    @BeforeAll
    static void analyse() {
        // The repository is started before the login and before the analysis that reads it.
        alfresco = TestAlfresco.start(server);
        admin = server.login(TestServer.ADMIN_USERNAME, TestServer.ADMIN_PASSWORD);
        // The report is fetched right after the start so that the second start meets a running
        // analysis and gets 409.
        assertTrue(json(call("startAnalysis")).getBoolean("started"));
        AnalysisReport report = AnalysisReportHelper.getReport(c);
        assertEquals(409, call("startAnalysis").statusCode());
        // Waits up to 20000 ms for the report's end date. A missing result fails the test and
        // shows the report's error message.
        TestAlfresco.await(() -> report.getEndDate() != null, 20000, "the analysis");
        assertNotNull(report.getResult(), report.getErrorMessage());
    }

    @AfterAll
    static void stop() {
        alfresco.close();
    }

    /** T1: an analysis that a restart cut short does not keep the next one from starting. */
    @Test
    void analysisAfterRestart() throws Exception {
        // The second instance gets the same repository URL and username as this server.
        Properties config = new Properties();
        config.setProperty("cmis.url", c.getConfig().getProperty("cmis.url"));
        config.setProperty("cmis.username", c.getConfig().getProperty("cmis.username"));
        try (OtherInstance other = OtherInstance.start("t1-restart", config)) {
            // Writes a report object into the migration directory under the helper's file name,
            // where the restarted instance will find it.
            Path file = other.dataDir().resolve("migration").resolve(
                AnalysisReportHelper.REPORT_FILE);
            Files.createDirectories(file.getParent());
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
                out.writeObject(new AnalysisReport(false));
            }
            // After the restart the instance has read that file. Its admin logs in (302 is the
            // redirect of a good login), and the analysis must still start with 200.
            other.restart();
            Browser otherAdmin = new Browser(other.url());
            assertEquals(302, otherAdmin.post("/login", Map.of("Username", "admin",
                "Password", "Other-Admin-1")).statusCode());
            HttpResponse<String> started = otherAdmin.post(API,
                Map.of("action", "startAnalysis"));
            assertEquals(200, started.statusCode(), started.body());
        }
    }

    /** T1: a site of the repository is shown; unknown 404, without id 400. */
    @Test
    void showSite() {
        // A known site gives its display name and file count. An unknown site id is 404, and a
        // call without siteId is 400.
        JSONObject projects = json(call("getSite", "siteId", "projects"));
        assertEquals("Projects", projects.getString("displayName"));
        assertEquals(3, projects.getInt("totalFiles"));
        assertEquals(404, call("getSite", "siteId", "nosuchsite").statusCode());
        assertEquals(400, call("getSite").statusCode());
    }

    /** T3, T8: two sites migrate by id, watched to the end; a second job is cancelled. */
    @Test
    void migrateWatchAndCancel() {
        // A missing siteIds is 400. The comma-separated ids start one job for both sites.
        assertEquals(400, call("startSiteMigration").statusCode());
        JSONObject job = json(call("startSiteMigration", "siteIds", "projects,marketing"));
        // While that job runs, both another site migration and the account migration are refused
        // with 409.
        assertEquals(409, call("startSiteMigration", "siteIds", "hr").statusCode());
        assertEquals(409, call("startAccountMigration").statusCode());
        // The job that ended is the one started. It finished, verified two sites (one per id) and
        // has no failures.
        JSONObject done = awaitJob();
        assertEquals(job.getString("id"), done.getString("id"));
        assertEquals("FINISHED", done.getString("state"));
        assertEquals(2, done.getJSONObject("progress").getJSONObject("counts").getInt("VERIFIED"));
        assertTrue(done.getJSONArray("failures").isEmpty(), done.toString());

        // A new job is cancelled at once. The cancel answers with that job's id, and the stopped
        // job ends as PAUSED.
        JSONObject second = json(call("startSiteMigration", "siteIds", "hr"));
        assertEquals(second.getString("id"), json(call("cancelCurrentJob")).getString("id"));
        assertEquals("PAUSED", awaitJob().getString("state"));
    }

    /** T10: a redundant grant of a migrated site is previewed, then revoked. */
    @Test
    void redundantGrants() {
        // The preview lists grant rows for the migrated site; the test looks for the payroll
        // group's row on the Policies path.
        migrate("hr");
        JSONArray rows = json(call("previewRedundantGrants", "siteId", "hr"))
            .getJSONArray("grantRows");
        JSONObject payroll = null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("oid").equals("M_GROUP_payroll")
                && row.getString("relPath").equals("Policies"))
            {
                payroll = row;
            }
        }
        assertNotNull(payroll, rows.toString());
        // That row is flagged for revoking, and the revoke call removes at least one grant.
        assertTrue(payroll.getBoolean("revoke"));
        assertTrue(json(call("revokeRedundantGrants", "siteId", "hr")).getInt("revokedCount") > 0);
        // A missing siteId is 400; an unknown site is 404 on revoke.
        assertEquals(400, call("previewRedundantGrants").statusCode());
        assertEquals(404, call("revokeRedundantGrants", "siteId", "nosuchsite").statusCode());
    }

    /** T9: a migrated site is purged with its groups. */
    @Test
    void purge() {
        migrate("hr");
        // Migrating the site created its site-manager role group; the purge with deleteGroups
        // removes it again.
        assertNotNull(DAOProvider.getInstance(c).getGroupDAO().findByID("M_ROLE_hr_SiteManager"));
        JSONObject result = json(call("purge", "siteIds", "hr", "deleteAccounts", "true",
            "deleteGroups", "true"));
        // Purging one site deletes one folder without failures.
        assertEquals(1, result.getInt("foldersDeleted"));
        assertTrue(result.getJSONArray("failures").isEmpty(), result.toString());
        assertNull(DAOProvider.getInstance(c).getGroupDAO().findByID("M_ROLE_hr_SiteManager"));
        assertEquals(400, call("purge").statusCode());
    }

    /** T7, T11: the account pre-migration, then the set-password mails in batches. */
    @Test
    void accountMigrationAndMails() {
        // The account migration must finish before any mail is queued; afterwards a migrated
        // account with the M_ OID prefix exists.
        json(call("startAccountMigration"));
        assertEquals("FINISHED", awaitJob().getString("state"));
        assertNotNull(DAOProvider.getInstance(c).getAccountDAO().findByOID("M_erik.huber"));
        try (TestMail mail = TestMail.start(server)) {
            JSONObject queued = json(call("queueEmails"));
            // At least six mails are queued.
            assertTrue(queued.getInt("queued") >= 6, queued.toString());
            // 5 mails a batch: the sixth waits for the next one.
            assertTrue(queued.getInt("pending") > 0, queued.toString());
            // The first batch reaches all five listed addresses within 10000 ms each.
            for (String person : List.of("anna.berger", "ben.keller", "carla.meier",
                "dora.frei", "erik.huber"))
            {
                mail.awaitMail(person + "@example.com", 10000);
            }
            // Polls until no mail is pending, showing that the later batch is sent as well.
            TestAlfresco.await(() -> json(call("getPendingCount")).getInt("pending") == 0,
                10000, "all mails sent");
        }
    }

    /** A plain user gets 403, a visitor 401; an unknown action is 404. */
    @Test
    void adminOnly() {
        // A plain account is refused with 403 for both GET and POST; an anonymous browser gets
        // 401.
        server.createAccount("cmis-plain@mail.test", "Plain-Secret-1");
        Browser user = server.login("cmis-plain@mail.test", "Plain-Secret-1");
        assertEquals(403, user.get(API + "?action=getCurrentJob").statusCode());
        assertEquals(403, user.post(API, Map.of("action", "purge", "siteIds", "projects"))
            .statusCode());
        assertEquals(401, server.browser().get(API + "?action=queueEmails").statusCode());
        // An unknown action posted as the admin is 404.
        assertEquals(404, call("noSuchAction").statusCode());
    }

    // Helpers ////////////////////////////////////////////////////////////////////////////////

    /** Posts the action with the parameters (name, value, ...) as the admin. */
    private static HttpResponse<String> call(String action, String... parameters) {
        // Map.of is immutable, so a HashMap copy takes the parameter pairs. The loop reads (name,
        // value) pairs and ignores an odd last entry: ("siteIds", "hr", "deleteGroups") adds only
        // siteIds=hr.
        Map<String, String> form = new java.util.HashMap<>(Map.of("action", action));
        for (int i = 0; i + 1 < parameters.length; i += 2) {
            form.put(parameters[i], parameters[i + 1]);
        }
        return admin.post(API, form);
    }

    private static JSONObject json(HttpResponse<String> response) {
        // The body is shown when the status is not 200, so a refused action explains itself.
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /** Polls the current job until it no longer runs; @return its last status. */
    private static JSONObject awaitJob() {
        // A one-element array lets the lambda keep the last status, since a captured local must be
        // effectively final. The assignment inside the condition records each poll, for up to
        // 30000 ms.
        JSONObject[] job = new JSONObject[1];
        TestAlfresco.await(() -> !(job[0] = json(call("getCurrentJob"))).getBoolean("running"),
            30000, "the migration job");
        return job[0];
    }

    private static void migrate(String site) {
        // Starts the site's migration and requires it to reach FINISHED before the caller goes on.
        json(call("startSiteMigration", "siteIds", site));
        assertEquals("FINISHED", awaitJob().getString("state"));
    }
}
