/*
 * Resets the logged-in account's online storage subscription and license to the server's
 * registration defaults when either has lapsed. The account is stored only if at least one of them
 * changed. GET and POST both lead into one synchronized method, so concurrent requests to this
 * servlet instance run the reset one at a time. The subscription check and the license check are
 * independent, so either, both or neither may apply.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.server.dao.LicenseKeyManager;
import de.prinonor.powerfolder.server.web.core.BaseWebServlet;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Endpoint to reset/upgrade the current account's subscription and license.
 */
public class AccountUpgradePage extends BaseWebServlet {

    public AccountUpgradePage(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // GET is treated exactly like POST, so a plain link or a page reload also triggers the
        // reset.
        doPost(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        resetAccount();
    }

    private synchronized void resetAccount() {
        // The account returned by requiresLogin is the one modified and stored below.
        Account account = requiresLogin();
        boolean changed = false;

        // Upgrade OS subscription
        if (account.getOSSubscription().isExpired()) {
            Integer osMbInt = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_MB
                .getValueInt(getController());
            Integer osDaysInt = ConfigurationServerEntry.REGISTER_ACCOUNT_OS_DAYS
                .getValueInt(getController());
            // Days are turned into milliseconds with long factors, so large day counts do not
            // overflow int: 30 days gives 30*24*3600*1000 = 2,592,000,000 ms after now. A day
            // count of zero or less leaves the validity date null.
            Date osValidTill = osDaysInt > 0
                ? new Date(
                    System.currentTimeMillis() + osDaysInt * 24L * 3600 * 1000L)
                : null;

            // The configured size is in megabytes and is stored in bytes: 1024 MB becomes
            // 1024*1024*1024 = 1,073,741,824.
            account.getOSSubscription()
                .setStorageSize(osMbInt * 1024L * 1024L);
            account.getOSSubscription().setValidTill(osValidTill);
            account.enable(getController());
            logFine("Upgraded to default online storage subscription of "
                + account);
            changed = true;
        }

        // Upgrade license if necessary
        LicenseKeyManager manager = new LicenseKeyManager(getController());
        if (!manager.hasValidLicense(account)) {
            // Existing license key files are dropped before auto-renew is set from the configured
            // computer count and the pro-registration flag.
            account.getLicenseKeyFiles().clear();
            account.setAutoRenew(
                ConfigurationServerEntry.REGISTER_ACCOUNT_LICENSE_COMPUTERS
                    .getValueInt(getController()),
                null, AccountFactory.isRegisterProAccount(getController()));
            // A configured folder limit is applied only to non-pro accounts that currently have no
            // limit. Pro accounts become unlimited, and non-pro accounts that already have a limit
            // keep it.
            if (ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
                .hasNonBlankValue(getController())
                && !account.isProUser()
                && account.isMaxFoldersUnlimited()) {
                account.setMaxFolders(
                    ConfigurationServerEntry.REGISTER_ACCOUNT_MAX_FOLDERS
                        .getValueInt(getController()));
            } else if (account.isProUser()) {
                account.setMaxFoldersUnlimited();
            }
            changed = true;
        }

        // One store persists whichever of the two upgrades ran.
        if (changed) {
            getDAOProvider().getAccountDAO().store(account);
            logInfo("Reset and upgraded account: " + account);
        } else {
            logInfo("Did not reset/upgraded account: " + account);
        }
    }
}
