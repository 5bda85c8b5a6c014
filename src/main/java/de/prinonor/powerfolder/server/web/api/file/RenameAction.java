package de.prinonor.powerfolder.server.web.api.file;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renames a file or directory within a folder for an account with READ_WRITE access. A directory
 * that is itself a shared sub-folder is moved through the folder service. A directory containing
 * shared sub-folders moves them along with it.
 */
public class RenameAction extends AbstractAPIAction {

    private static final String API_NOT_ALLOWED = "api.not_allowed";
    private static final String API_SERVER_ERROR = "api.server_error";

    /**
     * Non-standard status sent when the rename itself fails, and for any result of renameOnDisk
     * not mapped in execute.
     */
    private static final int METHOD_FAILURE = 420;

    public RenameAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest req,
        HttpServletResponse res)
    {
        return isLoggedInAndHasAccess(req, AccessMode.READ_WRITE);
    }

    @Override
    public void execute(HttpServletRequest req, HttpServletResponse res)
        throws IOException
    {
        if (!checkPermissions(req, res)) {
            sendMessageWithStatus(req, res, HttpServletResponse.SC_FORBIDDEN,
                "api.permission_denied");
            return;
        }

        Account account = getAccount();

        FileInfo fileInfo = fileRequest(req).getFileInfo();
        if (fileInfo == null) {
            notFound(req, res, "File");
            return;
        }

        String oldName = req.getParameter("oldName");
        String newName = req.getParameter("newName");
        if (newName != null) {
            newName = newName.trim();
        }
        if (StringUtils.isBlank(newName)) {
            sendMessageWithStatus(req, res,
                HttpServletResponse.SC_BAD_REQUEST, "api.missing_parameters");
            return;
        }
        if (newName.equals(oldName)) {
            sendMessageWithStatus(req, res, HttpServletResponse.SC_CONFLICT,
                "api.already_exists");
            return;
        }

        // check for invalid chars, NO relative path should be given by user!
        if (PathUtils.containsInvalidChar(newName) || !isPlainName(newName)
            || !isPlainName(oldName))
        {
            sendMessageWithStatus(req, res,
                HttpServletResponse.SC_NOT_ACCEPTABLE,
                "api.illegal_characters");
            return;
        }

        // log
        logAPI("FilesAPI#rename - called by [Account : %s @ %s], File : %s, Newname : %s",
            account.getDisplayName(),
            req.getRemoteAddr(),
            fileInfo, newName);

        // get folder
        Folder folder = fileInfo.getFolder(getController().getFolderRepository());

        // folder and file name
        final String folderName = fileInfo instanceof DirectoryInfo
                ? fileInfo.getRelativeName()
                : FileInfo.parentOfRelativeName(fileInfo.getRelativeName());
        // A DirectoryInfo is taken as the directory holding oldName, while a plain file
        // contributes its parent. E.g. folderName "docs" and oldName "a.txt" give "docs/a.txt". At
        // the folder root, folderName "" gives just "a.txt".
        final String filename = folderName.isEmpty()
                ? oldName : folderName + '/' + oldName;

        // check for subfolder
        Folder subFolder = getController().getFolderRepository()
                .findSubFolder(FileInfoFactory.lookupDirectory(folder.getInfo(), filename));
        // The renamed item is a shared sub-folder itself. It is re-located by the folder service
        // and never reaches renameOnDisk.
        if (subFolder != null) {
            // ok this is a sub folder, rename it
            final FolderInfo folderInfo = folder.getInfo();
            // E.g. a sub-folder at "p/q" with folderName "src" and newName "b" gives "p/q/src/b".
            // A top-level folder with folderName "" gives "b".
            String newLocationPath = renamedSubFolderLocation(folderInfo, folderName, newName);
            FolderInfo topFolderInfo = folderInfo.isSubFolder()
                    ? folderInfo.getTopFolder()
                    : folderInfo;
            if (!account.hasWritePermissions(subFolder.getInfo(), "")
                    || !account.hasWritePermissions(topFolderInfo, newLocationPath)) {
                sendMessageWithStatus(req, res, HttpServletResponse.SC_FORBIDDEN,
                    "api.permission_denied");
                return;
            }
            final boolean ok;
            ok = getFolderService(subFolder.getInfo())
                    .moveSubFolder(subFolder.getInfo(), newLocationPath);
            if (ok) {
                sendMessageWithStatus(req, res, HttpServletResponse.SC_OK,
                    "api.data_updated");
            } else {
                sendMessageWithStatus(req, res,
                    HttpServletResponse.SC_CONFLICT, API_SERVER_ERROR);
            }
            return;
        }

        // renameOnDisk answers with an HTTP status. Each known status maps to its message key, and
        // anything else, including METHOD_FAILURE, is sent as 420.
        switch (renameOnDisk(folder, fileInfo, filename, oldName,
                newName, account)) {
            case HttpServletResponse.SC_OK ->
                sendMessageWithStatus(req, res, HttpServletResponse.SC_OK,
                    "api.data_updated");
            case HttpServletResponse.SC_CONFLICT ->
                sendMessageWithStatus(req, res, HttpServletResponse.SC_CONFLICT,
                    "api.already_exists");
            case HttpServletResponse.SC_NOT_FOUND ->
                notFound(req, res, "File");
            case HttpServletResponse.SC_FORBIDDEN ->
                sendMessageWithStatus(req, res, HttpServletResponse.SC_FORBIDDEN,
                    "api.permission_denied");
            case HttpServletResponse.SC_METHOD_NOT_ALLOWED ->
                sendMessageWithStatus(req, res,
                    HttpServletResponse.SC_METHOD_NOT_ALLOWED, API_NOT_ALLOWED);
            default -> sendMessageWithStatus(req, res, METHOD_FAILURE,
                    API_SERVER_ERROR);
        }
    }

    /**
     * Renames {@code oldName} to {@code newName} on disk and triggers
     * scans of the affected files.
     *
     * @param folder
     *      in which folder to rename {@code oldName}
     * @param fileInfo
     *      what is renamed
     * @param filename
     *      relative name of the oldName within the folder
     * @param oldName
     *      old name
     * @param newName
     *      new name
     * @param account
     *      the account performing the rename
     * @return the HTTP status code
     */
    int renameOnDisk(Folder folder, FileInfo fileInfo, String filename,
            String oldName, String newName, Account account)
    {
        // Repeated here because this package-visible method can be called without the checks in
        // execute.
        if (!isPlainName(oldName) || !isPlainName(newName)) {
            return HttpServletResponse.SC_FORBIDDEN;
        }

        Path base;
        if (fileInfo instanceof DirectoryInfo) {
            base = folder.getLocalBase().resolve(fileInfo.getRelativeName());
        } else {
            base = fileInfo.getDiskFile(getController().getFolderRepository())
                    .toAbsolutePath().getParent();
        }

        // An existing file or directory with the new name refuses the rename, so nothing is ever
        // overwritten.
        Path newNamePath = base.resolve(newName);
        if (Files.exists(newNamePath)) {
            // File or folder with newName already exists.
            return HttpServletResponse.SC_CONFLICT;
        }

        Path oldNamePath = base.resolve(oldName);

        // A directory containing shared subfolders is renamed together
        // with those subfolders.
        if (Files.isDirectory(oldNamePath)) {
            // Only directories that hold shared sub-folders take this path. All others fall
            // through to the plain rename below.
            List<FolderInfo> nestedSubFolders = sharedSubFoldersBelow(folder, filename);
            if (!nestedSubFolders.isEmpty()) {
                return renameCarryingSubFolders(folder, filename, oldNamePath,
                        newNamePath, newName, nestedSubFolders, account);
            }
        }

        // Use the enclosing interrupted sub-folder, if there is one.
        Folder interrupted = holderOf(folder, filename);
        if (interrupted != null) {
            folder = interrupted;
        }

        // From here on, folder may be the enclosing interrupted sub-folder, so the lookup and the
        // scans go to it.
        FileInfo oldFileInfo = FileInfoFactory.lookupInstance(folder,
                oldNamePath);
        oldFileInfo = folder.getFile(oldFileInfo);
        // A path the folder has no entry for is answered 404, even if it exists on disk.
        if (oldFileInfo == null) {
            return HttpServletResponse.SC_NOT_FOUND;
        }

        if (oldFileInfo.isLocked(getController())) {
            String lockStatus = lockStatusOf(oldFileInfo);
            // Only an "edit" lock blocks the rename. Other lock states do not.
            if ("edit".equals(lockStatus)) {
                // files locked for editing cannot be renamed
                return HttpServletResponse.SC_METHOD_NOT_ALLOWED;
            }
        }

        // A plain move is tried first. Copy and delete are used only if the move throws.
        boolean renamed;
        try {
            // First try a plain move
            Files.move(oldNamePath, newNamePath);
            renamed = true;
        } catch (IOException e) {
            renamed = false;
        }
        if (!renamed) {
            try {
                // Move failed: fall back to copy/delete
                Files.copy(oldNamePath, newNamePath);
                try {
                    Files.delete(oldNamePath);
                } catch (IOException e) {
                    Files.deleteIfExists(newNamePath);
                    throw e;
                }
                renamed = true;
            } catch (IOException e) {
                // Copy/delete failed as well.
            }
        }
        if (!renamed) {
            return METHOD_FAILURE;
        }

        // The old entry's hashes are reused for the new entry, because a rename does not change
        // content.
        var indexHashes = oldFileInfo.getHashes();
        FileInfo newFileInfo = FileInfoFactory.modifiedFile(oldFileInfo, folder,
                newNamePath, getController().getMySelf().getInfo(),
                account.createInfo(), indexHashes);

        // Initiate scan.
        folder.scanChangedFile(oldFileInfo);
        // Both names are scanned, since the old path is gone and the new one now exists.
        folder.scanChangedFile(newFileInfo);

        if (fileInfo instanceof DirectoryInfo) {
            // A running scan is aborted before the full rescan, because a directory rename changes
            // every path beneath it.
            getController().getFolderRepository().getFolderScanner().abortScan();
            // Folder rename requested. Initiate re-scan of complete
            // folder.
            folder.scanLocalFiles();
        }

        return HttpServletResponse.SC_OK;
    }

    /**
     * Renames the directory {@code oldPath} into {@code newPath} together
     * with the nested shared sub-folders: each sub-folder is re-located
     * first and the remaining on-disk content is
     * {@link #moveRemainder(Path, Path) carried over} afterwards. The
     * rename is refused if the account lacks write permission on any of
     * the involved locations; any failing step aborts the rename.
     *
     * @param folder
     *      the folder containing the directory
     * @param oldName
     *      the directory relative to the {@code folder}
     * @param oldPath
     *      {@code oldName} as a resolved path
     * @param newPath
     *      the target as a resolved path
     * @param newName
     *      the new name
     * @param nestedSubFolders
     *      the nested shared sub-folders to re-locate
     * @param account
     *      the calling account
     * @return the HTTP status code
     */
    private int renameCarryingSubFolders(Folder folder, String oldName,
                                         Path oldPath, Path newPath,
                                         String newName,
                                         List<FolderInfo> nestedSubFolders,
                                         Account account) {
        // Location paths are relative to the topmost folder. Without one, the rename fails with
        // 420.
        Folder topFolder = folder.getInfo().isSubFolder()
                ? folder.getTopFolder()
                : folder;
        if (topFolder == null) {
            return METHOD_FAILURE;
        }

        // the old and new locations relative to the topmost folder
        String topOldLocation = topLocation(folder.getInfo(), oldName);
        String topParent = FileInfo.parentOfRelativeName(topOldLocation);
        // E.g. topOldLocation "a/b/old" with newName "new" gives "a/b/new". A top-level "old"
        // gives "new".
        String topNewLocation = topParent.isEmpty()
                ? newName
                : topParent + '/' + newName;

        // all or nothing - ALL locations must be writable for this account
        // before anything is changed
        for (FolderInfo nestedSubFolder : nestedSubFolders) {
            // E.g. sub-folder "a/b/old/s1" becomes "a/b/new" + "/s1" = "a/b/new/s1". The leading
            // '/' survives because sharedSubFoldersBelow matched "a/b/old/".
            String nestedLocation = topNewLocation
                    + nestedSubFolder.locationPath().substring(topOldLocation.length());
            // Write permission is needed both on the sub-folder's own root and on its new location
            // in the top folder.
            if (!account.hasWritePermissions(nestedSubFolder, "")
                    || !account.hasWritePermissions(topFolder.getInfo(), nestedLocation)) {
                return HttpServletResponse.SC_FORBIDDEN;
            }
        }

        try {
            // move the shared sub-folders first...
            for (FolderInfo nestedSubFolder : nestedSubFolders) {
                String nestedLocation = topNewLocation
                        + nestedSubFolder.locationPath().substring(topOldLocation.length());
                // The new directory does not exist yet when the first sub-folder moves, so its
                // parents are created.
                Files.createDirectories(topFolder.getLocalBase()
                        .resolve(nestedLocation).getParent());
                ServerContext.getInstance(getController()).getFolderMounter()
                        .mountFolder(nestedSubFolder);
                // The sub-folder is loaded before its folder service is asked to move it.
                if (!getFolderService(nestedSubFolder)
                        .moveSubFolder(nestedSubFolder, nestedLocation)) {
                    logWarning(nestedSubFolder + ": Unable to move it along"
                            + " with " + topOldLocation + " to " + nestedLocation);
                    // Returns at once. Sub-folders already moved in earlier iterations stay at
                    // their new locations.
                    return METHOD_FAILURE;
                }
            }
            // ...then carry the remaining on-disk content over.
            moveRemainder(oldPath, newPath);
        } catch (IOException e) {
            logWarning(topOldLocation + ": Unable to rename to " + topNewLocation
                    + " - " + e);
            return METHOD_FAILURE;
        }

        // rescan the enclosing interrupted sub-folder, or the folder itself
        Folder topListener = holderOf(folder, oldName);
        ((topListener != null) ? topListener : folder).scanLocalFiles();
        logInfo(topOldLocation + ": Renamed to " + topNewLocation
                + " with " + nestedSubFolders.size()
                + " shared subfolder(s) moved along");
        return HttpServletResponse.SC_OK;
    }

    /**
     * @param folder
     *      the folder containing the directory
     * @param oldName
     *      the directory relative to the {@code folder}'s base
     * @return the outermost shared sub-folders located anywhere beneath
     *      {@code oldName}
     */
    private List<FolderInfo> sharedSubFoldersBelow(Folder folder, String oldName) {
        FolderInfo topFolderInfo = folder.getInfo().isSubFolder()
                ? folder.getInfo().getTopFolder()
                : folder.getInfo();
        // The trailing '/' keeps "a/old" from matching "a/older/x". It also excludes the
        // directory's own location.
        String locationPrefix = topLocation(folder.getInfo(), oldName) + '/';
        List<FolderInfo> all = new ArrayList<>();
        for (FolderInfo subFolderInfo : getDAOProvider().getFolderInfoDAO()
                .getSubFolders(topFolderInfo)) {
            String location = subFolderInfo.locationPath();
            // Sub-folders without a location path are skipped.
            if (location != null && location.startsWith(locationPrefix)) {
                all.add(subFolderInfo);
            }
        }
        // keep only the topmost nesting level - deeper ones are re-located
        // along with their enclosing nested folder
        List<FolderInfo> topmost = new ArrayList<>(all.size());
        // A candidate is dropped if its path starts with another candidate's path plus '/'. E.g.
        // from "a/x" and "a/x/y" only "a/x" is kept.
        for (FolderInfo candidate : all) {
            boolean nested = false;
            for (FolderInfo other : all) {
                if (other != candidate
                        && candidate.locationPath().startsWith(other.locationPath() + '/')) {
                    nested = true;
                    break;
                }
            }
            if (!nested) {
                topmost.add(candidate);
            }
        }
        return topmost;
    }

    /**
     * @param folderInfo
     *      the (sub-)folder containing the renamed item
     * @param containingFolder
     *      the directory containing the renamed item, relative to
     *      {@code folderInfo} ('' for its root)
     * @param newName
     *      the new name
     * @return the renamed item's location path, relative to the topmost
     *      folder, after the rename
     */
    static String renamedSubFolderLocation(FolderInfo folderInfo,
            String containingFolder, String newName) {
        return topLocation(folderInfo,
                containingFolder.isEmpty()
                        ? newName
                        : containingFolder + '/' + newName);
    }

    /**
     * @param folderInfo
     *      the (sub-)folder
     * @param relativeLocation
     *      relative to {@code folderInfo}
     * @return the location path relative to the topmost folder
     */
    static String topLocation(FolderInfo folderInfo, String relativeLocation) {
        // E.g. a sub-folder at "p/q" with "r" gives "p/q/r". For a top folder, the location is
        // returned unchanged.
        return folderInfo.isSubFolder()
                ? folderInfo.locationPath() + '/' + relativeLocation
                : relativeLocation;
    }

    /**
     * Merges {@code source} into {@code target} - nested shared
     * sub-folders are considered to be moved away already. Finally
     * {@code source} is deleted.
     */
    private static void moveRemainder(Path source, Path target)
            throws IOException {
        // When the target is absent, the whole tree moves in one step. Otherwise it may already
        // exist, e.g. from createDirectories for a moved sub-folder, and is merged.
        if (!Files.exists(target)) {
            Files.move(source, target);
            return;
        }
        try (DirectoryStream<Path> stream
                     = Files.newDirectoryStream(source)) {
            for (Path child : stream) {
                Path targetChild = target.resolve(
                        child.getFileName().toString());
                // Directories present on both sides are merged recursively. Any other child is
                // moved, which throws if targetChild already exists.
                if (Files.isDirectory(child)
                        && Files.isDirectory(targetChild)) {
                    moveRemainder(child, targetChild);
                } else {
                    Files.move(child, targetChild);
                }
            }
        }
        // This fails unless every child has been moved out above.
        Files.delete(source);
    }

    /**
     * @param name
     *      a file or directory name
     * @return true if {@code name} denotes a single entry within its
     *      directory, i.e. contains no separator and is neither "." nor ".."
     */
    private static boolean isPlainName(String name) {
        // E.g. "a.txt" passes, while "a/b", "a\\b", ".", ".." and "" do not. Null yields false.
        return name != null && !name.isEmpty()
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Returns the Folder of the interrupted sub-folder enclosing
     * {@code filename}, if it differs from {@code folder}, null otherwise.
     *
     * @param folder
     *      the folder containing the file
     * @param filename
     *      the filename, relative to {@code folder}
     * @return the enclosing interrupted sub-Folder or null
     */
    private Folder holderOf(Folder folder, String filename) {
        final FolderInfo subFolderInfo = FolderInfo.findEnclosingInterruptedSubFolder(
                folder.getInfo(), filename);
        // The folder itself is not returned, so callers only switch when a different sub-folder
        // encloses the file.
        if (subFolderInfo != null && !subFolderInfo.equals(folder.getInfo())) {
            // Ensure it is loaded
            ServerContext.getInstance(getController()).getFolderMounter()
                    .mountFolder(subFolderInfo);
            return subFolderInfo.getFolder(getController());
        }
        return null;
    }
}
