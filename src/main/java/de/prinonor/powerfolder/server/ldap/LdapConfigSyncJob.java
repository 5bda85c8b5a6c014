/*
 * Walks the top-level folders of the folder repository and reads the access list of each local
 * base directory through AclFileAttributeView. ALLOW entries for users become folder permissions
 * of the matching LDAP accounts. Each user principal is resolved to a directory DN with
 * LdapMatcher on the one configured server, then to a local account by the lower-cased DN. Granted
 * permissions are stored per account right away, and the count of new grants across all folders is
 * logged at the end.
 */
package de.prinonor.powerfolder.server.ldap;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.accounts.ldap.LdapMatcher;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.GroupPrincipal;
import java.util.List;
import java.util.Set;

/**
 * Imports the file system access lists (NTFS ACLs) of the folders mounted here as folder
 * permissions: a user of the LDAP directory allowed to read, write or administer a folder's
 * directory gets that access to the folder (existing stronger access is kept). On file systems
 * without access lists (not Windows) there is nothing to import.
 */
public class LdapConfigSyncJob extends PFComponent {

    private final LDAPConfiguration config;

    public LdapConfigSyncJob(Controller controller, LDAPConfiguration config) {
        super(controller);
        Reject.ifNull(config, "LDAP configuration");
        this.config = config;
    }

    /**
     * Imports the access lists of all top folders mounted here.
     */
    public void syncAcls() {
        int granted = 0;
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            // Subfolders and meta folders are skipped, so only top folders get permissions from
            // their directory's list.
            if (folder.getInfo().isSubFolder() || folder.getInfo().isMetaFolder()) {
                continue;
            }
            AclFileAttributeView view = Files.getFileAttributeView(folder.getLocalBase(),
                AclFileAttributeView.class);
            // The first folder whose file system offers no ACL view ends the whole run, including
            // the folders after it, without the summary log.
            if (view == null) {
                logFine("No access lists on the file system of " + folder + ". Nothing to import");
                return;
            }
            try {
                // A folder whose list can't be read is logged and skipped, and the other folders
                // still run.
                granted += importAcl(folder, view.getAcl());
            } catch (IOException e) {
                logWarning(folder + ": Unable to read the access list. " + e);
            }
        }
        logInfo("Imported " + granted + " folder permissions from access lists via "
            + config.getServerURL());
    }

    private int importAcl(Folder folder, List<AclEntry> acl) {
        AccountStore accountStore = DAOProvider.getInstance(getController()).getAccountDAO();
        // One matcher is made per folder and reused for every entry of its list.
        LdapMatcher matcher = new LdapMatcher(getController(), config);
        int granted = 0;
        for (AclEntry entry : acl) {
            // Only ALLOW entries for users count: DENY, AUDIT and ALARM entries and group
            // principals are ignored, so a denial never lowers access.
            if (entry.type() != AclEntryType.ALLOW || entry.principal() instanceof GroupPrincipal) {
                continue;
            }
            AccessMode mode = modeOf(entry.permissions());
            if (mode == null) {
                continue;
            }
            String name = entry.principal().getName();
            // DOMAIN\\name: the directory knows the user by its account name.
            if (name.indexOf('\\') >= 0) {
                name = name.substring(name.lastIndexOf('\\') + 1);
            }
            String dn;
            try {
                dn = matcher.lookup(name);
            } catch (SecurityException e) {
                logWarning(e.getMessage());
                // A lookup error ends this folder's list with the grants made so far, and the next
                // folder gets a new matcher and tries again.
                return granted;
            }
            if (dn == null) {
                continue;
            }
            // Accounts are found by the lower-cased DN, so a directory user without an imported
            // account gets nothing.
            Account account = accountStore.findByLdapDN(dn.toLowerCase());
            if (account == null) {
                continue;
            }
            FolderPermission current = account.getPermissionFor(folder.getInfo());
            // Existing access is kept when its mode includes the list's mode. Otherwise the
            // account's permissions on this folder are replaced by the one from the list and
            // stored at once.
            if (current != null && current.getMode().includes(mode)) {
                continue;
            }
            // Revoking first leaves exactly one permission of the account on this folder.
            account.revokeAllFolderPermission(folder.getInfo());
            account.grant(FolderPermission.get(folder.getInfo(), mode));
            accountStore.store(account);
            granted++;
            logFine(account + ": Granted " + mode + " on " + folder + " from access list");
        }
        return granted;
    }

    private static AccessMode modeOf(Set<AclEntryPermission> permissions) {
        // The strongest right wins: ADMIN for changing the list or the owner, then READ_WRITE for
        // writing or appending, then READ. For example, {READ_DATA, APPEND_DATA} gives READ_WRITE,
        // while an entry with only EXECUTE gives null and is skipped.
        if (permissions.contains(AclEntryPermission.WRITE_ACL)
            || permissions.contains(AclEntryPermission.WRITE_OWNER))
        {
            return AccessMode.ADMIN;
        }
        if (permissions.contains(AclEntryPermission.WRITE_DATA)
            || permissions.contains(AclEntryPermission.APPEND_DATA))
        {
            return AccessMode.READ_WRITE;
        }
        if (permissions.contains(AclEntryPermission.READ_DATA)) {
            return AccessMode.READ;
        }
        return null;
    }
}
