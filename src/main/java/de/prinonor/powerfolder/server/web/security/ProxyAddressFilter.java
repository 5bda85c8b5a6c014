/*
 * Installs a request wrapper so that everything after this filter in the chain sees the client
 * address and port worked out by RequestUtil, not the raw connection values. Before wrapping,
 * requests whose proxy header claims loopback as the client are logged once per connection
 * address. Logging stops at a fixed number of distinct addresses, held in a static set shared by
 * all filter instances. Non-HTTP requests pass through unwrapped.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps HTTP requests so that the client address and port are resolved via
 * {@link RequestUtil}. Requests whose proxy header claims the loopback address
 * as client are logged once per source address.
 */
public class ProxyAddressFilter implements Filter {
    private static final Logger LOG = Logger.getLogger(ProxyAddressFilter.class.getName());

    /** Source addresses already logged; the set is capped in size. */
    private static final Set<String> loggedProxyAddresses = ConcurrentHashMap.newKeySet();
    /**
     * Once this many distinct addresses have been logged, no new address is logged again, since
     * the shown code never clears the set.
     */
    private static final int MAX_LOGGED_ADDRESSES = 1000;

    private final Controller controller;

    public ProxyAddressFilter(Controller controller) {
        this.controller = controller;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException { /* no-op */ }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        if (!(request instanceof HttpServletRequest)) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest httpRequest = (HttpServletRequest) request;

        // add returns false for an address already in the set, so each address is logged only
        // once. The logged address is the raw connection address, because the wrapper is applied
        // only afterwards.
        if (RequestUtil.isFromLoopbackProxy(httpRequest)
            && loggedProxyAddresses.size() < MAX_LOGGED_ADDRESSES
            && loggedProxyAddresses.add(httpRequest.getRemoteAddr()))
        {
            // Only the first request per source address is logged.
            LOG.info("Requests from " + httpRequest.getRemoteAddr()
                + " carry a proxy header claiming the loopback address as the client - disregarded, the connection address counts. First: "
                + httpRequest.getRequestURI());
        }

        ProxiedRequest proxiedReq = new ProxiedRequest(httpRequest);
        chain.doFilter(proxiedReq, response);
    }

    @Override
    public void destroy() { /* no-op */ }

    /**
     * Servlet request that reports the resolved client address and port as
     * the caller's address.
     */
    public static class ProxiedRequest extends HttpServletRequestWrapper {

        private static final int SERIAL_VERSION_UID = 0;

        public ProxiedRequest(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getRemoteAddr() {
            // RequestUtil is consulted only when the wrapped request is HTTP; otherwise the
            // container's value stands.
            if (!(getRequest() instanceof HttpServletRequest)) {
                return super.getRemoteAddr();
            }
            return RequestUtil.getClientAddress((HttpServletRequest) getRequest());
        }

        @Override
        public String getRemoteHost() {
            // Returns the resolved address rather than a host name, so no reverse DNS lookup takes
            // place.
            return getRemoteAddr();
        }

        @Override
        public int getRemotePort() {
            if (!(getRequest() instanceof HttpServletRequest)) {
                return super.getRemotePort();
            }
            // The forwarded client entry (null if not relayed by a loopback proxy); its port is
            // known only if the proxy wrote one ("ip:port"), otherwise 0.
            String client = RequestUtil.getForwardedFor((HttpServletRequest) getRequest());
            if (client == null) {
                return super.getRemotePort();
            }
            int port = NetworkUtil.portOf(client);
            // Example: a forwarded entry of host:51234 yields 51234. Any non-positive result from
            // portOf is reported as 0.
            return port > 0 ? port : 0;
        }

        @Override
        public String toString() {
            return "Wrapped:" + super.toString();
        }
    }
}
