/*
 * Moves a folder's directory into archive locations on the server's storage paths, and lists,
 * sizes, restores and purges those archives. A folder can go to a per-user archive under the
 * owner's directory, to a system archive that mirrors its path relative to the storage base, or to
 * both. When both are written, the user copy is made by moving the source and the system copy by
 * copying the user copy. Archived folders are recognised by a permission snapshot or, failing
 * that, a folder statistic file in their system subdirectory, and that gives the FolderInfo used
 * as the key when listing. Sizes are kept in a concurrent in-memory map and in small Size files;
 * archiving, restoring and purging invalidate them, and background IO tasks fill them again.
 * Restoring moves an archive back to a folder path, creates the folder in the repository and
 * reapplies the snapshot's permissions and links, or grants admin to a given account when only
 * minimal metadata is available.
 */
package de.prinonor.powerfolder.server.archive;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderAdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.servlet.FolderPermissionSnapshot;
import de.prinonor.powerfolder.server.account.ServerFolderService;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Handles all file system level operations when managing folder archives.
 * User archive structure: storage_base/username/&lt;system subdir&gt;/archive/foldername
 */
public class ArchiveManager extends PFComponent {

    private static final String ARCHIVE_DIR_NAME = "archive";
    /**
     * Name of the plain-text file that persists a size in bytes. It is written in two kinds of
     * place: an archived folder's system subdirectory, holding that folder's size, and a user
     * archive directory, holding the total for that user on one storage path as read by
     * getTotalArchiveSize.
     */
    private static final String SIZE_FILE_NAME = "Size";

    /**
     * Maps an archived folder path to its size in bytes. It is concurrent because the background
     * tasks from warmUpSizeCache and updateSizeCacheAsync fill it while request threads read and
     * remove entries. The entry for a path is removed when a folder is archived to, restored from
     * or purged at that path.
     */
    private final Map<Path, Long> sizeCache = new ConcurrentHashMap<>();

    public ArchiveManager(Controller controller) {
        super(controller);
    }

    /**
     * Computes the size of every listed archive in the background, so later calls to
     * getArchivedFolderSize are answered from the map or the Size files. Returns at once when no
     * archiving is configured.
     */
    public void warmUpSizeCache() {
        if (!isArchiveEnabled()) {
            return;
        }

        getController().getIOProvider().startIO(() -> {
            // A null filter lists every archive that is not hosted again, across all storage paths
            // and both archive kinds.
            Map<FolderInfo, Path> archives = listAllArchives(null);
            for (Path archivePath : archives.values()) {
                getArchivedFolderSize(archivePath);
            }
            logFine("Folder size cache warmed up for " + archives.size() + " archived folders");
        });
    }

    // === Archive Configuration ===

    /**
     * @return true if system folder archive is enabled (FOLDER_BASEDIR_DELETED_DIR is set)
     */
    public boolean isSystemArchiveEnabled() {
        // Only checks that the configured relative directory is non-blank; the directory itself
        // may not exist yet.
        return ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR.hasNonBlankValue(getController());
    }

    /**
     * @return true if user based archive is enabled
     */
    public boolean isUserArchiveEnabled() {
        return ConfigurationServerEntry.USER_ARCHIVE_ENABLED.getValueBoolean(getController());
    }

    /**
     * @return true if any archiving is available (system or user)
     */
    public boolean isArchiveEnabled() {
        // Callers that need to know which kind applies, such as archiveFolder and listAllArchives,
        // read the two flags separately.
        return isSystemArchiveEnabled() || isUserArchiveEnabled();
    }

    protected DAOProvider getServerDatabase() {
        return DAOProvider.getInstance(getController());
    }

    /**
     * The configured value is resolved against each storage base, so every storage path gets its
     * own system archive. If the value is an absolute path, Path.resolve returns it unchanged and
     * all storage paths share that directory.
     */
    private Path getSystemArchiveDir(Path storageBase) {
        String relativeDir = ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR
                .getValue(getController());
        return storageBase.resolve(relativeDir);
    }

    private Path getUserArchiveDir(Path storageBase, Account account) {
        return getUserArchiveDirByName(storageBase, account.getUsername());
    }

    /**
     * Example: storage base /data and username u1 give /data/u1/<system subdir>/archive.
     * Characters invalid in file names are stripped from the username first so it can serve as a
     * directory name.
     */
    private Path getUserArchiveDirByName(Path storageBase, String username) {
        return storageBase
                .resolve(PathUtils.removeInvalidFilenameChars(username))
                .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                .resolve(ARCHIVE_DIR_NAME);
    }

    // === Archive Operations ===

    // Archive a folder.
    public Path archiveFolder(Folder folder, Account account) {
        // Returns the path holding the archive that callers should report, preferring the user
        // copy when both were written, or null when nothing was archived. The account may be null,
        // in which case the owner is looked up.
        Reject.ifNull(folder, "Folder is null");

        // Each flag is read once here, and every decision below uses these values.
        boolean systemArchiveEnabled = isSystemArchiveEnabled();
        boolean userArchiveEnabled = isUserArchiveEnabled();

        if (!systemArchiveEnabled && !userArchiveEnabled) {
            logFine(folder.getInfo()
                    + ": Archiving skipped. Both system and user archive are disabled.");
            return null;
        }

        FolderInfo folderInfo = folder.getInfo();
        Path localBase = folder.getPhysicalDir();
        Reject.ifTrue(EncryptedFileSystemUtils.isCryptoInstance(localBase),
                "CryptoPaths not allowed.");
        Reject.ifNull(localBase, "Local base is null");

        // A missing source is only logged, and no destination is created.
        if (!Files.exists(localBase)) {
            logWarning(folderInfo
                    + ": Source directory does not exist: " + localBase);
            return null;
        }

        // Needed for both layouts: the user archive lives under this base, and the system archive
        // mirrors the path relative to it.
        Path storageBase = resolveStorageBase(localBase);

        // Resolve owner
        Account resolvedAccount = resolveArchiveOwner(account, folderInfo, localBase, storageBase);

        Path userDestination = null;
        Path systemDestination = null;

        // The user archive needs an owner; with no resolvable owner the folder can only go to the
        // system archive.
        if (userArchiveEnabled && resolvedAccount != null) {
            String folderName = localBase.getFileName().toString();
            // The destination keeps the source directory's last name element. For example,
            // /data/u1/Docs goes to /data/u1/<system subdir>/archive/Docs, which is first passed
            // through PathUtils.findNonExistingPath.
            userDestination = PathUtils.findNonExistingPath(
                    getUserArchiveDir(storageBase, resolvedAccount).resolve(folderName));

            // A failed move leaves userDestination null, so the system branch below moves the
            // source itself instead of copying.
            if (!moveArchive(localBase, userDestination, folderInfo)) {
                userDestination = null;
            }
        }

        if (systemArchiveEnabled) {
            // Example: storage base /data and source /data/u1/Docs give u1/Docs, so the system
            // copy lands at <system archive dir>/u1/Docs. listAllArchives and purgeSystemArchives
            // rely on this layout.
            Path relative = storageBase.relativize(localBase);
            systemDestination = PathUtils.findNonExistingPath(
                    getSystemArchiveDir(storageBase).resolve(relative));

            // userDestination is also null here when the user move failed, not only when user
            // archiving is off or no owner was found.
            if (userDestination != null) {
                // The source is gone after the user move, so the system copy is taken from the
                // user archive. Copying modification times carries the fresh archive time set by
                // moveArchive over to the system copy, so purge-by-date measures both copies from
                // the same moment.
                if (!copyPreservingDates(userDestination, systemDestination, folderInfo)) {
                    systemDestination = null;
                }
            } else {
                // User archive disabled or no owner: move directly to system archive
                if (!moveArchive(localBase, systemDestination, folderInfo)) {
                    systemDestination = null;
                }
            }
        }

        if (userDestination != null) {
            // Deleting the account's Size totals on every storage path makes getTotalArchiveSize
            // recount the user total, which now includes this folder.
            clearSizeCacheForAccount(resolvedAccount);
        }

        if (userDestination != null) {
            // Drops any old size for this path from the map, and any Size file in the moved system
            // subdirectory, before the background recompute below.
            invalidateSizeCache(userDestination);
        }
        if (systemDestination != null) {
            invalidateSizeCache(systemDestination);
        }
        // Null paths are skipped, so only the destinations actually written are sized.
        updateSizeCacheAsync(userDestination, systemDestination);

        // When both copies exist the user path is returned, which matches the user-first scan
        // order of listAllArchives.
        if (systemDestination != null && userDestination != null) {
            logInfo(folderInfo + ": Archived. System: " + systemDestination + ", User: " + userDestination);
            return userDestination;
        } else if (systemDestination != null) {
            logInfo(folderInfo + ": Archived (system only). System: " + systemDestination);
            return systemDestination;
        } else if (userDestination != null) {
            logInfo(folderInfo + ": Archived (user only). User: " + userDestination);
            return userDestination;
        } else {
            logWarning(folderInfo + ": Cannot archive. System archive disabled and folder has no owner for user archive.");
            return null;
        }
    }

    // === Restore Operations ===

    /**
     * Restores an archived folder using its permission snapshot.
     */
    public FolderInfo restoreFolder(Path archivedFolderPath) {
        // Restores only archives with a readable snapshot that carries a FolderInfo. The owner
        // comes from the snapshot member with owner permission and may be null, in which case
        // restoreFromArchive uses the original path instead of an owner path.
        Reject.ifNull(archivedFolderPath, "Archive path is null");

        FolderPermissionSnapshot snapshot = loadSnapshot(archivedFolderPath);
        if (snapshot == null || snapshot.getFolderInfo() == null) {
            logWarning("Cannot restore: No valid snapshot found at " + archivedFolderPath);
            return null;
        }

        FolderInfo folderInfo = snapshot.getFolderInfo();
        Account owner = findOwnerFromSnapshot(snapshot, folderInfo);

        return restoreFromArchive(archivedFolderPath, folderInfo, owner, snapshot);
    }

    // Restores an archived folder for a specific account.
    public FolderInfo restoreFolderForAccount(Path archivedFolderPath,
                                              Account account) {
        // Unlike restoreFolder, this works without a snapshot by reading the folder identity from
        // FolderStatistic. In both cases only the FolderInfo is used, and restoreFolderManually
        // grants the given account admin instead of reapplying snapshot permissions or links.
        Reject.ifNull(archivedFolderPath, "Archive path is null");
        Reject.ifNull(account, "Owner is null");

        // Try to load snapshot first
        FolderPermissionSnapshot snapshot = loadSnapshot(archivedFolderPath);
        FolderInfo folderInfo;

        // A snapshot without a FolderInfo is treated like no snapshot.
        if (snapshot != null && snapshot.getFolderInfo() != null) {
            // Snapshot exists - use it
            folderInfo = snapshot.getFolderInfo();
        } else {
            // No snapshot: try to read FolderStatistic
            folderInfo = readFolderInfoFromStatistics(archivedFolderPath);

            if (folderInfo == null) {
                logWarning("Cannot restore: No folder identity found at " + archivedFolderPath);
                return null;
            }
        }

        // Restore with minimal metadata
        return restoreFolderManually(archivedFolderPath, folderInfo, account);
    }

    // === Query Operations ===

    // Finds all archived folders that belong to a specific account.
    public Map<FolderInfo, Path> findArchivesForAccount(Account account, String filter) {
        // Searches only user archives, across every storage path. The result is empty when user
        // archiving is off or the account has no archive directory.
        Reject.ifNull(account, "Owner is null");

        Map<FolderInfo, Path> result = new HashMap<>();

        if (!isUserArchiveEnabled()) {
            return result;
        }

        // The same account directory is checked on each storage path, since a user's archives may
        // sit on several of them.
        for (StoragePath sp : getServerDatabase().getStoragePathDAO().findAll()) {
            Path archiveDir = getUserArchiveDir(sp.getPathObject(), account);
            scanArchiveDir(archiveDir, filter, result);
        }

        return result;
    }

    /**
     * Maps each archived folder's FolderInfo to one directory and leaves out folders that are
     * hosted again. When the same key turns up twice, the first path found stays. For each storage
     * path, user archives are scanned before the system archive, so a folder with both copies is
     * listed with its user path.
     */
    public Map<FolderInfo, Path> listAllArchives(String filter) {
        Map<FolderInfo, Path> result = new HashMap<>();

        boolean systemEnabled = isSystemArchiveEnabled();
        boolean userEnabled = isUserArchiveEnabled();

        if (!systemEnabled && !userEnabled) {
            return result;
        }

        for (StoragePath sp : getServerDatabase().getStoragePathDAO().findAll()) {
            Path storageBase = sp.getPathObject();

            // Treats every first-level directory of the storage base as a user directory and looks
            // for its archive subtree.
            if (userEnabled) {
                scanUserArchives(storageBase, filter, result);
            }

            if (systemEnabled) {
                Path systemDir = getSystemArchiveDir(storageBase);
                // A storage path without a system archive directory contributes only user
                // archives.
                if (Files.exists(systemDir)) {
                    scanArchiveDir(systemDir, filter, result);
                    try (DirectoryStream<Path> folders = Files.newDirectoryStream(
                            systemDir, Files::isDirectory)) {
                        // The system archive mirrors storage-base-relative paths, so the layout
                        // expected is systemDir/<user dir>/<folder>, as archiveFolder writes for a
                        // source at storageBase/<user>/<folder>. A first-level directory that is
                        // itself an archived folder (source directly under the storage base) is
                        // listed by the scan of systemDir; any other is scanned as a container.
                        for (Path folderPath : folders) {
                            if (readArchivedFolderInfo(folderPath) != null) {
                                continue;
                            }
                            scanArchiveDir(folderPath, filter, result);
                        }
                    } catch (IOException ioe) {
                        logWarning("Error scanning system archive at " + systemDir + ": " + ioe);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks only user archives and matches by folder id alone, so a folder that is hosted again
     * still counts if an archived copy exists. The loop stops at the first storage path with a
     * match.
     */
    public boolean hasArchive(FolderInfo folderInfo, Account account) {
        Reject.ifNull(folderInfo, "FolderInfo is null");
        Reject.ifNull(account, "Owner is null");

        if (!isUserArchiveEnabled()) {
            return false;
        }

        for (StoragePath sp : getServerDatabase().getStoragePathDAO().findAll()) {
            Path archiveDir = getUserArchiveDir(sp.getPathObject(), account);
            if (archiveContainsFolder(archiveDir, folderInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sums the bytes in the account's user archive directory over every storage path. It uses the
     * Size file in that directory when present, and otherwise walks the tree and writes a new Size
     * file. Archiving, restoring and purging delete these files so the next call recounts.
     */
    public long getTotalArchiveSize(Account account) {
        Reject.ifNull(account, "Owner is null");

        if (!isUserArchiveEnabled()) {
            return 0;
        }

        long total = 0;
        for (StoragePath sp : getServerDatabase().getStoragePathDAO().findAll()) {
            Path userArchivePath = getUserArchiveDir(sp.getPathObject(), account);
            if (Files.exists(userArchivePath) && Files.isDirectory(userArchivePath)) {
                // The cached total sits in the archive directory next to the archived folders.
                // scanArchiveDir lists only directories, so this file never appears as an archive.
                Long size = readCachedSize(userArchivePath);
                if (size != null) {
                    total += size;
                    continue;
                }
                AtomicLong folderSize = new AtomicLong(0);
                try {
                    // Adds the size of every file the walk visits, including those in the archived
                    // folders' system subdirectories.
                    Files.walkFileTree(userArchivePath, new SimpleFileVisitor<>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                            folderSize.addAndGet(attrs.size());
                            return FileVisitResult.CONTINUE;
                        }
                    });
                } catch (IOException e) {
                    logWarning("Error calculating archive size for "
                            + account.getUsername() + " at " + userArchivePath
                            + ": " + e);
                }
                writeCachedSize(userArchivePath, folderSize.get());
                total += folderSize.get();
            }
        }
        return total;
    }

    // === Size Calculation ===

    public long getArchivedFolderSize(Path archivedFolderPath) {
        // Looks up, in order, the in-memory map, the Size file in the folder's system
        // subdirectory, the total from FolderStatistic and finally a full directory walk. Each
        // value found is put into the map, so the next call is a map hit.
        Reject.ifNull(archivedFolderPath, "Archive path is null");

        // Check in-memory cache first
        Long cached = sizeCache.get(archivedFolderPath);
        if (cached != null) {
            return cached;
        }

        // Check persisted Size file
        Path sysDir = archivedFolderPath.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
        // A persisted value is copied into the map without rewriting the file.
        Long persisted = readCachedSize(sysDir);
        if (persisted != null) {
            sizeCache.put(archivedFolderPath, persisted);
            return persisted;
        }

        long result = -1;

        // Try cheap O(1) path: read totalSize from FolderStatistic
        try {
            // Any failure while loading FolderStatistic, including a runtime exception, only falls
            // through to the walk.
            Path statisticFile = sysDir.resolve("FolderStatistic");
            if (Files.exists(statisticFile)) {
                FolderStatisticInfo stats = FolderStatisticInfo.load(statisticFile);
                // A total of zero is treated as unknown. For example, a statistic reporting 0 for
                // a folder whose files hold 5 MB leads to the walk, which yields the 5 MB.
                if (stats != null && stats.getTotalSize() > 0) {
                    result = stats.getTotalSize();
                }
            }
        } catch (Exception e) {
            logFine(archivedFolderPath + ": Unable to load folder statistic: " + e);
        }

        // Fallback: walk the directory tree
        if (result < 0) {
            // An AtomicLong is used because the anonymous visitor cannot assign to a local
            // variable.
            AtomicLong totalSize = new AtomicLong(0);
            try {
                Files.walkFileTree(archivedFolderPath, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        totalSize.addAndGet(attrs.size());
                        return FileVisitResult.CONTINUE;
                    }
                });
                result = totalSize.get();
            } catch (IOException e) {
                logWarning(archivedFolderPath + ": Error calculating archived folder size: " + e);
                // This error result of 0 is neither put into the map nor persisted, so the next
                // call tries again.
                return 0;
            }
        }

        // At this point result is not negative: either the statistic gave a positive total or the
        // walk completed.
        sizeCache.put(archivedFolderPath, result);
        // Persist in the system subdirectory if that directory exists
        if (Files.isDirectory(sysDir)) {
            // Writing is skipped when the folder has no system subdirectory, since
            // Files.writeString does not create parent directories.
            writeCachedSize(sysDir, result);
        }
        return result;
    }

    private void invalidateSizeCache(Path archivedFolderPath) {
        sizeCache.remove(archivedFolderPath);
        // The persisted copy lives in the folder's system subdirectory, the same place
        // getArchivedFolderSize reads and writes it.
        deleteSizeCache(archivedFolderPath.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR));
    }

    private void updateSizeCacheAsync(Path... paths) {
        // Avoids scheduling an IO task when no path was given or all are null.
        if (Arrays.stream(paths).allMatch(Objects::isNull)) {
            return;
        }

        // Runs on the controller's IO provider so the caller is not held up by a possible
        // directory walk.
        getController().getIOProvider().startIO(() -> {
            for (Path p : paths) {
                if (p != null) {
                     getArchivedFolderSize(p);
                }
            }
        });
    }

    /**
     * Returns null for a missing file or for content that does not parse as a long; callers treat
     * that as a cache miss and recompute.
     */
    private Long readCachedSize(Path dir) {
        Path sizeFile = dir.resolve(SIZE_FILE_NAME);
        if (Files.notExists(sizeFile)) {
            return null;
        }
        try {
            // trim removes surrounding whitespace, such as a trailing newline, before parsing.
            String content = Files.readString(sizeFile).trim();
            return Long.valueOf(content);
        } catch (Exception e) {
            logFine("Unable to read size from " + sizeFile + ": " + e);
            return null;
        }
    }

    /**
     * Overwrites any earlier value. A failed write is logged at fine level only, so that directory
     * simply has no cached size.
     */
    private void writeCachedSize(Path dir, long size) {
        Path sizeFile = dir.resolve(SIZE_FILE_NAME);
        try {
            Files.writeString(sizeFile, String.valueOf(size));
        } catch (IOException e) {
            logFine("Unable to store size to " + sizeFile + ": " + e);
        }
    }

    /**
     * Deletes the per-user total in the account's archive directory on every storage path and
     * leaves the per-folder Size files alone. A null account, such as an unresolved owner during a
     * restore, is ignored.
     */
    private void clearSizeCacheForAccount(Account account) {
        if (account == null) {
            return;
        }
        for (StoragePath sp : getServerDatabase().getStoragePathDAO().findAll()) {
            Path userArchiveDir = getUserArchiveDir(sp.getPathObject(), account);
            deleteSizeCache(userArchiveDir);
        }
    }

    private void deleteSizeCache(Path dir) {
        if (dir == null) {
            return;
        }
        try {
            // A missing file is not an error, because deleteIfExists returns normally in that
            // case.
            Files.deleteIfExists(dir.resolve(SIZE_FILE_NAME));
        } catch (IOException e) {
            logFine("Unable to delete size cache in " + dir + ": " + e);
        }
    }

    // === Purge Operations ===

    // Purges (permanently deletes) an archived folder.
    public boolean purgeArchive(Path archivedFolderPath) {
        // Deletes the archived folder tree and returns whether that deletion succeeded. The cache
        // cleanup and the removal of an empty parent run either way.
        Reject.ifNull(archivedFolderPath, "Archive path is null");

        // Nothing is cleaned up when the path is already gone.
        if (Files.notExists(archivedFolderPath)) {
            logWarning("Cannot purge: Path does not exist: " + archivedFolderPath);
            return false;
        }

        boolean success = true;

        try {
            PathUtils.recursiveDelete(archivedFolderPath);
            logInfo("Purged archive at " + archivedFolderPath);
        } catch (Exception e) {
            logWarning("Failed to purge at " + archivedFolderPath + ": " + e);
            success = false;
        }

        sizeCache.remove(archivedFolderPath);
        // For a user archive, the parent is the account's archive directory, whose Size file holds
        // the total read by getTotalArchiveSize; deleting it forces a recount.
        deleteSizeCache(archivedFolderPath.getParent());

        // Clean up empty parent directory
        cleanUpEmptyParent(archivedFolderPath);

        return success;
    }

    // Purges user archives on all storage paths that are older than a specific date.
    public void purgeUserArchives(Account account, Date date) {
        // On every storage path, removes each archived folder in the account's user archive whose
        // directory modification time is earlier than the given date. moveArchive sets that time
        // when archiving. Afterwards the account's Size totals are deleted so the next
        // getTotalArchiveSize recounts.
        Reject.ifNull(account, "Owner is null");
        Reject.ifNull(date, "Date is null");

        if (!isUserArchiveEnabled()) {
            return;
        }

        long timeInMillis = date.getTime();

        for (StoragePath sp : getServerDatabase().getStoragePathDAO().findAll()) {
            Path userArchive = getUserArchiveDir(sp.getPathObject(), account);
            // Storage paths where the account has no archive directory are skipped.
            if (Files.notExists(userArchive) || !Files.isDirectory(userArchive)) {
                continue;
            }
            purgeOldArchives(userArchive, timeInMillis);
        }

        clearSizeCacheForAccount(account);
    }

    // Purges system archives on all storage paths that are older than a specific date.
    public void purgeSystemArchives(Date date) {
        // Walks the mirrored layout of each storage path's system archive and deletes archived
        // folders whose directories are older than the date.
        Reject.ifNull(date, "Date is null");

        if (!isSystemArchiveEnabled()) {
            return;
        }

        long timeInMillis = date.getTime();

        for (StoragePath sp : getServerDatabase().getStoragePathDAO().findAll()) {
            Path systemMainDir = getSystemArchiveDir(sp.getPathObject());
            if (Files.notExists(systemMainDir)) {
                continue;
            }
            try (DirectoryStream<Path> allArchiveDirs = Files.newDirectoryStream(
                    systemMainDir, Files::isDirectory)) {
                // Each first-level directory holds the archived folders under one relative parent,
                // such as one user dir, or is itself an archived folder whose source sat directly
                // under the storage base.
                for (Path accountDir : allArchiveDirs) {
                    // An archived folder lying directly in the system archive is judged and
                    // deleted as a whole, without looking inside it.
                    if (readArchivedFolderInfo(accountDir) != null) {
                        try {
                            // Uses the same strict comparison as purgeOldArchives. Only the map
                            // entry is cleared, as there is no per-user total for system archives.
                            if (Files.getLastModifiedTime(accountDir).toMillis() < timeInMillis) {
                                PathUtils.recursiveDelete(accountDir);
                                sizeCache.remove(accountDir);
                                logInfo("Purged old archive: " + accountDir);
                            }
                        } catch (Exception e) {
                            logWarning("Error purging old archive " + accountDir + ": " + e);
                        }
                        continue;
                    }
                    // Not itself an archived folder, so it is treated as a container whose direct
                    // subdirectories are the archived folders.
                    purgeOldArchives(accountDir, timeInMillis);
                }
            } catch (IOException ioe) {
                logWarning("Error scanning archive for purge at " + systemMainDir + ": " + ioe);
            }
        }
    }

    // === Helper Methods ===

    // Resolves the account that will own the archive.
    private Account resolveOwnerAccount(Path storageBase, Path sourcePath) {
        // Derives the owner from the first path element under the storage base. Example: base
        // /data and source /data/u1/Docs give the relative path u1/Docs, so account u1 is looked
        // up. A source /data/Docs has only one element and yields null, since no user directory is
        // present.
        try {
            Path relative = storageBase.relativize(sourcePath);
            if (relative.getNameCount() < 2) {
                return null;
            }
            String username = relative.getName(0).toString();
            return getServerDatabase().getAccountDAO().findByUsername(username);
        } catch (IllegalArgumentException e) {
            // relativize throws IllegalArgumentException when the two paths cannot be related, for
            // example when one is absolute and the other relative.
            logFine("Cannot relativize " + sourcePath + " against " + storageBase + ": " + e);
            return null;
        }
    }

    /**
     * Returns the first storage path, in the DAO's order, that is a prefix of the given path.
     * Path.startsWith compares whole name elements, so /data2/x does not match /data.
     */
    private Path resolveStorageBase(Path basePath) {
        for (StoragePath sp : getServerDatabase().getStoragePathDAO().findAll()) {
            if (basePath.startsWith(sp.getPathObject())) {
                return sp.getPathObject();
            }
        }

        // Falls back to the repository's folder base directory, from which archiveFolder then
        // derives both layouts.
        Path fallback = getController().getFolderRepository().getFoldersBasedir();
        logWarning("Storage path not found of " + basePath + ". Using: " + fallback);
        return fallback;
    }

    /**
     * Moves a directory tree and reports success. It tries a single Files.move, then a per-entry
     * recursive move, then a copy followed by a delete; each step is used only when the previous
     * one threw.
     */
    private boolean moveArchive(Path source, Path destination, FolderInfo identity) {
        try {
            // Creates missing parent directories, such as the user archive directory on its first
            // use.
            Files.createDirectories(destination.getParent());

            // Files.move without REPLACE_EXISTING fails when the target exists, so an empty
            // directory at the target, such as a restore target created earlier, is removed first.
            // A non-empty target is not touched here.
            if (Files.isDirectory(destination) && PathUtils.isEmptyDir(destination)) {
                Files.delete(destination);
            }
            // The archive's age counts from now: a plain move keeps the folder's modification
            // time, which purgeOldArchives reads.
            Files.setLastModifiedTime(source, FileTime.fromMillis(System.currentTimeMillis()));
            // Files.move on a non-empty directory can throw when its entries would have to be
            // moved, for example across file stores, which leads to the fallbacks below.
            Files.move(source, destination);
            logFine(identity + ": Moved(atomic) from " + source + " to " + destination);
            return true;
        } catch (IOException e) {
            try {
                // Also reached when creating the parents or setting the time threw.
                PathUtils.recursiveMoveVisitor(source, destination);
                logInfo(identity + ": Moved(single) from " + source + " to " + destination
                        + " Atomic move failed because: " + e);
                return true;
            } catch (IOException moveWalkFailed) {
                try {
                    // Last resort: copy the whole tree, then delete the source.
                    PathUtils.recursiveCopy(source, destination);
                    PathUtils.recursiveDelete(source);
                    logInfo(identity + ": Copied and removed from " + source + " to " + destination
                            + " Recursive move failed because: " + moveWalkFailed);
                    return true;
                } catch (Exception moveAndDeleteFailed) {
                    logWarning(identity + ": Unable to move or copy " + source
                            + " to " + destination + ". " + moveAndDeleteFailed);
                    return false;
                }
            }
        }
    }

    /**
     * Copies the tree from source into destination, creating directories as they are visited and
     * giving each copied directory and file the source's modification time. Any IOException aborts
     * the walk and returns false, possibly leaving a partial copy behind.
     */
    private boolean copyPreservingDates(Path source, Path destination, FolderInfo identity) {
        try {
            Files.walkFileTree(source, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                        throws IOException {
                    // Maps the visited path into the target tree by its path relative to source;
                    // the root itself maps to destination.
                    Path targetDir = destination.resolve(source.relativize(dir));
                    Files.createDirectories(targetDir);
                    Files.setLastModifiedTime(targetDir, attrs.lastModifiedTime());
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                        throws IOException {
                    Path targetFile = destination.resolve(source.relativize(file));
                    // REPLACE_EXISTING lets the copy overwrite a file already at the target.
                    Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING);
                    Files.setLastModifiedTime(targetFile, attrs.lastModifiedTime());
                    return FileVisitResult.CONTINUE;
                }
            });
            return true;
        } catch (IOException e) {
            logWarning(identity + ": Failed to copy with preserved dates from "
                    + source + " to " + destination + ": " + e);
            return false;
        }
    }

    // Resolves the archive owner: the given account, else database, snapshot or path of the source.
    private Account resolveArchiveOwner(Account account, FolderInfo folderInfo,
                                        Path localBase, Path storageBase) {
        // The database owner is looked up first in every case, so a mismatch with the given
        // account can be logged.
        Account owner = getServerDatabase().getAccountDAO().findOwner(folderInfo);

        if (account != null) {
            if (owner != null && !owner.getOID().equals(account.getOID())) {
                logWarning(folderInfo
                        + ": Owner mismatch. Given: " + account
                        + ", database: " + owner
                        + ". Archiving to the given owner.");
            }
            // The given account always wins; a mismatch is only logged.
            return account;
        } else {
            // Without a given account, the owner is taken from the database, then from the
            // snapshot in the source's system subdirectory, then from the first path element under
            // the storage base. The first non-null result wins, and null means no owner.
            owner = owner != null ? owner : findOwnerFromSnapshot(loadSnapshot(localBase), folderInfo);
            owner = owner != null ? owner : resolveOwnerAccount(storageBase, localBase);
        }
        return owner;
    }

    /**
     * The snapshot file sits in the folder's system subdirectory. This is used both on hosted
     * folders before archiving and on archived ones, and callers treat a null result as no
     * snapshot.
     */
    private FolderPermissionSnapshot loadSnapshot(Path archivedFolderPath) {
        Path systemDir = archivedFolderPath.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
        Path snapshotFile = systemDir.resolve("FolderPermissionSnapshot.db");
        return FolderPermissionSnapshot.load(snapshotFile);
    }

    // Finds the owner Account from snapshot permissions.
    private Account findOwnerFromSnapshot(FolderPermissionSnapshot snapshot, FolderInfo folderInfo) {
        // The first member, in snapshot order, with owner permission decides. That member's
        // current account is found by OID, then by username, and may still be null. Returns null
        // when no member has owner permission.
        if (snapshot == null || snapshot.getMembers() == null) {
            return null;
        }
        for (Account member : snapshot.getMembers()) {
            if (member.hasOwnerPermission(folderInfo)) {
                Account owner = getServerDatabase().getAccountDAO().findByOID(member.getOID());
                if (owner == null) {
                    // Covers a member whose OID is no longer found in the database but whose
                    // username is.
                    owner = getServerDatabase().getAccountDAO().findByUsername(member.getUsername());
                }
                return owner;
            }
        }
        return null;
    }

    // Resolves the original folder path from the snapshot.
    private Path resolveOriginalPath(FolderPermissionSnapshot snapshot, FolderInfo folderInfo) {
        // Prefers the path recorded in the snapshot. Otherwise a folder with the localized name
        // Docs gives <folders base dir>/Docs, after invalid filename characters are stripped.
        if (snapshot != null && snapshot.getFolderPath() != null
                && !snapshot.getFolderPath().isEmpty()) {
            return Paths.get(snapshot.getFolderPath());
        }

        // Fallback: try to find based on folder name in repository base
        Path repositoryBase = getController().getFolderRepository().getFoldersBasedir();
        return repositoryBase.resolve(
                PathUtils.removeInvalidFilenameChars(folderInfo.getLocalizedName()));
    }

    // Restore logic: move files and create folder in repository.
    private FolderInfo restoreFromArchive(Path archivedPath, FolderInfo folderInfo,
                                          Account owner, FolderPermissionSnapshot snapshot) {
        // A folder still hosted (its settings in the database) is never restored over.
        if (getServerDatabase().getFolderSettingsDao().findByID(folderInfo.getId()) != null) {
            logWarning(folderInfo + ": Unable to restore, already existing.");
            return null;
        }

        Path targetPath;
        // With an owner, the target is a new folder path for that owner from ServerFolderService,
        // which is told whether the archive path ends with the encryption suffix. Without an
        // owner, the snapshot's original location or a path under the folders base dir is used.
        if (owner != null) {
            boolean encryptedFilePath =
                    EncryptedFileSystemUtils.endsWithEncryptionSuffix(archivedPath);
            targetPath = ServerFolderService.createFolderPath(getController(), owner, folderInfo, encryptedFilePath);
        } else {
            targetPath = resolveOriginalPath(snapshot, folderInfo);
            if (targetPath == null) {
                logWarning(folderInfo + ": Cannot restore. No owner and no original path in snapshot.");
                return null;
            }
        }

        // An existing empty target is accepted because moveArchive deletes it before moving.
        if (Files.exists(targetPath) && !PathUtils.isEmptyDir(targetPath)) {
            logWarning(folderInfo + ": Unable to restore. Restore target dir not empty: " + targetPath);
            return null;
        }

        // When the move fails, nothing has yet been changed in the repository or the database.
        if (!moveArchive(archivedPath, targetPath, folderInfo)) {
            return null;
        }

        // The archive path is gone, so its map entry is dropped. The owner's Size totals are
        // deleted so the user total no longer counts this folder; with a null owner nothing is
        // cleared.
        sizeCache.remove(archivedPath);
        clearSizeCacheForAccount(owner);

        // The restored folder starts with the default sync profile and the configured default
        // number of archive versions rather than any settings it had before.
        FolderSettings folderSettings = new FolderSettings(
                targetPath,
                SyncProfile.getDefault(getController()),
                ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController())
        );

        Folder folder = getController().getFolderRepository().createFolder(folderInfo, folderSettings, true);
        if (folder == null) {
            logWarning(folderInfo + ": Failed to create folder in repository after restore to " + targetPath);
            return null;
        }
        logInfo(folder + ": Restored at " + targetPath + ". Owner: " + owner);

        // Runs only after the folder exists, because restoreFileLinks looks files up through the
        // folder's DAO and stores a new snapshot of it.
        restoreMemberPermissions(folder, folderInfo, snapshot);
        restoreGroupPermissions(folder, folderInfo, snapshot);
        restoreFileLinks(folder, snapshot);

        return folderInfo;
    }

    // Manually restores a folder with minimal metadata.
    private FolderInfo restoreFolderManually(Path archivedPath, FolderInfo folderInfo, Account account) {
        // Everything is inside one try, so any exception ends in a logged null instead of
        // propagating. Steps that already ran, such as the move, are not undone.
        try {
            logInfo("Manually restoring folder " + folderInfo.getName()
                    + " for account " + account.getUsername());

            // Check if folder already exists
            if (getServerDatabase().getFolderSettingsDao().findByID(folderInfo.getId()) != null) {
                logWarning(folderInfo + ": Unable to restore, already existing.");
                return null;
            }

            boolean encryptedFilePath =
                    EncryptedFileSystemUtils.endsWithEncryptionSuffix(archivedPath);
            // Chooses the target the same way restoreFromArchive does when it has an owner.
            Path targetPath = ServerFolderService.createFolderPath(getController(), account, folderInfo, encryptedFilePath);

            if (Files.exists(targetPath) && !PathUtils.isEmptyDir(targetPath)) {
                logWarning(folderInfo + ": Unable to restore. Restore target dir not empty: " + targetPath);
                return null;
            }

            if (!moveArchive(archivedPath, targetPath, folderInfo)) {
                return null;
            }

            sizeCache.remove(archivedPath);
            clearSizeCacheForAccount(account);

            FolderSettings folderSettings = new FolderSettings(
                    targetPath,
                    SyncProfile.getDefault(getController()),
                    ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController())
            );
            Folder folder = getController().getFolderRepository().createFolder(folderInfo, folderSettings, true);
            if (folder == null) {
                logWarning("Failed to create folder in repository: " + folderInfo);
                return null;
            }

            // The given account becomes folder admin. Unlike restoreFromArchive, no member or
            // group permissions or links from a snapshot are applied.
            FolderAdminPermission adminPermission = FolderPermission.admin(folderInfo);
            account.grant(adminPermission);
            getServerDatabase().getAccountDAO().store(account);

            logInfo(folder + ": Manually restored at "
                    + targetPath + ". Owner: " + account.getUsername() + " with ADMIN permission");
            return folderInfo;

        } catch (Exception e) {
            logWarning("Error manually restoring folder " + folderInfo + ": " + e, e);
            return null;
        }
    }

    /**
     * Grants each snapshot member's recorded permission for this folder to the matching current
     * account, found by OID and then by username. Members that are not found, or that have no
     * permission for the folder, are skipped. Unlike for groups, the account's existing
     * permissions are not revoked first.
     */
    private void restoreMemberPermissions(Folder folder, FolderInfo folderInfo, FolderPermissionSnapshot snapshot) {
        if (snapshot == null || snapshot.getMembers() == null) {
            return;
        }

        for (Account memberSnapshot : snapshot.getMembers()) {
            Account member = getServerDatabase().getAccountDAO().findByOID(memberSnapshot.getOID());
            if (member == null) {
                member = getServerDatabase().getAccountDAO().findByUsername(memberSnapshot.getUsername());
            }
            if (member == null) {
                logWarning(folderInfo + ": Member " + memberSnapshot.getUsername() + " not found");
                continue;
            }

            FolderPermission permission = memberSnapshot.getPermissionFor(folderInfo);
            if (permission == null) {
                continue;
            }

            // The permission comes from the snapshot copy of the account and is granted to the
            // live account, which is then stored.
            member.grant(permission);
            getServerDatabase().getAccountDAO().store(member);
            logInfo(folder + ": " + member + " has " + permission.getMode());
        }
    }

    /**
     * Groups are matched by OID only; a group that is not found is logged and skipped.
     */
    private void restoreGroupPermissions(Folder folder, FolderInfo folderInfo, FolderPermissionSnapshot snapshot) {
        if (snapshot == null || snapshot.getGroups() == null) {
            return;
        }

        for (Group groupSnapshot : snapshot.getGroups()) {
            Group group = getServerDatabase().getGroupDAO().findByID(groupSnapshot.getOID());
            if (group == null) {
                logWarning(folderInfo + ": Group " + groupSnapshot.getName() + " not found");
                continue;
            }

            FolderPermission permission = groupSnapshot.getPermissionFor(folderInfo);
            if (permission == null) {
                continue;
            }

            // Revoking first means any permission the group currently has for this folder is
            // replaced by the snapshot's permission rather than kept alongside it.
            group.revokeAllFolderPermissions(folderInfo);
            group.grant(permission);
            getServerDatabase().getGroupDAO().store(group);
            logInfo(folder + ": " + group + " has " + permission.getMode());
        }
    }

    // Restores file links from snapshot where possible.
    private void restoreFileLinks(Folder folder, FolderPermissionSnapshot snapshot) {
        // Nothing runs, not even the snapshot refresh below, when the snapshot recorded no shared
        // links.
        if (snapshot == null || snapshot.getSharedLinks() == null || snapshot.getSharedLinks().isEmpty()) {
            return;
        }

        // Each link is handled on its own; failures are logged inside restoreFileLink and do not
        // stop the loop.
        for (FileLink link : snapshot.getSharedLinks()) {
            restoreFileLink(folder, link);
        }

        // Store a fresh snapshot of the restored folder
        new FolderPermissionSnapshot(folder.getInfo()).store(getController());
        logInfo(folder + ": Updated metadata snapshot with restored links");
    }

    // Restores a single file link if the file still exists in the folder.
    private void restoreFileLink(Folder folder, FileLink link) {
        // A link is stored only when its file is found in the restored folder and no link exists
        // yet for that file. Every exception is caught and logged, so one bad link cannot abort
        // the restore.
        try {
            String relativeName = link.getRelativeName();
            FileInfo fileInfo = findFileInfo(folder, relativeName);

            if (fileInfo == null) {
                logWarning(folder + ": Skipping link for " + relativeName + " - file not found in restored folder");
                return;
            }

            FileLink existingLink = getServerDatabase().getFileLinkDAO().findByFileInfo(fileInfo);
            if (existingLink != null) {
                logFine(folder + ": Link already exists for " + relativeName);
                return;
            }

            getServerDatabase().getFileLinkDAO().store(link);
            logInfo(folder + ": Restored shared link for " + relativeName);

        } catch (Exception e) {
            logWarning(folder + ": Failed to restore link: " + e);
        }
    }

    /**
     * A null or empty relative name stands for the folder itself, and its base directory info is
     * returned. Otherwise the folder's DAO is queried with a lookup FileInfo for that name, and
     * the result may be null when the file is not known.
     */
    private FileInfo findFileInfo(Folder folder, String relativeName) {
        if (relativeName == null || relativeName.isEmpty()) {
            return folder.getBaseDirectoryInfo();
        }

        FileInfo lookupInfo = FileInfoFactory.lookupInstance(folder.getInfo(), relativeName);
        return folder.getDAO().find(lookupInfo, null);
    }

    /**
     * Fallback for archives without a usable snapshot. Returns the folder recorded in
     * FolderStatistic, or null if the system subdirectory or the file is missing, loading yields
     * null, or any exception occurs.
     */
    private FolderInfo readFolderInfoFromStatistics(Path archivedFolderPath) {
        try {
            Path sysDir = archivedFolderPath.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
            if (Files.notExists(sysDir)) {
                return null;
            }

            Path statisticFile = sysDir.resolve("FolderStatistic");
            if (Files.notExists(statisticFile)) {
                return null;
            }

            FolderStatisticInfo stats = FolderStatisticInfo.load(statisticFile);
            if (stats == null) {
                return null;
            }

            return stats.getFolder();

        } catch (Exception e) {
            return null;
        }
    }

    // === Scanning Helpers ===

    // Scans a user-level archive tree: storageBase/username/<system subdir>/archive/
    private void scanUserArchives(Path storageBase, String filter, Map<FolderInfo, Path> result) {
        // Each first-level directory of the storage base is treated as a user directory; those
        // without an archive subtree are skipped by scanArchiveDir's existence check.
        try (DirectoryStream<Path> userDirs = Files.newDirectoryStream(
                storageBase, Files::isDirectory)) {
            for (Path userDir : userDirs) {
                Path archiveDir = userDir
                        .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                        .resolve(ARCHIVE_DIR_NAME);
                scanArchiveDir(archiveDir, filter, result);
            }
        } catch (IOException ioe) {
            logWarning("Error scanning user archives at " + storageBase + ": " + ioe);
        }
    }

    /**
     * Adds each first-level directory of archiveDir that is recognised as an archived folder, is
     * not hosted again and matches the filter. A missing directory adds nothing.
     */
    private void scanArchiveDir(Path archiveDir, String filter, Map<FolderInfo, Path> result) {
        if (Files.notExists(archiveDir) || !Files.isDirectory(archiveDir)) {
            return;
        }
        try (DirectoryStream<Path> folders = Files.newDirectoryStream(
                archiveDir, Files::isDirectory)) {
            for (Path archivedFolderPath : folders) {
                try {
                    // Directories with neither a snapshot nor a statistic, such as the container
                    // directories of the system archive, yield null and are skipped.
                    FolderInfo info = readArchivedFolderInfo(archivedFolderPath);
                    if (info == null) {
                        continue;
                    }

                    // Skip folders that exist again
                    if (getServerDatabase().getFolderSettingsDao().findByID(info.getId()) != null) {
                        continue;
                    }

                    // A null or empty filter matches every archived folder.
                    if (filter != null && !filter.isEmpty() && !matchesFolderFilter(info, filter)) {
                        continue;
                    }

                    // The first entry wins; later scans never replace a path already in the
                    // result.
                    if (!result.containsKey(info)) {
                        result.put(info, archivedFolderPath);
                    }
                } catch (Exception e) {
                    // Errors on a single entry are logged, and the scan goes on with the next
                    // directory.
                    logWarning("Error reading archived folder: " + archivedFolderPath
                            + ": " + e);
                }
            }
        } catch (IOException e) {
            logWarning("Error scanning archive directory: " + archiveDir + ": " + e);
        }
    }

    /**
     * Reads FolderInfo from an archived folder using snapshot with statistics fallback.
     */
    private FolderInfo readArchivedFolderInfo(Path archivedFolderPath) {
        // Try snapshot first (has full permission data)
        FolderPermissionSnapshot snapshot = loadSnapshot(archivedFolderPath);
        // The snapshot's identity is preferred; the statistic is read only when there is no
        // snapshot or it carries no FolderInfo.
        if (snapshot != null && snapshot.getFolderInfo() != null) {
            return snapshot.getFolderInfo();
        }

        // Fallback: read any available data from FolderStatistic
        return readFolderInfoFromStatistics(archivedFolderPath);
    }

    /**
     * Compares only folder ids, so the result does not depend on how FolderInfo defines equality.
     * Unreadable entries are ignored, and a missing directory gives false.
     */
    private boolean archiveContainsFolder(Path archiveDir, FolderInfo info) {
        if (Files.notExists(archiveDir) || !Files.isDirectory(archiveDir)) {
            return false;
        }
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(
                archiveDir, Files::isDirectory)) {
            for (Path dir : dirs) {
                FolderInfo archivedInfo = readArchivedFolderInfo(dir);
                if (archivedInfo != null) {
                    if (info.getId().equals(archivedInfo.getId())) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            logWarning("Error checking archive for " + info + " in " + archiveDir + ": " + e);
        }
        return false;
    }

    private boolean matchesFolderFilter(FolderInfo info, String filter) {
        String lowerFilter = filter.toLowerCase();
        // The name match ignores case but the id match does not. For example, filter "docs"
        // matches the name "My Docs", while an id matches only when it contains the filter text
        // with the same letter case.
        return info.getName().toLowerCase().contains(lowerFilter)
                || info.getId().contains(filter);
    }

    /**
     * Deletes only the direct parent, and only when it is empty; deeper ancestors stay. A failed
     * delete is logged at fine level.
     */
    private void cleanUpEmptyParent(Path archivedFolderPath) {
        try {
            Path parent = archivedFolderPath.getParent();
            if (parent != null && Files.exists(parent) && PathUtils.isEmptyDir(parent)) {
                Files.delete(parent);
            }
        } catch (IOException e) {
            logFine("Could not clean up empty parent of " + archivedFolderPath + ": " + e);
        }
    }

    /**
     * Deletes each first-level directory of the given directory whose modification time is
     * strictly earlier than the cutoff, clears its map entry and logs it. An error on one entry is
     * logged and the rest are still checked. Afterwards the parent of the given directory is
     * removed if it is empty.
     */
    private void purgeOldArchives(Path directory, long timeInMillis) {
        try (DirectoryStream<Path> oldArchives = Files.newDirectoryStream(
                directory, Files::isDirectory)) {
            for (Path oldArchive : oldArchives) {
                try {
                    // Example: with a cutoff of 5000 ms since the epoch, an archive modified at
                    // 4999 ms is deleted and one modified at exactly 5000 ms is kept.
                    if (Files.getLastModifiedTime(oldArchive).toMillis() < timeInMillis) {
                        PathUtils.recursiveDelete(oldArchive);
                        sizeCache.remove(oldArchive);
                        logInfo("Purged old archive: " + oldArchive);
                    }
                } catch (Exception e) {
                    logWarning("Error purging old archive " + oldArchive + ": " + e);
                }
            }
        } catch (IOException e) {
            logWarning("Error scanning account dir for purge: " + directory + ": " + e);
        }

        // Clean up empty parent directory after purging
        cleanUpEmptyParent(directory);
    }
}
