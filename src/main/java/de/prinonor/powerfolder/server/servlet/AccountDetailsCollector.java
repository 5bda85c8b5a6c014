/*
 * Builds an AccountDetails summary for one account: storage used by the folders charged to it, the
 * archived share of that, and whether it still has to accept newer terms of service. Admin
 * accounts skip every query and get zero usage with no pending terms. Any runtime failure while
 * collecting yields details with -1 sizes and a null flag instead of an exception.
 */
package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.server.archive.ArchiveManager;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.Reject;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountDetailsCollector {
    private static final Logger LOG = Logger.getLogger(AccountDetailsCollector.class.getName());

    private AccountDetailsCollector() {
    }

    public static AccountDetails collect(Controller controller, Account account) {
        Reject.ifNull(account, "Account");
        // Read before the try, so a failure here reaches the caller instead of producing the -1
        // fallback below.
        Collection<FolderInfo> folderInfosCharged = account.getFoldersCharged();

        try {
            if (account.hasPermission(AdminPermission.INSTANCE)) {
                return new AccountDetails(account, 0L, 0L, Boolean.FALSE);
            } else {
                long startSum = System.currentTimeMillis();
                // Index 0 holds the main storage and index 1 the archive storage of the charged
                // folder IDs.
                long[] numbers = DAOProvider.getInstance(controller).getFolderSettingsDao().getTotalStorage(FolderInfo.ids(folderInfosCharged));
                long usedMain = numbers[0];
                long usedArchive = numbers[1];
                ArchiveManager archiveManager = ServerContext.getInstance(controller).getArchiveManager();
                if (archiveManager != null) {
                    // The account's own archive size is added on top, so main 300, folder archive
                    // 50 and account archive 20 report 370 used and 70 archived.
                    usedArchive += archiveManager.getTotalArchiveSize(account);
                }

                boolean pendingTC = false;
                // With no version configured, pendingTC stays false.
                if (ConfigurationServerEntry.SERVER_TOS_VERSION.hasNonBlankValue(controller)) {
                    int setTCVersion = ConfigurationServerEntry.SERVER_TOS_VERSION.getValueInt(controller);
                    pendingTC = account.getAgreedToSVersion() < setTCVersion;
                }

                // LDAP-authenticated accounts are freed from the pending flag only while this
                // setting is on.
                if (pendingTC && ConfigurationServerEntry.SERVER_TOS_SKIP_LDAP.getValueBoolean(controller)) {
                    pendingTC = !account.authByLDAP();
                }

                long took = System.currentTimeMillis() - startSum;
                if (took > 60000L) {
                    LOG.log(Level.WARNING, account + ": collectAccountDetails took " + took + "ms");
                }

                return new AccountDetails(account, usedMain + usedArchive, usedArchive, pendingTC);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "Unable to retrieve account details for " + account.getUsername() + ": " + e, e);
            return new AccountDetails(account, -1L, -1L, null);
        }
    }
}
