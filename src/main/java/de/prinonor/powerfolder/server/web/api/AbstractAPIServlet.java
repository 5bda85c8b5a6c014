/*
 * Dispatches JSON API requests to registered actions by the request's action parameter, matching
 * names case-insensitively. Subclasses register their actions with addAction, usually in the
 * constructor, and route their HTTP methods to callAction. callAction resolves the action and runs
 * it. If the response is then still uncommitted and the permission check fails, it answers with a
 * permission error.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.core.BaseWebServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A JSON API servlet made of actions. The request parameter "action" selects the action by its
 * name ({@link AbstractAPIAction#getName()}, any case), e.g. action=render for RenderAction.
 * The action checks the permissions and writes the response; if it returns without an answer
 * because the check failed, the caller gets 401 (not logged in) or 403.
 */
@SuppressWarnings("serial")
public abstract class AbstractAPIServlet extends BaseWebServlet {

    /**
     * Keyed by the lower-cased action name; lookups are lower-cased too, so "GetAll", "getall" and
     * " getAll " find the same action. Registration order is kept.
     */
    private final Map<String, AbstractAPIAction> actions = new LinkedHashMap<>();

    protected AbstractAPIServlet(Controller controller) {
        super(controller);
    }

    /**
     * Registers an action under its name; a later action with the same name replaces it.
     */
    protected final void addAction(AbstractAPIAction action) {
        // Locale.ROOT keeps the lower-casing independent of the server's default locale, where
        // some letters lower-case differently.
        actions.put(action.getName().toLowerCase(Locale.ROOT), action);
    }

    /**
     * Runs the action the request names: 400 without "action", 404 for an unknown one, 401/403
     * if its permission check fails.
     */
    protected final void callAction(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        String name = request.getParameter(ACTION);
        if (StringUtils.isBlank(name)) {
            sendMessageWithStatus(request, response, "Missing parameter: " + ACTION,
                HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // The parameter is trimmed as well as lower-cased, unlike the key in addAction, since it
        // may carry surrounding spaces.
        AbstractAPIAction action = actions.get(name.trim().toLowerCase(Locale.ROOT));
        if (action == null) {
            notFound(request, response, "Unknown action: " + name.trim());
            return;
        }
        action.execute(request, response);
        // An action whose permission check fails returns without an answer.
        if (!response.isCommitted() && !action.checkPermissions(request, response)) {
            // Answers 403 when an account is logged in but lacks the permission, and 401 when no
            // one is logged in.
            int status = isLoggedIn()
                ? HttpServletResponse.SC_FORBIDDEN
                : HttpServletResponse.SC_UNAUTHORIZED;
            sendMessageWithStatus(request, response, t(request, "api.permission_denied"),
                status);
        }
    }
}
