package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.logging.Logger;

/**
 * Hands target folders to the configured migration owner as owner.
 */
final class MigrationOwnerGrants {

    private static final Logger LOG = Logger.getLogger(MigrationOwnerGrants.class.getName());

    private MigrationOwnerGrants() {
    }

    /** The migration owner — null when none is configured or the account is gone. */
    static Account findOwner(Controller controller) {
        String oid = getOwnerOid(controller);
        if (StringUtils.isBlank(oid)) {
            return null;
        }
        return DAOProvider.getInstance(controller).getAccountDAO().findByOID(oid);
    }

    /** OID of the migration owner, not checked for existence. */
    static String getOwnerOid(Controller controller) {
        return ConfigurationServerEntry.CMIS_MIGRATION_OWNER_OID.getValue(controller);
    }

    /**
     * Hands a single folder to the migration owner as owner.
     *
     * @return true when the grant was written.
     */
    static boolean grantOwnership(Controller controller, FolderInfo folderInfo) {
        // A null folder gives false before the configuration is read.
        return folderInfo != null && grantOwnerships(controller, Collections.singletonList(folderInfo));
    }

    /**
     * Hands a batch of folders to the migration owner as owner in one write.
     *
     * @return false when there are no folders, no owner is configured or the
     *         owner is gone.
     */
    static boolean grantOwnerships(Controller controller, Collection<FolderInfo> folderInfos) {
        String oid = getOwnerOid(controller);
        // No store access happens when there are no folders or no owner OID.
        if (folderInfos == null || folderInfos.isEmpty() || StringUtils.isBlank(oid)) {
            return false;
        }
        AccountStore store = DAOProvider.getInstance(controller).getAccountDAO();
        // Find, grant and store form a read-modify-write on one account. The lock on the owner OID
        // keeps concurrent batches from overwriting each other's grants.
        synchronized (KeyedLocks.lockFor(oid)) {
            Account owner = store.findByOID(oid);
            if (owner == null) {
                LOG.warning("Migration owner " + oid + " is gone - " + folderInfos.size()
                    + " folder(s) stay without an owner");
                return false;
            }
            // The before and after difference is logged as new grants. For example, 40 before and
            // 43 after logs 3.
            int before = owner.getPermissions().size();
            for (FolderInfo folderInfo : folderInfos) {
                // Null entries are skipped but still included in the handed-in count of the log.
                if (folderInfo != null) {
                    owner.grant(FolderPermission.owner(folderInfo));
                }
            }
            int after = owner.getPermissions().size();
            // Stored once per batch, even when no grant was added.
            store.store(owner);
            LOG.info(String.format("Migration owner: %d folder(s) handed in, %d new grant(s), %d permission(s) in total",
                folderInfos.size(), after - before, after));
            return true;
        }
    }
}
