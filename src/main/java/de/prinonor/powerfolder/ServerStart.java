/*
 * Entry point and lifecycle of the server process: main builds a Controller from the config file,
 * starts everything and then polls the controller until it is shutting down. start() wires each
 * service into the controller before starting the next one, because later services look up earlier
 * ones through the controller. stop() undoes this in reverse and is guarded by a flag, since both
 * the shutdown hook and the restart path call it. A requested restart runs main again from the
 * top.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.server.accounts.ServerSecurityManager;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.FolderSettingsUpdater;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.share.ShareServer;
import de.prinonor.powerfolder.server.web.core.WebServer;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The start of the server: reads the config file named on the command line, opens the database,
 * makes sure the admin account exists, starts the folders, the cluster context with its services,
 * the security services and the schedulers, then the web interface. Stops on SIGTERM.
 */
public final class ServerStart {

    private static final Logger LOG = Logger.getLogger(ServerStart.class.getName());

    /**
     * One hour in milliseconds, 3,600,000; it is both the purge period and the unit of
     * LOGIN_HISTORY_KEEP_HOURS.
     */
    private static final long HOUR_MILLIS = 60 * 60 * 1000L;

    private final Controller controller;
    private ServerSecurityManager securityManager;
    private FolderSettingsUpdater folderSettingsUpdater;
    private WebServer webServer;
    private ShareServer shareServer;
    /**
     * Set by the first stop() so that later calls return at once; both methods are synchronized on
     * this instance.
     */
    private boolean stopped;

    public ServerStart(Path configFile) throws Exception {
        controller = new Controller(configFile);
    }

    /**
     * @param args
     *            the config file (a properties file); default server.properties
     */
    public static void main(String[] args) throws Exception {
        Path configFile = Paths.get(args.length > 0 ? args[0] : "server.properties");
        ServerStart start = new ServerStart(configFile);
        // The hook also runs when System.exit(1) below ends a failed start, so stop() must cope
        // with fields still null.
        Runtime.getRuntime().addShutdownHook(new Thread(start::stop, "shutdown"));
        try {
            start.start();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Unable to start the server: " + e, e);
            System.exit(1);
        }
        // A restart asked for in the admin preferences (Controller.shutdownAndRequestRestart)
        // stops this server and starts it again from the config file.
        while (!start.getController().isShuttingDown()) {
            // Polls once a second; the loop only ends when the controller reports it is shutting
            // down.
            Thread.sleep(1000);
        }
        if (start.getController().isRestartRequested()) {
            start.stop();
            LOG.info("Restarting the server");
            // Recursion builds a new ServerStart with a new Controller and registers another
            // shutdown hook. The old instance's hook then finds stopped already set and does
            // nothing.
            main(args);
        }
    }

    public Controller getController() {
        return controller;
    }

    /**
     * Starts the server, in this order: database, folders, the cluster context with its services,
     * security manager (admin account), the client of a source server, the folder settings
     * updater, the account checks, the plugins, the web interface.
     */
    public synchronized void start() throws Exception {
        // The log directory is set first, so that everything logged during the rest of the start
        // goes there.
        LoggingManager.setDebugDir(Controller.getMiscFilesLocation().resolve("logs"));
        Profiling.ENABLED = ConfigurationEntry.PROFILING_ENABLED.getValueBoolean(controller);
        AmplitudeTracker.getInstance().configure(controller);

        DAOProvider daoProvider = DAOProvider.getInstance(controller);
        // The database comes first because the folder repository, the context, the security
        // manager and the listeners below all read through DAOs.
        daoProvider.initialize();

        FolderRepository folderRepository = new FolderRepository(controller);
        controller.setFolderRepository(folderRepository);
        folderRepository.start();
        // The context stores this server's info, which the security manager reads.
        ServerContext serverContext = ServerContext.getInstance(controller);
        serverContext.start();
        securityManager = new ServerSecurityManager(controller, serverContext);
        controller.setSecurityManager(securityManager);
        // Security settings are applied before the client, the updater and the services start, so
        // these start under those settings.
        securityManager.applySecuritySettings();
        ServerClient serverClient = new ServerClient(controller);
        controller.setOSClient(serverClient);
        serverClient.start();
        // The listener is added before the updater starts, so account changes made from here on
        // are already seen.
        daoProvider.getAccountDAO().addListener(
            new FolderSettingsUpdater.AccountOrgIdUpdater(controller, daoProvider));
        folderSettingsUpdater = new FolderSettingsUpdater(controller);
        folderSettingsUpdater.start();
        securityManager.startServices();
        // The login history is kept for LOGIN_HISTORY_KEEP_HOURS.
        controller.scheduleAndRepeat(this::purgeLoginHistory, HOUR_MILLIS);
        // The controller is started only after the security manager, the client and the updater
        // are registered with it.
        controller.start();

        // The mail templates an admin may edit, and the includes every template parses, are
        // copied into the data folder once; edited copies are kept.
        Path mailTemplates = Controller.getMiscFilesLocation()
            .resolve(EmailTemplate.customTemplateDir);
        EmailTemplate.installIncludes(mailTemplates);
        EmailTemplate.installCustomizable(mailTemplates);

        webServer = new WebServer(controller);
        webServer.start();
        // The folders over SMB, if enabled.
        shareServer = new ShareServer(controller);
        shareServer.start();
        // The web URL of this server is known once the connectors are bound.
        serverContext.updateLocalServerInfo();
        LOG.info("Server started, web interface on port " + webServer.getPort());
    }

    /**
     * Deletes the login history older than LOGIN_HISTORY_KEEP_HOURS. Without that setting no
     * history is recorded and nothing is deleted.
     */
    private void purgeLoginHistory() {
        Integer keepHours = ConfigurationServerEntry.LOGIN_HISTORY_KEEP_HOURS
            .getValueInt(controller);
        // A missing, zero or negative setting means keep everything, and returns before any
        // database access.
        if (keepHours == null || keepHours <= 0) {
            return;
        }
        // Integer times long is computed in long, so large values do not overflow int; with 24
        // hours the cutoff is now minus 86,400,000 ms.
        DAOProvider.getInstance(controller).getLoginHistoryStore().purgeOlderThan(
            new Date(System.currentTimeMillis() - keepHours * HOUR_MILLIS));
    }

    /**
     * Stops the server in the reverse order of the start. Safe to call more than once.
     */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        LOG.info("Stopping the server");
        // Each field is null if start() failed before reaching it, so every stop is guarded.
        if (shareServer != null) {
            shareServer.stop();
        }
        if (webServer != null) {
            webServer.stop();
        }
        if (securityManager != null) {
            securityManager.stopServices();
        }
        if (controller.getOSClient() != null) {
            controller.getOSClient().stop();
        }
        if (folderSettingsUpdater != null) {
            folderSettingsUpdater.detach();
        }
        ServerContext.getInstance(controller).stop();
        if (controller.getFolderRepository() != null) {
            controller.getFolderRepository().shutdown();
        }
        // The DAO provider is shut down last, because the components stopped above may still write
        // to the database while they stop.
        controller.shutdown();
        DAOProvider.getInstance(controller).shutdown();
    }
}
