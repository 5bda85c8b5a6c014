/*
 * Returns, as JSON, the organizations linked to one group, for callers who are at least group
 * admin. The filter is restricted to the group's own organization OID and, when a query is given,
 * also to that name. Each result is converted with the shared organization converter and extended
 * with a hasReseller flag.
 */
package de.prinonor.powerfolder.server.web.api.group;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.web.api.OrganizationsAPIServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns all organization that are relative to a group
 */
public class GetOrganizationsAction extends AbstractGroupAPIAction {

    public GetOrganizationsAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return isAtLeastGroupAdmin(request);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
        if (!checkPermissions(request, response)) {
            return;
        }
        Account account = getAccount();
        Group group = findGroup(request, account);
        if (Objects.isNull(group)) {
            notFound(request, response, "Group not found with id=" + request.getParameter("id"));
            return;
        }
        logAPI("GroupAPI#getOrganizations - called by [Account %s @ %s ], Group : %s", account.getDisplayName(), request.getRemoteAddr(), group);
        String query = request.getParameter("query");
        OrganizationFilterModel model = new OrganizationFilterModel();
        // A blank or absent query adds no name filter, so only the organization OID restricts the
        // result.
        if (StringUtils.isNotBlank(query)) {
            model.setName(query);
        }
        model.addOrgOID(group.getOrganizationOID());
        // The DAO lookup runs outside the try block, so only failures while building the JSON are
        // turned into the 500 response below.
        Collection<Organization> organizations = getDAOProvider().getOrganizationDAO().findByFilter(model);
        try {
            JSONArray organizationJSON = new JSONArray();
            for (Organization organization : organizations) {
                JSONObject organizationJSONObject = OrganizationsAPIServlet.organizationToJSON(organization, getDAOProvider().getOrganizationDAO());
                // hasReseller comes from the base action and is evaluated separately for each
                // organization.
                organizationJSONObject.put("hasReseller", hasReseller(organization));
                organizationJSON.put(organizationJSONObject);
            }
            sendResultSet(request, response, organizationJSON);
        } catch (JSONException e) {
            logAPI("Couldn't get organizations for group %s", group);
            sendMessageWithStatus(request, response, StatusCode.INTERNAL_SERVER_ERROR.getCode(), "api.server_error");
        }
    }

}
