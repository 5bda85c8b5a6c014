/*
 * Times each HTTP request that passes through the filter chain. A profiling entry is opened before
 * the rest of the chain runs and closed afterwards, and its label is built from the shortened
 * request URI plus the "action" parameter when one is present. Requests that are not HTTP are
 * passed on without any profiling.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ProfilingFilter implements Filter {

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain chain) throws IOException, ServletException {

        if (request instanceof HttpServletRequest) {
            HttpServletRequest hsr = (HttpServletRequest) request;
            String action = null;
            // Reading a parameter can throw a runtime exception, for example while parsing a
            // malformed body. In that case the entry is labelled by the URI alone.
            try {
                action = hsr.getParameter("action");
            } catch (RuntimeException e) {
                // OK
            }

            ProfilingEntry profilingEntry = null;
            if (Profiling.ENABLED) {
                // The label is "URI:" plus the shortened URI, and when an action parameter is
                // present "#" and the action are appended. Each distinct action is therefore
                // profiled separately.
                String requestURI = "URI:"
                    + Profiling.shortenURI(hsr.getRequestURI());
                if (action != null) {
                    profilingEntry = Profiling.start(requestURI + "#" + action);
                } else {
                    profilingEntry = Profiling.start(requestURI);
                }
            }

            // The entry is ended in finally so that it is closed even when a later filter or the
            // servlet throws. When profiling is disabled, end receives null.
            try {
                chain.doFilter(request, response);
            } finally {
                Profiling.end(profilingEntry);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }
}
