/*
 * Servlet filter that decides which account, if any, a web request acts as. It accepts the
 * AccountInfo stored in the session only when it matches the client's current valid account, and
 * publishes that account through WebAuth while the rest of the chain runs. A security exception
 * from downstream becomes a 401 reply, and the account is cleared afterwards.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Perform the authentication for any incomming request for the WebAccess.
 * <p>
 * THIS IS A TRUSTED BLACKBOX. DO NOT MODIFY WITHOUT HAVING A LEAAAAAAAAD
 * HELMET!
 * 
 */
public class AuthenticationFilter extends Loggable implements Filter {

    private ServerClient client;

    public AuthenticationFilter(ServerClient client) {
        Reject.ifNull(client, "Client");
        this.client = client;
    }

    /**
     * Check the access..
     *
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
        FilterChain chain) throws IOException, ServletException
    {
        Reject.ifFalse(request instanceof HttpServletRequest,
            "Unable to authenticate request, invalid request");
        final HttpServletRequest req = (HttpServletRequest) request;
        final HttpServletResponse res = (HttpServletResponse) response;
        
        // Check session
        HttpSession session = req.getSession(false);
        // getSession(false) creates no session; with no session or no "AuthFilter.user" attribute,
        // the request proceeds with a null account.
        AccountInfo sessionAuth = session != null
            ? (AccountInfo) session.getAttribute(
                "AuthFilter.user")
            : null;
        
        Account activeAccount = null;
        if (sessionAuth != null) {
            Account clientAccount = client.getAccount();
            // The session value is only an identity to compare against; e.g. a session holding OID
            // A while the client's account has OID B leaves the account null.
            if (clientAccount != null && clientAccount.isValid()
                && sessionAuth.getOID().equals(clientAccount.getOID()))
            {
                activeAccount = clientAccount;
            }
        }

        try {
            WebAuth.setSessionAccount(activeAccount, req);
            chain.doFilter(request, response);
        } catch (de.prinonor.powerfolder.security.SecurityException e) {
            logWarning("Security exception for " + req.getRequestURI() + ". "
                + e.toString());
            // Only this exception type is mapped to 401 with its message; other exceptions
            // propagate unchanged.
            res.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        } finally {
            // Runs on success and failure alike, so the account set above does not outlive this
            // request.
            WebAuth.clearAccount();
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }
}
