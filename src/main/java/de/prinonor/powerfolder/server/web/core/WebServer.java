/*
 * Brings up the web interface of one controller and keeps a registry of the running ones. start()
 * sets up the JVM-wide Velocity engine and builds a WebInterfaceServer for the chosen base URL. It
 * then registers this instance, adds the filter chain and every servlet mapping, and only after
 * that starts Jetty; a failure anywhere in that sequence undoes the registration and the field.
 * stop() shuts Jetty down and always clears the field and the registry entry, so start() can be
 * called again. The port, session and reachability helpers use the live server when there is one
 * and fall back to configuration otherwise.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.server.cluster.GroupsPage;
import de.prinonor.powerfolder.server.cluster.RpcServlet;
import de.prinonor.powerfolder.server.federation.AccountMerger;
import de.prinonor.powerfolder.server.federation.FederationServlet;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.web.account.AccountUpgradePage;
import de.prinonor.powerfolder.server.web.account.ChangePasswordPage;
import de.prinonor.powerfolder.server.web.account.MfaRecoveryPage;
import de.prinonor.powerfolder.server.web.account.ProfilePage;
import de.prinonor.powerfolder.server.web.account.RegisterPage;
import de.prinonor.powerfolder.server.web.account.RegisterPage2;
import de.prinonor.powerfolder.server.web.account.RegistrationCompletedPage;
import de.prinonor.powerfolder.server.web.account.VerifyEmailPage;
import de.prinonor.powerfolder.server.web.api.AccountsAPIServlet;
import de.prinonor.powerfolder.server.web.api.FilesAPIServlet;
import de.prinonor.powerfolder.server.web.api.GroupsAPIServlet;
import de.prinonor.powerfolder.server.web.api.IDPAPIServlet;
import de.prinonor.powerfolder.server.web.api.OrganizationsAPIServlet;
import de.prinonor.powerfolder.server.web.api.cmis.CmisMigrationAPIServlet;
import de.prinonor.powerfolder.server.web.config.PreferencesServlet;
import de.prinonor.powerfolder.server.web.ecommerce.ManualOrder;
import de.prinonor.powerfolder.server.web.editor.CaptchaServlet;
import de.prinonor.powerfolder.server.web.editor.FileLinkPage;
import de.prinonor.powerfolder.server.web.editor.FilesPage;
import de.prinonor.powerfolder.server.web.editor.ImageServlet;
import de.prinonor.powerfolder.server.web.editor.OnlineDocumentEditorPage;
import de.prinonor.powerfolder.server.web.editor.OnlyOfficeServlet;
import de.prinonor.powerfolder.server.web.editor.UploadServlet;
import de.prinonor.powerfolder.server.webdav.WebDavServlet;
import de.prinonor.powerfolder.server.web.intern.ConfigurationsPage;
import de.prinonor.powerfolder.server.web.intern2.AccountsCsvPage;
import de.prinonor.powerfolder.server.web.intern2.AccountsPage;
import de.prinonor.powerfolder.server.web.intern2.DashboardPage;
import de.prinonor.powerfolder.server.web.intern2.EmailPreviewPage;
import de.prinonor.powerfolder.server.web.intern2.EmailPreviewServlet;
import de.prinonor.powerfolder.server.web.intern2.LogsPage;
import de.prinonor.powerfolder.server.web.intern2.MigrationDashboardPage;
import de.prinonor.powerfolder.server.web.intern2.OrganizationsPage;
import de.prinonor.powerfolder.server.servlet.VelocityLogAdapter;
import de.prinonor.powerfolder.server.web.proxy.LocalRequestServlet;
import de.prinonor.powerfolder.server.web.proxy.ReverseProxyFilter;
import de.prinonor.powerfolder.server.web.security.ContentSecurityPolicyFilter;
import de.prinonor.powerfolder.server.web.security.FileLinkFilter;
import de.prinonor.powerfolder.server.web.security.LoginServlet;
import de.prinonor.powerfolder.server.web.security.LogoutServlet;
import de.prinonor.powerfolder.server.web.security.OAuthAllowPage;
import de.prinonor.powerfolder.server.web.security.ProxyAddressFilter;
import de.prinonor.powerfolder.server.web.security.SessionFilter;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.FileResourceLoader;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.SessionHandler;

/**
 * Starts the web interface: initialises Velocity, creates the Jetty server
 * ({@link WebInterfaceServer}), registers the filters and servlets and starts it.
 * <p>
 * Call {@link #start()} after the database is open and the cluster context (folder mounter,
 * cluster manager) exists; {@link #stop()} on shutdown. The running instance of a controller is
 * found with {@link #getInstance(Controller)}.
 * <p>
 * Velocity looks up templates first as files below the data folder
 * ({@link Controller#getMiscFilesLocation()}, e.g. the customised mail templates in
 * "emailtemplates/"), then on the classpath (web-resources/templates/..., the default mail
 * templates in "emailtemplates/default/").
 */
public class WebServer extends PFComponent {

    /**
     * Running instances per controller, read by getInstance from any thread. start puts this
     * object in before Jetty starts. The failure path of start and stop remove it with the
     * two-argument remove, so an entry that belongs to another object is never taken out.
     */
    private static final Map<Controller, WebServer> INSTANCES = new ConcurrentHashMap<>();

    /**
     * Paths below web-resources/ on the classpath that are served as static files.
     */
    private static final String[] STATIC_PATHS = {"/js/*", "/css/*", "/icon/*", "/skins/*",
        "/images/*", "/fonts/*", "/locales/*", "/html/*", "/favicon.ico"};

    /**
     * Used as both the connect and the read timeout of isReachable, so one probe of a silent host
     * waits about 5 s to connect plus up to 5 s for the answer.
     */
    private static final int REACHABLE_TIMEOUT_MS = 5000;

    /**
     * URL path under which the static files of web-resources/ (js, css, images, ...) are
     * served: the root of the web interface.
     */
    private static final String ASSETS_PATH = "";

    /**
     * Null while stopped. It is set in start and cleared in stop or when start fails; the guard in
     * start and the null checks in the getters depend on this.
     */
    private WebInterfaceServer webInterfaceServer;

    /**
     * @param controller
     *            the controller whose web interface this is
     */
    public WebServer(Controller controller) {
        super(controller);
    }

    /**
     * @param controller
     * @return the started (or starting) web interface of the controller, or null.
     */
    public static WebServer getInstance(Controller controller) {
        // A null controller gives null instead of an exception, which ConcurrentHashMap.get would
        // throw for a null key.
        return controller != null ? INSTANCES.get(controller) : null;
    }

    /**
     * @return the URL path prefix of the static files, put into pages as "assets"; templates
     *         write e.g. "$assets/css/app.css".
     */
    public static String getAssetsPath() {
        return ASSETS_PATH;
    }

    /**
     * Initialises Velocity, builds the server with its filters and servlets and starts it.
     *
     * @throws Exception
     *             if Jetty cannot start (e.g. the port is in use)
     */
    public synchronized void start() throws Exception {
        // Prevents a second start on the same object; this check and the assignment below both run
        // under this object's lock.
        Reject.ifTrue(webInterfaceServer != null, "Web interface already started");
        // Velocity is set up before any servlet exists or Jetty starts, so templates can be
        // rendered from the first request on.
        initVelocity();

        String serverUrl = ConfigurationServerEntry.WEB_BASE_URL.hasNonBlankValue(getController())
            ? ConfigurationServerEntry.WEB_BASE_URL.getValue(getController())
            : "http://localhost:" + ConfigurationServerEntry.WEBINTERFACE_PORT.getValueInt(getController());
        webInterfaceServer = new WebInterfaceServer(getController(), serverUrl);
        // Registered before the filters and servlets are built and before Jetty starts, so code
        // that runs during construction and startup can already look this object up through
        // getInstance.
        INSTANCES.put(getController(), this);
        try {
            addFilters();
            addServlets();
            // Only here does Jetty open its connectors; a port already in use fails at this point
            // and the catch below runs.
            webInterfaceServer.getServer().start();
        } catch (Exception e) {
            // Undoes the registration and the field so a later start() passes the guard and
            // getInstance does not return a server that never ran; the exception is rethrown
            // unchanged.
            INSTANCES.remove(getController(), this);
            webInterfaceServer = null;
            throw e;
        }
        // The SSL part is only logged when the configured SSL port is positive.
        logInfo("Web interface started on port " + getPort()
            + (getSSLPort() > 0 ? " and SSL port " + getSSLPort() : ""));
    }

    /**
     * Stops the server. Does nothing if it is not running.
     */
    public synchronized void stop() {
        if (webInterfaceServer == null) {
            return;
        }
        try {
            // A failure to stop is logged, not thrown, so shutdown of the rest of the controller
            // goes on.
            webInterfaceServer.getServer().stop();
        } catch (Exception e) {
            logWarning("Unable to stop web interface: " + e);
        } finally {
            // Runs even when Jetty's stop throws, so the object always ends up stopped and can be
            // started again.
            INSTANCES.remove(getController(), this);
            webInterfaceServer = null;
        }
    }

    /**
     * @return the port of the HTTP connector: the bound port once started (also for a
     *         configured port 0), else the configured port.
     */
    public int getPort() {
        // The field is read once, so a concurrent stop() that sets it to null between the check
        // and the use cannot cause a NullPointerException.
        WebInterfaceServer server = webInterfaceServer;
        if (server != null) {
            ServerConnector connector = server.getHttpConnector();
            // getLocalPort is positive only while the connector is open; before that the
            // configured port is reported. With a configured port 0, Jetty binds a free port such
            // as 49152, and this method returns that port.
            if (connector != null && connector.getLocalPort() > 0) {
                return connector.getLocalPort();
            }
        }
        return ConfigurationServerEntry.WEBINTERFACE_PORT.getValueInt(getController());
    }

    /**
     * @return the configured HTTPS port, 0 or less if HTTPS is off.
     */
    public int getSSLPort() {
        // Always taken straight from configuration, even while stopped, unlike getPort, which
        // prefers the bound port.
        return ConfigurationServerEntry.SSL_WEBINTERFACE_PORT.getValueInt(getController());
    }

    /**
     * @param url
     *            an http(s) URL
     * @return true if a web server answers at that URL (any HTTP status).
     */
    public boolean isReachable(String url) {
        HttpURLConnection con = null;
        try {
            // new URL throws MalformedURLException, which is an IOException, for text without a
            // scheme such as "localhost:8080"; that ends in false below.
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(REACHABLE_TIMEOUT_MS);
            con.setReadTimeout(REACHABLE_TIMEOUT_MS);
            // Redirects are not followed, so a 302 from the requested host already counts and no
            // second host is contacted.
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("GET");
            // getResponseCode returns -1 when the answer is not valid HTTP; every real status,
            // including 404 or 500, counts as reachable.
            return con.getResponseCode() > 0;
        } catch (IOException | IllegalArgumentException e) {
            logFine("Web URL " + url + " not reachable: " + e);
            return false;
        } finally {
            if (con != null) {
                // Releases the connection in the success and the failure case alike.
                con.disconnect();
            }
        }
    }

    /**
     * @return the session handler of the web context, null if not started.
     */
    SessionHandler getSessionHandler() {
        // Same single read of the field as in getPort. WebUrls.findSession uses this to reach
        // Jetty's sessions.
        WebInterfaceServer server = webInterfaceServer;
        return server != null ? server.getSessionHandler() : null;
    }

    /**
     * The filters in the order each one needs the work of the one before: client address,
     * CSP nonce, session/authentication, file-link guard, cluster routing, profiling.
     */
    private void addFilters() {
        Controller c = getController();
        webInterfaceServer.addFilter(new ProxyAddressFilter(c), "/*");
        webInterfaceServer.addFilter(new ContentSecurityPolicyFilter(c), "/*");
        webInterfaceServer.addFilter(new SessionFilter(c), "/*");
        webInterfaceServer.addFilter(new FileLinkFilter(c), "/*");
        webInterfaceServer.addFilter(new ReverseProxyFilter(c, new LocalRequestServlet()), "/*");
        webInterfaceServer.addFilterClass(ProfilingFilter.class);
    }

    /**
     * The paths are those the code and the templates use (links, redirects, the path checks in
     * WebRequestContext, WebAuth and ReverseProxyFilter.UNPROXIED_PATH_PREFIXES). A mapping
     * "/x/*" also answers "/x".
     */
    private void addServlets() {
        Controller c = getController();
        // One servlet object answers all static paths. "/favicon.ico" is an exact mapping and the
        // others are prefix mappings.
        StaticResourceServlet staticResources = new StaticResourceServlet(c);
        for (String path : STATIC_PATHS) {
            webInterfaceServer.addServlet(staticResources, path);
        }
        webInterfaceServer.addServlet(new CspReportServlet(c), "/csp-report");
        webInterfaceServer.addServlet(new RpcServlet(c), RpcServlet.PATH);
        webInterfaceServer.addServlet(new FederationServlet(c), AccountMerger.FEDERATION_PATH);

        // Login and the pages before it
        webInterfaceServer.addServlet(new LoginServlet(c), "/login/*");
        webInterfaceServer.addServlet(new LogoutServlet(c), "/logout");
        webInterfaceServer.addServlet(new ActivationPage(c), "/activation");
        webInterfaceServer.addServlet(new CaptchaServlet(c), "/captcha");
        webInterfaceServer.addServlet(new OAuthAllowPage(c), "/oauth/allow");
        webInterfaceServer.addServlet(new DownloadClientPage(c), "/download_client");

        // Files of the server folder: the organization branding and the client deployment
        Folder serverFolder = ServerContext.getInstance(c).getServerFolder();
        // Without a server folder, neither /branding nor /client_deployment gets a mapping.
        if (serverFolder != null) {
            webInterfaceServer.addServlet(
                new BrandingLayoutServlet(c, serverFolder, null, false), "/branding/*");
            webInterfaceServer.addServlet(
                new FolderDownloadServlet(c, serverFolder, null, false), "/client_deployment/*");
        }

        // Folders, files, links and the online editor
        webInterfaceServer.addServlet(new FilesPage(c), "/files/*");
        webInterfaceServer.addServlet(new FileLinkPage(c), "/getlink/*");
        // A single instance serves both the long "/download/" form and the short "/dl/" form, so
        // both behave the same.
        FileDownloadServlet downloads = new FileDownloadServlet(c);
        webInterfaceServer.addServlet(downloads, "/download/*");
        webInterfaceServer.addServlet(downloads, "/dl/*");
        // Thumbnails and avatars are served by the same ImageServlet instance.
        ImageServlet images = new ImageServlet(c);
        webInterfaceServer.addServlet(images, "/thumb/*");
        webInterfaceServer.addServlet(images, "/avatars/*");
        // Uploads through a link go to /upload/filelink?fileLinkId=<id> (WebRequestContext).
        webInterfaceServer.addServlet(new UploadServlet(c), "/upload/*");
        webInterfaceServer.addServlet(new OnlineDocumentEditorPage(c), "/open/*");
        webInterfaceServer.addServlet(new OnlyOfficeServlet(c), "/onlyoffice/*");
        webInterfaceServer.addServlet(new WebDavServlet(c), "/webdav/*");

        // The own account
        webInterfaceServer.addServlet(new RegisterPage(c), "/register");
        // An exact mapping. The servlet spec picks an exact match before a prefix match, and
        // "/register" above is exact too, so the two paths never catch each other's requests.
        webInterfaceServer.addServlet(new RegisterPage2(c), "/register/server");
        webInterfaceServer.addServlet(RegistrationCompletedPage.forMailConfirmation(c),
            "/register_check_mails");
        webInterfaceServer.addServlet(RegistrationCompletedPage.forPendingApproval(c),
            "/register_approval_pending");
        webInterfaceServer.addServlet(new ChangePasswordPage(c), "/changepassword");
        // The same page object answers "/profile" and "/myaccount".
        ProfilePage profile = new ProfilePage(c);
        webInterfaceServer.addServlet(profile, "/profile");
        webInterfaceServer.addServlet(profile, "/myaccount");
        webInterfaceServer.addServlet(new MfaRecoveryPage(c), "/mfa_recover");
        webInterfaceServer.addServlet(new VerifyEmailPage(c), "/verify_email");
        webInterfaceServer.addServlet(new AccountUpgradePage(c), "/upgrade");

        // Administration
        webInterfaceServer.addServlet(new DashboardPage(c), "/admin/dashboard");
        webInterfaceServer.addServlet(new AccountsPage(c), "/admin/accounts");
        webInterfaceServer.addServlet(new AccountsCsvPage(c), "/admin/accounts.csv");
        webInterfaceServer.addServlet(new LogsPage(c), "/admin/logs");
        webInterfaceServer.addServlet(new MigrationDashboardPage(c), "/admin/cmis-migration-dashboard");
        webInterfaceServer.addServlet(new CmisMigrationAPIServlet(c), "/api/cmis-migration");
        webInterfaceServer.addServlet(new OrganizationsPage(c), "/admin/organizations");
        webInterfaceServer.addServlet(new GroupsPage(c), "/admin/groups");
        webInterfaceServer.addServlet(new ConfigurationsPage(c), "/admin/configurations");
        webInterfaceServer.addServlet(new EmailPreviewPage(c), "/admin/email-preview");
        // "/admin/email-preview" above is an exact mapping, so this API path needs its own mapping
        // and is not caught by the page.
        webInterfaceServer.addServlet(new EmailPreviewServlet(c), "/admin/email-preview/api");
        webInterfaceServer.addServlet(new ManualOrder(c), "/admin/manual-order");
        webInterfaceServer.addServlet(new PreferencesServlet(c), "/admin/preferences");

        // JSON APIs
        webInterfaceServer.addServlet(new AccountsAPIServlet(c), "/api/accounts/*");
        // A second, independent AccountsAPIServlet under "/wapi/". Unlike the download and image
        // servlets, the two paths do not share an instance.
        webInterfaceServer.addServlet(new AccountsAPIServlet(c), "/wapi/accounts/*");
        webInterfaceServer.addServlet(new OrganizationsAPIServlet(c), "/api/organizations/*");
        // Exact mappings: "/api/idpd" and "/api/groups" match only themselves, so "/api/groups/x"
        // is not routed here.
        webInterfaceServer.addServlet(new IDPAPIServlet(c), "/api/idpd");
        webInterfaceServer.addServlet(new GroupsAPIServlet(c), "/api/groups");
        webInterfaceServer.addServlet(new FilesAPIServlet(c), "/api/files/*");
    }

    /**
     * Velocity is one instance per JVM; it is initialised once (later calls do nothing).
     */
    private static synchronized void initVelocity() {
        // Set before Velocity.init so the classpath loader searches with the class loader that
        // loaded this module.
        ClassLoaderResourceLoader.setClassLoader(WebServer.class.getClassLoader());
        Properties p = new Properties();
        // Names the two loaders configured below through their "file." and "classpath." property
        // prefixes; the order of the list is the lookup order.
        p.setProperty(RuntimeConstants.RESOURCE_LOADER, "file,classpath");
        p.setProperty("file.resource.loader.class", FileResourceLoader.class.getName());
        // An absolute path, so template lookups do not depend on the process working directory.
        p.setProperty(RuntimeConstants.FILE_RESOURCE_LOADER_PATH,
            Controller.getMiscFilesLocation().toAbsolutePath().toString());
        // Customised mail templates are edited at run time: read them fresh each time.
        p.setProperty(RuntimeConstants.FILE_RESOURCE_LOADER_CACHE, "false");
        p.setProperty("classpath.resource.loader.class",
            ClassLoaderResourceLoader.class.getName());
        // Classpath templates are cached, but Velocity still checks them for changes every 10
        // seconds.
        p.setProperty("classpath.resource.loader.cache", "true");
        p.setProperty("classpath.resource.loader.modificationCheckInterval", "10");
        p.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        p.setProperty(RuntimeConstants.OUTPUT_ENCODING, "UTF-8");
        // Copies each string property into the Velocity singleton; Velocity.init reads them, so
        // they must be in place before the call below.
        for (String key : p.stringPropertyNames()) {
            Velocity.setProperty(key, p.getProperty(key));
        }
        // The log system is an object rather than a string, so it is passed directly instead of
        // through the string-only loop above.
        Velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM, new VelocityLogAdapter());
        Velocity.init();
    }
}
