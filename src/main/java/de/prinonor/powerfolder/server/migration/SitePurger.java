/*
 * Removes migrated sites from the target server in one serialized run: a static flag rejects a
 * second concurrent run, and the repository's config save stays suspended until the run ends. Site
 * membership comes from the analysis report, read from the persisted copy first with the in-memory
 * one as fallback. Members of records outside the selection are collected first and subtracted, so
 * members of surviving sites are kept, and members are deleted before folders. Accounts and groups
 * are deleted by a pool of IO workers that share one queue, each worker acting as the given
 * account. After that, each site's "M_" folder is removed, owner grants, settings and subfolder
 * rows are cleaned up in one batch, stale mounts and empty organizations are dropped, and the
 * owner's own folders go only on a full, clean purge.
 */
package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.GroupService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.FolderSettingsDao;
import de.prinonor.powerfolder.server.dao.OrganizationDAO;
import de.prinonor.powerfolder.server.analysis.AnalysisReport;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.migration.report.TreeNode;
import de.prinonor.powerfolder.server.web.api.cmis.AnalysisReportHelper;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.ToIntFunction;

/**
 * Deletes migrated sites from the target server: their migration folders
 * and, on request, the migrated accounts and groups that no other site of
 * the analysis report still references.
 */
public class SitePurger extends PFComponent {

    /**
     * Static, so a run started through any instance blocks every other instance; it is set only by
     * compareAndSet in purge and cleared in that method's finally block.
     */
    private static final AtomicBoolean deletionRunning = new AtomicBoolean(false);

    /** Number of parallel deletion workers. */
    private static final int WORKER_COUNT =
        Math.max(2, Math.min(32, Runtime.getRuntime().availableProcessors() * 2));

    /**
     * Number of deletions between two progress lines in drainDeletionQueue, counted on the shared
     * total across all workers, not per worker.
     */
    private static final int PROGRESS_LOG_STEP = 250;

    /** Accounts are cleaned up page-wise. */
    private static final int ACCOUNT_PAGE_SIZE = 500;

    /** Upper bound for following the rows that block a FolderInfo deletion. */
    private static final int MAX_DEPTH = 32;

    public SitePurger(Controller controller) {
        super(controller);
    }

    /**
     * Builds the label used in failure messages. The first record whose name equals the site id
     * wins; with no such record, or a blank display name, the site id itself is returned. Example:
     * a record named "abc" with a blank display name yields "abc".
     */
    private static String displayNameOf(List<MigrationRecord> nodes, String siteId) {
        for (MigrationRecord node : nodes) {
            if (siteId.equals(node.getName())) {
                String display = node.getDisplayName();
                return StringUtils.isBlank(display) ? siteId : display;
            }
        }
        return siteId;
    }

    /** Whether a deletion run is in progress. */
    public static boolean isDeletionRunning() {
        return deletionRunning.get();
    }

    /** Site ids of the analysis report that are migrated or failed. */
    public List<String> getMigratedOrFailedSiteIds() {
        List<String> result = new ArrayList<>();
        for (MigrationRecord node : getAnalysisNodes()) {
            // Records without a name are skipped, so the list holds only usable ids; purgeSites
            // compares its selection against this list to tell whether every offered site goes.
            if (node.getName() == null) {
                continue;
            }
            if (node.isMigrated() || node.getState() == SiteState.FAILED) {
                result.add(node.getName());
            }
        }
        return result;
    }

    /**
     * Deletes the given sites, their migration folders on the target and —
     * where requested and no other site still holds them — their migrated
     * members.
     * <p>
     * The FolderRepository config save is suspended for the duration of the
     * run.
     */
    public PurgeResult purge(List<String> siteIds, boolean deleteAccounts,
        boolean deleteGroups, Account actor)
    {
        // Checked before the flag is claimed, so a refused call never leaves the flag set.
        if (isUnavailable()) {
            throw new IllegalStateException("Server is shutting down");
        }
        // compareAndSet claims the run atomically; a second caller gets an exception at once
        // instead of waiting.
        if (!deletionRunning.compareAndSet(false, true)) {
            throw new IllegalStateException("Deletion already running");
        }
        // Suspended only after the run is claimed, and undone in the finally together with the
        // flag, so an exception from purgeSites still restores both.
        getController().getFolderRepository().setSuspendConfigSave(true);
        try {
            return purgeSites(siteIds, deleteAccounts, deleteGroups, actor);
        } finally {
            getController().getFolderRepository().setSuspendConfigSave(false);
            deletionRunning.set(false);
        }
    }

    private PurgeResult purgeSites(List<String> siteIds, boolean deleteAccounts,
        boolean deleteGroups, Account actor)
    {
        // Read once; the same list serves for retained members, for the selection and for marking
        // sites deleted during the folder loop.
        List<MigrationRecord> tree = getAnalysisNodes();
        // As a set, duplicate ids do not matter for membership tests, but the folder loop below
        // walks siteIds itself, so a duplicate id is processed twice and counted twice in
        // siteCount.
        Set<String> selected = new HashSet<>(siteIds);

        // Members of surviving sites must not be deleted under their users
        Set<String> retainedAccounts = new HashSet<>();
        Set<String> retainedGroups = new HashSet<>();
        // Whether every offered site is part of this purge
        boolean allSitesDeleted = selected.containsAll(getMigratedOrFailedSiteIds());
        // Every record outside the selection counts, whatever its state, and a record without a
        // name never matches the selection. A member shared with any such record is therefore
        // retained.
        for (MigrationRecord node : tree) {
            if (!selected.contains(node.getName())) {
                collectNodeMembers(node, retainedAccounts, retainedGroups);
            }
        }

        List<MigrationRecord> selectedNodes = new ArrayList<>();
        for (MigrationRecord node : tree) {
            if (selected.contains(node.getName())) {
                selectedNodes.add(node);
            }
        }

        int accountsDeleted = 0;
        int groupsDeleted = 0;
        // Nothing is collected when neither flag is set or no selected id matches a report record;
        // both counts then stay 0.
        if ((deleteAccounts || deleteGroups) && !selectedNodes.isEmpty()) {
            Set<String> accountOids = new HashSet<>();
            Set<String> groupOids = new HashSet<>();
            for (MigrationRecord node : selectedNodes) {
                collectNodeMembers(node, accountOids, groupOids);
            }
            if (deleteGroups) {
                // Also the migrated groups of the selected workspaces that
                // the analysis tree does not list
                collectMigratedGroupOids(selectedNodes, groupOids);
            }
            // The subtraction runs after the OID-prefix scan, so a group found by prefix is still
            // kept if a surviving record lists it. Example: the selected site lists accounts {a,
            // b} and an unselected one lists {b}; only a is deleted.
            accountOids.removeAll(retainedAccounts);
            groupOids.removeAll(retainedGroups);

            // Members precede the folders
            logInfo("Purge: deleting the members of " + selectedNodes.size()
                + " site(s) before their folders");
            // Accounts are only looked at when deleteAccounts is set, even if they were collected
            // for the group pass.
            if (deleteAccounts) {
                accountsDeleted = deleteMigratedAccounts(accountOids, actor);
                // The extra prefix-based pass runs only when the purge covers every offered site;
                // the retained set still protects members of records in other states.
                if (allSitesDeleted) {
                    // Also the migrated accounts that no site list covers
                    accountsDeleted += purgeMigratedAccounts(retainedAccounts, actor);
                }
            }
            if (deleteGroups) {
                // The set-wide delete by OID prefix is allowed only when every offered site goes
                // and no surviving record holds any group; otherwise groups are deleted one by
                // one.
                groupsDeleted = deleteMigratedGroups(groupOids, selectedNodes, actor,
                    allSitesDeleted && retainedGroups.isEmpty());
            }
            logInfo("Purge: " + accountsDeleted + " account(s), " + groupsDeleted
                + " group(s) deleted — starting the folders");
        }

        List<String> failures = new ArrayList<>();
        List<FolderInfo> deletedFolders = new ArrayList<>();
        boolean aborted = false;
        int folderCount = 0;
        // Looked up once here for the permission choice; the later owner steps each look the owner
        // up again.
        boolean ownerFound = MigrationOwnerGrants.findOwner(getController()) != null;
        // Without a found owner, or when members stay, each folder is
        // revoked from every holder as it is deleted; otherwise the owner's
        // permissions go in one batched pass afterwards.
        boolean revokeFolderPermission = !deleteAccounts || !deleteGroups
            || !ownerFound;
        if (!ownerFound) {
            logWarning("Purge: migration owner not found, configured as '"
                + MigrationOwnerGrants.getOwnerOid(getController())
                + "' - revoking each folder from every holder as it is deleted"
                + " instead of in one pass afterwards");
        }
        // Walks siteIds rather than the matched records, so an id missing from the report still
        // has its folder removed. The shutdown check between sites lets a run stop with the
        // finished sites counted.
        for (String siteId : siteIds) {
            if (isUnavailable()) {
                logWarning("Server shutdown detected — aborting site "
                    + "deletion after " + folderCount + " of " + siteIds.size()
                    + " site(s)");
                aborted = true;
                break;
            }
            // The folder id is the site id with the "M_" prefix; for example, site "abc" becomes
            // "M_abc".
            String folderId = "M_" + siteId;
            FolderInfo folderInfo = FolderInfoFactory.lookupInstance(folderId);
            FolderService folderService
                = RemoteServiceRegistry.getFolderService(getController(), folderInfo);
            if (folderService == null) {
                // No hosting folder service: fall back to the local one
                folderService = RemoteServiceRegistry.getService(getController(), FolderService.class);
                if (folderService == null) {
                    logWarning(siteId + ": Cannot delete site — no folder service at all, not even locally");
                    // Uses the display name so the caller's failure list shows what the report
                    // shows.
                    failures.add(displayNameOf(tree, siteId) + ": no folder service available on this server");
                    continue;
                }
                logWarning(siteId + ": no hosting folder service for " + folderInfo
                    + " — falling back to the local one. See the log above for"
                    + " the reason (not stored in cloud / mount failed / no host known).");
            }
            try {
                // The folder is recorded before removeFolder runs, so one whose removal throws is
                // still handled by revokeOwnerFolderPermissions. Its sub folders are listed before
                // the removal as well.
                deletedFolders.add(folderInfo);
                // The sub folders of the site folder are recorded as well
                deletedFolders.addAll(getServerServices().getFolderInfoDAO().getSubFolders(folderInfo));
                // The third argument is false only when the owner was found and both member kinds
                // are being deleted; in that case revokeOwnerFolderPermissions below drops the
                // owner's grants with a single store.
                folderService.removeFolder(folderInfo, true, revokeFolderPermission);
                folderCount++;
                // Only after a successful removal is the record reset in the report; failed sites
                // keep their state.
                markSiteDeleted(siteId, tree);
                logInfo(siteId + ": Deleted migrated folder on target");
            } catch (RuntimeException e) {
                // One failing folder must not cut short the purge of the others
                logWarning(siteId + ": Failed to delete folder. " + e.getMessage());
                // Recorded per site; a non-empty failure list later prevents the owner-folder
                // cleanup.
                failures.add(displayNameOf(tree, siteId) + ": " + e.getMessage());
            }
        }
        // Runs even after an abort or failures, over whatever folders were recorded so far.
        revokeOwnerFolderPermissions(deletedFolders);

        // Migrated folders the configuration still holds as top folders
        // while the database has them as sub folders get unmounted
        int unmounted = unmountStaleFolders();
        if (unmounted > 0) {
            logInfo("Purge: unmounted " + unmounted
                + " folder(s) that the configuration still held as top folders"
                + " while the database has them as subfolders");
        }

        // The owner's folders and base directory go only when every offered site was selected, the
        // loop was not aborted and no site failed.
        if (allSitesDeleted && !aborted && failures.isEmpty()) {
            deleteOwnerFolders();
        }

        // Covers every id of the run, including failed and unprocessed ones; deleteOrganizations
        // keeps any organization that still has groups.
        deleteOrganizations(siteIds);

        // Saved once, after all steps of the run.
        AnalysisReportHelper.persistReport(getController());

        logInfo("Purge: " + folderCount + " of " + siteIds.size()
            + " site folder(s) deleted");
        // siteCount is siteIds.size() with duplicates included, so foldersDeleted is reported
        // against it.
        PurgeResult result = new PurgeResult(folderCount, accountsDeleted,
            groupsDeleted, siteIds.size(), aborted, failures);
        logInfo("Purge finished: " + result);
        return result;
    }

    /**
     * Marks the site as deleted in the given tree and in the in-memory
     * report, if that holds a different tree.
     */
    private void markSiteDeleted(String siteId, List<MigrationRecord> planTree) {
        markNodeDeleted(siteId, planTree);
        // The planning tree may come from the persisted report, which is a different object than
        // the in-memory one. The reference check makes sure the in-memory list is reset too,
        // without walking the same list twice.
        AnalysisReport plan = AnalysisReportHelper.getReport(getController());
        if (plan != null && plan.getResult() != null
            && plan.getResult().getFolders() != null
            && plan.getResult().getFolders() != planTree)
        {
            markNodeDeleted(siteId, plan.getResult().getFolders());
        }
    }

    private static void markNodeDeleted(String siteId, List<MigrationRecord> nodes) {
        for (MigrationRecord node : nodes) {
            if (siteId.equals(node.getName())) {
                // Only the first record with the site's name is reset; the loop returns right
                // after it.
                node.reset();
                return;
            }
        }
    }

    private List<MigrationRecord> getAnalysisNodes() {
        // The persisted report first, the in-memory one as fallback
        AnalysisReport analysisReport = AnalysisReportHelper.readPersistedReport(getController());
        // Falls back when the persisted report or any level of its result is missing, not only
        // when the file is absent.
        if (analysisReport == null || analysisReport.getResult() == null
            || analysisReport.getResult().getFolders() == null)
        {
            analysisReport = AnalysisReportHelper.getReport(getController());
        }
        // With neither report usable, an immutable empty list is returned, which turns every later
        // loop over the tree into a no-op.
        return analysisReport != null && analysisReport.getResult() != null
            && analysisReport.getResult().getFolders() != null
            ? analysisReport.getResult().getFolders()
            : Collections.emptyList();
    }

    private boolean isUnavailable() {
        // True during shutdown and also before the controller has started; the long loops of the
        // purge check it between items.
        return getController().isShuttingDown() || !getController().isStarted();
    }

    /**
     * Groups belonging to the selected workspaces, recognized by their OID
     * ({@code M_GROUP_site_<id>_...}) instead of the tree.
     */
    private void collectMigratedGroupOids(List<MigrationRecord> selectedNodes,
        Set<String> groupOids)
    {
        // Each prefix ends with "_" so that site "a1" does not match the groups of site "a12".
        // Example: site "a1" gives "M_GROUP_site_a1_".
        List<String> prefixes = new ArrayList<>(selectedNodes.size());
        for (MigrationRecord node : selectedNodes) {
            if (StringUtils.isNotBlank(node.getName())) {
                prefixes.add("M_GROUP_site_" + node.getName() + "_");
            }
        }
        if (prefixes.isEmpty()) {
            return;
        }
        int found = 0;
        // Scans every group the DAO returns, so the cost grows with the total number of groups,
        // not with the selection.
        for (Group group : getServerServices().getGroupDAO().getGroups()) {
            String oid = group != null ? group.getOID() : null;
            if (oid == null) {
                continue;
            }
            for (String prefix : prefixes) {
                if (oid.startsWith(prefix)) {
                    // Stored without "M_", the form deleteMigratedGroups prefixes again; found
                    // counts only OIDs that were not already collected from the tree.
                    if (groupOids.add(oid.substring("M_".length()))) {
                        found++;
                    }
                    // One matching prefix is enough for a group, so the other prefixes are not
                    // tried.
                    break;
                }
            }
        }
        if (found > 0) {
            logInfo("Purge: " + found + " migrated group(s) of these workspaces"
                + " are not in the analysis tree - deleting them by their OID"
                + " as well");
        }
    }

    /**
     * The member OIDs of a migrated site: the names of its source tree and
     * the names and tags of its target tree.
     */
    private static void collectNodeMembers(MigrationRecord node,
        Set<String> memberOids, Set<String> groupOids)
    {
        // Source-tree names count as member accounts, while the target tree is split by
        // collectMemberOids into group names and member tags.
        if (node.getSourceTree() != null) {
            for (TreeNode source : node.getSourceTree()) {
                if (source != null && source.getName() != null) {
                    memberOids.add(source.getName());
                }
            }
        }
        collectMemberOids(node.getTargetTree(), memberOids, groupOids);
    }

    private static void collectMemberOids(List<TreeNode> nodes,
        Set<String> memberOids, Set<String> groupOids)
    {
        // A missing child list ends the recursion at that node.
        if (nodes == null) {
            return;
        }
        // Depth-first: each node's name is taken as a group and its tags as member accounts, then
        // its children are handled the same way.
        for (TreeNode node : nodes) {
            if (node == null) {
                continue;
            }
            if (node.getName() != null) {
                groupOids.add(node.getName());
            }
            if (node.getTags() != null) {
                memberOids.addAll(node.getTags());
            }
            collectMemberOids(node.getChildren(), memberOids, groupOids);
        }
    }

    /**
     * Deletes the migrated accounts that no site list covers, loading one
     * page of accounts at a time.
     */
    private int purgeMigratedAccounts(Set<String> retainedAccounts, Account actor) {
        int deleted = 0;
        // Each pass issues the same query for the first page again, so progress depends on deleted
        // accounts no longer matching it. The loop ends on shutdown, when a page holds only
        // retained accounts, or when a pass deletes nothing.
        while (!isUnavailable()) {
            Collection<Account> batch =
                getServerServices().getAccountDAO().findByOIDPrefix(
                    "M_", ACCOUNT_PAGE_SIZE);
            Set<String> unmapped = new HashSet<>();
            for (Account account : batch) {
                // Stripped to the form without "M_", which deleteMigratedAccounts prefixes again
                // for its lookup.
                unmapped.add(account.getOID().substring("M_".length()));
            }
            unmapped.removeAll(retainedAccounts);
            // Stops as soon as this page holds only retained accounts; accounts beyond the page
            // are not requested.
            if (unmapped.isEmpty()) {
                break;
            }
            int count = deleteMigratedAccounts(unmapped, actor);
            deleted += count;
            if (count == 0) {
                break; // only failures or survivors left - do not loop hot
            }
        }
        if (deleted > 0) {
            logInfo("Purge: " + deleted + " migrated account(s) deleted that no"
                + " site list covered");
        }
        return deleted;
    }

    private int deleteMigratedAccounts(Set<String> unmapped, Account actor) {
        // Resolved once per call and shared by all workers of this call.
        Account owner = MigrationOwnerGrants.findOwner(getController());
        String ownerOid = owner != null ? owner.getOID() : "";
        // A single service instance is captured by the lambda and used from every worker thread.
        AccountService accountService = RemoteServiceRegistry.getService(getController(), AccountService.class);
        return runDeletionWorkers(unmapped, "account", actor, mapped -> {
            Account account = getServerServices().getAccountDAO()
                .findByOID("M_" + mapped);
            // The migration owner, accounts already gone and the acting account count 0, so this
            // method never deletes the owner or the caller.
            if (account == null || account.getOID().equals(ownerOid)
                || account.equals(actor))
            {
                return 0;
            }
            try {
                accountService.deleteAccount(account);
                return 1;
            } catch (RuntimeException e) {
                // One failing account must not stop the purge of the rest
                logWarning(account.getUsername() + ": Failed to delete migrated account. " + e.getMessage());
                return 0;
            }
        });
    }

    /**
     * Deletes the migrated groups by OID. When all sites are purged, a
     * prefix-based deletion is tried first, with the per-group deletion as
     * fallback.
     */
    private int deleteMigratedGroups(Set<String> mapped,
        List<MigrationRecord> selectedNodes, Account actor, boolean allProjectGroups)
    {
        // When the prefix delete succeeds, its return value becomes the whole group count and the
        // per-OID list is not used; when it throws, control falls through to the per-group
        // deletion.
        if (allProjectGroups) {
            try {
                return getServerServices().getGroupDAO().deleteByOidPrefix("M_");
            } catch (RuntimeException e) {
                logWarning("Set-based group deletion failed (" + e.getMessage()
                    + ") — falling back to per-group deletion", e);
            }
        }
        List<String> candidates = new ArrayList<>();
        // full OIDs of the collected groups
        for (String groupId : mapped) {
            // Adds back the "M_" prefix that collection stripped, giving the full OID
            // deleteMigratedGroup looks up.
            candidates.add("M_" + groupId);
        }
        // the role groups of the selected workspaces
        for (MigrationRecord node : selectedNodes) {
            // A candidate is added for every role of every selected site whether or not the group
            // exists; deleteMigratedGroup returns 0 for missing ones, and duplicates in the list
            // are not removed.
            for (SiteRole role : SiteRole.values()) {
                candidates.add(role.groupOidFor(node.getName()));
            }
        }
        return runDeletionWorkers(candidates, "group", actor, this::deleteMigratedGroup);
    }

    /**
     * Drains one collected OID list over a worker pool. Per-item failures
     * are logged and skipped.
     */
    private int runDeletionWorkers(Collection<String> candidates, String kind,
        Account actor, ToIntFunction<String> deleteOne)
    {
        // A concurrent queue lets all workers poll the same candidates, each item handed to
        // exactly one worker; total is fixed here for the progress lines.
        Queue<String> queue = new ConcurrentLinkedQueue<>(candidates);
        int total = queue.size();
        if (total == 0) {
            return 0;
        }
        logInfo("Purge: deleting " + total + " " + kind + "(s) on "
            + WORKER_COUNT + " worker(s)");
        AtomicInteger deleted = new AtomicInteger();
        AtomicInteger lastLogged = new AtomicInteger();
        List<Future<?>> workers = new ArrayList<>();
        // Always starts WORKER_COUNT workers, even for fewer items; the extra workers find the
        // queue empty and finish at once.
        for (int i = 0; i < WORKER_COUNT; i++) {
            // Each worker runs on behalf of the acting account
            workers.add(getController().getIOProvider().startIO(
                () -> {
                    WebAuth.setAccount(actor);
                    try {
                        drainDeletionQueue(queue, kind, deleteOne, deleted, lastLogged, total);
                    } finally {
                        // Cleared even when draining throws, so the acting account set for this
                        // task does not stay on the thread afterwards.
                        WebAuth.clearAccount();
                    }
                }));
        }
        // Waits for each worker in turn. An interrupt stops the waiting, restores the interrupt
        // flag and leaves the remaining workers running.
        for (Future<?> worker : workers) {
            try {
                worker.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (ExecutionException e) {
                // A worker that dies is only logged; the items it had not taken stay in the queue
                // for the other workers.
                logWarning(kind + " cleanup worker failed: " + e.getCause(), e.getCause());
            }
        }
        // Items are left only when workers stopped early or the wait was interrupted.
        if (!queue.isEmpty()) {
            logWarning("Server shutdown detected — aborted " + kind + " cleanup with "
                + queue.size() + " item(s) remaining");
        }
        logInfo("Purge: " + deleted.get() + " of " + total + " " + kind + "(s) deleted");
        // Counts only items whose deleter returned 1; skipped and failed items add 0.
        return deleted.get();
    }

    private void drainDeletionQueue(Queue<String> queue, String kind,
        ToIntFunction<String> deleteOne, AtomicInteger deleted,
        AtomicInteger lastLogged, int total)
    {
        String mapped;
        // The shutdown check comes after poll, so the item just taken is dropped rather than
        // returned to the queue.
        while ((mapped = queue.poll()) != null) {
            if (isUnavailable()) {
                return;
            }
            try {
                // A deleter that throws adds nothing; the exception is logged and the worker
                // continues with the next item.
                deleted.addAndGet(deleteOne.applyAsInt(mapped));
            } catch (RuntimeException e) {
                logWarning(mapped + ": " + kind + " deletion failed — continuing. "
                    + e.getMessage(), e);
            }
            int count = deleted.get();
            // Throttled logging: a line is written only once the count is at least
            // PROGRESS_LOG_STEP past the last logged value, and getAndSet lets a single worker
            // claim each count. Example: lastLogged 0 and count 250, so the first worker swaps in
            // 250 and logs, while another then sees 250 - 250 = 0 and stays quiet.
            if (count - lastLogged.get() >= PROGRESS_LOG_STEP
                && lastLogged.getAndSet(count) != count)
            {
                logInfo("Purge: " + count + " of " + total + " " + kind
                    + "(s) deleted, " + queue.size() + " remaining");
            }
        }
    }

    private int deleteMigratedGroup(String mapped) {
        // Expects the full OID; the result is 1 only when the group exists and GroupService
        // deletes it, and the service is looked up again for each group.
        Group group = getServerServices().getGroupDAO()
            .findByID(mapped);
        if (group == null) {
            return 0;
        }
        try {
            RemoteServiceRegistry.getService(getController(), GroupService.class).deleteGroup(group);
            return 1;
        } catch (RuntimeException e) {
            logWarning(mapped + ": Failed to delete migrated group. " + e.getMessage());
            return 0;
        }
    }

    /**
     * Drops the migration owner's permission on all deleted folders, batched
     * so the account is stored once, and deletes the folder settings of the
     * deleted folders. The subfolder FolderInfo rows are deleted only when
     * the owner exists.
     */
    private void revokeOwnerFolderPermissions(List<FolderInfo> deletedFolders) {
        // Nothing was recorded, so there are no grants, settings or rows to clean up.
        if (deletedFolders.isEmpty()) {
            return;
        }
        Account owner = MigrationOwnerGrants.findOwner(getController());
        // Without an account, the configured OID is still resolved so the log lines can name it.
        String ownerOid = owner != null
            ? owner.getOID() : MigrationOwnerGrants.getOwnerOid(getController());
        int revoked = 0;
        if (owner != null) {
            // Serialized per account OID
            synchronized (KeyedLocks.lockFor(ownerOid)) {
                // Re-read under the lock so the revocations start from the stored account; when
                // the lookup finds nothing, the instance found earlier is used instead.
                Account freshOwner = getServerServices().getAccountDAO()
                    .findByOID(ownerOid);
                if (freshOwner != null) {
                    owner = freshOwner;
                }
                for (FolderInfo folderInfo : deletedFolders) {
                    // revoked counts the folders walked, not grants that actually existed.
                    owner.revokeAllFolderPermission(folderInfo);
                    revoked++;
                }
                // One write for the whole batch
                getServerServices().getAccountDAO().store(owner);
            }
        } else {
            logWarning("Purge: migration owner not found, configured as '"
                + ownerOid + "' - its folder permissions stay, and the "
                + deletedFolders.size() + " folder row(s) stay with them");
        }
        FolderSettingsDao settingsDao = getServerServices().getFolderSettingsDao();
        int settingsDeleted = 0;
        // fetched in one batch by id
        String[] ids = new String[deletedFolders.size()];
        // Ids of top and sub folders alike, so all their settings are fetched with one query.
        for (int i = 0; i < deletedFolders.size(); i++) {
            ids[i] = deletedFolders.get(i).getId();
        }
        // Settings are deleted whether or not the owner was found; folders without settings are
        // simply absent from the result.
        for (FolderSettings settings : settingsDao.findByIds(ids)) {
            settingsDao.delete(settings);
            settingsDeleted++;
        }
        // Subfolder rows are deleted only when the owner exists, matching the warning above.
        int subInfos = owner != null ? deleteSubfolderInfos(deletedFolders) : 0;
        logInfo("Purge: revoked the permission of migration owner " + ownerOid
            + " on " + revoked + " folder(s), deleted " + settingsDeleted
            + " folder setting(s) and " + subInfos
            + " subfolder FolderInfo row(s)");
    }

    private int deleteSubfolderInfos(List<FolderInfo> deletedFolders) {
        List<FolderInfo> subInfos = new ArrayList<>(deletedFolders.size());
        for (FolderInfo folderInfo : deletedFolders) {
            // Top folders are skipped here; only the sub folder rows are deleted in this step.
            if (!folderInfo.isTopFolder()) {
                subInfos.add(folderInfo);
            }
        }
        if (subInfos.isEmpty()) {
            return 0;
        }
        // Holds only this batch, so the depth of a row counts only ancestors that are themselves
        // being deleted.
        Map<String, FolderInfo> allById = new HashMap<>();
        for (FolderInfo folderInfo : subInfos) {
            allById.put(folderInfo.getId(), folderInfo);
        }
        // Deepest first: a row below another one blocks its deletion
        subInfos.sort(Comparator.comparingInt(
            (FolderInfo info) -> topFolderDepth(info, allById))
            .thenComparingInt(SitePurger::pathDepth)
            .reversed());
        // Order example: a row with two batch ancestors sorts before one with a single ancestor;
        // at equal depth, "a/b/c" with 3 segments sorts before "a/b" with 2.
        FolderInfoDAO infoDAO = getServerServices().getFolderInfoDAO();
        int deleted = 0;
        // Rounds: rows that fail are retried as long as a round still
        // deletes something
        List<FolderInfo> pending = subInfos;
        RuntimeException lastFailure = null;
        // Each round retries only the rows that failed. It stops when nothing is left or a round
        // deletes nothing. Example: 5 rows, round one deletes 3, round two deletes 0, and the loop
        // stops with 2 pending.
        while (!pending.isEmpty()) {
            List<FolderInfo> retry = new ArrayList<>();
            int startedAt = deleted;
            for (FolderInfo folderInfo : pending) {
                try {
                    // Resolved at deletion time; a row already gone is skipped
                    FolderInfo current = infoDAO.findByID(folderInfo.getId());
                    if (current != null) {
                        infoDAO.delete(current);
                        deleted++;
                    }
                } catch (RuntimeException e) {
                    // Keeps only the most recent failure, appended to the final warning for
                    // context.
                    lastFailure = e;
                    retry.add(folderInfo);
                }
            }
            pending = retry;
            if (pending.isEmpty() || deleted == startedAt) {
                break;
            }
        }
        // Whatever still fails is blocked by rows outside the collected
        // list: those are removed first, then the row is tried once more
        int failed = 0;
        // For each row still pending, the database's own sub folders below it are removed first,
        // then a single further delete is tried; those extra deletions count in the result too.
        for (FolderInfo folderInfo : pending) {
            deleted += deleteBlockingInfoRows(infoDAO, folderInfo, 0);
            try {
                FolderInfo current = infoDAO.findByID(folderInfo.getId());
                if (current != null) {
                    infoDAO.delete(current);
                    deleted++;
                }
            } catch (RuntimeException e) {
                failed++;
                logWarning("Purge: unable to delete the FolderInfo row of "
                    + folderInfo + ". " + e
                    + (lastFailure != null ? " Earlier: " + lastFailure : ""));
            }
        }
        if (failed > 0) {
            logWarning("Purge: " + failed
                + " FolderInfo row(s) of purged subfolders could NOT be deleted"
                + " - they stay behind as barriers over paths nothing owns"
                + " until the cause is removed");
        }
        return deleted;
    }

    /**
     * Deletes the rows of a folder: its settings, its mounts and its info row.
     */
    static void deleteFolderRows(DAOProvider services, FolderInfo folderInfo) {
        // Settings are optional, but the mount is always released and the info row always deleted,
        // in that order.
        FolderSettings folderSettings = services.getFolderSettingsDao()
            .findByID(folderInfo.getId());
        if (folderSettings != null) {
            services.getFolderSettingsDao().delete(folderSettings);
        }
        de.prinonor.powerfolder.server.cluster.ServerContext.getInstance(services.getController())
            .getFolderMounter().releaseForUnmount(folderInfo);
        services.getFolderInfoDAO().delete(folderInfo);
    }

    /**
     * Deletes the sub folder rows that block the deletion of the given row,
     * deepest first, up to {@link #MAX_DEPTH} levels.
     */
    private int deleteBlockingInfoRows(FolderInfoDAO infoDAO,
        FolderInfo folderInfo, int depth)
    {
        // Called with 0, so calls at depths 0 through 32 do work and a call at depth 33 returns
        // without touching anything.
        if (depth > MAX_DEPTH) {
            logWarning("Purge: stopped following what blocks " + folderInfo
                + " after " + MAX_DEPTH + " levels");
            return 0;
        }
        int deleted = 0;
        try {
            // Copied into a new list, so sorting never changes the list the DAO returned; deepest
            // paths come first.
            List<FolderInfo> subfolders = new ArrayList<>(infoDAO.getSubFolders(folderInfo));
            subfolders.sort(Comparator.comparingInt(SitePurger::pathDepth).reversed());
            for (FolderInfo subfolder : subfolders) {
                // A sub folder's own descendants go before its rows, so the deletion runs
                // bottom-up.
                deleted += deleteBlockingInfoRows(infoDAO, subfolder, depth + 1);
                deleteFolderRows(getServerServices(), subfolder);
                deleted++;
                logInfo("Purge: deleted the leftover FolderInfo row of " + subfolder
                    + ", which blocked " + folderInfo);
            }
        } catch (RuntimeException e) {
            logWarning("Purge: could not resolve what blocks the FolderInfo row of "
                + folderInfo + ". " + e);
        }
        return deleted;
    }

    /** Number of ancestors of the row that are themselves in the given map. */
    private static int topFolderDepth(FolderInfo folderInfo, Map<String, FolderInfo> allById) {
        // Follows getTopFolder links only through rows of the batch, and the depth bound ends the
        // walk even if links loop. Example: batch {B, C}, where C's top folder is B and B's is A
        // outside the batch, gives C 1 and B 0.
        int depth = 0;
        FolderInfo parent = folderInfo.getTopFolder();
        while (parent != null && depth <= allById.size()) {
            FolderInfo known = allById.get(parent.getId());
            if (known == null) {
                break;
            }
            depth++;
            parent = known.getTopFolder();
        }
        return depth;
    }

    /** Number of path segments of the folder's location, 0 without a location. */
    private static int pathDepth(FolderInfo folderInfo) {
        // Segments are "/" plus one: "a/b/c" gives 3 and "a" gives 1, while a leading or trailing
        // slash adds a segment.
        String path = folderInfo.locationPath();
        if (path == null) {
            return 0;
        }
        int depth = 1;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                depth++;
            }
        }
        return depth;
    }

    /**
     * Removes the workspace organizations of the purged sites that no
     * longer carry any group.
     */
    private void deleteOrganizations(List<String> siteIds) {
        // Fetched once and shared by all sites of the loop.
        OrganizationDAO organizationDAO = getServerServices().getOrganizationDAO();
        GroupDAO groupDAO = getServerServices().getGroupDAO();
        int deleted = 0;
        int kept = 0;
        for (String siteId : siteIds) {
            // The try covers each site on its own, so one failure skips only that organization.
            try {
                Organization organization = organizationDAO.findByID(
                    PermissionMigrator.organizationIdOf(siteId));
                if (organization == null) {
                    continue;
                }
                // an organization still carrying groups stays
                if (groupDAO.countGroupsWithOrganization(organization) > 0) {
                    kept++;
                    continue;
                }
                organizationDAO.delete(organization);
                deleted++;
            } catch (RuntimeException e) {
                // must not undo the purge of the sites
                logWarning("Purge: unable to delete the organization of "
                    + siteId + ". " + e);
            }
        }
        // Stays silent when no site had an organization.
        if (deleted > 0 || kept > 0) {
            logInfo("Purge: " + deleted + " workspace organization(s) deleted, "
                + kept + " still carrying groups");
        }
    }

    /**
     * Deletes the migration owner's folders and, when all of them could be
     * deleted, its base directory.
     */
    private void deleteOwnerFolders() {
        Account owner = MigrationOwnerGrants.findOwner(getController());
        if (owner == null) {
            logWarning("Purge: migration owner not found, configured as '"
                + MigrationOwnerGrants.getOwnerOid(getController())
                + "' - its folders and base directory stay");
            return;
        }
        String ownerOid = owner.getOID();
        // Resolved before any folder is removed; the directory itself is deleted only afterwards,
        // and only if every folder went.
        String baseDir = ServerContext.getInstance(getController()).getAccountBaseDirResolver()
            .getBaseDir(owner);
        // A copy, so the loop walks a fixed list while folders are being removed.
        List<FolderInfo> folders = new ArrayList<>(owner.getFoldersCharged());
        int deleted = 0;
        int kept = 0;
        for (FolderInfo folderInfo : folders) {
            // Returns before the base directory step, so the directory stays when a shutdown cuts
            // the loop short.
            if (isUnavailable()) {
                logWarning("Server shutdown detected - leaving "
                    + (folders.size() - deleted - kept)
                    + " folder(s) of the migration owner behind");
                return;
            }
            FolderService folderService
                = RemoteServiceRegistry.getFolderService(getController(), folderInfo);
            if (folderService == null) {
                // Unlike the site loop, no null check follows; a missing local service raises a
                // NullPointerException inside the try, which counts the folder as kept.
                folderService = RemoteServiceRegistry.getService(getController(), FolderService.class);
            }
            try {
                // Passes true for the permission argument that the site loop may pass as false.
                folderService.removeFolder(folderInfo, true, true);
                deleted++;
            } catch (RuntimeException e) {
                logWarning(folderInfo + ": Failed to delete folder of the migration owner. " + e.getMessage());
                kept++;
            }
        }
        if (deleted > 0 || kept > 0) {
            logInfo("Purge: deleted " + deleted + " of " + folders.size()
                + " folder(s) that only the migration owner still held");
        }
        if (kept > 0) {
            logWarning("Purge: the base directory of the migration owner stays"
                + " - " + kept + " of its folder(s) could not be deleted and"
                + " still live in it");
            return;
        }
        deleteOwnerBaseDirectory(baseDir);
    }

    /**
     * Recursively deletes the base directory of the migration owner, but
     * only if it lies strictly below the configured folder base directory.
     */
    private void deleteOwnerBaseDirectory(String baseDir) {
        // A blank directory means there is nothing to delete.
        if (StringUtils.isBlank(baseDir)) {
            return;
        }
        // Both paths are made absolute and normalized so that ".." segments are resolved before
        // the check below. Example: with base "/data", "/data/x/../y" becomes "/data/y" and
        // passes, while "/data/../etc" becomes "/etc" and is refused.
        Path ownerBase = Paths.get(baseDir).toAbsolutePath().normalize();
        Path baseDirectory = getController().getFolderRepository().getFoldersBasedir()
            .toAbsolutePath().normalize();
        // Path.startsWith compares whole segments, so "/data2" is not below "/data", and the base
        // directory itself is refused as well.
        if (ownerBase.equals(baseDirectory) || !ownerBase.startsWith(baseDirectory)) {
            logWarning("Purge: refusing to delete " + ownerBase
                + " - it is not a directory below the folder base "
                + baseDirectory);
            return;
        }
        // A directory that is already gone is not treated as an error.
        if (Files.notExists(ownerBase)) {
            return;
        }
        try {
            // Reached only after the path has passed the containment check above.
            PathUtils.recursiveDelete(ownerBase);
            logInfo("Purge: deleted the base directory of the migration owner: " + ownerBase);
        } catch (IOException e) {
            logWarning("Purge: failed to delete the base directory of the migration owner "
                + ownerBase + ". " + e);
        }
    }

    /**
     * Unmounts migrated folders that are configured as top folders while
     * the database knows them as sub folders.
     */
    private int unmountStaleFolders() {
        FolderRepository folderRepository = getController().getFolderRepository();
        FolderInfoDAO dao = getServerServices().getFolderInfoDAO();
        int unmounted = 0;
        // a snapshot: removing folders mutates the live collection
        for (Folder folder : new ArrayList<>(folderRepository.getFolders())) {
            // Only top folders can carry a stale top-folder configuration.
            if (!folder.isTopFolder()) {
                continue;
            }
            FolderInfo record = dao.findByID(folder.getId());
            // Unmounts only when the database row exists, says sub folder and is a migrated
            // folder; everything else is left mounted.
            if (record == null || !record.isSubFolder()
                || !isMigratedFolder(record))
            {
                continue;
            }
            logWarning("Purge: unmounting " + folder.getInfo() + " at "
                + folder.getLocalBase() + " - the database has it as "
                + record + ", so the folder configuration is stale");
            // the files are not deleted
            folderRepository.removeFolder(folder, false);
            unmounted++;
        }
        return unmounted;
    }

    /** Whether the folder or its top folder carries the migration id prefix. */
    private static boolean isMigratedFolder(FolderInfo folder) {
        // Only the folder itself and the one returned by getTopFolder are looked at.
        if (folder == null || folder.getId() == null) {
            return false;
        }
        if (folder.getId().startsWith("M_")) {
            return true;
        }
        FolderInfo top = folder.getTopFolder();
        return top != null && top.getId() != null
            && top.getId().startsWith("M_");
    }

    private DAOProvider getServerServices() {
        // Fetched again on each use rather than cached in a field.
        return DAOProvider.getInstance(getController());
    }

    /**
     * Outcome of one purge run.
     */
    public static class PurgeResult {

        private final int foldersDeleted;
        private final int accountsDeleted;
        private final int groupsDeleted;
        /**
         * Number of ids passed to the purge, duplicates included.
         */
        private final int siteCount;
        private final boolean aborted;
        private final List<String> failures;

        PurgeResult(int foldersDeleted, int accountsDeleted, int groupsDeleted,
            int siteCount, boolean aborted, List<String> failures)
        {
            this.foldersDeleted = foldersDeleted;
            this.accountsDeleted = accountsDeleted;
            this.groupsDeleted = groupsDeleted;
            this.siteCount = siteCount;
            this.aborted = aborted;
            // Copied and wrapped, so later changes to the caller's list do not show here and
            // callers cannot modify the failures.
            this.failures = Collections.unmodifiableList(new ArrayList<>(failures));
        }

        public int getFoldersDeleted() {
            return foldersDeleted;
        }

        public int getAccountsDeleted() {
            return accountsDeleted;
        }

        public int getGroupsDeleted() {
            return groupsDeleted;
        }

        public int getSiteCount() {
            return siteCount;
        }

        public boolean isAborted() {
            return aborted;
        }

        /** Sites whose folder deletion failed, with the reason. */
        public List<String> getFailures() {
            return failures;
        }

        @Override
        public String toString() {
            // Example: two of three sites deleted with one failure reads "2 of 3 site folder(s), 0
            // account(s), 0 group(s) — failed: " followed by that site's message.
            return foldersDeleted + " of " + siteCount + " site folder(s), "
                + accountsDeleted + " account(s), " + groupsDeleted
                + " group(s)"
                + (failures.isEmpty() ? "" : " — failed: "
                    + String.join("; ", failures))
                + (aborted ? " — ABORTED, server shutting down" : "");
        }
    }
}
