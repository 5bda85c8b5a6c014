/*
 * Handles a GET by invalidating the HTTP session, logging out through the controller's security
 * manager and redirecting to the login URL.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.core.BaseWebServlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * /logout: ends the web session and sends the browser to the login page.
 */
public class LogoutServlet extends BaseWebServlet {

    public LogoutServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        // getSession(false) avoids creating a session just to end it.
        HttpSession session = request.getSession(false);
        if (session != null) {
            session.invalidate();
        }
        // This runs even when there was no session, so the security manager logout always happens.
        getController().getSecurityManager().logout();
        response.sendRedirect(getURL("login"));
    }
}
