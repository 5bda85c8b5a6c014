/*
 * Detaches a child group from a parent group when nested groups are enabled. The parent comes from
 * findGroup and the child from childGroupID. The link lives in the child's parent collection, so
 * only the child group is changed and stored.
 */
package de.prinonor.powerfolder.server.web.api.group;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;

/**
 * Removes a parent group from a child group.
 */
public class RemoveChildGroupAction extends AbstractGroupAPIAction {

    public RemoveChildGroupAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return isAtLeastGroupAdmin(request);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException {
        // The feature check runs before checkPermissions, so a disabled feature yields 412
        // api.nested_groups.disabled for every caller.
        if (!isNestedGroupsEnabled()) {
            sendMessageWithStatus(request, response, HttpServletResponse.SC_PRECONDITION_FAILED, "api.nested_groups.disabled");
            return;
        }

        if (!checkPermissions(request, response)) {
            return;
        }
        Account account = getAccount();
        Group group = findGroup(request, account);
        if (group == null) {
            notFound(request, response, "Group not found with id=" + request.getParameter("id"));
            return;
        }
        String childGroupID = request.getParameter("childGroupID");
        // A blank or missing childGroupID is reported as a missing parameter, while an unknown ID
        // is answered with 404.
        if (StringUtils.isBlank(childGroupID)) {
            missingParameters(request, response, "childGroupID");
            return;
        }
        Group childGroup = getGroupDAO().findByID(childGroupID);
        if (childGroup == null) {
            notFound(request, response, "Group not found with id=" + childGroupID);
            return;
        }
        // Removing a link that does not exist is not an error: it is answered with 200 and
        // api.data_unchanged, and nothing is stored.
        if (!childGroup.getParents().contains(group)) {
            sendMessageWithStatus(request, response, HttpServletResponse.SC_OK, "api.data_unchanged");
            return;

        }
        childGroup.removeParent(group);
        getGroupDAO().store(childGroup);
        Account currentAccount = getAccount();
        // The log line marks the removed link between parent and child with -X-.
        logAPI("GroupAPI#removeChildGroup - called by [%s @ %s] %s -X- %s", currentAccount.getDisplayName(), request.getRemoteAddr(), group, childGroup);
        sendMessageWithStatus(request, response, HttpServletResponse.SC_OK, "api.data_updated");
    }
}
