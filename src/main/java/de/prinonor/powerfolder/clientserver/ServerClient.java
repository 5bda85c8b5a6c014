/*
 * Keeps one connection and login to a remote server alive. start schedules connectAndLogin at once
 * and then every minute. Each run opens an HTTP tunnel to the RPC URL when the server node is not
 * connected, then logs in with the configured credentials through the SecurityService stub. The
 * server node is created once, lazily, from configuration, and the tunnel and every stub that
 * getService builds share it. The scheduled task writes loggedIn, accountDetails and webDAVToken
 * while callers read them, and the account getters answer only while the node is also connected.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ScheduledFuture;

/**
 * The client of another server of this program (e.g. the source of a service
 * migration): it connects to the server's {@code /rpc} entry, logs in with the
 * configured account and hands out stubs of the server's services.
 * <p>
 * Configured by {@link ConfigurationEntry#SERVER_CONNECT} (connect at all),
 * {@link ConfigurationEntry#SERVER_WEB_URL} or {@link ConfigurationEntry#SERVER_HOST}
 * (where), {@link ConfigurationEntry#SERVER_HTTP_TUNNEL_RPC_URL} (another
 * {@code /rpc} URL), {@link ConfigurationEntry#SERVER_NODEID} and
 * {@link ConfigurationEntry#SERVER_CONNECT_USERNAME} /
 * {@link ConfigurationEntry#SERVER_CONNECT_PASSWORD} (obfuscated). The
 * program's start creates it, sets it on the controller and calls
 * {@link #start()}.
 */
public class ServerClient extends PFComponent {

    /** How often a lost connection or login is tried again. */
    private static final long RECONNECT_PERIOD_MILLIS = 60 * 1000L;
    /**
     * Appended to the web base URL only when no explicit tunnel RPC URL is configured.
     */
    private static final String RPC_PATH = "/rpc";

    /**
     * Created on first use by getServer and kept after stop; volatile for the unlocked read in
     * getServer.
     */
    private volatile Member server;
    /**
     * Set only by login and cleared on stop or when a run finds the connection lost. Callers read
     * it through isLoggedIn, which also demands a live connection.
     */
    private volatile boolean loggedIn;
    private volatile AccountDetails accountDetails;
    /**
     * Cached result of requestWebDAVToken; cleared at each successful login so a token from an
     * earlier session is not handed out.
     */
    private volatile String webDAVToken;
    /**
     * Handle of the repeating connect task; non-null while started and guarded by this object's
     * lock in start and stop.
     */
    private ScheduledFuture<?> reconnect;

    public ServerClient(Controller controller) {
        super(controller);
    }

    // Life cycle *************************************************************

    /** Connects and logs in now and whenever the connection is lost. */
    public synchronized void start() {
        // A second start does nothing, so at most one repeating task runs per client.
        if (reconnect != null) {
            return;
        }
        // Initial delay 0 runs the first attempt at once, then every 60000 ms. A run returns early
        // when the client is already connected and logged in.
        reconnect = getController().scheduleAndRepeat(this::connectAndLogin, 0,
            RECONNECT_PERIOD_MILLIS);
    }

    /** Stops reconnecting and closes the connection. */
    public synchronized void stop() {
        if (reconnect != null) {
            getController().removeScheduled(reconnect);
            reconnect = null;
        }
        // Reads the volatile field once, so the check and the shutdown use the same node.
        Member node = server;
        if (node != null) {
            node.shutdown();
        }
        // Cleared so getAccountDetails and getWebDAVToken return null until the next login after a
        // restart.
        loggedIn = false;
    }

    private void connectAndLogin() {
        // With connecting switched off, or with neither web URL nor host configured, the run does
        // nothing and no node is created.
        if (!ConfigurationEntry.SERVER_CONNECT.getValueBoolean(getController())
            || StringUtils.isBlank(getWebBaseURL()))
        {
            return;
        }
        Member node = getServer();
        // On a lost connection the login flag is reset first, so the next successful connect is
        // followed by a fresh login.
        if (!node.isConnected()) {
            loggedIn = false;
            try {
                // URI.create throws IllegalArgumentException for a malformed RPC URL. That is
                // caught like an I/O failure, ends this run, and the next period retries.
                new HttpTunnelConnection(getController(), node, URI.create(getRpcURL()), null)
                    .connect();
                logInfo("Connected to " + getServerString());
            } catch (IOException | IllegalArgumentException e) {
                logWarning("Unable to connect to " + getServerString() + ": " + e);
                return;
            }
        }
        // Also reached when the connection stayed up but an earlier login failed, so a failed
        // login is retried every period.
        if (!loggedIn) {
            login();
        }
    }

    private void login() {
        String username = ConfigurationEntry.SERVER_CONNECT_USERNAME.getValue(getController());
        // Without a configured username no login is tried, and the client stays connected but not
        // logged in.
        if (StringUtils.isBlank(username)) {
            return;
        }
        // The stored password is decoded into a char array; a null result is replaced by an empty
        // array for the call.
        char[] password = LoginUtil.deobfuscate(ConfigurationEntry.SERVER_CONNECT_PASSWORD
            .getValue(getController()));
        try {
            loggedIn = getSecurityService().login(username, password != null ? password
                : new char[0]);
            if (loggedIn) {
                // Fetched right after login so getAccountDetails can answer from memory.
                accountDetails = getSecurityService().getAccountDetails();
                webDAVToken = null;
                logInfo("Logged in to " + getServerString() + " as " + username);
            } else {
                logWarning("Unable to log in to " + getServerString() + " as " + username);
            }
        } catch (RemoteCallException e) {
            // The assignment above never ran, so loggedIn keeps its previous false and the next
            // period tries again.
            logWarning("Unable to log in to " + getServerString() + ": " + e);
        } finally {
            // Runs whatever the outcome, so the decoded clear text does not stay in the array.
            if (password != null) {
                LoginUtil.clear(password);
            }
        }
    }

    // State ******************************************************************

    /** @return the node of the server; known (not connected) before the first connect. */
    public Member getServer() {
        Member node = server;
        // The unlocked read serves the usual case. The second check under the lock ensures only
        // one node is created and registered.
        if (node == null) {
            synchronized (this) {
                if (server == null) {
                    String nodeId = ConfigurationEntry.SERVER_NODEID.getValue(getController());
                    String host = getServerString();
                    // Without a configured node id the id is "server:" followed by the server
                    // string; for example, host "srv" gives "server:srv".
                    MemberInfo info = new MemberInfo(host, StringUtils.isNotBlank(nodeId)
                        ? nodeId : "server:" + host, null);
                    // A node with the same id that the node manager already knows is reused
                    // instead of a duplicate being added.
                    Member known = getController().getNodeManager().getNode(info.getId());
                    server = known != null ? known : getController().getNodeManager()
                        .addNode(info);
                    // Marks the node as a server even when it was already known.
                    server.setServer(true);
                }
                node = server;
            }
        }
        return node;
    }

    /** @return true if connected to the server. */
    public boolean isConnected() {
        return getServer().isCompletelyConnected();
    }

    /** @return true if connected and logged in. */
    public boolean isLoggedIn() {
        // Both checks are needed: the flag is only cleared at the next scheduled run, not the
        // moment the connection drops.
        return loggedIn && isConnected();
    }

    /** @return the address of the server as configured. */
    public String getServerString() {
        String host = ConfigurationEntry.SERVER_HOST.getValue(getController());
        // The host takes precedence over the web URL here and so also in the default node id.
        // Returns null when neither is set.
        return StringUtils.isNotBlank(host) ? host.trim() : getWebBaseURL();
    }

    /**
     * @return the servers of the cluster this client is connected to: the
     *         server it connects to.
     */
    public Collection<Member> getServersInCluster() {
        // Always a one-element list holding the single server node.
        return Collections.singletonList(getServer());
    }

    /**
     * @return true if the client uses the program's default service: no own
     *         server is configured.
     */
    public boolean isPowerFolderCloud() {
        // True only when both host and web URL are blank.
        return !ConfigurationEntry.SERVER_HOST.hasNonBlankValue(getController())
            && !ConfigurationEntry.SERVER_WEB_URL.hasNonBlankValue(getController());
    }

    // Web ********************************************************************

    /**
     * @param path
     *            a path of the server's web interface, starting with '/'
     * @param withToken
     *            true to append the WebDAV token of the logged in account as
     *            parameter "Token"
     * @return the absolute URL of the path on the server.
     */
    public String getWebURL(String path, boolean withToken) {
        // A null path adds nothing, and a path without a leading '/' gets one, so "files" and
        // "/files" give the same URL.
        String url = Util.removeLastSlashFromURI(getWebBaseURL())
            + (path == null ? "" : path.startsWith("/") ? path : '/' + path);
        if (withToken) {
            String token = getWebDAVToken();
            if (StringUtils.isNotBlank(token)) {
                // '&' is used when the URL already has a query; for example, ".../x?a=1" becomes
                // ".../x?a=1&Token=t". Without a token the URL is returned unchanged.
                url += (url.contains("?") ? '&' : '?') + "Token=" + token;
            }
        }
        return url;
    }

    /** @return a WebDAV token of the logged in account, null if not logged in. */
    public String getWebDAVToken() {
        // No remote call is made while not logged in.
        if (!isLoggedIn()) {
            return null;
        }
        String token = webDAVToken;
        if (token == null) {
            // The first call after a login asks the server. Later calls return the cached token
            // until the next login clears it.
            token = getSecurityService().requestWebDAVToken();
            webDAVToken = token;
        }
        return token;
    }

    // Account ****************************************************************

    /** @return the details of the logged in account, null if not logged in. */
    public AccountDetails getAccountDetails() {
        // The stored details may be left over from an earlier login, which is why they are hidden
        // while not logged in.
        return isLoggedIn() ? accountDetails : null;
    }

    /** @return the logged in account, null if not logged in. */
    public Account getAccount() {
        AccountDetails details = getAccountDetails();
        return details != null ? details.getAccount() : null;
    }

    /** @return the info of the logged in account, null if not logged in. */
    public AccountInfo getAccountInfo() {
        Account account = getAccount();
        return account != null ? account.createInfo() : null;
    }

    // Services ***************************************************************

    public AccountService getAccountService() {
        return getService(AccountService.class);
    }

    public SecurityService getSecurityService() {
        return getService(SecurityService.class);
    }

    /**
     * @param folderInfo
     *            the folder to work on; the server forwards to the server of
     *            its cluster that hosts it
     */
    public SecurityService getSecurityService(FolderInfo folderInfo) {
        // Returns the same stub as the variant without arguments; the folder is not used on this
        // side.
        return getSecurityService();
    }

    public FolderService getFolderService() {
        return getService(FolderService.class);
    }

    /**
     * @param folderInfo
     *            the folder to work on; the server forwards to the server of
     *            its cluster that hosts it
     */
    public FolderService getFolderService(FolderInfo folderInfo) {
        return getFolderService();
    }

    private <T> T getService(Class<T> serviceInterface) {
        // A new stub is built on each call and bound to the server node, so calls use whatever
        // connection the node currently has.
        return RemoteServiceStubFactory.createRemoteStub(getController(), serviceInterface,
            getServer());
    }

    // Internal ***************************************************************

    private String getWebBaseURL() {
        String webUrl = ConfigurationEntry.SERVER_WEB_URL.getValue(getController());
        // SERVER_WEB_URL takes precedence over SERVER_HOST. When both are blank the result is
        // null, which connectAndLogin treats as not configured.
        if (StringUtils.isNotBlank(webUrl)) {
            return webUrl.trim();
        }
        String host = ConfigurationEntry.SERVER_HOST.getValue(getController());
        if (StringUtils.isBlank(host)) {
            return null;
        }
        return host.contains("://") ? host.trim() : "http://" + host.trim();
    }

    private String getRpcURL() {
        String rpcUrl = ConfigurationEntry.SERVER_HTTP_TUNNEL_RPC_URL.getValue(getController());
        if (StringUtils.isNotBlank(rpcUrl)) {
            return rpcUrl.trim();
        }
        return Util.removeLastSlashFromURI(getWebBaseURL()) + RPC_PATH;
    }

    @Override
    public String toString() {
        // Logged in is tested first because it already implies connected.
        return "ServerClient to " + getServerString() + (isLoggedIn() ? " (logged in)"
            : isConnected() ? " (connected)" : "");
    }
}
