package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.event.FolderMembershipEvent;
import de.prinonor.powerfolder.event.FolderMembershipListener;
import de.prinonor.powerfolder.event.FolderRepositoryAdapter;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.NodeManagerAdapter;
import de.prinonor.powerfolder.event.NodeManagerEvent;
import de.prinonor.powerfolder.event.NodeManagerListener;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.ServerSecurityManager;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.FolderSettingsDao;
import de.prinonor.powerfolder.server.pin.FolderPinService;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

public class FolderMounter extends PFComponent implements FolderAccountListener {
    /**
     * An idle time counted from this date is negative, so it never reaches keepMountedMillis.
     * touch() leaves this date in place; only releaseForUnmount or removing the entry ends it.
     */
    private static final Date keepForever = new Date(Long.MAX_VALUE);
    /**
     * The permit count is clamped to 2..8: 1 core gives 2 permits, 4 cores give 4, and 16 cores
     * give 8.
     */
    private static final int mountPermits = Math.max(2, Math.min(8, Runtime.getRuntime().availableProcessors()));
    private static final long oneSecondMillis = 1000;

    /**
     * A folder unmounted shorter than this after it was last used takes its
     * search index worker with it. The search index is rebuilt in full on
     * every mount of the folder - content extraction of all files included.
     */
    private static final int minKeepSeconds = 300;

    private final Semaphore mountSemaphore = new Semaphore(mountPermits);

    /**
     * Timespan how long a folder is mounted on the node without any activity.
     * If the time has elapsed, unmount the folder until it is needed again.
     */
    public long keepMountedMillis;

    private final ServerInfo localServer;
    private final FolderSettingsDao folderSettingsRepo;
    private final FolderInfoDAO folderInfoDao;
    private final ServerContext folderFilter;
    private final ServerBalancer clusterState;

    /** Map of last used times, per folder */
    private final Map<FolderInfo, Date> lastUsedTimes;

    /** Map of locks, per folder */
    private final Map<FolderInfo, Lock> folderLocks;

    private FolderMembershipListener membershipListener;
    private NodeManagerListener nodeListener;
    private MessageListener folderListListener;
    private ScheduledFuture<?> periodicCheckFuture;
    private AtomicBoolean mountCheckRunning = new AtomicBoolean(false);
    private volatile boolean configSavePending;

    FolderMounter(Controller controller, ServerInfo localServer, DAOProvider daoProvider, ServerBalancer clusterState) {
        super(controller);
        this.localServer = localServer;
        this.folderSettingsRepo = daoProvider.getFolderSettingsDao();
        this.folderInfoDao = daoProvider.getFolderInfoDAO();
        this.folderFilter = ServerContext.getInstance(controller);
        this.clusterState = clusterState;
        this.lastUsedTimes = Util.createConcurrentHashMap();
        this.folderLocks = Util.createConcurrentHashMap();
        this.configSavePending = false;

        int mountSeconds = ConfigurationServerEntry.FOLDERS_MOUNT_KEEP_SECONDS.getValueInt(controller);
        // Int seconds times a long constant is computed as a long: 600 s gives 600000 ms, and
        // large settings do not overflow int.
        this.keepMountedMillis = mountSeconds * oneSecondMillis;
        if (mountSeconds < minKeepSeconds) {
            logWarning(ConfigurationServerEntry.FOLDERS_MOUNT_KEEP_SECONDS.getConfigKey()
                    + "=" + mountSeconds + " is below " + minKeepSeconds + " seconds: a folder is unmounted "
                    + "before its search index worker caught up, which throws the index away and rebuilds it "
                    + "in full at the next mount - content extraction included, for every folder of the tree, "
                    + "every cycle. Meant for tests only.");
        }
    }

    /**
     * Registers the listeners and schedules the idle unmount and the periodic
     * mount check.
     */
    @Override
    public void start() {
        nodeListener = new NodeConnectWatcher();
        getController().getNodeManager().addNodeManagerListener(nodeListener);
        if (ConfigurationServerEntry.FOLDERS_MOUNT_ON_FOLDERLIST.getValueBoolean(getController())) {
            folderListListener = new FolderListListener();
            getController().getNodeManager().addMessageListenerToAllNodes(FolderList.class, folderListListener);
        }

        // Init listener
        membershipListener = new MembershipListener();

        // Listen for folder repository events
        getController().getFolderRepository().addFolderRepositoryListener(new RepositoryCleanupListener());

        // Add keep mounted scanner task initially.
        getController().scheduleAndRepeat(new IdleUnmounter(), keepMountedMillis, keepMountedMillis / 5);

        // Periodically check the folder mounts of all devices connected
        // to this node.
        periodicCheckFuture = getController().scheduleAndRepeat(
                new PeriodicMountCheck(),
                ServerBalancer.minUptimeMillis,
                ServerBalancer.minUptimeMillis / 3);

        ConfigurationEntry.FOLDER_CREATE_USE_EXISTING.setValue(getController(), true);
    }

    /**
     * Mounts the folder tree of the given folder.
     */
    @Override
    public boolean mountFolder(FolderInfo foInfo) {
        FolderRepository repository = getController().getFolderRepository();

        // Suspend the folder repo save, triggered indirectly at each folder creation
        repository.setSuspendConfigSave(true);
        // The save is resumed in finally, so a failing mount does not leave it suspended.
        try {
            // Returns true only when the given folder itself was created here. An already mounted
            // folder is touched and yields false.
            return mountFolderTree(foInfo);
        } finally {
            repository.setSuspendConfigSave(false);
        }
    }

    /**
     * Mounts the whole folder tree, the top folder first.
     * <p>
     * Hosted subfolders with a recorded interrupted sync are seeded first. When
     * the top folder is joined here, the subfolders not yet joined are mounted
     * as well.
     * 
     * @param foInfo
     * @return true if the folder was mounted with this call
     */
    private boolean mountFolderTree(FolderInfo foInfo) {
        FolderRepository repository = getController().getFolderRepository();

        Folder folder = repository.getFolder(foInfo);
        if (folder != null) {
            touch(folder.getInfo()); // Touch, so it is not unmounted soon.
            return false;
        }

        if (foInfo.isTopFolder()) {
            // A subfolder may arrive as a lookup instance that does not know
            // its top folder.
            FolderInfo storedFolderInfo = folderInfoDao.findByID(foInfo.getId());
            if (storedFolderInfo != null && storedFolderInfo.isSubFolder()) {
                // Lookup instance arrived, switch to the stored subfolder.
                foInfo = storedFolderInfo;
            }
        }

        // Touch BEFORE mounting, so the idle scan does not unmount it right away.
        touch(foInfo);

        // The top folder identifies the tree.
        FolderInfo topFolderInfo = foInfo.isSubFolder() ? foInfo.getTopFolder() : foInfo;
        // The list is read once and used for both seeding and mounting. Subfolders added meanwhile
        // wait for the next mount of the tree.
        Collection<FolderInfo> subFolders = folderInfoDao.getSubFolders(topFolderInfo);
        // Hosted subfolders with a recorded interrupted sync are seeded for
        // resuming before anything is mounted.
        seedInterruptedSubFolders(topFolderInfo, subFolders);
        if (foInfo.isSubFolder()) {
            // Mount the top folder first.
            mountFolderLocked(topFolderInfo);
            if (!repository.hasJoinedFolder(topFolderInfo)) {
                warnTopFolderMissing(foInfo, topFolderInfo);
                return false;
            }
        }
        boolean mounted = mountFolderLocked(foInfo);
        // When foInfo is the top folder and it stayed unmounted (blocked, hosted elsewhere, no
        // storage path), its subfolders are not mounted either.
        if (!repository.hasJoinedFolder(topFolderInfo)) {
            // Top folder not joined here - no subfolders to mount.
            return mounted;
        }
        mountSubFolders(topFolderInfo, subFolders);
        return mounted;
    }

    /**
     * Mounts the subfolders of a hosted tree that are not joined yet. The ones
     * with their own permissions are mounted first, then the ones inheriting
     * the permissions.
     */
    private void mountSubFolders(FolderInfo topFolderInfo, Collection<FolderInfo> subFolders) {
        FolderRepository repository = getController().getFolderRepository();
        List<FolderInfo> toMount = new ArrayList<>(subFolders.size());
        for (FolderInfo subFolder : subFolders) {
            if (!repository.hasJoinedFolder(subFolder)) {
                toMount.add(subFolder);
            }
        }
        if (toMount.isEmpty()) {
            return;
        }
        List<FolderInfo> parallel = new ArrayList<>();
        List<FolderInfo> sequential = new ArrayList<>();
        for (FolderInfo subFolder : toMount) {
            (subFolder.inheritsPermissions() ? sequential : parallel).add(subFolder);
        }
        long started = System.currentTimeMillis();
        // mountAll waits for all its futures before it returns. Every subfolder with its own
        // permissions has therefore finished mounting before the first inheriting one starts. The
        // sum counts only mounts done by this call.
        int mounted = mountAll(parallel, this::mountFolderLocked) + mountAll(sequential, this::mountFolderLocked);
        // Only noteworthy mounts are logged - the folder creation logs the rest.
        long took = System.currentTimeMillis() - started;
        if (took >= oneSecondMillis && isInfo()) {
            logInfo(topFolderInfo + ": Mounted " + mounted + " of " + toMount.size() + " subfolders of the tree in "
                    + took + " ms");
        }
    }

    /**
     * Mounts a bulk of folders on the mount semaphore, the calling thread and
     * free IO threads share the work.
     * 
     * @return the number of folders mounted by this call
     */
    private int mountAll(Collection<FolderInfo> folders, Predicate<FolderInfo> mounter) {
        AtomicInteger ok = new AtomicInteger();
        List<Future<?>> future = new ArrayList<>();
        for (final FolderInfo f : folders) {
            final Runnable mount = () -> {
                if (tryMount(f, mounter)) {
                    ok.incrementAndGet();
                }
            };
            // tryAcquire never blocks. A mount already running under a permit calls back into
            // mountAll for its subfolders, and when all permits are taken that nested bulk runs on
            // its own thread instead of waiting on permits its callers hold. The semaphore is
            // shared by every bulk, so at most mountPermits IO mounts run at once on this node.
            if (!mountSemaphore.tryAcquire()) {
                mount.run(); // No permit free, mount on the calling thread.
                continue;
            }
            Future<?> ioFuture = getController().getIOProvider().startIO(() -> {
                try {
                    mount.run();
                } finally {
                    mountSemaphore.release();
                }
            });
            if (ioFuture != null) {
                future.add(ioFuture);
            } else {
                // Without a future there is nothing to wait on, and no task will release the
                // permit taken above, so it is given back here.
                mountSemaphore.release();
            }
        }
        for (Future<?> f : future) {
            try {
                f.get();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and waiting stops. Mounts still running on IO
                // threads go on, and they are not in the returned count.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                logWarning("A mount of the bulk failed. " + e.getCause());
            }
        }
        return ok.get();
    }

    private boolean tryMount(FolderInfo foInfo, Predicate<FolderInfo> mounter) {
        try {
            return mounter.test(foInfo);
        } catch (Throwable t) {
            logWarning(foInfo + ": Unable to mount. " + t);
            return false;
        }
    }

    /**
     * Hands the local paths of the hosted subfolders not joined yet over to the
     * folder repository, so an interrupted sync can be resumed.
     */
    private void seedInterruptedSubFolders(FolderInfo topFolderInfo, Collection<FolderInfo> subFolders) {
        FolderRepository repo = getController().getFolderRepository();
        Path topFolderPath = null;
        Map<FolderInfo, Path> toSeed = new LinkedHashMap<>();
        for (FolderInfo subFolder : subFolders) {
            if (subFolder.inheritsPermissions() || repo.hasJoinedFolder(subFolder)) {
                continue;
            }
            DirectoryInfo subLocation = subFolder.getLocation();
            // A subfolder without a recorded location has nothing to resume and is left out.
            if (subLocation == null) {
                continue;
            }
            // The top path is resolved once, and only when at least one subfolder qualifies.
            if (topFolderPath == null) {
                Folder topFolder = repo.getFolder(topFolderInfo);
                if (topFolder != null) {
                    topFolderPath = topFolder.getLocalBase();
                } else {
                    // The top folder is not mounted yet - its settings point
                    // to the local base of the tree.
                    FolderSettings topFolderSettings = buildFolderSettings(topFolderInfo);
                    if (topFolderSettings == null) {
                        // Without settings for the top folder nothing is seeded, not even the
                        // subfolders already collected.
                        return;
                    }
                    topFolderPath = topFolderSettings.getLocalBaseDir();
                }
            }
            // The location is relative to the tree base: a top base of base/t and a relative name
            // of a/b give base/t/a/b.
            toSeed.put(subFolder, topFolderPath.resolve(subLocation.getRelativeName()));
        }
        // This is also reached with an empty map when no subfolder qualifies.
        repo.seedInterruptedSubFolders(toSeed);
    }

    private void warnTopFolderMissing(FolderInfo foInfo, FolderInfo topFolderInfo) {
        ServerInfo topFolderHost = folderSettingsRepo.findServerOfFolder(topFolderInfo);
        // Warns when the top folder has no host, is hosted here, or its host is not alive. In
        // those cases no other live node serves the tree.
        if (topFolderHost == null || topFolderHost.equals(localServer) || !clusterState.isServerAlive(topFolderHost)) {
            logWarning(foInfo
                    + ": top " + topFolderInfo + " missing after mount attempt, skipping subfolder mount. Host: "
                    + (topFolderHost == null ? "none" : topFolderHost.getName()
                            + (clusterState.isServerDead(topFolderHost) ? " (dead)" : " (not answering)")));
        } else if (isFine()) {
            // A foreign live host is the normal state - the request is served by that node.
            logFine(foInfo + ": top " + topFolderInfo + " is mounted on " + topFolderHost.getName()
                    + ", not mounting it here - the request is served by that node.");
        }
    }

    private boolean mountFolderLocked(FolderInfo foInfo) {
        Lock lock = acquireLock(foInfo);
        if (lock == null) {
            return false;
        }
        try {
            FolderRepository repository = getController().getFolderRepository();
            // Checked again under the folder lock, since another thread may have mounted the
            // folder after mountFolderTree looked.
            if (repository.getFolder(foInfo) != null) {
                return false;
            }
            FolderSettings folderSettings = buildFolderSettings(foInfo);
            if (folderSettings == null) {
                return false;
            }
            // A folder already mounted at the same local base blocks this mount.
            Folder existingFolder = getController().getFolderRepository()
                    .findExistingFolder(folderSettings.getLocalBaseDir(), false);
            if (existingFolder != null) {
                // The same folder found at its own base counts as already mounted and returns
                // false without a warning.
                if (!existingFolder.getInfo().equals(foInfo)) {
                    logWarning("Found duplicate " + foInfo + ". Wanted to mount ID:" + foInfo.getId()
                            + ", is already mounted ID:" + existingFolder.getId() + " at "
                            + existingFolder.getLocalBase());
                }
                return false;
            }
            try {
                if (StringUtils.isEmpty(foInfo.getName())) {
                    // If the name is null or empty, assume incomplete FolderInfo and try to retrieve the complete from DAO.
                    FolderInfo loadedFolderInfo = folderInfoDao.findByID(foInfo.getId());
                    if (loadedFolderInfo != null) {
                        foInfo = loadedFolderInfo;
                    }
                }
                if (isFine()) {
                    logFine("Mounting folder " + foInfo + " @ " + folderSettings.getLocalBaseDir());
                }
                return repository.createFolder(foInfo, folderSettings) != null;
            } catch (RuntimeException e) {
                logWarning("Unable to mount folder " + foInfo.getName() + "/" + foInfo.getId() + ". " + e);
                return false;
            }
        } finally {
            releaseLock(lock, foInfo);
        }
    }

    /**
     * Mounts the folders announced in the folder list of a node.
     */
    @Override
    public int mountFolderList(FolderList list, Member server) {
        return mountListed(list, server, true);
    }

    /**
     * Mounts the folders announced by a node.
     * 
     * @param parallel mount the missing folders in parallel. Off when mounted
     *            one by one on the calling thread, see
     *            {@link #mountForMember(Member)}.
     * @return the number of mounted folders
     */
    private int mountListed(FolderList list, Member server, boolean parallel) {
        Reject.ifNull(list, "FolderList");
        return mountCollection(Arrays.asList(list.folders), server.toString(), parallel);
    }

    /**
     * Mounts the folders of an account this node holds.
     */
    @Override
    public int mountFolders(Account account) {
        return mountAccountFolders(account, true);
    }

    private int mountAccountFolders(Account account, boolean parallel) {
        Reject.ifNull(account, "Account");
        // An account without a server is mounted here. Federated accounts of other servers pass as
        // well. mountForMember rejects both before it calls this.
        if (account.getServer() != null && !localServer.equals(account.getServer()) && !account.isFederatedAccount()) {
            // The data lives on an other server.
            return -1;
        }
        // Returns -1, as for a foreign account, so mountForMember does not count the device as
        // checked.
        if (isMigrationOwner(account)) {
            // The folders of the migration owner are not mounted as a set.
            if (isFine()) {
                logFine(account + ": migration owner, not mounting its " + account.getFolders().size()
                        + " folders as a set");
            }
            return -1;
        }
        return mountCollection(account.getFolders(), account.toString(), parallel);
    }

    /**
     * @return true if the account is the configured CMIS migration owner.
     */
    private boolean isMigrationOwner(Account account) {
        String migrationOwner = ConfigurationServerEntry.CMIS_MIGRATION_OWNER_OID.getValue(getController());
        // A blank setting means there is no migration owner.
        return StringUtils.isNotBlank(migrationOwner) && migrationOwner.equals(account.getOID());
    }

    private int mountCollection(Collection<FolderInfo> fInfos, String source, boolean parallel) {
        // Early return if nothing to mount
        if (fInfos == null || fInfos.isEmpty()) {
            return 0;
        }
        long started = System.currentTimeMillis();

        // Suspend the folder repo save, triggered indirectly at each folder creation
        FolderRepository repository = getController().getFolderRepository();
        repository.setSuspendConfigSave(true);
        int mounted;
        try {
            // Mount all folders.
            if (parallel) {
                // Each folder goes through mountFolderTree, so trees are mounted whole. The
                // sequential branch runs all of them on the calling thread.
                mounted = mountAll(fInfos, this::mountFolderTree);
            } else {
                mounted = 0;
                for (final FolderInfo f : fInfos) {
                    if (tryMount(f, this::mountFolderTree)) {
                        mounted++;
                    }
                }
            }
        } finally {
            repository.setSuspendConfigSave(false);
        }

        if (mounted > 0 && isInfo()) {
            logInfo(source + ": Mounted " + mounted + " folders, took " + (System.currentTimeMillis() - started) + " ms");
        }
        return mounted;
    }

    /**
     * Keeps the tree of the folder mounted until it is released.
     * 
     * @param foInfo
     *            the folder to keep mounted.
     */
    @Override
    public void keepMounted(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "FolderInfo");
        warnLookupInstance("keepMounted", foInfo);
        // Put, not merged: this replaces any date, including one set by releaseForUnmount.
        lastUsedTimes.put(resolveTopFolder(foInfo), keepForever);
        if (isFine()) {
            logFine("Keep mounted: " + foInfo);
        }
    }

    /**
     * Releases the tree of the folder for unmounting, counting its idle time
     * from now.
     * 
     * @param foInfo
     *            the folder that is no longer in use.
     */
    @Override
    public void releaseForUnmount(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "FolderInfo");
        warnLookupInstance("releaseForUnmount", foInfo);
        // This overwrites keepForever. The idle time of the tree starts now, and the scan may
        // unmount the tree one keep period later.
        lastUsedTimes.put(resolveTopFolder(foInfo), new Date());
        if (isFine()) {
            logFine("Released: " + foInfo);
        }
    }

    /**
     * Unmounts the whole tree of the folder.
     * 
     * @return true if the top folder was unmounted by this call
     */
    @Override
    public boolean unmountFolderTree(Folder folder) {
        Reject.ifNull(folder, "Folder");
        FolderRepository repo = getController().getFolderRepository();
        FolderInfo topFolderInfo = folder.getInfo().getTopFolder();
        Folder topFolder = topFolderInfo == null ? folder : repo.getFolder(topFolderInfo);
        // A subfolder whose top folder is not mounted is removed on its own, and the idle entry of
        // its tree stays.
        if (topFolder == null) {
            return unmountFolder(folder);
        }

        // Suspend the folder repo save, triggered indirectly at each folder removal
        repo.setSuspendConfigSave(true);
        try {
            // Tear down the whole tree at once, subfolders first.
            for (FolderInfo subFolderInfo : folderInfoDao.getSubFolders(topFolder.getInfo())) {
                Folder subFolder = repo.getFolder(subFolderInfo);
                if (subFolder != null) {
                    unmountFolder(subFolder);
                }
            }
            boolean unmounted = unmountFolder(topFolder);
            // The idle entry is removed even when the top folder stayed mounted because it is
            // excluded or pinned. The next touch adds it back.
            lastUsedTimes.remove(topFolder.getInfo());
            return unmounted;
        } finally {
            repo.setSuspendConfigSave(false);
        }
    }

    /**
     * Removes a single folder from the repository.
     * 
     * @return true if the folder was removed by this call
     */
    private boolean unmountFolder(Folder folder) {
        Lock lock = acquireLock(folder.getInfo());
        if (lock == null) {
            return false;
        }
        try {
            // Excluded folders stay mounted.
            if (folderFilter.isServerFolder(folder)) {
                return false;
            }

            // The folder pinned by the service stays mounted.
            FolderPinService pinService = FolderPinService.getInstance(getController());
            // Compared by identity with the pinned instance. Without a service nothing counts as
            // pinned.
            if (folder == (pinService != null ? pinService.getPinnedFolder() : null)) {
                return false;
            }

            // Remove the folder.
            getController().getFolderRepository().removeFolder(folder, false, true);
            if (isFine()) {
                logFine("Unmounted " + folder);
            }
            return true;
        } finally {
            releaseLock(lock, folder.getInfo());
        }
    }

    private void warnLookupInstance(String operation, FolderInfo foInfo) {
        if (foInfo.isLookupInstance()) {
            logWarning(operation + ": " + foInfo.getId() + " arrived as a lookup instance - it does not know its top "
                    + "folder, so its tree is not held. Pass the stored FolderInfo.");
        }
    }

    /**
     * Refresh the last-use date in the internal cache.
     */
    private void touch(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "FolderInfo");
        // A subfolder is touched through its top folder. The ones kept forever are not downgraded.
        lastUsedTimes.merge(resolveTopFolder(foInfo), new Date(), (oldDate, date) -> keepForever.equals(oldDate) ? oldDate : date);
        if (isFiner()) {
            logFiner("Touched: " + foInfo + " / " + foInfo.id);
        }
    }

    /** @return the top folder the foInfo belongs to, or itself when it is a top folder. */
    private static FolderInfo resolveTopFolder(FolderInfo foInfo) {
        FolderInfo topFolderInfo = foInfo.getTopFolder();
        return topFolderInfo != null ? topFolderInfo : foInfo;
    }

    // Folder lock management *************************************************

    /**
     * Folder locks are needed as mount and unmount can potentially run in
     * parallel.
     *
     * @param foInfo is the folder info to operate on
     * @return the acquired lock on foInfo or null, if acquiring the lock was interrupted
     */
    private Lock acquireLock(FolderInfo foInfo) {
        Reject.ifNull(foInfo, "FolderInfo");

        Lock lock;

        // Obtain the lock object first
        synchronized (folderLocks) {
            // The get and the put run under the map monitor, so two threads asking for the same
            // folder always get the same lock object.
            lock = folderLocks.get(foInfo);
            if (lock == null) {
                lock = new ReentrantLock();
                folderLocks.put(foInfo, lock);
            }
        }

        try {
            // Then acquire the lock itself, outside the monitor of the map
            lock.lockInterruptibly();
            synchronized (folderLocks) {
                if (folderLocks.get(foInfo) == lock) {
                    return lock;
                }
            }
            // The lock was pruned before it was taken; take the current one instead.
            lock.unlock();
            return acquireLock(foInfo);
        } catch (InterruptedException e) {
            return null;
        }
    }

    private void releaseLock(Lock lock, FolderInfo foInfo) {
        Reject.ifNull(foInfo, "FolderInfo");
        Reject.ifNull(lock, "Lock");

        // Do not remove the lock here as doing so could lead to two different lock objects for the same key
        synchronized (folderLocks) {
            if (folderLocks.get(foInfo) != lock)
                logWarning("Unlock: Lock already cleaned up for " + foInfo + ". Expected: " + lock + " Actual: " + folderLocks.get(foInfo));
        }

        // The lock is unlocked even when the map holds another object, since this thread holds
        // this one.
        lock.unlock();
    }

    /**
     * Cleans up unused locks from the map to prevent the lock map from growing indefinitely. */
    private void pruneLocks() {
        synchronized (folderLocks) {
            for (FolderInfo key : folderLocks.keySet()) {
                Lock lock = folderLocks.get(key);
                // tryLock fails while another thread holds the lock. Because the lock is
                // reentrant, a hold by the pruning thread itself would not stop it.
                if (lock != null && lock.tryLock()) {
                    lock.unlock();
                    folderLocks.remove(key);
                }
            }
        }
    }

    // Internal ***************************************************************

    /** @return the folder settings or null, when the folder shall not be mounted on this node. */
    private FolderSettings buildFolderSettings(FolderInfo folderInfo) {
        // Load the folder metadata
        de.prinonor.powerfolder.domain.FolderSettings settings = folderSettingsRepo.findByID(folderInfo.id);

        if (settings == null) {
            return null;
        }

        // Blocks and hosting of the tree are decided on the settings of its
        // top folder.
        de.prinonor.powerfolder.domain.FolderSettings treeSettings = settings;
        // A folder lookup instance does not know its top folder, resolve it
        // from the stored foldersettings.
        FolderInfo topFolderInfo = (settings.getFolder() != null ? settings.getFolder() : folderInfo).getTopFolder();
        if (topFolderInfo != null) {
            de.prinonor.powerfolder.domain.FolderSettings topFolderSettings = folderSettingsRepo.findByID(topFolderInfo.getId());
            if (topFolderSettings != null) {
                treeSettings = topFolderSettings;
            }
        }
        // The block of the top folder is checked before the folder's own state, so a blocked top
        // keeps every subfolder unmounted. For a top folder both checks read the same settings.
        if (treeSettings.isBlocked()) {
            logInfo(settings.getFolder() + ": Not mounting subfolder, its top folder is blocked (" + treeSettings.getBlocks() + ").");
            return null;
        }
        if (settings.isStoredInFederation()) {
            if (isFine()) {
                logFine("Not mounting federated folder " + folderInfo.getLocalizedName() + ". Hosted on " + settings.getServer());
            }
            return null;
        }
        if (settings.isBlocked()) {
            logInfo(settings.getFolder() + ": Not mounting folder, currently blocked (" + settings.getBlocks() + ").");
            return null;
        }
        String folderName = settings.getFolder().getName();
        if (StringUtils.isBlank(settings.getStoragePathAsString())) {
            if (isFine()) {
                logFine("Not mounting folder " + folderName + ". Not hosted in cluster. (Physical path empty)");
            }
            // A folder without a storage path also drops the idle entry of its tree. The scan
            // stops tracking it until the next touch.
            lastUsedTimes.remove(resolveTopFolder(folderInfo));
            return null;
        }
        // Hosting is decided on the settings of the top folder. When the top folder has no stored
        // settings, the folder's own settings decide.
        if (treeSettings.getServer() != null && !treeSettings.getServer().equals(localServer)) {
            // Another server hosts this folder tree.
            if (clusterState.isServerAlive(treeSettings.getServer())) {
                if (isFine()) {
                    logFine("Not mounting folder " + folderName + ". Is currently hosted on server " + treeSettings.getServer().getName());
                }
                return null;
            }
            // A tree whose host is not alive is mounted on this node.
            if (isInfo()) logInfo("Mounting folder " + folderName + " of dead server " + treeSettings.getServer().getName());
        } else if (treeSettings.getServer() == null && clusterState.hasUnreachableServer()) {
            logInfo("Mounting folder " + folderName + ": no node hosts its tree, and this node is out of contact "
                    + "with the cluster - another node may be claiming it at the same time");
        }
        // Invalid filename characters are stripped from the stored path before it is used.
        Path hostingPath = PathUtils.removeInvalidFilenameChars(Paths.get(settings.getStoragePathAsString()));

        SyncProfile transferMode = SyncProfile.getDefault(getController());
        // The default is kept when the stored profile cannot be read. Archive versions below
        // follow the same rule.
        try {
            transferMode = SyncProfile.getSyncProfileByFieldList(settings.getSyncProfile());
        } catch (Exception e) {
            logWarning("Unable to retrieve transfer mode for folder " + folderName + ". Using default: " + transferMode);
        }
        int archiveVersions = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController());
        try {
            archiveVersions = settings.getArchiveVersions();
        } catch (Exception e) {
            logWarning("Unable to retrieve archiv settings for folder " + folderName + ". Using default: " + archiveVersions);
        }

        FolderSettings foSettings = new FolderSettings(
                hostingPath,
                transferMode,
                null,
                archiveVersions,
                true,
                null,
                0);

        return foSettings;
    }

    // Listener classes *******************************************************

    /**
     * Node listener that triggers mounting on a device (re)connecting.
     */
    private class NodeConnectWatcher extends NodeManagerAdapter {
        @Override
        public void nodeConnected(final NodeManagerEvent nme) {
            // The mount runs 2 s after the connect, off the listener. mountForMember returns -1 if
            // the node has disconnected by then.
            getController().schedule(new Runnable() {
                @Override
                public void run() {
                    mountForMember(nme.getNode());
                }
            }, 2000);
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    /**
     * Mounts the folders of folder list messages of nodes that are not cluster
     * members.
     */
    private class FolderListListener implements MessageListener {
        @Override
        public void handleMessage(Member node, Message message) {
            // Folder lists from other cluster nodes mount nothing here.
            if (clusterState.isClusterMember(node)) {
                return;
            }
            final FolderList list = (FolderList) message;
            // Not on the message thread. The random delay spreads the mounts
            // of many senders.
            getController().schedule(
                    () -> mountFolderList(list, node),
                    (long) (5000 + Math.random() * 10000));
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    /**
     * Called when a member joins a folder. Unmounts the tree if a connected
     * server member serves it.
     */
    private class MembershipListener implements FolderMembershipListener {
        @Override
        public void memberJoined(FolderMembershipEvent fme) {
            if (isFine()) logFine("memberJoined(" + fme.getFolder() + ", " + fme.getMember() + " server? " + fme.getMember().isServer() + ", connected? " + fme.getMember().isConnected() + ")");
            final Folder folder = fme.getFolder();
            final Member member = fme.getMember();
            if (folder == null || member == null) return;

            // Only top folders and connected server nodes other than this one go on.
            // unmountIfServedElsewhere checks the same conditions again on the IO thread, since
            // the member may have changed by then.
            if (folder.getInfo().getTopFolder() != null || !member.isServer() || member.isMySelf() || !member.isConnected()) {
                return;
            }

            if (folderFilter.isServerFolder(folder)) {
                // Excluded folder. Skip
                return;
            }

            // Do this in a separate thread
            getController().getIOProvider().startIO(() -> unmountIfServedElsewhere(folder, member));
        }

        @Override
        public void memberLeft(FolderMembershipEvent fme) {
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }
    }

    /**
     * Listener on repository changes. Manages the membership listener of the
     * folders, touches created and moved folders and keeps the folders not
     * mounted in the cloud mounted while the repository cleanup runs.
     */
    private final class RepositoryCleanupListener extends FolderRepositoryAdapter {
        /** True if cleanup had been called and we are waiting for it to finish. */
        private AtomicBoolean cleanupRunning = new AtomicBoolean(false);

        /** List of folders kept mounted during the cleanup process. */
        private Collection<FolderInfo> cleanedFolders = new LinkedList<>();

        @Override
        public void folderRemoved(FolderRepositoryEvent e) {
            e.getFolder().removeMembershipListener(membershipListener);
        }

        @Override
        public void folderCreated(FolderRepositoryEvent e) {
            e.getFolder().addMembershipListener(membershipListener);
            touch(e.getFolderInfo());
        }

        @Override
        public void folderMoved(FolderRepositoryEvent e) {
            e.getOldFolder().removeMembershipListener(membershipListener);
            e.getFolder().addMembershipListener(membershipListener);
            touch(e.getFolderInfo());
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void cleanupStarted(FolderRepositoryEvent e) {
            // Only the node picked by the balancer does the cleanup work.
            if (!localServer.equals(clusterState.pickFewestAccountsServer())) {
                return;
            }
            // A second start while a cleanup runs is ignored.
            if (!cleanupRunning.compareAndSet(false, true)) {
                return;
            }
            cleanedFolders.clear();

            // Creates the filter to use.
            FolderSettingsFilterModel model = FolderSettingsFilterModel.notMountedInCloud(-1);

            // Filter by model
            Collection<de.prinonor.powerfolder.domain.FolderSettings> candidates = folderSettingsRepo.findByFilter(model);
            if (candidates.size() > 50000) {
                logWarning("Skipping cleanup of unmounted folders. " + candidates.size() + " are too many until PFS-4567 is done.");
                // The running flag stays set after this return. cleanupFinished then finds an
                // empty list and resets the flag.
                return;
            }

            for (de.prinonor.powerfolder.domain.FolderSettings settings : candidates) {
                FolderInfo folderInfo = settings.getFolder();

                // Mount and keep mounted until the cleanup has finished.
                cleanedFolders.add(folderInfo);
                // The folder is mounted, then held with keepForever until cleanupFinished releases
                // it with releaseForUnmount.
                mountFolder(folderInfo);
                keepMounted(folderInfo);
            }
        }

        @Override
        public void cleanupFinished(FolderRepositoryEvent e) {
            // A node that did not start the cleanup has nothing to release.
            if (!cleanupRunning.get()) {
                return;
            }

            for (FolderInfo folderInfo : cleanedFolders) {
                releaseForUnmount(folderInfo);
            }

            cleanupRunning.set(false);
            cleanedFolders.clear();
        }
    }

    /**
     * Task that unmounts folder trees that have not been used for longer than
     * the keep mounted time, and trees served by another connected server.
     */
    private class IdleUnmounter implements Runnable {
        @Override
        public void run() {
            getController().getFolderRepository().setSuspendConfigSave(true);
            try {
                // Step 1: Unmount local folder trees that have timed out.
                for (Map.Entry<FolderInfo, Date> entry : lastUsedTimes.entrySet()) {
                    FolderInfo folderInfo = entry.getKey();

                    Folder folder = getController().getFolderRepository().getFolder(folderInfo);
                    if (folder == null) {
                        // Folder not mounted.
                        continue;
                    }
                    if (folderFilter.isServerFolder(folder)) {
                        // Excluded folder. Skip.
                        continue;
                    }
                    if (folderInfo.isSubFolder()) {
                        // Subfolders are unmounted with their top folder.
                        continue;
                    }
                    // Any connected member keeps the tree mounted, whatever its idle time.
                    int connected = folder.getConnectedMembersCount();
                    if (connected != 0) {
                        // Keep mounted, if at least one member is connected.
                        continue;
                    }
                    // With a keep time of 600 s, a tree last used 700 s ago gives 700000 >= 600000
                    // and is unmounted. A keepForever date gives a negative value and never is.
                    long idleMillis = System.currentTimeMillis() - entry.getValue().getTime();
                    if (idleMillis < keepMountedMillis) {
                        // Used recently. Keep mounted.
                        continue;
                    }

                    // The entry is kept here, so the tree is tried again on the next run.
                    if (folder.isIndexRebuilding()) {
                        // Unmounting would throw the index worker away.
                        if (isFine()) {
                            logFine(folder.getName() + ": staying mounted while its search index is rebuilding");
                        }
                        continue;
                    }

                    // Unmount the folder.
                    if (isFine()) {
                        logFine("Unmounting folder " + folder.getName() + " has not been used for more than " + keepMountedMillis / 1000 + " seconds.");
                    }
                    try {
                        unmountFolderTree(folder);
                    } catch (RuntimeException e) {
                        logWarning(folder + ": While unmounting after not being used: " + e);
                    } finally {
                        // The entry is removed even when the unmount threw or the top folder
                        // stayed mounted. The next touch adds it back.
                        lastUsedTimes.remove(folderInfo);
                    }
                }

                // Step 2: Unmount trees served by another connected server.
                for (Folder folder : getController().getFolderRepository().getFolders()) {
                    if (folder.getInfo().getTopFolder() != null) {
                        // Hosting of a tree is decided on its top folder only.
                        continue;
                    }
                    // Each member is tried as the gate. The node that serves the tree comes from
                    // the stored settings, not from the member.
                    for (Member member : folder.getMembersAsCollection()) {
                        unmountIfServedElsewhere(folder, member);
                    }
                }

                // Reclaim the unused locks.
                pruneLocks();

                if (configSavePending) {
                    getController().saveConfig();
                    configSavePending = false;
                }
            } finally {
                getController().getFolderRepository().setSuspendConfigSave(false);
            }
        }
    }

    // Periodic mount check ***************************************************

    /**
     * Cycles through all known devices and makes sure the folders of the
     * connected ones are mounted.
     */
    private class PeriodicMountCheck implements Runnable {
        @Override
        public void run() {
            // A run that is due while the last one still runs returns at once instead of
            // overlapping it.
            if (!mountCheckRunning.compareAndSet(false, true)) {
                // Last round still running.
                if (isFine()) {
                    logFine("Periodic mount check still running - skipping this cycle");
                }
                return;
            }
            long started = System.currentTimeMillis();
            int checkedDevices = 0;
            int remounted = 0;
            int nodes = 0;
            try {
                Collection<Member> nodesList = getController().getNodeManager().getNodesAsCollection();
                nodes = nodesList.size();
                if (isFine()) logFine("Periodic mount check: starting over " + nodes + " known devices");
                for (Member member : nodesList) {
                    int mounted = mountForMember(member);
                    // -1 means nothing was checked for that device. 0 counts as checked.
                    if (mounted >= 0) {
                        checkedDevices++;
                        remounted += mounted;
                    }
                }
            } catch (Exception e) {
                logWarning("Unable to check folder mounts for connected devices: " + e, e);
            } finally {
                mountCheckRunning.set(false);
            }
            if (isInfo() && checkedDevices > 0) {
                logInfo("Periodic mount check done: checked " + checkedDevices + " of " + nodes
                        + " devices, mounted " + remounted + " folders, took " + (System.currentTimeMillis() - started)
                        + " ms");
            }
        }
    }

    /**
     * Makes sure the folders of the account of a connected member are mounted,
     * if the account is held by this node. The last folder list of the member
     * is used, else the folders of the account.
     * 
     * @return the number of mounted folders, or -1 when the device is no
     *         account holder of this node and therefore nothing was mounted
     */
    private int mountForMember(Member member) {
        if (!member.isConnected()) {
            return -1;
        }
        Account account = ServerSecurityManager.ofController(getController()).getAccountForMember(member);
        if (account == null || !account.isValid()) {
            return -1;
        }

        // This is stricter than mountAccountFolders: accounts without a server, or on a federated
        // service, are skipped too.
        if (account.getServer() == null || account.getServer().isFederatedService() || !account.getServer().equals(localServer)) {
            // The data lives on an other server.
            return -1;
        }
        FolderList folderList = member.getLastFolderList();
        int numFolders;
        int mounted;
        // A folder list, even an empty one, is used as it is. The account folders are read only
        // when no list arrived.
        if (folderList != null && folderList.folders != null) {
            // The set announced by the device.
            numFolders = folderList.folders.length;
            mounted = mountListed(folderList, member, false);
        } else {
            // The device announced no folders. Fall back to the account folders.
            numFolders = account.getFolders().size();
            mounted = mountAccountFolders(account, false);
        }
        // Logged at info when something was mounted or the account fallback was used. A -1 from
        // mountAccountFolders for the migration owner is passed on.
        if (mounted > 0 || folderList == null) {
            logInfo("Periodic mount check for " + account.getUsername() + " / " + member
                    + ": mounted " + mounted + " of " + numFolders + " synced folders"
                    + (folderList == null ? " (account fallback)" : ""));
        } else if (isFine()) {
            logFine("Periodic mount check for " + account.getUsername() + " / " + member
                    + ": mounted " + mounted + " of " + numFolders + " synced folders");
        }
        return mounted;
    }

    /**
     * Unmounts a mounted folder tree if another connected server node serves
     * it according to the stored settings of its top folder. Federated folders
     * are left mounted.
     */
    private void unmountIfServedElsewhere(Folder folder, Member member) {
        if (folderFilter.isServerFolder(folder)) {
            return;
        }
        // The member only gates this check. The node that serves the tree is the one in the stored
        // settings.
        if (!member.isServer()) {
            return;
        }
        if (member.isMySelf()) {
            return;
        }
        if (!member.isConnected()) {
            return;
        }
        FolderInfo foInfo = folder.getInfo();
        FolderInfo topFolderInfo = foInfo.getTopFolder();
        // Hosting is decided on top folders only.
        de.prinonor.powerfolder.domain.FolderSettings settings = folderSettingsRepo.findByID(topFolderInfo != null ? topFolderInfo.getId() : foInfo.getId());
        if (settings == null || settings.getServer() == null) {
            // Not served by anyone.
            return;
        }
        if (settings.isStoredInFederation()) {
            return;
        }
        if (settings.getServer().equals(localServer)) {
            // Served by this node.
            return;
        }
        if (!clusterState.isServerAlive(settings.getServer())) {
            // The stored host is not alive, so this node serves the tree.
            return;
        }
        if (isInfo()) {
            logInfo(folder + ": unmounting the tree, currently served by " + settings.getServer().getName());
        }
        // This unmounts the whole tree, and the idle entry of the tree is dropped after it.
        unmountFolderTree(folder);
        lastUsedTimes.remove(resolveTopFolder(folder.getInfo()));
    }
}
