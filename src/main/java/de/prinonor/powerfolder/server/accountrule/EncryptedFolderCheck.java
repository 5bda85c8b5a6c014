/*
 * Moves the account's top folders hosted here into encrypted storage. findUnencrypted asks the
 * FolderService which owned, mounted top folders are not encrypted, and apply calls encrypt for
 * each. This is never undone; a folder that failed to encrypt is found again on the next check.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Encrypted storage (server setting): the account's top folders hosted here that are not stored
 * encrypted yet are moved into an encrypted vault.
 */
public class EncryptedFolderCheck extends AccountChecker {

    public EncryptedFolderCheck(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean needsAction(Account acc) {
        // The same search runs again in apply, so it reflects the state at that moment.
        return !findUnencrypted(acc).isEmpty();
    }

    @Override
    protected void apply(Account acc) {
        FolderService folderService = RemoteServiceRegistry.getService(getController(),
            FolderService.class);
        for (FolderInfo folderInfo : findUnencrypted(acc)) {
            // A false result is only logged; the folder stays unencrypted and is picked up again
            // later.
            if (folderService.encrypt(folderInfo, acc)) {
                logInfo(acc + ": Encrypted " + folderInfo);
            } else {
                logWarning(acc + ": Unable to encrypt " + folderInfo);
            }
        }
    }

    @Override
    protected boolean isApplicable(Account acc) {
        // Encryption is never reversed by this rule, so cleanUp is never reached.
        return false;
    }

    @Override
    protected void cleanUp(Account acc) {
    }

    private List<FolderInfo> findUnencrypted(Account acc) {
        FolderService folderService = RemoteServiceRegistry.getService(getController(),
            FolderService.class);
        List<FolderInfo> unencrypted = new ArrayList<>();
        for (Folder folder : getOwnedFoldersHere(acc)) {
            FolderInfo folderInfo = folder.getInfo();
            // Only top folders are checked; subfolders are skipped.
            if (!folderInfo.isSubFolder() && !folderService.isEncrypted(folderInfo)) {
                unencrypted.add(folderInfo);
            }
        }
        return unencrypted;
    }
}
