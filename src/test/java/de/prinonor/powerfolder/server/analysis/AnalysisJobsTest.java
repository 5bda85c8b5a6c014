/*
 * Runs the repository analysis and the nightly scheduled run against a TestAlfresco repository
 * started for each test, then checks the MigrationReport they leave behind. Both tests go through
 * analyse(). It first marks an analysis as started through AnalysisReportHelper, then starts it on
 * a fresh AlfrescoSiteMigrator, then polls the shared AnalysisReport until it has an end date.
 * site() picks one site record out of a report by name. bytes() measures file sizes on disk so
 * they can be compared with a record's byte count.
 */
package de.prinonor.powerfolder.server.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.migration.FolderSupport;
import de.prinonor.powerfolder.server.migration.MigrationContext;
import de.prinonor.powerfolder.server.migration.MigrationEngine;
import de.prinonor.powerfolder.server.migration.MigrationState;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.migration.report.MigrationReport;
import de.prinonor.powerfolder.server.migration.report.TreeNode;
import de.prinonor.powerfolder.server.web.api.cmis.AnalysisReportHelper;
import de.prinonor.powerfolder.test.TestAlfresco;
import de.prinonor.powerfolder.test.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The analysis jobs (T1, T2) against the Alfresco stand-in.
 */
class AnalysisJobsTest {

    /**
     * Every migrator, engine and helper call in these tests is built on this server's controller,
     * c.
     */
    private final TestServer server = TestServer.get();
    private final Controller c = server.controller();

    /** T1: the analysis reports sites (members, documents, tags), users, groups and tags. */
    @Test
    void analyseRepository() throws Exception {
        // Try-with-resources closes the TestAlfresco repository when the test ends, including
        // after a failed assertion.
        try (TestAlfresco alfresco = TestAlfresco.start(server)) {
            AnalysisReport report = analyse();
            MigrationReport result = report.getResult();
            // The report's error message is the assertion message, so an analysis that produced no
            // result shows why.
            assertNotNull(result, report.getErrorMessage());
            assertEquals(3, result.getFolders().size());
            MigrationRecord projects = site(result, "projects");
            assertEquals("Projects", projects.getDisplayName());
            assertEquals(4, projects.getSourceTree().size());
            assertEquals(3, projects.getTotalFiles());
            assertEquals(5, projects.getMigratedFiles());
            // The expected value is measured on disk from the site's document library, with
            // version files left out by bytes().
            assertEquals(bytes(alfresco.data().resolve("sites/projects/documentLibrary")),
                projects.getSkippedBytes());
            assertEquals(3, projects.getFolders().size());
            assertEquals(7, result.getFiles().size());
            // Flattens the job tree into a map from each node's name to the names of its direct
            // children. Comparing it with Map.of checks which groups are present and the order of
            // each child list.
            Map<String, List<String>> groups = new HashMap<>();
            result.getJobs().forEach(g -> groups.put(g.getName(), g.getChildren().stream()
                .map(TreeNode::getName).collect(Collectors.toList())));
            assertEquals(Map.of("GROUP_engineering", List.of("GROUP_qa"), "GROUP_payroll",
                List.of()), groups);
            // Turns the tag details into a tag-to-count map. If a tag appeared twice, the later
            // count would overwrite the earlier one, and the size check below would show it.
            Map<String, Long> tagUsage = new HashMap<>();
            result.getDetails().forEach(tag -> tagUsage.put(tag.getDetail(), tag.getCount()));
            assertEquals(5, tagUsage.size());
            assertEquals(2L, tagUsage.get("planning"));
            assertEquals(1L, tagUsage.get("roadmap"), tagUsage.toString());

            // Fetches one site again with the flag set to true, through a new migrator,
            // independently of the report above.
            MigrationRecord detailed = new AlfrescoSiteMigrator(c, new AlfrescoConnection(c))
                .getSite("marketing", true);
            assertEquals(1, detailed.getTotalFiles());
            assertEquals(2, detailed.getMigratedFiles());
        }
    }

    /** T2: the nightly run purges migrated sites, renews the analysis, migrates the sites. */
    @Test
    void scheduledRun() {
        try (TestAlfresco alfresco = TestAlfresco.start(server)) {
            MigrationEngine engine = de.prinonor.powerfolder.server.cluster.ServerContext
                .getInstance(c).getMigrationEngine();
            MigrationReport first = analyse().getResult();
            // Migrates hr first and waits up to 20 s for that job to leave RUNNING, so a folder
            // for hr exists before the nightly run.
            MigrationContext hrJob = engine.startSiteMigration(List.of("hr"));
            TestAlfresco.await(() -> hrJob.getState() != MigrationState.RUNNING, 20000, "hr");
            assertNotNull(FolderSupport.findFolder(c, site(first, "hr")));

            // Turns on purging and scheduled site migration, and excludes hr and marketing, so the
            // nightly run should migrate only projects.
            alfresco.set("cmis.scheduled.purge.enabled", "true");
            alfresco.set("cmis.scheduled.migration.sites.enabled", "true");
            alfresco.set("cmis.migration.excluded_sites", "hr,marketing");
            // As in analyse(), startAnalysis must return true before the migrator runs, giving the
            // scheduled run a started analysis to fill.
            assertTrue(AnalysisReportHelper.startAnalysis(c, false));
            new AlfrescoSiteMigrator(c, new AlfrescoConnection(c)).runScheduledAnalysis(engine);
            // The first condition keeps the wait from ending on the hr job, which has already
            // finished; only a new current job that has left RUNNING counts.
            TestAlfresco.await(() -> engine.getCurrentJob() != hrJob
                && engine.getCurrentJob().getState() != MigrationState.RUNNING, 30000,
                "the night's migration");
            MigrationReport renewed = AnalysisReportHelper.getReport(c).getResult();
            // A different report object shows that the analysis was renewed rather than the first
            // one reused.
            assertNotSame(first, renewed);
            // hr's folder is gone even though hr is on the excluded list, so the purge still
            // covers sites that were migrated before.
            assertNull(FolderSupport.findFolder(c, site(renewed, "hr")));
            assertTrue(site(renewed, "projects").isMigrated());
            assertEquals(List.of("projects"), engine.getCurrentJob().getSelectedSites());
        }
    }

    /**
     * The report is fetched once and then polled, so the analysis fills that same object; a new
     * end date is what marks it as finished.
     */
    private AnalysisReport analyse() {
        assertTrue(AnalysisReportHelper.startAnalysis(c, false));
        new AlfrescoSiteMigrator(c, new AlfrescoConnection(c)).startAnalysis(false);
        AnalysisReport report = AnalysisReportHelper.getReport(c);
        TestAlfresco.await(() -> report.getEndDate() != null, 20000, "the analysis");
        return report;
    }

    private static MigrationRecord site(MigrationReport result, String name) {
        // A missing site fails the test with its name, instead of returning null into later
        // assertions.
        return result.getFolders().stream().filter(r -> r.getName().equals(name)).findFirst()
            .orElseThrow(() -> new AssertionError("no site " + name));
    }

    /**
     * Walks the tree recursively and sums only regular files whose path relative to dir does not
     * contain ".versions". For example, a.txt of 4 bytes plus .versions/a.txt of 3 bytes gives 4.
     * The stream is closed by try-with-resources because Files.walk holds directory handles open.
     */
    private static long bytes(Path dir) throws IOException {
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(Files::isRegularFile)
                .filter(f -> !dir.relativize(f).toString().contains(".versions"))
                .mapToLong(f -> f.toFile().length()).sum();
        }
    }
}
