/*
 * Renders the internal configuration overview page. After a permission check it puts three values
 * into the Velocity context for the template: the strict-permissions flag, whether LDAP is
 * enabled, and the list of all servers.
 */
package de.prinonor.powerfolder.server.web.intern;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.ConfigAppPermission;
import de.prinonor.powerfolder.server.ldap.LdapClient;
import de.prinonor.powerfolder.server.web.core.VelocityPage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Configuration and runtime settings overview page.
 */
public class ConfigurationsPage extends VelocityPage {

    public ConfigurationsPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/configurations.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {
        // Runs first, so the context is filled only after the configuration permission check.
        requiresPermission(ConfigAppPermission.INSTANCE);

        getContext().put("securityStrict",
            ConfigurationEntry.SECURITY_PERMISSIONS_STRICT
                .getValueBoolean(getController()));

        getContext().put("ldapEnabled",
            LdapClient.isEnabled(getController()));
        // All servers are loaded from the DAO on every request, without paging.
        getContext().put("servers", getDAOProvider().getServerDAO().getAllServers());
    }
}
