/*
 * Renders the admin migration dashboard. It tells the template whether the connection built by
 * AlfrescoConnection is configured and which site URL prefix to use.
 */
package de.prinonor.powerfolder.server.web.intern2;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.analysis.AlfrescoConnection;
import de.prinonor.powerfolder.server.web.core.VelocityPage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MigrationDashboardPage extends VelocityPage {

    public MigrationDashboardPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/migration-dashboard.vm";
    }

    @Override
    public void doRequest(
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException
    {
        requiredAdminPermission();
        // A new connection object is built on each request. Only its configured state and site URL
        // prefix reach the template, and the prefix is set whether or not the connection is
        // configured.
        AlfrescoConnection alfrescoConnection = new AlfrescoConnection(getController());
        boolean cmisConfigured = alfrescoConnection.isConfigured();
        getContext().put("cmisConfigured", cmisConfigured);
        getContext().put("cmisSiteUrlPrefix", alfrescoConnection.getSiteUrlPrefix());
    }
}
