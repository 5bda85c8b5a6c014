/*
 * Gives an account's owned top folders distinct names, with case ignored. findDuplicates keeps the
 * first folder of each name and returns the later ones. apply renames each of them to the name
 * plus the first free number from 2 upwards, through the FolderService.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Folders of the same name: of the top folders an account owns, a folder whose name an earlier
 * one already has is renamed "name (2)", "name (3)", ..., so the account's devices can keep them
 * apart.
 */
public class DuplicateFolderCheck extends AccountChecker {

    public DuplicateFolderCheck(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean needsAction(Account acc) {
        return !findDuplicates(acc).isEmpty();
    }

    @Override
    protected void apply(Account acc) {
        FolderService folderService = RemoteServiceRegistry.getService(getController(),
            FolderService.class);
        // Seeds the taken set with all current names, duplicates included, so that a new name
        // never clashes with an existing folder.
        Set<String> taken = new HashSet<>();
        for (FolderInfo folderInfo : ownedTopFolders(acc)) {
            taken.add(folderInfo.getName().toLowerCase());
        }
        for (FolderInfo duplicate : findDuplicates(acc)) {
            String newName;
            int n = 2;
            // Example: with Docs, docs and DOCS, taken holds docs. docs becomes docs (2). DOCS
            // tries DOCS (2), whose lower-case form is taken, and becomes DOCS (3).
            do {
                newName = duplicate.getName() + " (" + n++ + ")";
            } while (taken.contains(newName.toLowerCase()));
            if (folderService.renameFolder(duplicate, newName)) {
                // Only a name that was really applied is reserved; after a failed rename a later
                // duplicate may use the same number.
                taken.add(newName.toLowerCase());
                logInfo(acc + ": Renamed duplicate folder " + duplicate + " to " + newName);
            } else {
                logWarning(acc + ": Unable to rename duplicate folder " + duplicate);
            }
        }
    }

    @Override
    protected boolean isApplicable(Account acc) {
        return false;
    }

    @Override
    protected void cleanUp(Account acc) {
    }

    /**
     * @return the owned top folders whose name (ignoring case) an earlier one already has.
     */
    private List<FolderInfo> findDuplicates(Account acc) {
        List<FolderInfo> duplicates = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (FolderInfo folderInfo : ownedTopFolders(acc)) {
            // add returns false when the lower-case name was already seen, so the first folder in
            // getFoldersCharged order keeps its name.
            if (!names.add(folderInfo.getName().toLowerCase())) {
                duplicates.add(folderInfo);
            }
        }
        return duplicates;
    }

    private List<FolderInfo> ownedTopFolders(Account acc) {
        List<FolderInfo> folders = new ArrayList<>();
        for (FolderInfo folderInfo : acc.getFoldersCharged()) {
            // Subfolders, meta folders and folders without a name are never renamed.
            if (folderInfo != null && !folderInfo.isSubFolder() && !folderInfo.isMetaFolder()
                && folderInfo.getName() != null)
            {
                folders.add(folderInfo);
            }
        }
        return folders;
    }
}
