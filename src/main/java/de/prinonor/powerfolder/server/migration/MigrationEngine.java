package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.ServerSecurityManager;
import de.prinonor.powerfolder.server.analysis.AlfrescoConnection;
import de.prinonor.powerfolder.server.analysis.AnalysisReport;
import de.prinonor.powerfolder.server.analysis.SearchFilters;
import de.prinonor.powerfolder.server.migrationreport.MigrationJobStore;
import de.prinonor.powerfolder.server.migrationreport.MigrationReportBuilder;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.cluster.FolderAccountListener;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.server.web.api.cmis.AnalysisReportHelper;
import de.prinonor.powerfolder.util.StringUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the CMIS migration: the migration phases run one after another for
 * each site of a migration job. An empty site selection covers all sites of
 * the analysis report except the excluded ones
 * (cmis.migration.excluded_sites).
 * <p>
 * The sites of a run are migrated in parallel
 * (cmis.migration.site_workers), per site the phases run serially.
 * <p>
 * Each migrated site is verified afterwards ({@link MigrationVerifier}).
 * The state of every site is held in the analysis report
 * ({@link AnalysisReport}), which is persisted whenever the state of a site
 * changes, so the status stays visible during the migration.
 */
public class MigrationEngine extends PFComponent {

    private final List<MigrationPhase> phases;
    private final InheritanceScanner inheritanceScanner;
    private final MigrationJobStore migrationStore = new MigrationJobStore();
    private final ExecutorService workerPool;

    /**
     * Name prefix of the report over all workspaces, written as
     * cmis-migration/reports/Migration-Report-alle-Sites-yyyy-MM-dd_HH-mm.html
     * in the maintenance folder.
     */
    private static final String MIGRATION_REPORT_PREFIX =
            "Migration-Report-alle-Sites-";

    /**
     * Most recent job reports kept at the end of a job - older ones are
     * removed from the maintenance folder.
     */
    private static final int MAX_KEPT_REPORTS = 30;

    /** Server id of the Alfresco connection, shown in the reports. */
    private final String serverId;

    /**
     * Volatile because getCurrentJob and awaitJob read it without the engine lock.
     */
    private volatile MigrationContext currentJob;

    /** Message of a workspace the server lost during shutdown. */
    private static final String INTERRUPTED_MESSAGE =
            "Interrupted by a server restart - the run is not resumed, "
                    + "start this workspace again";
    /** Message of a workspace stopped because the run was cancelled. */
    private static final String STOPPED_MESSAGE =
            "The run was stopped - it is not resumed, start this workspace again";

    /**
     * Absolute URL of the file manager, the migration report links to the
     * workspace folder with it.
     */
    private String getFilesUrl() {
        return WebUrls.buildUrl(getController(), "/files/");
    }

    public MigrationEngine(Controller controller, AlfrescoConnection alfresco)
    {
        super(controller);
        this.serverId = alfresco.getServerId();
        this.inheritanceScanner = new InheritanceScanner(controller, alfresco);

        // One AccountMigrator instance is handed to the inheritance, group and organization
        // phases, so they all work against the same account state of a run.
        AccountMigrator accountMigrator = new AccountMigrator(controller,
                alfresco, migrationStore, inheritanceScanner);
        PermissionInheritanceMigrator inheritanceMigrator =
                new PermissionInheritanceMigrator(controller, migrationStore,
                        inheritanceScanner, accountMigrator);
        // The list order is the execution order per site: site, inheritance, accounts, groups,
        // files, organization. A phase that throws skips all phases after it, so later phases may
        // rely on earlier ones having completed.
        this.phases = Arrays.asList(
                new SiteMigrator(controller, alfresco, migrationStore),
                inheritanceMigrator,
                accountMigrator,
                new GroupMigrator(controller, migrationStore,
                        accountMigrator),
                new CmisFileMigrator(controller, alfresco, migrationStore),
                new PermissionMigrator(controller, migrationStore,
                        inheritanceMigrator, inheritanceScanner, accountMigrator)
        );

        // Daemon workers, so a running migration does not keep the JVM alive.
        this.workerPool = Executors.newCachedThreadPool(
                daemonThreadFactory());
    }

    /**
     * Starts migrating the selected analysed sites.
     *
     * @param siteIds technical names of the sites to migrate, empty for all
     *     sites that are not excluded.
     * @return the created job.
     * @throws IllegalStateException if no analysis was done yet, nothing of
     *     the selection is in the analysis or a job is already running.
     */
    public synchronized MigrationContext startSiteMigration(
            Collection<String> siteIds) {
        return startMigration(siteIds, phases, true);
    }

    /**
     * Starts the pre-migration of all directory accounts, independent of
     * any site migration. Runs as its own job (accounts only).
     *
     * @return the created job.
     * @throws IllegalStateException if a job is already running or the
     *     accounts phase is not available.
     */
    public synchronized MigrationContext startAccountMigration() {
        // Same rule as startMigration: the check and the assignment of currentJob happen under the
        // engine lock.
        if (currentJob != null
                && currentJob.getState() == MigrationState.RUNNING) {
            throw new IllegalStateException("Migration already running: "
                    + currentJob.getId());
        }
        MigrationPhase accountPhase = findPhase("accounts");
        if (!(accountPhase instanceof AccountMigrator)) {
            throw new IllegalStateException(
                    "Accounts migration phase not available");
        }

        // A new run starts over - the phase state of a previous accounts
        // run is dropped.
        migrationStore.getPhaseStates().remove("accounts");

        MigrationContext job = new MigrationContext(
                UUID.randomUUID().toString(),
                Collections.<String>emptyList(), migrationStore,
                new ServerContext(), true);
        currentJob = job;
        AccountMigrator accountMigrator = (AccountMigrator)accountPhase;
        workerPool.submit(() -> runAccountMigration(job, accountMigrator));
        logInfo("Account migration started (all directory accounts). Job "
                + job.getId());
        return job;
    }

    private void runAccountMigration(MigrationContext job,
                                     AccountMigrator accountMigrator) {
        MigrationContext2 context = new MigrationContext2(job.getId(),
                migrationStore, job.getCancelToken(), job.getEntryMap());
        boolean failed = false;
        try {
            accountMigrator.migrateAccounts(context, job);
        } catch (Exception e) {
            failed = true;
            logWarning("Account migration run failed: " + e.getMessage(), e);
        }
        job.setEndedAt(new Date());
        MigrationState finalState;
        // Cancellation wins over failure: a cancelled run ends PAUSED even if the migrator threw.
        if (job.getCancelToken().isCancelled()) {
            finalState = MigrationState.PAUSED;
        } else if (failed) {
            finalState = MigrationState.FAILED;
        } else {
            finalState = MigrationState.FINISHED;
        }
        // Released on every outcome and before the job leaves RUNNING, like the site runs, so no
        // phase keeps the state of this run and a new start does not lose its own.
        releaseAllPhases();
        job.setState(finalState);
        AnalysisReportHelper.persistReport(getController());
        logInfo("Account migration finished. Job %s, status: %s",
                job.getId(), job.getState());
    }

    private synchronized MigrationContext startMigration(
            Collection<String> siteIds, List<MigrationPhase> phases,
            boolean verifyAndReport) {
        // This check, and the assignment of currentJob below, happen under the engine lock, so two
        // concurrent starts cannot both pass.
        if (currentJob != null
                && currentJob.getState() == MigrationState.RUNNING) {
            throw new IllegalStateException(
                    "Migration already running: " + currentJob.getId());
        }

        AnalysisReport report = AnalysisReportHelper.getReport(
                getController());
        if (report == null || report.getResult() == null
                || report.getResult().getFolders() == null) {
            throw new IllegalStateException("No analysis report available "
                    + "— run analysis first");
        }

        List<MigrationRecord> selected = selectSites(report, siteIds);
        // An empty selection also results when every site is excluded from a run over all sites,
        // or when none of the requested ids is in the report.
        if (selected.isEmpty()) {
            throw new IllegalStateException(
                    "No sites match the requested siteIds");
        }

        // Report state management - only for real workspace runs. The
        // previous state is kept so a stopped run can restore the sites it
        // never started. Every running workspace starts with a cleared
        // detail list, so a repeated run cannot inherit the phases of its
        // predecessor.
        Map<String, SiteState> previousStates =
                new HashMap<String, SiteState>();
        // The previous states are taken before the sites are set to QUEUED; markStoppedSites needs
        // them to restore the sites a stopped run never reached.
        if (verifyAndReport) {
            Date startedAt = new Date();
            for (MigrationRecord record : selected) {
                previousStates.put(record.getName(), record.getState());
                record.setState(SiteState.QUEUED);
                record.setStartedAt(startedAt);
                record.setLastMessage(null);
                record.getDetails().clear();
                for (MigrationPhase phase : phases) {
                    record.getDetails().put(phase.getPhaseName(),
                            MigrationStatus.PENDING);
                }
            }
            // Persisted at once so the QUEUED state is visible before the first site starts.
            AnalysisReportHelper.persistReport(getController());
        }

        List<String> effectiveIds = new ArrayList<String>();
        for (MigrationRecord record : selected) {
            effectiveIds.add(record.getName());
        }

        MigrationContext job = new MigrationContext(
                UUID.randomUUID().toString(), effectiveIds, migrationStore,
                new ServerContext(), !verifyAndReport);
        currentJob = job;
        // The selected records are the report's own site objects, so every state change the run
        // makes on them is what persistReport later writes.
        workerPool.submit(() -> runSiteMigrations(job, selected, phases,
                verifyAndReport, previousStates));
        logInfo("Migration started. Job " + job.getId() + ", sites: "
                + selected.size()
                + (verifyAndReport ? "" : " (accounts only)"));
        return job;
    }

    /** Releases all phases of a run - no phase state lingers locally. */
    private void releaseAllPhases() {
        for (MigrationPhase phase : phases) {
            try {
                phase.release();
            } catch (RuntimeException e) {
                logWarning(phase.getPhaseName()
                        + ": could not release the run: " + e.getMessage());
            }
        }
    }

    private MigrationPhase findPhase(String phaseName) {
        for (MigrationPhase phase : phases) {
            if (phase.getPhaseName().equals(phaseName)) {
                return phase;
            }
        }
        return null;
    }

    /**
     * Runs the scheduled migration - first the account pre-migration, then
     * the sites, one after another, each job waited for. Each step runs
     * only if it is enabled and the server is not stopping.
     */
    public void runScheduledMigration() {
        // A clustered deployment must run the scheduled migration only on
        // one node - the coordinator runs it, every other node stays idle.
        if (!de.prinonor.powerfolder.server.cluster.ServerContext
                .getInstance(getController()).isCoordinator())
        {
            logInfo("Scheduled migration skipped: another node of the "
                    + "cluster runs it");
            return;
        }
        // The accounts step runs first and is awaited, so the site step does not hit "already
        // running" because of its own account job.
        if (ConfigurationServerEntry.CMIS_SCHEDULED_MIGRATION_ACCOUNTS_ENABLED
                .getValueBoolean(getController()) && !isServerStopping())
        {
            try {
                logInfo("Scheduled migration: starting account "
                        + "pre-migration (all directory accounts)");
                MigrationContext job = startAccountMigration();
                awaitJob(job);
                logInfo("Scheduled migration: account pre-migration "
                        + "finished. Job " + job.getId() + ", status: "
                        + job.getState());
            } catch (IllegalStateException e) {
                logWarning("Scheduled account pre-migration skipped: "
                        + e.getMessage());
            }
        }
        // If awaitJob returned because the server is stopping, this check keeps the site step from
        // starting.
        if (ConfigurationServerEntry.CMIS_SCHEDULED_MIGRATION_SITES_ENABLED
                .getValueBoolean(getController()) && !isServerStopping())
        {
            try {
                // An empty site set selects every site that is not excluded.
                MigrationContext job = startSiteMigration(
                        Collections.<String>emptyList());
                logInfo("Scheduled migration: site migration started. Job "
                        + job.getId() + ", sites: "
                        + job.getSelectedSites().size());
                awaitJob(job);
                logInfo("Scheduled migration: site migration finished. Job "
                        + job.getId() + ", sites: "
                        + job.getSelectedSites().size()
                        + ", status: " + job.getState());
            } catch (IllegalStateException e) {
                logWarning("Scheduled site migration skipped: "
                        + e.getMessage());
            }
        }
    }

    /**
     * Cleanup step 1 - collects the sites to purge from the current
     * analysis report, if the scheduled purge is enabled.
     */
    public List<String> collectPurgeCandidates() {
        if (!ConfigurationServerEntry.CMIS_SCHEDULED_PURGE_ENABLED
                .getValueBoolean(getController()))
        {
            return Collections.emptyList();
        }
        if (isServerStopping()) {
            return Collections.emptyList();
        }
        // A clustered deployment must run the scheduled purge only on one
        // node - the coordinator runs it, every other node stays idle.
        if (!de.prinonor.powerfolder.server.cluster.ServerContext
                .getInstance(getController()).isCoordinator())
        {
            return Collections.emptyList();
        }
        return new SitePurger(getController()).getMigratedOrFailedSiteIds();
    }

    /**
     * Cleanup step 2 - deletes the given sites on an I/O thread.
     */
    public Future<?> startScheduledPurge(List<String> siteIds) {
        // Null means nothing was started; callers get no Future for an empty or null list.
        if (siteIds == null || siteIds.isEmpty()) {
            logInfo("Scheduled purge: nothing to delete — no migrated "
                    + "site in the analysis report");
            return null;
        }
        return getController().getIOProvider().startIO(() -> {
            runPurge(siteIds);
        });
    }

    private void runPurge(List<String> siteIds) {
        SitePurger purger = new SitePurger(getController());
        Account actionAccount = ServerSecurityManager.ofController(
                getController()).getSystemAccount();
        // Cleared in finally, also when the purge throws, so the account set here does not stay
        // set on the I/O thread.
        WebAuth.setAccount(actionAccount);
        try {
            logInfo("Scheduled purge: deleting " + siteIds.size()
                    + " migrated site(s) incl. groups and accounts");
            SitePurger.PurgeResult result =
                    purger.purge(siteIds, true, true, actionAccount);
            // Failures are reported per site in the result and do not throw; only an
            // IllegalStateException ends the purge early.
            if (result.getFailures().isEmpty()) {
                logInfo("Scheduled purge finished: " + result);
            } else {
                logWarning("Scheduled purge finished with failures: "
                        + result);
            }
        } catch (IllegalStateException e) {
            logWarning("Scheduled purge skipped: " + e.getMessage());
        } finally {
            WebAuth.clearAccount();
        }
    }

    /**
     * Blocks until the job ended, so the next step of the schedule starts
     * only after it. Returns early when the server stops.
     */
    private void awaitJob(MigrationContext job) {
        // Polls every 5 s (1000 * 5 ms). It returns on server stop or interrupt while the job may
        // still be RUNNING, so callers must not assume it finished.
        while (job.getState() == MigrationState.RUNNING) {
            if (isServerStopping()) {
                return;
            }
            try {
                Thread.sleep(1000 * 5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so the caller of the schedule still sees the
                // interruption.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private boolean isServerStopping() {
        // A controller that is not started yet also counts as stopping.
        return getController().isShuttingDown()
                || !getController().isStarted();
    }

    public MigrationContext getCurrentJob() {
        return currentJob;
    }

    /** Cancels a running job. The sites stop after their current phase. */
    public synchronized void cancelCurrentJob() {
        if (currentJob != null
                && currentJob.getState() == MigrationState.RUNNING) {
            // Only sets the token: phases check it before each phase, and the dispatch loop before
            // each new site. The state stays RUNNING until the run ends.
            currentJob.getCancelToken().cancel();
            logInfo("Cancellation requested for job "
                    + currentJob.getId());
        }
    }

    /**
     * Stops the workers of the engine. The migration has no resume, so the
     * unfinished workspaces of a running job are marked as interrupted
     * first; if that fails, {@link #reportUnfinishedAfterRestart()} marks
     * them on the next start.
     */
    public synchronized void shutdown() {
        // Order matters: the cancel comes first, so no further site or phase starts. Marking
        // follows while the job is still RUNNING, because markInterruptedOnShutdown ignores jobs
        // in any other state. shutdownNow then interrupts the workers.
        cancelCurrentJob();
        try {
            markInterruptedOnShutdown();
        } catch (RuntimeException e) {
            logWarning("Could not mark the interrupted workspaces on "
                    + "shutdown, the next start will: " + e);
        }
        workerPool.shutdownNow();
        logInfo("Migration engine shut down");
    }

    /** Marks the unfinished workspaces of the running job as failed. */
    private void markInterruptedOnShutdown() {
        MigrationContext job = this.currentJob;
        if (job == null || job.getState() != MigrationState.RUNNING) {
            return;
        }
        AnalysisReport report = AnalysisReportHelper.getReport(
                getController());
        if (report == null || report.getResult() == null
                || report.getResult().getFolders() == null) {
            return;
        }
        // Only sites of this job are touched, and failSite only changes those still QUEUED or
        // IN_PROGRESS; finished sites keep their result.
        Set<String> jobSites = new HashSet<String>(job.getSelectedSites());
        int interrupted = 0;
        for (MigrationRecord site : report.getResult().getFolders()) {
            if (jobSites.contains(site.getName())
                    && failSite(site, INTERRUPTED_MESSAGE)) {
                interrupted++;
            }
        }
        // Persisted only if something changed.
        if (interrupted > 0) {
            AnalysisReportHelper.persistReport(getController());
            logWarning("Migration: server is shutting down, " + interrupted
                    + " of " + jobSites.size() + " workspace(s) of job "
                    + job.getId() + " marked as interrupted");
        }
    }

    /** Selects the sites of a run - all of them if no filter was set. */
    private List<MigrationRecord> selectSites(AnalysisReport report,
                                        Collection<String> siteIds) {
        // Null is handled like an empty selection, that is, all sites. Duplicate ids collapse; ids
        // missing from the report are ignored without a message. The report order is kept.
        Set<String> requested = siteIds != null
                ? new HashSet<String>(siteIds) : Collections.<String>emptySet();
        boolean migrateAllRequested = requested.isEmpty();
        // Excluded sites are only kept out of a run that covers all
        // workspaces. An explicit selection of them is migrated with a
        // warning.
        Set<String> exclusions = SearchFilters.parseLowercaseSet(
                ConfigurationServerEntry.CMIS_MIGRATION_EXCLUDED_SITES
                        .getValue(getController()));
        List<MigrationRecord> selected = new ArrayList<MigrationRecord>();
        for (MigrationRecord site : report.getResult().getFolders()) {
            if (migrateAllRequested || requested.contains(site.getName())) {
                // Both the technical and the display name are checked against the lowercased
                // exclusion set.
                if (SearchFilters.matchesLowercaseSet(site.getName(),
                        site.getDisplayName(), exclusions)) {
                    if (migrateAllRequested) {
                        logInfo(site.getDisplayName() + " ("
                                + site.getName() + "): site excluded from "
                                + "migration (cmis.migration.excluded_sites)");
                        continue;
                    }
                    logWarning(site.getDisplayName() + " ("
                            + site.getName() + "): migrated although it is "
                            + "excluded (cmis.migration.excluded_sites) - "
                            + "selected explicitly");
                }
                selected.add(site);
            }
        }
        return selected;
    }

    /**
     * Runs the migration of all selected sites. The sites are migrated in
     * parallel (cmis.migration.site_workers), per site the phases run
     * serially. A cancelled run starts no further sites.
     */
    private void runSiteMigrations(MigrationContext job,
                                   List<MigrationRecord> selected,
                                   List<MigrationPhase> phases,
                                   boolean verifyAndReport,
                                   Map<String, SiteState> previousStates) {
        // Clamped to at least 1: a Semaphore with no permits would block the first acquire
        // forever, so a setting of 0 or below runs the sites one at a time.
        int parallelism = Math.max(1,
                ConfigurationServerEntry.CMIS_MIGRATION_SITE_WORKERS
                        .getValueInt(getController()));
        Semaphore slots = new Semaphore(parallelism);

        MigrationContext2 context = new MigrationContext2(job.getId(),
                migrationStore, job.getCancelToken(), job.getEntryMap());
        List<CompletableFuture<Void>> futures =
                new ArrayList<CompletableFuture<Void>>();
        // Sites with the most migrated files, then skipped bytes, start
        // first.
        List<MigrationRecord> ordered =
                new ArrayList<MigrationRecord>(selected);
        // reversed() flips the whole comparator, so both keys sort descending. Sites at 500
        // files/10 bytes, 500/0 and 80/0 start in that order.
        ordered.sort(java.util.Comparator
                .comparingLong(MigrationRecord::getMigratedFiles)
                .thenComparingLong(MigrationRecord::getSkippedBytes)
                .reversed());
        for (MigrationRecord site : ordered) {
            if (job.getCancelToken().isCancelled()) {
                break;
            }
            try {
                // Blocks this dispatching thread until a running site frees a slot. With 3 workers
                // and 10 sites, the fourth site waits here, and the cancel check above runs again
                // before each new start.
                slots.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            // The dispatch itself runs on a thread of this cached pool, which adds threads on
            // demand, so the site tasks never wait for the thread that waits for them.
            futures.add(CompletableFuture.runAsync(() -> {
                try {
                    migrateSite(job, site, context, phases,
                            verifyAndReport);
                } finally {
                    // Released in finally, so a site whose migration throws still frees its slot
                    // and is still counted as done; otherwise the dispatch loop could block for
                    // good.
                    slots.release();
                    job.markSiteDone(site.getName());
                }
            }, workerPool));
        }

        try {
            // allOf().join() rethrows a failure of any site task. It is only logged, so the report
            // is still persisted and the job still leaves RUNNING below.
            CompletableFuture.allOf(
                    futures.toArray(new CompletableFuture[0])).join();
        } catch (Exception e) {
            logWarning("Migration run interrupted: " + e.getMessage(), e);
        }
        // Sites still QUEUED after a stopped job are not resumed - they
        // keep their previous state, the started ones are marked as
        // stopped.
        if (job.getCancelToken().isCancelled()) {
            markStoppedSites(selected, previousStates);
        }
        // The report is persisted and the phases are released before the job leaves RUNNING. A
        // caller polling the state, or a new start, only gets in after that cleanup.
        AnalysisReportHelper.persistReport(getController());
        releaseAllPhases();
        job.setEndedAt(new Date());
        // A cancelled run ends PAUSED even when every site already finished.
        job.setState(job.getCancelToken().isCancelled()
                ? MigrationState.PAUSED : MigrationState.FINISHED);
        StringBuilder names = new StringBuilder();
        for (MigrationRecord site : selected) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(site.getDisplayName());
        }
        logInfo("Migration finished. Job %s, sites: [%s], status: %s",
                job.getId(), names, job.getState());
        // Only workspace runs get the verification summary and the overall report; an
        // accounts-only run writes neither.
        if (verifyAndReport) {
            logVerificationSummary(job, selected);
            writeOverallReport(job);
        }
    }

    /**
     * Writes the report over all workspaces of this run into
     * cmis-migration/reports of the maintenance folder and removes the
     * oldest reports beyond {@value MAX_KEPT_REPORTS}.
     */
    private void writeOverallReport(MigrationContext job) {
        // Any failure here is only logged; the job state is already final and stays unchanged.
        try {
            Folder maintenanceFolder = de.prinonor.powerfolder.server.cluster.ServerContext
                    .getInstance(getController()).getServerFolder();
            // The report is built from the analysis report, which holds
            // the state of all sites.
            AnalysisReport report = AnalysisReportHelper.getReport(
                    getController());
            if (maintenanceFolder == null
                    || maintenanceFolder.getLocalBase() == null
                    || report == null || report.getResult() == null
                    || report.getResult().getFolders() == null)
            {
                logWarning("No report over all workspaces written - "
                        + (maintenanceFolder == null
                        ? "no maintenance folder"
                        : "no analysis report"));
                return;
            }
            String html = new MigrationReportBuilder(serverId,
                            getFilesUrl())
                    .buildSummaryReport(report.getResult().getFolders(), job);

            Path reportBase = maintenanceFolder.getLocalBase()
                    .resolve("cmis-migration/reports");
            Files.createDirectories(reportBase);
            // The name has minute precision, so two runs ending in the same minute write the same
            // file and the later one replaces the earlier.
            Path reportFile = reportBase.resolve(MIGRATION_REPORT_PREFIX
                    + new SimpleDateFormat("yyyy-MM-dd_HH-mm")
                    .format(new Date()) + ".html");
            Files.writeString(reportFile, html, StandardCharsets.UTF_8);
            // The directory is announced to the folder before the file, the same order
            // writeSiteReport uses.
            maintenanceFolder.scanChangedFile(FileInfoFactory.lookupInstance(
                    maintenanceFolder, reportBase));
            maintenanceFolder.scanChangedFile(FileInfoFactory.lookupInstance(
                    maintenanceFolder, reportFile));
            logInfo("Migration report over all workspaces written to "
                    + reportFile);
            pruneOldReports(maintenanceFolder, reportBase);
        } catch (Exception e) {
            logWarning("Failed to write the migration report over all "
                    + "workspaces: " + e);
        }
    }

    /**
     * Removes the job reports over all workspaces beyond the most recent
     * {@value MAX_KEPT_REPORTS} of the reports directory.
     */
    private void pruneOldReports(Folder maintenanceFolder,
                                 Path reportBaseLocal) {
        List<Path> entries = new ArrayList<Path>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(
                reportBaseLocal, MIGRATION_REPORT_PREFIX + "*.html")) {
            for (Path entry : stream) {
                entries.add(entry);
            }
        } catch (Exception e) {
            logWarning("Could not look through " + reportBaseLocal
                    + " for old reports: " + e);
            return;
        }
        // Up to 30 reports, nothing is removed.
        if (entries.size() <= MAX_KEPT_REPORTS) {
            return;
        }
        // The names carry the start minute, a descending name sort is a
        // chronological ranking.
        entries.sort(Comparator.comparing(
                (Path entry) -> entry.getFileName().toString(),
                Comparator.reverseOrder()));
        int removed = 0;
        // After the descending sort the first 30 are the newest. With 33 reports, indices 30 to
        // 32, the three oldest, are removed.
        for (Path oldReport : entries.subList(MAX_KEPT_REPORTS,
                entries.size())) {
            try {
                FileInfo fileInfo = maintenanceFolder.getFileInfo(
                        oldReport);
                // A report the folder knows is removed through the folder, so the removal is
                // recorded there; an unknown one is only deleted on disk.
                if (fileInfo != null) {
                    maintenanceFolder.removeFilesLocal(fileInfo);
                } else {
                    Files.deleteIfExists(oldReport);
                }
                // Also counted when deleteIfExists found no file.
                removed++;
            } catch (Exception e) {
                logWarning("Could not remove the old report " + oldReport
                        + ": " + e);
            }
        }
        if (removed > 0) {
            logInfo(removed + " report(s) over all workspaces removed, "
                    + "the newest " + MAX_KEPT_REPORTS
                    + " are kept in " + reportBaseLocal);
        }
    }

    /**
     * FolderInfo of a workspace - the given one if already known, else the
     * one of its local folder, which is then announced to the listener.
     * Null if the folder is not found.
     */
    private FolderInfo resolveFolderInfo(MigrationRecord site,
                                         FolderAccountListener folderListener,
                                         FolderInfo current) {
        // Passing the known value back in means keepMounted runs at most once per site, matching
        // the single releaseForUnmount at the end of migrateSite.
        if (current != null) {
            return current;
        }
        Folder folder = FolderSupport.findFolder(getController(), site);
        if (folder == null) {
            return null;
        }
        FolderInfo info = folder.getInfo();
        folderListener.keepMounted(info);
        return info;
    }

    /**
     * Message of a failed phase, with type, detail text, location of the
     * folder (when it is mounted on this node) and name of the node.
     */
    private String describePhaseFailure(MigrationPhase phase,
                                        MigrationRecord site, Exception e) {
        StringBuilder message =
                new StringBuilder(phase.getPhaseName()).append(": ");
        message.append(e.getClass().getSimpleName());
        if (StringUtils.isNotBlank(e.getMessage())) {
            message.append(": ").append(e.getMessage());
        }
        Folder folder = FolderSupport.findFolder(getController(), site);
        if (folder != null) {
            message.append(" [folder ").append(folder.getName())
                    .append(", base ").append(folder.getLocalBase())
                    .append("]");
        } else {
            message.append(" [folder not mounted on this node]");
        }
        // Example shape: "accounts: IllegalStateException: <text> [folder not mounted on this
        // node] on <nick>".
        message.append(" on ")
                .append(getController().getMySelf().getNick());
        return message.toString();
    }

    /**
     * Migrates one workspace - the phases run serially. A phase that throws
     * fails the site and the later phases are skipped. A site without
     * failures is MIGRATED and then verified.
     */
    private void migrateSite(MigrationContext job, MigrationRecord site,
                             MigrationContext2 context,
                             List<MigrationPhase> phases,
                             boolean verifyAndReport) {
        MigrationEntry entry = new MigrationEntry(site.getName(),
                site.getDisplayName());
        // The size of the source tree is the work of an accounts-only run,
        // a full run adds the counters of the site.
        long permissionTotal = site.getSourceTree() != null
                ? site.getSourceTree().size() : 0;
        // Example: a source tree of 40 nodes, 1000 bytes, 20 files and 5 migrated files give a
        // total of 1065 in a full run and 40 in an accounts-only run.
        entry.setTotal(verifyAndReport
                ? permissionTotal + site.getTotalBytes()
                + site.getTotalFiles() + site.getMigratedFiles()
                : permissionTotal);
        job.register(site.getName(), entry);

        // Only a site this run queued moves to IN_PROGRESS; an accounts-only run leaves the site
        // state as it was.
        if (verifyAndReport
                && site.getState() == SiteState.QUEUED) {
            site.setState(SiteState.IN_PROGRESS);
        }
        // Records the node that migrates this site.
        site.setErrorDetail(de.prinonor.powerfolder.server.cluster.ServerContext
                .getInstance(getController()).getLocalServerInfo().getName());
        boolean failed = false;
        String failureMessage = null;
        FolderAccountListener folderListener = de.prinonor.powerfolder.server.cluster.ServerContext
                .getInstance(getController()).getFolderMounter();
        FolderInfo folderInfo = null;
        Folder folder = null;
        try {
            for (int i = 0; i < phases.size(); i++) {
                MigrationPhase phase = phases.get(i);
                // After a cancel, the loop keeps going only to mark every remaining phase SKIPPED.
                if (context.getContext().isCancelled()) {
                    site.getDetails().put(phase.getPhaseName(),
                            MigrationStatus.SKIPPED);
                    if (verifyAndReport) {
                        failed = true;
                        failureMessage = STOPPED_MESSAGE;
                        site.setLastMessage(failureMessage);
                    }
                    continue;
                }
                // Resolved before each phase, since an earlier phase may have created the folder;
                // the guard on folder keeps the profile switch to once per site.
                folderInfo = resolveFolderInfo(site, folderListener,
                        folderInfo);
                // The folder runs on the manual sync profile while the
                // phases rearrange it, so no periodic scan interferes. The
                // profile is set once as soon as the folder exists, the
                // finally block restores the default profile.
                if (folder == null && folderInfo != null) {
                    Folder foundFolder = folderInfo.getFolder(
                            getController());
                    if (foundFolder != null) {
                        getController().getFolderRepository()
                                .setSuspendConfigSave(true);
                        foundFolder.setSyncProfile(
                                SyncProfile.MANUAL_SYNCHRONIZATION);
                        folder = foundFolder;
                        logFine(foundFolder + ": On the manual sync profile "
                                + "for the migration of this workspace - no "
                                + "periodic scan while the run rearranges "
                                + "it");
                    }
                }
                entry.setState(phase.getPhaseName());
                site.getDetails().put(phase.getPhaseName(),
                        MigrationStatus.IN_PROGRESS);
                try {
                    phase.migrate(site, context);
                    // Resolved again right after the phase, so a folder it just created already
                    // runs on the manual profile for the next phase.
                    folderInfo = resolveFolderInfo(site, folderListener,
                            folderInfo);
                    if (folder == null && folderInfo != null) {
                        Folder foundFolder = folderInfo.getFolder(
                                getController());
                        if (foundFolder != null) {
                            getController().getFolderRepository()
                                    .setSuspendConfigSave(true);
                            foundFolder.setSyncProfile(
                                    SyncProfile.MANUAL_SYNCHRONIZATION);
                            folder = foundFolder;
                            logFine(foundFolder + ": On the manual sync "
                                    + "profile for the migration of this "
                                    + "workspace - no periodic scan while "
                                    + "the run rearranges it");
                        }
                    }
                    // A phase that marked itself FAILED without throwing
                    // fails the site, the later phases still run.
                    if (site.getDetails().get(
                            phase.getPhaseName()) == MigrationStatus.IN_PROGRESS)
                    {
                        // A phase that left its status IN_PROGRESS counts as done. Any other
                        // status the phase set, such as SKIPPED, is kept as it is.
                        site.getDetails().put(phase.getPhaseName(),
                                MigrationStatus.DONE);
                    } else if (site.getDetails().get(
                            phase.getPhaseName()) == MigrationStatus.FAILED)
                    {
                        failed = true;
                        failureMessage = phase.getPhaseName()
                                + ": reported failures for this workspace, "
                                + "see the log";
                        if (verifyAndReport) {
                            site.setLastMessage(failureMessage);
                        }
                        logWarning(site.getLabel() + ": Phase "
                                + phase.getPhaseName()
                                + " reported failures - the workspace is "
                                + "not complete");
                    }
                } catch (Exception e) {
                    // Thrown exceptions end the loop; only a FAILED status set without throwing
                    // lets the later phases run.
                    site.getDetails().put(phase.getPhaseName(),
                            MigrationStatus.FAILED);
                    failureMessage = describePhaseFailure(phase, site, e);
                    if (verifyAndReport) {
                        site.setLastMessage(failureMessage);
                    }
                    failed = true;
                    logWarning(site.getLabel() + ": Phase "
                            + phase.getPhaseName()
                            + " failed. " + failureMessage, e);
                    // Later phases build on this one and are skipped.
                    for (int j = i + 1; j < phases.size(); j++) {
                        site.getDetails().put(phases.get(j).getPhaseName(),
                                MigrationStatus.SKIPPED);
                    }
                    break;
                }
            }
        } finally {
            // Resolved once more so a folder created by the last phase is also announced and then
            // removed from the listener below.
            if (folderInfo == null) {
                folderInfo = resolveFolderInfo(site, folderListener, null);
            }
            // Back on the default sync profile.
            if (folder != null) {
                SyncProfile defaultSyncProfile =
                        SyncProfile.getDefault(getController());
                folder.setSyncProfile(defaultSyncProfile);
                // The run changed the folder, the next maintenance scans it.
                folder.recommendScanOnNextMaintenance(true);
                // Config saving is only resumed when this site had suspended it, since both happen
                // only once folder is set.
                getController().getFolderRepository()
                        .setSuspendConfigSave(false);
                logFine(folder + ": Back on the sync profile "
                        + defaultSyncProfile.getName()
                        + ", the phases of this workspace are done");
            }
        }
        try {
            // Reset phase progress for the next site of a run.
            inheritanceScanner.clearProgress(site.getName());

            // A phase may also have marked itself FAILED after it
            // returned - that keeps the site FAILED.
            if (!failed) {
                for (MigrationPhase phase : phases) {
                    if (site.getDetails().get(phase.getPhaseName())
                            == MigrationStatus.FAILED) {
                        failed = true;
                        failureMessage = phase.getPhaseName()
                                + ": reported failures for this workspace, "
                                + "see the log";
                        logWarning(site.getLabel() + ": Phase "
                                + phase.getPhaseName()
                                + " reported failures after it had run - "
                                + "the workspace is not complete");
                        break;
                    }
                }
                if (failed && verifyAndReport) {
                    site.setLastMessage(failureMessage);
                }
            }
            SiteState finishedState;
            if (verifyAndReport) {
                // Verification only follows a run without failures. The verifier may change the
                // state, so the final state is read back from the site afterwards.
                finishedState = failed
                        ? SiteState.FAILED : SiteState.MIGRATED;
                site.setState(finishedState);
                site.setFinishedAt(new Date());
                if (!failed) {
                    new MigrationVerifier(getController())
                            .verifyNode(site);
                    finishedState = site.getState();
                    // A failed site gets no report in its folder.
                    writeSiteReport(site, job);
                }
            } else {
                // Accounts-only runs keep the site state unless the run failed.
                finishedState = failed
                        ? SiteState.FAILED : site.getState();
                if (failed) {
                    site.setState(SiteState.FAILED);
                    site.setLastMessage(failureMessage);
                }
            }
            // Full runs report the site's last message, which the verifier may have set;
            // accounts-only runs report the failure message, null on success.
            job.addResult(new FolderBinding(site.getName(),
                    site.getDisplayName(),
                    finishedState, verifyAndReport
                    ? site.getLastMessage() : failureMessage));
            // Persisted after each site, so the status stays visible while other sites still run.
            AnalysisReportHelper.persistReport(getController());
        }
        finally {
            // The folder is deregistered from the listener again.
            if (folderInfo != null) {
                // Paired with keepMounted in resolveFolderInfo; it runs even when the result
                // handling above throws.
                folderListener.releaseForUnmount(folderInfo);
            }
        }
    }

    /**
     * Writes the report of one migrated workspace into the directory
     * "!Migrationsreport 2026!" of its folder and has it scanned.
     */
    private void writeSiteReport(MigrationRecord site,
                                 MigrationContext job) {
        try {
            Folder folder = FolderSupport.findFolder(getController(), site);
            // Without a folder on this node, no report is written.
            if (folder == null) {
                return;
            }
            String report = new MigrationReportBuilder(serverId,
                    getFilesUrl())
                    .buildWorkspaceReport(site, job);

            Path reportBase = folder.getLocalBase()
                    .resolve("!Migrationsreport 2026!");
            Files.createDirectories(reportBase);
            Path reportFile = reportBase.resolve(
                    "Migration-Report.html");
            Files.writeString(reportFile, report, StandardCharsets.UTF_8);

            // The report directory is registered first, then the report
            // file.
            Date modified = new Date(Files.getLastModifiedTime(reportBase)
                    .toMillis());
            folder.scanDirectory(FileInfoFactory.unmarshallExistingFile(
                    folder.getInfo(), "!Migrationsreport 2026!",
                    null, 0, getController().getMySelf().getInfo(), null,
                    modified, 0, null, true, null), reportBase);
            folder.scanChangedFile(FileInfoFactory.lookupInstance(folder,
                    reportFile));
            logInfo(site.getLabel() + ": Migration report written to "
                    + reportFile);
            // The inheritance phase secures the report directory.
            MigrationPhase inheritance = findPhase("inheritance");
            // The report directory is only secured when the inheritance phase is the permission
            // migrator.
            if (inheritance instanceof PermissionInheritanceMigrator) {
                ((PermissionInheritanceMigrator)inheritance)
                        .secureReportFolder(folder, reportBase,
                                "!Migrationsreport 2026!",
                                site.getName());
            }
        } catch (Exception e) {
            // A report is documentation - if it cannot be written the
            // migration still stands.
            logWarning(site.getLabel() + ": Failed to write migration "
                    + "report into folder: " + e.getMessage());
        }
    }

    private static ThreadFactory daemonThreadFactory() {
        return r -> {
            Thread thread = new Thread(r, "cmis-migration-worker");
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Resets workspaces of a stopped run that were queued but never started
     * back to their state before the run. Workspaces that were running are
     * marked as failed with the stopped message.
     */
    private void markStoppedSites(List<MigrationRecord> selected,
                                  Map<String, SiteState> previousStates)
    {
        int reset = 0;
        int interrupted = 0;
        for (MigrationRecord site : selected) {
            if (site.getState() == SiteState.QUEUED) {
                SiteState previous =
                        previousStates.get(site.getName());
                // Sites with no recorded previous state fall back to NOT_MIGRATED. The detail list
                // is cleared, so no PENDING phases of this run remain.
                site.setState(previous != null ? previous
                        : SiteState.NOT_MIGRATED);
                site.setLastMessage(null);
                site.getDetails().clear();
                reset++;
            } else if (failSite(site, STOPPED_MESSAGE)) {
                interrupted++;
            }
        }
        if (reset > 0 || interrupted > 0) {
            logInfo("Migration stopped: " + reset
                    + " workspace(s) never started and keep their "
                    + "previous status, " + interrupted
                    + " were interrupted and are marked as failed");
        }
    }

    /**
     * Marks the workspaces a restart left queued or in progress as failed -
     * there is no resume. Does nothing while a job is running.
     */
    public synchronized void reportUnfinishedAfterRestart() {
        // A running job still owns its workspaces.
        if (currentJob != null
                && currentJob.getState() == MigrationState.RUNNING) {
            return;
        }
        AnalysisReport report = AnalysisReportHelper.getReport(
                getController());
        if (report == null || report.getResult() == null
                || report.getResult().getFolders() == null) {
            return;
        }
        List<String> interrupted = new ArrayList<String>();
        // Unlike the shutdown path, this covers every site of the report, not only those of one
        // job.
        for (MigrationRecord site : report.getResult().getFolders()) {
            if (failSite(site, INTERRUPTED_MESSAGE)) {
                interrupted.add(site.getDisplayName()
                        + " (" + site.getName() + ")");
            }
        }
        if (interrupted.isEmpty()) {
            return;
        }
        AnalysisReportHelper.persistReport(getController());
        logWarning("Migration: " + interrupted.size()
                + " workspace(s) were left unfinished by a restart and "
                + "are marked as failed: "
                + String.join(", ", interrupted));
    }

    /**
     * Marks a queued or running workspace as failed with the given message;
     * running phases become FAILED, pending ones SKIPPED. Workspaces that
     * do not run keep their state.
     *
     * @return whether the workspace was marked.
     */
    private boolean failSite(MigrationRecord site, String message) {
        SiteState state = site.getState();
        // Only QUEUED and IN_PROGRESS sites change, so calling this more than once on the same
        // site marks it only once.
        if (state != SiteState.QUEUED
                && state != SiteState.IN_PROGRESS) {
            return false;
        }
        site.setState(SiteState.FAILED);
        site.setLastMessage(message);
        site.setFinishedAt(new Date());
        // Example: details of DONE, IN_PROGRESS, PENDING and PENDING become DONE, FAILED, SKIPPED
        // and SKIPPED.
        for (Map.Entry<String, MigrationStatus> phase
                : site.getDetails().entrySet()) {
            if (phase.getValue() == MigrationStatus.IN_PROGRESS) {
                phase.setValue(MigrationStatus.FAILED);
            } else if (phase.getValue() == MigrationStatus.PENDING) {
                phase.setValue(MigrationStatus.SKIPPED);
            }
        }
        return true;
    }

    /** Logs a summary over the verification states of the run. */
    private void logVerificationSummary(MigrationContext job,
                                        List<MigrationRecord> selected) {
        int verified = 0;
        int verificationFailed = 0;
        int failed = 0;
        int other = 0;
        int migrated = 0;
        List<String> failingSites = new ArrayList<String>();
        for (MigrationRecord site : selected) {
            switch (site.getState()) {
                case VERIFIED:
                    verified++;
                    break;
                case VERIFICATION_FAILED:
                    verificationFailed++;
                    failingSites.add(site.getDisplayName()
                            + " (" + site.getName() + ")");
                    break;
                case FAILED:
                    failed++;
                    break;
                case MIGRATED:
                    migrated++;
                    break;
                // Covers states such as a previous state restored after a stop, so the counts
                // always add up to the number of selected sites.
                default:
                    other++;
                    break;
            }
        }
        String summary = "Job %s verification summary: %d/%d verified, %d "
                + "verification failed, %d migrated (unverified), %d failed";
        // The "other" count is only printed when non-zero.
        if (other > 0) {
            logInfo(summary + ", %d other",
                    job.getId(), verified, selected.size(),
                    verificationFailed, migrated, failed, other);
        } else {
            logInfo(summary, job.getId(), verified, selected.size(),
                    verificationFailed, migrated, failed);
        }
        if (!failingSites.isEmpty()) {
            logWarning("Job " + job.getId() + ": "
                    + failingSites.size() + " site(s) failed verification: "
                    + String.join(", ", failingSites));
        }
    }
}
