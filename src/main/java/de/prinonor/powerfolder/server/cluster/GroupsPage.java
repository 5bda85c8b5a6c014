/*
 * Renders the internal groups page from a Velocity template after requiring a login, and gives the
 * template the nestedGroupsEnabled flag read from server configuration.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.core.VelocityPage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GroupsPage extends VelocityPage {

    private static final long serialVersionUID = 100L;

    public GroupsPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/groups.vm";
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        // Login is required first; the flag is added only after this call returns.
        requiresLogin();

        getContext().put("nestedGroupsEnabled",
            ConfigurationServerEntry.NESTED_GROUPS_ENABLED.getValueBoolean(getController()));
    }
}
