/*
 * Serves a WebDAV tree whose URIs have the form /folderName/relative/path and maps them onto the
 * logged-in account's PowerFolder folders and their files on disk. Nearly every operation first
 * passes the URI through resolveFileInfo, which checks that WebDAV is enabled, finds the account
 * and checks read or write permission, then narrows the path to its innermost sub-folder.
 * resolveDiskPath and folderOfFile then turn that FileInfo into a disk path and a Folder. Writes
 * go straight to disk and then call scanChangedFile so the folder picks up the change. Top-level
 * folders are created, removed and renamed through the FolderService instead of the disk.
 */
package de.prinonor.powerfolder.server.web.editor;

import static de.prinonor.powerfolder.ConfigurationEntry.PROVIDER_BUY_URL;
import static de.prinonor.powerfolder.ConfigurationEntry.WEB_DAV_ENABLED;
import static de.prinonor.powerfolder.Constants.POWERFOLDER_SYSTEM_SUBDIR;
import static de.prinonor.powerfolder.disk.InterruptedSubFolderIndex.barriersOf;
import static de.prinonor.powerfolder.light.FileInfoFactory.mapToInnermostSubFolder;
import static de.prinonor.powerfolder.light.FolderInfo.relativeNameIn;
import static de.prinonor.powerfolder.light.FolderInfoFactory.newTopFolder;
import static de.prinonor.powerfolder.server.servlet.AccountDetailsCollector.collect;
import static de.prinonor.powerfolder.server.web.core.WebRequestContext.findFolderInfo;
import static de.prinonor.powerfolder.util.StringUtils.isBlank;
import static de.prinonor.powerfolder.util.StringUtils.isNotBlank;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.disk.dao.FileInfoDAO;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.exception.MaxFoldersExceededException;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.webdav.StoredObject;
import de.prinonor.powerfolder.server.webdav.WebDavSession;
import de.prinonor.powerfolder.server.webdav.WebDavStore;
import de.prinonor.powerfolder.server.webdav.exception.AccessException;
import de.prinonor.powerfolder.server.webdav.exception.FolderCreationException;
import de.prinonor.powerfolder.server.webdav.exception.NotFoundException;
import de.prinonor.powerfolder.server.webdav.exception.QuotaException;
import de.prinonor.powerfolder.server.webdav.exception.StoreException;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.core.BaseWebServlet;
import de.prinonor.powerfolder.server.web.security.AccountPrincipal;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.Translator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Store implementation that should be easy(ish) to use on local file
 * system. Usual, extensive logging.
 */
public class LocalFileSystemStore extends PFComponent implements WebDavStore {

    // 64K
    private static int bufferSize = 65536;

    /**
     * The controller is handed to PFComponent; every later getController() call, for
     * configuration, the folder repository and services, reads it back.
     */
    public LocalFileSystemStore(Controller controller) {
        super(controller);
    }

    /**
     * The returned session only carries the principal; resolveAccount reads it back when the web
     * UI has no account bound.
     */
    @Override
    public WebDavSession begin(Principal principal)
        throws StoreException
    {
        if (isFine()) {
            logFine("LocalFileSystemStore.begin()");
        }
        return new StoreSession(principal);
    }

    /**
     * Nothing is enforced here beyond logging; login and permission checks happen on each call
     * inside resolveFileInfo.
     */
    @Override
    public void checkAuthentication(WebDavSession session) throws SecurityException {
        if (isFine()) {
            logFine("LocalFileSystemStore.checkAuthentication()");
        }
    }

    /**
     * Writes are applied to disk as they happen, so commit has nothing to flush and only logs.
     */
    @Override
    public void commit(WebDavSession session) throws StoreException {
        if (isFine()) {
            logFine("LocalFileSystemStore.commit()");
        }
    }

    /**
     * Only logs; changes already written to disk are not undone.
     */
    @Override
    public void rollback(WebDavSession session) throws StoreException {
        if (isFine()) {
            logFine("LocalFileSystemStore.rollback()");
        }
    }

    @Override
    public void createFolder(WebDavSession session, String uri) throws StoreException {
        if (isFine()) {
            logFine("LocalFileSystemStore.createFolder(" + uri + ")");
        }

        // A null result means the first URI segment names no folder known for the account, or the
        // path contains the system subdirectory name; the write permission check runs before any
        // disk change.
        FileInfo fInfo = resolveFileInfo(session, uri, true);
        if (fInfo == null) {
            String folderName = extractFolderName(uri);
            String relativeName = extractRelativeName(uri);

            // A URI with only a folder segment, e.g. "/Docs", creates a new top-level folder
            // "Docs" through the FolderService with the default sync profile.
            if (isBlank(relativeName) && isNotBlank(folderName)) {
                FolderInfo newFolder = newTopFolder(folderName);
                FolderService folderService = RemoteServiceRegistry.getService(
                    getController(), FolderService.class);
                try {
                    folderService.createFolder(newFolder, SyncProfile
                        .getDefault(getController()));
                } catch (IllegalStateException e) {
                    // Could not create folder.
                    throw new FolderCreationException();
                } catch (IllegalArgumentException e) {
                    // Could not create folder.
                    throw new FolderCreationException();
                } catch (MaxFoldersExceededException e) {
                    // Hitting the folder limit is reported as an access error naming the account,
                    // not as a creation failure.
                    throw new AccessException(
                        "Maximum number of folders for account "
                            + resolveAccount(session).getUsername()
                            + " reached. Please upgrade your account. " + uri
                            + '.');
                }

            } else if (isNotBlank(relativeName) && isNotBlank(folderName)) {
                // The folder is unknown but the URI has a path below it, so plain directories are
                // created under the base directory, the username and the folder name, e.g.
                // "/Docs/a/b" becomes <base>/<user>/Docs/a/b.
                Path storageDir = getController().getFolderRepository()
                    .getFoldersBasedir()
                    .resolve(resolveAccount(session).getUsername());
                Path folderDir = storageDir.resolve(folderName);
                Path fileOrExtraDir = folderDir.resolve(relativeName);
                Path normalizedStorageDir = storageDir.toAbsolutePath()
                    .normalize();
                Path normalizedFolderDir = folderDir.toAbsolutePath()
                    .normalize();
                Path normalizedTarget = fileOrExtraDir.toAbsolutePath()
                    .normalize();
                // After normalizing, the folder directory must lie strictly inside the user's
                // storage directory and the target inside the folder directory; a decoded folder
                // name such as ".." normalizes outside and is refused.
                if (normalizedFolderDir.equals(normalizedStorageDir)
                    || !normalizedFolderDir.startsWith(normalizedStorageDir)
                    || !normalizedTarget.startsWith(normalizedFolderDir))
                {
                    throw new StoreException("Cannot create folder: " + uri
                        + '.');
                }
                // createDirectories also makes missing parents; no scan follows because no Folder
                // object exists for this path.
                if (Files.notExists(fileOrExtraDir)) {
                    try {
                        Files.createDirectories(fileOrExtraDir);
                    } catch (IOException e) {
                        throw new StoreException(
                            "Failed to create local sub directories for WebDAV resource: " +
                            uri + '.');
                    }
                }
            } else {
                // Reached when the folder segment is blank, e.g. for "/" or a URI starting with
                // "//".
                throw new StoreException("Cannot create folder: " + uri + '.');
            }

        } else {
            // HERE the user/app wants to create a folder

            Path diskPath = resolveDiskPath(fInfo);
            // The folder is known, so the directory is made at the resolved disk path and then
            // reported to the folder.
            Folder folder = folderOfFile(fInfo);

            if (folder == null || diskPath == null) {
                throw new NotFoundException("createFolder: Folder or file not found: " + uri +
                                            ". " + folder + ", " + diskPath);
            }

            try {
                Files.createDirectories(diskPath);
            } catch (IOException e) {
                throw new StoreException("Cannot create directory: " + uri +
                                         ". " + e);
            }
            // The rescan is tagged with the requesting account so the folder records who created
            // the directory.
            folder.scanChangedFile(getAccountInfo(session), fInfo);
        }
    }

    @Override
    public void createResource(WebDavSession session, String uri)
        throws StoreException
    {
        if (isFine()) {
            logFine("LocalFileSystemStore.createResource(" + uri + ")");
        }

        // Unlike createFolder, an unknown folder is an error here; resources can only be created
        // inside existing folders.
        FileInfo fInfo = resolveFileInfo(session, uri, true);
        if (fInfo == null) {
            throw new NotFoundException("Item not found for " + uri);
        }
        Folder folder = folderOfFile(fInfo);

        Path file = resolveDiskPath(fInfo);

        if (folder == null || file == null) {
            throw new NotFoundException("createResource: Folder or file not found: " + uri +
                                        ". " + folder + ", " + file);
        }

        try {
            // Files.createFile fails if the file already exists, which surfaces as a
            // StoreException.
            Files.createFile(file);
        } catch (IOException e) {
            throw new StoreException("cannot create file: " + uri);
        }
        folder.scanChangedFile(getAccountInfo(session), fInfo);
    }

    @Override
    public long setResourceContent(WebDavSession session, String uri,
        InputStream content, String contentType, String characterEncoding)
        throws StoreException
    {
        if (isFine()) {
            logFine("LocalFileSystemStore.setResourceContent(" + uri + ")");
        }
        // fInfo may be null; both helpers then return null and the method ends in the
        // NotFoundException at the bottom.
        FileInfo fInfo = resolveFileInfo(session, uri, true);
        Path file = resolveDiskPath(fInfo);
        Folder folder = folderOfFile(fInfo);

        if (folder != null && file != null) {
        // Files.newOutputStream truncates an existing file, so the upload replaces the whole
        // content; the incoming stream is read to its end but not closed here.
        try (OutputStream out = new BufferedOutputStream(
                Files.newOutputStream(file), bufferSize))
        {
            int r;
            byte[] buffer = new byte[bufferSize];
            while ((r = content.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, r);
            }
        } catch (IOException e) {
            logWarning("LocalFileSystemStore.setResourceContent(" + uri +
                ") failed: " + e);
            throw new StoreException(e);
        }
        finally {
            // The rescan sits in finally, so the folder rescans the file even after a failed copy,
            // before the exception propagates.
            folder.scanChangedFile(getAccountInfo(session), fInfo);
        }
        // A size of -1 is returned when the written size cannot be read; the write itself still
        // counts as done.
        long size = -1;
        try {
            size = Files.size(file);
        } catch (SecurityException | IOException e) {
            logWarning("LocalFileSystemStore.setResourceContent(" + uri +
                ") failed\nCan't get Files.size(file): " + e);
        }
        return size;
        }
        throw new NotFoundException("setResourceContent: Folder or file not found: " + uri +
                                    ". " + folder + ", " + file);
    }

    @Override
    public String[] getChildrenNames(WebDavSession session, String uri)
        throws StoreException
    {
        if (isFine()) {
            logFine("LocalFileSystemStore.getChildrenNames(" + uri + ")");
        }

        // At the root the children are the names of the account's folders, each trimmed.
        if (isRootPath(uri)) {
            Account acc = resolveAccount(session);
            Collection<FolderInfo> folderList = BaseWebServlet
                .getFolders(getController(), acc, true, -1);
            String[] names = new String[folderList.size()];
            int i = 0;
            for (FolderInfo fi : folderList) {
                names[i++] = fi.getName().replace("_", "_").trim();
            }
            return names;
        }
        // Read permission is enough for listing; a null FileInfo gives a null path and so a null
        // result.
        FileInfo fInfo = resolveFileInfo(session, uri, false);
        Path dir = resolveDiskPath(fInfo);

        // Null signals "not a collection", both for plain files and for directories missing on
        // disk.
        if (dir == null || !Files.isDirectory(dir)) {
            return null;
        }
        Folder fd = folderOfFile(fInfo);

        // Children come from the folder's file database, not from a disk listing, so only files
        // the folder has recorded appear.
        FileInfoDAO fileDAO = fd.getDAO();
        FileInfoCriteria criteria = new FileInfoCriteria();
        criteria.addMySelf(fd);
        criteria.setPath(fInfo.getRelativeName());
        Collection<FileInfo> children = fileDAO.findFilesFast(criteria);
        List<String> childList = new ArrayList<>();
        for (FileInfo child : children) {

            String filename = child.getFilenameOnly();
            // Entries containing the system subdirectory name or excluded by the folder's item
            // filter are hidden, matching what resolveFileInfo refuses to serve.
            if (filename.contains(POWERFOLDER_SYSTEM_SUBDIR)) {
                continue;
            }
            if (fd.getDiskItemFilter()
                .isExcluded(filename))
            {
                continue;
            }
            childList.add(filename);
        }

        // Sub-folders are merged in last so that unreadable ones are removed from the list even if
        // the database listed them.
        addVisibleSubFolders(fd, fInfo.getRelativeName(),
            resolveAccount(session), childList);

        return childList.toArray(new String[childList.size()]);
    }

    /**
     * Adjusts a listing for the sub-folders ("barriers") of the top folder: readable direct
     * children at relativePath are added once, unreadable ones are removed. Example: relativePath
     * "a" gives prefix "a/"; barrier "a/b" adds "b", while "a/b/c" is skipped because "b/c" still
     * holds a slash.
     */
    private void addVisibleSubFolders(Folder parentFolder, String relativePath,
        Account acc, List<String> childList)
    {
        FolderInfo pfi = parentFolder.getInfo();
        // Barriers are stored against the top folder, so when the parent is itself a sub-folder
        // each barrier location is converted relative to it through relativeNameIn.
        FolderInfo topFolderInfo = pfi.isSubFolder() ? pfi.getTopFolder() : pfi;
        FolderInfo[] barriers = barriersOf(topFolderInfo);
        // With no barriers or no account the listing is left as it is.
        if (barriers.length == 0 || acc == null) {
            return;
        }
        // At the folder root the prefix is empty, so every barrier location is a candidate.
        String prefix = isBlank(relativePath) ? "" : relativePath + "/";
        for (FolderInfo barrier : barriers) {
            String barrierRelativeName = pfi.isTopFolder() ? barrier.locationPath()
                : relativeNameIn(pfi, topFolderInfo, barrier.locationPath());
            if (isBlank(barrierRelativeName)
                || !barrierRelativeName.startsWith(prefix))
            {
                continue;
            }

            String name = barrierRelativeName.substring(prefix.length());
            // Only direct children of the path.
            if (name.indexOf('/') >= 0) {
                continue;
            }

            // Read permission is checked per barrier, so a child visible in the database listing
            // can still be hidden here.
            if (acc.hasReadPermissions(barrier)) {
                if (!childList.contains(name)) {
                    childList.add(name);
                }
            } else {
                // No read permissions.
                childList.remove(name);
            }
        }
    }

    @Override
    public void removeObject(WebDavSession session, String uri)
        throws StoreException
    {
        if (isFine()) {
            logFine("LocalFileSystemStore.removeObject(" + uri + ")");
        }
        // Removal needs write permission; a null FileInfo yields a null folder and the error
        // below.
        FileInfo fInfo = resolveFileInfo(session, uri, true);
        Folder folder = folderOfFile(fInfo);
        if (folder == null) {
            throw new StoreException("removeObject: Folder or file not found: " +
                                     uri);
        }
        // A URI naming the folder itself removes the whole folder through the FolderService
        // instead of deleting files.
        if (folder.getBaseDirectoryInfo().equals(fInfo)) {
            // that was our root, remove the folder

            FolderService folderSvc = RemoteServiceRegistry.getService(
                getController(), FolderService.class);
            folderSvc.removeFolder(folder.getInfo(), true, true);
            // Folders whose name contains "New folder" are also deleted from the folder-info DAO
            // after removal.
            if (folder.getName().contains("New folder")) {
                DAOProvider.getInstance(getController()).getFolderInfoDAO()
                    .delete(folder.getInfo());
            }
        } else {

            Account acc = resolveAccount(session);

            AccountInfo aInfo = acc != null ? acc.createInfo() : null;

            // Inside a folder the item is removed through the folder, tagged with the account info
            // or null when no account is found.
            folder.removeFilesLocal(aInfo, fInfo);
        }
    }

    @Override
    public InputStream getResourceContent(WebDavSession session, String uri)
        throws StoreException
    {
        if (isFine()) {
            logFine("LocalFileSystemStore.getResourceContent(" + uri + ")");
        }
        // The root is a collection and has no content stream.
        if (isRootPath(uri)) {
            return null;
        }
        Path file = resolveDiskPath(resolveFileInfo(session, uri, false));
        try {
            // Read permission only; the caller owns and must close the returned stream.
            return new BufferedInputStream(Files.newInputStream(file));
        } catch (IOException e) {
            logWarning("LocalFileSystemStore.getResourceContent(" + uri +
                ") failed");
            throw new StoreException(e);
        }
    }

    @Override
    public long getResourceLength(WebDavSession session, String uri)
        throws StoreException
    {
        if (isFine()) {
            logFine("LocalFileSystemStore.getResourceLength(" + uri + ")");
        }
        FileInfo fInfo = resolveFileInfo(session, uri, false);
        try {
            // Lookup instances, which the folder has not recorded, take their size from disk;
            // recorded files report the size the folder stored.
            return fInfo.isLookupInstance() ? Files.size(resolveDiskPath(fInfo)) : fInfo.getSize();
        } catch (IOException e) {
            throw new StoreException(e);
        }
    }

    @Override
    public StoredObject getStoredObject(WebDavSession session, String uri)
    {
        StoredObject stored = null;
        if (isFine()) {
            logFine("LocalFileSystemStore.getStoredObject(" + uri + ")");
        }
        // The root is synthesized as an empty collection stamped with the current time, since no
        // disk path backs it.
        if (isRootPath(uri)) {
            stored = new StoredObject();
            stored.setCollection(true);
            Date now = new Date();
            stored.setCreated(now);
            stored.setModified(now);
            stored.setContentLength(0);
            return stored;
        }

        FileInfo fInfo = resolveFileInfo(session, uri, false);
        // Null tells the caller the item does not exist; permission failures throw instead.
        if (fInfo == null) {
            return null;
        }

        Path file = resolveDiskPath(fInfo);

        if (file != null && Files.exists(file)) {
            long size;
            try {
                // Creation and modification time both come from the disk's last-modified time,
                // since only that is read; on an IOException a warning is logged.
                size = fInfo.isLookupInstance() ? Files.size(file) : fInfo.getSize();
                stored = new StoredObject();
                stored.setCollection(Files.isDirectory(file));
                Date lastModified = new Date(Files.getLastModifiedTime(file).toMillis());
                stored.setCreated(lastModified);
                stored.setModified(lastModified);
                stored.setContentLength(size);
            } catch (IOException e) {
                logWarning(e.getMessage());
            }
        } else if (fInfo.isBaseDirectory()) {
            // Just a folder that does not exist yet.
            stored = new StoredObject();
            stored.setCollection(true);
            stored.setModified(new Date(0));
            stored.setCreated(new Date(0));
            stored.setContentLength(0);
        }
        return stored;
    }

    @Override
    public boolean renameObject(WebDavSession session, String fromUri,
        String toUri)
    {
        // Only top-level folders can be renamed; every other move reports false.
        Account account = resolveAccount(session);
        Folder fromFolder = resolveFolder(account, fromUri);
        FileInfo fromFInfo = resolveFileInfo(session, fromUri, true);
        FileInfo toFInfo = resolveFileInfo(session, toUri, true);
        Folder targetFolder = resolveFolder(account, toUri);
        // The source must be a folder's base directory, the target must resolve to no file and no
        // folder, and toUri must hold exactly one slash, e.g. "/NewName" passes while "/NewName/"
        // or "/a/b" do not.
        if (fromFInfo != null && fromFInfo.isBaseDirectory() && toFInfo == null
            && targetFolder == null && toUri.indexOf('/') >= 0
            && toUri.lastIndexOf('/') == toUri.indexOf('/'))
        {
            // Slashes are stripped, one leading slash added, then the name is URL-decoded and
            // trimmed, e.g. "/New%20Name" becomes "New Name".
            String newFolderName = extractFolderName("/" + toUri.replace("/", "")).trim();

            FolderService folderService = RemoteServiceRegistry.getService(getController(),
                FolderService.class);
            boolean renamed = folderService.renameFolder(fromFolder.getInfo(),
                newFolderName);
            if (renamed) {
                logInfo(fromFolder.getInfo() + ": Renamed to " + newFolderName
                    + " by " + account);
                return true;
            }
        }
        return false;
    }

    // Internals

    /**
     * Resolves the local file by a given incoming request. Takes care: 1. User
     * permissions/rights because most features here requires a loged in user.
     * 2. Resolves the folder by the given URI. 3. Resolves the filename intern
     * relative to folder.
     * 
     * @param session
     * @param uri
     * @param verifyWriteAccess
     *            if to verify if the logged in user has write or read-only
     *            permissions to the folder
     * @return the resolved file or null if no folder could be resolved
     * @throws AccessException
     *             if WebDAV is disabled, no user is logged in or permissions
     *             are missing
     */
    private FileInfo resolveFileInfo(WebDavSession session, String uri,
        boolean verifyWriteAccess)
    {
        // Check if enabled at all.
        if (!WEB_DAV_ENABLED.getValueBoolean(getController())) {
            // newStoreException yields an AccessException, so these failures reach the caller as
            // access errors.
            throw newStoreException("WebDAV disabled");
        }

        // Security and permission check things
        Account account = resolveAccount(session);
        if (account == null) {
            throw newStoreException("Not logged in");
        }
        if (isFine()) {
            logFine("Request to URI: " + uri);
        }

        // Each pair of slashes becomes one, e.g. "/Docs//a" becomes "/Docs/a".
        String fixedUri = uri.replace("//", "/");

        // Strip off trailing slash.
        if (fixedUri.endsWith("/")) {
            // One trailing slash is removed so "/Docs/" resolves like "/Docs".
            fixedUri = fixedUri.substring(0, fixedUri.length() - 1);
        }

        // Any URI ending in "desktop.ini", at any depth, is answered with the first such file
        // found in the account's folders; write permission is checked only when one is found.
        if (fixedUri.endsWith("desktop.ini")) {
            FileInfo desktopIni = findDesktopIni(account);
            if (verifyWriteAccess && desktopIni != null
                && !account.hasWritePermissions(desktopIni.getFolderInfo()))
            {
                throw newStoreException(account.getUsername() +
                    " has no write permission to " + fixedUri);
            }
            return desktopIni;
        }

        // No slash after the folder name means the folder itself; inner then becomes "" below,
        // which looks up the base directory.
        String inner = extractRelativeName(fixedUri);
        Folder folder = resolveFolder(account, fixedUri);
        FolderInfo folderInfo;
        if (folder != null) {
            folderInfo = folder.getInfo();
        } else {
            // Without a Folder object only the FolderInfo is looked up; if that is null too, the
            // first segment names no folder of the account.
            folderInfo = lookupFolderInfo(account, fixedUri);
            if (folderInfo == null) {
                return null;
            }
        }
        if (inner == null) {
            inner = "";
        }

        // The system subdirectory name anywhere in the inner path hides the item entirely.
        if (inner.contains(POWERFOLDER_SYSTEM_SUBDIR)) {
            // Don't expose anything containing POWERFOLDER_SYSTEM_SUBDIR.
            return null;
        }
        FileInfo fileInfo = FileInfoFactory.lookupInstance(folderInfo, inner);
        // The path is moved into the deepest sub-folder that contains it, so permissions are then
        // checked against that sub-folder rather than its parent.
        fileInfo = mapToInnermostSubFolder(fileInfo);
        if (!folderInfo.equals(fileInfo.getFolderInfo())) {
            folderInfo = fileInfo.getFolderInfo();
            // The Folder is fetched again for the sub-folder and may be null if it is not loaded.
            folder = getController().getFolderRepository().getFolder(
                folderInfo);
        }

        if (verifyWriteAccess) {
            if (!account.hasWritePermissions(folderInfo)) {
                throw newStoreException(account.getUsername() +
                    " has no write permission to " + fixedUri);
            }
        } else {
            if (!account.hasReadPermissions(folderInfo)) {
                throw newStoreException(account.getUsername() +
                    " has no read permission to " + fixedUri);
            }
        }

        // A file the folder knows is returned with its recorded state; otherwise the lookup
        // instance is returned, which is why other methods check isLookupInstance before trusting
        // the size.
        FileInfo localFile = folder != null ? folder.getFile(fileInfo) : null;
        if (localFile != null) {
            return localFile;
        }
        return fileInfo;
    }

    /**
     * The personal-files folder is searched first, then the account's other folders; folders not
     * loaded are skipped, and the first local, non-deleted desktop.ini wins.
     */
    private FileInfo findDesktopIni(Account acc) {
        // Lookup desktop.ini within account folder
        List<FolderInfo> searchFolders = new LinkedList<>(acc.getFolders());
        if (acc.getFolderPersonalFiles() != null) {
            searchFolders.add(0, acc.getFolderPersonalFiles());
        }
        for (FolderInfo fi : searchFolders) {
            if (fi.getFolder(getController()) == null) {
                continue;
            }
            FileInfo desktopIni = FileInfoFactory.lookupInstance(fi,
                "desktop.ini");
            desktopIni = desktopIni.getLocalFileInfo(getController()
                .getFolderRepository());
            if (desktopIni != null && !desktopIni.isDeleted()) {
                return desktopIni;
            }
        }
        return null;
    }

    /**
     * @param account
     * @param uri
     *            the uri to get as folder.
     * @return the folder or null if not found
     * @throws StoreException
     *             if the uri is illegal or the folder lookup failed.
     */
    private Folder resolveFolder(Account account, String uri) {
        // Blank URIs and blank folder names are refused; other failures, e.g. while mounting, are
        // wrapped in a StoreException naming the URI.
        if (isBlank(uri)) {
            throw newStoreException("Illegal uri: blank");
        }
        try {
            String folderNameStr = extractFolderName(uri);
            if (isBlank(folderNameStr)) {
                throw newStoreException("Illegal uri: " + uri);
            }
            Folder folder = lookupFolder(account, folderNameStr);
            if (folder == null) {
                logFine("Folder " + folderNameStr + " not found for account "
                    + account.getUsername() + " at uri " + uri);
                return null;
            }
            return folder;
        } catch (StoreException e) {
            throw e;
        } catch (Exception e) {
            throw new StoreException("Unable to get folder from URI: " + uri +
                ". " + e, e);
        }
    }

    /**
     * webdav with basepath
     *
     * @param uri
     *            of exactly the base path. /myfolder for example.
     * @return the decoded folder name found in uri.
     */
    private static String extractFolderName(String uri) {
        // Takes the text after the first character up to the next slash and URL-decodes it, e.g.
        // "/My%20Docs/a" gives "My Docs"; URLDecoder also turns '+' into a space.
        Reject.ifNull(uri, "URI");
        int end = uri.indexOf('/', 1);
        if (end == -1) {
            end = uri.length();
        }
        try {
            return URLDecoder.decode(uri.substring(1, end), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new StoreException("Unable to get folder from URI: " + uri +
                ". " + e, e);
        }
    }

    /**
     * context path stripped /myfolder/some/etc/etc gives some/etc/etc
     *
     * @param uri
     * @return the relative filename found in a location behind the folder name.
     */
    private String extractRelativeName(String uri) {
        // Returns everything after the second slash, undecoded, e.g. "/Docs/a/b" gives "a/b";
        // "/Docs" gives null and "/Docs/" gives "".
        try {
            int start = uri.indexOf('/', 1);

            if (start == -1) {
                return null;
            } else {
                return uri.substring(start + 1, uri.length());
            }
        } catch (Exception e) {
            throw new StoreException(
                "Unable to get relative name from URI: " + uri + ". " + e, e);
        }
    }

    /**
     * A folder the account can see but the repository has not loaded is mounted first and then
     * read again, so the result can still be null if mounting did not load it.
     */
    private Folder lookupFolder(Account account, String str) {
        Reject.ifNull(account, "Account is null");
        FolderInfo fi = findFolderInfo(getController(), account, str);
        if (fi == null) {
            return null;
        }
        // New one found perhaps. Add to repo if it is
        if (fi.getFolder(getController()) == null) {
            ServerContext sc = ServerContext.getInstance(getController());
            sc.getFolderMounter().mountFolder(fi);
        }
        return fi.getFolder(getController());
    }

    /**
     * Same validation as resolveFolder but without mounting; used when only the FolderInfo is
     * needed.
     */
    private FolderInfo lookupFolderInfo(Account account, String uri) {
        if (isBlank(uri)) {
            throw newStoreException("Illegal uri: blank");
        }
        String folderNameStr = extractFolderName(uri);
        try {
            if (isBlank(folderNameStr)) {
                throw newStoreException("Illegal uri: " + uri);
            }

            return findFolderInfo(getController(), account, folderNameStr);

        } catch (StoreException e) {
            throw e;
        } catch (Exception e) {
            throw new StoreException("Unable to get folder from URI: " + uri +
                ". " + e, e);
        }
    }

    /**
     * Returns null when no account is bound, which callers pass on as "no account".
     */
    private AccountInfo getAccountInfo(WebDavSession session) {
        Account acc = resolveAccount(session);
        return acc != null ? acc.createInfo() : null;
    }

    /**
     * An account set by the web UI wins over the session; otherwise only an AccountPrincipal
     * yields an account, and any other principal gives null.
     */
    private Account resolveAccount(WebDavSession session) {
        // Account from the web UI code is used first.
        if (WebAuth.getAccount() != null) {
            return WebAuth.getAccount();
        }

        if (session == null) {
            return null;
        }
        Principal principal = session.getPrincipal();
        if (principal instanceof AccountPrincipal) {
            return ((AccountPrincipal) principal).getAccount();
        }
        return null;
    }

    private boolean isRootPath(String uri) {
        // Null, "", "/" and strings of slashes only all count as the root.
        return uri == null || isBlank(uri.replace("/", ""));
    }

    /**
     * Every failure built here is an AccessException, whatever the message says.
     */
    private RuntimeException newStoreException(String msg) {
        return new AccessException(msg);
    }

    /**
     * Passes null through so callers can check path and folder together.
     */
    private Path resolveDiskPath(FileInfo fileInfo) {
        return fileInfo != null ? fileInfo.getDiskFile(getController().getFolderRepository())
            : null;
    }

    /**
     * Passes null through like resolveDiskPath.
     */
    private Folder folderOfFile(FileInfo fileInfo) {
        return fileInfo != null ? fileInfo.getFolder(getController().getFolderRepository())
            : null;
    }

    /**
     * Checks the folder owner's quota, not the requester's, and skips when there is no file info,
     * folder, owner, limit or known usage. Example: 900 used, 1000 allowed and an existing
     * 300-unit file; an upload of 350 counts as 50 and passes (950), while 450 counts as 150 and
     * fails (1050).
     */
    public void checkStorageQuota(WebDavSession session, String uri, long additionalByteCount) throws QuotaException {
        FileInfo fInfo = resolveFileInfo(session, uri, true);
        if (fInfo == null) {
            return;
        }
        Folder folder = folderOfFile(fInfo);
        if (folder == null) {
            return;
        }
        Account account = DAOProvider.getInstance(getController()).getAccountDAO()
            .findOwner(folder.getInfo());
        if (account == null) {
            return;
        }
        if (account.getOSSubscription().isUnlimited()) {
            return;
        }
        AccountDetails accountDetails = collect(getController(), account);
        if (accountDetails == null || accountDetails.isUnknown()) {
            // Skip this check if account details are unknown
            return;
        }
        long storageCount = accountDetails.getSpaceUsed();
        FileInfo existingFileInfo = folder.getFile(fInfo);
        long effectiveAdditional = additionalByteCount;
        // Overwriting a live file counts only its growth; shrinking counts as zero, never
        // negative.
        if (existingFileInfo != null && !existingFileInfo.isDeleted()) {
            // There is an existing file at this location.
            // Only count the growth over its size.
            effectiveAdditional = Math.max(0, additionalByteCount - existingFileInfo.getSize());
        }
        if (storageCount + effectiveAdditional > account.getOSSubscription().getStorageSize()) {
            throw new QuotaException(quotaExceededMessage(account));
        }
    }

    /**
     * Resources return their content length; collections sum their children recursively, e.g.
     * "/Docs" with child "a" recurses into "/Docs/a", and "/Docs/" joins without adding a slash.
     * Unknown items count as 0.
     */
    public long calculateSize(WebDavSession session, String uri) {
        StoredObject storedObject = getStoredObject(session, uri);
        if (storedObject == null) {
            return 0L;
        }
        if (storedObject.isResource()) {
            return storedObject.getContentLength();
        }
        long size = 0;
        String[] childrenNames = getChildrenNames(session, uri);
        if (childrenNames != null) {
            for (String childrenName : childrenNames) {
                String suffix = uri.endsWith("/")
                        ? childrenName
                        : "/" + childrenName;
                String childURI = uri + suffix;
                size += calculateSize(session, childURI);
            }
        }
        return size;
    }

    /**
     * The message is looked up in the server's default language for the account, with the buy URL
     * appended when one is configured.
     */
    private String quotaExceededMessage(Account account) {
        Translator translator = Translator.findOrCreate(null,
            ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), account);
        String message = translator.get("notification.storage_exceeded");
        if (PROVIDER_BUY_URL.hasNonBlankValue(getController())) {
            message += " " + PROVIDER_BUY_URL.getValue(getController());
        }
        return message;
    }

    /**
     * Holds only the principal given to begin; no other per-session state is kept.
     */
    private class StoreSession implements WebDavSession {
        private Principal p;

        public StoreSession(Principal p) {
            this.p = p;
        }

        @Override
        public Principal getPrincipal() {
            return p;
        }
    }

    /**
     * Nothing is held open between calls, so there is nothing to release.
     */
    @Override
    public void close() {
    }

}
