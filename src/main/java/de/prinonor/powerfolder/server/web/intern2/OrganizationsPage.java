/*
 * Renders the organizations page for organization admins and passes the template one flag: whether
 * service migration is available. The flag is true only when the migration service is connected
 * and federated merge is turned off.
 */
package de.prinonor.powerfolder.server.web.intern2;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.cluster.ServiceMigration;
import de.prinonor.powerfolder.server.web.core.VelocityPage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OrganizationsPage extends VelocityPage {

    private static final long MAX_RESULTS = 100;


    public OrganizationsPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/organizations.vm";
    }

    @Override
    public void doRequest(
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException
    {
        requiredOrganizationAdminPermission();

        // Same rule as on the accounts page: with federated merge on, a connected migration
        // service is still reported as disabled, and a warning names the config key to set to
        // false.
        boolean migrationEnabled = new ServiceMigration(getController()).isServiceConnected();
        if (migrationEnabled && ConfigurationEntry.SERVER_FEDERATED_MERGE.getValueBoolean(getController())) {
            logWarning("Service migration disabled, not supported when merge in federation is enabled. " +
                    "Please set in config " + ConfigurationEntry.SERVER_FEDERATED_MERGE.getConfigKey() + "=false");
            migrationEnabled = false;
        }
        getContext().put("migrationEnabled", migrationEnabled);
    }

}
