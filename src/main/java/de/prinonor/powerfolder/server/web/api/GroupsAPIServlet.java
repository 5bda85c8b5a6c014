/*
 * Serves the groups API by registering eight group actions and handing both GET and POST requests
 * to the same callAction dispatch.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.api.group.GetAccountsAction;
import de.prinonor.powerfolder.server.web.api.group.GetAllAction;
import de.prinonor.powerfolder.server.web.api.group.GetOrganizationsAction;
import de.prinonor.powerfolder.server.web.api.group.GrantAction;
import de.prinonor.powerfolder.server.web.api.group.LeaveAction;
import de.prinonor.powerfolder.server.web.api.group.RemoveAccountAction;
import de.prinonor.powerfolder.server.web.api.group.RemoveChildGroupAction;
import de.prinonor.powerfolder.server.web.api.group.RevokeAllAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The groups API (web starter: "/api/groups"): the group actions, selected by the parameter
 * "action" (e.g. action=getAll, action=leave&id=...). GET and POST are dispatched alike.
 */
@SuppressWarnings("serial")
public class GroupsAPIServlet extends AbstractAPIServlet {

    public GroupsAPIServlet(Controller controller) {
        super(controller);
        // Each action is registered under the name derived from its class: getAll, getAccounts,
        // getOrganizations, grant, leave, removeAccount, removeChildGroup and revokeAll. If two
        // actions derived the same name, only the one added last would remain reachable.
        addAction(new GetAllAction(controller));
        addAction(new GetAccountsAction(controller));
        addAction(new GetOrganizationsAction(controller));
        addAction(new GrantAction(controller));
        addAction(new LeaveAction(controller));
        addAction(new RemoveAccountAction(controller));
        addAction(new RemoveChildGroupAction(controller));
        addAction(new RevokeAllAction(controller));
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        callAction(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        callAction(request, response);
    }
}
