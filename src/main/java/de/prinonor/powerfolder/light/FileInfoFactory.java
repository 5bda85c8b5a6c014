/*
 * Builds the FileInfo and DirectoryInfo values that describe files in a folder from four sources:
 * bare names for lookups, paths on disk, stored attributes, and existing infos to be moved between
 * a top folder and its subfolders. The disk-based methods first turn the path into a
 * slash-separated name relative to the folder's local base, then read size and modification time
 * from disk. Each result is a new instance, except where a mapping returns its input unchanged.
 * The subfolder mapping can only find subfolders that FolderInfoFactory has registered.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

/**
 * Creates {@link FileInfo}s and {@link DirectoryInfo}s.
 */
public final class FileInfoFactory {

    private FileInfoFactory() {
    }

    // Lookup instances *******************************************************

    /**
     * @return a lookup instance naming the path in the folder.
     */
    public static FileInfo lookupInstance(FolderInfo folder, String relativeName) {
        Reject.ifNull(folder, "Folder is null");
        // Size 0; no modifier, date, OID, hashes or tags; version 0; not deleted. The final true
        // flags the result as a lookup instance, which modifiedFile later treats as having no real
        // version.
        return new FileInfo(folder, relativeName, 0L, null, null, null, 0,
            false, null, null, null, true);
    }

    /**
     * @return a lookup instance of the file or directory on disk inside the folder's base
     *         directory: a {@link DirectoryInfo} if the path is a directory.
     */
    public static FileInfo lookupInstance(Folder folder, Path diskFile) {
        Reject.ifNull(folder, "Folder is null");
        Reject.ifNull(diskFile, "Disk file is null");
        // Computed before the directory check, so a path outside the folder's base is rejected
        // even if it does not exist. A missing path is not a directory, so it becomes a plain file
        // lookup.
        String relativeName = relativeName(folder, diskFile);
        if (Files.isDirectory(diskFile)) {
            return lookupDirectory(folder.getInfo(), relativeName);
        }
        return lookupInstance(folder.getInfo(), relativeName);
    }

    /**
     * @return a lookup instance of the directory at the path.
     */
    public static DirectoryInfo lookupDirectory(FolderInfo folder, String relativeName) {
        Reject.ifNull(folder, "Folder is null");
        return new DirectoryInfo(folder, relativeName);
    }

    // New and changed versions ***********************************************

    /**
     * A new file or directory, version 0, with size and date read from disk.
     *
     * @param oid
     *            the OID to keep, null for a new one
     */
    public static FileInfo newFile(Folder folder, Path diskFile, String oid,
        MemberInfo modifiedBy, AccountInfo modifiedByAccount, String hashes,
        boolean directory, String tags)
    {
        Reject.ifNull(folder, "Folder is null");
        Reject.ifNull(diskFile, "Disk file is null");
        String relativeName = relativeName(folder, diskFile);
        // A given OID is reused as is; null draws a fresh id from IdGenerator.
        String newOid = oid != null ? oid : IdGenerator.makeFileId();
        // Falls back to the current time when the path is missing or unreadable (see
        // lastModified).
        Date modified = lastModified(diskFile);
        if (directory) {
            return new DirectoryInfo(folder.getInfo(), relativeName, modifiedBy,
                modifiedByAccount, modified, 0, false, newOid, tags, false);
        }
        // Hashes are stored only for files. The size is read from disk and is 0 for anything that
        // is not a regular file.
        return new FileInfo(folder.getInfo(), relativeName, size(diskFile),
            modifiedBy, modifiedByAccount, modified, 0, false, newOid, hashes,
            tags, false);
    }

    /**
     * The next version of a file after a change on disk, also after a move: path, size and date
     * are read from the given disk file. OID, tags and kind (file or directory) are kept.
     */
    public static FileInfo modifiedFile(FileInfo original, Folder folder,
        Path diskFile, MemberInfo modifiedBy, AccountInfo modifiedByAccount,
        String hashes)
    {
        Reject.ifNull(original, "Original is null");
        Reject.ifNull(folder, "Folder is null");
        Reject.ifNull(diskFile, "Disk file is null");
        String relativeName = relativeName(folder, diskFile);
        // A lookup original has no real version yet, so the first real one is 0; otherwise, for
        // example, version 3 becomes 4.
        int version = original.isLookupInstance() ? 0 : original.getVersion() + 1;
        // Keeps the OID across changes and moves; only an original without an OID gets a fresh
        // one.
        String oid = original.getOID() != null ? original.getOID() : IdGenerator.makeFileId();
        Date modified = lastModified(diskFile);
        // The kind comes from the original, not from disk, so the result is a DirectoryInfo
        // whenever the original was one.
        if (original.isDiretory()) {
            return new DirectoryInfo(folder.getInfo(), relativeName, modifiedBy,
                modifiedByAccount, modified, version, false, oid,
                original.getTags(), false);
        }
        return new FileInfo(folder.getInfo(), relativeName, size(diskFile),
            modifiedBy, modifiedByAccount, modified, version, false, oid, hashes,
            original.getTags(), false);
    }

    /**
     * An existing (not deleted) file or directory with the given attributes.
     *
     * @param previousOid
     *            the OID of the version this one replaces; not kept, the info carries its own OID
     */
    public static FileInfo unmarshallExistingFile(FolderInfo folder,
        String relativeName, String oid, long size, MemberInfo modifiedBy,
        AccountInfo modifiedByAccount, Date modifiedDate, int version,
        String previousOid, boolean directory, String tags)
    {
        // Passes no hashes, so the result carries none; existing entries keep their real size.
        return unmarshall(folder, relativeName, oid, size, modifiedBy,
            modifiedByAccount, modifiedDate, version, null, directory, tags,
            false);
    }

    /**
     * A deleted file or directory (e.g. an archived version) with the given attributes.
     */
    public static FileInfo unmarshallDeletedFile(FolderInfo folder,
        String relativeName, String oid, MemberInfo modifiedBy,
        AccountInfo modifiedByAccount, Date modifiedDate, int version,
        String hashes, boolean directory, String tags)
    {
        // Size is always 0 for deleted entries, while their hashes are kept.
        return unmarshall(folder, relativeName, oid, 0L, modifiedBy,
            modifiedByAccount, modifiedDate, version, hashes, directory, tags,
            true);
    }

    /**
     * Shared by both unmarshall methods. A null OID gets a fresh one, and for directories size and
     * hashes are dropped; the result is never a lookup instance.
     */
    private static FileInfo unmarshall(FolderInfo folder, String relativeName,
        String oid, long size, MemberInfo modifiedBy,
        AccountInfo modifiedByAccount, Date modifiedDate, int version,
        String hashes, boolean directory, String tags, boolean deleted)
    {
        Reject.ifNull(folder, "Folder is null");
        String newOid = oid != null ? oid : IdGenerator.makeFileId();
        if (directory) {
            return new DirectoryInfo(folder, relativeName, modifiedBy,
                modifiedByAccount, modifiedDate, version, deleted, newOid, tags,
                false);
        }
        return new FileInfo(folder, relativeName, size, modifiedBy,
            modifiedByAccount, modifiedDate, version, deleted, newOid, hashes,
            tags, false);
    }

    // Mapping between top folder and subfolders ******************************

    /**
     * @return the same file described relative to the top folder if it lies in a subfolder; the
     *         file itself otherwise.
     */
    public static <T extends FileInfo> T mapToTopFolder(T file) {
        Reject.ifNull(file, "File is null");
        FolderInfo folder = file.getFolderInfo();
        // Files of a top folder are already in top-folder terms and are returned as the same
        // instance.
        if (!folder.isSubFolder()) {
            return file;
        }
        // Example: subfolder location a/b/sub with file x.txt gives a/b/sub/x.txt in the top
        // folder; an empty relative name (the subfolder itself) gives a/b/sub.
        String location = FolderInfo.normalizePath(folder.locationPath());
        String relativeName = file.getRelativeName().isEmpty() ? location
            : location + '/' + file.getRelativeName();
        return relocate(file, folder.getTopFolder(), relativeName);
    }

    /**
     * @return the same file described relative to the innermost known subfolder that holds it;
     *         the file itself if none does.
     */
    public static <T extends FileInfo> T mapToInnermostSubFolder(T file) {
        Reject.ifNull(file, "File is null");
        // Going through the top folder first lets a file given in any subfolder be matched against
        // every subfolder of that top folder, not only those nested in its own.
        T top = mapToTopFolder(file);
        FolderInfo topFolder = top.getFolderInfo();
        // Only subfolders registered in FolderInfoFactory are candidates, and the one with the
        // longest location holding the path wins. Example: with a and a/b/sub known, path
        // a/b/sub/x.txt picks a/b/sub, and relativeNameIn then gives x.txt.
        FolderInfo sub = FolderInfo.findEnclosingSubFolder(
            FolderInfoFactory.knownSubFoldersOf(topFolder), topFolder,
            top.getRelativeName());
        if (sub == null) {
            return top;
        }
        return relocate(top, sub, FolderInfo.relativeNameIn(sub, topFolder,
            top.getRelativeName()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends FileInfo> T relocate(T file, FolderInfo folder,
        String relativeName)
    {
        // DirectoryInfo is tested first so directories keep their kind. Every other attribute,
        // including the deleted and lookup flags, is copied unchanged; only the folder and the
        // name differ.
        if (file instanceof DirectoryInfo) {
            return (T) new DirectoryInfo(folder, relativeName, file.getModifiedBy(),
                file.getModifiedByAccount(), file.getModifiedDate(),
                file.getVersion(), file.isDeleted(), file.getOID(),
                file.getTags(), file.isLookupInstance());
        }
        return (T) new FileInfo(folder, relativeName, file.getSize(),
            file.getModifiedBy(), file.getModifiedByAccount(),
            file.getModifiedDate(), file.getVersion(), file.isDeleted(),
            file.getOID(), file.getHashes(), file.getTags(),
            file.isLookupInstance());
    }

    // Disk helpers ***********************************************************

    private static String relativeName(Folder folder, Path diskFile) {
        // Both sides are made absolute and normalized, so . and .. segments cannot make a path
        // look inside or outside the base.
        Path base = folder.getLocalBase().toAbsolutePath().normalize();
        Path file = diskFile.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /data/f2 is not inside /data/f.
        if (!file.startsWith(base)) {
            throw new IllegalArgumentException(diskFile + " is not inside "
                + base);
        }
        // Backslash separators become / so names look the same on every platform. The base
        // directory itself yields an empty name.
        return base.relativize(file).toString().replace('\\', '/');
    }

    private static long size(Path diskFile) {
        try {
            // Directories, missing paths and other non-regular files count as size 0, as do read
            // errors.
            return Files.isRegularFile(diskFile) ? Files.size(diskFile) : 0L;
        } catch (IOException e) {
            return 0L;
        }
    }

    private static Date lastModified(Path diskFile) {
        try {
            // A missing file or an IOException gives the current time instead of failing.
            if (Files.exists(diskFile)) {
                return new Date(Files.getLastModifiedTime(diskFile).toMillis());
            }
        } catch (IOException e) {
            // Fall back to now
        }
        return new Date();
    }
}
