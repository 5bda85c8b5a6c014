/*
 * Runs the server's migration engine end to end against the repository that TestAlfresco starts. A
 * one-time setup runs the analysis, waits for its report, then migrates the projects and marketing
 * sites; most tests inspect the folders, accounts, groups and grants that job leaves. Every test
 * reaches a site through record, which searches the analysis report's folder records by name, so
 * the report must exist before any test runs. Jobs run in the background and await polls one until
 * it leaves RUNNING. Several tests start further jobs on hr or change records, and the report,
 * database and folder repository are shared across the class.
 */
package de.prinonor.powerfolder.server.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.analysis.AlfrescoConnection;
import de.prinonor.powerfolder.server.analysis.AlfrescoSiteMigrator;
import de.prinonor.powerfolder.server.analysis.AnalysisReport;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.migration.report.JobInfo;
import de.prinonor.powerfolder.server.web.api.cmis.AnalysisReportHelper;
import de.prinonor.powerfolder.test.TestAlfresco;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The migration jobs (T3-T12) against the Alfresco stand-in: the sample repository is analysed
 * once, then sites and accounts are migrated by the server's migration engine.
 */
class MigrationJobsTest {

    /**
     * One server per test run, shared with other test classes; c is its controller, the root of
     * every DAO and folder repository lookup below.
     */
    private static final TestServer server = TestServer.get();
    private static final Controller c = server.controller();
    /**
     * Started in analyse and closed in stop; its data() directory holds the source documents that
     * migrated files are compared with.
     */
    private static TestAlfresco alfresco;
    /**
     * Taken from the cluster server context in analyse; every job in this class goes through it,
     * and getCurrentJob and cancelCurrentJob act on whichever job it is running.
     */
    private static MigrationEngine engine;
    /** The migration of the sites projects and marketing, run once for the class. */
    private static MigrationContext sampleJob;

    /**
     * Order matters here: the repository must run before the analysis, and the analysis must end
     * with a result before startSiteMigration, because the migration and record() both read the
     * report's records.
     */
    @BeforeAll
    static void analyse() {
        alfresco = TestAlfresco.start(server);
        engine = de.prinonor.powerfolder.server.cluster.ServerContext.getInstance(c)
            .getMigrationEngine();
        // The helper's startAnalysis must answer true before the migrator's own startAnalysis is
        // called with the same false argument.
        assertTrue(AnalysisReportHelper.startAnalysis(c, false));
        new AlfrescoSiteMigrator(c, new AlfrescoConnection(c)).startAnalysis(false);
        AnalysisReport report = AnalysisReportHelper.getReport(c);
        // Polls the end date of the report object fetched just above, for up to 20 seconds, before
        // its result is used.
        TestAlfresco.await(() -> report.getEndDate() != null, 20000, "the analysis");
        // A finished analysis without a result fails here, with the report's error message as the
        // assertion text.
        assertNotNull(report.getResult(), report.getErrorMessage());
        // Runs the two-site job to completion once; its state and records are what
        // startSiteMigration, siteFolders, membersAndGroups, permissions and verify check.
        sampleJob = await(engine.startSiteMigration(List.of("projects", "marketing")));
    }

    @AfterAll
    static void stop() {
        alfresco.close();
    }

    /** T3: two sites migrate as one job, through all phases (documents too), and verify. */
    @Test
    void startSiteMigration() throws Exception {
        MigrationContext job = sampleJob;
        assertEquals(MigrationState.FINISHED, job.getState());
        // Set.copyOf on both sides compares the selected sites regardless of their order.
        assertEquals(Set.of("projects", "marketing"), Set.copyOf(job.getSelectedSites()));
        for (String site : List.of("projects", "marketing")) {
            MigrationRecord record = record(site);
            // The record's last message goes into the assertion text, so a site left in another
            // state shows what it reported.
            assertEquals(SiteState.VERIFIED, record.getState(), site + ": "
                + record.getLastMessage());
            assertTrue(record.isMigrated());
        }
        // The site's documentLibrary maps onto the folder's local base:
        // sites/projects/documentLibrary/Specs/api.txt in the source becomes Specs/api.txt in the
        // folder, and both must read the same.
        Path api = FolderSupport.findFolder(c, record("projects")).getLocalBase()
            .resolve("Specs/api.txt");
        assertEquals(Files.readString(alfresco.data()
            .resolve("sites/projects/documentLibrary/Specs/api.txt")), Files.readString(api));
    }

    /** T4: the site phase makes folder M_projects with the site's tags and directory tree. */
    @Test
    void siteFolders() {
        Folder folder = FolderSupport.findFolder(c, record("projects"));
        assertNotNull(folder);
        // The folder ID is the site name with the M_ prefix, the same prefix the account and group
        // IDs below carry.
        assertEquals("M_projects", folder.getId());
        Path base = folder.getLocalBase();
        assertTrue(Files.isDirectory(base.resolve("Plans")));
        assertTrue(Files.isDirectory(base.resolve("Specs/Drafts")));
        // The whole tag set is passed as the failure message, so a missing tag shows what was
        // there instead.
        assertTrue(folder.getInfo().getTags().contains("Project documents"),
            folder.getInfo().getTags());
    }

    /** T5: members become accounts in role groups; the site's groups become nested groups. */
    @Test
    void membersAndGroups() {
        DAOProvider dao = DAOProvider.getInstance(c);
        // Migrated accounts are found by OID, the person's user name with M_ in front; their
        // username is the e-mail address.
        Account anna = dao.getAccountDAO().findByOID("M_anna.berger");
        assertNotNull(anna);
        assertEquals("anna.berger@example.com", anna.getUsername());
        // Role groups are named M_ROLE_<site>_<role>; membership of the projects SiteManager role
        // shows as membership of this group.
        Group managers = dao.getGroupDAO().findByID("M_ROLE_projects_SiteManager");
        assertNotNull(managers);
        assertTrue(anna.getGroups().contains(managers));
        Group qa = dao.getGroupDAO().findByID("M_GROUP_qa");
        Group engineering = dao.getGroupDAO().findByID("M_GROUP_engineering");
        // Nesting is checked through parents: qa sits under engineering, and engineering under the
        // projects SiteContributor role, so members of qa reach the site across two levels.
        assertTrue(qa.getParents().contains(engineering));
        assertTrue(engineering.getParents().contains(dao.getGroupDAO()
            .findByID("M_ROLE_projects_SiteContributor")));
        // A member of the nested group holds qa itself, not only its parents.
        assertTrue(dao.getAccountDAO().findByOID("M_carla.meier").getGroups().contains(qa));
    }

    /** T6: a subfolder without inheritance becomes a shared folder with its own grants. */
    @Test
    void permissions() {
        Folder folder = FolderSupport.findFolder(c, record("projects"));
        // subfolder fails unless Specs was shared as a folder of its own, which the migration does
        // for a subfolder whose inheritance is switched off.
        Folder specs = subfolder(folder, "Specs");
        assertFalse(specs.getInfo().inheritsPermissions());
        // Only direct grants are checked: engineering has one on Specs, while the SiteConsumer
        // role has none there.
        assertNotNull(group("M_GROUP_engineering").getDirectPermissionFor(specs.getInfo()));
        assertNull(group("M_ROLE_projects_SiteConsumer").getDirectPermissionFor(specs.getInfo()));
    }

    /** T7: the account pre-migration makes each enabled Alfresco person an account. */
    @Test
    void accountMigration() {
        // The account pre-migration is a job of its own on the same engine and must end FINISHED
        // like a site job.
        MigrationContext job = await(engine.startAccountMigration());
        assertEquals(MigrationState.FINISHED, job.getState());
        DAOProvider dao = DAOProvider.getInstance(c);
        for (String person : List.of("anna.berger", "ben.keller", "carla.meier", "dora.frei",
            "erik.huber"))
        {
            assertNotNull(dao.getAccountDAO().findByOID("M_" + person), person);
        }
        // A person the job skips leaves no M_ account; old.user is that case in the sample
        // repository.
        assertNull(dao.getAccountDAO().findByOID("M_old.user"));
    }

    /** T8: a cancelled job ends paused; sites left running by a restart are marked failed. */
    @Test
    void jobControl() {
        MigrationContext job = engine.startSiteMigration(List.of("hr"));
        // The new job is the engine's current job at once, before it ends, which is what lets
        // cancelCurrentJob reach it.
        assertSame(job, engine.getCurrentJob());
        engine.cancelCurrentJob();
        // Cancelling is not immediate: await waits until the state leaves RUNNING, and the
        // expected end state is PAUSED, not FINISHED.
        await(job);
        assertEquals(MigrationState.PAUSED, job.getState());

        MigrationRecord hr = record("hr");
        // Forces hr into IN_PROGRESS as if the server had stopped mid-site;
        // reportUnfinishedAfterRestart must turn it into FAILED and leave a message.
        hr.setState(SiteState.IN_PROGRESS);
        engine.reportUnfinishedAfterRestart();
        assertEquals(SiteState.FAILED, hr.getState());
        assertNotNull(hr.getLastMessage());
    }

    /** T9: purging a migrated site removes its folder and its role groups. */
    @Test
    void purge() {
        // hr is migrated here first, whatever state jobControl left it in; isMigrated must hold
        // before the purge.
        await(engine.startSiteMigration(List.of("hr")));
        MigrationRecord hr = record("hr");
        assertTrue(hr.isMigrated(), hr.getLastMessage());
        assertNotNull(FolderSupport.findFolder(c, hr));

        Account admin = DAOProvider.getInstance(c).getAccountDAO()
            .findByUsername(TestServer.ADMIN_USERNAME);
        // The purge runs inside callAs, so it executes as the admin, who is also passed as the
        // last argument; the two true flags are passed as they stand.
        SitePurger.PurgeResult result = server.callAs(admin,
            () -> new SitePurger(c).purge(List.of("hr"), true, true, admin));
        assertTrue(result.getFailures().isEmpty(), result.toString());
        // Exactly one folder is deleted for the one site purged.
        assertEquals(1, result.getFoldersDeleted());
        assertNull(FolderSupport.findFolder(c, hr));
        // The site's role groups go with the folder; the SiteManager group is the one checked.
        assertNull(DAOProvider.getInstance(c).getGroupDAO().findByID("M_ROLE_hr_SiteManager"));
    }

    /** T9 rule: purging every migrated site keeps the accounts a site not migrated lists. */
    @Test
    void purgeKeepsMembersOfOtherSites() {
        await(engine.startAccountMigration());
        // Resetting hr makes it count as not migrated; persistReport stores that before the purger
        // reads the migrated or failed site IDs.
        record("hr").reset();
        AnalysisReportHelper.persistReport(c);
        Account admin = DAOProvider.getInstance(c).getAccountDAO()
            .findByUsername(TestServer.ADMIN_USERNAME);
        SitePurger purger = new SitePurger(c);
        try {
            // Purges every site the purger finds migrated or failed, which after the reset
            // excludes hr.
            server.callAs(admin, () -> purger.purge(purger.getMigratedOrFailedSiteIds(), true, true, admin));
            // An account that the not-migrated site lists must survive, even though the purged
            // sites are gone.
            assertNotNull(DAOProvider.getInstance(c).getAccountDAO().findByOID("M_erik.huber"));
        } finally {
            // The finally block migrates projects and marketing again, since the other tests read
            // their folders and records.
            await(engine.startSiteMigration(List.of("projects", "marketing")));
        }
    }

    /** T10: a grant covered by one on a non-inheriting subfolder is listed, then revoked. */
    @Test
    void redundantGrants() {
        await(engine.startSiteMigration(List.of("hr")));
        MigrationRecord hr = record("hr");
        Folder policies = subfolder(FolderSupport.findFolder(c, hr), "Policies");
        RedundantGrantCleaner cleaner = new RedundantGrantCleaner(c);
        // Picks the preview row for the payroll group's grant on Policies; orElseThrow fails the
        // test when the preview does not list it.
        JobInfo row = cleaner.previewRedundantGrants(hr).getGrantRows().stream()
            .filter(r -> r.getOid().equals("M_GROUP_payroll") && r.getRelPath().equals("Policies"))
            .findFirst().orElseThrow();
        assertTrue(row.isRevoke());
        // The row is marked for revoking and names Policies/Archive, the non-inheriting subfolder
        // whose own grant covers it.
        assertEquals("Policies/Archive", row.getCoveredByPath());
        // The preview alone changes nothing: the direct grant on Policies stays until
        // revokeRedundantGrants runs.
        assertNotNull(group("M_GROUP_payroll").getDirectPermissionFor(policies.getInfo()));

        assertTrue(cleaner.revokeRedundantGrants(hr).getRevokedCount() > 0);
        assertNull(group("M_GROUP_payroll").getDirectPermissionFor(policies.getInfo()));
    }

    /** T11: flagged migrated accounts get their set-password mail; the flags are cleared. */
    @Test
    void setPasswordMails() throws Exception {
        // The mail receiver lives only for this test and is closed by try-with-resources.
        try (TestMail mail = TestMail.start(server)) {
            AccountStore accounts = DAOProvider.getInstance(c).getAccountDAO();
            // Flagged accounts are found by a substring of their JSON data, in which the pending
            // flag is stored as the string true.
            String pending = "\"cmisMigrationEmailPending\":\"true\"";
            int flagged = accounts.findAllByJsonData(pending).size();
            // The count depends on which migrations ran before; three is the floor the test
            // demands.
            assertTrue(flagged >= 3, "migrated accounts flagged: " + flagged);
            MigrationEmailSender sender = de.prinonor.powerfolder.server.cluster.ServerContext
                .getInstance(c).getMigrationEmailSender();
            // queueEmails returns how many mails it queued, which must equal the number of flagged
            // accounts.
            assertEquals(flagged, sender.queueEmails());
            assertNotNull(mail.awaitMail("anna.berger@example.com", 10000));
            // Sending happens in the background: the wait ends only when the sender's queue is
            // empty and no account carries the flag any more.
            TestAlfresco.await(() -> sender.getPendingCount() == 0
                && accounts.findAllByJsonData(pending).isEmpty(), 10000, "all mails sent");
        }
    }

    /** T12: a migrated site verifies; with a document missing from its folder it fails. */
    @Test
    void verify() throws Exception {
        MigrationRecord marketing = record("marketing");
        MigrationVerifier verifier = new MigrationVerifier(c);
        // On an intact site verifyNode returns true and sets VERIFIED.
        assertTrue(verifier.verifyNode(marketing));
        assertEquals(SiteState.VERIFIED, marketing.getState());

        Folder folder = FolderSupport.findFolder(c, marketing);
        Path document = folder.getLocalBase().resolve("logo-notes.txt");
        // The document's bytes are kept so the finally block can restore it and verify again,
        // leaving marketing VERIFIED for the other tests.
        byte[] content = Files.readAllBytes(document);
        Files.delete(document);
        try {
            // verifyMigration checks the record against the given folder; with the file gone it
            // returns false and sets VERIFICATION_FAILED.
            assertFalse(verifier.verifyMigration(marketing, folder));
            assertEquals(SiteState.VERIFICATION_FAILED, marketing.getState());
        } finally {
            Files.write(document, content);
            verifier.verifyNode(marketing);
        }
    }

    /**
     * A site whose Alfresco group holds people the account pre-migration migrated already (the
     * nightly order) still verifies.
     */
    @Test
    void verifyAfterAccountPreMigration() {
        // Accounts first, then hr: the people in hr's groups already exist as accounts when the
        // site job runs, and the site must still reach VERIFIED.
        await(engine.startAccountMigration());
        await(engine.startSiteMigration(List.of("hr")));
        MigrationRecord hr = record("hr");
        assertEquals(SiteState.VERIFIED, hr.getState(), hr.getLastMessage());
    }

    // Helpers ////////////////////////////////////////////////////////////////////////////////

    private static MigrationContext await(MigrationContext job) {
        // Polls for up to 30 seconds until the job leaves RUNNING; any other state, PAUSED
        // included, ends the wait, and callers assert which one it is.
        TestAlfresco.await(() -> job.getState() != MigrationState.RUNNING, 30000,
            "job " + job.getId());
        return job;
    }

    private static Group group(String oid) {
        return DAOProvider.getInstance(c).getGroupDAO().findByID(oid);
    }

    private static Folder subfolder(Folder folder, String name) {
        // Searches, by name, the subfolders the repository lists under folder; the AssertionError
        // says the subfolder was not shared as a folder of its own.
        return c.getFolderRepository().getSubFolders(folder).values().stream()
            .filter(sub -> sub.getName().equals(name)).findFirst()
            .orElseThrow(() -> new AssertionError(name + " not shared as its own folder"));
    }

    private static MigrationRecord record(String site) {
        // Reads the current report on every call, so changes made by reset, setState or a later
        // job are seen; a site without a record fails the test instead of returning null.
        for (MigrationRecord record : AnalysisReportHelper.getReport(c).getResult().getFolders()) {
            if (record.getName().equals(site)) {
                return record;
            }
        }
        throw new AssertionError("No analysis record of " + site);
    }
}
