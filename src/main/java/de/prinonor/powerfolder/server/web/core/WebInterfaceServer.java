/*
 * Builds an embedded Jetty server for the web interface. The constructor creates a shared base
 * HttpConfiguration first, then a plain HTTP connector and, when an SSL port is configured and the
 * keystore file exists, an HTTPS connector. It then adds a single servlet context at "/" and an
 * error page bean. Sessions in that context are persisted through a JDBC store taken from the c3p0
 * pool whose description contains the configured database URL; embedded H2 keeps the handler's
 * default session storage. Cookie settings come from the normalized server URL, and every add
 * method registers filters or servlets on that same context handler.
 */
package de.prinonor.powerfolder.server.web.core;

import com.mchange.v2.c3p0.C3P0Registry;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.sql.DataSource;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SessionIdManager;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.session.DatabaseAdaptor;
import org.eclipse.jetty.server.session.DefaultSessionIdManager;
import org.eclipse.jetty.server.session.HouseKeeper;
import org.eclipse.jetty.server.session.JDBCSessionDataStoreFactory;
import org.eclipse.jetty.server.session.SessionCache;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jetbrains.annotations.NotNull;

import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.ssl.KeyStoreManager;

/**
 * Web interface server.
 */
public class WebInterfaceServer extends Loggable {

    /**
     * Limit in bytes, applied to both request and response headers in initHttpConfig.
     */
    private static final int MAX_HEADER_SIZE = 32768;

    /** how long should a session live (sessions are cached in the database) */
    private static final int SESSION_TIMEOUT_SECONDS = 24 * 60 * 60;

    private static final int UNLIMITED_SIZE = 2147483647; // Integer.MAX_VALUE

    // 10 minutes
    private static final long IDLE_TIMEOUT_MS = 600000L;

    // blob type for the session table on SQL Server
    private static final String BLOB_TYPE = "varbinary(max)";

    /**
     * How often expired sessions are removed from the persisted session store.
     */
    private static final int SCAVENGE_INTERVAL_SECONDS = 8 * 60 * 60;

    /**
     * Serves as the Jetty secure scheme and as the prefix that marks serverUrl as HTTPS in
     * configureSessionCookie.
     */
    private static final String SECURE_SCHEME = "https";

    /**
     * Trimmed and lowercased before Util.removeLastSlashFromURI is applied, so the later "https"
     * prefix test and URL parsing see a lowercase scheme.
     */
    private final String serverUrl;
    private final Controller controller;
    private final Server server;
    private ServerConnector httpConnector;
    private ServerConnector sslConnector;
    private HttpConfiguration httpConfig;
    private ServletContextHandler contextHandler;
    /**
     * Set only by setupSessionStore, which runs before configureSessionCookie reads it to decide
     * whether to report a sub-path.
     */
    private boolean embeddedH2 ;

    WebInterfaceServer(@NotNull Controller controller, @NotNull String serverUrl
    ) {

        this.controller = controller;
        embeddedH2 = false ;
        this.serverUrl = Util.removeLastSlashFromURI(serverUrl.trim().toLowerCase());

        this.server = new Server();

        // Must run before either connector is built, because both use httpConfig and the SSL
        // connector copies it.
        initHttpConfig();
        setupHttpConnector();
        // The port check short-circuits, so no keystore lookup happens without a positive SSL
        // port. A false result (missing keystore) leaves sslConnector null and only HTTP is
        // served.
        if ((ConfigurationServerEntry.SSL_WEBINTERFACE_PORT.getValueInt(controller) > 0) && setupSslConnector()) {
            server.addConnector(sslConnector);
        }
        // Added after the SSL connector, so when both exist, the HTTPS connector is registered
        // first.
        server.addConnector(httpConnector);

        // Can throw IllegalStateException (no database URL, empty pool, no matching data source),
        // which aborts construction.
        setupContextHandler();
        server.addBean(new ErrorPageHandler(controller));

    }

    private void initHttpConfig() {
        httpConfig = new HttpConfiguration();
        // Keeps the Jetty version out of the Server response header.
        httpConfig.setSendServerVersion(false);
        httpConfig.setRequestHeaderSize(MAX_HEADER_SIZE);
        httpConfig.setResponseHeaderSize(MAX_HEADER_SIZE);

    }

    /**
     * @return true if the connector was set up correctly
     */
    private boolean setupSslConnector() {
        int sslPort = ConfigurationServerEntry.SSL_WEBINTERFACE_PORT.getValueInt(controller);
        // Copied so the secure scheme and port set here do not change the config used by the plain
        // HTTP connector.
        final HttpConfiguration config = new HttpConfiguration(httpConfig);
        config.setSecureScheme(SECURE_SCHEME);
        config.setSecurePort(sslPort);

        // SSL Context Factory for HTTPS
        Path keyStorePath = KeyStoreManager.getInstance(controller).getKeyStorePath();
        // With no keystore the HTTPS connector is skipped. This is logged only at info level when
        // a web base URL is configured and as a warning otherwise.
        if (Files.notExists(keyStorePath)) {
            if (ConfigurationServerEntry.WEB_BASE_URL.hasNonBlankValue(controller)) {
                logInfo("No valid SSL keystore found. Server continues running in HTTP only mode. If SSL is required please see https://wiki.vendor.example/display/SSL+Configuration");
            } else {
                logWarning("No valid SSL keystore found. Server continues running in HTTP only mode. If SSL is required please see https://wiki.vendor.example/display/SSL+Configuration");
            }
            return false;
        }
        // The keystore comes from KeyStoreManager; its password is read from configuration below.
        SslContextFactory sslContextFactory = new SslContextFactory.Server();
        sslContextFactory.setKeyStorePath(keyStorePath.toString());

        // The pattern removes suites whose names end in _MD5, _SHA or _SHA1. For example, a name
        // ending in "_CBC_SHA" is excluded, while one ending in "_SHA256" stays, because the $
        // anchor requires the suffix to end the name.
        sslContextFactory.setExcludeCipherSuites("^.*_(MD5|SHA|SHA1)$");
        // Leaves only TLSv1.2 and newer protocol versions enabled.
        sslContextFactory.addExcludeProtocols("SSL", "SSLv2", "SSLv2Hello", "SSLv3", "TLSv1", "TLSv1.1");
        sslContextFactory.setKeyStorePassword(
            ConfigurationServerEntry.SSL_KEYSTORE_PASSWORD.getValue(controller));

        // HTTPS Configuration
        ServerConnector sslConn = new ServerConnector(server, new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.toString()),
                new HttpConnectionFactory(config));
        // Same port, idle timeout, bind address and queue settings as the HTTP connector, but with
        // the SSL port.
        configureConnector(sslConn, sslPort);

        sslConnector = sslConn;
        return true;
    }

    /**
     * Sets up the plain HTTP connector.
     */
    private void setupHttpConnector() {
        // Unlike the SSL port, this value is used without a positivity check.
        int httpPort = ConfigurationServerEntry.WEBINTERFACE_PORT.getValueInt(controller);

        final ServerConnector serverConnector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
        configureConnector(serverConnector, httpPort);
        httpConnector = serverConnector;

    }

    private void configureConnector(@NotNull ServerConnector connector, int port) {
        connector.setPort(port);
        // Connections idle for 600000 ms (10 minutes) are closed.
        connector.setIdleTimeout(IDLE_TIMEOUT_MS);

        // To restrict connector to listen only on certain interface.
        if (ConfigurationEntry.NET_BIND_ADDRESS.hasNonBlankValue(controller)) {
            // Binds only this address instead of all interfaces.
            connector.setHost(ConfigurationEntry.NET_BIND_ADDRESS.getValue(controller));
        }

        if (ConfigurationServerEntry.WEB_ACCEPTORS.hasNonBlankValue(controller)) {
            // The configured value sets the accept queue size (backlog), not the number of
            // acceptor threads.
            connector.setAcceptQueueSize(ConfigurationServerEntry.WEB_ACCEPTORS.getValueInt(controller));
        }

    }

    private void setupContextHandler() {
        // The SESSIONS option gives the context a session handler, which every later
        // getSessionHandler call relies on.
        contextHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        contextHandler.setContextPath("/");
        // Allow form content of any size.
        contextHandler.setMaxFormContentSize(Integer.MAX_VALUE);


        // Needs contextHandler to exist already, since it configures the context's session
        // handler.
        setupSessionStore();

        server.setHandler(contextHandler);
    }

    private void setupSessionStore() {
        String jdbcUrl = ConfigurationServerEntry.HIBERNATE_URL.getValue(controller);
        if (StringUtils.isBlank(jdbcUrl)) {
            logWarning("Unable to initialize web session store. No database URL found in config.");
            throw new IllegalStateException("Unable to initialize web session store. No database URL found in config.");
        }

        // A URL such as "jdbc:h2:./data" counts as embedded and keeps the default session storage.
        // "jdbc:h2:tcp:..." and any other database go to the JDBC store.
        if (jdbcUrl.startsWith("jdbc:h2:") && !jdbcUrl.startsWith("jdbc:h2:tcp")) {
            // embedded H2: sessions will not be stored in DB
            embeddedH2 = true ;
        } else {

            logInfo("Using DATABASE for session storage");
            // Besides building the id manager, this call registers it on the server.
            SessionIdManager idManager = createSessionIdManager();
            SessionCache sessionCache = createSessionCache(jdbcUrl);
            // Sessions expire after 24 hours of inactivity.
            contextHandler.getSessionHandler().setMaxInactiveInterval(SESSION_TIMEOUT_SECONDS);
            contextHandler.getSessionHandler().setSessionCache(sessionCache);
            contextHandler.getSessionHandler().setSessionIdManager(idManager);
        }
        // session cookie config
        configureSessionCookie(contextHandler.getSessionHandler());
    }

    @NotNull
    private SessionIdManager createSessionIdManager() {
        DefaultSessionIdManager sessionIdManager = new DefaultSessionIdManager(server);
        // The worker name comes from this node's id with invalid filename characters, '+' and '.'
        // removed.
        sessionIdManager.setWorkerName(PathUtils.removeInvalidFilenameChars(controller.getMySelf().getId())
                .replace("+", "").replace(".", ""));
        HouseKeeper houseKeeper = new HouseKeeper();
        houseKeeper.setSessionIdManager(sessionIdManager);
        try {
            // Expired sessions are scavenged every 8 hours. A failure here is only logged, and the
            // housekeeper keeps its own default interval.
            houseKeeper.setIntervalSec(SCAVENGE_INTERVAL_SECONDS);
        } catch (Exception e) {
            logWarning("Failed to configure Jetty session house keeping SESSION_SCAVENGE_INTERVAL_SECONDS: " + e.getMessage());
        }
        sessionIdManager.setSessionHouseKeeper(houseKeeper);
        server.setSessionIdManager(sessionIdManager);
        return sessionIdManager;
    }

    @NotNull
    private SessionCache createSessionCache(@NotNull String jdbcUrl) {
        // session caching
        SessionCache sessionCache = new HandlerSessionCache(contextHandler.getSessionHandler());
        // persist all sessions in DB
        sessionCache.setSessionDataStore(createSessionDataStoreFactory(jdbcUrl).getSessionDataStore(contextHandler.getSessionHandler()));
        return sessionCache;
    }

    @NotNull
    private JDBCSessionDataStoreFactory createSessionDataStoreFactory(@NotNull String jdbcUrl) {
        // persistency layer
        JDBCSessionDataStoreFactory sessionDataStoreFactory = new JDBCSessionDataStoreFactory();
        // session table on DB
        DatabaseAdaptor adaptor = new DatabaseAdaptor();

        // use the internal c3p0 connection pool to fetch a session on DB
        DataSource dataSource = lookupDataSource(jdbcUrl);
        adaptor.setDatasource(dataSource);

        // On MS SQL the session data column uses varbinary(max); other databases keep the
        // adaptor's default blob type.
        if (DAOProvider.getInstance(controller).getHibernateManager().isMsSql()) {
            adaptor.setBlobType(BLOB_TYPE);
        }
        sessionDataStoreFactory.setDatabaseAdaptor(adaptor);

        return sessionDataStoreFactory;
    }

    @NotNull
    private DataSource lookupDataSource(@NotNull String jdbcUrl) {
        // Relies on the application's c3p0 pool having been created already; with an empty
        // registry the session store cannot start.
        Set<?> ds = C3P0Registry.getPooledDataSources();
        if (ds.isEmpty()) {
            throw new IllegalStateException("Unable to initialize session store. database connection not available");
        }

        DataSource dataSource = null;
        // Turns XML-escaped separators back into plain ones, e.g. "a=1&amp;b=2" becomes "a=1&b=2".
        String nativeUrl = jdbcUrl.replace("amp;", "");
        // Matches a pool whose toString contains the URL. If several match, the last one iterated
        // wins.
        for (Object o : ds) {
            if (o != null && o.toString().contains(nativeUrl)) {
                dataSource = (DataSource) o;
            }
        }

        // Nothing matched: the message lists the searched URL and every pool found, and
        // construction fails.
        if (dataSource == null) {
            logWarning("Unable to initialize web session store. No suitable database connection found. Search for '" + nativeUrl + "', but found: " + ds);
            throw new IllegalStateException("Unable to initialize web session store. No suitable database connection found. Search for '" + nativeUrl + "', but found: " + ds);
        }
        return dataSource;
    }

    private void configureSessionCookie(@NotNull SessionHandler sessionHandler) {
        // A blank URL leaves all cookie settings at Jetty defaults, including name, HttpOnly and
        // Secure.
        if (StringUtils.isBlank(serverUrl)) {
            return;
        }
        URL url;
        try {
            url = new URL(serverUrl);
        } catch (MalformedURLException e) {
            // A malformed URL also skips all cookie settings, after a warning.
            logWarning("Failed to parse server URL while setting Jetty server cookie config: " + e.getMessage());
            return;
        }

        // Running under a sub-path is not supported: log a severe error if one has been configured
        if (StringUtils.isNotBlank(url.getPath()) && !embeddedH2) {
            // Only reported, never rejected; with embedded H2 nothing is logged.
            logSevere("Server URL " + serverUrl + " carries the path '" + url.getPath() + "'. Running under a sub-path is not supported and the path is ignored - configure the server URL without one.");
        }
        // cookie domain / host
        if (ConfigurationServerEntry.WEB_COOKIE_DOMAIN.hasNonBlankValue(controller)) {
            // The domain is trimmed and lowercased before it is set on the session cookie.
            String sessionDomain = ConfigurationServerEntry.WEB_COOKIE_DOMAIN.getValue(controller).trim().toLowerCase();
            logInfo("Using session/web login context domain: " + sessionDomain);
            sessionHandler.getSessionCookieConfig().setDomain(sessionDomain);
        }
        // only for different ports it makes sense to use different cookie names
        if (url.getPort() > 0 && (url.getPort() != 80 && url.getPort() != 443)) {
            sessionHandler.setSessionCookie("JSESSIONID_" + url.getPort());
        }
        // security settings
        sessionHandler.getSessionCookieConfig().setHttpOnly(true);
        // Secure and SameSite=Lax are set only for https server URLs; an http URL leaves both at
        // their defaults.
        if (serverUrl.startsWith(SECURE_SCHEME)) {
            // secure cookies are enabled even when no certificate is configured
            sessionHandler.getSessionCookieConfig().setSecure(true);
            sessionHandler.setSameSite(HttpCookie.SameSite.LAX);
        }
    }

    @NotNull
    public Server getServer() {
        return server;
    }

    ServerConnector getHttpConnector() {
        return httpConnector;
    }

    SessionHandler getSessionHandler() {
        return contextHandler.getSessionHandler();
    }

    void addFilter(@NotNull Filter filter, @NotNull String path) {
        // Applies the filter to every dispatcher type: request, forward, include, async and error.
        addFilter(filter, path, EnumSet.allOf(DispatcherType.class));
    }

    void addFilter(@NotNull Filter filter, @NotNull String path, @NotNull EnumSet<DispatcherType> dispatcherTypes) {
        contextHandler.addFilter(new FilterHolder(filter), path, dispatcherTypes);
    }

    /**
     * Registers the filter class for all paths and all dispatcher types.
     */
    void addFilterClass(@NotNull Class<? extends Filter> filterClass) {
        addFilter(filterClass, "/*", EnumSet.allOf(DispatcherType.class));
    }

    void addFilter(@NotNull Class<? extends Filter> filterClass, @NotNull String path, @NotNull EnumSet<DispatcherType> dispatcherTypes) {
        contextHandler.addFilter(filterClass, path, dispatcherTypes);
    }

    void addServlet(@NotNull Servlet servlet, @NotNull String path) {
        // Wraps the servlet instance in a new holder mapped to the given path spec.
        contextHandler.addServlet(new ServletHolder(servlet), path);
    }

    void addServlet(@NotNull ServletHolder holder, @NotNull String path) {
        contextHandler.addServlet(holder, path);
    }
}
