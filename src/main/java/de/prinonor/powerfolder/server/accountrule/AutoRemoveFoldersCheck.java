/*
 * Removes from an account the folders that exist nowhere any more. A folder counts as gone if it
 * is not mounted here and no folder settings exist for its id. apply revokes the account's rights
 * on such folders and stores the account once.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Folders that exist nowhere any more: a folder in the account's list that no server hosts (no
 * folder settings) and that is not mounted here is removed from the account.
 */
public class AutoRemoveFoldersCheck extends AccountChecker {

    public AutoRemoveFoldersCheck(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean needsAction(Account acc) {
        // The full search runs here and again in apply, so the list is rebuilt from current state.
        return !findGoneFolders(acc).isEmpty();
    }

    @Override
    protected void apply(Account acc) {
        List<FolderInfo> gone = findGoneFolders(acc);
        for (FolderInfo folderInfo : gone) {
            // Revoking every folder permission is what takes the folder off the account.
            acc.revokeAllFolderPermission(folderInfo);
        }
        // The account is stored once after all revocations.
        storeAccount(acc);
        logInfo(acc + ": Removed folders that exist no more: " + gone);
    }

    @Override
    protected boolean isApplicable(Account acc) {
        return false;
    }

    @Override
    protected void cleanUp(Account acc) {
    }

    private List<FolderInfo> findGoneFolders(Account acc) {
        List<FolderInfo> gone = new ArrayList<>();
        for (FolderInfo folderInfo : acc.getFolders()) {
            // Null entries and meta folders are never treated as gone.
            if (folderInfo == null || folderInfo.isMetaFolder()) {
                continue;
            }
            // A folder mounted on this server still exists, so no database lookup is needed.
            if (folderInfo.getFolder(getController()) != null) {
                continue;
            }
            // Missing folder settings mean that no server hosts the folder.
            if (DAOProvider.getInstance(getController()).getFolderSettingsDao()
                .findByID(folderInfo.getId()) == null)
            {
                gone.add(folderInfo);
            }
        }
        return gone;
    }
}
