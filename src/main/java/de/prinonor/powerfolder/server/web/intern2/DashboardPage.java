/*
 * Fills the Velocity context for the internal dashboard template. doRequest checks the caller's
 * permission and sends organization admins who administer no organization to the files page.
 * Otherwise it adds the purchase URL, dynamic mount flag, cluster server info, program version,
 * the licensed account limit and, when available, the latest published version. The template named
 * by getTemplateFilename renders from these keys.
 */
package de.prinonor.powerfolder.server.web.intern2;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.pro.loader.LicenseKey;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.web.core.VelocityPage;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DashboardPage extends VelocityPage {
    public DashboardPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/dashboard.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        requiredOrganizationAdminPermission();

        // For orga admins. Might not have any organizations yet.
        Account loggedInAccount = getAccount();
        // Full admins skip this lookup; any other caller is redirected if no organization lists
        // them as admin, and returns before any context value is set.
        if (loggedInAccount != null && !loggedInAccount.hasPermission(AdminPermission.INSTANCE)) {
            OrganizationFilterModel ofm = new OrganizationFilterModel();
            ofm.setAdminAccountOID(loggedInAccount.getOID());
            Collection<?> orgas = getDAOProvider().getOrganizationDAO().findByFilter(ofm);
            if (orgas.size() == 0) {
                response.sendRedirect(getURL("/files"));
                return;
            }
        }

        getContext().put("provider_buy_url", ConfigurationEntry.PROVIDER_BUY_URL.getValue(getController()));
        getContext().put("folders_mount_dynamic", ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController()));
        getContext().put("currentServer", getService(ClusterService.class).getServerInfo());
        getContext().put("programVersion", Controller.PROGRAM_VERSION);

        // The template receives -1 when the license is invalid or sets no account limit, otherwise
        // the licensed maximum, e.g. 50.
        long maxAccounts = -1;
        LicenseLimits limits = LicenseLimits.getInstance(getController());
        if (limits.isLicenseValid()) {
            LicenseKey licenseKey = limits.getLicenseKey();
            if (licenseKey.isAccountLimited()) {
                maxAccounts = licenseKey.getMaxAccounts();
            }
        }
        getContext().put("licenseMaxAccounts", maxAccounts);

        String updateUrl = ConfigurationEntry.UPDATE_VERSION_URL.getValue(getController());
        // The version check only runs when the update URL names the server's latest-version file;
        // a null or empty answer leaves latestVersion unset.
        if (updateUrl != null && updateUrl.contains("PowerFolderServer_LatestVersion.txt")) {
            String latestVersion = LatestVersionCheck.getLatestVersion(getController());
            if (latestVersion != null && !latestVersion.isEmpty()) {
                getContext().put("latestVersion", latestVersion);
            }
        }
    }
}
