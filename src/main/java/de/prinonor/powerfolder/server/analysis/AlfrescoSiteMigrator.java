package de.prinonor.powerfolder.server.analysis;

import com.fasterxml.jackson.core.type.TypeReference;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.server.migration.MigrationVerifier;
import de.prinonor.powerfolder.server.migration.SiteRole;
import de.prinonor.powerfolder.server.migration.FolderSupport;
import de.prinonor.powerfolder.server.migration.MigrationEngine;
import de.prinonor.powerfolder.server.migration.TagMigrationCache;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.migration.report.MigrationReport;
import de.prinonor.powerfolder.server.migration.report.TreeNode;
import de.prinonor.powerfolder.server.migration.report.FileEntry;
import de.prinonor.powerfolder.server.migration.report.Detail;
import de.prinonor.powerfolder.server.migration.report.FolderInfo2;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeSource;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeListResponse;
import de.prinonor.powerfolder.server.analysis.report.alfresco.RepositoryData;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeQueryResponse;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeQuery;
import de.prinonor.powerfolder.server.analysis.report.alfresco.GroupData;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeResponse;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AlfrescoNode;
import de.prinonor.powerfolder.server.analysis.report.alfresco.MemberData;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AlfrescoPerson;
import de.prinonor.powerfolder.server.web.api.JSONUtil;
import de.prinonor.powerfolder.server.web.api.cmis.AnalysisReportHelper;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.StringUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.chemistry.opencmis.client.api.Session;

public class AlfrescoSiteMigrator extends PFComponent {

	/** Attempts of a scheduled analysis before the night's migration is skipped */
	private static final int MAX_SITE_RETRIES = 5;
	/** Waiting time between the attempts of a scheduled analysis */
	private static final long RETRY_WAIT_MILLIS = 5 * 60 * 1000L;

	/**
	 * Warning markers added to a site record when its member or group data could not be read. Only
	 * these two mark a site as incomplete and send it to a second walk.
	 */
	public static final String PEOPLE_FETCH_FAILED = "people_fetch_failed";
	public static final String GROUPS_FETCH_FAILED = "groups_fetch_failed";

	/** Maximum folder nesting the tree walk follows */
	private static final int MAX_TREE_DEPTH = 50;

	// Internal
	// ////////

	private final AlfrescoConnection connection;

	private final AlfrescoClient restClient;

	/**
	 * Last run's per-site records from the persisted analysis report, loaded
	 * once, lazily. Used to carry the last run's state over onto rebuilt
	 * records.
	 */
	private volatile Map<String, MigrationRecord> previousRunCache;

	// Returns the number of site workers async sites analysis utilizes.
	// Minimum value = 1 (for negative or 0)
	private int siteWorkerCount() {
		int v = ConfigurationServerEntry.CMIS_MIGRATION_SITE_WORKERS
			.getValueInt(getController());
		// A setting of 0 or a negative value, such as -3, yields 1 worker.
		return Math.max(1, v);
	}

	public AlfrescoSiteMigrator(Controller controller,
								AlfrescoConnection connection)
	{
		super(controller);
		this.connection = connection;
		this.restClient = new AlfrescoClient(connection);
	}

	/**
	 * Get analysis for a single site by site ID.
	 *
	 * @param siteId  The Alfresco site ID (short name, e.g., "testsite")
	 * @param details when true, a full per-item scan is performed
	 * @return MigrationRecord with site details
	 * @throws AlfrescoConnectionException if connection fails
	 */
	public MigrationRecord getSite(String siteId, boolean details)
		throws AlfrescoConnectionException
	{
		connection.getSession();
		NodeResponse<NodeSource> response = restClient.get(
			"/sites/" + siteId,
			new TypeReference<NodeResponse<NodeSource>>() {});

		// A missing site or an empty response raises AlfrescoApiException instead of returning
		// null.
		if (response == null || response.getEntry() == null) {
			throw new AlfrescoApiException("Site not found: " + siteId);
		}

		return analyzeSite(response.getEntry(), details);
	}

	/**
	 * Starts an analysis asynchronously.
	 *
	 * @param details when true, every site is scanned per-item (tree walk);
	 *                when false, only cheap counts/totals
	 */
	public void startAnalysis(boolean details)
	{
		// Returns at once; the outcome shows only in the report.
		getController().getIOProvider().startIO(() -> runAnalysis(details));
	}

	/** Blocks until the queued purge task has finished; failures only logged. */
	private void awaitTask(Future<?> task)
	{
		if (task == null) {
			return;
		}
		try {
			task.get();
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the caller goes on as if the purge had ended.
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			logWarning("Scheduled purge failed: " + e.getCause().getMessage());
		}
	}

	/**
	 * Runs the scheduled analysis (counts only) in the background while the
	 * scheduled purge runs, then starts the scheduled migration once the
	 * analysis has completed and the purge has finished.
	 *
	 * A failed analysis is retried up to {@link #MAX_SITE_RETRIES} times with
	 * a {@link #RETRY_WAIT_MILLIS} wait in between; if every attempt fails,
	 * no migration is started.
	 */
	public void runScheduledAnalysis(MigrationEngine migration)
	{
		getController().getIOProvider().startIO(() -> {
			// Purge candidates are taken from the still-current report
			List<String> purgeSites = migration.collectPurgeCandidates();
			// The purge starts before the first analysis attempt and runs alongside it. Its Future
			// is awaited only once an attempt succeeds, so a chain that gives up never waits for
			// it.
			Future<?> purge = migration.startScheduledPurge(purgeSites);

			// In the worst case there are 5 attempts with 4 waits of 5 minutes between them, which
			// is 20 minutes of waiting on top of the analysis runs. No wait follows the last
			// attempt.
			for (int attempt = 1; attempt <= MAX_SITE_RETRIES; attempt++) {
				// The first attempt runs on the report as it was when this task began. runAnalysis
				// always calls finishAnalysis in its finally, so every later attempt must start a
				// new analysis. A refusal means another analysis holds the slot, and the chain
				// ends without a migration.
				if (attempt > 1 && !AnalysisReportHelper.startAnalysis(
					getController(), false))
				{
					logWarning("Scheduled analysis: attempt " + attempt
						+ " not started, another analysis is already running");
					return;
				}
				if (runAnalysis(false)) {
					// Wait for the purge that may still be running before
					// migrating
					awaitTask(purge);
					// With no candidates up front, check the fresh report
					// once more
					if (purgeSites.isEmpty()) {
						List<String> leftovers =
							migration.collectPurgeCandidates();
						if (!leftovers.isEmpty()) {
							awaitTask(migration.startScheduledPurge(
								leftovers));
						}
					}
					migration.runScheduledMigration();
					return;
				}
				// This is checked only after a failed attempt. A cancelled or stopping run ends
				// the chain with no further attempts and no migration.
				if (isReportCancelled() || getController().isShuttingDown()) {
					// A deliberate stop (cancelled analysis or a server
					// shutdown) is not retried
					logInfo("Scheduled analysis: not retried - cancelled or "
						+ "the server is stopping");
					return;
				}
				// The attempt failed - wait, then try again
				if (attempt < MAX_SITE_RETRIES) {
					logWarning("Scheduled analysis: attempt " + attempt
						+ " of " + MAX_SITE_RETRIES + " failed, retrying in "
						+ (RETRY_WAIT_MILLIS / 60000) + " minute(s)");
					// A shutdown or interrupt during the wait ends the chain without a migration.
					if (!waitBeforeRetry()) {
						return;
					}
				}
			}
			// Every attempt failed - tonight's migration is skipped, see the
			// analysis report for the reason
			logWarning("Scheduled analysis failed " + MAX_SITE_RETRIES
				+ " times - tonight's migration is skipped. See the "
				+ "analysis report for the reason");
		});
	}

	private boolean isReportCancelled()
	{
		AnalysisReport report = AnalysisReportHelper.getReport(getController());
		return report != null && report.isCancelled();
	}

	/** @return false when the server is shutting down or the wait was interrupted. */
	private boolean waitBeforeRetry()
	{
		try {
			Thread.sleep(RETRY_WAIT_MILLIS);
			// The shutdown check after the sleep keeps a retry from starting on a stopping server.
			return !getController().isShuttingDown();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			logInfo("Scheduled analysis: retry wait interrupted");
			return false;
		}
	}

	/** @return whether the analysis completed - gates the chained purge/migration. */
	private boolean runAnalysis(boolean details)
	{
		AnalysisReport report = AnalysisReportHelper.getReport(getController());
		if (report == null) {
			logSevere("Failed to initialize analysis report");
			return false;
		}

		try {
			logInfo("Background analysis started: " + report);

			// Generate the analysis
			MigrationReport result = buildAnalysis(details, report);

			// Check for cancellation (takes precedence over null result)
			if (report.isCancelled()) {
				logInfo("Analysis was cancelled. " + report);
				return false;
			}

			if (result != null) {
				report.setResult(result);
				logInfo("Analysis completed successfully. " + report);
				return true;
			} else {
				report.setErrorMessage("Analysis returned null result");
				logWarning("Analysis returned null result. " + report);
				return false;
			}

		} catch (AlfrescoConnectionException e) {
			logWarning("Analysis failed: " + e.getMessage(), e);
			report.setErrorMessage("Connection failed: " + e.getMessage());
			return false;
		} catch (Exception e) {
			logSevere("Analysis failed with unexpected error: " + e.getMessage(), e);
			report.setErrorMessage("Unexpected error: " + e.getMessage());
			return false;
		} finally {
			// finishAnalysis runs on every path: success, cancel and failure. runScheduledAnalysis
			// relies on this to start a new attempt.
			AnalysisReportHelper.finishAnalysis(getController());
		}
	}

	/**
	 * Builds an analysis of the repository using the CMIS session
	 *
	 * @param details   when true, every node of the migratable trees is
	 *                  enumerated (slow for large sites)
	 * @param progress  Optional report for progress tracking (null for no progress)
	 * @return MigrationReport with complete analysis, or null if cancelled
	 * @throws AlfrescoConnectionException if connection fails
	 */
	private MigrationReport buildAnalysis(boolean details,
										  AnalysisReport progress)
		throws AlfrescoConnectionException
	{
		Session session = connection.getSession();
		MigrationReport report = new MigrationReport();

		// Cancellation is checked only between phases, so a running phase finishes first. The site
		// loop is the exception: it checks before each site.
		if (isCancelled(progress)) {
			return null;
		}

		// Repository info
		logInfo("Analyzing repository info...");
		reportPhase(progress, "Analyzing repository info");
		report.setServerInfo(
			ReportMapper.toRepositoryInfoDto(session.getRepositoryInfo()));

		if (isCancelled(progress)) {
			return null;
		}

		// Analyze sites
		logInfo("Analyzing sites..." + (details
			? " (with details)" : " (counts only)"));
		reportPhase(progress, "Analyzing sites");
		analyzeSites(report, details, progress);

		if (isCancelled(progress)) {
			return null;
		}

		// Fetch users (FILES section)
		logInfo("Fetching users...");
		reportPhase(progress, "Fetching users");
		fetchUsers(report, details, progress);

		if (isCancelled(progress)) {
			return null;
		}

		// Fetch groups (JOBS section - hierarchical)
		logInfo("Fetching groups...");
		reportPhase(progress, "Fetching groups");
		report.setJobs(fetchGroups());

		if (isCancelled(progress)) {
			return null;
		}

		// Fetch tags (DETAILS section)
		logInfo("Fetching tags...");
		reportPhase(progress, "Fetching tags");
		report.setDetails(fetchTags());

		// Build statistics (always last)
		reportPhase(progress, "Building summary");
		report.setStats(ReportMapper.toStatistics(report));

		reportPhase(progress, "Analysis complete");
		logInfo("Analysis complete.");
		return report;
	}

	private boolean isCancelled(AnalysisReport progress)
	{
		if (progress != null && progress.isCancelled()) {
			logInfo("Analysis cancelled by user request - aborting current phase");
			return true;
		}
		return false;
	}

	private void reportPhase(AnalysisReport progress, String phase)
	{
		if (progress != null) {
			progress.setCurrentStep(phase);
		}
	}

	// Private/internal sections
	// /////////////////////////

	/**
	 * Analyze sites - get details from source repository (Alfresco server)
	 *
	 * @param report   Target MigrationReport for site details
	 * @param details  when true, every site is walked per-item
	 * @param progress Optional report for progress tracking
	 */
	private void analyzeSites(MigrationReport report, boolean details,
							  AnalysisReport progress)
	{
		int totalSites = countItems("/sites");
		// Counts the sites started so far, for the progress log
		AtomicInteger sitesProcessed = new AtomicInteger(0);
		if (progress != null) {
			progress.setSitesTotal(totalSites);
			progress.setResult(report); // Set report early so web can see sites as they're added
		}

		List<NodeSource> sites = restClient.getList("/sites",
			new TypeReference<NodeListResponse<NodeSource>>() {});

		// Sites are analyzed in parallel, at most siteWorkerCount() at a time
		Semaphore concurrentSites = new Semaphore(siteWorkerCount());
		List<Future<?>> sitesTasks = new ArrayList<>();
		// Workers add records concurrently, hence the synchronized wrapper. The order of records
		// follows completion, not the site listing.
		List<MigrationRecord> records = Collections.synchronizedList(new ArrayList<>());
		for (NodeSource site : sites) {
			if (isCancelled(progress)) {
				logInfo("Sites analysis cancelled at site " + sitesProcessed.get() + "/" + totalSites);
				break;
			}
			try {
				// A permit is taken before submitting and released in the task's finally. At most
				// siteWorkerCount() sites are analyzed at once, and a failing site still frees its
				// slot.
				concurrentSites.acquire();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				break;
			}

			Future<?> siteTask = getController().getIOProvider().startIO(() -> {
				try {
					// The counter is bumped when a task starts, so the logged "n/total" reflects
					// start order. totalSites comes from countItems and is 0 if that call failed.
					logInfo("  Scanning site " + sitesProcessed.incrementAndGet() + "/" + totalSites
						+ ": " + site.getId());
					// Analyze the site
					records.add(analyzeSite(site, details));
					// Update progress counters + checkpoint MigrationReport
					if (progress != null) {
						progress.incrementSitesProcessed();
						progress.setResult(report);
						AnalysisReportHelper.checkpoint(getController());
					}
				} catch (Exception e) {
					// A failed site is only logged and gets no record, so it is neither retried
					// nor included in the report.
					logWarning(site.getId() + ": Error analyzing site: " + e.getMessage());
				} finally {
					concurrentSites.release();
				}
			});
			if (siteTask != null) {
				sitesTasks.add(siteTask);
			}
		}

		// Wait for all site tasks to finish
		for (Future<?> task : sitesTasks) {
			try {
				task.get();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				break;
			} catch (ExecutionException ee) {
				logWarning("Error in site analysis task: " + ee.getCause().getMessage());
			}
		}

		// Sites with incomplete data get a second walk once all tasks above
		// are done
		retryIncompleteSites(records, sites, details, progress);

		// The records reach the report only after all first walks and retries are done.
		report.getFolders().addAll(records);
	}

	/**
	 * Re-runs the analysis of every site that got incomplete data on the
	 * first walk. The first walk's data is kept; a retry only replaces the
	 * record when it has fewer warnings - it must never trade good data for
	 * bad.
	 */
	private void retryIncompleteSites(List<MigrationRecord> records,
									  List<NodeSource> sites, boolean details,
									  AnalysisReport progress)
	{
		Map<String, NodeSource> byId = sites.stream()
			.collect(Collectors.toMap(NodeSource::getId, s -> s, (a, b) -> a));
		Semaphore workers = new Semaphore(siteWorkerCount());
		List<Future<?>> retries = new ArrayList<>();
		for (int i = 0; i < records.size(); i++) {
			if (isCancelled(progress)) {
				break;
			}
			MigrationRecord site = records.get(i);
			if (!isIncomplete(site)) {
				continue;
			}
			// Records without a matching source in this listing are left as they are.
			NodeSource source = byId.get(site.getName());
			if (source == null) {
				continue;
			}
			try {
				workers.acquire();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				break;
			}
			// The loop index is copied into an effectively final local for the lambda. The retry
			// writes back into this slot of records.
			int index = i;
			Future<?> task = getController().getIOProvider().startIO(() -> {
				try {
					retrySite(records, index, source, details);
				} finally {
					workers.release();
				}
			});
			if (task != null) {
				retries.add(task);
			}
		}
		for (Future<?> task : retries) {
			try {
				task.get();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				break;
			} catch (ExecutionException ee) {
				logWarning(
					"Error in site retry task: " + ee.getCause().getMessage());
			}
		}
	}

	private void retrySite(List<MigrationRecord> records, int index,
						   NodeSource site, boolean details)
	{
		MigrationRecord first = records.get(index);
		logInfo("%s: Retrying site with incomplete data (warnings: %s)",
			first.getLabel(), first.getWarnings());
		try {
			MigrationRecord retry = analyzeSite(site, details);
			// The retry must have strictly fewer warnings; on a tie, the first walk's record is
			// kept. A retry that throws also keeps it.
			if (countWarnings(retry) < countWarnings(first)) {
				records.set(index, retry);
				first = retry;
			}
		} catch (Exception e) {
			logWarning("%s: Retry failed: %s", first.getLabel(), e.getMessage());
		}
		if (isIncomplete(first)) {
			logWarning("%s: Site still incomplete after retry (warnings: %s)",
				first.getLabel(), first.getWarnings());
		} else {
			logInfo("%s: Retry recovered complete data", first.getLabel());
		}
	}

	private boolean isIncomplete(MigrationRecord site)
	{
		// Only PEOPLE_FETCH_FAILED and GROUPS_FETCH_FAILED count. Any other warning on the record
		// does not trigger a retry.
		return countWarnings(site) > 0;
	}

	private int countWarnings(MigrationRecord site)
	{
		List<String> warnings = site.getWarnings();
		if (warnings == null) {
			return 0;
		}
		int result = 0;
		for (String warning : warnings) {
			if (PEOPLE_FETCH_FAILED.equals(warning)
					|| GROUPS_FETCH_FAILED.equals(warning))
			{
				result++;
			}
		}
		return result;
	}

	/**
	 * Analyses a single site
	 */
	private MigrationRecord analyzeSite(NodeSource site,
										boolean details) {

		String siteShort = site.getId();

		MigrationRecord rec = ReportMapper.toNodeSourceDto(site);

		try {
			List<GroupData> members = dedupeMembers(restClient.fetchList(
				"/sites/" + siteShort + "/members",
				new TypeReference<NodeListResponse<GroupData>>() {},
				AlfrescoClient.PAGE_SIZE), siteShort);
			rec.setSourceTree(
				members.stream().map(ReportMapper::toMemberDto)
					.collect(Collectors.toList()));
			rec.setMigratedBytes(rec.getSourceTree() != null
				? rec.getSourceTree().size() : 0L);
			// Members a migration will not skip
			rec.setVerifyStart(countMigratableMembers(members));
		} catch (Exception e) {
			logWarning("Could not fetch people for site %s: %s",
				siteShort, e.getMessage());
			rec.getWarnings().add(PEOPLE_FETCH_FAILED);
		}

		// The site's group permission hierarchy, read via Alfresco REST
		try {
			Set<String> unreadableGroups = new HashSet<>();
			rec.setTargetTree(fetchRoleGroups(siteShort, unreadableGroups));
			// This counts every node of the tree, nested ones included: two top-level groups, one
			// of them with three subgroups, give 5.
			rec.setTotalBytes(countGroupTree(rec.getTargetTree()));
			logInfo(siteShort + ": " + rec.getTargetTree().size()
				+ " top-level group(s), " + rec.getTotalBytes()
				+ " group(s) in total including nested subgroups");
			// Partial reads keep the tree that was built. Only the names of groups with missing
			// subgroups or members are collected.
			if (!unreadableGroups.isEmpty()) {
				// Partial data on the first walk: the site goes to the retry
				// queue once the whole analysis is done
				rec.getWarnings().add(GROUPS_FETCH_FAILED);
				logWarning(siteShort + ": " + unreadableGroups.size()
					+ " group(s) could not be fully read during analysis; "
					+ "their nested subgroups and/or members are incomplete: "
					+ summarizeGroups(unreadableGroups));
			}
		} catch (Exception e) {
			logWarning("Could not fetch groups for site %s: %s",
				siteShort, e.getMessage());
			rec.getWarnings().add(GROUPS_FETCH_FAILED);
		}

		// Find the site's document library
		String docLibId = findDocumentLibrary(siteShort);
		// Without a document library, the folder, document, byte and tag values stay as
		// toNodeSourceDto set them.
		if (docLibId != null) {

			if (details) {
				// Full tree walk: exact counts plus the per-node report
				TreeStats stats = measureSiteTree(docLibId, true);
				rec.setTotalFiles(stats.folders);
				rec.setMigratedFiles(stats.documents);
				rec.setSkippedBytes(stats.bytes);
				rec.setFileTree(stats.nodes);
			} else {
				// Without details, Alfresco's search API computes the totals
				NodeCounts counts = countFolderAndContent(docLibId);
				rec.setTotalFiles(counts.getFolders());
				rec.setMigratedFiles(counts.getDocuments());
				rec.setSkippedBytes(counts.getTotal()); // from SearchAPI aggregate
			}
			List<FolderInfo2> folders = collectNodeTags(docLibId);
			rec.setFolders(folders);
			// Number of tagged items
			rec.setFailedFiles(folders.size());

			logInfo("    Site "  + rec.getLabel() +
					": " + rec.getTotalFiles() + " folders, " +
					rec.getMigratedFiles() + " documents, " +
					rec.getFailedFiles() + " tagged items, " +
					Format.formatBytes(rec.getSkippedBytes()));
		}

		// Already migrated locally? Then mark it, carry over the last run's
		// state and verify it.
		Folder migrated = FolderSupport.findFolder(getController(), rec);
		if (migrated != null) {
			rec.setMigrated(true);
			// A finish time already on the record wins. Otherwise the local folder's creation time
			// is used, which may be null.
			if (rec.getFinishedAt() == null) {
				rec.setFinishedAt(readCreationTime(migrated));
			}
			carryOverLastRun(rec);
			// This runs after the carry-over, so whatever the verifier writes on the record
			// replaces the last run's values, not the other way round.
			new MigrationVerifier(getController()).verifyMigration(rec, migrated);
		}
		return rec;
	}

	/**
	 * Carries the state of this site from the last persisted report over
	 * onto the rebuilt record.
	 */
	private void carryOverLastRun(MigrationRecord rec)
	{
		// Sites absent from the last persisted report keep the freshly built values.
		MigrationRecord previous = loadPreviousRun().get(rec.getName());
		if (previous == null) {
			return;
		}
		rec.setCopiedFiles(previous.getCopiedFiles());
		rec.setAttachmentFolders(previous.getAttachmentFolders());
		rec.setProcessedBytes(previous.getProcessedBytes());
		rec.setPercent(previous.getPercent());
		rec.setVerifiedTotal(previous.getVerifiedTotal());
		rec.setIssues(previous.getIssues());
		rec.setErrors(previous.getErrors());
		rec.setFailedPaths(previous.getFailedPaths());
		rec.setLastUpdated(previous.getLastUpdated());
		rec.setEstimatedTotal(previous.getEstimatedTotal());
		rec.setExcludes(previous.getExcludes());
		rec.setFileSizes(previous.getFileSizes());
		rec.setFileTimes(previous.getFileTimes());
		rec.setPaused(previous.isPaused());
		rec.setVerifyEnd(previous.getVerifyEnd());
		rec.setVerifiedFiles(previous.getVerifiedFiles());
		rec.setFailedBytes(previous.getFailedBytes());
		rec.setSkippedFiles(previous.getSkippedFiles());
		rec.setPendingBytes(previous.getPendingBytes());
		rec.setIgnored(previous.isIgnored());

		logFine(rec.getLabel() + ": carried over last run state"
				+ " (attachments=" + previous.getCopiedFiles()
				+ ", attachment folders=" + previous.getAttachmentFolders()
				+ ", enumerated documents=" + previous.getPercent() + ")");
	}

	/**
	 * Last run's per-site records, keyed by site name, from the persisted
	 * analysis report. Loaded once, lazily.
	 */
	private synchronized Map<String, MigrationRecord> loadPreviousRun()
	{
		if (previousRunCache != null) {
			return previousRunCache;
		}
		Map<String, MigrationRecord> sites = new HashMap<>();
		AnalysisReport report =
			AnalysisReportHelper.readPersistedReport(getController());
		if (report != null && report.getResult() != null
				&& report.getResult().getFolders() != null) {
			for (MigrationRecord site : report.getResult().getFolders()) {
				if (site.getName() != null) {
					sites.put(site.getName(), site);
				}
			}
		}
		previousRunCache = sites;
		return previousRunCache;
	}

	/** Creation time of the migrated folder, read from its base directory. */
	private Date readCreationTime(Folder migrated)
	{
		try {
			Path base = migrated.getLocalBase();
			if (base == null || !Files.exists(base)) {
				return null;
			}
			BasicFileAttributes attrs =
				Files.readAttributes(base, BasicFileAttributes.class);
			// Where the file system keeps no creation time, Java returns an
			// implementation-specific value, typically the last-modified time or the epoch.
			return new Date(attrs.creationTime().toMillis());
		} catch (Exception e) {
			logFine("Could not read folder creation time for "
				+ migrated.getName() + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Removes duplicate member entries of a site (same id), keeping the
	 * first; entries without an id are dropped.
	 */
	private List<GroupData> dedupeMembers(List<GroupData> members,
										  String site)
	{
		Map<String, GroupData> distinct = new LinkedHashMap<>();
		int blanks = 0;
		for (GroupData member : members) {
			if (member == null) {
				continue;
			}
			if (StringUtils.isBlank(member.getId())) {
				blanks++;
				continue;
			}
			// putIfAbsent keeps the first entry per id, and the LinkedHashMap preserves listing
			// order.
			distinct.putIfAbsent(member.getId(), member);
		}
		// For example, 6 entries with one blank id and ids a, b, a, c, b give 3 distinct and 6 - 3
		// - 1 = 2 duplicates.
		int duplicates = members.size() - distinct.size() - blanks;
		if (duplicates > 0) {
			logInfo("Site %s: members %d raw -> %d distinct (%d duplicate entries)",
				site, members.size(), distinct.size(), duplicates);
		}
		return new ArrayList<>(distinct.values());
	}

	/**
	 * Counts the members a migration will not skip.
	 */
	private long countMigratableMembers(List<GroupData> members)
	{
		List<Pattern> excludedUsers = SearchFilters.parsePatterns(
			ConfigurationServerEntry.CMIS_MIGRATION_EXCLUDED_USERS.getValue(getController()));
		long count = 0;
		for (GroupData member : members) {
			if (member == null || member.getPerson() == null) {
				continue;
			}
			AlfrescoPerson person = member.getPerson();
			// A role name SiteRole does not know counts as not in a role for the skip decision.
			boolean inRole = SiteRole.fromRoleName(member.getRole()) != null;
			if (inRole && !SearchFilters.isProfileExcluded(person, excludedUsers))
			{
				count++;
			}
		}
		return count;
	}

	private static String urlEncode(String value)
	{
		// URLEncoder does form encoding and turns a space into "+", which a path segment would
		// take literally. A literal "+" is already "%2B" at this point, so the replace touches
		// only spaces. For example, "GROUP_a b+c" becomes "GROUP_a%20b%2Bc".
		return URLEncoder.encode(value, StandardCharsets.UTF_8)
			.replace("+", "%20");
	}

	private static String summarizeGroups(Set<String> groups)
	{
		final int max = 10;
		// HashSet order is arbitrary, so the sample is any 10 names. For example, 13 groups give
		// 10 names plus " (+3 more)".
		String sample = String.join(", ",
			new ArrayList<>(groups).subList(0, Math.min(groups.size(), max)));
		return groups.size() > max
			? sample + " (+" + (groups.size() - max) + " more)" : sample;
	}

	/**
	 * On-demand: reads one Alfresco group with its nested subgroups and their
	 * members.
	 *
	 * @param alfrescoGroup the group name
	 * @return the group tree, or null when the group cannot be read
	 */
	public TreeNode fetchGroupPermissions(String alfrescoGroup)
	{
		if (alfrescoGroup == null || alfrescoGroup.isEmpty()) {
			return null;
		}
		String encoded = urlEncode(alfrescoGroup);
		NodeResponse<MemberData> resp;
		try {
			resp = restClient.get("/groups/" + encoded,
				new TypeReference<NodeResponse<MemberData>>() {});
		} catch (Exception e) {
			logWarning(alfrescoGroup + ": could not be read, its permissions "
				+ "cannot be migrated: " + e.getMessage());
			return null;
		}
		if (resp == null || resp.getEntry() == null) {
			logWarning(alfrescoGroup + ": unknown to Alfresco, its "
				+ "permissions cannot be migrated");
			return null;
		}
		// A fresh visited set and a throwaway failures set are used: this on-demand read shares
		// nothing with a site walk, carries no role and reports partial reads only through the
		// log.
		return fetchGroupTree(resp.getEntry(), null, new HashSet<>(), 0,
			new HashSet<>());
	}

	/**
	 * Fetches the groups of the four site role groups - every group,
	 * recursively, with its members. The role (manager/collaborator/
	 * contributor/consumer) is kept on each group.
	 *
	 * @param siteId   the site short name
	 * @param failures collects the groups whose data could not be read
	 *                 completely - the site goes back to the retry queue
	 */
	private List<TreeNode> fetchRoleGroups(String siteId,
										   Set<String> failures)
	{
		List<TreeNode> result = new ArrayList<>();
		// Shared across all role groups: a group reachable from several roles
		// is expanded only once
		Set<String> visited = new HashSet<>();
		// Roles are walked in SITE_ROLE_NAMES order and visited is shared. A group reachable from
		// several roles is therefore listed once, under the first role that reaches it
		// (SiteManager before SiteCollaborator, and so on), and it carries that role.
		for (String role : SITE_ROLE_NAMES) {
			// For example, site "acme" and role SiteManager give "GROUP_site_acme_SiteManager".
			String groupName = "GROUP_site_" + siteId + "_" + role;
			try {
				// Direct member groups of the role group
				String path = "/groups/" + urlEncode(groupName)
					+ "/members?where=(memberType='GROUP')";
				logFine(groupName + ": fetching direct member groups via GET "
					+ path);
				List<MemberData> groupAssocs = restClient.getList(path,
					new TypeReference<NodeListResponse<MemberData>>() {});
				logFine(groupName + ": " + groupAssocs.size()
					+ " direct member group(s) returned");
				for (MemberData subGroup : groupAssocs) {
					TreeNode child = fetchGroupTree(subGroup, role, visited,
						1, failures);
					if (child != null) {
						result.add(child);
					}
				}
			} catch (AlfrescoApiException e) {
				// Only a client error (e.g. a missing role group) is
				// tolerated; anything else is rethrown
				if (!e.isClientError()) {
					// Non-client API errors leave this method, so analyzeSite records
					// GROUPS_FETCH_FAILED and does not set the target tree. This catch must stay
					// ahead of the generic one, which would otherwise swallow them.
					throw e;
				}
				logFine(groupName + ": no such role group (client error "
					+ e.getStatusCode() + ")");
			} catch (Exception e) {
				// Any other failure marks the whole role group as unreadable, and the walk moves
				// on to the next role.
				failures.add(groupName);
				logWarning(groupName + ": could not fetch direct member "
					+ "groups, its groups will be missing: " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Builds a permission tree node with its members, mirroring Alfresco's
	 * own group hierarchy. Users are tags, groups are children. The role is
	 * inherited top-down.
	 *
	 * @param visited tracks already expanded groups for the whole site: a
	 *                group met a second time is not rendered again (null is
	 *                returned)
	 */
	private TreeNode fetchGroupTree(MemberData group, String role,
									Set<String> visited, int depth,
									Set<String> failures)
	{
		String name = group.getName();
		// visited.add returns false for a name already expanded in this walk, which also ends the
		// recursion on cyclic group memberships. depth only drives the log indentation.
		if (!visited.add(name)) {
			return null;
		}
		TreeNode node = new TreeNode();
		node.setName(name);
		node.setPath(group.getDisplayName());
		node.setType(role);
		// Log indentation follows the nesting depth
		String indent = depth <= 0 ? "" : "  ".repeat(depth);

		try {
			String subPath = "/groups/" + urlEncode(name)
				+ "/members?where=(memberType='GROUP')";
			List<MemberData> children = restClient.getList(subPath,
				new TypeReference<NodeListResponse<MemberData>>() {});
			logFine(indent + name + ": " + children.size() + " subgroup(s) via GET "
				+ subPath);
			for (MemberData child : children) {
				TreeNode subGroup = fetchGroupTree(child, role, visited,
					depth + 1, failures);
				if (subGroup != null) {
					node.getChildren().add(subGroup);
				}
			}
		} catch (Exception e) {
			// The group stays, only its subtree is missing
			failures.add(name);
			logWarning(name + ": could not fetch subgroups, nested groups "
				+ "below it will be missing: " + e.getMessage());
		}
		// This runs even when the subgroup listing above failed, because the two listings are
		// independent. Either failure keeps the node and records its name in failures.
		try {
			String memPath = "/groups/" + urlEncode(name)
				+ "/members?where=(memberType='PERSON')";
			List<MemberData> members = restClient.getList(memPath,
				new TypeReference<NodeListResponse<MemberData>>() {});
			for (MemberData m : members) {
				// Members with a null or empty name are skipped rather than added as blank tags.
				if (m != null && m.getName() != null
						&& !m.getName().isEmpty()) {
					node.getTags().add(m.getName());
				}
			}
			logFine(indent + name + ": " + node.getTags().size() + " member(s) via GET "
				+ memPath);
		} catch (Exception e) {
			// The group stays, only its members are missing
			failures.add(name);
			logWarning(name + ": could not fetch members, its members will "
				+ "be missing: " + e.getMessage());
		}
		return node;
	}

	/** The four site role groups - the first tree level below a site. */
	private static final String[] SITE_ROLE_NAMES = {
		"SiteManager", "SiteCollaborator", "SiteContributor", "SiteConsumer" };

	private void fetchUsers(MigrationReport report,
							boolean details,
							AnalysisReport progress)
	{
		try {
			List<AlfrescoPerson> users = restClient.getList("/people",
				new TypeReference<NodeListResponse<AlfrescoPerson>>() {});
			users.stream()
				.map(ReportMapper::toPersonDto)
				.forEach(report.getFiles()::add);
		} catch (Exception e) {
			logWarning("Could not fetch users: " + e.getMessage());
		}
		logInfo("Fetched " + report.getFiles().size() + " users");
		// Users come in one call, so total and processed are set to the same count.
		if (progress != null) {
			progress.setUsersTotal(report.getFiles().size());
			progress.setUsersProcessed(report.getFiles().size());
		}
	}

	/**
	 * Fetches the user groups of the default zone as trees: groups without a
	 * known parent are roots. Built with maps instead of recursion.
	 */
	private List<TreeNode> fetchGroups() {
		try {
			// Only groups of the default zone
			List<MemberData> groupEntries = restClient.getList(
				"/groups?include=parentIds&where=" + URLEncoder.encode(
					"(zones in ('APP.DEFAULT'))", "UTF-8"),
				new TypeReference<NodeListResponse<MemberData>>() {});
			// Taken before filtering so the log can report how many system groups were removed.
			int fetched = groupEntries.size();

			// Filter out Alfresco system groups to reduce data
			List<MemberData> allGroups = groupEntries.stream()
				.filter(g -> !isSystemGroup(g.getName()))
				.collect(Collectors.toList());

			// Create DTO lookup map
			Map<String, TreeNode> all = new HashMap<>();
			for (MemberData g : allGroups) {
				// Names are the map keys, so a repeated name keeps the last DTO.
				all.put(g.getName(), ReportMapper.toGroupDto(g));
			}

			// Build hierarchy and track children - single pass through allGroups
			Set<String> childNames = new HashSet<>();
			for (MemberData g : allGroups) {
				List<String> parentIds = g.getParentIds();
				if (parentIds == null) continue;

				for (String parentId : parentIds) {
					// A parent filtered out as a system group, or outside the default zone, is not
					// in the map. A group with only such parents becomes a root.
					TreeNode parent = all.get(parentId);
					if (parent != null) {
						// A group with several known parents is added under each of them. It then
						// appears more than once in the trees, and countPersistedGroups counts
						// each occurrence.
						parent.getChildren().add(all.get(g.getName()));
						childNames.add(g.getName());
					}
				}
			}

			// Roots = groups that are not children
			List<TreeNode> roots = new ArrayList<>();
			for (MemberData g : allGroups) {
				if (!childNames.contains(g.getName())) {
					roots.add(all.get(g.getName()));
				}
			}

			logInfo("Groups: " + allGroups.size() + " user groups ("
				+ roots.size() + " roots, " + childNames.size() + " nested; "
				+ "filtered " + (fetched - allGroups.size()) + " system groups)");
			return roots;

		} catch (Exception e) {
			logWarning("Could not fetch groups: " + e.getMessage());
		}
		return new ArrayList<>();
	}

	// Groups Alfresco creates itself, recognized by name
	private static boolean isSystemGroup(String name) {
		if (name == null) {
			return false;
		}
		return name.startsWith("GROUP_ALFRESCO_")
			|| name.startsWith("GROUP_EMAIL_")
			|| name.equals("GROUP_EVERYONE")
			|| name.equals("GROUP_SITE_ADMINISTRATORS");
	}

	/** Counts the groups of the given trees, including nested subgroups. */
	static long countPersistedGroups(List<TreeNode> roots) {
		if (roots == null) {
			return 0;
		}
		long total = 0;
		for (TreeNode root : roots) {
			// For example, one root with two children, one of which has a child of its own, counts
			// 4.
			total += 1 + countPersistedGroups(root.getChildren());
		}
		return total;
	}

	/** Counts the groups of the permission trees, including nested subgroups. */
	static long countGroupTree(List<TreeNode> nodes) {
		if (nodes == null) {
			return 0;
		}
		long total = 0;
		for (var node : nodes) {
			total += 1 + countGroupTree(node.getChildren());
		}
		return total;
	}

	/**
	 * Fetches tags with definitions and document usage counts (DETAILS section).
	 * One REST call for all definitions, plus a single search-service facet
	 * query for all usage counts - no per-tag search
	 */
	private List<Detail> fetchTags() {
		try {
			// Get all tags with /tags service call GET
			List<RepositoryData> tags = restClient.getList("/tags",
				new TypeReference<NodeListResponse<RepositoryData>>() {});

			// One facet query counts every tagged item in the repository
			// per tag at once, instead of one search per tag
			Map<String, Long> usage = fetchTagUsage();

			List<Detail> details = tags.stream()
				.map(ReportMapper::toRepositoryDto)
				.collect(Collectors.toList());

			long used = 0;
			for (Detail detail : details) {
				// Tags are matched to facet labels by their detail string. A tag without a facet
				// entry keeps the count toTagDto gave it. Only counts above 0 are reported as
				// used.
				Long count = usage.get(detail.getDetail());
				if (count != null) {
					detail.setCount(count);
					if (count > 0) {
						used++;
					}
				}
			}
			logInfo("Tags: " + details.size() + " definitions (" + used + " used)");
			return details;
		} catch (Exception e) {
			logWarning("Could not fetch tags: " + e.getMessage());
		}
		return new ArrayList<>();
	}

	/**
	 * One search-service call: counts all items with any cm:taggable tag and
	 * returns how many items carry each tag (facet field TAG).
	 */
	private Map<String, Long> fetchTagUsage() {
		Map<String, Long> usage = new HashMap<>();
		try {
			NodeQuery query = new NodeQuery();
			NodeQuery.QueryText queryText = new NodeQuery.QueryText();
			// Matches every item carrying the cm:taggable property across the whole repository.
			queryText.setQuery("=cm:taggable:*");
			query.setQuery(queryText);
			NodeQuery.QueryPaging paging = new NodeQuery.QueryPaging();
			// only the facet counts are needed, not the items themselves
			paging.setMaxItems(1);
			query.setPaging(paging);

			NodeQuery.QueryField field = new NodeQuery.QueryField();
			field.setField("TAG");
			NodeQuery.QueryFacets facets = new NodeQuery.QueryFacets();
			facets.setFields(Collections.singletonList(field));
			query.setFacets(facets);

			String body = JSONUtil.toJSON(query);
			NodeQueryResponse response = restClient.post(getSearchUrl(), body,
				new TypeReference<NodeQueryResponse>() {});

			if (response != null && response.getList() != null
					&& response.getList().getContext() != null) {
				applyTagFacets(response.getList().getContext().getFields(),
					usage);
				// Fields and groups both go into the same map, so a label present in both keeps
				// the value from groups.
				applyTagFacets(response.getList().getContext().getGroups(),
					usage);
			}
		} catch (Exception e) {
			logWarning("Tag-usage facet query failed: " + e.getMessage());
		}
		return usage;
	}

	private void applyTagFacets(List<NodeQueryResponse.FacetGroup> groups,
								Map<String, Long> usage) {
		if (groups == null) {
			return;
		}
		for (NodeQueryResponse.FacetGroup group : groups) {
			if (group.getValues() == null) {
				continue;
			}
			for (NodeQueryResponse.FacetValue value : group.getValues()) {
				if (value.getLabel() != null) {
					usage.put(value.getLabel(), value.getCount());
				}
			}
		}
	}

	// Helper methods
	// //////////////

	/**
	 * Collects the tags of every tagged item in an Alfresco document library.
	 *
	 * @param docLibId document library node ID
	 * @return one entry per tagged item
	 */
	private List<FolderInfo2> collectNodeTags(String docLibId) {
		List<FolderInfo2> result = new ArrayList<>();
		try {
			// Forum, link, hidden, rendition and working copy nodes are
			// excluded from the enumeration
			TagMigrationCache cache = TagMigrationCache.create(restClient);
			for (AlfrescoNode node : TagMigrationCache.findTaggedNodes(
					restClient, docLibId,
					" AND NOT TYPE:\"fm:forums\" AND NOT TYPE:\"fm:forum\" AND NOT TYPE:\"fm:topic\" AND NOT TYPE:\"fm:post\" AND NOT TYPE:\"cm:link\" AND NOT TYPE:\"app:filelink\" AND NOT TYPE:\"app:folderlink\" AND NOT ASPECT:\"cm:hidden\" AND NOT ASPECT:\"rn:rendition\" AND NOT ASPECT:\"cm:workingcopy\"")) {
				List<String> tagNames = cache.resolveTagNames(node);
				// Items whose tags resolve to no names are not listed.
				if (tagNames.isEmpty()) {
					continue;
				}
				FolderInfo2 folderInfo = new FolderInfo2();
				folderInfo.setName(node.getId());
				folderInfo.setAliases(node.getPath());
				folderInfo.setPath(tagNames);
				result.add(folderInfo);
			}
		} catch (Exception e) {
			// A failure keeps the entries collected before it.
			logWarning("Tag collection failed for node %s: %s", docLibId, e.getMessage());
		}
		return result;
	}

	/**
	 * Gets aggregate counts for folders, documents, and total size with two
	 * Alfresco Search API queries instead of iterating through
	 * folders/documents and calculating sums client-side.
	 *
	 * @param nodeId the document library or folder node ID
	 * @return counts and total size
	 */
	private NodeCounts countFolderAndContent(String nodeId) {
		// ANCESTOR matches every node below the given one at any depth, so one query covers the
		// whole subtree.
		String baseQuery = "ANCESTOR:\"workspace://SpacesStore/" + nodeId + "\"";
		// These exclusions match the filter used for tag enumeration in collectNodeTags.
		String folderQuery = baseQuery
			+ " AND TYPE:\"cm:folder\""
			+ " AND NOT TYPE:\"fm:forums\" AND NOT TYPE:\"fm:forum\" AND NOT TYPE:\"fm:topic\""
			+ " AND NOT TYPE:\"fm:post\" AND NOT TYPE:\"cm:link\""
			+ " AND NOT TYPE:\"app:filelink\" AND NOT TYPE:\"app:folderlink\""
			+ " AND NOT ASPECT:\"cm:hidden\" AND NOT ASPECT:\"rn:rendition\""
			+ " AND NOT ASPECT:\"cm:workingcopy\"";
		String docQuery = baseQuery
			+ " AND TYPE:\"cm:content\""
			+ " AND NOT TYPE:\"fm:forums\" AND NOT TYPE:\"fm:forum\" AND NOT TYPE:\"fm:topic\""
			+ " AND NOT TYPE:\"fm:post\" AND NOT TYPE:\"cm:link\""
			+ " AND NOT TYPE:\"app:filelink\" AND NOT TYPE:\"app:folderlink\""
			+ " AND NOT ASPECT:\"cm:hidden\" AND NOT ASPECT:\"rn:rendition\""
			+ " AND NOT ASPECT:\"cm:workingcopy\"";

		long folderCount = 0;
		long documentCount = 0;
		long totalBytes = 0;

		try {
			// Query for folder count
			NodeQueryResponse folderResponse = searchNodes(folderQuery, false);
			if (folderResponse != null && folderResponse.getList() != null
					&& folderResponse.getList().getPagination() != null) {
				folderCount = folderResponse.getList().getPagination().getTotalItems();
			}

			// Query for document count and total size
			NodeQueryResponse docResponse = searchNodes(docQuery, true);
			if (docResponse != null && docResponse.getList() != null) {
				if (docResponse.getList().getPagination() != null) {
					documentCount = docResponse.getList().getPagination().getTotalItems();
				}

				// Extract total size from stats
				if (docResponse.getList().getContext() != null
						&& docResponse.getList().getContext().getGroups() != null) {
					for (NodeQueryResponse.FacetGroup group :
							docResponse.getList().getContext().getGroups()) {
						if (group != null && group.getValues() != null) {
							for (NodeQueryResponse.FacetValue value : group.getValues()) {
								if (value != null && value.getStats() != null) {
									for (NodeQueryResponse.FacetStat stat : value.getStats()) {
										if (stat != null && "sum".equals(stat.getName())
												&& stat.getValue() != null) {
											// The first "sum" stat found is taken.
											totalBytes = stat.getValue().getSum();
											break;
										}
									}
								}
								// A sum of 0 does not end the scan; later values are still
								// searched for a positive sum.
								if (totalBytes > 0) break;
							}
						}
						if (totalBytes > 0) break;
					}
				}
			}

		} catch (Exception e) {
			logWarning("Search count failed for node " + nodeId + ": " + e.getMessage());
		}

		return new NodeCounts(folderCount, documentCount, totalBytes);
	}

	/**
	 * Execute a search query using Alfresco Search API
	 */
	private NodeQueryResponse searchNodes(String query, boolean includeStats) {
		try {
			NodeQuery nodeQuery = new NodeQuery();
			NodeQuery.QueryText queryText = new NodeQuery.QueryText();
			queryText.setQuery(query);
			nodeQuery.setQuery(queryText);

			// Limit to 1 result since we only want counts
			NodeQuery.QueryPaging paging = new NodeQuery.QueryPaging();
			paging.setMaxItems(1);
			nodeQuery.setPaging(paging);

			// Add stats if requested (for content size)
			if (includeStats) {
				NodeQuery.QueryStats stats = new NodeQuery.QueryStats();
				stats.setField("content.size");
				stats.setName("size");
				nodeQuery.setStats(Collections.singletonList(stats));
			}

			String body = JSONUtil.toJSON(nodeQuery);
			return restClient.post(getSearchUrl(), body,
				new TypeReference<NodeQueryResponse>() {});

		} catch (Exception e) {
			logWarning("Search API failed: " + e.getMessage());
			// Returns an empty response rather than null or an exception.
			return new NodeQueryResponse();
		}
	}

	/**
	 * Get the Search API URL from connection base URL.
	 *
	 * @return search endpoint URL
	 */
	private String getSearchUrl() {
		String baseUrl = connection.getBaseUrl();
		// Everything before the first "/api/" is kept. For example,
		// ".../alfresco/api/-default-/public/alfresco/versions/1" becomes
		// ".../alfresco/api/-default-/public/search/versions/1/search". A base URL without "/api/"
		// is returned unchanged.
		int apiIdx = baseUrl.indexOf("/api/");
		if (apiIdx < 0) {
			return baseUrl;
		}
		return baseUrl.substring(0, apiIdx)
			 + "/api/-default-/public/search/versions/1/search";
	}

	/**
	 * Find site's document library node ID via REST API.
	 *
	 * @param siteShortName the site short name (e.g., "acme")
	 * @return document library node ID, or null if not found
	 */
	private String findDocumentLibrary(String siteShortName) {
		try {
			NodeResponse<AlfrescoNode> response = restClient.get(
					"/sites/" + siteShortName + "/containers/documentLibrary",
					new TypeReference<NodeResponse<AlfrescoNode>>() {});
			if (response != null && response.getEntry() != null) {
				return response.getEntry().getId();
			}
		} catch (Exception e) {
			logWarning("Document library not found for site: " + siteShortName + " (" + e.getMessage() + ")");
		}
		return null;
	}

	/**
	 * Measures the migratable tree of a site (document library): folder and
	 * document counts plus total bytes, optionally with the Alfresco-side
	 * per-node report. Full listing with recursion and client-side exclusion
	 * filtering.
	 *
	 * @param docLibId     document library node ID
	 * @param buildDetails also build the per-node report
	 * @return counts, bytes and the per-node report (null without details)
	 */
	private TreeStats measureSiteTree(String docLibId, boolean buildDetails) {
		return measureTree(docLibId, buildDetails, 0);
	}

	private TreeStats measureTree(String nodeId, boolean buildDetails, int depth) {
		// Depth 0 is the document library, so levels 0 to 50 are listed. Anything deeper counts as
		// empty.
		if (depth > MAX_TREE_DEPTH) {
			logWarning("Max tree depth exceeded for node " + nodeId);
			return new TreeStats(0, 0, 0, buildDetails ? new ArrayList<>() : null);
		}

		List<FileEntry> nodes = buildDetails ? new ArrayList<>() : null;
		long folders = 0;
		long documents = 0;
		long bytes = 0;

		try {
			List<AlfrescoNode> children = restClient.getList(
				"/nodes/" + nodeId + "/children?include=aspectNames",
				new TypeReference<NodeListResponse<AlfrescoNode>>() {});

			for (AlfrescoNode child : children) {
				if (SearchFilters.isIgnoredNode(child)) {
					continue;
				}

				if (child.isFolder()) {
					// Attachment folders are not counted
					if (SearchFilters.isAttachmentsFolder(child.getPath())) {
						// The whole subtree below an attachment folder is skipped as well.
						continue;
					}
					ChildStats sub = measureChildFolder(
						child, buildDetails, depth);
					// sub.node is non-null only when buildDetails is set, and in that case nodes
					// is non-null too.
					if (sub.node != null) {
						nodes.add(sub.node);
					}
					// This adds the child folder itself plus everything below it. A folder holding
					// 2 subfolders and 3 documents in total adds 3 folders and 3 documents.
					folders += 1 + sub.folders;
					documents += sub.documents;
					bytes += sub.bytes;
				} else if (child.isFile()) {
					LeafStats file = measureLeaf(child, buildDetails);
					if (file.node != null) {
						nodes.add(file.node);
					}
					documents++;
					bytes += file.bytes;
				}
			}
		} catch (Exception e) {
			// A failed listing keeps the counts of the children already measured, and the folder
			// is not read again.
			logWarning("Could not read children for node " + nodeId
				+ ": " + e.getMessage());
		}

		return new TreeStats(folders, documents, bytes, nodes);
	}

	/** Measures the subtree of one child folder. */
	private ChildStats measureChildFolder(AlfrescoNode child,
										  boolean buildDetails, int depth) {
		TreeStats stats = measureTree(child.getId(), buildDetails, depth + 1);
		FileEntry node = null;
		if (buildDetails) {
			node = ReportMapper.toFolderDto(child);
			node.setFolderCount(stats.folders);
			node.setDocumentCount(stats.documents);
			node.setBytes(stats.bytes);
			node.setChildren(stats.nodes);
		}
		return new ChildStats(node, stats.folders, stats.documents, stats.bytes);
	}

	/** Measures one content child. */
	private LeafStats measureLeaf(AlfrescoNode child, boolean buildDetails) {
		// A missing size counts as 0 bytes.
		long bytes = child.getContentData() != null ? child.getContentData().getSize() : 0;
		FileEntry file = null;
		if (buildDetails) {
			file = ReportMapper.toDocumentDto(child);
		}
		return new LeafStats(file, bytes);
	}

	/**
	 * nodes is null when built without details.
	 */
	private static class TreeStats {
		final long folders;
		final long documents;
		final long bytes;
		final List<FileEntry> nodes;

		TreeStats(long folders, long documents, long bytes, List<FileEntry> nodes) {
			this.folders = folders;
			this.documents = documents;
			this.bytes = bytes;
			this.nodes = nodes;
		}
	}

	private static class ChildStats {
		final FileEntry node;
		final long folders;
		final long documents;
		final long bytes;

		ChildStats(FileEntry node, long folders, long documents, long bytes) {
			this.node = node;
			this.folders = folders;
			this.documents = documents;
			this.bytes = bytes;
		}
	}

	private static class LeafStats {
		final FileEntry node;
		final long bytes;

		LeafStats(FileEntry node, long bytes) {
			this.node = node;
			this.bytes = bytes;
		}
	}

	/**
	 * Get total item count from REST API using paging.totalItems.
	 *
	 * @param path REST API path (e.g., /sites, /people, /groups)
	 * @return total count, or 0 on error
	 */
	private int countItems(String path) {
		try {
			// maxItems=1 keeps the response small; only paging.totalItems is read.
			NodeListResponse<Object> response = restClient.get(
				path + "?maxItems=1",
				new TypeReference<NodeListResponse<Object>>() {});
			if (response != null && response.getList() != null
					&& response.getList().getPagination() != null) {
				return response.getList().getPagination().getTotalItems();
			}
		} catch (Exception e) {
			logWarning("Failed to get total item count for " + path + ": " + e.getMessage());
		}
		// 0 also covers a response without paging.
		return 0;
	}

}
