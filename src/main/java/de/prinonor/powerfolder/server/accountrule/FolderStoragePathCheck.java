/*
 * Finds the account's top folders mounted here that the FolderService reports as not at their
 * storage path. apply moves them when FOLDER_STORAGE_PATH_CHECK is on, and otherwise only logs a
 * warning. The rule never undoes anything.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * The storage paths of the account's folders hosted here: a folder not stored where the path
 * pattern of the server puts it is reported, and moved there if
 * {@link ConfigurationServerEntry#FOLDER_STORAGE_PATH_CHECK} is on.
 */
public class FolderStoragePathCheck extends AccountChecker {

    public FolderStoragePathCheck(Controller controller) {
        super(controller);
    }

    /**
     * @return true: every server stores its folders below storage paths it can check.
     */
    public static boolean isAvailable() {
        // Always true; the rule needs no special server setup.
        return true;
    }

    @Override
    protected boolean needsAction(Account acc) {
        // The check runs against the FolderService for every owned top folder mounted here.
        return !findMisplaced(acc).isEmpty();
    }

    @Override
    protected void apply(Account acc) {
        // Read once per apply call, so one run either moves all misplaced folders or none of them.
        boolean move = ConfigurationServerEntry.FOLDER_STORAGE_PATH_CHECK
            .getValueBoolean(getController());
        FolderService folderService = RemoteServiceRegistry.getService(getController(),
            FolderService.class);
        for (FolderInfo folderInfo : findMisplaced(acc)) {
            if (move) {
                logInfo(acc + ": Moving " + folderInfo + " to its storage path");
                // The result of the move is not checked; a folder that is still misplaced is found
                // again on the next check.
                folderService.correctStoragePath(folderInfo, acc, true);
            } else {
                // With moving off, a misplaced folder stays misplaced and is warned about on every
                // check.
                logWarning(acc + ": " + folderInfo + " is not stored at its storage path");
            }
        }
    }

    @Override
    protected boolean isApplicable(Account acc) {
        // Moves are never reverted, so cleanUp is never reached.
        return false;
    }

    @Override
    protected void cleanUp(Account acc) {
    }

    private List<FolderInfo> findMisplaced(Account acc) {
        FolderService folderService = RemoteServiceRegistry.getService(getController(),
            FolderService.class);
        List<FolderInfo> misplaced = new ArrayList<>();
        for (Folder folder : getOwnedFoldersHere(acc)) {
            // Subfolders are skipped.
            if (!folder.getInfo().isSubFolder()
                && !folderService.isStoragePathCorrect(folder.getInfo(), acc))
            {
                misplaced.add(folder.getInfo());
            }
        }
        return misplaced;
    }
}
