/*
 * Sets up and runs the server's Hibernate database access. initialize merges the bundled XML
 * template into the server config when needed, normalizes the URL, picks the database type and
 * dialect, adjusts the c3p0 and driver keys, optionally starts an H2 TCP server, then builds one
 * SessionFactory and schedules two watchdogs. Callers get a thread-bound transactional session
 * from getTransactionalSession and must end it with commit or rollback. A per-thread depth and a
 * rollback-only flag let nested calls share one transaction that only the outermost end commits or
 * rolls back. A static map of stack dumps keyed by session hash tracks open transactions for the
 * watchdog, and runInIsolatedScope sets the caller's session aside so that work runs in its own
 * transaction. The remaining methods log Hibernate statistics, shut everything down and export the
 * schema.
 */
package de.prinonor.powerfolder.server.dao;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.DataSources;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.activity.domain.ActivityItem;
import de.prinonor.powerfolder.activity.domain.FileActivity;
import de.prinonor.powerfolder.activity.domain.InvitationActivity;
import de.prinonor.powerfolder.activity.domain.PermissionActivity;
import de.prinonor.powerfolder.clientserver.Notification;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.LoginHistory;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.domain.SchemaVersion;
import de.prinonor.powerfolder.domain.Session;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.domain.TransferLogEntry;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.CustomFields;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.OAuthCredentials;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.migration2.H2Migrator;
import de.prinonor.powerfolder.util.Debug;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Level;

import javax.sql.DataSource;

import org.h2.tools.Server;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.context.ThreadLocalSessionContext;
import org.hibernate.stat.CollectionStatistics;
import org.hibernate.stat.EntityStatistics;
import org.hibernate.stat.QueryStatistics;
import org.hibernate.stat.SecondLevelCacheStatistics;
import org.hibernate.stat.Statistics;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.jetbrains.annotations.NotNull;

/**
 * Provides Hibernate access on system domain objects.
 */
public class HibernateManager extends PFComponent {

    public static final int DEFAULT_TIMEOUT_MS = 2000;

    /**
     * Markers in the bundled template that writeConfigFromTemplate replaces with config values.
     * The checks form an else-if chain, so only the first marker found on a line is replaced, and
     * each marker needs a line of its own.
     */
    public static final String URL_PLACEHOLDER = "$URL$";
    private static final String USERNAME_PLACEHOLDER = "$USERNAME$";
    private static final String PASSWORD_PLACEHOLDER = "$PASSWORD$";
    private static final String SHOW_SQL_PLACEHOLDER = "$SHOW_SQL$";
    private static final String CONNECTIONS_MAX_PLACEHOLDER = "$CONNECTIONS_MAX$";
    /**
     * Hibernate and c3p0 property keys that are read and rewritten in the merged server config
     * before it is handed to the Configuration.
     */
    private static final String URL_KEY = "hibernate.connection.url";
    private static final String C3P0_MAX_SIZE_KEY = "hibernate.c3p0.max_size";
    private static final String DRIVER_CLASS_KEY = "hibernate.connection.driver_class";
    private static final String C3P0_TIMEOUT_KEY = "hibernate.c3p0.timeout";
    private static final String C3P0_MAX_IDLE_TIME_KEY = "hibernate.c3p0.maxIdleTime";
    private static final String USERNAME_KEY = "hibernate.connection.username";
    private static final String DIALECT_KEY = "hibernate.dialect";

    /**
     * Every constructor path passes each listed class to addAnnotatedClass, in this order, before
     * it builds its SessionFactory. A new annotated persistent class has to be added here to be
     * mapped.
     */
    private static final Class<?>[] ANNOTATED_CLASSES = {
        SchemaVersion.class,
        Account.class,
        MemberInfo.class,
        ServerInfo.class,
        StoragePath.class,
        OnlineStorageSubscription.class,
        Date.class,
        InetSocketAddress.class,
        FolderInfo.class,
        Permission.class,
        Notification.class,
        FolderSettings.class,
        Session.class,
        Referral.class,
        TransferLogEntry.class,
        Group.class,
        Organization.class,
        FileLink.class,
        OnlyOfficeSession.class,
        Token.class,
        Invitation.class,
        OAuthCredentials.class,
        FileActivity.class,
        PermissionActivity.class,
        InvitationActivity.class,
        ActivityItem.class,
        CustomFields.class,
        LoginHistory.class};


    // Master configuration on server.
    private Configuration configuration;
    /**
     * Built once per instance. After shutdown closes it, getTransactionalSession throws instead of
     * handing out sessions.
     */
    private SessionFactory sessionFactory;

    /**
     * Set from the connection URL during initialize, and also while the template is filled. The
     * Path and Configuration constructors leave it null, so isMsSql, isPostgres, isMySql and isH2
     * all return false there. detectDatabaseVersion stores the server version on it.
     */
    private DatabaseType databaseType;


    /**
     * Registered sessions. Each open session needs to have an associcated stack
     * dump!
     */
    private final static Map<Integer, StackDump> sessionStackDumps = Util
        .createConcurrentHashMap();

    // Handle nested commit/rollback calls: 1-based depth of the innermost open
    // call, and a rollback-only flag that propagates an inner rollback to the
    // enclosing scopes so the outermost commit never persists work whose
    // transaction was already rolled back somewhere below.
    private static ThreadLocal<Integer> sessionDepth = ThreadLocal
        .withInitial(() -> 0);
    /**
     * Set only by a rollback below the outermost scope, and read by the outermost commit. Every
     * path that ends a session clears it, and runInIsolatedScope saves and restores it around its
     * work.
     */
    private static ThreadLocal<Boolean> rollbackOnly = ThreadLocal
        .withInitial(() -> Boolean.FALSE);

    /**
     * Non-null only when a positive H2 server port is configured; shutdown stops it as its last
     * step.
     */
    private Server h2Server;

    /**
     * Only stores the controller. initialize must run before any session is requested, because the
     * session factory is built there.
     */
    public HibernateManager(Controller controller) {
        super(controller);
    }

    /**
     * Initialize the hibernate manager and opens the connection
     */
    public synchronized void initialize() throws IOException, SQLException {
        // Runs under this object's lock and fixes the order of setup: config migration and the URL
        // and dialect decisions come first, then the optional H2 server, then the c3p0 and driver
        // keys, and only then the session factory, because buildSessionFactory reads the fully
        // prepared properties.
        DaoContext.controller = getController();
        Properties c = getController().getConfig();

        // Wait up to 30 seconds when establishing database connections
        DriverManager.setLoginTimeout(30);

        String connectionUrlKey = "hibernate.connection.url";
        // The URL key decides the branch. If it is present, the server config already carries
        // Hibernate settings; if it is absent, they are migrated from the bundled template.
        if (c.stringPropertyNames().contains(connectionUrlKey)) {
            logFine("No need to migrate hibernate config");
            // Without a session context class the config counts as incomplete. The template is
            // then parsed into a scratch Properties object and merged, and every key the config
            // already has is kept.
            if (!c.stringPropertyNames().contains("hibernate.current_session_context_class")) {
                // A fresh config that names only the connection takes the template's other settings
                Properties template = new Properties();
                migrateLegacyConfig(template);
                // putIfAbsent lets config values win. Example: if both the config and the template
                // set the URL, the config URL is kept, while template keys missing from the config
                // are added.
                template.forEach(c::putIfAbsent);
            }
            // Normalize the configured connection URL
            c.setProperty(connectionUrlKey, H2Migrator.prepareUrl(c.getProperty(connectionUrlKey)));
            // Replaces any type set while the template was filled, because the config URL is the
            // one actually used.
            databaseType = DatabaseType.fromUrl(c.getProperty(connectionUrlKey));
            // A type with its own dialect class overrides whatever dialect the config names.
            // Otherwise the configured dialect is kept, and if there is none, setup only logs the
            // problem and carries on.
            if (databaseType.getDialectClass() != null) {
                c.setProperty("hibernate.dialect", databaseType.getDialectName());
            } else if (!c.stringPropertyNames().contains("hibernate.dialect")) {
                logSevere("No 'hibernate.dialect' in config for database specified");
            }
        } else {
            // With no URL in the config, the bundled template, filled from the database config
            // entries, becomes the config's Hibernate section.
            logInfo("Migrating from separate hibernate config file to server config");
            // Migrate from the bundled hibernate config template
            migrateLegacyConfig(c);
        }


        int hibernateServerPort = ConfigurationServerEntry.HIBERNATE_SERVER_PORT.getValueInt(getController());
        // A port of zero or below leaves the H2 TCP server off. Otherwise the configured database
        // is migrated first, then the server starts on that port with the misc-files folder as its
        // base directory; -tcpAllowOthers makes it accept connections from other hosts.
        if (hibernateServerPort > 0) {
            logInfo("Starting H2 Server Service on port " + hibernateServerPort);
            H2Migrator.migrateRemote(c.getProperty("hibernate.connection.url"), Controller.getMiscFilesLocation());
            h2Server = Server.createTcpServer(
                    "-tcp",
                    "-tcpAllowOthers",
                    "-tcpPort",
                    String.valueOf(hibernateServerPort),
                    "-baseDir",
                    Controller.getMiscFilesLocation().toString()
            ).start();
        }

        // Hibernate connection pool size follows the configured maximum
        // connections, but only if that config entry was explicitly set.
        syncConnectionPoolSize(c);

        // Drop a stale 'maxIdleTime' once 'timeout' is configured.
        removeLegacyIdleTimeout(c);

        // Detect the JDBC driver class for the connection URL if not configured.
        detectDriverClass(c);

        logFine("Building hibernate configuration");

        configuration = new Configuration();
        addAnnotatedClasses(configuration);

        logFine("Building session factory");
        // setProperties hands the whole prepared server config to Hibernate, so the pool, driver
        // and dialect keys adjusted above take effect here.
        sessionFactory = configuration.setProperties(c).buildSessionFactory();

        // Logs the effective URL, username, database type and pool size; the password is not
        // included.
        logInfo("Database URL '%s' username '%s' (is a %s), connection pool: %s",
            c.getProperty("hibernate.connection.url"),
            c.getProperty("hibernate.connection.username"),
            databaseType,
            c.getProperty("hibernate.c3p0.max_size"));

        // Statistics collection follows the config flag. Each statistics method below returns
        // early when collection is off.
        sessionFactory
            .getStatistics()
            .setStatisticsEnabled(
                ConfigurationServerEntry.HIBERNATE_LOG_STATISTICS
                    .getValueBoolean(getController()));

        // Session Watchdog
        getController().scheduleAndRepeat(this::checkOpenSessions, 60000L);
        // Statistics Watchdog
        getController().scheduleAndRepeat(this::logStatisticsPeriodically, 3600000L);


        // Need to detect the database version
        org.hibernate.Session s = getTransactionalSession();
        // The first transactional session lets detectDatabaseVersion read the server version over
        // its JDBC connection. The commit in finally runs at depth 1, so this transaction is
        // really committed and the session closed.
        try {
            s.doWork(this::detectDatabaseVersion);
        } finally {
            commit(s);
        }
    }



    /**
     * Maps the server config entry for the maximum connections onto the
     * hibernate c3p0 pool key (hibernate.c3p0.max_size). Only an explicitly
     * configured value is copied over.
     */
    private void syncConnectionPoolSize(Properties c) {
        // Example: a connections-max entry of " 20 " with hibernate.c3p0.max_size at 15 gives
        // max_size "20" and a config save. A blank or missing entry, or one that equals the pool
        // size after trimming, changes nothing and saves nothing.
        String sourceKey = ConfigurationServerEntry.HIBERNATE_CONNECTIONS_MAX
                .getConfigKey();
        String connections = c.getProperty(sourceKey);
        if (StringUtils.isBlank(connections)) {
            // Not configured -> leave the pool size in place.
            return;
        }
        String currentPoolSize = c.getProperty(C3P0_MAX_SIZE_KEY);
        if (connections.trim().equals(currentPoolSize)) {
            return;
        }
        logInfo("%s: changed from %s to %s by %s",
            C3P0_MAX_SIZE_KEY, currentPoolSize, connections.trim(), sourceKey);
        c.setProperty(C3P0_MAX_SIZE_KEY, connections.trim());
        getController().saveConfig();
    }

    /**
     * If driver already set return. Otherwise detect the driver for the
     * hibernate.connection.url
     */
    private void detectDriverClass(Properties c) {
        // An explicitly configured driver class always wins, and detection runs only for a
        // non-blank URL. Detection runs after databaseType is set, because the log line below uses
        // it.
        if (c.containsKey(DRIVER_CLASS_KEY)) {
            // Driver class already configured.
            return;
        }
        String connectionUrl = c.getProperty(URL_KEY);
        if (StringUtils.isBlank(connectionUrl)) {
            return;
        }

        // Ask the DriverManager which registered driver accepts the URL.
        try {
            // DriverManager.getDriver returns a registered driver that accepts the URL and throws
            // SQLException when none does. That case is only logged, and the driver key stays
            // unset.
            String driverClassName = DriverManager.getDriver(connectionUrl).getClass().getName();
            c.setProperty(DRIVER_CLASS_KEY, driverClassName);
            // Just for information
            logFine(DRIVER_CLASS_KEY + ": " + driverClassName + ", the driver registered for " + databaseType);
        } catch (SQLException e) {
            logFine("No JDBC driver registered for the configured URL, leaving " + DRIVER_CLASS_KEY + " unset: " + e.getMessage());
        }
    }

    /**
     * Removes 'maxIdleTime' if 'timeout' is present as well, so 'timeout'
     * decides the idle timeout of the pool.
     */
    private void removeLegacyIdleTimeout(Properties c) {
        // Acts only when both keys exist. Example: timeout=300 with maxIdleTime=600 keeps
        // timeout=300, drops maxIdleTime and saves the config. If only one of the two is present,
        // nothing changes.
        if (!c.containsKey(C3P0_MAX_IDLE_TIME_KEY)
                || !c.containsKey(C3P0_TIMEOUT_KEY)) {
            return;
        }
        logInfo("%s: removed, %s=%s decides the idle timeout",
                C3P0_MAX_IDLE_TIME_KEY, C3P0_TIMEOUT_KEY,
                c.getProperty(C3P0_TIMEOUT_KEY));
        c.remove(C3P0_MAX_IDLE_TIME_KEY);
        getController().saveConfig();
    }

    /**
     * Reads config/hibernate.cfg.xml through the context class loader. If the resource is found,
     * it is filled into a temporary file, Hibernate parses that file, and the parsed properties
     * are merged into c. If it is missing, c is left unchanged and only a warning is logged.
     */
    private void migrateLegacyConfig(Properties c) throws IOException {
        InputStream templateIn = Thread
            .currentThread()
            .getContextClassLoader()
            .getResourceAsStream("config/hibernate.cfg.xml");
        if (templateIn != null) {
            logFine("Preparing configuration file");
            Path configFile = writeTemplateToTempFile(templateIn);

            logFine("Building hibernate configuration");
            applyLegacyConfigFile(c, configFile);
        } else {
            logWarning("Could not load hibernate config file from bundle, not migrating to new config entries");
        }
    }

    private void applyLegacyConfigFile(@NotNull Properties c,
                                       @NotNull Path configFile) {
        // Starting from an empty property set means c receives only the values parsed from the
        // file, not defaults the Configuration began with.
        Configuration configuration = new Configuration();
        configuration.setProperties(new Properties());
        configuration.configure(configFile.toFile());
        c.putAll(configuration.getProperties());
        // Once their values sit in the Hibernate keys, the separate database entries are removed
        // from c and the config is saved. A failed delete of the temporary file is ignored, so the
        // file may stay in the temp folder.
        ConfigurationServerEntry.DATABASE_URL.removeValue(c);
        ConfigurationServerEntry.HIBERNATE_DIALECT.removeValue(c);
        ConfigurationServerEntry.HIBERNATE_USERNAME.removeValue(c);
        ConfigurationServerEntry.HIBERNATE_PASSWORD.removeValue(c);
        ConfigurationServerEntry.HIBERNATE_SHOW_SQL.removeValue(c);
        getController().saveConfig();
        try {
            Files.deleteIfExists(configFile);
        } catch (IOException e) {
            // IGNORE left over file
        }
    }

    @NotNull
    private Path writeTemplateToTempFile(@NotNull InputStream templateIn)
        throws IOException {
        // createTempFile gives a unique name in the system temp directory; applyLegacyConfigFile
        // deletes the file after parsing it.
        Path hibernateConfigXml = Files.createTempFile("hibernate.cfg", ".xml");
        logFine("Write hibernate config file form template to file at " + hibernateConfigXml);
        writeConfigFromTemplate(templateIn, hibernateConfigXml);
        return hibernateConfigXml;
    }

    private void writeConfigFromTemplate(@NotNull InputStream templateIn,
                                         @NotNull Path configFile)
        throws IOException {

        // Both reading and writing use UTF-8. The URL and username are fetched once before the
        // loop. The URL is normalized only when its placeholder line is reached, so the template
        // gets the same form the config branch produces.
        try (BufferedWriter writer = Files.newBufferedWriter(configFile, Charset.forName("UTF-8"));
             BufferedReader reader = new BufferedReader(new InputStreamReader(templateIn,
                 Charset.forName("UTF-8")))
        ) {
            String url = ConfigurationServerEntry.DATABASE_URL.getValue(getController());
            String username = ConfigurationServerEntry.HIBERNATE_USERNAME.getValue(getController());

            String line;
            // readLine strips line endings and write adds none, so output lines are joined
            // together; the dialect element brings its own leading newline.
            while ((line = reader.readLine()) != null) {
                if (line.contains(URL_PLACEHOLDER)) {
                    url = H2Migrator.prepareUrl(url);
                    // Values are XML-escaped because the filled file is parsed as XML; the
                    // show-SQL and connection-count values are inserted without escaping.
                    line = line.replace(URL_PLACEHOLDER, escapeXml(url));

                    // Setting databaseType here is what lets writeDialectProperty choose the
                    // dialect. The dialect element is written just before the URL line itself.
                    databaseType = DatabaseType.fromUrl(url);
                    writeDialectProperty(writer);
                } else if (line.contains(USERNAME_PLACEHOLDER)) {
                    line = line.replace(USERNAME_PLACEHOLDER, escapeXml(username));
                } else if (line.contains(PASSWORD_PLACEHOLDER)) {
                    line = line.replace(PASSWORD_PLACEHOLDER,
                            escapeXml(ConfigurationServerEntry.HIBERNATE_PASSWORD
                            .getValue(getController())));
                } else if (line.contains(SHOW_SQL_PLACEHOLDER)) {
                    line = line.replace(SHOW_SQL_PLACEHOLDER,
                        ConfigurationServerEntry.HIBERNATE_SHOW_SQL
                            .getValue(getController()));
                } else if (line.contains(CONNECTIONS_MAX_PLACEHOLDER)) {
                    line = line.replace(CONNECTIONS_MAX_PLACEHOLDER,
                        ConfigurationServerEntry.HIBERNATE_CONNECTIONS_MAX
                            .getValue(getController()));
                }
                writer.write(line);
            }
        }
    }

    /**
     * Ampersands are replaced first so that the entities added by the later replacements are not
     * escaped a second time. Example: a<b&c becomes a&lt;b&amp;c. A null value is returned as
     * null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;")
            .replace("'", "&apos;");
    }

    /**
     * Writes nothing for a type without a dialect class, which leaves any dialect setting in the
     * template in force.
     */
    private void writeDialectProperty(@NotNull BufferedWriter writer) throws IOException {
        // Only write an explicit dialect if the database type defines one
        if (databaseType.getDialectClass() != null) {
            writer.write(String.format("\n<property name=\"hibernate.dialect\">%s</property>", databaseType.getDialectName()));
        }
    }


    /**
     * Called through Session.doWork with the JDBC connection of the first session. It stores the
     * product version reported by the driver metadata on databaseType.
     */
    private void detectDatabaseVersion(Connection connection) throws SQLException {
        String databaseProductVersion = connection.getMetaData()
            .getDatabaseProductVersion();
        logFine("Database is a " + databaseType.name() + " v"
            + databaseProductVersion);
        // Store the detected version
        databaseType.setVersion(databaseProductVersion);
    }

    /**
     * Close the hibernate manager.
     */
    public synchronized void shutdown() {
        // Logs the statistics summary if statistics are enabled, closes the factory, destroys the
        // c3p0 pooled data sources, and stops the H2 server last. Errors while closing are only
        // logged, so the remaining steps still run.
        logInfo("Shutting down");

        if (sessionFactory != null) {
            if (sessionFactory.getStatistics().isStatisticsEnabled()) {
                sessionFactory.getStatistics().logSummary();
            }
            try {
                sessionFactory.close();
            } catch (Exception e) {
                logWarning("Unable to close database. " + e);
                logFiner(e);
            }

            // The registry returns every pooled data source c3p0 has registered in the process,
            // not only this factory's, and each of them is destroyed.
            for (Object obj : C3P0Registry.getPooledDataSources()) {
                try {
                    DataSources.destroy((DataSource) obj);
                } catch (SQLException e) {
                    logWarning("Unable to close database connections: " + e);
                }
            }
        }

        if (h2Server != null) {
            h2Server.stop();
        }
    }

    /**
     * Constructs a HibernateManager based on an explizit configuration file.
     *
     * @param configLocation
     *            the location to obtain the configuration from.
     */
    public HibernateManager(Path configLocation) {
        // Builds a ready factory straight from an XML file: classes are added before configure,
        // then the URL is normalized and the factory built. This path sets up no controller
        // config, H2 server, watchdog, statistics flag or database type.
        configuration = new Configuration();
        addAnnotatedClasses(configuration);
        configuration.configure(configLocation.toFile());
        normalizeUrl(configuration);
        sessionFactory = configuration.buildSessionFactory();
    }

    /**
     * Constructs a HibernateManager based on an explizit configuration.
     *
     * @param configuration
     */
    public HibernateManager(Configuration configuration) {
        // Works like the Path constructor but takes a prepared Configuration, which is kept and
        // extended in place, so exportSchema later uses it.
        this.configuration = configuration;
        addAnnotatedClasses(this.configuration);
        normalizeUrl(this.configuration);
        sessionFactory = this.configuration.buildSessionFactory();
    }

    /**
     * Normalizes the configured connection URL, if any.
     */
    private static void normalizeUrl(Configuration cfg) {
        // A blank or missing URL is left as it is.
        String url = cfg.getProperty("hibernate.connection.url");
        if (StringUtils.isNotBlank(url)) {
            cfg.setProperty("hibernate.connection.url",
                    H2Migrator.prepareUrl(url));
        }
    }

    /**
     * Returns the opened transactional session (contextual). Should be called
     * in a <code>try-catch-finally</code> block and the finally part should
     * contain <code>commit()</code> or <code>rollback()</code>.
     *
     * @return the current transactional session
     */
    public org.hibernate.Session getTransactionalSession() {
        // Return a session only when the session factory is still open.
        if (sessionFactory.isClosed()) {
            throw new HibernateException("Database session factory closed already");
        }
        // getCurrentSession returns the session bound to this thread. If that session has been
        // closed, a new one is opened and bound, so all scopes on a thread share one session until
        // the outermost commit or rollback closes it.
        org.hibernate.Session session = sessionFactory.getCurrentSession();
        if (!session.isOpen()) {
            session = sessionFactory.openSession();
            ThreadLocalSessionContext.bind(session);
        }

        // Setup transaction.
        Transaction t = null;
        try {
            t = session.getTransaction();
            // Only the scope that begins the transaction registers the session with the watchdog;
            // nested calls find the transaction active and only deepen. Example: the outer call
            // begins it and depth becomes 1, then an inner call reuses it and depth becomes 2.
            if (!t.isActive()) {
                t = session.beginTransaction();
                // Register for the session watchdog
                registerSession(session);
            }

            // One deeper: inner calls reuse this transaction and must not
            // commit/close until the outermost scope is done.
            sessionDepth.set(sessionDepth.get() + 1);
        } catch (HibernateException e) {
            // On failure the depth is reset to 0 rather than restored, the transaction is rolled
            // back if it was started, and the session is closed before the exception is rethrown.
            sessionDepth.set(0);
            logSevere("Unable to start database transaction - closing session. "
                + e);
            logOpenSessions(Level.FINE);
            if (isFine()) {
                logFine(Debug.dumpCurrentStacktraces(false));
                logFine(e);
            }
            if (t != null && t.isActive()) {
                t.rollback();
            }
            session.close();
            throw e;
        }

        return session;
    }

    /**
     * These checks compare against the type detected in initialize, and all four return false when
     * it was never set.
     */
    public boolean isMsSql() {
        return databaseType == DatabaseType.MS_SQL;
    }
    public boolean isPostgres() {
        return databaseType == DatabaseType.POSTGRESQL;
    }
    public boolean isMySql() {
        return databaseType == DatabaseType.MYSQL;
    }
    public boolean isH2() {
        return databaseType == DatabaseType.H2;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    /**
     * Keyed by the session hash code. A second registration for the same key keeps the first dump,
     * whose creation time the watchdog reports as the session's start.
     */
    private void registerSession(org.hibernate.Session session) {
        synchronized (sessionStackDumps) {
            // Keep the first stack dump of a session
            if (sessionStackDumps.containsKey(session.hashCode())) {
                return;
            }

            sessionStackDumps.put(session.hashCode(), new StackDump());
        }
    }

    /**
     * Removes the dump of a session that ends normally. A session with no entry is reported as
     * closed without being opened, along with the remaining entries. The dump attached to that
     * report is the one remaining dump when exactly one is left, and otherwise a fresh dump of
     * this call. The report goes out at WARNING above 50 entries and at FINE otherwise.
     */
    private void unregisterSession(org.hibernate.Session session) {
        synchronized (sessionStackDumps) {
            if (sessionStackDumps.remove(session.hashCode()) == null) {
                StackDump dump = new StackDump();

                // If only one session remains registered, log its stack dump
                if (sessionStackDumps.size() == 1) {
                    dump = sessionStackDumps.values().iterator().next();
                }

                if (sessionStackDumps.size() > 50) {
                    logWarning("Closed non-opened session: " + session.hashCode() + " remaining:" + sessionStackDumps, dump);
                } else {
                    logFine("Closed non-opened session: " + session.hashCode() + " remaining:" + sessionStackDumps, dump);
                }
            }
        }
    }

    /**
     * Periodic watchdog. Checks for too much opened connections.
     */
    private void checkOpenSessions() {
        // Runs every 60 seconds. Up to 50 open sessions are logged at FINER, 51 to 500 at FINE,
        // and more than 500 at WARNING together with a dump of all thread stacks. Example: 120
        // registered sessions are logged at FINE with no thread dump.
        if (sessionStackDumps.isEmpty()) {
            return;
        }
        Level level = sessionStackDumps.size() > 50 ? Level.FINE : Level.FINER;
        if (sessionStackDumps.size() > 500) {
            level = Level.WARNING;
        }
        logOpenSessions(level);
        if (sessionStackDumps.size() > 500) {
            // Dump if really alot of open connections
            logWarning(Debug.dumpCurrentStacktraces(false));
        }
    }

    /**
     * Does nothing unless the level is enabled. Each entry shows its hash, its start time and its
     * age in milliseconds, computed as now minus the dump's creation time, with the dump attached.
     */
    private void logOpenSessions(Level level) {
        if (!isLog(level)) {
            return;
        }
        logIt(level, sessionStackDumps.size() + " open sessions found:", null);
        for (Map.Entry<Integer, StackDump> entry : sessionStackDumps
            .entrySet()) {
            long runningTime = System.currentTimeMillis()
                - entry.getValue().getCreated().getTime();
            logIt(level,
                "Open database session " + entry.getKey().toString()
                    + " started " + entry.getValue().getCreated()
                    + " running for " + runningTime + "ms: ",
                entry.getValue());
        }
    }

    /**
     * Runs every hour but does nothing until statistics are enabled and uptime exceeds 300000 ms.
     * The fixed thresholds are: queries with 10 % of all executions; an average over 250 ms or a
     * maximum over 5000 ms; cache regions under 10 % hits; entities with 40 % of operations;
     * collection roles with 25 % of operations.
     */
    private void logStatisticsPeriodically() {
        // Only do if enabled and after five minutes of uptime
        if (sessionFactory.getStatistics().isStatisticsEnabled()
            && getController().getUptime() > 5 * 60 * 1000L) {
            logStatistics();
            logHotQueries(10.0);
            logSlowQueries(250, 5000);
            logCacheEffectiveness(10.0);
            logEntityHotspots(40.0);
            logCollectionHotspots(25.0);
        }
    }

    /**
     * Reads the accumulated counters from the factory statistics and writes them only when FINE is
     * enabled.
     */
    public void logStatistics() {
        Statistics stats = sessionFactory.getStatistics();
        
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }
        
        if (isFine()) {
            logFine("=== Hibernate Statistics ===");
            logFine("Open sessions: " + stats.getSessionOpenCount());
            logFine("Closed sessions: " + stats.getSessionCloseCount());
            logFine("Flush count: " + stats.getFlushCount());
            logFine("Transactions: " + stats.getTransactionCount());
            logFine("Successful transactions: " + stats.getSuccessfulTransactionCount());
            logFine("Queries executed: " + stats.getQueryExecutionCount());
            logFine("Entities loaded: " + stats.getEntityLoadCount());
            logFine("Entities inserted: " + stats.getEntityInsertCount());
            logFine("Entities updated: " + stats.getEntityUpdateCount());
            logFine("Entities deleted: " + stats.getEntityDeleteCount());
            logFine("Collections fetched: " + stats.getCollectionFetchCount());
            logFine("Collections loaded: " + stats.getCollectionLoadCount());
            logFine("Second level cache hits: " + stats.getSecondLevelCacheHitCount());
            logFine("Second level cache misses: " + stats.getSecondLevelCacheMissCount());
            logFine("Second level cache puts: " + stats.getSecondLevelCachePutCount());
            logFine("============================");
        }
    }
    
    /**
     * Logs the queries whose share of all query executions (in %) is at least
     * the threshold.
     *
     * @param thresholdPercent
     *            Only display query if load is above threshold in percent.
     */
    public void logHotQueries(double thresholdPercent) {
        // Each query's share is taken against the total execution count of all queries. Example:
        // with 1000 executions in total, a query run 150 times has 15.0 % and is logged as a
        // warning at threshold 10.0, while one run 90 times has 9.0 % and is skipped. Queries are
        // sorted by execution count, highest first, and blank query strings are dropped.
        Statistics stats = sessionFactory.getStatistics();
        
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }
        
        long totalQueryExecution = stats.getQueryExecutionCount();
        if (totalQueryExecution == 0) {
            logFine("No queries executed yet.");
            return;
        }
        
        Arrays.stream(stats.getQueries())
                .filter(StringUtils::isNotBlank)
                .map(query -> new AbstractMap.SimpleEntry<>(query, stats.getQueryStatistics(query)))
                .sorted((a, b) -> Long.compare(b.getValue().getExecutionCount(), a.getValue().getExecutionCount()))
                .forEach(entry -> {
                    String query = entry.getKey();
                    QueryStatistics qstats = entry.getValue();
                    long executionCount = qstats.getExecutionCount();
                    double percentage = 100.0 * executionCount / totalQueryExecution;
                    if (percentage >= thresholdPercent) {
                        logWarning(String.format("HotQuery: executions=%d (%.1f%%), avg=%dms, max=%dms, rows=%d, sql=[%s]",
                                executionCount,
                                percentage,
                                qstats.getExecutionAvgTime(),
                                qstats.getExecutionMaxTime(),
                                qstats.getExecutionRowCount(),
                                query));
                    }
                });
    }

    /**
     * Slow = (executionAvgTime > avgThreshold || executionMaxTime > maxThreshold)
     *
     * @param avgThresholdMs
     * @param maxThresholdMs
     */
    public void logSlowQueries(long avgThresholdMs, long maxThresholdMs) {
        // A query counts as slow when it strictly exceeds either limit. With 250 and 5000, an
        // average of 300 ms is logged even if the maximum is 400 ms, while an average of exactly
        // 250 ms with a maximum of 5000 ms is not. Output is ordered by maximum time, longest
        // first.
        Statistics stats = sessionFactory.getStatistics();
        
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }
        
        if (stats.getQueryExecutionCount() == 0) {
            logFine("No queries executed yet.");
            return;
        }
        
        Arrays.stream(stats.getQueries())
                .filter(StringUtils::isNotBlank)
                .map(query -> new AbstractMap.SimpleEntry<>(query, stats.getQueryStatistics(query)))
                .sorted((a, b) -> Long.compare(b.getValue().getExecutionMaxTime(), a.getValue().getExecutionMaxTime()))
                .forEach(entry -> {
                    String query = entry.getKey();
                    QueryStatistics qstats = entry.getValue();
                    long executionAvgTime = qstats.getExecutionAvgTime();
                    long executionMaxTime = qstats.getExecutionMaxTime();
                    if (executionAvgTime > avgThresholdMs || executionMaxTime > maxThresholdMs) {
                        logWarning(String.format("SlowQuery: avg=%dms, max=%dms, executions=%d, rows=%d, sql=[%s]",
                                executionAvgTime,
                                executionMaxTime,
                                qstats.getExecutionCount(),
                                qstats.getExecutionRowCount(),
                                query));
                    }
                });
    }

    /**
     * Explicitly ignores cache regions with less than 1000 fetches as not relevant.
     *
     * @param minThresholdPercent
     */
    public void logCacheEffectiveness(double minThresholdPercent) {
        // Effectiveness is hits divided by hits plus misses, in percent, and 0 when a region had
        // no lookups. Example: 50 hits and 1950 misses make 2000 lookups, enough to count, and
        // give 2.5 %, below 10.0, so a warning is logged. Regions with 999 lookups or fewer are
        // only noted as not relevant, and puts are reported but not part of the ratio.
        Statistics stats = sessionFactory.getStatistics();
        
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }
        
        for (String regionName : stats.getSecondLevelCacheRegionNames()) {
            SecondLevelCacheStatistics cstats = stats.getSecondLevelCacheStatistics(regionName);
            long hits = cstats.getHitCount();
            long misses = cstats.getMissCount();
            long puts = cstats.getPutCount();
            double effectiveness = hits + misses > 0 ? 100.0 * hits / (hits + misses) : 0;
            if (hits + misses < 1_000) {
                logFine("Cache region " + regionName + " not relevant.");
            } else if (effectiveness < minThresholdPercent) {
                logWarning(String.format("IneffectiveCache: region=%s, hits=%d, misses=%d, puts=%d, effectiveness=%.1f%%",
                        regionName, hits, misses, puts, effectiveness));
            } else if (isFine()) { // effective
                logFine(String.format("Cache: region=%s, hits=%d, misses=%d, puts=%d, effectiveness=%.1f%%",
                        regionName, hits, misses, puts, effectiveness));
            }
        }
    }

    /**
     * Logs the entities whose share of all entity operations (loads, inserts,
     * updates and deletes) is at least the threshold.
     *
     * @param thresholdPercent
     *            Only display entity if its share is above threshold in percent.
     */
    public void logEntityHotspots(double thresholdPercent) {
        // An entity's operations are its loads plus inserts, updates and deletes, and its share is
        // taken against that sum across all entities. Example: with 10000 operations in total, an
        // entity with 4500 has 45.0 % and is logged at INFO at threshold 40.0. Nothing is logged
        // when the total is zero.
        Statistics stats = sessionFactory.getStatistics();
        
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }
        
        long totalLoads = Arrays.stream(stats.getEntityNames())
                .map(stats::getEntityStatistics)
                .mapToLong(sta -> sta.getLoadCount() + sta.getInsertCount() + sta.getUpdateCount() + sta.getDeleteCount())
                .sum();
        if (totalLoads == 0) {
            logFine("No entity operations recorded yet.");
            return;
        }
        Arrays.stream(stats.getEntityNames())
                .map(entityName -> new AbstractMap.SimpleEntry<>(entityName, stats.getEntityStatistics(entityName)))
                .map(entry -> {
                    EntityStatistics sta = entry.getValue();
                    long entityLoads = sta.getLoadCount() + sta.getInsertCount() + sta.getUpdateCount() + sta.getDeleteCount();
                    // The Object array carries the statistics, the operation count and the share
                    // through the sort; the indexes 0, 1 and 2 read back below must match this
                    // order.
                    return new AbstractMap.SimpleEntry<>(
                            entry.getKey(),
                            new Object[] {sta, entityLoads, 100d * entityLoads / totalLoads});
                })
                .sorted((a, b) -> Long.compare((long) b.getValue()[1], (long) a.getValue()[1]))
                .forEach(entry -> {
                    String entityName = entry.getKey();
                    EntityStatistics sta = (EntityStatistics) entry.getValue()[0];
                    long entityLoads = (long) entry.getValue()[1];
                    double percentage = (double) entry.getValue()[2];
                    if (percentage >= thresholdPercent) {
                        logInfo(String.format("EntityHotspot: entity=%s, totalOps=%d (%.1f%%), loads=%d, inserts=%d, updates=%d, deletes=%d",
                                entityName,
                                entityLoads,
                                percentage,
                                sta.getLoadCount(),
                                sta.getInsertCount(),
                                sta.getUpdateCount(),
                                sta.getDeleteCount()));
                    }
                });
    }

    /**
     * Logs the collection roles whose share of all collection operations
     * (loads, fetches, updates, removes and recreates) is at least the
     * threshold.
     *
     * @param thresholdPercent
     *            Only display role if its share is above threshold in percent.
     */
    public void logCollectionHotspots(double thresholdPercent) {
        // Works like logEntityHotspots but per collection role, counting loads, fetches, updates,
        // removes and recreates. Example: roles totalling 2000 operations, with one role at 600,
        // give that role 30.0 %, which is logged at threshold 25.0.
        Statistics stats = sessionFactory.getStatistics();
        
        if (!stats.isStatisticsEnabled()) {
            logFine("Hibernate statistics are not enabled.");
            return;
        }
        
        long totalOps = Arrays.stream(stats.getCollectionRoleNames())
                .map(stats::getCollectionStatistics)
                .mapToLong(sta -> sta.getLoadCount() + sta.getFetchCount() + sta.getUpdateCount() + sta.getRemoveCount() + sta.getRecreateCount())
                .sum();
        if (totalOps == 0) {
            logFine("No collection operations recorded yet.");
            return;
        }
        Arrays.stream(stats.getCollectionRoleNames())
                .map(role -> new AbstractMap.SimpleEntry<>(role, stats.getCollectionStatistics(role)))
                .map(entry -> {
                    CollectionStatistics sta = entry.getValue();
                    long roleOps = sta.getLoadCount()
                            + sta.getFetchCount()
                            + sta.getUpdateCount()
                            + sta.getRemoveCount()
                            + sta.getRecreateCount();
                    // Same array layout as in logEntityHotspots: statistics, count, share.
                    return new AbstractMap.SimpleEntry<>(
                            entry.getKey(),
                            new Object[] {sta, roleOps, 100d * roleOps / totalOps});
                })
                .sorted((a, b) -> Long.compare((long) b.getValue()[1], (long) a.getValue()[1]))
                .forEach(entry -> {
                    String role = entry.getKey();
                    CollectionStatistics sta = (CollectionStatistics) entry.getValue()[0];
                    long roleOps = (long) entry.getValue()[1];
                    double percentage = (double) entry.getValue()[2];
                    if (percentage >= thresholdPercent) {
                        logInfo(String.format("CollectionHotspot: role=%s, totalOps=%d (%.1f%%), loads=%d, fetches=%d, updates=%d, removes=%d, recreates=%d",
                                role,
                                roleOps,
                                percentage,
                                sta.getLoadCount(),
                                sta.getFetchCount(),
                                sta.getUpdateCount(),
                                sta.getRemoveCount(),
                                sta.getRecreateCount()));
                    }
                });
    }

    /**
     * Runs the given work in its own, fresh transaction scope. The session
     * bound to the thread and the nesting state are moved aside while the work
     * runs and restored afterwards. A session the work leaves open is rolled
     * back and closed.
     */
    public void runInIsolatedScope(String caller, Runnable work) {
        // Move the enclosing scope aside so the work starts from a clean state.
        org.hibernate.classic.Session savedSession = ThreadLocalSessionContext.unbind(sessionFactory);
        // The caller's session is unbound, and its depth and flag are saved and then reset. A
        // getTransactionalSession inside the work therefore begins a fresh transaction at depth 1,
        // and the work's commit or rollback ends only that transaction. Example: the caller is at
        // depth 2 and the work commits at depth 1; that commit stands even if the caller later
        // rolls back.
        int savedDepth = sessionDepth.get();
        boolean savedRollbackOnly = rollbackOnly.get();
        sessionDepth.set(0);
        rollbackOnly.set(Boolean.FALSE);
        try {
            work.run();
        } finally {
            // Clean up whatever session the work left behind
            org.hibernate.Session now = ThreadLocalSessionContext.unbind(sessionFactory);
            // A session the work left bound and open is rolled back and closed, each step guarded
            // so that one failure does not skip the other. The saved depth and flag are then
            // restored and the caller's session bound again, so the caller resumes where it was.
            if (now != null && now.isOpen()) {
                logWarning(caller + ": Database session left open by its own"
                        + " transaction - rolling back");
                try {
                    now.getTransaction().rollback();
                } catch (RuntimeException e) {
                    logFine(caller + ": Unable to roll the left over"
                            + " transaction back. " + e);
                }
                try {
                    now.close();
                } catch (RuntimeException e) {
                    logFine(caller + ": Unable to close the left over"
                            + " session. " + e);
                }
            }
            sessionDepth.set(savedDepth);
            rollbackOnly.set(savedRollbackOnly);
            if (savedSession != null) {
                ThreadLocalSessionContext.bind(savedSession);
            }
        }
    }


    /**
     * Commits the current data. Closes the session afterwards.
     *
     * @param session
     *            the session
     * @return true is commit was successfully.
     */
    public boolean commit(org.hibernate.Session session) {
        // endSession throws when a commit fails or finds its session already closed, so this
        // returns true or throws and never returns false.
        return endSession(session, true);
    }

    /**
     * Rolls back the current data. Closes the session afterwards, unless an
     * enclosing scope still uses it.
     *
     * @param session
     *            the session
     * @return false if there was no session or the rollback failed.
     */
    public boolean rollback(org.hibernate.Session session) {
        // A null session is reported and returns false without touching the thread's depth or
        // flag.
        if (session == null) {
            logWarning("releaseAndRollback failed. No session",
                    new StackDump());
            return false;
        }
        return endSession(session, false);
    }

    // Shared end-of-session handling. commit == true is commit(), false is
    // rollback(). Returns false if the commit or rollback failed.
    private boolean endSession(org.hibernate.Session session, boolean commit) {
        // A session that is no longer open was ended by a scope below, so the thread state is
        // reset and the session unregistered and unbound. A rollback accepts this and returns
        // true; a commit throws, because its work was lost with the session.
        if (!session.isOpen()) {
            // The session was already closed by some scope below.
            boolean innerRollback = rollbackOnly.get();
            sessionDepth.set(0);
            rollbackOnly.set(Boolean.FALSE);
            unregisterSession(session);
            ThreadLocalSessionContext.unbind(sessionFactory);
            if (commit) {
                logWarning("Session was already closed while committing -" +
                    " the work of this scope is rolled back with it" +
                    (innerRollback ? " (an inner call rolled back)" : ""),
                    new StackDump());
                throw new RuntimeException(
                    "Database commit failed. See logs for more information.");
            }
            return true;
        }

        boolean shouldCommit = true;
        Exception commitException = null;

        Transaction t = session.getTransaction();

        // Only the outermost commit, at depth 1, touches the transaction. A commit at a deeper
        // level does nothing here and only steps the depth down further below.
        if (commit) {
            // Only commit and close session on most outer call.
            if (sessionDepth.get() == 1) {
                try {
                    // An inner rollback has marked this transaction, so the outermost commit
                    // rolls back instead. shouldCommit then turns false, and commit throws below
                    // even though no database error occurred. Example: outer open (1), inner open
                    // (2), inner rollback (1), outer commit rolls back and throws.
                    if (rollbackOnly.get()) {
                        // An inner call rolled back: roll this one back too
                        // instead of committing.
                        logWarning(
                                "Not committing: an inner call rolled this"
                                        + " transaction back",
                                new StackDump());
                        t.rollback();
                        shouldCommit = false;
                        commitException = new IllegalStateException(
                                "Transaction was marked rollback-only"
                                        + " by an inner call");
                    } else {
                        t.commit();
                    }
                } catch (Exception e) {
                    // Deadlocks and stale-state errors are logged at FINE and anything else at
                    // WARNING; in both cases the exception is thrown to the caller below.
                    if (Util.isMySQLDeadlock(e) || Util.isStaleStateException(e)) {
                        logFine("Problem while committing to database. " + e + " " + e.getCause());
                    } else {
                        logWarning("Problem while committing to database. " + e + " " + e.getCause());
                    }
                    logOpenSessions(Level.FINE);
                    shouldCommit = false;
                    commitException = e;
                } finally {
                    // Thread state is cleared and the session unregistered and unbound before the
                    // close, so the next getTransactionalSession on this thread starts clean even
                    // if close fails.
                    sessionDepth.set(0);
                    rollbackOnly.set(Boolean.FALSE);
                    unregisterSession(session);
                    ThreadLocalSessionContext.unbind(sessionFactory);
                    try {
                        if (session.isOpen()) {
                            session.close();
                        }
                    } catch (Exception e) {
                        logWarning("Problem while closing session. " + e, e);
                    }
                }
            }
        } else {
            // A rollback below the outermost scope only marks the thread rollback-only and steps
            // one level up. The transaction and session stay open for the enclosing scopes. This
            // returns early, so the decrement further down is never reached for it. Example: depth
            // 2, rollback sets the flag and depth becomes 1.
            if (sessionDepth.get() > 1) {
                // A rollback deep inside: only mark the transaction, keep the
                // session open for the enclosing scopes.
                rollbackOnly.set(Boolean.TRUE);
                sessionDepth.set(sessionDepth.get() - 1);
                logFine("Inner rollback at depth " + (sessionDepth.get() + 1)
                        + " - marked rollback-only, session stays open for the"
                        + " enclosing scope");
                return true;
            }
            // The outermost rollback rolls the transaction back. Even if that fails, the finally
            // block resets the state, unregisters and closes the session, and the method then
            // returns false.
            try {
                t.rollback();
            } catch (Exception e) {
                logWarning("Problem while rolling back. " + e + " " + e.getCause());
                logFine(e);
                logOpenSessions(Level.FINE);
                shouldCommit = false;
                commitException = e;
            } finally {
                sessionDepth.set(0);
                rollbackOnly.set(Boolean.FALSE);
                unregisterSession(session);
                try {
                    if (session.isOpen()) {
                        session.close();
                    }
                } catch (Exception e) {
                    logWarning("Problem while closing session. " + e, e);
                }
                ThreadLocalSessionContext.unbind(sessionFactory);
            }
        }

        // Steps out of a nested commit. Example: a commit at depth 3 leaves the transaction open
        // and sets the depth to 2. After the outermost commit or rollback the depth is already 0,
        // so nothing changes.
        if (sessionDepth.get() > 0) {
            sessionDepth.set(sessionDepth.get() - 1);
        }

        // Wraps the cause into the RuntimeException the caller sees; the cause is either the
        // database error or the rollback-only marker.
        if (commit && !shouldCommit) {
            // Bubble up exception if commit failed.
            throw new RuntimeException(
                    "Database commit failed. See logs for more information.",
                    commitException);
        }
        return shouldCommit;
    }

    /**
     * Used by all three construction paths before their factory is built.
     */
    private void addAnnotatedClasses(Configuration configuration) {
        // Look up the JDBC driver services
        ServiceLoader.load(Driver.class);
        for (Class<?> annotatedClass : ANNOTATED_CLASSES) {
            configuration.addAnnotatedClass(annotatedClass);
        }
    }

    /**
     * Runs the schema export against the database.
     *
     * @param console
     *            if true, also writes the schema script to a file.
     */
    public void exportSchema(boolean console) {
        // Uses the Configuration kept by whichever constructor path ran. With console true, the
        // script goes to a file of this fixed name, resolved against the process working
        // directory.
        SchemaExport schemaExporter = new SchemaExport(configuration);
        if (console) {
            String fileName = "expected_database_schema_v192.sql";
            logInfo("Writing database sql schema to " + fileName);
            schemaExporter.setOutputFile(fileName);
        }
        // With justCreate true, this only creates the schema in the configured
        // database (nothing is dropped first). The script is not printed to stdout.
        schemaExporter.execute(false, true, false, true);
    }
}
