/*
 * Keeps the registry of mounted folders: content folders in one map and their meta folders,
 * created lazily, in another. Creating, removing, renaming and moving a folder updates that map,
 * the problem listeners, the index of interrupted subfolders, the config entries and the
 * repository listeners, in that order. Config entries are written only for folders that are not
 * mounted dynamically, and writes can be held back by a nesting suspension counter that start()
 * and moveSubFolder use while they mount in bulk. start() remounts the recorded folders with
 * parents before children and schedules a one-minute maintenance tick. Each tick runs every
 * folder's maintain() and, once a day, brackets it with cleanup events.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.problem.ProblemListener;
import de.prinonor.powerfolder.event.FolderRepositoryEvent;
import de.prinonor.powerfolder.event.FolderRepositoryListener;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The folders mounted on this server, by their {@link FolderInfo}.
 * <p>
 * Folders are created (mounted) with {@link #createFolder} and removed
 * (unmounted) with {@link #removeFolder}. Without dynamic mounting
 * ({@link ConfigurationServerEntry#FOLDERS_MOUNT_DYNAMICALLY}) each mounted
 * folder is recorded in the config (keys {@code f.<folder id>.<field>}), so
 * {@link #start()} mounts it again after a restart; with it, the folder
 * mounter mounts the folders of the database on demand. The base directory
 * of new folders is {@link ConfigurationEntry#FOLDERS_BASE_DIR}.
 * <p>
 * A maintenance task runs the scans the folders asked for and removes old
 * archived versions; a daily cleanup is announced to the listeners
 * ({@code cleanupStarted}/{@code cleanupFinished}).
 */
public class FolderRepository extends PFComponent {

    private static final String DEFAULT_FOLDERS_DIR = "folders";

    /**
     * Every recorded folder uses the keys "f.<id>.<field>", with the field names below.
     * readConfigEntries splits a key at its last dot, so an id may itself contain dots.
     */
    private static final String CONFIG_PREFIX = "f.";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_DIR = "dir";
    private static final String FIELD_SYNC_PROFILE = "syncprofile";
    private static final String FIELD_VERSIONS = "versions";
    private static final String FIELD_TOP = "top";
    private static final String FIELD_LOCATION = "location";
    private static final String FIELD_INHERITS = "inherits";

    private static final String META_DIR = "meta";
    /**
     * One minute between maintenance ticks. The daily cleanup period is 86,400,000 ms, so a
     * cleanup starts on the first tick at or after that time has passed.
     */
    private static final long MAINTENANCE_PERIOD_MILLIS = 60 * 1000L;
    private static final long CLEANUP_PERIOD_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Content folders only. Meta folders live in metaFolders, so counts, hasJoinedFolder and the
     * problem listeners of all folders leave them out.
     */
    private final Map<FolderInfo, Folder> folders = new ConcurrentHashMap<>();
    private final Map<FolderInfo, Folder> metaFolders = new ConcurrentHashMap<>();
    private final FolderRepositoryListener listeners = ListenerSupportFactory
        .createListenerSupport(FolderRepositoryListener.class);
    /**
     * Listeners that every folder gets, including folders mounted later by createFolder or
     * mountMoved. Copy-on-write lets those loops iterate while a listener is being added.
     */
    private final List<ProblemListener> problemListenersOfAll = new CopyOnWriteArrayList<>();
    private final FolderScanner folderScanner = new FolderScanner(this);
    private final Locking locking = new Locking(this);

    /**
     * Depth of nested config-save suspensions, never below zero. The flag records that a save was
     * asked for while suspended.
     */
    private final AtomicInteger configSaveSuspensions = new AtomicInteger();
    private final AtomicBoolean configSavePending = new AtomicBoolean();
    private final List<ScheduledFuture<?>> tasks = new ArrayList<>();
    /**
     * Written in start() and by the maintenance task and read by that task's thread, hence
     * volatile.
     */
    private volatile long lastCleanup;

    public FolderRepository(Controller controller) {
        super(controller);
    }

    // Life cycle *************************************************************

    /**
     * Mounts the folders recorded in the config (top folders first) and starts
     * the maintenance.
     */
    public void start() {
        // Sorting by depth first lets a subfolder find its top folder, and outer subfolders,
        // already mounted, because mountFromConfig skips a subfolder whose top folder is missing.
        // The sort is stable, so folders of equal depth keep the order of the config.
        Map<String, Map<String, String>> entries = readConfigEntries();
        List<Map.Entry<String, Map<String, String>>> ordered = new ArrayList<>(entries.entrySet());
        // Top folders before subfolders, outer subfolders before inner ones.
        ordered.sort(Comparator.comparingInt(e -> depthOf(e.getValue())));
        // createFolder is called without saving here; the suspension also catches saves from
        // folder callbacks, and any held-back save runs once in the finally block.
        setSuspendConfigSave(true);
        try {
            for (Map.Entry<String, Map<String, String>> entry : ordered) {
                mountFromConfig(entry.getKey(), entry.getValue());
            }
        } finally {
            setSuspendConfigSave(false);
        }
        // The cleanup clock starts now, so the first daily cleanup comes about a day after start
        // and not on the first tick.
        lastCleanup = System.currentTimeMillis();
        tasks.add(getController().scheduleAndRepeat(this::maintain, MAINTENANCE_PERIOD_MILLIS,
            MAINTENANCE_PERIOD_MILLIS));
        logInfo("Started with " + folders.size() + " folders in " + getFoldersBasedir());
    }

    /** Stops the maintenance and stores the index of every folder. */
    public void shutdown() {
        // Scheduled tasks are cancelled before the folders shut down, so maintain() does not run
        // on folders that are closing.
        for (ScheduledFuture<?> task : tasks) {
            getController().removeScheduled(task);
        }
        tasks.clear();
        // Meta folders are included so they also store their state and have their encrypted file
        // system closed.
        for (Folder folder : getFolders(true)) {
            folder.shutdown();
            EncryptedFileSystemUtils.close(folder.getLocalBase());
        }
    }

    // Access *****************************************************************

    /** @return the mounted folder, null if not mounted. Meta folders included. */
    public Folder getFolder(FolderInfo folderInfo) {
        if (folderInfo == null) {
            return null;
        }
        Folder folder = folders.get(folderInfo);
        // Content folders take precedence. Meta folders are found only when the info is not a
        // content folder key.
        return folder != null ? folder : metaFolders.get(folderInfo);
    }

    /** @return the mounted folder with the id, null if not mounted. */
    public Folder getFolder(String folderId) {
        if (StringUtils.isBlank(folderId)) {
            return null;
        }
        // A lookup instance is used only as a map key for the search; it is not stored anywhere.
        return getFolder(FolderInfoFactory.lookupInstance(folderId));
    }

    /** @return the mounted folders, without the meta folders. */
    public Collection<Folder> getFolders() {
        return getFolders(false);
    }

    /**
     * @param includeMetaFolders
     *            true to include the meta folders
     * @return the mounted folders.
     */
    public Collection<Folder> getFolders(boolean includeMetaFolders) {
        List<Folder> list = new ArrayList<>(folders.values());
        if (includeMetaFolders) {
            list.addAll(metaFolders.values());
        }
        return list;
    }

    /** @return the number of mounted folders, without the meta folders. */
    public int getFoldersCount() {
        return folders.size();
    }

    /** @return true if the folder is mounted here. */
    public boolean hasJoinedFolder(FolderInfo folderInfo) {
        return folderInfo != null && folders.containsKey(folderInfo);
    }

    /**
     * @return the meta folder of the content folder: a folder for data about
     *         the folder, in its system subdirectory. Null if the content folder
     *         is not mounted.
     */
    public Folder getMetaFolder(FolderInfo contentFolderInfo) {
        Folder content = getFolder(contentFolderInfo);
        // A meta folder has no meta folder of its own, and an unmounted content folder gets none.
        if (content == null || contentFolderInfo.isMetaFolder()) {
            return null;
        }
        // The meta info keeps the content folder's name and uses its id with the meta prefix;
        // removeFolder builds the same key to find it again.
        FolderInfo metaInfo = new FolderInfo(content.getName(),
            FolderInfo.META_FOLDER_ID_PREFIX + content.getId());
        // When mounting fails the function returns null, which computeIfAbsent does not store, so
        // the next call tries to mount again. The flag true in the settings, passed where
        // mountMoved passes isMountedDynamically, keeps the meta folder out of the config.
        return metaFolders.computeIfAbsent(metaInfo, key -> {
            try {
                Folder meta = new Folder(getController(), this, key, new FolderSettings(
                    content.getSystemSubDir().resolve(META_DIR), content.getSyncProfile(), null,
                    content.getArchiveVersions(), true, null, 0));
                meta.start();
                return meta;
            } catch (FolderException e) {
                logWarning(content + ": Unable to mount meta folder. " + e);
                return null;
            }
        });
    }

    /**
     * @return the folder whose directory is the given one, null if none.
     *         Meta folders included.
     */
    public Folder findExistingFolder(Path dir) {
        return findExistingFolder(dir, true);
    }

    /**
     * @param dir
     *            a directory
     * @param includeMetaFolders
     *            true to look at the meta folders too
     * @return the folder whose directory is the given one, null if none.
     */
    public Folder findExistingFolder(Path dir, boolean includeMetaFolders) {
        if (dir == null) {
            return null;
        }
        // Both sides are made absolute and normalized, so "a/../b" and "b" relative to the working
        // directory match the same folder. Both the physical directory and the local base are
        // compared, so either path finds the folder.
        Path wanted = normalize(dir);
        for (Folder folder : getFolders(includeMetaFolders)) {
            if (normalize(folder.getPhysicalDir()).equals(wanted)
                || normalize(folder.getLocalBase()).equals(wanted))
            {
                return folder;
            }
        }
        return null;
    }

    /** @return the top folder with the name (any case), null if none. */
    public Folder findExistingFolder(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        // Only top folders are compared, and the first match wins. The map's iteration order is
        // not defined, so for two top folders with the same name either one may be returned.
        for (Folder folder : folders.values()) {
            if (folder.isTopFolder() && name.equalsIgnoreCase(folder.getName())) {
                return folder;
            }
        }
        return null;
    }

    /**
     * @return the mounted subfolders inside the folder (for a top folder: all
     *         of its tree), by their location in the top folder.
     */
    public Map<DirectoryInfo, Folder> getSubFolders(Folder folder) {
        Reject.ifNull(folder, "Folder is null");
        FolderInfo info = folder.getInfo();
        // For a top folder every subfolder of its tree counts. For a subfolder only the locations
        // below its own count: with prefix "docs/a", "docs/a/b" matches and "docs/ab" does not,
        // thanks to the added slash.
        FolderInfo top = info.isTopFolder() ? info : info.getTopFolder();
        String prefix = info.isTopFolder() ? null : info.locationPath();
        Map<DirectoryInfo, Folder> subFolders = new LinkedHashMap<>();
        List<Folder> sorted = new ArrayList<>(folders.values());
        // Sorting by location path puts a parent such as "docs/a" before "docs/a/b", and the
        // LinkedHashMap keeps that order. moveSubFolder relies on it to shut down and remount
        // outer folders first.
        sorted.sort(Comparator.comparing(f -> f.getInfo().locationPath()));
        for (Folder candidate : sorted) {
            FolderInfo candidateInfo = candidate.getInfo();
            if (!candidateInfo.isSubFolder() || !top.equals(candidateInfo.getTopFolder())
                || candidate.equals(folder))
            {
                continue;
            }
            String location = candidateInfo.locationPath();
            if (prefix == null || location.startsWith(prefix + "/")) {
                subFolders.put(candidateInfo.getLocation(), candidate);
            }
        }
        return subFolders;
    }

    /**
     * @param directory
     *            a directory of a folder
     * @return the mounted subfolder shared at exactly that directory, null if
     *         none.
     */
    public Folder findSubFolder(DirectoryInfo directory) {
        if (directory == null) {
            return null;
        }
        FolderInfo info = directory.getFolderInfo();
        FolderInfo top = info.isTopFolder() ? info : info.getTopFolder();
        // The directory's name is relative to its own folder, so for a subfolder it is prefixed
        // with that subfolder's location: directory "x" in the subfolder at "docs" gives location
        // "docs/x" in the top folder.
        String location = info.isTopFolder() ? directory.getRelativeName()
            : join(info.locationPath(), directory.getRelativeName());
        return findSubFolderAt(top, location);
    }

    /**
     * @param folderInfo
     *            a folder
     * @param relativePath
     *            a path in that folder
     * @return the innermost mounted subfolder holding the path, null if none.
     */
    public Folder findEnclosingSubFolder(FolderInfo folderInfo, String relativePath) {
        if (folderInfo == null || relativePath == null) {
            return null;
        }
        // Only mounted subfolders are candidates. The innermost match is chosen by
        // FolderInfo.findEnclosingSubFolder, and its info is mapped back to the mounted folder.
        List<FolderInfo> candidates = new ArrayList<>();
        for (Folder folder : folders.values()) {
            if (folder.isSubFolder()) {
                candidates.add(folder.getInfo());
            }
        }
        FolderInfo enclosing = FolderInfo.findEnclosingSubFolder(candidates, folderInfo,
            relativePath);
        return enclosing != null ? folders.get(enclosing) : null;
    }

    /** @return the mounted subfolder of the top folder at the location, null if none. */
    Folder findSubFolderAt(FolderInfo topFolder, String location) {
        // Linear scan over all mounted folders; the location must match exactly, so "docs" does
        // not match "docs/a".
        for (Folder folder : folders.values()) {
            FolderInfo info = folder.getInfo();
            if (info.isSubFolder() && topFolder.equals(info.getTopFolder())
                && info.locationPath().equals(location))
            {
                return folder;
            }
        }
        return null;
    }

    /** @return the directory of the location in the mounted top folder. */
    Path localDirOf(FolderInfo topFolder, String location) {
        // Throws through Reject when the top folder is not mounted, instead of returning null.
        Folder top = getFolder(topFolder);
        Reject.ifNull(top, topFolder + " is not mounted");
        return top.getLocalBase().resolve(location);
    }

    // Create, remove, rename, move *******************************************

    /**
     * Mounts a folder and records it in the config.
     *
     * @return the mounted folder; the folder already mounted if it is.
     * @throws IllegalStateException
     *             if the directory of the folder cannot be used
     */
    public Folder createFolder(FolderInfo folderInfo, FolderSettings settings) {
        return createFolder(folderInfo, settings, true);
    }

    /**
     * Mounts a folder.
     *
     * @param saveConfig
     *            true to write the config with the new folder right away
     *            (unless suspended)
     * @return the mounted folder; the folder already mounted if it is.
     * @throws IllegalStateException
     *             if the directory of the folder cannot be used
     */
    public Folder createFolder(FolderInfo folderInfo, FolderSettings settings,
        boolean saveConfig)
    {
        Reject.ifNull(folderInfo, "Folder info is null");
        Reject.ifNull(settings, "Settings are null");
        // A lookup instance is only a search key and cannot be mounted.
        Reject.ifTrue(folderInfo.isLookupInstance(), "Unable to mount lookup instance "
            + folderInfo.getId());
        Folder folder;
        // Checking and inserting under one lock means two concurrent calls for the same folder
        // build only one Folder, and the second caller gets the first caller's instance. The
        // Folder constructor runs inside the lock, so a slow constructor blocks other creations.
        synchronized (folders) {
            folder = folders.get(folderInfo);
            if (folder != null) {
                return folder;
            }
            try {
                folder = new Folder(getController(), this, folderInfo, settings);
            } catch (FolderException e) {
                // Construction failure becomes unchecked, and nothing has been put into the map by
                // then.
                throw new IllegalStateException(e.getMessage(), e);
            }
            folders.put(folderInfo, folder);
        }
        for (ProblemListener listener : problemListenersOfAll) {
            folder.addProblemListener(listener);
        }
        // Subfolders with their own permissions are indexed by their local directory before
        // start(), so the index is in place once the folder runs.
        if (folderInfo.isSubFolder() && !folderInfo.inheritsPermissions()) {
            InterruptedSubFolderIndex.add(folderInfo, folder.getLocalBase());
        }
        folder.start();
        // Non-recorded folders, meaning dynamically mounted ones or any folder while dynamic
        // mounting is on, never touch the config. With saveConfig false the entry is written to
        // the in-memory config only.
        if (isRecorded(folder)) {
            writeConfigEntry(folder);
            if (saveConfig) {
                saveConfig();
            }
        }
        logFine("Mounted " + folder + " at " + folder.getPhysicalDir());
        listeners.folderCreated(new FolderRepositoryEvent(this, folder));
        return folder;
    }

    /**
     * Unmounts a folder and removes it from the config.
     *
     * @param deleteSystemSubDir
     *            true to delete the folder's index, archive and statistic too
     */
    public void removeFolder(Folder folder, boolean deleteSystemSubDir) {
        removeFolder(folder, deleteSystemSubDir, true);
    }

    /**
     * Unmounts a folder.
     *
     * @param deleteSystemSubDir
     *            true to delete the folder's index, archive and statistic too
     * @param saveConfig
     *            true to write the config right away (unless suspended)
     */
    public void removeFolder(Folder folder, boolean deleteSystemSubDir, boolean saveConfig) {
        Reject.ifNull(folder, "Folder is null");
        // Removing from the map first turns a second call for the same folder into a no-op and
        // keeps it from being found while it is torn down.
        if (folders.remove(folder.getInfo()) == null) {
            return;
        }
        // The meta folder is found by the same key getMetaFolder builds and is shut down before
        // its content folder.
        Folder meta = metaFolders.remove(new FolderInfo(folder.getName(),
            FolderInfo.META_FOLDER_ID_PREFIX + folder.getId()));
        if (meta != null) {
            meta.shutdown();
        }
        folder.shutdown();
        for (ProblemListener listener : problemListenersOfAll) {
            folder.removeProblemListener(listener);
        }
        // The entry is removed even for folders that were never recorded, which is harmless
        // because removing absent keys changes nothing.
        removeConfigEntry(folder.getInfo());
        if (saveConfig) {
            saveConfig();
        }
        // The system subdirectory is deleted only after shutdown(), so the folder no longer writes
        // to it. A failed delete is logged and the unmount still completes.
        if (deleteSystemSubDir) {
            try {
                if (Files.exists(folder.getSystemSubDir())) {
                    PathUtils.recursiveDelete(folder.getSystemSubDir());
                }
            } catch (IOException e) {
                logWarning(folder + ": Unable to delete " + folder.getSystemSubDir() + ". " + e);
            }
        }
        // The encrypted file system, if any, is closed last, after the folder stopped and its
        // system subdirectory is gone.
        EncryptedFileSystemUtils.close(folder.getLocalBase());
        logFine("Unmounted " + folder);
        listeners.folderRemoved(new FolderRepositoryEvent(this, folder));
    }

    /**
     * Unmounts a subfolder whose directory is gone from its top folder and
     * tells the listeners it is no shared subfolder anymore.
     */
    void unshareSubFolder(Folder subFolder) {
        // The being-unshared flag is set for the whole removal and cleared in finally, even when
        // removal throws.
        subFolder.setBeingUnshared(true);
        try {
            // Dropped from the index first, because removeFolder does not touch the interrupted
            // subfolder index.
            InterruptedSubFolderIndex.remove(subFolder.getInfo());
            removeFolder(subFolder, true, true);
            logInfo(subFolder + ": Unshared, its directory was removed");
            listeners.subFolderUnshared(new FolderRepositoryEvent(this, subFolder));
        } finally {
            subFolder.setBeingUnshared(false);
        }
    }

    /**
     * Renames a folder. The directory of a top folder keeps its name; the
     * directory of a subfolder is renamed with it.
     *
     * @return the renamed info.
     */
    public FolderInfo renameFolder(FolderInfo folderInfo, String newName) {
        Reject.ifNull(folderInfo, "Folder info is null");
        Reject.ifBlank(newName, "Name is blank");
        Folder folder = getFolder(folderInfo);
        if (folder == null) {
            return FolderInfoFactory.rename(folderInfo, newName);
        }
        // For a subfolder a rename is a move into the same parent under the new name, so its
        // directory and nested subfolders follow. If the move fails, the unchanged info is
        // returned.
        if (folder.isSubFolder()) {
            String parent = folder.getInfo().getTopPath();
            Folder moved = moveSubFolder(folder, parent, newName);
            return moved != null ? moved.getInfo() : folder.getInfo();
        }
        FolderInfo oldInfo = folder.getInfo();
        FolderInfo renamed = FolderInfoFactory.rename(oldInfo, newName);
        // FolderInfoFactory.rename may return the same instance, in which case nothing is rekeyed
        // or saved.
        if (renamed != oldInfo) {
            rekey(folder, oldInfo, renamed);
        }
        return renamed;
    }

    /**
     * Moves a subfolder into another directory of its top folder. The
     * subfolders inside it move along.
     *
     * @return the moved folder, null if the move failed.
     */
    Folder moveSubFolder(Folder subFolder, String newParentPath) {
        return moveSubFolder(subFolder, newParentPath, subFolder.getName());
    }

    private Folder moveSubFolder(Folder subFolder, String newParentPath, String newName) {
        FolderInfo info = subFolder.getInfo();
        FolderInfo top = info.getTopFolder();
        Folder topFolder = getFolder(top);
        if (topFolder == null) {
            logWarning(subFolder + ": Unable to move, top folder " + top + " not mounted");
            return null;
        }
        String oldLocation = info.locationPath();
        // Example: old location "docs/a", parent "/archive/" and name "a" give "archive/a" after
        // the slashes are trimmed and the parts joined.
        String newLocation = join(trimSlashes(newParentPath), newName);
        if (newLocation.equals(oldLocation)) {
            return subFolder;
        }
        // Refuses a move below itself: "docs/a/x" starts with "docs/a/" and is rejected, while
        // "docs/ab" is allowed.
        if (newLocation.startsWith(oldLocation + "/")) {
            logWarning(subFolder + ": Unable to move into itself: " + newLocation);
            return null;
        }
        Path source = topFolder.getLocalBase().resolve(oldLocation);
        Path target = topFolder.getLocalBase().resolve(newLocation);
        // An existing target is refused up front, so no data is merged or overwritten.
        if (Files.exists(target)) {
            logWarning(subFolder + ": Unable to move to " + newLocation + ", already existing");
            return null;
        }
        // The subfolders below move along; they are mounted again at the new place.
        List<Folder> moving = new ArrayList<>(getSubFolders(subFolder).values());
        // The moved subfolder comes first, followed by its subfolders outer to inner. Shutdown and
        // remounting therefore run parent before child, and the config stays unsaved until the
        // finally block.
        moving.add(0, subFolder);
        setSuspendConfigSave(true);
        try {
            for (Folder f : moving) {
                f.shutdown();
                // Every moving folder is unmounted and unrecorded before the directory move, so
                // none of them works on files that are being moved.
                folders.remove(f.getInfo());
                removeConfigEntry(f.getInfo());
            }
            try {
                Files.createDirectories(target.getParent());
                Files.move(source, target);
            } catch (IOException e) {
                logWarning(subFolder + ": Unable to move " + source + " to " + target + ". " + e);
                // When the move fails, the old Folder objects are put back, restarted and
                // re-recorded at their old location. The method then returns null.
                for (Folder f : moving) {
                    folders.put(f.getInfo(), f);
                    f.start();
                    if (isRecorded(f)) {
                        writeConfigEntry(f);
                    }
                }
                return null;
            }
            // The top folder rescans the old location, so it sees the directory as gone.
            topFolder.scanChangedFile(FileInfoFactory.lookupDirectory(top, oldLocation));
            Folder movedSubFolder = null;
            for (Folder old : moving) {
                FolderInfo oldInfo = old.getInfo();
                String location = oldInfo.locationPath();
                // Each folder keeps its offset below the moved subfolder: with old "docs/a", new
                // "archive/a" and a child at "docs/a/b", the child gets "archive/a" + "/b" =
                // "archive/a/b".
                String relocatedPath = newLocation + location.substring(oldLocation.length());
                FolderInfo newInfo = FolderInfoFactory.relocate(oldInfo, relocatedPath);
                // mountMoved returns null when a folder cannot be mounted at its new place. If
                // that happens to the moved subfolder itself, the method returns null although the
                // directory was moved.
                Folder moved = mountMoved(old, newInfo, topFolder.getLocalBase()
                    .resolve(relocatedPath));
                if (old == subFolder) {
                    movedSubFolder = moved;
                }
            }
            // The top folder then scans the new directory, so the moved files show up at the new
            // location.
            topFolder.scanDirectory(FileInfoFactory.lookupDirectory(top, newLocation), target);
            return movedSubFolder;
        } finally {
            setSuspendConfigSave(false);
        }
    }

    /**
     * Builds a new Folder from the old one's sync profile, archive versions and dynamic flag, then
     * registers it as createFolder does. Its saveConfig call is held back while a caller has the
     * config save suspended.
     */
    private Folder mountMoved(Folder old, FolderInfo newInfo, Path newDir) {
        Folder moved;
        try {
            moved = new Folder(getController(), this, newInfo, new FolderSettings(newDir,
                old.getSyncProfile(), null, old.getArchiveVersions(), old.isMountedDynamically(),
                null, 0));
        } catch (FolderException e) {
            logWarning(old + ": Unable to mount at " + newDir + ". " + e);
            return null;
        }
        folders.put(newInfo, moved);
        for (ProblemListener listener : problemListenersOfAll) {
            moved.addProblemListener(listener);
        }
        if (newInfo.isSubFolder() && !newInfo.inheritsPermissions()) {
            InterruptedSubFolderIndex.add(newInfo, moved.getLocalBase());
        }
        moved.start();
        if (isRecorded(moved)) {
            writeConfigEntry(moved);
            saveConfig();
        }
        // Listeners receive both the new and the old Folder, so they can move state from one to
        // the other.
        listeners.folderMoved(new FolderRepositoryEvent(this, moved, old));
        return moved;
    }

    /**
     * Moves the data of a folder to a new directory and mounts it there. A
     * clear text root of a data vault as target moves the files into the
     * vault.
     *
     * @throws IllegalStateException
     *             if the data cannot be moved
     */
    public void moveLocalFolder(Folder folder, Path newLocalBase) {
        Reject.ifNull(folder, "Folder is null");
        Reject.ifNull(newLocalBase, "New local base is null");
        Path oldBase = folder.getLocalBase();
        Path oldPhysical = folder.getPhysicalDir();
        // The folder stops before its data is touched. On an IOException it stays stopped and the
        // exception is rethrown as an IllegalStateException.
        folder.shutdown();
        try {
            if (EncryptedFileSystemUtils.isCryptoInstance(newLocalBase)
                || EncryptedFileSystemUtils.isCryptoInstance(oldBase))
            {
                // Into, out of or between vaults: the files are copied over.
                Path target = newLocalBase;
                // A plain path ending in the encryption suffix is opened as a data vault, so the
                // copy writes into the vault instead of into clear text files.
                if (!EncryptedFileSystemUtils.isCryptoInstance(target)
                    && EncryptedFileSystemUtils.endsWithEncryptionSuffix(target))
                {
                    target = EncryptedFileSystemUtils.getEncryptedFileSystem(getController(),
                        target);
                }
                PathUtils.recursiveCopy(oldBase, target);
                // When leaving a plain directory, its physical system subdirectory is copied
                // separately to the physical storage of the target, so upload forms and snapshots
                // are kept.
                if (!EncryptedFileSystemUtils.isCryptoInstance(oldBase)
                    && Files.isDirectory(folder.getSystemSubDir()))
                {
                    // Upload forms and snapshots stay in the physical system subdirectory.
                    PathUtils.recursiveCopy(folder.getSystemSubDir(),
                        EncryptedFileSystemUtils.getPhysicalStorageLocation(target)
                            .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR));
                }
                EncryptedFileSystemUtils.close(oldBase);
                // The old data is deleted only after the copy succeeded, because any IOException
                // from the copy jumps past this line.
                PathUtils.recursiveDelete(oldPhysical);
                newLocalBase = target;
            } else {
                if (newLocalBase.getParent() != null) {
                    Files.createDirectories(newLocalBase.getParent());
                }
                // An empty existing target is deleted first, because Files.move fails when its
                // target exists.
                if (Files.isDirectory(newLocalBase) && PathUtils.isEmptyDir(newLocalBase)) {
                    Files.delete(newLocalBase);
                }
                try {
                    Files.move(oldPhysical, newLocalBase);
                } catch (IOException e) {
                    // A plain rename can fail, for example when a non-empty directory cannot be
                    // renamed to another file store. The data is then moved entry by entry.
                    PathUtils.recursiveMoveVisitor(oldPhysical, newLocalBase);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(folder + ": Unable to move " + oldPhysical + " to "
                + newLocalBase + ". " + e, e);
        }
        // The folder is remounted under the same info at the new base. mountMoved rewrites the
        // config entry with the new physical directory when the folder is recorded.
        folders.remove(folder.getInfo());
        Folder moved = mountMoved(folder, folder.getInfo(), newLocalBase);
        if (moved == null) {
            throw new IllegalStateException(folder + ": Unable to mount at " + newLocalBase);
        }
        logInfo(folder + ": Moved from " + oldPhysical + " to " + moved.getPhysicalDir());
    }

    // Interrupted subfolders *************************************************

    /**
     * Records hosted subfolders with their own permissions, with their local
     * directory, before they are mounted.
     */
    public void seedInterruptedSubFolders(Map<FolderInfo, Path> subFolders) {
        if (subFolders == null) {
            return;
        }
        for (Map.Entry<FolderInfo, Path> entry : subFolders.entrySet()) {
            // Top folders are skipped, because only subfolders with their own permissions belong
            // in the index.
            if (entry.getKey().isSubFolder()) {
                InterruptedSubFolderIndex.add(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Drops a subfolder from the index of interrupted subfolders. */
    public void forgetInterruptedSubFolder(FolderInfo folderInfo) {
        InterruptedSubFolderIndex.remove(folderInfo);
    }

    // Listeners **************************************************************

    public void addFolderRepositoryListener(FolderRepositoryListener listener) {
        ListenerSupportFactory.addListener(listeners, listener);
    }

    public void removeFolderRepositoryListener(FolderRepositoryListener listener) {
        ListenerSupportFactory.removeListener(listeners, listener);
    }

    /** Adds the listener to every folder, also to those mounted later. */
    public void addProblemListenerToAllFolders(ProblemListener listener) {
        Reject.ifNull(listener, "Listener is null");
        problemListenersOfAll.add(listener);
        // Meta folders are not included, here or in the removal below.
        for (Folder folder : folders.values()) {
            folder.addProblemListener(listener);
        }
    }

    public void removeProblemListenerFromAllFolders(ProblemListener listener) {
        problemListenersOfAll.remove(listener);
        for (Folder folder : folders.values()) {
            folder.removeProblemListener(listener);
        }
    }

    /** @return the scanner, which aborts running scans. */
    public FolderScanner getFolderScanner() {
        return folderScanner;
    }

    /** @return the view of the file locks of all folders. */
    public Locking getLocking() {
        return locking;
    }

    // Base directory and config **********************************************

    /** @return the base directory of new folders. */
    public Path getFoldersBasedir() {
        String configured = ConfigurationEntry.FOLDERS_BASE_DIR.getValue(getController());
        if (StringUtils.isBlank(configured)) {
            // A blank setting falls back to the "folders" directory below the misc files location,
            // made absolute.
            return Controller.getMiscFilesLocation().resolve(DEFAULT_FOLDERS_DIR)
                .toAbsolutePath();
        }
        return Paths.get(configured.trim()).toAbsolutePath();
    }

    /** @return the base directory of new folders as string. */
    public String getFoldersBasedirString() {
        return getFoldersBasedir().toString();
    }

    /**
     * Sets the base directory of new folders and writes the config. Mounted
     * folders stay where they are.
     */
    public void setFoldersBasedir(String dir) {
        Reject.ifBlank(dir, "Base directory is blank");
        Path path = Paths.get(dir.trim()).toAbsolutePath();
        try {
            // The directory is created before the setting is stored, so when creation fails the
            // config keeps the old base directory.
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to create " + path + ". " + e, e);
        }
        ConfigurationEntry.FOLDERS_BASE_DIR.setValue(getController(), path.toString());
        saveConfig();
        logInfo("Base directory of new folders set to " + path);
    }

    /**
     * Suspends writing the config while folders are mounted in bulk. Calls
     * nest; the config is written when the last suspension ends and a write
     * was held back.
     */
    public void setSuspendConfigSave(boolean suspend) {
        if (suspend) {
            configSaveSuspensions.incrementAndGet();
            return;
        }
        // Decrements without going below zero, so an unmatched resume is harmless. The held-back
        // save runs only when the last suspension ends and a save was actually asked for: two
        // suspends followed by one resume still hold it back.
        int left = configSaveSuspensions.updateAndGet(n -> Math.max(0, n - 1));
        if (left == 0 && configSavePending.getAndSet(false)) {
            // Calls the controller directly, because this class's saveConfig would just check the
            // counter again.
            getController().saveConfig();
        }
    }

    /** A folder's info changed (e.g. inheritance): update its entry. */
    void folderInfoChanged(Folder folder, FolderInfo oldInfo) {
        rekey(folder, oldInfo, folder.getInfo());
    }

    /** A folder's settings changed: update its entry. */
    void folderSettingsChanged(Folder folder) {
        // A folder that was already unmounted does not get its entry written back.
        if (folders.containsKey(folder.getInfo()) && isRecorded(folder)) {
            writeConfigEntry(folder);
            saveConfig();
        }
    }

    private void rekey(Folder folder, FolderInfo oldInfo, FolderInfo newInfo) {
        folder.setInfo(newInfo);
        // Same id: the map key stays equal, its instance is replaced.
        folders.remove(oldInfo);
        folders.put(newInfo, folder);
        if (isRecorded(folder)) {
            writeConfigEntry(folder);
            saveConfig();
        }
    }

    /**
     * @return true if the folder is recorded in the config: with dynamic
     *         mounting the database says which folders exist, and a folder
     *         mounted on demand is never recorded.
     */
    private boolean isRecorded(Folder folder) {
        // Both conditions must hold: the folder is not mounted dynamically and dynamic mounting is
        // off globally.
        return !folder.isMountedDynamically() && !ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController());
    }

    private void saveConfig() {
        // While suspended the save is only flagged; setSuspendConfigSave performs it when the last
        // suspension ends.
        if (configSaveSuspensions.get() > 0) {
            configSavePending.set(true);
            return;
        }
        getController().saveConfig();
    }

    private void writeConfigEntry(Folder folder) {
        FolderInfo info = folder.getInfo();
        // Meta folders never get config entries.
        if (info.isMetaFolder()) {
            return;
        }
        Properties config = getController().getConfig();
        String prefix = CONFIG_PREFIX + info.getId() + '.';
        // A null name is stored as an empty string, because Properties rejects null values.
        // mountFromConfig then falls back to the id as name.
        config.setProperty(prefix + FIELD_NAME, info.getName() != null ? info.getName() : "");
        config.setProperty(prefix + FIELD_DIR, folder.getPhysicalDir().toString());
        config.setProperty(prefix + FIELD_SYNC_PROFILE, folder.getSyncProfile().getFieldList());
        config.setProperty(prefix + FIELD_VERSIONS, String.valueOf(folder.getArchiveVersions()));
        if (info.isSubFolder()) {
            config.setProperty(prefix + FIELD_TOP, info.getTopFolder().getId());
            config.setProperty(prefix + FIELD_LOCATION, info.locationPath());
            config.setProperty(prefix + FIELD_INHERITS, String.valueOf(info
                .inheritsPermissions()));
        } else {
            config.remove(prefix + FIELD_TOP);
            config.remove(prefix + FIELD_LOCATION);
            config.remove(prefix + FIELD_INHERITS);
        }
    }

    private void removeConfigEntry(FolderInfo info) {
        Properties config = getController().getConfig();
        String prefix = CONFIG_PREFIX + info.getId() + '.';
        // All seven fields are removed, whichever of them exist.
        for (String field : List.of(FIELD_NAME, FIELD_DIR, FIELD_SYNC_PROFILE, FIELD_VERSIONS,
            FIELD_TOP, FIELD_LOCATION, FIELD_INHERITS))
        {
            config.remove(prefix + field);
        }
    }

    /** @return the recorded folders: id -> field -> value. */
    private Map<String, Map<String, String>> readConfigEntries() {
        Map<String, Map<String, String>> entries = new LinkedHashMap<>();
        Properties config = getController().getConfig();
        for (String key : config.stringPropertyNames()) {
            if (!key.startsWith(CONFIG_PREFIX)) {
                continue;
            }
            // Example: "f.abc.dir" gives id "abc" and field "dir", and "f.a.b.name" gives id
            // "a.b". Keys such as "f.dir" or "f..x" have no id before the last dot and are
            // skipped.
            int dot = key.lastIndexOf('.');
            if (dot <= CONFIG_PREFIX.length()) {
                continue;
            }
            String id = key.substring(CONFIG_PREFIX.length(), dot);
            String field = key.substring(dot + 1);
            entries.computeIfAbsent(id, k -> new LinkedHashMap<>()).put(field,
                config.getProperty(key));
        }
        // An entry without a directory cannot be mounted and is dropped.
        entries.values().removeIf(fields -> StringUtils.isBlank(fields.get(FIELD_DIR)));
        return entries;
    }

    private static int depthOf(Map<String, String> fields) {
        String location = fields.get(FIELD_LOCATION);
        // Top folders have depth 0. A subfolder's depth is 1 plus its number of path parts: "a"
        // gives 2 and "a/b" gives 3, so parents always sort before their children.
        if (StringUtils.isBlank(fields.get(FIELD_TOP)) || location == null) {
            return 0;
        }
        return 1 + location.split("/").length;
    }

    private void mountFromConfig(String id, Map<String, String> fields) {
        try {
            FolderInfo info;
            String topId = fields.get(FIELD_TOP);
            if (StringUtils.isNotBlank(topId)) {
                // Relies on start()'s depth order, so the top folder is already mounted when its
                // subfolders come up.
                Folder top = getFolder(topId);
                if (top == null) {
                    logWarning("Not mounting subfolder " + id + ": top folder " + topId
                        + " not mounted");
                    return;
                }
                info = FolderInfoFactory.newSubFolder(top.getInfo(), id,
                    fields.get(FIELD_LOCATION), Boolean.parseBoolean(fields.get(FIELD_INHERITS)));
            } else {
                String name = fields.get(FIELD_NAME);
                FolderInfo known = FolderInfoFactory.lookupInstance(id);
                // A folder info already known to the factory is reused. Otherwise a new top folder
                // is built, named after the stored name or, when that is blank, after the id.
                info = !known.isLookupInstance() ? known
                    : FolderInfoFactory.newTopFolder(id, StringUtils.isNotBlank(name) ? name : id);
            }
            SyncProfile syncProfile = null;
            if (StringUtils.isNotBlank(fields.get(FIELD_SYNC_PROFILE))) {
                syncProfile = SyncProfile.getSyncProfileByFieldList(fields.get(
                    FIELD_SYNC_PROFILE));
            }
            // A missing version count means 0. A non-numeric one throws NumberFormatException,
            // which the catch below logs before skipping this folder.
            int versions = Integer.parseInt(fields.getOrDefault(FIELD_VERSIONS, "0").trim());
            createFolder(info, new FolderSettings(Paths.get(fields.get(FIELD_DIR)), syncProfile,
                versions), false);
        } catch (RuntimeException e) {
            logWarning("Unable to mount recorded folder " + id + ". " + e);
        }
    }

    // Maintenance ************************************************************

    /** Runs the scans the folders asked for and, once a day, the cleanup. */
    private void maintain() {
        // The cleanup timestamp is reset before the folders run, so a slow tick does not start a
        // second cleanup.
        boolean cleanup = System.currentTimeMillis() - lastCleanup >= CLEANUP_PERIOD_MILLIS;
        if (cleanup) {
            lastCleanup = System.currentTimeMillis();
            listeners.cleanupStarted(new FolderRepositoryEvent(this));
        }
        try {
            for (Folder folder : getFolders(true)) {
                try {
                    // A failing folder is logged and the loop continues with the next one.
                    folder.maintain();
                } catch (RuntimeException e) {
                    logWarning(folder + ": Maintenance failed. " + e, e);
                }
            }
        } finally {
            // cleanupFinished always follows cleanupStarted, even when the loop throws.
            if (cleanup) {
                listeners.cleanupFinished(new FolderRepositoryEvent(this));
            }
        }
    }

    // Helpers ****************************************************************

    private static Path normalize(Path path) {
        return path.toAbsolutePath().normalize();
    }

    private static String trimSlashes(String path) {
        // Backslashes become slashes and leading and trailing slashes are removed: "\\a\\b\\"
        // gives "a/b". Null gives "".
        String p = path == null ? "" : path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static String join(String parent, String name) {
        String p = trimSlashes(parent);
        String n = trimSlashes(name);
        // Empty parts are dropped: join("", "x") gives "x", join("a/", "") gives "a", and
        // join("a", "b") gives "a/b".
        if (p.isEmpty()) {
            return n;
        }
        return n.isEmpty() ? p : p + '/' + n;
    }

    @Override
    public String toString() {
        return "FolderRepository (" + folders.size() + " folders)";
    }
}
