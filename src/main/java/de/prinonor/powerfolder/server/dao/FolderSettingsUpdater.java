/*
 * Keeps the database's per-folder settings rows in line with the folders mounted on this server:
 * storage path, sync profile, archive versions, statistics, server assignment, organization id and
 * moderation flag. start() schedules a one-off pass over every mounted folder and a repeating
 * owner notification, then registers listeners so later repository and folder events update single
 * rows. Each row is edited under a per-folder ReentrantLock taken from a static map shared by
 * every instance and by the nested AccountOrgIdUpdater; the helpers it calls take that lock again,
 * which reentrancy allows. Statistic events queue top folders in a concurrent set that the
 * repeating task drains, and the owners of those folders who are online are then passed to the
 * security service.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.event.FolderAdapter;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.account.ServerSecurityService;
import de.prinonor.powerfolder.server.accounts.AccountListener;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.accounts.SessionStore;
import de.prinonor.powerfolder.server.accounts.ServerSecurityManager;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantLock;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

/**
 * Update FolderSettings if Folders are added or removed or created or modified.
 */
public class FolderSettingsUpdater extends PFComponent {

    /**
     * Delay and period of the repeating owner notification: 10 * 1000 = 10,000 ms.
     */
    private final static long REPEAT_MS = 10L * 1000L;
    private final ServerContext server;
    /**
     * Created in start() and checked in detach(); while it is null, detach() touches no folder
     * listeners.
     */
    private FolderRepositoryListener repositoryListener;
    /**
     * One shared instance that is added to every mounted folder and removed again on folder
     * removal, move or detach.
     */
    private FolderListener folderListener;
    /**
     * Static, so the same lock object guards a folder id across all instances of this class and in
     * AccountOrgIdUpdater. An entry exists only while some thread holds or waits for its lock;
     * unlockFolder drops it afterwards.
     */
    private final static Map<String,ReentrantLock> locks =
            new ConcurrentHashMap<>();

    /**
     * Written by statistic listener threads and drained by the scheduled notifyAccounts run, hence
     * the concurrent key set; being a set, a folder queued twice before a drain is notified once.
     */
    private final Set<FolderInfo> pendingFolders;

    private final AccountStore accountManager;
    private final SessionStore memberStore;
    private final FolderInfoDAO folderInfoDao;
    /**
     * Looked up lazily from the service registry on the first notifyAccounts run that finds one.
     */
    private SecurityService securityService;
    /**
     * Becomes true only after the startup pass over all folders has finished on the scheduler
     * thread, not when start() returns.
     */
    private boolean started;
    /**
     * Handle of the repeating notifyAccounts task; detach() cancels it and clears the field.
     */
    private ScheduledFuture<?> notifier;

    /**
     * Batch size for the folder settings refresh in {@link #updateAllFolderSettings()}:
     * the DB session is committed after each batch of folders.
     */
    private static final int BATCH_SIZE = 200;

    public FolderSettingsUpdater(Controller controller) {
        super(controller);
        this.server = ServerContext.getInstance(controller);
        Reject.ifNull(server, "Server");
        // A concurrent key set rather than a plain HashSet because listener threads add to it
        // while the scheduled task copies and removes from it.
        this.pendingFolders = ConcurrentHashMap.newKeySet();
        this.accountManager = DAOProvider.getInstance(controller).getAccountDAO();
        this.memberStore = DAOProvider.getInstance(controller).getSessionStore();
        this.folderInfoDao = DAOProvider.getInstance(controller).getFolderInfoDAO();
        // The owners of pending folders are notified periodically from start() on, so an
        // instance made only for assignServer starts no task.
    }

    /**
     * Stores the folder info row before creating a settings row for it, so that the new settings
     * entity refers to a stored folder; an existing settings row only gets its server replaced.
     * Unlike the private helpers, this takes no folder lock and opens no session of its own.
     */
    public void assignServer(@NotNull FolderInfo folderInfo, @NotNull ServerInfo serverInfo) {
        FolderSettings settings = settingsDao().findByID(folderInfo.getId());
        if (settings == null) {
            settings = new FolderSettings(folderInfo);
            folderInfoDao.store(folderInfo);
        }
        settings.setServer(serverInfo);
        settingsDao().store(settings);
    }

    /**
     * Runs every REPEAT_MS. It takes everything queued in pendingFolders, finds each folder's
     * owner, keeps only owners with at least one connected member, and passes their full accounts
     * to the security service in one call. Folders stay queued while no security service is
     * available, but once drained they are dropped even if nobody is online.
     */
    private void notifyAccounts() {

        if (securityService == null && server.getServiceRegistry() != null) {
            securityService = server.getServiceRegistry().getService(SecurityService.class);
        }
        if (securityService == null) {
            return; // Return quickly
        }

        if (pendingFolders.isEmpty()) {
            return; // Return quickly
        }

        // Detach all collected elements from #pendingFolders
        Collection<FolderInfo> myNewOwnedFolders = new ArrayList<>(pendingFolders);
        // Removing exactly the copied elements leaves any folder queued by another thread after
        // the copy for the next run.
        pendingFolders.removeAll(myNewOwnedFolders);

        // Checked only after the drain, so with no connected members the queued folders are
        // discarded rather than kept.
        if (memberStore.memberCount() == 0) {
            return; // Nobody is online to be updated!
        }

        // Get the owner AccountInfo objects for each folder
        Set<AccountInfo> affectedOwners = new HashSet<>();
        for (FolderInfo folderInfo : myNewOwnedFolders) {
            AccountInfo ownerAI = accountManager.findOwnerInfo(folderInfo);
            if (ownerAI != null) {
                affectedOwners.add(ownerAI);
            }
        }

        // Reduce the owner AccountInfo objects to full Account objects
        // for online Members.
        Set<Account> affectedAccounts = new HashSet<>();
        for (AccountInfo affectedAI : affectedOwners) {
            // An owner with no member in the session store is skipped before the more costly full
            // account load.
            if (memberStore.findMembersOf(affectedAI).isEmpty()) {
                continue; // Offline
            }
            Account affectedAccount = accountManager.findByID(affectedAI.getOID());
            if (affectedAccount != null) {
                affectedAccounts.add(affectedAccount);
            }
        }

        if (affectedAccounts.isEmpty()) {
            return; // Offline
        }

        // Notify the security service - must be an array (!)
        securityService.notifyAccountStateChanged(affectedAccounts.toArray(new Account[0]));
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Order matters: the notifier runs from 10 s on; stale server assignments are reset and
     * lookups repaired before any listener exists; the repository listener is registered before
     * the full pass, so folders created meanwhile are caught by folderCreated; the pass itself
     * runs asynchronously with no delay.
     */
    public void start() {
        // Periodically notify the owners of pending folders.
        notifier = getController().scheduleAndRepeat(this::notifyAccounts, REPEAT_MS, REPEAT_MS);
        // Deconfigure the server assignments.
        String serverId = server.getLocalServerInfo().getId();
        // The number that unsetServerExcept returns for the local server and its id is only
        // logged, at fine level.
        int count = settingsDao().unsetServerExcept(server.getLocalServerInfo(), serverId);
        if (isFine()) {
            logFine("Deconfigured " + count + " FolderSettings");
        }

        repairStoredLookups();

        repositoryListener = new FolderRepositoryHandler();
        folderListener = new FolderStatisticsHandler();
        getController().getFolderRepository().addFolderRepositoryListener(repositoryListener);
        // The pass runs on the scheduler thread: settings for all folders first, then started is
        // set and the statistics listener is added to every folder that exists at that point.
        getController().schedule(() -> {
            updateAllFolderSettings();
            started = true;

            for (Folder folder : getController().getFolderRepository().getFolders(false)) {
                folder.addFolderListener(folderListener);
            }

            try {
                // Only in a multi-server cluster with dynamic mounting: the task waits 10 * 60 *
                // 1000 = 600,000 ms (ten minutes) and then rewrites stored statistics. An
                // interrupt during the wait skips the rewrite silently.
                if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController()) &&
                        ServerContext.getInstance(getController()).getClusterManager().isMultiServer()) {
                    Thread.sleep(10 * 60 * 1000L);
                    refreshStatistics();
                }
            } catch (InterruptedException ignored) {
            }
        }, 0);
    }

    /**
     * Repairs the stored lookup instances of the folder info DAO.
     */
    private void repairStoredLookups() {
        // A zero count is not logged.
        int corrected = folderInfoDao.repairLookupInstances();
        if (corrected > 0) {
            logInfo("Corrected " + corrected + " stored lookup instance(s)");
        }
    }

    /**
     * Undoes start(): cancels the notifier and, if listeners were registered, removes them from
     * the repository and from every folder. With dynamic mounting on, each folder's settings row
     * is also set to no server through mountToServer(folder, null).
     */
    public void detach() {
        if (notifier != null) {
            getController().removeScheduled(notifier);
            notifier = null;
        }
        if (repositoryListener != null) {
            getController().getFolderRepository()
                    .removeFolderRepositoryListener(repositoryListener);

            for (Folder folder : getController().getFolderRepository().getFolders()) {
                folder.removeFolderListener(folderListener);
                // Mount dynamically.
                if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
                    mountToServer(folder, null);
                }
            }
        }
    }

    /**
     * Called on startup. Go through all folders and ensure that server and
     * folder settings are stored in the database
     */
    private void updateAllFolderSettings() {
        // Called once per start from the scheduled task. Folders are refreshed in transactions of
        // BATCH_SIZE; when a batch fails it is rolled back and each of its folders is redone in
        // its own transaction, so a single failing folder only loses itself. The log reports how
        // many folders were committed and the whole seconds taken.
        ServerInfo currentServer = server.getLocalServerInfo();

        long started = System.currentTimeMillis();
        ProfilingEntry profilingEntry = Profiling.start();

        // Copied into a list so subList can cut it into batches; example with 450 folders:
        // [0,200), [200,400) and [400,450).
        List<Folder> folders = new ArrayList<>(getController().getFolderRepository().getFolders(false));
        int refreshed = 0;
        // Iterate in batches so a single transaction stays bounded.
        for (int from = 0; from < folders.size(); from += BATCH_SIZE) {
            List<Folder> batch = folders.subList(from, Math.min(from + BATCH_SIZE, folders.size()));
            Session session = beginSession();
            try {
                for (Folder folder : batch) {
                    refreshFolderInfo(folder, currentServer);
                }
                commitSession(session);
                // Counted only after the commit, so a batch that fails and falls back to single
                // folders is counted folder by folder in the fallback.
                refreshed += batch.size();
            } catch (RuntimeException e) {
                rollbackSession(session);
                // Retry each folder in its own transaction so one bad row
                // does not block the others.
                logWarning("Batch failed at " + from + "/" + folders.size() + ". Retrying " + batch.size() +
                        " folders individually. Got: " + e, e);
                for (Folder folder : batch) {
                    Session perFolder = beginSession();
                    try {
                        refreshFolderInfo(folder, currentServer);
                        commitSession(perFolder);
                        refreshed++;
                    } catch (RuntimeException folderException) {
                        rollbackSession(perFolder);
                        logWarning(folder + ": Problem while updating folder settings. " + folderException);
                    }
                }
            }
        }

        logInfo("Updated " + refreshed + " FolderSettings. Took " +
                (System.currentTimeMillis() - started) / 1000 + " seconds");
        Profiling.end(profilingEntry);
    }

    /**
     * Brings one folder up to date during the startup pass: computes statistics synchronously if
     * any of the three counters is zero, rewrites the stored FolderInfo when it is missing, has a
     * blank name or has a lower version (stored 3, local 5 means it is rewritten), then syncs the
     * settings row. Finally it only logs top-level, non-server folders that have no owner; nothing
     * is repaired there.
     */
    private void refreshFolderInfo(Folder folder, ServerInfo currentServer) {

        // Even if no calc is required here, we want to have the statistic data
        if (folder.getStatistic().getTotalFilesCount() == 0 ||
                folder.getStatistic().getLocalFilesCount() == 0 ||
                folder.getStatistic().getLocalSize() == 0) {
            folder.getStatistic().calculate0(false);
        }

        // Push FolderInfo updates immediately if not up to date in the DB.
        FolderInfo localFolderInfo = folder.getInfo().intern();
        FolderInfo storedFolderInfo = folderInfoDao.findByID(folder.getId());
        boolean outdated = storedFolderInfo == null ||
                StringUtils.isBlank(storedFolderInfo.getName()) ||
                storedFolderInfo.getVersion() < localFolderInfo.getVersion();
        if (outdated) {
            logFine("Updating stale FolderInfo in DB. Current: " +
                    localFolderInfo + ", DB: " + storedFolderInfo);
            folderInfoDao.store(localFolderInfo);
        }

        syncFolderSettings(folder, currentServer);

        // Check the owner account.
        FolderInfo folderInfo = folder.getInfo();
        boolean exempt = server.isServerFolder(folder);
        // Subfolders that inherit permissions take their owner from the parent, and server folders
        // are exempt, so neither is checked.
        boolean processIt = !(folderInfo.isSubFolder() && folderInfo.inheritsPermissions())
                && !exempt;
        if (processIt) {
            AccountInfo ownerAI = accountManager.findOwnerInfo(folderInfo);
            if (ownerAI == null) {
                String members = accountManager.describeMembers(folderInfo);
                logInfo(folder + " has no owner. Members: " + members);
            }
        }
    }

    /**
     * Fix stored statistic data.
     */
    private void refreshStatistics() {
        // Runs only from the delayed startup step. It walks every stored settings row, keeps its
        // folder mounted, and for folders that are mounted locally it recomputes zero statistics
        // and stores the values, one transaction per row; a failing row is logged and the loop
        // goes on.
        Collection<FolderSettings> settingsCollection = settingsDao().findAll();
        if (isFine()) {
            logFine("Updating " + settingsCollection.size() + " FolderSettings Statistics");
        }
        // Captured once before the loop; every row compares the current folder count against this
        // starting value.
        int prevFolderCount = getController().getFolderRepository().getFoldersCount();
        int counter = 0;
        for (FolderSettings settings : settingsCollection) {
            int foldersCount = getController().getFolderRepository().getFoldersCount();
            // Throttles mounting: with 100 folders at the start, a count of 201 or more (while
            // under 500) makes the loop sleep FOLDERS_MOUNT_KEEP_SECONDS before the next row. An
            // interrupt during the sleep ends the whole method.
            if (foldersCount > prevFolderCount * 2 && foldersCount < 500) {
                // Folder count has more than doubled: wait for the mount keep time.
                long ms = ConfigurationServerEntry.FOLDERS_MOUNT_KEEP_SECONDS
                        .getValueInt(getController()) * 1000L;
                logFine(
                        "Sleeping " + ms / 1000L + " seconds after processed " +
                                counter + " folders.");
                try {
                    Thread.sleep(ms);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Called for every row before the mounted check, so the mounter sees each stored
            // folder.
            ServerContext.getInstance(getController()).getFolderMounter().keepMounted(settings.getFolder());
            Folder folder = settings.getFolder().getFolder(getController());
            if (folder == null) {
                continue;
            }

            // Try to fix statistic data
            Session session = beginSession();
            try {
                // Force a calc of the statistic
                if (folder.getStatistic().getTotalFilesCount() == 0 ||
                    folder.getStatistic().getLocalFilesCount() == 0 ||
                    folder.getStatistic().getLocalSize() == 0) {
                    folder.getStatistic().calculate0(false);
                }
                updateStatistics(folder, settings);
                settingsDao().store(settings);
                commitSession(session);
                counter++;
            } catch (RuntimeException e) {
                rollbackSession(session);
                logWarning("Unable to fix FolderSettings. Got: " + e);
            }
        }
        if (isFine()) {
            logFine("Updated " + settingsCollection.size() + " FolderSettings Statistics");
        }
    }

    /**
     * Called from folderCreated. The folder lock is held for the whole sync, including a retry. A
     * duplicate entry error, as when another thread inserts the same new row at the same time, is
     * rolled back and retried once after 100 ms; any other error, or a failure of the retry, is
     * rethrown as the first exception. The result is null when the folder is being unshared.
     */
    private FolderSettings ensureFolderSettings(Folder folder, ServerInfo currentServer) {
        FolderSettings settings;
        String folderId = folder.getId();
        ReentrantLock lock = lockFor(folderId);
        Session session = null;
        try {
            // Create database session
            session = beginSession();
            settings = syncFolderSettings(folder, currentServer);
            commitSession(session);
        } catch (RuntimeException e) {
            // A null session means beginSession itself failed, so there is nothing to roll back.
            if (session == null) {
                throw e;
            }
            rollbackSession(session);
            if (Util.isDuplicateEntryException(e)) {
                // Retry once after a short delay.
                try {
                    Thread.sleep(100);
                    session = beginSession();
                    settings = syncFolderSettings(folder, currentServer);
                    commitSession(session);
                } catch (InterruptedException e1) {
                    rollbackSession(session);
                    throw e;
                } catch (RuntimeException e1) {
                    rollbackSession(session);
                    throw e;
                }
            } else {
                throw e;
            }
        } finally {
            unlockFolder(folderId, lock);
        }
        return settings;
    }

    /**
     * Updates all folder settings fields for a single folder and stores them
     * if anything changed.
     *
     * @return the settings, or null if the folder is being unshared.
     */
    private FolderSettings syncFolderSettings(Folder folder, ServerInfo currentServer) {
        if (folder.isBeingUnshared()) {
            // The subfolder is being unshared.
            logFine(folder +
                    ": Not updating server and settings, the subfolder is being unshared");
            return null;
        }
        FolderSettings settings = loadOrCreateSettings(folder);
        fixBlankName(folder);
        // Merge meta info if added
        boolean updated = !Objects.equals(settings.getFolder(), folder.getInfo());
        if (updated) {
            settings.setFolder(folder.getInfo());
        }
        updated |= applyServer(folder, currentServer, settings) != null;
        updated |= syncSettingsFields(folder, settings) != null;
        updated |= updateStatistics(folder, settings);
        updated |= updateOrganizationOid(folder, settings);
        updated |= removeModeration(folder, settings);
        if (updated) {
            settingsDao().store(settings);
        }
        return settings;
    }

    /**
     * Moderation is only for top folders - remove moderation if the folder has become a subfolder.
     */
    private boolean removeModeration(Folder folder, FolderSettings settings) {
        // Only a subfolder that is still flagged as moderated is changed; top folders keep their
        // flag.
        if (!folder.isSubFolder() || !settings.isModerated()) {
            return false;
        }
        settings.setModerated(false);
        logInfo(folder + ": No longer a top folder - moderation removed");
        return true;
    }

    /**
     * Uses the name of the local directory if the folder name is blank.
     */
    private void fixBlankName(Folder folder) {
        // Falls back to the last element of the local base path, so a folder at a directory called
        // Projects would be renamed "Projects"; when that name is also blank, the folder only gets
        // a warning.
        if (StringUtils.isNotBlank(folder.getInfo().getName())) {
            return;
        }
        String dirName = folder.getLocalBase().getFileName().toString();
        if (StringUtils.isBlank(dirName)) {
            // No valid local directory.
            logWarning(folder + ": Name is blank on disk @ " + folder.getLocalBase());
            return;
        }
        getController().getFolderRepository().renameFolder(folder.getInfo(), dirName);
        logInfo(folder + ": Corrected blank folder name to " + dirName);
    }

    /**
     * Sync folder settings if the sync profile or archive settings have changed.
     *
     * @param folder
     */
    private void updateSettings(Folder folder) {
        // Handles sync profile and archive setting events. Under the folder lock it loads or
        // creates the row, applies the field changes, and stores only when something changed; with
        // no change the empty transaction is still committed before returning.
        String folderId = folder.getId();
        ReentrantLock lock = lockFor(folderId);
        Session session = null;
        try{
            session = beginSession();
            FolderSettings settings = syncSettingsFields(folder, loadOrCreateSettings(folder));
            if (settings == null) {
                commitSession(session);
                return;         // No update required
            }
            settingsDao().store(settings);
            if (isFine()) {
                logFine("Update " + settings.getFolder().getName() + " @ " + settings.getStoragePathAsString());
            }
            commitSession(session);
        } catch (RuntimeException e) {
            if (session != null) {
                rollbackSession(session);
            }
            throw e;
        } finally {
            unlockFolder(folderId, lock);
        }
    }

    /**
     * Applies the local physical location, sync profile and archive versions
     * to the given settings entity; settings are loaded when missing.
     *
     * @return the settings object if any folder settings field was changed,
     *         otherwise null.
     */
    private FolderSettings syncSettingsFields(Folder folder, FolderSettings settings) {
        // Settings are loaded, if not given, inside a short transaction that is committed before
        // the setters run, so the changes stay on the entity until a caller stores it. Each setter
        // returns whether its value changed, and the method returns the entity only when at least
        // one did. The nested lockFor gets the same lock again when the caller already holds it.
        String folderId = folder.getId();
        ReentrantLock lock = lockFor(folderId);
        Session session = null;
        try{
            session = beginSession();
            if (settings == null) {
                settings = loadOrCreateSettings(folder);
            }
            commitSession(session);

            // Storage path
            boolean updated = settings.setBasePath(folder.getPhysicalDir().toString());
            // Sync Profile
            updated |= settings.setSyncProfile(folder.getSyncProfile().getFieldList());
            // Versions
            updated |= settings.setArchiveVersions(folder
                    .getFileArchiver().getVersionsPerFile());
            return updated ? settings : null;
        } catch (RuntimeException e) {
            if (session != null) {
                rollbackSession(session);
            }
            throw e;
        } finally {
            unlockFolder(folderId, lock);
        }
    }

    /**
     * Applies local statistics to the given settings entity.
     *
     * @return true if any field value changed
     */
    private boolean updateStatistics(@NotNull Folder folder, FolderSettings settings) {
        // Only the archive size lookup is timed; taking more than 10,000 ms logs a warning but the
        // values are still applied.
        long startTS = System.currentTimeMillis();
        long archivedStorage = folder.getFileArchiver().getSize();
        long took = System.currentTimeMillis() - startTS;
        if (took > 10_000) {
            // 10s atm
            logWarning(folder + ": 1 Retrieval of file archiver size took longer than expected: " + took + " ms");
        }
        long itemsCount = folder.getStatistic().getLocalFilesCount();
        long usedStorageB = folder.getStatistic().getLocalSize();

        // Any difference in archived size, item count or used size replaces all three values at
        // once.
        boolean changed = settings.getArchivedStorage() != archivedStorage ||
                !Objects.equals(settings.getItemsCount(), itemsCount) ||
                settings.getUsedStorage() != usedStorageB;

        if (changed) {
            settings.setArchivedStorage(archivedStorage);
            settings.setItemsCount(itemsCount);
            settings.setUsedStorage(usedStorageB);
        }

        if (isFine()) {
            logFine(folder.getName() + "/" + folder.getId() + ": updateStatistics " +
                    settings.getArchivedStorage() + "/" + settings.getItemsCount() + "/" +
                    settings.getUsedStorage());
        }
        return changed;
    }

    /**
     * Sets the server property of the folder's settings, or unsets it if the
     * server is null.
     */
    private void mountToServer(Folder folder, ServerInfo serverInfo) {
        // Under the folder lock, sets or clears the server of the folder's row and stores it, or
        // commits without a write when the row already has that server. Used by detach and
        // folderRemoved.
        String folderId = folder.getId();
        ReentrantLock lock = lockFor(folderId);
        Session session = null;
        try {
            session = beginSession();
            FolderSettings settings = applyServer(folder, serverInfo, loadOrCreateSettings(folder));
            if (settings == null) {
                commitSession(session);
                return;
            }
            settingsDao().store(settings);
            commitSession(session);
        } catch (RuntimeException e) {
            if (session != null) {
                rollbackSession(session);
            }
            throw e;
        } finally {
            unlockFolder(folderId, lock);
        }
    }

    /**
     * @param oldOId
     * @param newOId
     * @return true if the organizations differ; a null or blank new organization id
     * is not considered to be different.
     */
    static boolean organizationChanged(String oldOId, String newOId) {
        // Examples: ("a", "b") and (null, "b") give true; ("b", "b") gives false; ("a", null) and
        // ("a", "") give false, so a stored organization is never overwritten with an empty one.
        return  StringUtils.isNotBlank(newOId)
                && ! Util.equals(oldOId, newOId);
    }

    /**
     * Sync organization ID. The oid is taken from the folder owner, if any,
     * otherwise from the current account.
     *
     * @param folder
     */
    private boolean updateOrganizationOid(Folder folder, FolderSettings settings) {
        // The owner's organization comes first; only when the owner yields none is the
        // organization of the current account used, if there is one. The value is set on the
        // entity, and storing it is up to the caller. The session only wraps the lookups.
        String folderId = folder.getId();
        ReentrantLock lock = lockFor(folderId);
        Session session = null;
        try {
            session = beginSession();
            String newOId = DAOProvider.getInstance(getController()).getAccountDAO().findOwnerOrganizationOID(folder.getInfo());
            if (newOId == null) {
                // No owner: use the organization of the current account
                if (ServerSecurityManager.getCurrentAccount(getController()) != null) {
                    newOId = ServerSecurityManager.getCurrentAccount(getController()).getOrganizationOID();
                }
            }
            boolean changed = organizationChanged(settings.getOrganizationOID(), newOId);
            if (changed) {
                settings.setOrganizationOID(newOId);
            }
            commitSession(session);
            return changed;
        } catch (RuntimeException e) {
            if (session != null) {
                rollbackSession(session);
            }
            throw e;
        } finally {
            unlockFolder(folderId, lock);
        }
    }

    /**
     * Returns null when the row already has this server, otherwise the changed but unstored
     * entity. Equality goes through Objects.equals, so a null stored server and a null target
     * count as unchanged. At fine level both the old and new assignment are logged; the storage
     * path suffix is left out only when unmounting a row that has no path.
     */
    private FolderSettings applyServer(Folder folder, ServerInfo serverInfo, FolderSettings settings) {
        String folderId = folder.getId();
        ReentrantLock lock = lockFor(folderId);
        Session session = null;
        try {
            session = beginSession();
            if (settings == null) {
                settings = loadOrCreateSettings(folder);
            }
            commitSession(session);

            if (Objects.equals(settings.getServer(), serverInfo)) {
                return null;    // No change
            }

            if (isFine()) {
                String path = serverInfo == null && settings.getStoragePathAsString() == null ?
                        "" : " @ " + settings.getStoragePathAsString();
                logFine(folder + " was mounted " + describeServer(settings.getServer()) +
                        ". Now mounted " + describeServer(serverInfo) + path);
            }
            settings.setServer(serverInfo);
            return settings;
        } catch (RuntimeException e) {
            if (session != null) {
                rollbackSession(session);
            }
            throw e;
        } finally {
            unlockFolder(folderId, lock);
        }
    }

    /**
     * Queues the folder's top folder (or the folder itself) for an owner
     * account notification.
     */
    private void markTopFolderPending(Folder folder) {
        // Queuing the top folder rather than the subfolder means notifyAccounts looks up the owner
        // of the top-level folder, and several subfolders of one top folder collapse into a single
        // set entry.
        FolderInfo folderInfo = folder.getInfo();
        FolderInfo topFolderInfo = folderInfo.getTopFolder();
        pendingFolders.add(topFolderInfo != null ? topFolderInfo : folderInfo);
    }

    /**
     * A new FolderSettings built here is not stored; callers store it when they find changes.
     */
    private FolderSettings loadOrCreateSettings(Folder folder) {
        Session session = beginSession();
        try {
            FolderSettings settings = settingsDao().findByID(folder.getId());
            if (settings == null) {
                settings = new FolderSettings(folder.getInfo());
            }
            commitSession(session);
            return settings;
        } catch (RuntimeException e) {
            rollbackSession(session);
            throw e;
        }
    }

    /**
     * Acquires the lock for the given folder id, creating it if required.
     */
    private static ReentrantLock lockFor(String folderId) {
        // The map is guarded by synchronized(locks) in both this method and unlockFolder, so
        // creating, checking and dropping an entry cannot interleave.
        ReentrantLock lock;
        synchronized (locks) {
            lock = locks.get(folderId);
            if (lock == null) {
                lock = new ReentrantLock();
                locks.put(folderId, lock);
            }
        }
        // Blocking happens outside the monitor so that other folders' locks can still be looked up
        // meanwhile. A thread holding this lock takes it again at once because ReentrantLock
        // counts holds.
        lock.lock();
        // The entry may have been dropped before lock() returned; then the lock that is now
        // registered for the id is taken instead.
        synchronized (locks) {
            // Between get and lock() this thread is not yet queued, so a releasing thread could
            // have dropped the entry; without this check, one thread could hold the dropped lock
            // while another creates and holds a new one for the same id. In that case the lock is
            // released and the lookup starts again.
            if (locks.get(folderId) == lock) {
                return lock;
            }
        }
        lock.unlock();
        return lockFor(folderId);
    }

    /**
     * Releases a per-folder lock which was taken with the above {@link #lockFor}
     * and drops it when no other thread uses it.
     */
    private static void unlockFolder(String folderId, ReentrantLock lock) {
        // A thread that does not hold the lock gets an IllegalMonitorStateException here, which is
        // ignored; the entry check below runs in either case.
        try {
            lock.unlock();
        } catch (IllegalMonitorStateException e) {
            // Thrown if the current thread does not hold the lock.
        }
        synchronized (locks) {
            // Only an unheld lock with no waiters is dropped. A nested unlock leaves the hold
            // count above zero, so the entry stays until the outermost release. remove(key, value)
            // leaves alone any other lock now mapped to the id.
            if (!lock.isLocked() && !lock.hasQueuedThreads()) {
                locks.remove(folderId, lock);
            }
        }
    }

    // Helpers

    /**
     * @return a userfriendly description of the server.
     */
    private String describeServer(ServerInfo serverInfo) {
        // Example: a server named node1 with id 42 gives "on node1/42"; null gives "nowhere".
        return serverInfo != null ? "on " + serverInfo.getName() + "/" + serverInfo.getId() : "nowhere";
    }

    /**
     * Fetched through DAOProvider on every call rather than cached in a field.
     */
    private FolderSettingsDao settingsDao() {
        return DAOProvider.getInstance(getController()).getFolderSettingsDao();
    }

    private Session beginSession() {
        return DAOProvider.getInstance(getController()).getHibernateManager().getTransactionalSession();
    }

    private void commitSession(Session session) {
        DAOProvider.getInstance(getController()).getHibernateManager().commit(session);
    }

    private void rollbackSession(Session session) {
        DAOProvider.getInstance(getController()).getHibernateManager().rollback(session);
    }

    // Inner classes

    /**
     * Direct listener of folder repository events
     */
    private class FolderRepositoryHandler extends FolderRepositoryAdapter {

        @Override
        public boolean fireInEventDispatchThread() {
            // Returns false, so these callbacks, which do database work, are not requested on the
            // event dispatch thread.
            return false;
        }

        @Override
        public void folderCreated(FolderRepositoryEvent event) {
            // Attached first, so statistics events from the new folder are caught even if the
            // database work below fails. Each of the two database steps logs its own failure and
            // does not stop the other.
            event.getFolder().addFolderListener(folderListener);
            try {
                cleanupEarlierIncarnation(event.getFolder());
            } catch (RuntimeException e) {
                logWarning(event.getFolder() + ": unable to look for rows of an earlier incarnation. " + e, e);
            }
            // Ensure that settings are stored for this server.
            try {
                Folder folder = event.getFolder();
                // Sync statistics data
                if (folder.getStatistic().getTotalFilesCount() == 0 ||
                    folder.getStatistic().getLocalFilesCount() == 0 ||
                    folder.getStatistic().getLocalSize() == 0) {
                    // Unlike the startup pass, only schedules the calculation; its
                    // statisticsCalculated event later updates the row through the DAO.
                    folder.getStatistic().scheduleCalculate();
                }
                ensureFolderSettings(event.getFolder(), server.getLocalServerInfo());
            } catch (RuntimeException e) {
                logWarning(event.getFolder() + ": Problem while updating server assignment and settings to " +
                        server.getLocalServerInfo() + ". " + e, e);
            }
        }

        @Override
        public void folderRemoved(FolderRepositoryEvent event) {
            // Read outside any folder lock; the row only decides whether this server still handles
            // the folder.
            FolderSettings settings = settingsDao().findByID(event.getFolder().getId());

            // If the folder is assigned to another server - leave it alone.
            if (settings != null && settings.getServer() != null
                    && !settings.getServer().equals(server.getLocalServerInfo())) {
                return;
            }

            ServerInfo otherServer = null;
            // Looks for another fully connected server that is a member of the folder; if several
            // qualify, the last one seen wins, and with none the row is set to no server.
            for (Member member : event.getFolder().getMembersAsCollection()) {
                if (!member.isMySelf() && member.isServer() && member.isCompletelyConnected()) {
                    otherServer = DAOProvider.getInstance(getController()).getServerDAO().findByID(member.getId());
                }
            }
            try {
                mountToServer(event.getFolder(), otherServer);
            } catch (RuntimeException e) {
                logWarning(event.getFolder() + ": Unable to set/unset server to " + otherServer + ". " + e, e);
            }  finally {
                // We can now detach the listener to the folder.
                event.getFolder().removeFolderListener(folderListener);
            }
        }

        @Override
        public void subFolderUnshared(FolderRepositoryEvent event) {
            FolderInfo folderInfo = event.getFolder().getInfo();
            // Runs the removal in its own isolated scope; its failures are logged inside
            // removeUnsharedFolder and are not passed back to the event source.
            DAOProvider.getInstance(getController()).getHibernateManager().runInIsolatedScope(folderInfo + ": removing the unshared subfolder",
                    () -> removeUnsharedFolder(folderInfo));
        }

        /**
         * Removes the rows of subfolders stored for the same directory whose
         * folder is no longer mounted.
         */
        private void cleanupEarlierIncarnation(Folder folder) {
            // Only subfolders are checked. A stored row for the same location whose folder is
            // still mounted is kept with a warning, while an unmounted one is removed in its own
            // isolated scope, like an unshared subfolder.
            FolderInfo folderInfo = folder.getInfo();
            if (!folderInfo.isSubFolder()) {
                return;
            }
            for (FolderInfo sameLocation : folderInfoDao.findSameLocation(folderInfo)) {
                if (getController().getFolderRepository().getFolder(sameLocation) != null) {
                    logWarning(folderInfo + ": another folder is mounted for the same directory (" +
                            sameLocation.getId() + ") - leaving both rows alone");
                    continue;
                }
                logWarning(folderInfo + ": removing the row of an earlier incarnation of the same directory (" +
                        sameLocation.getId() + ")");
                DAOProvider.getInstance(getController()).getHibernateManager().runInIsolatedScope(sameLocation + ": removing the row of an earlier incarnation",
                        () -> removeUnsharedFolder(sameLocation));
            }
        }

        /**
         * Removes the folder access, permissions, ACLs, settings and stored
         * folder info of the given folder from the database.
         *
         * @param folderInfo
         */
        private void removeUnsharedFolder(FolderInfo folderInfo) {
            try {
                // Dependent data is removed before the folder itself: access and permissions,
                // invitations, file links, then the settings row, and the FolderInfo row last. A
                // failure at any step logs a warning and skips the remaining steps.
                ServerSecurityService.revokeFolderAccess(DAOProvider.getInstance(getController()), folderInfo);
                DAOProvider.getInstance(getController()).getInvitationDAO().deleteByFolder(folderInfo);
                DAOProvider.getInstance(getController()).getFileLinkDAO().deleteByFolder(folderInfo);

                FolderSettings fSettings = settingsDao().findByID(folderInfo.getId());
                if (fSettings != null) {
                    settingsDao().delete(fSettings);
                }

                FolderInfo folderInfoToRemove = folderInfoDao.findByID(folderInfo.getId());
                if (folderInfoToRemove != null) {
                    folderInfoDao.delete(folderInfoToRemove);
                }
                logInfo(folderInfo + ": Unshared, removed from the database");
            } catch (RuntimeException e) {
                logWarning(folderInfo + ": Unable to remove the unshared subfolder from the database. " + e, e);
            }
        }

        @Override
        public void folderMoved(FolderRepositoryEvent event) {
            // Detach from the old folder
            event.getOldFolder().removeFolderListener(folderListener);
            // Handle the new folder as created.
            if (event.getFolder() != event.getOldFolder()) {
                folderCreated(event);
            }
        }
    }

    /**
     * Direct listener of primary statistics events
     */
    private class FolderStatisticsHandler extends FolderAdapter {

        @Override
        public boolean fireInEventDispatchThread() {
            // Returns false, as in FolderRepositoryHandler, because each callback writes to the
            // database.
            return false;
        }

        @Override
        public void syncProfileChanged(FolderEvent folderEvent) {
            updateSettings(folderEvent.getFolder());
        }

        @Override
        public void archiveSettingsChanged(FolderEvent folderEvent) {
            updateSettings(folderEvent.getFolder());
        }

        @Override
        public void archivePurged(FolderEvent folderEvent) {
            // The settings DAO applies the folder's statistics itself; only when it reports a
            // change is the top folder queued, and the owner is notified on the next
            // notifyAccounts run, within about 10 s.
            if (settingsDao().updateStatistics(folderEvent.getFolder().getStatistic())) {
                markTopFolderPending(folderEvent.getFolder());
            }
        }

        @Override
        public void statisticsCalculated(FolderEvent folderEvent) {
            if (settingsDao().updateStatistics(folderEvent.getFolder().getStatistic())) {
                markTopFolderPending(folderEvent.getFolder());
            }
        }
    }

    /**
     * Account listener that copies an account's organization id into the settings rows of the
     * folders it owns when the account is updated. It takes the same static per-folder locks as
     * the outer class, so it does not interleave with the outer class's edits of a row.
     */
    public static class AccountOrgIdUpdater extends PFComponent implements AccountListener {
        private final DAOProvider daoProvider;

        public AccountOrgIdUpdater(Controller controller, DAOProvider daoProvider) {
            super(controller);
            Reject.ifNull(daoProvider, "DAOProvider");
            this.daoProvider = daoProvider;
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void removed(Account account) {
            // Nothing for now
        }

        @Override
        public void updated(Account account) {
            updateOrganizationIds(Arrays.asList(account));
        }

        @Override
        public void loginChanged(Account account) {
            // Nothing for now
        }

        /**
         * Each owned folder gets its own lock and transaction. Meta folders are skipped with a
         * warning, and folders without a settings row are left alone. organizationChanged stops a
         * blank account organization from clearing a stored one. An exception rolls back the
         * current folder and is rethrown, which leaves the remaining folders of the list
         * unprocessed.
         */
        private void updateOrganizationIds(List<Account> accounts) {
            FolderSettingsDao folderSettingsDao = daoProvider.getFolderSettingsDao();

            for (Account account : accounts) {
                // Run through folder list and update settings of owned folders
                for (FolderInfo folderInfo : account.getFolders()) {
                    if (folderInfo.isMetaFolder()) {
                        logWarning("User " + account.getUsername() +
                                " has meta folder is his folder list: " + folderInfo);
                        continue;
                    }
                    if (account.hasOwnerPermission(folderInfo)) {
                        String folderId = folderInfo.id;
                        ReentrantLock lock = FolderSettingsUpdater.lockFor(folderId);
                        Session session = null;
                        try{
                            session = daoProvider.getHibernateManager().getTransactionalSession();
                            FolderSettings folderSettings = folderSettingsDao.findByID(folderInfo.id);
                            if (folderSettings != null &&
                                    organizationChanged(folderSettings.getOrganizationOID(), account.getOrganizationOID())) {
                                folderSettings.setOrganizationOID(account.getOrganizationOID());
                                if (isFine()) {
                                    logFine("Changed org ID of folder settings: " + folderSettings + ". Account: " + account);
                                }
                                folderSettingsDao.store(folderSettings);
                            }
                            daoProvider.getHibernateManager().commit(session);
                        } catch (RuntimeException e) {
                            if (session != null) {
                                daoProvider.getHibernateManager().rollback(session);
                            }
                            throw e;
                        } finally {
                            FolderSettingsUpdater.unlockFolder(folderId, lock);
                        }
                    }
                }
            }
        }
    }
}
