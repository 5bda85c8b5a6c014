/*
 * Sends each HTTP request either down the local filter chain or, through the LocalRequestServlet
 * dispatcher, to another cluster server chosen by the request's folder, by the account's home
 * server or by an explicit target id. doFilter lets paths in UNPROXIED_PATH_PREFIXES through at
 * once, then mounts the folders the request needs, and only when the request context has no
 * resolved folder does it try the folder's host, then the account's server for non-admins or a
 * chosen target server for admins. Each proxy helper returns true when doFilter must stop and
 * false when it should carry on. Several paths check LocalRequestServlet.isAlreadyProxied and
 * serve a request locally rather than forwarding it again.
 */
package de.prinonor.powerfolder.server.web.proxy;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.WOPIToken;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.net.UrlNormalizer;
import de.prinonor.powerfolder.server.cluster.FolderAccountListener;
import de.prinonor.powerfolder.server.cluster.ServerBalancer;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.server.web.core.WebRequestContext;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.client.ClientProtocolException;

public class ReverseProxyFilter extends PFComponent implements Filter {
	/**
	 * Both headers are set only on responses passed to the local filter chain, naming the node
	 * that answered.
	 */
	private static final String SERVER_ID_HEADER = "PF-Server-ID";
	private static final String SERVER_NAME_HEADER = "PF-Server-Name";

    /**
     * One key serves as request attribute, request parameter and session attribute, so a value set
     * in any of these is read by proxyToTargetServer.
     */
    public static final String TARGET_SERVER_ID_ATTRIBUTE = "targetServerID";

    /**
     * All forwarding goes through this servlet, which receives the destination as the ServerInfo
     * stored in the request attribute "TARGET_SERVER".
     */
    private LocalRequestServlet dispatcher;
	private ServerBalancer clusterManager;
	private FolderAccountListener folderMounter;

    /**
     * Read once in the constructor, so later configuration changes do not reach an existing
     * filter.
     */
    private boolean reverseProxyToSelf;

    /**
     * Matched with String.startsWith, so "/jsx" matches "/js" as well. Iteration order of the
     * HashSet does not matter because every match leads to the same local handling.
     */
    public static Set<String> UNPROXIED_PATH_PREFIXES;

    static {
        UNPROXIED_PATH_PREFIXES = new HashSet<String>();
        UNPROXIED_PATH_PREFIXES.add("/rpc");
        UNPROXIED_PATH_PREFIXES.add("/payment");
        UNPROXIED_PATH_PREFIXES.add("/activate");
        UNPROXIED_PATH_PREFIXES.add("/service");
        UNPROXIED_PATH_PREFIXES.add("/login");
        UNPROXIED_PATH_PREFIXES.add("/logout");
        UNPROXIED_PATH_PREFIXES.add("/favicon.ico");
        UNPROXIED_PATH_PREFIXES.add("/js");
        UNPROXIED_PATH_PREFIXES.add("/css");
        UNPROXIED_PATH_PREFIXES.add("/icon");
        UNPROXIED_PATH_PREFIXES.add("/skins");
		UNPROXIED_PATH_PREFIXES.add("/admin/groups");
		UNPROXIED_PATH_PREFIXES.add("/register/server");
        UNPROXIED_PATH_PREFIXES.add("/download_client");
        UNPROXIED_PATH_PREFIXES.add("/client_deployment");
		UNPROXIED_PATH_PREFIXES.add("/cluster");
		UNPROXIED_PATH_PREFIXES.add("/cmp/monitor");
		UNPROXIED_PATH_PREFIXES.add("/testavailability");
        UNPROXIED_PATH_PREFIXES.add("/branding");
        UNPROXIED_PATH_PREFIXES.add("/locales");
        UNPROXIED_PATH_PREFIXES.add("/images");
        UNPROXIED_PATH_PREFIXES.add("/fonts");
        UNPROXIED_PATH_PREFIXES.add("/avatars");
        UNPROXIED_PATH_PREFIXES.add("/websocket");
        UNPROXIED_PATH_PREFIXES.add("/websocket_client");
        UNPROXIED_PATH_PREFIXES.add("/d2d");
        UNPROXIED_PATH_PREFIXES.add("/api/idpd");
        UNPROXIED_PATH_PREFIXES.add("/files");
        UNPROXIED_PATH_PREFIXES.add("/wapi/messages");
        UNPROXIED_PATH_PREFIXES.add("/wapi/logs");
    }

	/**
	 * The folder mounter and cluster manager are fetched from the ServerContext of the controller
	 * at construction and passed to Reject.ifNull.
	 */
	public ReverseProxyFilter(Controller controller,
		LocalRequestServlet dispatcher)
	{
		super(controller);
		this.dispatcher = dispatcher;
		folderMounter = ServerContext.getInstance(getController()).getFolderMounter();
		Reject.ifNull(folderMounter, "Folder mounter");
		clusterManager = ServerContext.getInstance(getController()).getClusterManager();
		Reject.ifNull(clusterManager, "Cluster manager");

        reverseProxyToSelf = ConfigurationServerEntry.HTTP_REVERSE_PROXY_TO_SELF.getValueBoolean(getController());
	}

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
		FilterChain chain) throws IOException, ServletException
	{
		// Non-HTTP traffic is passed on unchanged, with no server headers and no mounting.
		if (!(request instanceof HttpServletRequest && response instanceof HttpServletResponse)) {
			chain.doFilter(request, response);
			return;
		}

		// Both collaborators are fetched again here if they are null, so doFilter does not depend
		// on the constructor's values alone.
		if (folderMounter == null) {
			folderMounter = ServerContext.getInstance(getController()).getFolderMounter();
		}

		if (clusterManager == null) {
			clusterManager = ServerContext.getInstance(getController()).getClusterManager();
		}

		HttpServletRequest httpReq = (HttpServletRequest) request;
		HttpServletResponse httpRes = (HttpServletResponse) response;
        String requestURI = httpReq.getRequestURI();

		// A match ends handling here, before any folder mounting or proxy decision.
		for (String unproxiedPrefix : UNPROXIED_PATH_PREFIXES) {
			if (requestURI.startsWith(unproxiedPrefix)) {
                setServerHeaders(httpRes);
				chain.doFilter(request, response);
				return;
			}
		}

        // CMIS migration paths target any alive server
        if (isCmisMigrationPath(requestURI)) {
            // If no server is alive the attribute stays unset and proxyToTargetServer falls back
            // to the parameter, session or account server. Only the admin branch below reads this
            // attribute.
            ServerInfo si = clusterManager.findAliveServer();
            if (si != null) {
                httpReq.setAttribute(TARGET_SERVER_ID_ATTRIBUTE, si.getId());
            }
        }

		// Null for anonymous requests, which then skip account-based routing.
		Account account = WebAuth.getAccount();
		WebRequestContext ctx = WebRequestContext.getInstance(httpReq);
		// Mount the folders this request needs
		String folderId = ctx.getFolderId();
		// Mounting runs before the getFolder check below, for every request outside the unproxied
		// prefixes.
		prepareMountedFolders(httpReq);

		// Proxying is considered only when getFolder is null. Otherwise the request goes straight
		// to the local decision below.
		if (ctx.getFolder() == null) {
            // Folder-based routing is tried before account-based routing; a false result lets the
            // account branch run.
            if (StringUtils.isNotBlank(folderId)) {
                if (proxyToFolderHost(httpReq, httpRes, chain, folderId)) {
                    return;
                }
			}
			if (account != null) {
                if (!account.hasPermission(AdminPermission.INSTANCE)) {
                    if (proxyToAccountServer(httpReq, httpRes, account)) {
                        return;
                    }
                } else if (proxyToTargetServer(httpReq, httpRes, account)) {
                    // Admins may choose the target server explicitly
                    return;
                }
            }
        }

		// No other host serves this request
		boolean proxied = LocalRequestServlet.isAlreadyProxied(httpReq);
		// With reverse proxy to self enabled, even locally served requests go through the
		// dispatcher aimed at this node, unless they were already proxied; only the chain path
		// sets the server headers.
		if (reverseProxyToSelf && !proxied) {
            httpReq.setAttribute("TARGET_SERVER", ServerContext.getInstance(getController()).getLocalServerInfo());
            try {
                dispatcher.service(httpReq, httpRes);
            } catch (ClientProtocolException e) {
                // Protocol errors of the proxied request are ignored
            }
        } else {
            setServerHeaders(httpRes);
            chain.doFilter(request, response);
        }
	}

    /**
     * Matched as plain prefixes of the request URI.
     */
    private static boolean isCmisMigrationPath(String requestURI) {
        return requestURI.startsWith("/admin/cmis-migration-dashboard")
                || requestURI.startsWith("/wapi/cmis-migration")
                || requestURI.startsWith("/api/cmis-migration");
    }

    //
    // Private
    //

    private boolean proxyToTargetServer(HttpServletRequest httpReq, HttpServletResponse httpRes, Account account) throws ServletException, IOException {
        // Read first but checked only after the target id is resolved and stored in the session,
        // so an already proxied request still updates the session choice.
        boolean proxied = LocalRequestServlet.isAlreadyProxied(httpReq);
        // Lookup order is request attribute, then request parameter, then session, then the
        // account's server. Example: an admin sends targetServerID=X once; X is saved to the
        // session below and later requests without the parameter reuse X.
        String targetServerId = (String) httpReq.getAttribute(TARGET_SERVER_ID_ATTRIBUTE);
        if (StringUtils.isBlank(targetServerId)) {
            targetServerId = httpReq.getParameter(TARGET_SERVER_ID_ATTRIBUTE);
        }
        if (StringUtils.isBlank(targetServerId)) {
            // getSession(false) never creates a session, so without one this source is skipped.
            HttpSession session = httpReq.getSession(false);
            if (session != null) {
                targetServerId = (String) session.getAttribute(TARGET_SERVER_ID_ATTRIBUTE);
            }
        }
        if (StringUtils.isBlank(targetServerId) && account != null) {
            // Fall back to the server of the account
            targetServerId = account.getServer() != null ? account.getServer().getId() : null;
        }
        // No id from any source means the request is left to local handling.
        if (StringUtils.isBlank(targetServerId)) {
            return false;
        }
        // Remember the target server in the session
        HttpSession session = httpReq.getSession(false);
        if (session != null) {
            session.setAttribute(TARGET_SERVER_ID_ATTRIBUTE, targetServerId);
        }
        if (proxied) {
            if (isFine()) {
                logFine("Request from " + httpReq.getRemoteAddr()
                        + " already proxied by PowerFolder, serving local");
            }
            return false;
        }
        // A target equal to this node needs no forwarding.
        if (ServerContext.getInstance(getController()).getLocalServerInfo().getId().equals(targetServerId)) {
            return false;
        }
        // An unknown id gives null and ends in false.
        ServerInfo targetServer = DAOProvider.getInstance(getController()).getServerDAO().findByID(targetServerId);
        // A dead target is logged at fine level and the request is served locally.
        if (targetServer != null && !clusterManager.isServerDead(targetServer)) {
            httpReq.setAttribute("TARGET_SERVER", targetServer);
            try {
                dispatcher.service(httpReq, httpRes);
            } catch (ClientProtocolException e) {
                // Protocol errors of the proxied request are ignored
            }
            return true;
        } else if (targetServer != null) {
            if (isFine()) {
                logFine("Serving request locally. Won't reverse proxy from "
                                + httpReq.getRemoteAddr() + " to dead server "
                                + targetServer.getName());
            }
            return false;
        }
        return false;
    }

	private boolean proxyToAccountServer(HttpServletRequest httpReq, HttpServletResponse httpRes, Account account) throws
        IOException, ServletException
	{
		// accountServer starts as the account's home server; null or equal to the local server
		// leads straight to the final false.
		boolean proxied = LocalRequestServlet.isAlreadyProxied(httpReq);
		ServerInfo accountServer = account.getServer();
        ServerInfo localServer = ServerContext.getInstance(getController()).getLocalServerInfo();
        if (accountServer != null && !localServer.equals(accountServer)) {
            // When the cluster manager reports the account as switchable, accountServer is read
            // from the account again and the account is stored through the AccountDAO, so the
            // checks below use the server the account holds after that call.
            if (clusterManager.isAccountSwitchable(account)) {
                // Migrate account
                accountServer = account.getServer();
                DAOProvider.getInstance(getController()).getAccountDAO().store(account);
            }
        }
		if (accountServer != null && !localServer.equals(accountServer)) {
            // Both web URLs must be set; if either is blank the method returns false without
            // proxying, even to an alive server.
            if (StringUtils.isNotBlank(localServer.getWebUrl()) && StringUtils.isNotBlank(accountServer.getWebUrl())) {
                String requestURI = WebUrls.buildUrl(getController(), httpReq.getRequestURI());
                // Example: with local web URL L and account server web URL R, a built URL of L
                // followed by "/files/a" becomes R followed by "/files/a"; it differs, so the
                // client is redirected. If the built URL does not contain L it stays equal and the
                // proxy branch below runs instead.
                String redirectURI = requestURI.replace(localServer.getWebUrl(), accountServer.getWebUrl());
                if (!redirectURI.equals(requestURI)) {
                    // Domain replacement OK. Redirect.
                    if (StringUtils
                            .isNotBlank(httpReq.getQueryString())) {
                        // getRequestURI excludes the query string, so it is appended to keep the
                        // request's parameters across the redirect.
                        redirectURI += "?" + httpReq.getQueryString();
                    }
                    if (isFine()) {
                        logFine(account.getUsername() + " is hosted on "
                                + accountServer.getName()
                                + ". Requested URI: "
                                + httpReq.getRequestURI()
                                + ". Sending redirect to " + redirectURI);
                    }
                    httpRes.sendRedirect(redirectURI);
                    return true;
                }
                // Proxy
                if (clusterManager.isServerAlive(accountServer)) {
                    if (!proxied) {
                        if (isFine()) {
                            logFine(account.getUsername() + " is served by "
                                    + accountServer.getName()
                                    + ". Proxing request to node: "
                                    + httpReq.getRequestURI());
                        }
                        httpReq.setAttribute("TARGET_SERVER", accountServer);
                        try {
                            dispatcher.service(httpReq, httpRes);
                        } catch (ClientProtocolException e) {
                            // Protocol errors of the proxied request are ignored
                        }
                        return true;
                    }
                    if (isFine()) {
                        logFine("Request from " + httpReq.getRemoteAddr()
                                + " already proxied by PowerFolder, serving local");
                    }
                    return false;
                } else {
                    logFine("Serving request locally. Won't reverse proxy from "
                                    + httpReq.getRemoteAddr() + " to dead server "
                                    + accountServer.getName());
                    return false;
                }
			}
		}
		return false;
	}

    private boolean proxyToFolderHost(HttpServletRequest httpReq, HttpServletResponse httpRes, FilterChain chain, String folderId) throws
        ServletException, IOException
    {
		boolean proxied = LocalRequestServlet.isAlreadyProxied(httpReq);
		DAOProvider daos = DAOProvider.getInstance(getController());
		// An unknown folder id gives a null FolderInfo, no node, and a false result.
		FolderInfo fInfo = daos.getFolderInfoDAO().findByID(folderId);
		ServerInfo node = null;
		if (fInfo != null) {
			node = daos.getFolderSettingsDao().findServerOfFolder(fInfo);
		}
		if (node != null) {
			if (isFine()) {
				logFine("Folder (" + folderId + ") is mounted on " + node);
			}
			ServerInfo localServer = ServerContext.getInstance(getController())
				.getLocalServerInfo();
			// A dead cluster node whose folder mountFolder mounts here is replaced by the local
			// server, so the request is served here rather than sent to the dead node.
			if (!node.equals(localServer) && node.isClusterServer()
				&& clusterManager.isServerDead(node)
				&& folderMounter.mountFolder(fInfo))
			{
				// this node is dead, but the folder is allowed, so its
				// reasonable to switch folder node to localserver
				node = localServer;
			}
			// Includes the case above, where a dead node was replaced by the local server and the
			// request stays here.
			if (!node.equals(localServer)) {
				String requestURI = WebUrls.buildUrl(getController(),
					httpReq.getRequestURI());
				String redirectURI;
                // With no local or node web URL there is nothing to replace, so the node builds
                // the URL from the request path itself.
                if (localServer.getWebUrl() != null && node.getWebUrl() != null) {
                    redirectURI = requestURI.replace(localServer.getWebUrl(), node.getWebUrl());
                } else {
                    redirectURI = node.getURL(httpReq.getRequestURI());
                }
                // When the URLs differ the request is forwarded through the dispatcher to the node
                // with the extra "serviceURL" attribute, not redirected, and this path does not
                // consult isAlreadyProxied.
                if (!redirectURI.equals(requestURI)) {
                    // Domain replacement OK. Redirect.
                    if (isFine()) {
						logFine(node + " is hosted on " + node.getName()
								+ ". Requested URI: " + httpReq.getRequestURI()
								+ ". Sending redirect to " + redirectURI);
					}
					// The 503 status is set but false is returned, so doFilter goes on to account
					// routing and local serving with that status already on the response.
					if (node.isFederatedService() && !UrlNormalizer.isReachable(node)) {
						// Federated service not available
						httpRes.setStatus(StatusCode.SERVICE_UNAVAILABLE
							.getCode());
						return false;
					}
                    // A federated node with no access token for the user: the actions
                    // "removeFolder" and "leave" are answered by the local chain and end handling.
                    // The query string appended to redirectURI is used only in the log message.
                    if (node.isFederatedService()) {
						Account user = WebAuth.getAccount();
						if (user != null
							&& StringUtils.isBlank(user.getToken(node)))
						{
                            if ("removeFolder".equals(httpReq
                                    .getParameter("action"))) {
								if (StringUtils
									.isNotBlank(httpReq.getQueryString()))
								{
									redirectURI += "?"
											+ httpReq.getQueryString();
								}
								logInfo(user.getUsername()
										+ " has no Access-Token, answering local: "
										+ redirectURI);
								setServerHeaders(httpRes);
								chain.doFilter(httpReq, httpRes);
								return true;
                            } else if ("leave".equals(httpReq
                                    .getParameter("action"))) {
                                if (StringUtils
                                        .isNotBlank(httpReq.getQueryString()))
                                {
                                    redirectURI += "?"
                                            + httpReq.getQueryString();
                                }
                                logInfo(user.getUsername()
                                        + " has no Access-Token, answering local: "
                                        + redirectURI);
                                setServerHeaders(httpRes);
                                chain.doFilter(httpReq, httpRes);
                                return true;
							}
						}
					}
					// Gives the target the local web URL, which may be null here.
					httpReq.setAttribute("serviceURL", localServer.getWebUrl());
					httpReq.setAttribute("TARGET_SERVER", node);
                    try {
                        dispatcher.service(httpReq, httpRes);
                    } catch (ClientProtocolException e) {
                        // Protocol errors of the proxied request are ignored
                    }
                    return true;
                }
				// Proxy
				if (clusterManager.isServerAlive(node)) {
					if (!proxied) {
						if (isFine()) {
							logFine(node + " is mounted on " + node.getName()
									+ ". Proxing request to node: "
									+ httpReq.getRequestURI());
						}
						httpReq.setAttribute("TARGET_SERVER", node);
                        // A NullPointerException from the dispatcher is swallowed here too, and
                        // the request still counts as handled.
                        try {
                            dispatcher.service(httpReq, httpRes);
                        } catch (ClientProtocolException e) {
                            // Protocol errors of the proxied request are ignored
                        } catch (NullPointerException e) {
							// Ignored as well
						}
						return true;
					}
					if (isFine()) {
						logFine("Request from " + httpReq.getRemoteAddr()
								+ " already proxied by PowerFolder, serving local. Folder "
								+ node);
					}
					return false;
				} else {
					// An unresponsive node is logged at warning level and the request falls
					// through to local handling.
					logWarning("Not proxying request from "
							+ httpReq.getRemoteAddr() + " for folder "
							+ folderId + " to its host " + node.getName()
							+ ": host is not answering (restarting?), serving locally instead");
					return false;
				}
			}
		}
        return false;
    }

	/**
	 * Mounts the folders needed to serve the request.
	 */
	private void prepareMountedFolders(HttpServletRequest httpReq) {
		// Called once per request from doFilter, before any routing, for every path outside
		// UNPROXIED_PATH_PREFIXES.
		WebRequestContext ctx = WebRequestContext.getInstance(httpReq);
		String folderId = ctx.getFolderId();
		Account account = WebAuth.getAccount();
		if (account != null) {
			// Without a folder id every folder of the account is mounted; the returned count is
			// only logged.
			if (StringUtils.isBlank(folderId)) {
				int mounted = folderMounter.mountFolders(account);
				if (mounted > 0 && isFine()) {
					logFine(httpReq.getRequestURI() + " -> mounted " + mounted
							+ " folders of " + account.getUsername());
				}
			} else {
				// With a folder id only that folder is mounted; the log line also resolves the
				// folder's name through the controller.
				FolderInfo foInfo = FolderInfoFactory
					.lookupInstance(folderId);
				if (folderMounter.mountFolder(foInfo) && isFine()) {
					logFine(httpReq.getRequestURI() + " -> mounted folder "
							+ foInfo.getFolder(getController()).getName());
				}
			}
		}
		// Anonymous file link requests mount the folder behind the link when the link and its
		// folder exist.
		if (account == null && ctx.isFileLinkRequest()) {
			FileLink link = ctx.getFileLink();
			if (link != null && link.getFolderInfo() != null
					&& folderMounter.mountFolder(link.getFolderInfo()))
			{
				if (isFine()) {
					logFine(httpReq.getRequestURI()
							+ " -> mounted folder of public link "
							+ link.getFolderInfo());
				}
			}
		}

		// This step runs whatever the account is, so for a logged-in user the same folder can be
		// passed to mountFolder a second time.
		if (httpReq.getRequestURI().startsWith("/preparefilelink")
				|| ctx.isOnlyOfficeRequest() || ctx.isWopiRequest())
		{

			if (ctx.isWopiRequest()) {
				WOPIToken token = WOPIToken.create(httpReq);
				// For WOPI requests the folder id comes from the token instead of the request
				// context; with no token it becomes null.
				folderId = token != null ? token.getFolderId() : null;
			}
			FolderInfo foInfo = FolderInfoFactory.lookupInstance(folderId);
			folderMounter.mountFolder(foInfo);
		}
	}

	// UTIL ******************************************************************

	private void setServerHeaders(HttpServletResponse httpRes) {
		// The values come from the local server info, so every locally served response names this
		// node.
		ServerInfo sInfo = ServerContext.getInstance(getController()).getLocalServerInfo();
		httpRes.setHeader(SERVER_ID_HEADER, sInfo.getId());
		httpRes.setHeader(SERVER_NAME_HEADER, sInfo.getName());
	}
}
