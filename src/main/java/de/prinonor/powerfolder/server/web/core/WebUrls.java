/*
 * Builds absolute links for mails and pages, and finds live web sessions by id. Every URL goes
 * through getBaseUrl, which prefers WEB_BASE_URL and otherwise builds a base from the bind address
 * and the port of the running WebServer, then strips trailing slashes; buildUrl joins a path onto
 * that base. findSession reaches into the running WebServer's Jetty session handler and returns
 * null whenever the server, the handler or a valid session is missing.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionHandler;

/**
 * Absolute URLs of the web interface. They start with the configured web base URL
 * (WEB_BASE_URL). Without one, the plain HTTP connector of this server is used.
 */
public final class WebUrls {

    private static final String LOGIN_PATH = "/login";
    private static final String REGISTER_PATH = "/register";
    private static final String FILES_PATH = "/files/";

    private WebUrls() {
    }

    /**
     * @param controller
     * @return the base URL of the web interface without a trailing slash, e.g.
     *         "https://cloud.example.com" or "http://localhost:8080".
     */
    private static String getBaseUrl(Controller controller) {
        Reject.ifNull(controller, "Controller");
        String base = ConfigurationServerEntry.WEB_BASE_URL.getValue(controller);
        if (StringUtils.isBlank(base)) {
            String host = ConfigurationEntry.NET_BIND_ADDRESS.getValue(controller);
            // An unset or wildcard bind address is not a host a link can point to, so "localhost"
            // is used instead.
            if (StringUtils.isBlank(host) || "0.0.0.0".equals(host.trim())) {
                host = "localhost";
            }
            WebServer webServer = WebServer.getInstance(controller);
            // The live port is preferred because it differs from the configured one when port 0
            // was configured; while no server runs, the configured port is used.
            int port = webServer != null && webServer.getPort() > 0
                ? webServer.getPort()
                : ConfigurationServerEntry.WEBINTERFACE_PORT.getValueInt(controller);
            base = "http://" + host.trim() + ":" + port;
        }
        base = base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /**
     * Builds the absolute URL of a path of the web interface.
     *
     * @param controller
     * @param path
     *            the path, e.g. "/files" or "client_deployment". A path that already is an
     *            absolute http(s) URL is returned unchanged.
     * @return the absolute URL, e.g. "https://cloud.example.com/files"
     */
    public static String buildUrl(Controller controller, String path) {
        String base = getBaseUrl(controller);
        if (StringUtils.isBlank(path)) {
            return base;
        }
        String lower = path.toLowerCase();
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return path;
        }
        return path.startsWith("/") ? base + path : base + '/' + path;
    }

    /**
     * @param controller
     * @return the absolute URL of the login page.
     */
    public static String getLoginUrl(Controller controller) {
        return buildUrl(controller, LOGIN_PATH);
    }

    /**
     * @param controller
     * @param ref
     *            the referrer (e.g. the OID of the inviting account) or null
     * @return the absolute URL of the registration page, with "?ref=" when a referrer is
     *         given.
     */
    public static String getRegisterUrl(Controller controller, String ref) {
        String url = buildUrl(controller, REGISTER_PATH);
        if (StringUtils.isNotBlank(ref)) {
            // The referrer is URL-encoded so that a value containing "&" or spaces stays a single
            // query parameter.
            url += "?ref=" + VelocityTools.URLEncode(ref);
        }
        return url;
    }

    /**
     * @param controller
     * @param folderInfo
     * @return the absolute URL that opens the folder in the file browser:
     *         /files/&lt;base64 of the folder id&gt;
     */
    public static String folderUrl(Controller controller, FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        // The folder id is base64-encoded so it fits into a single path segment after "/files/".
        return buildUrl(controller,
            FILES_PATH + VelocityTools.base64Encode(folderInfo.getId()));
    }

    /**
     * @param controller
     * @param link
     * @return the absolute download URL of the file link.
     */
    public static String getFileLinkUrl(Controller controller, FileLink link) {
        Reject.ifNull(link, "FileLink");
        // buildUrl joins a relative download URI onto the base and returns an absolute one
        // unchanged.
        return buildUrl(controller, link.getDownloadURI());
    }

    /**
     * Looks up a live web session of the running web interface by its id.
     *
     * @param controller
     * @param sessionId
     *            the session id, optionally with the node suffix (".node0")
     * @return the session or null if there is none or it is no longer valid.
     */
    public static HttpSession findSession(Controller controller, String sessionId) {
        if (StringUtils.isBlank(sessionId)) {
            return null;
        }
        WebServer webServer = WebServer.getInstance(controller);
        if (webServer == null) {
            return null;
        }
        SessionHandler handler = webServer.getSessionHandler();
        if (handler == null) {
            return null;
        }
        String id = sessionId.trim();
        if (handler.getSessionIdManager() != null) {
            // Jetty's session id manager removes the node suffix, so "abc.node0" becomes "abc",
            // which is the key the handler stores the session under.
            id = handler.getSessionIdManager().getId(id);
        }
        Session session = handler.getSession(id);
        // A session that is found but has been invalidated is reported as null, the same as a
        // missing one.
        return session != null && session.isValid() ? session : null;
    }
}
