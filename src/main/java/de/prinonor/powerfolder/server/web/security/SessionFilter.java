/*
 * Binds a logged-in account to the request thread for the rest of the filter chain. For HTTP
 * requests, WebAuth.authenticate resolves the account and WebAuth.setSessionAccount binds it, then
 * the chain runs under it. Login, permission and rate exceptions that escape the chain become 401
 * or a login redirect, 403 and 429 here. The finally block always clears the thread's account, so
 * a reused worker thread never carries it into its next request.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.NotLoggedInException;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.security.TooManyRequestException;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The server's session and authentication filter. For every request it
 * <ol>
 * <li>stores the {@link Controller} on the request (read by {@link ControllerLocator}),</li>
 * <li>authenticates the request through {@link WebAuth#authenticate} and makes the account the
 * thread's account for the rest of the chain,</li>
 * <li>clears the thread's account when the request is done.</li>
 * </ol>
 * Exceptions the pages throw for a missing login, a missing permission or too many requests
 * are answered with 401 (or a redirect to the login page), 403 and 429.
 */
public class SessionFilter implements Filter {

    private static final Logger LOG = Logger.getLogger(SessionFilter.class.getName());

    /**
     * Request attribute that holds the controller.
     */
    public static final String CONTROLLER_ATTRIBUTE_NAME = "SessionFilter.CONTROLLER";

    /**
     * Shared by every request this filter handles; the constructor guarantees it is never null.
     */
    private final Controller controller;

    /**
     * @param controller
     *            the controller that serves the requests
     */
    public SessionFilter(Controller controller) {
        // Rejecting null here means doFilter never stores a null controller attribute.
        Reject.ifNull(controller, "Controller");
        this.controller = controller;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        // Set before the type check so that even non-HTTP requests carry the controller.
        request.setAttribute(CONTROLLER_ATTRIBUTE_NAME, controller);
        if (!(request instanceof HttpServletRequest)
            || !(response instanceof HttpServletResponse))
        {
            // Non-HTTP requests skip authentication entirely, and no account is bound on this
            // path.
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest httpReq = (HttpServletRequest) request;
        HttpServletResponse httpResp = (HttpServletResponse) response;
        try {
            // Exceptions from authentication itself and from pages further down the chain land in
            // the same catch blocks below.
            Account account = WebAuth.authenticate(controller, httpReq);
            WebAuth.setSessionAccount(account, httpReq);
            chain.doFilter(request, response);
        } catch (NotLoggedInException e) {
            handleNotLoggedIn(httpReq, httpResp);
        } catch (SecurityException e) {
            LOG.log(Level.FINE, "Permission denied on " + httpReq.getRequestURI() + ": " + e);
            // sendError on a committed response throws IllegalStateException, so once the page has
            // flushed output the denial is only logged.
            if (!httpResp.isCommitted()) {
                httpResp.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
            }
        } catch (TooManyRequestException e) {
            LOG.log(Level.FINE, "Too many requests from " + httpReq.getRemoteAddr() + " on "
                + httpReq.getRequestURI());
            if (!httpResp.isCommitted()) {
                // HttpServletResponse defines no constant for 429, so the number is written out.
                httpResp.sendError(429, "Too many requests");
            }
        } finally {
            // Runs after success and after every caught or propagating exception, so the account
            // never outlives the request.
            WebAuth.clearAccount();
        }
    }

    /**
     * JSON and non-GET requests get 401; a browser page request is sent to the login page, which
     * returns to the page after login.
     */
    private void handleNotLoggedIn(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // Once output is flushed, neither sendError nor sendRedirect can work, so the request just
        // ends.
        if (response.isCommitted()) {
            return;
        }
        // A POST or a JSON call without login gets 401, while a plain browser GET is redirected
        // instead.
        if (RequestUtil.isJsonRequest(request) || !"GET".equalsIgnoreCase(request.getMethod())) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not logged in");
            return;
        }
        // Example: GET /files/abc?sort=name redirects to /login?originalURI= followed by the
        // URL-encoded "/files/abc?sort=name".
        String originalURI = request.getRequestURI();
        if (request.getQueryString() != null) {
            originalURI += "?" + request.getQueryString();
        }
        response.sendRedirect("/login?originalURI=" + VelocityTools.URLEncode(originalURI));
    }
}
