/*
 * Keeps one context per controller, created lazily, and on start builds the server components in
 * dependency order. The stored server info comes first because the storage path and the mounters
 * use it, followed by the managers, the server folder, the cluster balancer with its repeating
 * connector, the mounter and the service registry. Getters read volatile fields without locking
 * and return null until start has set them, while the life-cycle methods are synchronized and
 * guarded by the started flag. Stop cancels both schedules and removes the instance from the map,
 * so a later getInstance yields a fresh, unstarted context. The LDAP and server-folder helpers
 * read and write the controller's config directly.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.activity.ActivityManager;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.ActivityService;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.DeviceService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.GroupService;
import de.prinonor.powerfolder.clientserver.OrganizationService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.account.AccountNotifier;
import de.prinonor.powerfolder.server.account.AccountNotifierImpl;
import de.prinonor.powerfolder.server.account.AccountServiceImpl;
import de.prinonor.powerfolder.server.account.ActivityServiceImpl;
import de.prinonor.powerfolder.server.account.ServerDeviceService;
import de.prinonor.powerfolder.server.account.ServerFolderService;
import de.prinonor.powerfolder.server.account.ServerGroupService;
import de.prinonor.powerfolder.server.account.ServerOrganizationService;
import de.prinonor.powerfolder.server.account.ServerSecurityService;
import de.prinonor.powerfolder.server.analysis.AlfrescoConnection;
import de.prinonor.powerfolder.server.analysis.AlfrescoSiteMigrator;
import de.prinonor.powerfolder.server.archive.ArchiveManager;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.migration.MigrationEmailSender;
import de.prinonor.powerfolder.server.migration.MigrationEngine;
import de.prinonor.powerfolder.server.web.api.cmis.AnalysisReportHelper;
import de.prinonor.powerfolder.server.web.core.WebServer;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;

/**
 * The server-side components of a running server, one instance per
 * {@link Controller}: the service registry, the folder mounter, the cluster
 * manager, the archive manager, the activity manager, the info of this server,
 * the server folder and the LDAP configurations. It connects to the other
 * servers of the cluster through their {@code /rpc} entry
 * ({@link RpcServlet}, which the web interface serves).
 * <p>
 * Obtained with {@link #getInstance(Controller)}. The program's start calls
 * {@link #start()} after the database is open and the folder repository is set
 * on the controller, and {@link #stop()} before the database is closed. Before
 * the start the components are null.
 */
public class ServerContext extends PFComponent {

    /**
     * Keyed by controller; computeIfAbsent makes creation atomic, so concurrent first calls for
     * one controller share a single instance.
     */
    private static final Map<Controller, ServerContext> INSTANCES = new ConcurrentHashMap<>();

    /** Name of the server folder. */
    private static final String SERVER_FOLDER_NAME = "Server maintenance";
    /** Directory of the server folder in the data folder. */
    private static final String SERVER_FOLDER_DIR = "maintenance";
    /** How often the servers marked for connection are connected. */
    private static final long CLUSTER_CONNECT_PERIOD_MILLIS = 10 * 1000L;

    /**
     * The component fields are volatile because getters read them without the lock, while start,
     * stop and resetServices write them under it.
     */
    private volatile ServerInfo localServerInfo;
    private volatile RemoteServiceRegistry serviceRegistry;
    private volatile ServerBalancer clusterManager;
    private volatile FolderAccountListener folderMounter;
    private volatile ArchiveManager archiveManager;
    private volatile ActivityManager activityManager;
    private volatile AccountBaseDirResolver accountBaseDirResolver;
    private volatile Folder serverFolder;
    private volatile ScheduledFuture<?> clusterConnector;
    /**
     * Not volatile: the two migration fields are only touched inside synchronized methods (the
     * lazy getters, start through startMigration, and stop).
     */
    private MigrationEngine migrationEngine;
    private MigrationEmailSender migrationEmailSender;
    private volatile ScheduledFuture<?> migrationScheduler;
    /**
     * Set true only as the last step of start and false as the first step of stop. A start that
     * throws midway therefore leaves it false, and a later start runs every step again.
     */
    private volatile boolean started;

    private ServerContext(Controller controller) {
        super(controller);
    }

    /**
     * @return the server context of the controller; created (not started) on
     *         the first call.
     */
    public static ServerContext getInstance(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        // Repeated calls return the same context until stop removes it from the map; the
        // constructor starts nothing.
        return INSTANCES.computeIfAbsent(controller, ServerContext::new);
    }

    // Life cycle *************************************************************

    /**
     * Creates and starts the components, in this order: the info of this
     * server in the database, the archive and activity managers, the server
     * folder, the cluster manager, the folder mounter (with dynamic mounting)
     * or the takeover of unmounted folders, the service registry with the
     * services, and the notifier of account changes.
     */
    public synchronized void start() {
        // Second and later calls do nothing until stop resets the flag.
        if (started) {
            return;
        }
        // The server folder, the storage path and the mounters all use the folder repository, so
        // it must be set before start.
        Reject.ifNull(getController().getFolderRepository(), "No folder repository");
        DAOProvider daoProvider = DAOProvider.getInstance(getController());

        // Must run before ensureStoragePath, which stores the path against localServerInfo.
        localServerInfo = ensureLocalServerInfo(daoProvider);
        ensureStoragePath(daoProvider);
        archiveManager = new ArchiveManager(getController());
        activityManager = new ActivityManager(getController());
        accountBaseDirResolver = new AccountBaseDirResolver(getController());
        serverFolder = mountServerFolder(daoProvider);

        clusterManager = new ServerBalancer(getController(), daoProvider);
        clusterManager.activate();
        // Connects the marked servers every 10 seconds, with the first run after one period; stop
        // cancels it through this future.
        clusterConnector = getController().scheduleAndRepeat(
            new ClusterConnector(getController(), clusterManager), CLUSTER_CONNECT_PERIOD_MILLIS,
            CLUSTER_CONNECT_PERIOD_MILLIS);

        // The choice is read once here, so switching the setting needs a new start. applyConfig
        // only tunes a FolderMounter that already exists.
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            folderMounter = new FolderMounter(getController(), localServerInfo, daoProvider,
                clusterManager);
        } else {
            folderMounter = new FolderTakeover(getController(), localServerInfo, daoProvider,
                clusterManager);
        }
        folderMounter.start();

        serviceRegistry = startServices();

        daoProvider.getAccountDAO().addListener(new AccountStateNotifier(getController()));
        archiveManager.warmUpSizeCache();
        // Schedules the nightly job and keeps its future so stop can cancel it.
        startMigration();
        started = true;
        // With a balancer listing 3 servers this logs "3 servers in the cluster"; with one or none
        // it logs "single server".
        logInfo("Started server " + localServerInfo.getName() + " (" + localServerInfo.getId()
            + "), " + (clusterManager.getServers().size() > 1
                ? clusterManager.getServers().size() + " servers in the cluster"
                : "single server"));
    }

    /** @return a started registry with new instances of the services. */
    private RemoteServiceRegistry startServices() {
        // Each call builds new service instances, which is what resetServices relies on; the
        // registry is started only after all of them are registered.
        RemoteServiceRegistry registry = new RemoteServiceRegistry(getController());
        registry.register(new AccountServiceImpl(getController()), AccountService.class);
        registry.register(new ServerSecurityService(getController()), SecurityService.class);
        registry.register(new ServerFolderService(getController()), FolderService.class);
        registry.register(new ClusterServiceImpl(getController()), ClusterService.class);
        registry.register(new AccountNotifierImpl(getController()), AccountNotifier.class);
        registry.register(new ServerDeviceService(getController()), DeviceService.class);
        registry.register(new ActivityServiceImpl(getController()), ActivityService.class);
        registry.register(new ServerGroupService(getController()), GroupService.class);
        registry.register(new ServerOrganizationService(getController()),
            OrganizationService.class);
        registry.start();
        return registry;
    }

    /**
     * Lets the running components take over changed settings: the keep time
     * of dynamically mounted folders
     * ({@link ConfigurationServerEntry#FOLDERS_MOUNT_KEEP_SECONDS}) and the
     * connection of the client to a source server (reconnected, unless it is
     * logged in and may stay connected: the source refuses a new connection of
     * this node while it holds the old one). Other settings are read when
     * used; those marked as needing a restart take effect after it.
     */
    public synchronized void applyConfig() {
        if (!started) {
            return;
        }
        // The keep time applies only to a FolderMounter; with a FolderTakeover the setting is
        // ignored here.
        if (folderMounter instanceof FolderMounter) {
            Integer seconds = ConfigurationServerEntry.FOLDERS_MOUNT_KEEP_SECONDS
                .getValueInt(getController());
            // A missing or non-positive value keeps the current keep time. Otherwise 600 seconds
            // becomes 600 * 1000L = 600000 ms, computed in long so large values cannot overflow
            // int.
            if (seconds != null && seconds > 0) {
                ((FolderMounter) folderMounter).keepMountedMillis = seconds * 1000L;
            }
        }
        ServerClient client = getController().getOSClient();
        // Restarts the client in every case except when it is logged in and SERVER_CONNECT is on.
        // A logged-out client, or one with SERVER_CONNECT off, is stopped and started again.
        if (client != null && !(client.isLoggedIn()
            && ConfigurationEntry.SERVER_CONNECT.getValueBoolean(getController())))
        {
            client.stop();
            client.start();
        }
        logFine("Applied the settings to the running components");
    }

    /**
     * Stores the info of this server anew, so the servers of the cluster see
     * it up right after its settings changed.
     */
    public void refresh() {
        // Not synchronized: it reads the volatile flag and may run alongside start or stop. Before
        // start it stores nothing.
        if (started) {
            updateLocalServerInfo();
        }
    }

    /**
     * Replaces the services of the registry with new instances, so they start
     * over with the current settings and without what they cached.
     */
    public synchronized void resetServices() {
        if (!started) {
            return;
        }
        // The new registry is started before the old one is stopped, so getServiceRegistry never
        // returns null during the swap; for a moment both run side by side.
        RemoteServiceRegistry old = serviceRegistry;
        serviceRegistry = startServices();
        if (old != null) {
            old.stop();
        }
        logInfo("Services reset");
    }

    /** Stops the service registry and the cluster manager. */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        // Cleared first, so a second stop or a concurrent refresh sees the context as stopped.
        started = false;
        if (serviceRegistry != null) {
            serviceRegistry.stop();
        }
        if (clusterConnector != null) {
            getController().removeScheduled(clusterConnector);
        }
        if (clusterManager != null) {
            clusterManager.deactivate();
        }
        if (migrationScheduler != null) {
            getController().removeScheduled(migrationScheduler);
        }
        if (migrationEngine != null) {
            migrationEngine.shutdown();
        }
        // The two-argument remove drops the entry only if it still maps to this instance; the next
        // getInstance then creates a new, unstarted context.
        INSTANCES.remove(getController(), this);
    }

    /**
     * Marks the sites a restart left unfinished (if the Alfresco connection is configured) and
     * schedules the nightly analysis, purge and migration at
     * {@link ConfigurationServerEntry#CMIS_SCHEDULED_JOBS_HOUR}; each night it runs only if
     * {@link ConfigurationServerEntry#CMIS_SCHEDULED_ANALYSIS_ENABLED} is set then.
     */
    private void startMigration() {
        // Creating the engine here also fixes the instance that later getMigrationEngine calls
        // return.
        if (new AlfrescoConnection(getController()).isConfigured()) {
            getMigrationEngine().reportUnfinishedAfterRestart();
        }
        Integer hour = ConfigurationServerEntry.CMIS_SCHEDULED_JOBS_HOUR.getValueInt(getController());
        LocalDateTime now = LocalDateTime.now();
        // A missing hour falls back to 2, and floorMod maps out-of-range hours into 0..23, e.g. 25
        // becomes 1 and -1 becomes 23.
        LocalDateTime next = now.toLocalDate().atTime(hour != null ? Math.floorMod(hour, 24) : 2, 0);
        // If the hour is now or already past today, the first run moves to tomorrow. At 14:30 with
        // hour 2, next is 02:00 tomorrow and the delay is 11.5 hours, 41400000 ms.
        if (!next.isAfter(now)) {
            next = next.plusDays(1);
        }
        // Repeats every 24 hours. The hour is fixed here, so a changed hour setting only takes
        // effect after the next start.
        migrationScheduler = getController().scheduleAndRepeat(this::runScheduledAnalysis,
            Duration.between(now, next).toMillis(), Duration.ofDays(1).toMillis());
    }

    private void runScheduledAnalysis() {
        AlfrescoConnection connection = new AlfrescoConnection(getController());
        // Both checks run on every night's run, so enabling or disabling the analysis takes effect
        // the next night without a restart.
        if (!ConfigurationServerEntry.CMIS_SCHEDULED_ANALYSIS_ENABLED.getValueBoolean(getController())
            || !connection.isConfigured())
        {
            return;
        }
        // startAnalysis returns false while another analysis is running; that night's run is
        // skipped and not retried until the next period.
        if (!AnalysisReportHelper.startAnalysis(getController(), false)) {
            logWarning("Scheduled analysis not started, another analysis is running");
            return;
        }
        new AlfrescoSiteMigrator(getController(), connection)
            .runScheduledAnalysis(getMigrationEngine());
    }

    // Components *************************************************************

    /**
     * @return the engine of the Alfresco site migration, created on the first call.
     */
    public synchronized MigrationEngine getMigrationEngine() {
        // Lazy and synchronized, so the scheduled task and all callers share one engine, even one
        // created before start.
        if (migrationEngine == null) {
            migrationEngine = new MigrationEngine(getController(),
                new AlfrescoConnection(getController()));
        }
        return migrationEngine;
    }

    /**
     * @return the sender of the set-password mails to migrated accounts, created (and its batch
     *         timer started) on the first call.
     */
    public synchronized MigrationEmailSender getMigrationEmailSender() {
        // Created once under the lock; all callers then reuse the same sender.
        if (migrationEmailSender == null) {
            migrationEmailSender = new MigrationEmailSender(getController());
        }
        return migrationEmailSender;
    }

    /**
     * @return the registry of the services this server offers, null before
     *         the start.
     */
    public RemoteServiceRegistry getServiceRegistry() {
        return serviceRegistry;
    }

    /**
     * @return the component that mounts folders on demand: the
     *         {@link FolderMounter} with dynamic mounting, else the
     *         {@link FolderTakeover}. Null before the start.
     */
    public FolderAccountListener getFolderMounter() {
        return folderMounter;
    }

    /** @return the manager of the servers of the cluster, null before the start. */
    public ServerBalancer getClusterManager() {
        return clusterManager;
    }

    /** @return the manager of archived folders, null before the start. */
    public ArchiveManager getArchiveManager() {
        return archiveManager;
    }

    /** @return the manager of the activity stream, null before the start. */
    public ActivityManager getActivityManager() {
        return activityManager;
    }

    /** @return the resolver of the base directories of accounts, null before the start. */
    public AccountBaseDirResolver getAccountBaseDirResolver() {
        return accountBaseDirResolver;
    }

    /** @return the web interface of this server, null if it is not started. */
    public WebServer getWebServer() {
        // Not cached in this context; each call asks WebServer for the controller's instance.
        return WebServer.getInstance(getController());
    }

    /**
     * @return the info of this server as stored in the database. Before the
     *         start it is looked up (not created).
     */
    public ServerInfo getLocalServerInfo() {
        // Reads the volatile field once into a local, so the null check and the return see the
        // same value.
        ServerInfo info = localServerInfo;
        if (info == null) {
            // Before start this queries the database on every call, and returns null if this
            // server was never stored.
            info = DAOProvider.getInstance(getController()).getServerDAO().findByID(
                getController().getMySelf().getId());
        }
        return info;
    }

    /**
     * Stores the info of this server with the current time as last up time,
     * so the other servers of the cluster see it alive.
     */
    public void updateLocalServerInfo() {
        ServerInfo info = getLocalServerInfo();
        if (info == null) {
            return;
        }
        // After start this is the cached object, so getLocalServerInfo shows the new time right
        // away, before and after the store.
        info.setLastUpTime(new Date());
        DAOProvider.getInstance(getController()).getServerDAO().store(info);
    }

    /**
     * @return true if this server does the work that only one server of the
     *         cluster may do: the alive server with the lowest id. A single
     *         server always does.
     */
    public boolean isCoordinator() {
        // Copied to a local so the lambdas below use one balancer even if stop runs meanwhile.
        ServerBalancer balancer = clusterManager;
        ServerInfo me = getLocalServerInfo();
        if (balancer == null || me == null) {
            // Before start, or with no stored info, this server treats itself as coordinator.
            return true;
        }
        // Federated entries never count, and this server counts even if isServerAlive would say
        // no. With ids A (this), B and C the minimum is A, so the result is true. If this server
        // is C and A and B are alive, A wins and the result is false; if A is not alive, B wins.
        // An empty list falls back to this server.
        ServerInfo coordinator = balancer.getServers().stream()
            .filter(s -> !s.isFederatedService())
            .filter(s -> s.equals(me) || balancer.isServerAlive(s))
            .min(Comparator.comparing(ServerInfo::getId))
            .orElse(me);
        return coordinator.equals(me);
    }

    // The server folder ******************************************************

    /**
     * @return the server's own folder: server configuration, license keys,
     *         messages shown at login, support packages and reports. Its id is
     *         {@link ConfigurationServerEntry#MAINTENANCE_FOLDER_ID}. Null
     *         before the start.
     */
    public Folder getServerFolder() {
        return serverFolder;
    }

    /** @return true if the folder is the server folder. */
    public boolean isServerFolder(Folder folder) {
        // Uses equals, so a null folder, or any call before start while serverFolder is null,
        // gives false.
        return folder != null && folder.equals(serverFolder);
    }

    private Folder mountServerFolder(DAOProvider daoProvider) {
        // A blank id is replaced by a generated one and saved to the config at once, so every
        // later start reuses the same id.
        String id = ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.getValue(getController());
        if (StringUtils.isBlank(id)) {
            id = IdGenerator.makeId();
            ConfigurationServerEntry.MAINTENANCE_FOLDER_ID.setValue(getController(), id);
            getController().saveConfig();
        }
        FolderInfo info = daoProvider.getFolderInfoDAO().findByID(id);
        // An unknown id gets a new top-level folder info under that id, stored in the database for
        // later starts.
        if (info == null) {
            info = FolderInfoFactory.newTopFolder(id, SERVER_FOLDER_NAME);
            daoProvider.getFolderInfoDAO().storeIfMissing(info);
        }
        FolderRepository repository = getController().getFolderRepository();
        Folder folder = repository.getFolder(info);
        // An already mounted folder is returned as is; only otherwise is it created in the
        // maintenance directory of the misc files location.
        if (folder != null) {
            return folder;
        }
        Path dir = Controller.getMiscFilesLocation().resolve(SERVER_FOLDER_DIR);
        return repository.createFolder(info, new FolderSettings(dir,
            SyncProfile.getDefault(getController()), null, -1, true, null, 0));
    }

    // LDAP *******************************************************************

    /** @return the LDAP configurations of the server config, by their index. */
    public List<LDAPConfiguration> getLdapConfigurations() {
        return LDAPConfiguration.readAll(getController().getConfig());
    }

    /** @return the LDAP configuration with the index, null if there is none. */
    public LDAPConfiguration getLDAPConfiguration(int index) {
        // Rereads all configurations from the config on each call and returns the first one whose
        // index matches.
        for (LDAPConfiguration configuration : getLdapConfigurations()) {
            if (configuration.getIndex() == index) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * Replaces the LDAP configurations of the server config by the given ones
     * and writes the config.
     */
    public void saveLdapConfigurations(JSONArray configurations) {
        Reject.ifNull(configurations, "Configurations are null");
        // writeAll replaces what the config holds and saveConfig then persists it, so the two
        // steps must stay in this order.
        LDAPConfiguration.writeAll(getController().getConfig(), configurations);
        getController().saveConfig();
    }

    // Internal ***************************************************************

    /** @return the info of this server, stored in the database if it was not. */
    private ServerInfo ensureLocalServerInfo(DAOProvider daoProvider) {
        Member mySelf = getController().getMySelf();
        // Keyed by this node's id, so a restart finds the stored info instead of creating another
        // entry.
        ServerInfo info = daoProvider.getServerDAO().findByID(mySelf.getId());
        if (info == null) {
            // A new entry takes the node info and a web URL from WebUrls. An existing entry is
            // returned unchanged, so its stored URL is not updated here.
            info = new ServerInfo(mySelf.getInfo(), WebUrls.buildUrl(getController(), ""));
            daoProvider.getServerDAO().store(info);
            logInfo("Stored info of this server: " + info);
        }
        return info;
    }

    /**
     * Records the base directory of new folders as storage path of this server, so the archives
     * and the recycle bin in it are found like those of the other storage paths.
     */
    private void ensureStoragePath(DAOProvider daoProvider) {
        // The base dir string is the key: a changed base dir stores a second path, and the old one
        // is not removed here.
        String baseDir = getController().getFolderRepository().getFoldersBasedirString();
        if (daoProvider.getStoragePathDAO().findByID(baseDir) == null) {
            daoProvider.getStoragePathDAO().store(new StoragePath(baseDir, localServerInfo));
            logInfo("Stored storage path " + baseDir);
        }
    }

    @Override
    public String toString() {
        // Appends " (not started)" while the flag is false.
        return "ServerContext of " + getController() + (started ? "" : " (not started)");
    }
}
