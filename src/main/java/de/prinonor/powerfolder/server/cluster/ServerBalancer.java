/*
 * Balances accounts across a cluster of servers. It decides which servers are alive from their
 * connection state and last recorded up time, assigns accounts to servers by a chosen strategy,
 * and moves accounts and folders off a server that has gone dead. activate schedules
 * ServerCheckTask, which connects to unconnected cluster servers and evacuates dead ones, and
 * StatusUpdateTask, which stores this server's CPU, memory and disk figures. It also registers
 * EvacuationListener, so evacuations started elsewhere are recorded in pendingEvacuations and
 * passed on. deactivate undoes all of this and marks this server shut down. Server lists,
 * per-server counts and the fewest-folders pick are cached for cacheTtlMillis.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.ServerDetails;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.ClusterEvacuateServer;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.accounts.ServerSecurityManager;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.FolderSettingsDao;
import de.prinonor.powerfolder.server.dao.ServerDetailsDao;
import de.prinonor.powerfolder.server.dao.ServerInfoDAO;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.javasoft.synthetica.addons.systemmonitor.Collector;
import de.javasoft.synthetica.addons.systemmonitor.CollectorFactory;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Functionality of the server cluster.
 *
 * Terminology:
 * - "Server is alive"/"dead": refers to server's status: reachable or not
 * - "Server is running"/"shutdown": refers to server's status as clean shutdown or not clean shutdown
 */
public class ServerBalancer extends PFComponent {
    /**
     * A server that is not connected counts as dead once its last up time is more than this long
     * ago (60 s). The two poll intervals below are derived from it when the class is initialised,
     * so changing it later does not change them.
     */
    public static long deadTimeoutMillis = 60000L;
    /**
     * Poll interval when server isn't running
     */
    private static long fastCheckIntervalMillis = deadTimeoutMillis / 6;
    /**
     * Poll interval when server is running
     */
    private static long checkIntervalMillis = deadTimeoutMillis / 2;
    private static double smoothingFactor = 0.20;
    /**
     * requiresEvacuation waits until the controller has been up five times this long (300 s)
     * before it considers any evacuation. activate also passes this value to scheduleAndRepeat for
     * the server check task.
     */
    public static long minUptimeMillis = 60000;
    /**
     * A recorded evacuation by another server stops blocking this server's own evacuation once the
     * message is older than this (120 s).
     */
    private static long evacuationTimeoutMillis = 120 * 1000;
    /**
     * Shared lifetime of all four caches below, so counts and server lists are re-read from the
     * DAOs at most this often.
     */
    private static final long cacheTtlMillis = 610;

    /**
     * Source of every DAO used here; checked for null in the constructor.
     */
    private DAOProvider daoProvider;
    private ScheduledFuture<?> serverCheckFuture;
    private ScheduledFuture<?> statusUpdateFuture;
    /**
     * Created in activate; collectServerDetails reads CPU usage from it, so details must not be
     * collected before activation.
     */
    private Collector cpuCollector;
    private MessageListener evacuationListener;
    /**
     * Latest evacuation message per target server, filled by EvacuationListener and read by
     * isBeingEvacuated. It is a concurrent map because the listener and the check task can run on
     * different threads.
     */
    private Map<ServerInfo, ClusterEvacuateServer> pendingEvacuations;
    /**
     * Together with lastChosenCount, tracks how many consecutive switches went to the same server;
     * used only for log output.
     */
    private ServerInfo lastChosenServer;
    private int lastChosenCount;
    // Last time a dead server was warned about
    private Map<Member, Date> deadWarningTimes =
            Util.createConcurrentHashMap();
    /**
     * Holds at most one entry, under the key true: the last result of pickFewestFoldersServer.
     */
    private SimpleCache<Boolean, ServerInfo> fewestFoldersCache =
            new SimpleCache<>(cacheTtlMillis, TimeUnit.MILLISECONDS);
    /**
     * Account count per server. switchServer adjusts valid entries by plus or minus one, so
     * repeated picks within the TTL see the moves already made.
     */
    private SimpleCache<ServerInfo, Integer> accountCountCache =
            new SimpleCache<>(cacheTtlMillis, TimeUnit.MILLISECONDS);
    private SimpleCache<ServerInfo, Integer> folderCountCache =
            new SimpleCache<>(cacheTtlMillis, TimeUnit.MILLISECONDS);
    /**
     * Holds at most one entry, under the key true: the list from getLinkedServers.
     */
    private final SimpleCache<Boolean, List<ServerInfo>> serversCache =
            new SimpleCache<>(cacheTtlMillis, TimeUnit.MILLISECONDS);

    /**
     * Null until isMultiServer first runs; after that the computed answer is kept for the life of
     * this object.
     */
    private Boolean multiServerMode;

    public ServerBalancer(Controller controller, DAOProvider daoProvider) {
        super(controller);
        Reject.ifNull(daoProvider, "DaoProvider");
        this.daoProvider = daoProvider;
        // Created here rather than in activate, so isBeingEvacuated works even before activation.
        this.pendingEvacuations = Util.createConcurrentHashMap();
    }

    public void activate() {
        cpuCollector = CollectorFactory.getFactory().createCollector(CollectorFactory.CollectorID.CPU_USAGE.id);
        // Mark all cluster nodes as servers
        for (ServerInfo serverInfo : getServers()) {
            Member member = serverInfo.getNode().getNode(getController(), true);
            member.setServer(true);
        }

        // The check task connects and evacuates (see ServerCheckTask); it is cancelled in
        // deactivate through this future.
        serverCheckFuture = getController().scheduleAndRepeat(
                new ServerCheckTask(), minUptimeMillis);
        long effectiveCheckIntervalMillis;
        // When no local ServerInfo exists, localDetails stays null and the normal interval is
        // used.
        ServerDetails localDetails = getLocalServerInfo() != null
                ? getServerDetailsDao().findByID(getLocalServerInfo().getId()) : null;
        // The interval is chosen once, here. If this server was last marked shut down, status is
        // written every 10 s instead of every 30 s, and that rate lasts until the next activation.
        if (localDetails != null && localDetails.isShutdown()) {
            // Just switching from shutdown to running: faster retrieval of details
            effectiveCheckIntervalMillis = fastCheckIntervalMillis;
        } else {
            effectiveCheckIntervalMillis = checkIntervalMillis;
        }
        // Starts with no delay, so this server's details are stored right away in multi-server
        // mode.
        statusUpdateFuture = getController().scheduleAndRepeat(new StatusUpdateTask(),
                0, effectiveCheckIntervalMillis);
        evacuationListener = new EvacuationListener();
        // The listener is registered for ClusterEvacuateServer messages from all nodes; deactivate
        // removes it.
        getController().getNodeManager().addMessageListenerToAllNodes(
                ClusterEvacuateServer.class, evacuationListener);
    }

    /**
     * Each step is guarded, so this can run even if activate did not finish. Scheduled work stops
     * before this server is marked shut down. Any failure while marking is logged rather than
     * thrown.
     */
    public void deactivate() {
        if (evacuationListener != null) {
            getController().getNodeManager().removeMessageListener(evacuationListener);
        }
        if (serverCheckFuture != null) {
            getController().removeScheduled(serverCheckFuture);
        }
        if (statusUpdateFuture != null) {
            getController().removeScheduled(statusUpdateFuture);
        }
        // Mark myself as shutdown, synchronously.
        try {
            markShutdown();
        } catch (Exception e) {
            logWarning("Unable to mark myself as shutdown. " + e);
        }
    }

    /**
     * Sets the shutdown flag on this server's stored details. Nothing is written if no details
     * were stored yet. evacuateServer also calls it when the dead server being evacuated is this
     * one.
     */
    public void markShutdown() {
        logInfo("Marking server as shutdown: " + getLocalServerInfo().getName());
        ServerDetails serverDetails = getServerDetailsDao().findByID(getLocalServerInfo().getId());
        if (serverDetails != null) {
            serverDetails.setShutdown();
            getServerDetailsDao().store(serverDetails);
        }
    }

    /**
     * Verifies if the last server of the account is alive and switches the client
     * to an alive server if he's not.
     *
     * @param account an account that needs to be switched to an alive server.
     * @return true if the account has to be stored
     */
    public boolean isAccountSwitchable(Account account) {
        // If server is still alive then leave the switching to the server itself
        if (account.getServer() != null && isServerAlive(account.getServer())) {
            return false;
        }
        return switchServerIfNeeded(account);
    }

    /**
     * Uses the cluster service's choice for new accounts rather than the fewest-accounts fallback.
     */
    public boolean switchServerIfNeeded(Account account) {
        return switchServer(account, false);
    }

    /**
     * Moves the account to another server in memory only. A true result means the account changed
     * and the caller must store it, as removeServer and evacuateServer do. Nothing moves when
     * dynamic mounting is off, the current server is federated, the account is static or
     * federated, no target is found, or the target equals the current server. With forceFallback
     * the target is pickFewestAccountsServer; otherwise it is the cluster service's choice for new
     * accounts.
     */
    public boolean switchServer(Account account, boolean forceFallback) {
        Reject.ifNull(account, "Account");
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            return false;
        }
        if (account.getServer() != null && account.getServer().isFederatedService()) {
            // Accounts on a federated service are not switched.
            return false;
        }
        if (account.isServerStatic()) {
            if (isFine()) {
                logFine("Not automatically switching user account " + account.getUsername()
                        + " to new server. Is statically served by " + account.getServer().getName());
            }
            return false;
        }
        ServerInfo newServer;
        if (!forceFallback) {
            newServer =
                RemoteServiceRegistry.getService(getController(), ClusterService.class).getNodeForNewAccounts(null);
        } else {
            newServer = pickFewestAccountsServer();
        }
        // Initially set last chosen to the server reported by the cluster service.
        if (lastChosenServer == null) {
            // Seeds the comparison below with the server the cluster service reports, so the first
            // switch is compared against it.
            lastChosenServer = RemoteServiceRegistry.getService(getController(), ClusterService.class).getServerInfo();
        }

        if (newServer == null || newServer.equals(account.getServer())
                || account.isFederatedAccount()) {
            return false;
        }

        // lastChosenCount counts consecutive switches to the same target. For targets A, A, B it
        // reads 1, 2, then 0 before increment and 1 after; the message for B reports the 2 moves
        // to A.
        if (newServer.equals(lastChosenServer)) {
            if (isFine()) {
                logFine("Switching server of " + account.getUsername()
                        + " from " + account.getServer() + '('
                    + getFolderCount(account.getServer()) + ") to "
                    + newServer.getName() + '(' + getFolderCount(newServer)
                    + "). Already chosen to this server " + lastChosenCount
                    + " times.");
            }
        } else {
            if (isInfo()) {
                logInfo("Switching server of " + account.getUsername()
                        + " from " + account.getServer() + '('
                    + getFolderCount(account.getServer()) + ") to "
                    + newServer.getName() + '(' + getFolderCount(newServer)
                    + "). Previously chosen " + lastChosenServer.getName() + ' '
                    + lastChosenCount + " times.");
            }
            lastChosenCount = 0;
        }
        lastChosenCount++;

        // Keeps cached counts in step with the move, so the next pickFewestAccountsServer within
        // the TTL does not keep picking the same server. Counts that are not cached are left to be
        // loaded from the DAO.
        if (account.getServer() != null) {
            Integer count = accountCountCache.getValidEntry(account.getServer());
            if (count != null) {
                accountCountCache.put(account.getServer(), count - 1);
            }
        }

        Integer count = accountCountCache.getValidEntry(newServer);
        if (count != null) {
            accountCountCache.put(newServer, count + 1);
        }
        account.setServer(newServer);
        lastChosenServer = newServer;

        return true;
    }

    /**
     * Order matters. Accounts are first moved by fewest accounts and stored in one call. Every
     * folder mounted on the server is then unmounted. Only after that are the server record
     * deleted and its cached count dropped.
     */
    public void removeServer(ServerInfo serverInfo) {
        logInfo("Removing server " + serverInfo.getName());
        // Offset 0 with limit -1 is passed to fetch the server's accounts in one call.
        Collection<Account> affectedAccount = getAccountDao().findByServerPaged(serverInfo.getId(), 0, -1);

        for (Account account : affectedAccount) {
            switchServer(account, true);
        }

        getAccountDao().storeAll(affectedAccount.toArray(new Account[0]));

        Collection<FolderSettings> folderSettings = getFolderSettingsDao().findByServer(serverInfo);

        for (FolderSettings settings : folderSettings) {
            if (settings != null && settings.getServer() != null) {
                logInfo(settings.getFolder() + " was mounted "
                        + settings.getServer().getName() + ". Now mounted nowhere");
                if (settings.getServer() != null) {
                    folderCountCache.invalidate(settings.getServer());
                }
                settings.setServer(null);
                getFolderSettingsDao().store(settings);
            }
        }
        // Folder counts changed, so the cached fewest-folders pick is dropped as well.
        fewestFoldersCache.invalidateAll();

        getServerInfoDao().delete(serverInfo);
        accountCountCache.invalidate(serverInfo);
    }

    /**
     * Ways to choose a server for an account. select maps each one to a pick method. EXTERNAL, and
     * any value not listed, returns this server's own ServerInfo.
     */
    public enum AssignmentStrategy {
        EXTERNAL,
        LOWEST_LOAD,
        FEWEST_ACCOUNTS,
        FEWEST_FOLDERS,
        MOST_FREE_SPACE,
        RANDOM;

        private String lowerCaseName;

        AssignmentStrategy() {
            // Computed once per constant, so getLowerCaseName does no work per call.
            lowerCaseName = name().toLowerCase();
        }

        public String getLowerCaseName() {
            return lowerCaseName;
        }

        public ServerInfo select(ServerBalancer context) {
            switch (this) {
                case EXTERNAL:
                    return context.getLocalServerInfo();
                case LOWEST_LOAD:
                    return context.pickLowestLoadServer();
                case FEWEST_ACCOUNTS:
                    return context.pickFewestAccountsServer();
                case FEWEST_FOLDERS:
                    return context.pickFewestFoldersServer();
                case MOST_FREE_SPACE:
                    return context.pickMostFreeSpaceServer();
                case RANDOM:
                    return context.pickRandomServer();
                default:
                    return context.getLocalServerInfo();
            }
        }
    }

    /**
     * True when the security manager reports any member logged into the account on this server.
     * Any runtime failure is logged and read as no session, so that account's folders are not
     * mounted during evacuation.
     */
    private boolean hasSessionHere(Account account) {
        try {
            return !ServerSecurityManager.ofController(getController())
                .getMembersOfAccount(account).isEmpty();
        } catch (RuntimeException e) {
            logWarning(account.getUsername() + ": unable to tell whether it has"
                + " a session here. " + e);
            return false;
        }
    }

    /**
     * See if this server needs evacuating: it is not alive, not already being
     * evacuated by another server and still hosts accounts or folders.
     */
    private boolean requiresEvacuation(ServerInfo serverInfo) {
        if (serverInfo.isFederatedService()) {
            logWarning("??? requiresEvacuation: Why federation service?: "
                    + serverInfo, new StackDump());
            return false;
        }
        if (getController().getUptime() < minUptimeMillis * 5) {
            return false;
        }
        if (isServerAlive(serverInfo)) {
            return false;
        }
        if (isBeingEvacuated(serverInfo)) {
            return false;
        }

        int accountCount = getAccountCount(serverInfo);
        boolean hasDBFolders = getFolderSettingsDao().countOnServerExcept(
                serverInfo, ServerContext.getInstance(getController()).getServerFolder().getId()) > 0;
        boolean needsEvacuation = accountCount > 0 || hasDBFolders;
        return needsEvacuation;
    }

    /**
     * A recorded evacuation counts only while its sending server is alive and the message is
     * younger than evacuationTimeoutMillis. Once either fails, this server may evacuate the target
     * itself.
     */
    private boolean isBeingEvacuated(ServerInfo serverInfo) {
        ClusterEvacuateServer pending = pendingEvacuations.get(serverInfo);
        if (pending == null) {
            return false;
        }
        if (isServerDead(pending.getSource())) {
            return false;
        }
        if (pending.isTimeout(evacuationTimeoutMillis)) {
            return false;
        }
        if (isFine()) {
            logFine("Not evacuating server " + serverInfo.getName()
                    + ". Is currently being evacutate by "
                + pending.getSource().getName());
        }
        return true;
    }

    /**
     * Reassigns all clients to a new server. Only call when server is actually
     * <b>NOT</b> reachable!
     */
    private synchronized void evacuateServer(final ServerInfo serverInfo) {
        if (!ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())
                || ServerContext.getInstance(getController()).getFolderMounter() == null) {
            return;
        }

        // Make sure that there really are accounts hosted on the server

        // Give it some time to recover (5 seconds)
        for (int i = 0; i < 5; i++) {
            if (!requiresEvacuation(serverInfo)) {
                return;
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }

        // Announced to connected servers before any change, so they see a pending evacuation and
        // skip their own (see isBeingEvacuated).
        ClusterEvacuateServer evacuationMessage = new ClusterEvacuateServer(
                getLocalServerInfo(), serverInfo, 2);
        broadcastEvacuation(evacuationMessage);

        // Execute
        FolderSettingsDao folDao = getFolderSettingsDao();

        Collection<Account> affectedAccount = getAccountDao().findByServerPaged(serverInfo.getId(), 0, -1);
        Collection<FolderSettings> folderSettings = folDao.findByServer(serverInfo);

        // True when the dead server is this node; this server is then marked shut down before its
        // data is moved.
        boolean evacuateMyself = getController().getMySelf().getInfo().equals(serverInfo.getNode());
        long t = System.currentTimeMillis();

        // c counts accounts that actually moved. accounts1000 collects them until the next store.
        int c = 0;
        int previousBatchSize = 0;
        int batchSize = 1;
        int folderUpdated = 0;
        List<Account> accounts1000 = new ArrayList<>();
        if (isInfo()) {
            logInfo("Evacuating server " + serverInfo.getName()
                + (evacuateMyself ? " (myself)" : "") + " with "
                + affectedAccount.size()
                + " accounts with " + folderSettings.size() + " folders");
        }
        if (evacuateMyself) {
            markShutdown();
        }
        String ownId = ServerContext.getInstance(getController()).getServerFolder().getId();
        // Counted before the single batch update below, so the log reports how many folders that
        // update unmounted. This server's own server folder is left in place.
        folderUpdated = folDao.countOnServerExcept(serverInfo, ownId);
        // Batch update
        folDao.unsetServerExcept(serverInfo, ownId);
        // All folder counts are dropped, not just the evacuated server's, because the batch update
        // bypasses per-folder bookkeeping.
        folderCountCache.invalidateAll();

        fewestFoldersCache.invalidateAll();
        if (isInfo()) {
            logInfo(folderUpdated + " were mounted at " + serverInfo
                    + ". Now mounted nowhere");
        }

        for (Iterator<Account> iterator = affectedAccount.iterator(); iterator.hasNext();) {
            Account account = iterator.next();
            // forceFallback makes each account go to the server with the fewest accounts; the
            // cached counts keep that spread even within the TTL.
            boolean moved = switchServer(account, true);
            if (moved) {
                accounts1000.add(account);
                // A store happens when the count before the increment is a multiple of the current
                // batch size. Batch sizes run 1, 1, 2, 3, 5, 8, 13, so stores happen at counts 0,
                // 1, 2, 3, 5, 8, 13, and each store writes every account collected since the last
                // one.
                if (c++ % batchSize == 0) {
                    getAccountDao().storeAll(accounts1000.toArray(
                            new Account[0]));
                    // After a store of more than 1000 accounts, waits 610 ms before going on; an
                    // interrupt ends the evacuation here.
                    if (accounts1000.size() > 1000) {
                        // Avoid flooding DB
                        try {
                            Thread.sleep(610);
                        } catch (InterruptedException e) {
                            // Shutdown if so
                            return;
                        }
                    }
                    accounts1000.clear();

                    // Batch size grows along the Fibonacci sequence
                    batchSize += previousBatchSize;
                    previousBatchSize = batchSize - previousBatchSize;
                }
            }
        }
        // Stores whatever is left after the last batch; the array is empty if the last account
        // triggered a store.
        getAccountDao().storeAll(accounts1000.toArray(new Account[0]));

        // When the evacuated server is another node, each account moved to this node with a
        // logged-in session gets its folders mounted now. Other accounts moved here are mounted
        // later, on demand.
        if (!serverInfo.equals(getLocalServerInfo())) {
            // Strategy for mounting
            for (Iterator<Account> iterator2 = affectedAccount.iterator(); iterator2
                .hasNext();) {
                Account account = iterator2.next();

                boolean mountHere = getController().getMySelf().getInfo().equals(
                        account.getServer().getNode());
                if (mountHere && !hasSessionHere(account)) {
                    if (isFine()) {
                        logFine(account.getUsername()
                                + ": moved here without a session"
                                + " - its folders are mounted when they are"
                                + " asked for");
                    }
                    continue;
                }
                if (mountHere) {
                    int mounted = ServerContext.getInstance(getController())
                        .getFolderMounter().mountFolders(account);
                    Level level = Level.FINE;
                    // Logged at INFO only when something was actually mounted.
                    if (mounted > 0) {
                        level = Level.INFO;
                    }
                    if (isLog(level)) {
                        logIt(level, "Mounted " + mounted
                            + " folders of " + account.getUsername()
                            + " now hosted on "
                            + account.getServer().getName() + " (me)", null);
                    }
                }
            }
        }

        t = System.currentTimeMillis() - t;
        if (isInfo()) {
            logInfo("Evacuated server " + serverInfo.getName()
                    + (evacuateMyself ? " (myself)" : "") + " with "
                + affectedAccount.size()
                + " accounts with " + folderSettings.size() + " folders. Took "
                + (t / 1000)
                + " seconds.");
        }
    }

    /**
     * Fixed at the first call: true if dynamic mounting is on or more than one server is linked.
     * Servers added later do not change the answer.
     */
    public boolean isMultiServer() {
        if (multiServerMode == null) {

            multiServerMode = ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                    .getValueBoolean(getController()) || getServers().size() > 1;
        }
        return multiServerMode;
    }

    public boolean isServerAlive(ServerInfo serverInfo) {
        return !isServerDead(serverInfo);
    }

    /**
     * True when some non-federated server other than this one is disconnected but not yet counted
     * as dead, for example one last up 30 s ago with the 60 s timeout. Always false outside
     * multi-server mode.
     */
    public boolean hasUnreachableServer() {
        if (!isMultiServer()) {
            return false;
        }

        for (ServerInfo si : getServers()) {
            if (si == null || si.getNode() == null) {
                continue;
            }
            if (si.isFederatedService()) {
                // Federation services are not part of this.
                continue;
            }
            Member serverNode = si.getNode().getNode(getController(), true);
            if (!serverNode.isMySelf() && !serverNode.isConnected() &&
                    !isServerDead(si)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Federated services and this node are never dead. For any other server, the answer comes from
     * its node's connection state and its last up time as stored with its server details.
     */
    public boolean isServerDead(ServerInfo server) {
        if (server.isFederatedService()) {
            // Federation services are special....
            return false;
        }
        Member serverNode = server.getNode().getNode(getController(), true);
        if (serverNode.isMySelf()) {
            // If I'm asking I'm alive obviously.
            return false;
        }
        Date lastConnectTime = getServerDetailsDao().getLastUpTime(server.getId());
        return isMemberDead(serverNode, lastConnectTime);
    }

    /**
     * Checked in this order. A stored time of exactly zero means dead. This node means alive. A
     * connected node means alive. When the reverse-proxy connected-IPs-only setting is on, any
     * disconnected node is dead. A missing time means dead. Otherwise the node is dead once the
     * last up time is older than deadTimeoutMillis: 90 s ago is dead, 30 s ago is alive.
     */
    private boolean isMemberDead(Member serverNode, Date lastConnectDate) {
        if (lastConnectDate != null && lastConnectDate.getTime() == 0) {
            // A connect time of zero always means dead
            return true;
        }
        if (serverNode.isMySelf()) {
            // If I'm asking I'm alive obviously.
            return false;
        }
        if (serverNode.isConnected()) {
            return false;
        }
        if (ConfigurationServerEntry.HTTP_REVERSE_PROXY_CONNECTED_SERVER_IPS_ONLY.getValueBoolean(getController())) {
            return true;
        }
        if (lastConnectDate == null) {
            return true;
        }

        long diff = System.currentTimeMillis() - lastConnectDate.getTime();
        boolean dead = diff > deadTimeoutMillis;

        // Log dead nodes every 1 minute.
        if (dead && isWarning()) {
            Date lastWarningDate = deadWarningTimes.get(serverNode);
            if (lastWarningDate == null ||
                    lastWarningDate.before(new Date(System.currentTimeMillis() - 60000))) {
                deadWarningTimes.put(serverNode, new Date());
                logWarning("Server dead: " + serverNode.getNick()
                    + ". No connection by network, storage or database.");
            }
        }
        return dead;
    }

    /**
     * Sorts all stored details by CPU usage, lowest first. Returns the first server that has a
     * ServerInfo and a known node, is alive, and has a web URL. If there is no such server,
     * returns this one.
     */
    private ServerInfo pickLowestLoadServer() {
        List<ServerDetails> all = getServerDetailsDao().loadAll();
        Collections.sort(all, Comparator.comparingLong(ServerDetails::getCpuUsage));
        ServerInfo target;
        for (ServerDetails details : all) {
            target = getServerInfoDao().findByID(details.getID());
            Member node = getController().getNodeManager()
                    .getNode(details.getID());
            if (target == null || node == null) {
                continue;
            }
            if (isMemberDead(node, target.getLastUpTime())) {
                continue;
            }
            if (StringUtils.isBlank(target.getWebUrl())) {
                // SKIP if no web url available
                continue;
            }

            if (isFiner()) {
                logFiner("Chosen server by lowest load: " + target.getName() + ": " + details.toString());
            }
            return target;

        }

        // No one found! Localhost then
        return getLocalServerInfo();
    }

    /**
     * The list is sorted by free space, smallest first. The loop keeps an eligible server only if
     * it has strictly more free space than the best so far, so on a tie the first in that order
     * wins. Eligibility is as in pickLowestLoadServer. If none qualify, this server is returned.
     */
    private ServerInfo pickMostFreeSpaceServer() {
        List<ServerDetails> all = getServerDetailsDao().loadAll();
        Collections.sort(all, Comparator.comparingLong(ServerDetails::getSpaceFreeBytes));

        ServerDetails best = null;
        ServerInfo target = getLocalServerInfo();
        for (ServerDetails details : all) {
            ServerInfo candidate = getServerInfoDao().findByID(details.getID());
            Member node = getController().getNodeManager()
                    .getNode(details.getID());
            if (candidate == null || node == null) {
                continue;
            }
            if (isMemberDead(node, candidate.getLastUpTime())) {
                continue;
            }
            if (StringUtils.isBlank(candidate.getWebUrl())) {
                // SKIP if no web url available
                continue;
            }

            if (best == null) {
                best = details;
                target = candidate;
            }

            // The most free space wins.
            if (details.getSpaceFreeBytes() > best.getSpaceFreeBytes()) {
                best = details;
                target = candidate;
            }

        }

        return target;
    }

    /**
     * Alive servers ordered by free space, most first. Unlike the pick methods this does not
     * require a web URL, and it may return an empty list.
     */
    public List<ServerInfo> getServersByFreeSpace() {
        List<ServerDetails> all = getServerDetailsDao().loadAll();
        Collections.sort(all, Comparator.comparingLong(ServerDetails::getSpaceFreeBytes));
        Collections.reverse(all);

        List<ServerInfo> candidates = new ArrayList<>(all.size());
        for (ServerDetails details : all) {
            ServerInfo candidate = getServerInfoDao().findByID(details.getID());
            Member node = getController().getNodeManager()
                    .getNode(details.getID());
            if (candidate == null || node == null) {
                continue;
            }
            if (isMemberDead(node, candidate.getLastUpTime())) {
                continue;
            }
            candidates.add(candidate);
        }
        return candidates;
    }

    /**
     * Draws up to ten indexes at random, with replacement, so the same server may be drawn more
     * than once. Returns the first drawn server that is not dead, or this server after ten misses.
     */
    private ServerInfo pickRandomServer() {
        List<ServerInfo> targets = getServers();
        int maxAttempts = 10;
        int attempts = 0;
        while (true) {
            // The index is drawn before the attempt counter is checked, so the eleventh draw is
            // never used.
            int i = (int) (Math.random() * targets.size());
            if (++attempts > maxAttempts) {
                break;
            }
            ServerInfo target = targets.get(i);
            if (isServerDead(target)) {
                continue;
            }
            return target;
        }
        return getLocalServerInfo();
    }

    /**
     * Scans the linked servers in list order and keeps the alive one with the fewest accounts; the
     * strict comparison lets the earliest server win a tie. Counts come through the 610 ms cache.
     * With no alive server, this server is returned.
     */
    public ServerInfo pickFewestAccountsServer() {
        ServerInfo target = null;
        int fewestAccountsCount = Integer.MAX_VALUE;

        for (ServerInfo candidate : getServers()) {
            if (isServerDead(candidate)) {
                continue;
            }
            int candidateAccountCount = getAccountCount(candidate);
            if (candidateAccountCount < fewestAccountsCount) {
                target = candidate;
                fewestAccountsCount = candidateAccountCount;
            }
        }
        if (target == null) {
            target = getLocalServerInfo();
        }
        if (isFine()) {
            logFine("Choosen server by fewest accounts: "
                    + target.getName());
        }
        return target;
    }

    /**
     * Same scan as pickFewestAccountsServer but by folder count. The result, including the
     * fallback to this server, is cached for the TTL, so calls within 610 ms return the same
     * server.
     */
    private ServerInfo pickFewestFoldersServer() {
        ServerInfo target = null;
        target = fewestFoldersCache.getValidEntry(true);
        if (target != null) {
            return target;
        }

        int fewestFoldersCount = Integer.MAX_VALUE;
        for (ServerInfo candidate : getServers()) {
            if (isServerDead(candidate)) {
                continue;
            }
            int candidateFolderCount = getFolderCount(candidate);
            if (candidateFolderCount < fewestFoldersCount) {
                target = candidate;
                fewestFoldersCount = candidateFolderCount;
            }
        }
        if (target == null) {
            target = getLocalServerInfo();
        }
        if (isFine()) {
            logFine("Choosen server by fewest folders: "
                    + target.getName());
        }
        fewestFoldersCache.put(true, target);
        return target;
    }

    private DAOProvider getDaoProvider() {
        return daoProvider;
    }

    private ServerDetailsDao getServerDetailsDao() {
        return daoProvider.getServerDetailsDao();
    }

    private ServerInfoDAO getServerInfoDao() {
        return daoProvider.getServerDAO();
    }

    private AccountStore getAccountDao() {
        return daoProvider.getAccountDAO();
    }

    private FolderSettingsDao getFolderSettingsDao() {
        return daoProvider.getFolderSettingsDao();
    }

    /**
     * Reads through accountCountCache; a miss asks the account DAO and caches the result.
     */
    private int getAccountCount(ServerInfo server) {
        Integer cachedCount = accountCountCache.getValidEntry(server);
        if (cachedCount != null) {
            return cachedCount;
        }
        int result = getAccountDao().countByServer(server);
        accountCountCache.put(server, result);
        return result;
    }

    /**
     * A null server counts as zero folders, so switchServer can log accounts that have no server
     * yet. This server's own server folder is never counted.
     */
    private int getFolderCount(ServerInfo server) {
        if (server == null) {
            return 0;
        }
        Integer cachedCount = folderCountCache.getValidEntry(server);
        if (cachedCount != null) {
            return cachedCount;
        }
        int result = getFolderSettingsDao().countOnServerExcept(
                server, ServerContext.getInstance(getController()).getServerFolder().getId());
        folderCountCache.put(server, result);
        return result;
    }

    /**
     * The linked server list, reloaded at most once per cache TTL; callers share the cached list.
     */
    public List<ServerInfo> getServers() {
        //noinspection ConstantConditions
        List<ServerInfo> servers = serversCache.getValidEntry(true);
        if (servers == null) {
            // The servers of the cluster: federated services (no node) host no accounts here.
            servers = getServerInfoDao().getLinkedServers();
            serversCache.put(true, servers);
        }
        return servers;
    }

    /**
     * True only for a node flagged as a server whose info matches one of the linked servers'
     * nodes.
     */
    public boolean isClusterMember(Member node) {
        Reject.ifNull(node, "candidate");
        if (!node.isServer()) {
            return false;
        }
        for (ServerInfo serverInfo : getServers()) {
            if (node.getInfo().equals(serverInfo.getNode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true for the nodes of the servers of this cluster (this one among them), false for
     *         federated services
     */
    public boolean isLocalServer(Member node) {
        return node.isMySelf() || isClusterMember(node);
    }

    /**
     * True when no linked server is alive, or when the first alive one in list order is this
     * server.
     */
    public boolean isSelfOnlyAlive() {
        ServerInfo aliveServer = findAliveServer();
        return aliveServer == null
                || aliveServer.equals(getLocalServerInfo());
    }

    /**
     * Returns the first linked server that counts as alive, in list order, or null if there is
     * none.
     */
    public ServerInfo findAliveServer() {
        for (ServerInfo server : getServers()) {
            if (isServerAlive(server)) {
                return server;
            }
        }
        return null;
    }

    /**
     * Looked up by this node's id on every call; it is not cached here.
     */
    private ServerInfo getLocalServerInfo() {
        return getDaoProvider().getServerDAO().findByID(getMySelf().getId());
    }

    /**
     * Refreshes this server's stored details, or new ones if none exist, with current CPU, memory
     * and disk figures, and then touches them. The caller is responsible for storing the result.
     */
    public ServerDetails collectServerDetails() {
        ServerInfo localServerInfo = getLocalServerInfo();
        ServerDetails serverDetails = getServerDetailsDao().findByID(localServerInfo.getId());
        if (serverDetails == null) {
            serverDetails = new ServerDetails(localServerInfo.getId(), localServerInfo.getName());
        }
        serverDetails.setName(localServerInfo.getName());

        // Update cpu
        double cpuF = cpuCollector.getValue();
        // The collector value is scaled by 100 and divided by the processor count with integer
        // division; for example 1.5 on 4 processors gives 150 / 4 = 37.
        serverDetails.setCpuUsageSmooth((int) (cpuF * 100) / Runtime.getRuntime().availableProcessors());

        // Update memory
        long memUsageBytes = (Runtime.getRuntime().totalMemory() -
                Runtime.getRuntime().freeMemory());
        serverDetails.setMemoryUsageBytes(memUsageBytes);
        // Used heap as a percentage of the maximum heap; for example 512 MiB used of 2048 MiB
        // gives 25.
        serverDetails.setMemoryUsageSmooth((int) (memUsageBytes * 100 / Runtime.getRuntime().maxMemory()));

        // Update disk space
        serverDetails.setSpaceUsageBytes(0);
        serverDetails.setSpaceFreeBytes(0);
        try {
            StoragePath primaryPath = new StoragePath(
                    getController().getFolderRepository()
                            .getFoldersBasedirString(), null);
            if (primaryPath.isConnected()) {
                serverDetails.setSpaceUsageBytes(primaryPath.getUsedSpace());
                serverDetails.setSpaceFreeBytes(primaryPath.getFreeSpace());
            } else {
                logWarning(primaryPath + ": Primary storage path is not connected. Exists? " + Files.exists(primaryPath.getPathObject())
                        + ", writable? " + Files.isWritable(primaryPath.getPathObject())
                        + ", directory? " + Files.isDirectory(primaryPath.getPathObject()));
            }

            // Every other stored storage path is added to the totals, even when the primary path
            // is not connected. A path equal to the primary one is skipped so it is not counted
            // twice.
            for (StoragePath secondaryPath
                    : getDaoProvider().getStoragePathDAO().findAll()) {
                if (secondaryPath.getPath().equals(primaryPath.getPath())) {
                    continue;
                }
                serverDetails.setSpaceUsageBytes(
                        serverDetails.getSpaceUsageBytes()
                                + secondaryPath.getUsedSpace());
                serverDetails.setSpaceFreeBytes(serverDetails.getSpaceFreeBytes()
                        + secondaryPath.getFreeSpace());
            }

            long totalSpace = serverDetails.getSpaceFreeBytes() +
                    serverDetails.getSpaceUsageBytes();
            // Usage percentage of the combined space; for example 30 GB used and 70 GB free gives
            // 30. With no space at all it is set to 100.
            if (totalSpace != 0) {
                serverDetails.setSpaceUsageSmooth((int) (serverDetails.getSpaceUsageBytes() * 100 / totalSpace));
            } else {
                // No space avail
                serverDetails.setSpaceUsage(100);
            }
        } catch (Throwable ex) {
            logWarning("Unable to calculate storage path usage: " + ex, ex);
        }
        serverDetails.touch();
        return serverDetails;
    }

    /**
     * Sends the message only to connected nodes flagged as servers; sending is asynchronous, so
     * this method does not wait for delivery.
     */
    private void broadcastEvacuation(ClusterEvacuateServer evacuationMessage) {
        for (Member node : getController().getNodeManager()
                .getNodesAsCollection()) {
            if (!node.isConnected()) {
                continue;
            }
            if (!node.isServer()) {
                continue;
            }
            if (isFine()) {
                logFine("Broadcasting evacuate server message to " + node.getNick()
                    + ": " + evacuationMessage);
            }
            node.sendMessagesAsynchron(evacuationMessage);
        }
    }

    /**
     * Records every evacuation message it receives, keyed by target server, so this server does
     * not start its own evacuation of that target. While the message still reports itself alive,
     * it decreases the message's TTL and forwards it to connected servers.
     */
    private class EvacuationListener implements MessageListener {

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        @Override
        public void handleMessage(Member sender, Message message) {
            if (!(message instanceof ClusterEvacuateServer)) {
                return;
            }
            ClusterEvacuateServer evacuationMessage =
                    (ClusterEvacuateServer) message;
            if (isFine()) {
                logFine("Received: " + evacuationMessage);
            }
            // Recorded before the liveness check, so even a message that is not forwarded still
            // blocks a local evacuation.
            pendingEvacuations.put(evacuationMessage.getTarget(), evacuationMessage);
            if (!evacuationMessage.isAlive()) {
                return;
            }
            evacuationMessage.decreaseTTL();
            broadcastEvacuation(evacuationMessage);
        }
    }

    /**
     * Reads the linked servers and, in a real cluster, refreshes this server's own info. For each
     * non-federated server it sets the server flag. Any other server that is not connected gets
     * its node info updated and is marked for immediate connect. If it also requires evacuation,
     * it is evacuated right here on this task's thread.
     */
    private class ServerCheckTask extends TimerTask {
        @Override
        public void run() {
            if (Feature.CLUSTER_NODES_CONNECT.isDisabled()) {
                return;
            }

            Collection<ServerInfo> servers = getServers();
            if (isFine()) {
                logFine("Found " + servers.size() + " servers in cluster.");
            }

            // Only update when actually running in a cluster.
            if (servers.size() > 1) {
                ServerContext.getInstance(getController()).updateLocalServerInfo();
            }

            // Connect to each of the servers in the server list
            // that is not connected yet.

            final Collection<ServerInfo> reviewedServers = new HashSet<>();
            // A duplicate entry is only logged; it is still processed again.
            for (ServerInfo serverInfo : servers) {
                if (reviewedServers.contains(serverInfo)) {
                    logWarning("Found duplicate server: " + serverInfo);
                }

                reviewedServers.add(serverInfo);

                if (serverInfo.isFederatedService()) {
                    logWarning(
                            "??? ClusterNodeConnector: Why federation service: "
                                    + serverInfo);
                    continue;
                }
                Member server = serverInfo.getNode().getNode(getController(), true);
                server.setServer(true);

                if (!server.isMySelf() && !server.isConnected()) {
                    server.updateInfo(serverInfo.getNode(), true);
                    server.markForImmediateConnect();

                    if (requiresEvacuation(serverInfo)) {
                        evacuateServer(serverInfo);
                    }
                }
            }
        }
    }

    /**
     * Stores fresh details for this server on each run, but only in multi-server mode.
     */
    private class StatusUpdateTask extends TimerTask {
        @Override
        public void run() {
            if (!isMultiServer()) {
                return;
            }
            ServerDetails serverDetails = collectServerDetails();
            getServerDetailsDao().store(serverDetails);
        }
    }
}
