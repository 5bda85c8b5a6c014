/*
 * An immutable description of one version of one file or directory in a folder, created through
 * package-private constructors. Equality and hashCode use only the folder and the normalized
 * relative path, so two versions of the same file are equal; version, size and date must be
 * compared with isVersionDateAndSizeIdentical. Directory behavior comes from DirectoryInfo
 * overriding isDiretory, which getExtension, isFile and isBaseDirectory consult. The disk file,
 * lock and local info are not held here; each call fetches them from the loaded Folder through the
 * FolderRepository and gives null when that folder is not loaded.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.Lock;
import de.prinonor.powerfolder.util.Reject;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Describes one file of a folder in one version: folder, path relative to the folder base
 * (separator '/'), size, modification date and modifier, version, deleted state, OID (stays the
 * same over versions and renames), content hashes and tags. Two infos are equal when they name the
 * same path in the same folder. Created by {@link FileInfoFactory}; not changed afterwards.
 * <p>
 * A <em>lookup instance</em> only names a path; it is used to look up the real info in a folder.
 */
public class FileInfo implements Serializable {

    private static final long serialVersionUID = 100L;

    /**
     * Modifier account of file versions restored from an archive where the modifier is unknown.
     * Compared by identity.
     */
    public static final AccountInfo UNKNOWN_FROM_ARCHIVE = new AccountInfo(
        "UNKNOWN_FROM_ARCHIVE", "unknown");

    private final FolderInfo folderInfo;
    private final String relativeName;
    private final long size;
    private final MemberInfo modifiedBy;
    private final AccountInfo modifiedByAccount;
    private final Date lastModifiedDate;
    private final int version;
    private final boolean deleted;
    private final String oid;
    private final String hashes;
    private final String tags;
    /**
     * True for an instance that only names a path. It still compares equal to the real info for
     * that path, which lets it serve as a lookup key.
     */
    private final boolean lookup;

    FileInfo(FolderInfo folderInfo, String relativeName, long size,
        MemberInfo modifiedBy, AccountInfo modifiedByAccount,
        Date lastModifiedDate, int version, boolean deleted, String oid,
        String hashes, String tags, boolean lookup)
    {
        // A folder is required because equals and hashCode use it without null checks.
        Reject.ifNull(folderInfo, "FolderInfo is null");
        this.folderInfo = folderInfo;
        // The path is normalized once here, so equals, hashCode and the path helpers all work on
        // the same form.
        this.relativeName = FolderInfo.normalizePath(relativeName);
        this.size = size;
        this.modifiedBy = modifiedBy;
        this.modifiedByAccount = modifiedByAccount;
        // Date is mutable, so copying it here and again in getModifiedDate keeps callers from
        // changing the stored time.
        this.lastModifiedDate = lastModifiedDate != null ? new Date(
            lastModifiedDate.getTime()) : null;
        this.version = version;
        this.deleted = deleted;
        this.oid = oid;
        this.hashes = hashes;
        this.tags = tags;
        this.lookup = lookup;
    }

    // Getters ****************************************************************

    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    /**
     * @return the path relative to the folder base, '/' separated, "" for the base directory.
     */
    public String getRelativeName() {
        return relativeName;
    }

    /**
     * @return the last element of the path.
     */
    public String getFilenameOnly() {
        int i = relativeName.lastIndexOf('/');
        // For example, "a/b/c.txt" gives "c.txt", and a name without '/' is returned whole.
        return i >= 0 ? relativeName.substring(i + 1) : relativeName;
    }

    /**
     * @return the extension of the file name in upper case without the dot, "" if none.
     */
    public String getExtension() {
        if (isDiretory()) {
            return "";
        }
        String filename = getFilenameOnly();
        int i = filename.lastIndexOf('.');
        // i <= 0 excludes names with no dot and names starting with one, such as ".profile". A
        // trailing dot, as in "notes.", also gives "". Otherwise "archive.tar.gz" gives "GZ".
        if (i <= 0 || i == filename.length() - 1) {
            return "";
        }
        // Locale.ROOT keeps upper-casing independent of the default locale; in Turkish, for
        // example, the default mapping would turn 'i' into a dotted capital.
        return filename.substring(i + 1).toUpperCase(Locale.ROOT);
    }

    public long getSize() {
        return size;
    }

    public MemberInfo getModifiedBy() {
        return modifiedBy;
    }

    public AccountInfo getModifiedByAccount() {
        return modifiedByAccount;
    }

    public Date getModifiedDate() {
        return lastModifiedDate != null ? new Date(lastModifiedDate.getTime()) : null;
    }

    public int getVersion() {
        return version;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getOID() {
        return oid;
    }

    public String getHashes() {
        return hashes;
    }

    /**
     * @return the tags as JSON array text, null for none.
     */
    public String getTags() {
        return tags;
    }

    /**
     * @return the tags as list; empty if there are none.
     */
    public List<String> getTagsList() {
        // The tags are parsed anew on each call. An empty result is an immutable list; a non-empty
        // result is a new ArrayList.
        return parseTags(tags);
    }

    public boolean isLookupInstance() {
        return lookup;
    }

    /**
     * @return true for a directory ({@link DirectoryInfo}).
     */
    public boolean isDiretory() {
        return false;
    }

    public boolean isFile() {
        return !isDiretory();
    }

    /**
     * @return true for the base directory of the folder.
     */
    public boolean isBaseDirectory() {
        return isDiretory() && relativeName.isEmpty();
    }

    /**
     * @return the directory that holds this file; the base directory for a file directly in it,
     *         null for the base directory itself.
     */
    public DirectoryInfo getDirectory() {
        // The base directory has no parent. For "a/b" the result is a lookup DirectoryInfo for
        // "a", and for "b" it is the base directory "".
        if (relativeName.isEmpty()) {
            return null;
        }
        return new DirectoryInfo(folderInfo, parentOfRelativeName(relativeName));
    }

    /**
     * @return true if both have the same version, modification date and size.
     */
    public boolean isVersionDateAndSizeIdentical(FileInfo other) {
        if (other == null) {
            return false;
        }
        // Date.equals compares the millisecond values. Two null dates also count as identical.
        return version == other.version && size == other.size
            && Objects.equals(lastModifiedDate, other.lastModifiedDate);
    }

    // Access through the folder **********************************************

    /**
     * @return the loaded folder of this file, null if not loaded.
     */
    public Folder getFolder(FolderRepository repository) {
        Reject.ifNull(repository, "Folder repository");
        // The folder is looked up on each call, so the result follows the repository's current
        // state.
        return repository.getFolder(folderInfo);
    }

    /**
     * @return the info the loaded folder holds for this path, null if the folder is not loaded or
     *         does not know the file.
     */
    public FileInfo getLocalFileInfo(FolderRepository repository) {
        Folder folder = getFolder(repository);
        // Returns the folder's own info, whose version and size may differ from this one even
        // though equals holds.
        return folder != null ? folder.getFile(this) : null;
    }

    /**
     * @return the file on disk, null if the folder is not loaded.
     */
    public Path getDiskFile(FolderRepository repository) {
        Folder folder = getFolder(repository);
        return folder != null ? folder.getDiskFile(this) : null;
    }

    /**
     * @return the lock on this file, null if it is not locked or the folder is not loaded.
     */
    public Lock getLock(Controller controller) {
        Folder folder = getFolder(controller.getFolderRepository());
        return folder != null ? folder.getLock(this) : null;
    }

    public boolean isLocked(Controller controller) {
        return getLock(controller) != null;
    }

    /**
     * Locks this file for the given account, from this node. Replaces an existing lock. Nothing
     * happens if the folder is not loaded.
     */
    public void lock(Controller controller, AccountInfo by) {
        Folder folder = getFolder(controller.getFolderRepository());
        if (folder != null) {
            // The lock records this node's own member info together with the given account.
            folder.lock(this, controller.getMySelf().getInfo(), by);
        }
    }

    /**
     * @return true if a lock was removed.
     */
    public boolean unlock(Controller controller) {
        Folder folder = getFolder(controller.getFolderRepository());
        // Returns false both when the folder is not loaded and when no lock was removed.
        return folder != null && folder.unlock(this);
    }

    // Helpers ****************************************************************

    /**
     * @return the parent path of a relative name, "" if it has none. E.g. "a/b/c" gives "a/b".
     */
    public static String parentOfRelativeName(String relativeName) {
        String p = FolderInfo.normalizePath(relativeName);
        int i = p.lastIndexOf('/');
        // i > 0, so a path without '/' has the parent "". For example, "a" gives "" and "a/b/c"
        // gives "a/b".
        return i > 0 ? p.substring(0, i) : "";
    }

    static List<String> parseTags(String tags) {
        if (tags == null || tags.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        String t = tags.trim();
        // A JSON array is tried first. Text that starts with '[' but is not valid JSON, such as
        // "[a,b", falls through to the comma split and yields "[a" and "b".
        if (t.startsWith("[")) {
            try {
                JSONArray array = new JSONArray(t);
                for (int i = 0; i < array.length(); i++) {
                    // Null entries come back as null, and they and blank entries are skipped; the
                    // rest are trimmed. For example, [" x ", ""] gives [x].
                    String tag = array.optString(i, null);
                    if (tag != null && !tag.trim().isEmpty()) {
                        list.add(tag.trim());
                    }
                }
                return list;
            } catch (JSONException e) {
                // Fall through: read as comma separated list
            }
        }
        // For example, "red, blue,,green" gives [red, blue, green].
        for (String tag : t.split(",")) {
            if (!tag.trim().isEmpty()) {
                list.add(tag.trim());
            }
        }
        return list;
    }

    public String toDetailString() {
        return (isDiretory() ? "Dir " : "File ") + folderInfo.getLocalizedName()
            + '/' + relativeName + " (version " + version + ", size " + size
            + ", modified " + lastModifiedDate + " by " + modifiedBy
            + (modifiedByAccount != null ? " / " + modifiedByAccount : "")
            + (deleted ? ", deleted" : "") + ", oid " + oid
            + (lookup ? ", lookup" : "") + ')';
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FileInfo)) {
            return false;
        }
        FileInfo other = (FileInfo) obj;
        // Only the folder and path count; version, deletion state and the lookup flag do not
        // matter, which matches hashCode below.
        return folderInfo.equals(other.folderInfo)
            && relativeName.equals(other.relativeName);
    }

    @Override
    public int hashCode() {
        return 31 * folderInfo.hashCode() + relativeName.hashCode();
    }

    @Override
    public String toString() {
        return folderInfo.getLocalizedName() + '/' + relativeName;
    }
}
