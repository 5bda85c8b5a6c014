/*
 * Maps SMB requests from a JFileServer session onto PowerFolder folders. The first path segment
 * picks a folder from the account's folder list, matched case-insensitively and mounted on demand,
 * and the rest of the path resolves under that folder's local base. A resolved path that leaves
 * the base is refused. Opened and created files become ShareFile handles, registered in a
 * concurrent map under an increasing id. Writes are checked against the folder owner's storage
 * quota by how much the file has grown since open. Close cuts back or removes a file whose growth
 * was refused, then hands it to scanChangedFile unless its name looks temporary.
 */
package de.prinonor.powerfolder.server.share;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.servlet.AccountDetailsCollector;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.core.BaseWebServlet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.filesys.server.SrvSession;
import org.filesys.server.core.DeviceContext;
import org.filesys.server.core.DeviceContextException;
import org.filesys.server.filesys.AccessDeniedException;
import org.filesys.server.filesys.CreateDisposition;
import org.filesys.server.filesys.DiskFullException;
import org.filesys.server.filesys.DiskInterface;
import org.filesys.server.filesys.FileAttribute;
import org.filesys.server.filesys.FileExistsException;
import org.filesys.server.filesys.FileInfo;
import org.filesys.server.filesys.FileOpenParams;
import org.filesys.server.filesys.FileStatus;
import org.filesys.server.filesys.NetworkFile;
import org.filesys.server.filesys.SearchContext;
import org.filesys.server.filesys.SearchFlags;
import org.filesys.server.filesys.TreeConnection;
import org.filesys.smb.server.SMBSrvSession;
import org.springframework.extensions.config.ConfigElement;

/**
 * JFileServer {@link DiskInterface} backed by PowerFolder {@link Folder}s.
 *
 * <h4>Path scheme</h4>
 * <pre>
 *   \</pre><em>shareName</em><br>
 *   &nbsp;&nbsp;\share\dir\sub\file.txt
 *
 * Each SMB share maps to a {@link FolderInfo} available to the authenticated
 * account; the remainder of the path maps relative to {@link Folder#getLocalBase()}.
 *
 * <h4>Access control</h4>
 * Every file operation is filtered through the {@link SmbAuthenticator} for the
 * owning session:
 * <ul>
 *   <li>{@code fileExists()} / {@code startSearch()} — hide folders the user
 *       cannot read;</li>
 *   <li>{@code openFile()} / {@code createFile()} / {@code deleteFile()} /
 *       {@code renameFile()} — reject write attempts unless the account has
 *       write permissions on the folder;</li>
 *   <li>Before writing, the storage quota of the folder owner's OS
 *       subscription is enforced.</li>
 * </ul>
 *
 * <h4>PowerFolder integration</h4>
 * Writes are committed into the PowerFolder sync engine: on close, modified
 * files trigger a {@code folder.scanChangedFile} so remote devices pick up
 * the change as part of the normal sync cycle.
 */
public class FolderDisk extends PFComponent implements DiskInterface {

    /**
     * Matched in HIDDEN_NAMES as a whole file name, not as a suffix; isHiddenName's leading-dot
     * rule hides such a name as well.
     */
    private static final String PF_EXTENSION = ".pf";

    /** Names we hide from SMB listings. */
    private static final Set<String> HIDDEN_NAMES = Set.of(
        "desktop.ini", "Thumbs.db", ".DS_Store", PF_EXTENSION);

    /**
     * isTemporaryFile compares these against the last path segment only; "~" alone already matches
     * every name that "~$" matches.
     */
    private static final Set<String> TEMP_PREFIXES = Set.of("~$", "~");
    private static final Set<String> TEMP_SUFFIXES = Set.of(".tmp");

    /** Open files keyed by ShareFile file-id */
    private final Map<Integer, ShareFile> openFiles = new ConcurrentHashMap<>();
    /**
     * Starts at 1; getAndIncrement gives each handle from openFile or createFile its own key in
     * openFiles, and closeFile removes the handle by that same id.
     */
    private final AtomicInteger nextFileId = new AtomicInteger(1);

    /**
     * The controller is kept by PFComponent and fetched through getController for folder lookups,
     * mounting, the account DAO and the security manager.
     */
    public FolderDisk(Controller controller) {
        super(controller);
    }

    // ------------------------------------------------- Device context ---

    @Override
    public DeviceContext createContext(String share, ConfigElement params)
        throws DeviceContextException
    {
        // Each share gets its own ShareContext built from its name; the config params are not
        // read.
        return new ShareContext(share);
    }

    @Override
    public void treeOpened(SrvSession<?> sess, TreeConnection tree) {
        // The guard skips building the message, and resolving the session account, when finer
        // logging is off; a session without an account prints as null.
        if (isFiner()) {
            logFiner("Tree opened: " + tree.getSharedDevice().getName()
                + " by " + sessionAccount(sess));
        }
    }

    @Override
    public void treeClosed(SrvSession<?> sess, TreeConnection tree) {
        // Handles in openFiles are not touched when a tree closes; they leave the map only through
        // closeFile.
        if (isFiner()) {
            logFiner("Tree closed: " + tree.getSharedDevice().getName()
                + " by " + sessionAccount(sess));
        }
    }

    /**
     * Always false, so clients see a writable share. A read-only folder shows up only when a write
     * call throws AccessDeniedException from checkWritePermission.
     */
    @Override
    public boolean isReadOnly(SrvSession<?> sess, DeviceContext ctx)
        throws IOException
    {
        // Device-level read-only is determined per-file via openFile checks.
        // The share is writable in principle (individual folders may be read-only).
        return false;
    }

    // ------------------------------------------------------ Exists ---

    @Override
    public FileStatus fileExists(
        SrvSession<?> sess,
        TreeConnection tree,
        String path)
    {
        // Any exception here becomes NotExist, including a missing account from requireAccount and
        // a path rejected by resolveWithinBase. A session without an account therefore sees
        // nothing rather than an error.
        try {
            Account account = requireAccount(sess);
            // The account check runs first, so even the share list exists only for a session that
            // has an account.
            if (isRootPath(path)) {
                return FileStatus.DirectoryExists;
            }
            String share = shareNameOf(path);
            String rel = subPathOf(path);

            // Example: "\Docs\a\b.txt" gives share "Docs" and rel "a/b.txt"; a share not in the
            // account's list reports NotExist.
            Folder folder = findFolder(account, share);
            if (folder == null) {
                return FileStatus.NotExist;
            }
            // subPathOf returns null for both "\Docs" and "\Docs\", so a share root always counts
            // as a directory.
            if (rel == null || rel.isEmpty()) {
                return FileStatus.DirectoryExists;
            }
            Path local = resolveOptional(folder, rel);
            if (local == null || !Files.exists(local)) {
                return FileStatus.NotExist;
            }
            return Files.isDirectory(local) ? FileStatus.DirectoryExists
                : FileStatus.FileExists;
        } catch (Exception e) {
            logFine("fileExists error for " + path + ": " + e.getMessage());
            return FileStatus.NotExist;
        }
    }

    // ---------------------------------------------------- File info ---

    @Override
    public FileInfo getFileInformation(
        SrvSession<?> sess,
        TreeConnection tree,
        String path)
    throws IOException
    {
        // Unlike fileExists, failures propagate here: no account throws AccessDeniedException, and
        // an unknown share or path throws FileNotFoundException.
        Account account = requireAccount(sess);
        if (isRootPath(path)) {
            // The share list has no disk location, so it is described by a synthetic, empty
            // directory entry stamped with the current time.
            FileInfo info = new FileInfo();
            info.setFileName("");
            info.setFileAttributes(FileAttribute.Directory);
            info.setSize(0);
            long now = System.currentTimeMillis();
            info.setCreationDateTime(now);
            info.setModifyDateTime(now);
            info.setAccessDateTime(now);
            return info;
        }

        String share = shareNameOf(path);
        String rel = subPathOf(path);
        Folder folder = findFolder(account, share);
        if (folder == null) {
            throw new FileNotFoundException("Share not found: " + share);
        }
        // A share root is described by createDirectoryInfo, with the share name and the current
        // time, not the real attributes of the folder's local base.
        if (rel == null || rel.isEmpty()) {
            return createDirectoryInfo(share);
        }

        Path local = resolveOptional(folder, rel);
        if (local == null || !Files.exists(local)) {
            throw new FileNotFoundException(path);
        }
        // The display name is the last segment of the SMB path, e.g. "\Docs\a\b.txt" gives
        // "b.txt".
        return toFileInfo(local, baseNameOf(path));
    }

    /**
     * The call still succeeds, so a client setting times or attributes gets no error even though
     * nothing is stored.
     */
    @Override
    public void setFileInformation(
        SrvSession<?> sess,
        TreeConnection tree,
        String path,
        FileInfo info)
    throws IOException
    {
        // Ignored; file information changes are not applied.
    }

    // -------------------------------------------------- Directory search ---

    @Override
    public SearchContext startSearch(
        SrvSession sess,
        TreeConnection tree,
        String searchPath,
        int attributes,
        EnumSet<SearchFlags> flags)
    throws FileNotFoundException
    {
        // The raw session type here needs requireAuthenticatedAccount. Its AccessDeniedException
        // is turned into FileNotFoundException because that is the only checked exception
        // startSearch declares.
        Account account;
        try {
            account = requireAuthenticatedAccount(sess);
        } catch (AccessDeniedException e) {
            throw new FileNotFoundException("Not authenticated");
        }

        // The search path is split into a directory and a pattern: "\Docs\sub\*.txt" gives
        // "/Docs/sub" and "*.txt", while "\*" gives "/" and "*".
        String parent = parentPathOf(searchPath);
        String pattern = leafNameOf(searchPath);

        // A search at the top level lists shares, not files.
        if (isRootPath(parent)) {
            return listShares(account, pattern);
        }

        String share = shareNameOf(parent);
        String rel = subPathOf(parent);
        Folder folder = findFolder(account, share);
        if (folder == null) {
            throw new FileNotFoundException("Share not found: " + share);
        }
        // An empty rel lists the folder's local base directly; a deeper rel goes through
        // listSubfolder, which resolves it with the escape check first.
        if (rel == null || rel.isEmpty()) {
            return listFolder(folder, share, pattern);
        }
        return listSubfolder(folder, share, rel, pattern);
    }

    // ---------------------------------------------------- Open/Create ---

    @Override
    public NetworkFile openFile(
        SrvSession<?> sess,
        TreeConnection tree,
        FileOpenParams params)
    throws IOException
    {
        Account account = requireAccount(sess);
        String path = params.getPath();
        String share = shareNameOf(path);
        String rel = subPathOf(path);
        // The share root gets a handle without the share being looked up. The handle gets no id
        // from nextFileId and is not put in openFiles, and no folder or relative path is set on it
        // here.
        if (rel == null || rel.isEmpty()) {
            // Opening the share root itself — return a synthetic handle
            ShareFile directory = new ShareFile(share);
            directory.setFullName(path);
            directory.setDirectory(true);
            directory.setFileSize(0);
            return directory;
        }

        // Write means read-write or write-only access; the permission check runs before anything
        // on disk is touched.
        boolean write = params.isReadWriteAccess()
            || params.isWriteOnlyAccess();
        Folder folder = findFolder(account, share);
        if (folder == null) {
            throw new FileNotFoundException("Share not found: " + share);
        }
        if (write) {
            checkWritePermission(account, folder.getInfo());
        }

        Path local = resolveOptional(folder, rel);
        // CREATE requires the file to be absent. OPEN_IF and OVERWRITE_IF create it when it is
        // missing. Every other disposition, OPEN, OVERWRITE and SUPERSEDE, requires it to exist.
        CreateDisposition action = params.getOpenAction();
        if (action == CreateDisposition.CREATE) {
            if (local != null && Files.exists(local)) {
                throw new FileExistsException("File already exists: " + path);
            }
            checkWritePermission(account, folder.getInfo());
            // With 0 additional bytes, checkQuota refuses only when the owner's usage already
            // exceeds the limit; usage exactly at the limit passes.
            checkQuota(account, folder, 0);
            // ensureFile also creates missing parent directories, e.g. "a/b/c.txt" creates "a" and
            // "a/b" first.
            local = ensureFile(folder, rel);
        } else if (action == CreateDisposition.OPEN_IF
            || action == CreateDisposition.OVERWRITE_IF)
        {
            if (local == null || !Files.exists(local)) {
                checkWritePermission(account, folder.getInfo());
                checkQuota(account, folder, 0);
                local = ensureFile(folder, rel);
            }
        } else if (local == null || !Files.exists(local)) {
            throw new FileNotFoundException(path);
        }
        // OVERWRITE, OVERWRITE_IF and SUPERSEDE replace the content of an existing file.
        boolean overwrite = write && Files.isRegularFile(local)
            && (action == CreateDisposition.OVERWRITE || action == CreateDisposition.OVERWRITE_IF
                || action == CreateDisposition.SUPERSEDE);
        // An output stream opened with default options truncates the file to zero bytes. This
        // happens only for regular files opened for writing, before the size is read below.
        if (overwrite) {
            Files.newOutputStream(local).close();
        }

        // The handle carries the folder, relative path and account, so writeFile and closeFile can
        // check quota and trigger sync without parsing the path again.
        ShareFile shareFile = new ShareFile(baseNameOf(path));
        shareFile.setFullName(path);
        shareFile.setLocalPath(local);
        shareFile.setFolder(folder);
        shareFile.setRelativePath(rel);
        shareFile.setAccount(account);
        shareFile.setGrantedAccess(write
            ? NetworkFile.Access.READ_WRITE
            : NetworkFile.Access.READ_ONLY);
        // Directories open with size 0 and record no open size.
        if (Files.isDirectory(local)) {
            shareFile.setDirectory(true);
            shareFile.setFileSize(0);
        } else {
            shareFile.setFileSize(Files.size(local));
            // The open size is checkGrowth's baseline. Because an overwrite has already truncated
            // the file, a 1000-byte file opened with OVERWRITE gets open size 0, and rewriting its
            // 1000 bytes counts all 1000 against the quota.
            shareFile.setOpenSize(shareFile.getFileSize());
            shareFile.setModifyDate(Files.getLastModifiedTime(local).toMillis());
            // An overwritten file is dirty even if nothing is written, so close still checks it
            // and syncs the truncation.
            shareFile.setDirty(overwrite);
        }

        // Only handles registered here, with their id, are later removed from openFiles by
        // closeFile.
        int id = nextFileId.getAndIncrement();
        shareFile.setFileId(id);
        openFiles.put(id, shareFile);
        return shareFile;
    }

    /**
     * There is no existence check here. ensureFile keeps an existing file's content, yet the
     * handle starts with size 0 and is marked dirty, so close checks and syncs it even if nothing
     * is written.
     */
    @Override
    public NetworkFile createFile(
        SrvSession<?> sess,
        TreeConnection tree,
        FileOpenParams params)
    throws IOException
    {
        Account account = requireAccount(sess);
        String path = params.getPath();
        String share = shareNameOf(path);
        String rel = subPathOf(path);
        Folder folder = findFolder(account, share);
        if (folder == null) {
            throw new FileNotFoundException("Share not found: " + share);
        }
        checkWritePermission(account, folder.getInfo());
        checkQuota(account, folder, 0);

        Path local = ensureFile(folder, rel);
        ShareFile shareFile = new ShareFile(baseNameOf(path));
        shareFile.setFullName(path);
        shareFile.setLocalPath(local);
        shareFile.setFolder(folder);
        shareFile.setRelativePath(rel);
        shareFile.setAccount(account);
        shareFile.setGrantedAccess(NetworkFile.Access.READ_WRITE);
        shareFile.setFileSize(0);
        shareFile.setDirty(true);

        int id = nextFileId.getAndIncrement();
        shareFile.setFileId(id);
        openFiles.put(id, shareFile);
        return shareFile;
    }

    @Override
    public void closeFile(SrvSession<?> sess, TreeConnection tree, NetworkFile file)
        throws IOException
    {
        if (file instanceof ShareFile) {
            ShareFile sf = (ShareFile) file;
            // The handle is closed and unregistered before the quota check, so an exception from
            // checkGrowth does not leave it in openFiles.
            sf.close();
            openFiles.remove(sf.getFileId());
            if (sf.isDirty() && sf.getFolder() != null
                && sf.getRelativePath() != null)
            {
                try {
                    // The whole growth since open is re-checked at close. writeFile checks every
                    // write, but a size change made through truncateFile is checked only here; a
                    // refusal still runs the finally block and then leaves closeFile as
                    // DiskFullException.
                    checkGrowth(sf, sf.getFileSize());
                } finally {
                    // Over the quota (here or in a write) nothing written stays: the file is cut
                    // back to its size at open, a new or overwritten one removed.
                    if (sf.hasDeleteOnClose() && sf.getOpenSize() > 0) {
                        // A file that had content at open is cut back, e.g. open size 1000 grown
                        // to 5000 returns to 1000 bytes; close is then called again after the
                        // truncation.
                        sf.truncateFile(sf.getOpenSize());
                        sf.close();
                    } else if (sf.hasDeleteOnClose()) {
                        // Open size 0 covers files that were created, overwritten or empty at
                        // open; these are removed entirely.
                        Files.deleteIfExists(sf.getLocalPath());
                    }
                    // Update PowerFolder sync engine
                    triggerSync(sf);
                }
            }
        }
    }

    @Override
    public int readFile(
        SrvSession<?> sess,
        TreeConnection tree,
        NetworkFile file,
        byte[] buf,
        int bufPos,
        int siz,
        long fileOff)
    throws IOException
    {
        // Access was settled at open, so reading does no permission or quota check and just
        // delegates to readAt with the caller's offset.
        if (!(file instanceof ShareFile)) {
            throw new IOException("Invalid file handle");
        }
        return ((ShareFile) file).readAt(buf, bufPos, siz, fileOff);
    }

    @Override
    public int writeFile(
        SrvSession<?> sess,
        TreeConnection tree,
        NetworkFile file,
        byte[] buf,
        int bufoff,
        int siz,
        long fileOff)
    throws IOException
    {
        if (!(file instanceof ShareFile)) {
            throw new IOException("Invalid file handle");
        }
        ShareFile sf = (ShareFile) file;
        // Share-root handles carry no folder or account and skip the quota check; handles from
        // openFile on a path and from createFile are always checked.
        if (sf.getFolder() != null && sf.getAccount() != null) {
            // The check runs before any bytes reach disk, with what is already written to it.
            checkGrowth(sf, Math.max(sf.getFileSize(), fileOff + siz));
        }
        // Bytes reach disk only after checkGrowth passes. Example: open size 100, current size
        // 100, and 50 bytes at offset 200 give a new size of 250, so a growth of 150 is checked.
        // On refusal, deleteOnClose is already set and this call writes nothing.
        sf.writeAt(buf, bufoff, siz, fileOff);
        sf.setDirty(true);
        // Reports the full requested count; no partial-write count is returned.
        return siz;
    }

    @Override
    public long seekFile(SrvSession<?> sess, TreeConnection tree, NetworkFile file,
        long pos, int typ)
    throws IOException
    {
        // The requested position is returned unchanged; reads and writes carry their own offset,
        // and this class keeps no file position.
        return pos;
    }

    @Override
    public void truncateFile(
        SrvSession<?> sess,
        TreeConnection tree,
        NetworkFile file,
        long size)
    throws IOException
    {
        // The quota is not checked here; the size left after truncation is checked in closeFile
        // through checkGrowth. Handles of any other type are ignored without error.
        if (file instanceof ShareFile) {
            ((ShareFile) file).truncateFile(size);
            ((ShareFile) file).setDirty(true);
        }
    }

    @Override
    public void flushFile(SrvSession<?> sess, TreeConnection tree, NetworkFile file)
        throws IOException
    {
        // Handles of any other type are ignored without error.
        if (file instanceof ShareFile) {
            ((ShareFile) file).flushFile();
        }
    }

    // -------------------------------------------------- Folder ops ---

    @Override
    public void createDirectory(
        SrvSession<?> sess,
        TreeConnection tree,
        FileOpenParams params)
    throws IOException
    {
        // Directories are checked for write permission but not for quota.
        Account account = requireAccount(sess);
        String path = params.getPath();
        String share = shareNameOf(path);
        String rel = subPathOf(path);
        Folder folder = findFolder(account, share);
        if (folder == null) {
            throw new FileNotFoundException("Share not found: " + share);
        }
        checkWritePermission(account, folder.getInfo());
        // resolveInFolder rejects a path that escapes the base; createDirectories succeeds without
        // error when the directory already exists.
        Path local = resolveInFolder(folder, rel);
        Files.createDirectories(local);

        // Register the directory in PowerFolder's catalogue
        de.prinonor.powerfolder.light.FileInfo fInfo =
            FileInfoFactory.lookupInstance(folder.getInfo(), rel);
        // Unlike files, which are scanned at close, a new directory is scanned as soon as it is
        // made.
        folder.scanChangedFile(account.createInfo(), fInfo);
    }

    /**
     * Deletion goes through the folder's catalogue, not Files.delete.
     */
    @Override
    public void deleteFile(SrvSession<?> sess, TreeConnection tree, String path)
    throws IOException
    {
        Account account = requireAccount(sess);
        String share = shareNameOf(path);
        String rel = subPathOf(path);
        Folder folder = findFolder(account, share);
        if (folder == null) {
            throw new FileNotFoundException("Share not found: " + share);
        }
        checkWritePermission(account, folder.getInfo());

        de.prinonor.powerfolder.light.FileInfo pfInfo = folder.getFile(
            FileInfoFactory.lookupInstance(folder.getInfo(), rel));
        // A file present on disk but not returned by folder.getFile is reported as missing.
        if (pfInfo == null) {
            throw new FileNotFoundException(path);
        }
        // The acting account's info is passed as the one making the removal.
        folder.removeFilesLocal(account.createInfo(), pfInfo);
    }

    @Override
    public void deleteDirectory(SrvSession<?> sess, TreeConnection tree, String path)
    throws IOException
    {
        // Directories are removed the same way as files
        deleteFile(sess, tree, path);
    }

    @Override
    public void renameFile(
        SrvSession<?> sess,
        TreeConnection tree,
        String oldName,
        String newName,
        NetworkFile file)
    throws IOException
    {
        Account account = requireAccount(sess);
        String oldShare = shareNameOf(oldName);
        String oldRel = subPathOf(oldName);
        String newShare = shareNameOf(newName);
        String newRel = subPathOf(newName);
        // Share names are compared case-sensitively here, while findFolder matches them
        // case-insensitively, so "\Docs\a" to "\docs\b" is refused.
        if (!oldShare.equals(newShare)) {
            // Moves between shares are not supported
            throw new AccessDeniedException("Cross-share move not supported");
        }
        Folder folder = findFolder(account, oldShare);
        if (folder == null) {
            throw new FileNotFoundException("Share not found: " + oldShare);
        }
        checkWritePermission(account, folder.getInfo());

        // Both sides are resolved inside the same base, so an escape on either side throws before
        // anything moves.
        Path oldLocal = resolveInFolder(folder, oldRel);
        Path newLocal = resolveInFolder(folder, newRel);
        if (!Files.exists(oldLocal)) {
            throw new FileNotFoundException(oldName);
        }
        // Without options, Files.move fails if the target already exists, and the target's parent
        // directory must exist. The disk move happens before the catalogue is updated.
        Files.move(oldLocal, newLocal);

        // PowerFolder: remove old, add new
        de.prinonor.powerfolder.light.FileInfo oldFInfo = folder.getFile(
            FileInfoFactory.lookupInstance(folder.getInfo(), oldRel));
        // If the old path is not in the catalogue, only the new path is scanned.
        if (oldFInfo != null) {
            folder.removeFilesLocal(account.createInfo(), oldFInfo);
        }
        de.prinonor.powerfolder.light.FileInfo newFInfo =
            FileInfoFactory.lookupInstance(folder.getInfo(), newRel);
        folder.scanChangedFile(account.createInfo(), newFInfo);
    }

    // --------------------------------------------------- Path helpers ---

    /** True when the path addresses the share list itself (root of TreeConnection). */
    private boolean isRootPath(String path) {
        // Null, empty, "\" and "/" count as root. Unlike normalizePath's loop, "//" is collapsed
        // in a single pass here.
        if (path == null) return true;
        String norm = path.replace("\\", "/").replace("//", "/");
        return norm.equals("/") || norm.isEmpty();
    }

    /** Extracts the share name from a path of form {@code \share\...}. */
    String shareNameOf(String path) {
        // normalizePath returns an empty string only for null input; for "" or "\", the result "/"
        // yields share name "" through the substring below.
        String norm = normalizePath(path);
        if (norm.isEmpty()) return "";
        // Example: "/Docs/a/b.txt" has its second slash at index 5, giving "Docs"; "/Docs" has no
        // second slash, giving "Docs".
        int slash = norm.indexOf('/', 1);
        String shareRaw = slash > 0
            ? norm.substring(1, slash)
            : norm.substring(1);
        // Share names are used as given, without any decoding.
        return shareRaw;
    }

    /** Path within the share (never starts with {@code /}, null for share root). */
    String subPathOf(String path) {
        // Example: "/Docs/a/b.txt" gives "a/b.txt". "/Docs" has no second slash and gives null; a
        // trailing slash was already stripped by normalizePath.
        String norm = normalizePath(path);
        int slash = norm.indexOf('/', 1);
        if (slash < 0 || slash >= norm.length() - 1) {
            return null;
        }
        return norm.substring(slash + 1);
    }

    /** Normalises JFileServer-style paths to forward-slash starting with '/'. */
    private String normalizePath(String path) {
        // Null becomes empty so callers need no null checks.
        if (path == null) return "";
        String norm = path.replace("\\", "/");
        // The loop collapses runs of any length, e.g. "\\\\Docs\\\\a\\" becomes "/Docs/a" after
        // the trailing slash is cut. "." and ".." segments are left alone here and are handled by
        // resolveWithinBase.
        while (norm.contains("//")) {
            norm = norm.replace("//", "/");
        }
        if (norm.endsWith("/") && norm.length() > 1) {
            norm = norm.substring(0, norm.length() - 1);
        }
        if (!norm.startsWith("/")) {
            norm = '/' + norm;
        }
        return norm;
    }

    /**
     * Example: "/Docs/a/b.txt" gives "b.txt"; "\Docs" gives "Docs"; "/" alone is returned as "/".
     */
    private String baseNameOf(String path) {
        String norm = normalizePath(path);
        int slash = norm.lastIndexOf('/');
        return slash < 0 || slash >= norm.length() - 1
            ? norm
            : norm.substring(slash + 1);
    }

    private String parentPathOf(String path) {
        String norm = normalizePath(path);
        int slash = norm.lastIndexOf('/');
        // A single segment has the root as parent, so searching "\Docs" lists shares with the
        // pattern "Docs".
        if (slash <= 0) return "/";
        return norm.substring(0, slash);
    }

    private String leafNameOf(String path) {
        String norm = normalizePath(path);
        int slash = norm.lastIndexOf('/');
        if (slash < 0) return "*";
        return norm.substring(slash + 1);
    }

    /** Flips forward slashes to the platform separator for filesystem lookups. */
    private static String toNativeSeparators(String path) {
        // Null becomes an empty string, which resolves to the base directory itself.
        if (path == null) return "";
        return path.replace("/", File.separator);
    }

    // -------------------------------------------------- PF lookups ---

    private Folder findFolder(Account account, String shareName) {
        // Every call walks the account's folder list again; the first case-insensitive name match
        // wins, so "docs" finds "Docs".
        if (shareName == null || shareName.isEmpty()) return null;
        Collection<FolderInfo> folders = BaseWebServlet.getFolders(
            getController(), account, true, -1);
        for (FolderInfo fi : folders) {
            if (fi.getName().equalsIgnoreCase(shareName)) {
                Folder f = fi.getFolder(getController());
                // A folder that is not loaded is mounted and fetched again; if mounting does not
                // produce it, null is returned and callers report the share as not found.
                if (f == null) {
                    ServerContext.getInstance(getController()).getFolderMounter().mountFolder(fi);
                    f = fi.getFolder(getController());
                }
                return f;
            }
        }
        return null;
    }

    private Path resolveOptional(Folder folder, String rel)
    throws AccessDeniedException
    {
        // A null rel, meaning the share root, yields null, and callers treat null as not existing.
        if (folder == null || rel == null) return null;
        return resolveInFolder(folder, rel);
    }

    /**
     * Turns a relative path into an absolute filesystem path, making sure that
     * '..' segments cannot escape the folder root.
     */
    private Path resolveInFolder(Folder folder, String rel)
    throws AccessDeniedException
    {
        return resolveWithinBase(folder.getLocalBase(), rel);
    }

    /**
     * Normalises {@code rel} against {@code base} and rejects any path that
     * escapes {@code base}.
     */
    static Path resolveWithinBase(Path base, String rel)
    throws AccessDeniedException
    {
        // Both paths are normalized before the comparison. Example: "a/../b" becomes root/b and is
        // allowed, while "a/../../x" lands above root and is rejected. An absolute rel replaces
        // root on resolve and fails the check.
        Path root = base.toAbsolutePath().normalize();
        Path resolved = root.resolve(toNativeSeparators(rel))
            .toAbsolutePath()
            .normalize();
        // Path.startsWith compares whole name elements, so a base "/data/Docs" does not accept
        // "/data/Docs2/x".
        if (!resolved.startsWith(root)) {
            throw new AccessDeniedException(
                "Path escapes share root: " + rel);
        }
        return resolved;
    }

    /** Resolves the path and creates the file and its parent directories if missing. */
    private Path ensureFile(Folder folder, String rel) throws IOException {
        // The path is checked against the base before anything is created.
        Path local = resolveInFolder(folder, rel);
        Path parent = local.getParent();
        if (parent != null && !Files.exists(parent)) {
            Files.createDirectories(parent);
        }
        // An existing file is kept as is, so its content survives.
        if (!Files.exists(local)) {
            Files.createFile(local);
        }
        return local;
    }

    // --------------------------------------------- Permission helpers ---

    private Account requireAccount(SrvSession<?> sess) throws AccessDeniedException {
        // A session for which sessionAccount yields no account is refused here, before any path
        // work.
        Account account = sessionAccount(sess);
        if (account == null) {
            throw new AccessDeniedException("Not authenticated");
        }
        return account;
    }

    /**
     * Same as {@link #requireAccount(SrvSession)}, for callers holding a raw
     * session type.
     */
    private Account requireAuthenticatedAccount(SrvSession sess)
    throws AccessDeniedException {
        // Checks the same thing as requireAccount.
        Account account = sessionAccount(sess);
        if (account == null) {
            throw new AccessDeniedException("Not authenticated");
        }
        return account;
    }

    Account sessionAccount(SrvSession<?> sess) {
        // Only an SMB session whose server's configured authenticator is an SmbAuthenticator
        // yields an account; any other session gets null and is refused by the require methods.
        if (sess instanceof org.filesys.smb.server.SMBSrvSession) {
            SmbAuthenticator auth = authenticatorOf((SMBSrvSession) sess);
            if (auth != null) {
                return auth.accountFor(sess);
            }
        }
        return null;
    }

    private SmbAuthenticator authenticatorOf(SMBSrvSession sess) {
        try {
            // A failure anywhere in this chain yields null, which ends in "Not authenticated"
            // instead of the original error.
            Object auth = sess.getSMBServer().getSMBConfiguration().getAuthenticator();
            return auth instanceof SmbAuthenticator
                ? (SmbAuthenticator) auth
                : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void checkWritePermission(Account account, FolderInfo info)
    throws AccessDeniedException
    {
        // The refusal message names the user and the folder.
        if (!account.hasWritePermissions(info)) {
            throw new AccessDeniedException(
                account.getUsername() + " has no write permission to "
                    + info.getName());
        }
    }

    /**
     * Checks the quota for what the file grows from its size at open to the new size; a refused
     * file is marked to be removed on close.
     */
    private void checkGrowth(ShareFile sf, long newSize) throws DiskFullException {
        // Growth is newSize minus the open size; it is negative when the file shrank, which lowers
        // the sum and passes. Example: open size 1000 and new size 4000 check 3000 bytes.
        try {
            checkQuota(sf.getAccount(), sf.getFolder(), newSize - sf.getOpenSize());
        } catch (DiskFullException e) {
            // The flag is set before rethrowing, so closeFile later cuts back or removes the file.
            sf.setDeleteOnClose(true);
            throw e;
        }
    }

    /**
     * Throws {@link DiskFullException} when the OS quota of the folder's
     * account would be exceeded by adding {@code additionalBytes}.
     */
    private void checkQuota(Account account, Folder folder, long additionalBytes)
    throws DiskFullException
    {
        try {
            // The quota belongs to the folder's owner as found by the account DAO, not to the
            // session account, so a writer in a shared folder uses the owner's space.
            Account effective = DAOProvider.getInstance(getController())
                .getAccountDAO().findOwner(folder.getInfo());
            if (effective == null) {
                return; // no account found for the folder; no quota
            }
            if (effective.getOSSubscription().isUnlimited()) {
                return;
            }
            // The comparison is strictly greater: with storage 1000 and 900 used, adding 100 is
            // allowed and adding 101 is refused.
            if (AccountDetailsCollector.collect(getController(), effective)
                .getSpaceUsed() + additionalBytes > effective.getOSSubscription()
                .getStorageSize())
            {
                throw new DiskFullException(
                    "Quota exceeded for " + effective.getUsername());
            }
        } catch (DiskFullException e) {
            // A refusal passes through unchanged; any other failure, such as one from the DAO or
            // the collector, is turned into a refusal so the write is denied rather than allowed.
            throw e;
        } catch (Exception e) {
            logWarning("Quota check error, denying write: " + e.getMessage());
            throw new DiskFullException("Quota check failed");
        }
    }

    /**
     * Informs the PowerFolder sync engine that {@code sf} has been modified so
     * that remote peers pick up the change on their next sync cycle.
     */
    private void triggerSync(ShareFile sf) {
        try {
            Folder folder = sf.getFolder();
            Account account = sf.getAccount();
            String rel = sf.getRelativePath();
            // Share-root handles have no folder or path and return here without doing anything.
            if (folder == null || account == null || rel == null) {
                return;
            }
            // Skip sync for files that look like temporary/scratch writes
            if (isTemporaryFile(rel)) {
                // Temporary-looking files stay on disk but are not passed to scanChangedFile here.
                return;
            }
            de.prinonor.powerfolder.light.FileInfo fInfo =
                FileInfoFactory.lookupInstance(folder.getInfo(), rel);
            // The session account's info is handed to the scan as the one making the change. Any
            // failure is logged below and never thrown, so closeFile still finishes.
            folder.scanChangedFile(account.createInfo(), fInfo);
            if (isFiner()) {
                logFiner("Sync triggered for: " + rel + " in " + folder.getName());
            }
        } catch (Exception e) {
            logWarning("Failed to trigger sync: " + e.getMessage());
        }
    }

    private boolean isTemporaryFile(String rel) {
        if (rel == null) return false;
        // Only the last segment counts: "a/~$Report.docx" is temporary, "~tmp/x.doc" is not, and
        // "DATA.TMP" is not, because suffixes are compared case-sensitively.
        String name = rel.contains("/")
            ? rel.substring(rel.lastIndexOf('/') + 1)
            : rel;
        for (String prefix : TEMP_PREFIXES) {
            if (name.startsWith(prefix)) return true;
        }
        for (String suffix : TEMP_SUFFIXES) {
            if (name.endsWith(suffix)) return true;
        }
        return false;
    }

    boolean isHiddenName(String name) {
        // The set match is exact and case-sensitive, so "thumbs.db" is not hidden. This only
        // filters listings; fileExists and openFile still reach such names.
        return HIDDEN_NAMES.contains(name) || name.startsWith(".");
    }

    // ------------------------------------------- File info helpers ---

    private FileInfo toFileInfo(Path local, String displayName) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(local, BasicFileAttributes.class);
        FileInfo info = new FileInfo();
        info.setFileName(displayName);
        info.setSize(attrs.size());
        // Rounds the size up to a multiple of 512: 0 stays 0, 1 and 512 give 512, and 513 gives
        // 1024.
        info.setAllocationSize((attrs.size() + 511) & ~511); // round up to sector
        info.setCreationDateTime(attrs.creationTime().toMillis());
        info.setModifyDateTime(attrs.lastModifiedTime().toMillis());
        // Falls back to the modify time when no access time is available.
        info.setAccessDateTime(attrs.lastAccessTime() != null
            ? attrs.lastAccessTime().toMillis()
            : attrs.lastModifiedTime().toMillis());
        int attributes = 0;
        if (attrs.isDirectory()) {
            attributes |= FileAttribute.Directory;
        }
        // A hidden name reaches this point only through getFileInformation, because listings drop
        // such names earlier. A plain visible file ends up with attribute value 0.
        if (displayName.startsWith(".") || isHiddenName(displayName)) {
            attributes |= FileAttribute.Hidden;
        }
        info.setFileAttributes(attributes);
        return info;
    }

    /**
     * The timestamps are the current time, not those of the folder on disk.
     */
    private FileInfo createDirectoryInfo(String shareName) {
        FileInfo info = new FileInfo();
        info.setFileName(shareName);
        info.setFileAttributes(FileAttribute.Directory);
        info.setSize(0);
        long now = System.currentTimeMillis();
        info.setCreationDateTime(now);
        info.setModifyDateTime(now);
        info.setAccessDateTime(now);
        return info;
    }

    // ---------------------------------------------- Search helpers ---

    private SearchContext listShares(Account account, String pattern) {
        // The folder list is fetched again here, then each folder is filtered by read permission
        // and by pattern.
        Collection<FolderInfo> folders = BaseWebServlet.getFolders(
            getController(), account, true, -1);
        List<FileInfo> results = new ArrayList<>();
        // "." and ".." are always added, whatever the pattern, so a search for "Docs" returns them
        // plus any match.
        results.add(currentDirInfo());
        results.add(parentDirInfo());
        for (FolderInfo fi : folders) {
            if (!getController().getSecurityManager().hasPermission(account,
                FolderPermission.read(fi))) {
                continue;
            }
            if (matchesWildcard(fi.getName(), pattern)) {
                results.add(createDirectoryInfo(fi.getName()));
            }
        }
        return new FolderSearch(results);
    }

    /**
     * Reads the local base directly, without resolveWithinBase; a missing base gives only "." and
     * "..".
     */
    private SearchContext listFolder(
        Folder folder,
        String share,
        String pattern)
    {
        List<FileInfo> results = new ArrayList<>();
        results.add(currentDirInfo());
        results.add(parentDirInfo());
        try {
            Path base = folder.getLocalBase();
            if (Files.isDirectory(base)) {
                // Files.list is closed by try-with-resources. An unreadable entry is logged and
                // skipped, and a failed listing leaves only the dot entries.
                try (Stream<Path> entries = Files.list(base)) {
                    entries.forEach(p -> {
                        String n = p.getFileName().toString();
                        if (isHiddenName(n)) return;
                        if (!matchesWildcard(n, pattern)) return;
                        try {
                            results.add(toFileInfo(p, n));
                        } catch (IOException ex) {
                            logFine("Error reading " + p + ": " + ex.getMessage());
                        }
                    });
                }
            }
        } catch (IOException e) {
            logWarning("Error listing folder " + share + ": " + e.getMessage());
        }
        return new FolderSearch(results);
    }

    /**
     * resolveInFolder's AccessDeniedException is caught as an IOException below, so an escaping
     * rel yields only "." and ".." plus a warning.
     */
    private SearchContext listSubfolder(
        Folder folder,
        String share,
        String rel,
        String pattern)
    {
        List<FileInfo> results = new ArrayList<>();
        results.add(currentDirInfo());
        results.add(parentDirInfo());
        try {
            Path local = resolveInFolder(folder, rel);
            // A rel that names a file, not a directory, also yields only the dot entries.
            if (Files.isDirectory(local)) {
                try (Stream<Path> entries = Files.list(local)) {
                    entries.forEach(p -> {
                        String n = p.getFileName().toString();
                        if (isHiddenName(n)) return;
                        if (!matchesWildcard(n, pattern)) return;
                        try {
                            results.add(toFileInfo(p, n));
                        } catch (IOException ex) {
                            logFine("Error reading " + p + ": " + ex.getMessage());
                        }
                    });
                }
            }
        } catch (IOException e) {
            logWarning("Error listing " + rel + ": " + e.getMessage());
        }
        return new FolderSearch(results);
    }

    /**
     * Only creation and modify times are set on this entry, not the access time, unlike
     * createDirectoryInfo.
     */
    private FileInfo currentDirInfo() {
        FileInfo info = new FileInfo();
        info.setFileName(".");
        info.setFileAttributes(FileAttribute.Directory);
        info.setSize(0);
        long now = System.currentTimeMillis();
        info.setCreationDateTime(now);
        info.setModifyDateTime(now);
        return info;
    }

    private FileInfo parentDirInfo() {
        FileInfo info = new FileInfo();
        info.setFileName("..");
        info.setFileAttributes(FileAttribute.Directory);
        info.setSize(0);
        long now = System.currentTimeMillis();
        info.setCreationDateTime(now);
        info.setModifyDateTime(now);
        return info;
    }

    /** Matches JFileServer wildcard patterns ({@code *} and {@code ?}). */
    private boolean matchesWildcard(String name, String pattern) {
        // Null, "*" and "*.*" match every name, including names without a dot.
        if (pattern == null || pattern.equals("*") || pattern.equals("*.*")) {
            return true;
        }
        // Everything except the wildcards is matched literally
        String regex = Pattern.quote(pattern)
            .replace("*", "\\E.*\\Q")
            .replace("?", "\\E.\\Q");
        try {
            // Example: "a*.txt" is quoted, then each wildcard closes and reopens the literal
            // section around ".*", so it matches "ab.txt" and, case-insensitively, "AB.TXT"; each
            // "?" matches exactly one character.
            return name.matches("(?i)" + regex);
        } catch (Exception e) {
            // A pattern that fails to compile lists every name instead of throwing.
            return true; // fall back to permissive matching on malformed patterns
        }
    }
}
