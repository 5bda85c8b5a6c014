package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.disk.dao.FileInfoDAO;
import de.prinonor.powerfolder.disk.problem.FileConflictProblem;
import de.prinonor.powerfolder.disk.problem.Problem;
import de.prinonor.powerfolder.disk.problem.ProblemListener;
import de.prinonor.powerfolder.event.FolderEvent;
import de.prinonor.powerfolder.event.FolderListener;
import de.prinonor.powerfolder.event.FolderMembershipListener;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.search.LuceneIndexManager;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A folder of files under a local base directory, mounted on this server.
 * <p>
 * The folder keeps an index of its files ({@link FileInfo}, one entry per
 * path in its last known version), in memory and in the file
 * {@value #INDEX_FILE} of its data directory. The index follows the disk
 * through scans: a changed file gets the next version, a file gone from disk
 * becomes a deleted version. Files removed or overwritten through the folder
 * keep their old version in the {@link FileArchiver}.
 * <p>
 * The data directory (index, archive, statistic) is the system subdirectory
 * ({@link Constants#POWERFOLDER_SYSTEM_SUBDIR}) of the local base. For an
 * encrypted folder (data vault) the local base is the clear text root of the
 * vault and {@link #getPhysicalDir()} the vault directory.
 * <p>
 * A subfolder is a folder whose base directory lies inside the directory of
 * its top folder; it keeps an index of its own.
 */
public class Folder extends PFComponent {

    /** Name of the index file in the data directory. */
    static final String INDEX_FILE = "Files.idx";
    private static final String ARCHIVE_DIR = "archive";
    private static final long INDEX_SAVE_DELAY_MILLIS = 1000;

    private final FolderRepository repository;
    private volatile FolderInfo currentInfo;
    private final Path localBase;
    private final Path physicalDir;
    private final Path systemSubDir;
    private final Path dataDir;
    private final boolean mountedDynamically;
    private volatile SyncProfile syncProfile;
    private final int archiveCleanupDays;

    private final FileArchiver archiver;
    private final FolderStatistic statistic;
    private final DiskItemFilter diskItemFilter = new DiskItemFilter();
    private final LuceneIndexManager searchIndexManager;

    /** The index: relative name -> last known version. */
    private final Map<String, FileInfo> files = new ConcurrentHashMap<>();
    /** Guards changes of the index and the disk done through the folder. */
    private final Object scanLock = new Object();
    private final AtomicBoolean scanning = new AtomicBoolean();
    private volatile boolean scanAborted;
    private volatile boolean scanRecommended;
    private volatile boolean beingUnshared;
    private ScheduledFuture<?> indexSave;

    private final Map<String, Lock> locks = new ConcurrentHashMap<>();
    private final List<Problem> problems = new CopyOnWriteArrayList<>();
    private final Set<Member> members = new CopyOnWriteArraySet<>();

    private final FolderListener folderListeners = ListenerSupportFactory
        .createListenerSupport(FolderListener.class);
    private final FolderMembershipListener membershipListeners = ListenerSupportFactory
        .createListenerSupport(FolderMembershipListener.class);
    private final ProblemListener problemListeners = ListenerSupportFactory
        .createListenerSupport(ProblemListener.class);

    /**
     * Mounts a folder. Only the {@link FolderRepository} creates folders.
     *
     * @throws FolderException
     *             if the base directory cannot be created or opened
     */
    Folder(Controller controller, FolderRepository repository, FolderInfo folderInfo,
        FolderSettings settings) throws FolderException
    {
        super(controller);
        Reject.ifNull(folderInfo, "Folder info is null");
        Reject.ifNull(settings, "Settings are null");
        this.repository = repository;
        this.currentInfo = folderInfo;
        this.mountedDynamically = settings.isMountedDynamically();
        this.syncProfile = settings.getSyncProfile() != null ? settings.getSyncProfile()
            : SyncProfile.getDefault(controller);
        this.archiveCleanupDays = settings.getArchiveCleanupDays() > 0
            ? settings.getArchiveCleanupDays()
            : ConfigurationEntry.DEFAULT_ARCHIVE_CLEANUP_DAYS.getValueInt(controller);

        Path base = settings.getLocalBaseDir();
        try {
            if (EncryptedFileSystemUtils.isCryptoInstance(base)) {
                this.physicalDir = EncryptedFileSystemUtils.getPhysicalStorageLocation(base);
                this.localBase = base;
            } else if (EncryptedFileSystemUtils.endsWithEncryptionSuffix(base)
                && EncryptedFileSystemUtils.isEncryptionActivated(controller))
            {
                this.physicalDir = base.toAbsolutePath();
                this.localBase = EncryptedFileSystemUtils.getEncryptedFileSystem(controller,
                    physicalDir);
            } else {
                Files.createDirectories(base);
                this.physicalDir = base.toAbsolutePath();
                this.localBase = physicalDir;
            }
            this.systemSubDir = physicalDir.equals(localBase)
                ? settings.getSystemSubDir().toAbsolutePath()
                : physicalDir.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
            this.dataDir = physicalDir.equals(localBase) ? systemSubDir
                : localBase.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
            Files.createDirectories(systemSubDir);
            Files.createDirectories(dataDir);
        } catch (IOException e) {
            throw new FolderException(folderInfo, "Unable to use directory " + base + ". " + e);
        }

        if (StringUtils.isNotBlank(settings.getExcludes())) {
            for (String pattern : settings.getExcludes().split(",")) {
                diskItemFilter.addPattern(pattern);
            }
        }
        this.archiver = new FileArchiver(this, dataDir.resolve(ARCHIVE_DIR),
            settings.getArchiveVersions());
        this.statistic = new FolderStatistic(this, dataDir.resolve(FolderStatistic.FILE_NAME));
        this.searchIndexManager = ConfigurationEntry.SEARCH_INDEX_ENABLED
            .getValueBoolean(controller) ? new LuceneIndexManager(controller, localBase) : null;
        members.add(controller.getMySelf());
        loadIndex();
    }

    // Identity ***************************************************************

    /** @return the info of the folder. */
    public FolderInfo getInfo() {
        return currentInfo;
    }

    public String getId() {
        return currentInfo.getId();
    }

    public String getName() {
        return currentInfo.getName();
    }

    public String getLocalizedName() {
        return currentInfo.getLocalizedName();
    }

    public boolean isTopFolder() {
        return currentInfo.isTopFolder();
    }

    public boolean isSubFolder() {
        return currentInfo.isSubFolder();
    }

    /**
     * @return the mounted top folder of this subfolder, this folder for a top
     *         folder, null if the top folder is not mounted.
     */
    public Folder getTopFolder() {
        FolderInfo top = currentInfo.getTopFolder();
        return top == null ? this : repository.getFolder(top);
    }

    /**
     * Switches the permission inheritance of this subfolder. A subfolder with
     * its own permissions is a barrier in its top folder, see
     * {@link InterruptedSubFolderIndex}.
     */
    public void setInheritsPermissions(boolean inherits) {
        Reject.ifFalse(isSubFolder(), this + " is no subfolder");
        FolderInfo oldInfo = currentInfo;
        currentInfo = FolderInfoFactory.changeInheritance(oldInfo, inherits);
        if (inherits) {
            InterruptedSubFolderIndex.remove(currentInfo);
        } else {
            InterruptedSubFolderIndex.add(currentInfo, localBase);
        }
        repository.folderInfoChanged(this, oldInfo);
    }

    /** Replaces the info of this folder, e.g. after a rename or move. */
    void setInfo(FolderInfo newInfo) {
        this.currentInfo = newInfo;
    }

    // Directories ************************************************************

    /**
     * @return the directory of the folder's files; for a data vault the clear
     *         text root of the vault.
     */
    public Path getLocalBase() {
        return localBase;
    }

    /** @return the directory on disk that holds the folder's data. */
    public Path getPhysicalDir() {
        return physicalDir;
    }

    /**
     * @return the system subdirectory of the folder: upload forms, permission
     *         snapshots and temporary files live there.
     */
    public Path getSystemSubDir() {
        return systemSubDir;
    }

    /** @return true if the folder is mounted on demand and not recorded in the config. */
    boolean isMountedDynamically() {
        return mountedDynamically;
    }

    /** @return the number of old versions kept per file. */
    int getArchiveVersions() {
        return archiver.getVersionsPerFile();
    }

    // Settings ***************************************************************

    public SyncProfile getSyncProfile() {
        return syncProfile;
    }

    public void setSyncProfile(SyncProfile syncProfile) {
        Reject.ifNull(syncProfile, "Sync profile is null");
        if (syncProfile.equals(this.syncProfile)) {
            return;
        }
        this.syncProfile = syncProfile;
        repository.folderSettingsChanged(this);
        folderListeners.syncProfileChanged(new FolderEvent(this));
    }

    /** Sets how many old versions are kept per file, 0 for none, -1 for all. */
    public void setArchiveVersions(int versions) {
        if (versions == archiver.getVersionsPerFile()) {
            return;
        }
        archiver.setVersionsPerFile(versions);
        repository.folderSettingsChanged(this);
        folderListeners.archiveSettingsChanged(new FolderEvent(this));
        statistic.scheduleCalculate();
    }

    /** @return the archive of old file versions. */
    public FileArchiver getFileArchiver() {
        return archiver;
    }

    /** @return the sizes and file counts of the folder. */
    public FolderStatistic getStatistic() {
        return statistic;
    }

    /** @return the filter of the files left out of the index. */
    public DiskItemFilter getDiskItemFilter() {
        return diskItemFilter;
    }

    /**
     * Leaves out the files that editors and operating systems leave behind
     * (temporary files, thumbnails, desktop settings).
     */
    public void addDefaultExcludes() {
        diskItemFilter.addPatterns(DiskItemFilter.DEFAULT_EXCLUDES);
    }

    /** @return the search index of the folder, null if the search index is off. */
    public LuceneIndexManager getSearchIndexManager() {
        return searchIndexManager;
    }

    /** @return true while the search index of the folder is being rebuilt. */
    public boolean isIndexRebuilding() {
        return searchIndexManager != null && searchIndexManager.isRebuilding();
    }

    /** @return true while this subfolder is turned back into a plain directory. */
    public boolean isBeingUnshared() {
        return beingUnshared;
    }

    void setBeingUnshared(boolean beingUnshared) {
        this.beingUnshared = beingUnshared;
    }

    // Members ****************************************************************

    /** @return the nodes that are members of this folder, this node included. */
    public Collection<Member> getMembersAsCollection() {
        return Collections.unmodifiableSet(members);
    }

    /** @return the connected members, this node not counted. */
    public Member[] getConnectedMembers() {
        List<Member> connected = new ArrayList<>();
        for (Member member : members) {
            if (!member.isMySelf() && member.isConnected()) {
                connected.add(member);
            }
        }
        return connected.toArray(new Member[0]);
    }

    /** @return the number of connected members, this node not counted. */
    public int getConnectedMembersCount() {
        return getConnectedMembers().length;
    }

    /**
     * @return the files of the folder as the member has them: the index for
     *         this node; other members hold no view here.
     */
    public Collection<FileInfo> getFilesAsCollection(Member member) {
        if (member == null || !member.isMySelf()) {
            return Collections.emptyList();
        }
        return getKnownFiles();
    }

    /**
     * @param includeDeleted
     *            true to count deleted versions too
     * @return the newer versions other members have of the folder's files,
     *         which this node would download. Files are only received through
     *         the server's own upload paths, so there are none.
     */
    public Collection<FileInfo> getIncomingFiles(boolean includeDeleted) {
        return Collections.emptyList();
    }

    // Listeners **************************************************************

    public void addFolderListener(FolderListener listener) {
        ListenerSupportFactory.addListener(folderListeners, listener);
    }

    public void removeFolderListener(FolderListener listener) {
        ListenerSupportFactory.removeListener(folderListeners, listener);
    }

    public void addMembershipListener(FolderMembershipListener listener) {
        ListenerSupportFactory.addListener(membershipListeners, listener);
    }

    public void removeMembershipListener(FolderMembershipListener listener) {
        ListenerSupportFactory.removeListener(membershipListeners, listener);
    }

    public void addProblemListener(ProblemListener listener) {
        ListenerSupportFactory.addListener(problemListeners, listener);
    }

    public void removeProblemListener(ProblemListener listener) {
        ListenerSupportFactory.removeListener(problemListeners, listener);
    }

    void fireArchivePurged() {
        statistic.scheduleCalculate();
        folderListeners.archivePurged(new FolderEvent(this));
    }

    void fireStatisticsCalculated() {
        folderListeners.statisticsCalculated(new FolderEvent(this));
    }

    // Problems ***************************************************************

    private void addProblem(Problem problem) {
        Reject.ifNull(problem, "Problem is null");
        problems.add(problem);
        problemListeners.problemAdded(problem);
    }

    public void removeProblem(Problem problem) {
        if (problems.remove(problem)) {
            problemListeners.problemRemoved(problem);
        }
    }

    // Locks ******************************************************************

    /** @return the lock on the file, null if it is not locked. */
    public Lock getLock(FileInfo fileInfo) {
        return fileInfo != null ? locks.get(fileInfo.getRelativeName()) : null;
    }

    /** Locks the file for the device and account. Replaces an existing lock. */
    public void lock(FileInfo fileInfo, MemberInfo by, AccountInfo account) {
        Reject.ifNull(fileInfo, "File info is null");
        locks.put(fileInfo.getRelativeName(), new Lock(fileInfo, by, account));
    }

    /** @return true if a lock was removed. */
    public boolean unlock(FileInfo fileInfo) {
        return fileInfo != null && locks.remove(fileInfo.getRelativeName()) != null;
    }

    // Invitations ************************************************************

    /** @return a new invitation to this folder with the given permission, sent from this node. */
    public Invitation createInvitation(FolderPermission permission) {
        Reject.ifNull(permission, "Permission is null");
        Invitation invitation = new Invitation(permission);
        invitation.setSenderDevice(getController().getMySelf().getInfo());
        return invitation;
    }

    // The file index *********************************************************

    /** @return the index of the folder as DAO. */
    public FileInfoDAO getDAO() {
        return new IndexDAO();
    }

    /**
     * @param fileInfo
     *            the file to look up (only the relative name counts)
     * @return the indexed version of the file, null if unknown.
     */
    public FileInfo getFile(FileInfo fileInfo) {
        return fileInfo != null ? files.get(fileInfo.getRelativeName()) : null;
    }

    /** @return the indexed version of the file at the relative name, null if unknown. */
    public FileInfo getFileInfo(String relativeName) {
        return getFile(FileInfoFactory.lookupInstance(currentInfo, relativeName));
    }

    /** @return the indexed version of the file on disk, null if unknown. */
    public FileInfo getFileInfo(Path diskFile) {
        return getFile(FileInfoFactory.lookupInstance(this, diskFile));
    }

    /** @return the indexed base directory, a lookup instance before the first scan. */
    public DirectoryInfo getBaseDirectoryInfo() {
        FileInfo base = files.get("");
        if (base instanceof DirectoryInfo) {
            return (DirectoryInfo) base;
        }
        return FileInfoFactory.lookupDirectory(currentInfo, "");
    }

    /** @return the file on disk, the local base for the base directory. */
    public Path getDiskFile(FileInfo fileInfo) {
        Reject.ifNull(fileInfo, "File info is null");
        String relativeName = fileInfo.getRelativeName();
        return relativeName.isEmpty() ? localBase : localBase.resolve(relativeName);
    }

    /** @return the indexed files (not directories), deleted ones included. */
    public Collection<FileInfo> getKnownFiles() {
        List<FileInfo> known = new ArrayList<>();
        for (FileInfo fileInfo : files.values()) {
            if (!fileInfo.isDiretory()) {
                known.add(fileInfo);
            }
        }
        return known;
    }

    /** @return the indexed directories, deleted ones included. */
    public Collection<DirectoryInfo> getKnownDirectories() {
        List<DirectoryInfo> known = new ArrayList<>();
        for (FileInfo fileInfo : files.values()) {
            if (fileInfo instanceof DirectoryInfo) {
                known.add((DirectoryInfo) fileInfo);
            }
        }
        return known;
    }

    // Scanning ***************************************************************

    /** @return true while a scan of all local files runs. */
    public boolean isScanning() {
        return scanning.get();
    }

    /** Stops a running scan of all local files; the next maintenance scans again. */
    void abortScan() {
        if (scanning.get()) {
            scanAborted = true;
            scanRecommended = true;
        }
    }

    /** Lets the next maintenance of the repository scan all local files. */
    public void recommendScanOnNextMaintenance() {
        recommendScanOnNextMaintenance(false);
    }

    /**
     * Lets the next maintenance of the repository scan all local files.
     *
     * @param now
     *            true to scan right away, on an IO thread
     */
    public void recommendScanOnNextMaintenance(boolean now) {
        scanRecommended = true;
        if (now) {
            getController().getIOProvider().startIO(this::maintain);
        }
    }

    /** Runs a recommended scan and removes old versions. Called by the repository. */
    void maintain() {
        if (scanRecommended) {
            scanRecommended = false;
            scanLocalFiles();
        }
        if (archiveCleanupDays > 0) {
            archiver.cleanup(archiveCleanupDays);
        }
    }

    /**
     * Brings the index in line with all files on disk.
     *
     * @return true if the scan ran, false if one was running already.
     */
    public boolean scanLocalFiles() {
        if (!scanning.compareAndSet(false, true)) {
            return false;
        }
        scanAborted = false;
        try {
            boolean changed;
            synchronized (scanLock) {
                Set<String> seen = new HashSet<>();
                changed = scanTree(localBase, null, seen);
                if (scanAborted) {
                    logFine(this + ": Scan aborted");
                    return true;
                }
                // Indexed files that are gone from disk are deleted now.
                for (FileInfo known : new ArrayList<>(files.values())) {
                    if (!known.isDeleted() && !seen.contains(known.getRelativeName())) {
                        markDeleted(known, null);
                        changed = true;
                    }
                }
            }
            if (changed) {
                indexChanged();
            }
            return true;
        } finally {
            scanAborted = false;
            scanning.set(false);
        }
    }

    /**
     * Brings the index entry of the file in line with the disk: a new or
     * changed file gets a new version, a file gone from disk is marked deleted.
     *
     * @return the indexed version after the scan, null if the file is neither
     *         on disk nor indexed or is excluded.
     */
    public FileInfo scanChangedFile(FileInfo fileInfo) {
        return scanChangedFile(null, fileInfo);
    }

    /**
     * Like {@link #scanChangedFile(FileInfo)}, with the account that changed
     * the file.
     */
    public FileInfo scanChangedFile(AccountInfo account, FileInfo fileInfo) {
        Reject.ifNull(fileInfo, "File info is null");
        FileInfo result;
        boolean changed;
        synchronized (scanLock) {
            FileInfo before = files.get(fileInfo.getRelativeName());
            result = scanOne(fileInfo, getDiskFile(fileInfo), account);
            changed = result != before;
        }
        if (changed) {
            indexChanged();
        }
        return result;
    }

    /**
     * Indexes the directories above the file that are not indexed yet.
     */
    public void scanAllParentDirectories(FileInfo fileInfo) {
        if (fileInfo == null) {
            return;
        }
        boolean changed = false;
        synchronized (scanLock) {
            DirectoryInfo dir = fileInfo.getDirectory();
            while (dir != null) {
                FileInfo known = files.get(dir.getRelativeName());
                if (known == null || known.isDeleted()) {
                    FileInfo scanned = scanOne(dir, getDiskFile(dir), null);
                    changed |= scanned != known;
                }
                dir = dir.getParent();
            }
        }
        if (changed) {
            indexChanged();
        }
    }

    /**
     * Indexes a directory and everything below it.
     *
     * @param dirInfo
     *            the directory
     * @param dir
     *            the directory on disk
     * @return true if the index changed.
     */
    public boolean scanDirectory(FileInfo dirInfo, Path dir) {
        Reject.ifNull(dir, "Directory is null");
        boolean changed;
        synchronized (scanLock) {
            FileInfo before = dirInfo != null ? files.get(dirInfo.getRelativeName()) : null;
            FileInfo scanned = dirInfo != null
                ? scanOne(dirInfo, dir, dirInfo.getModifiedByAccount()) : null;
            changed = scanned != before;
            changed |= scanTree(dir, dirInfo != null ? dirInfo.getModifiedByAccount() : null,
                new HashSet<>());
        }
        if (changed) {
            indexChanged();
        }
        return changed;
    }

    /**
     * Puts a received version of a file in place: the current version moves to
     * the archive, the content of the temporary file becomes the file.
     *
     * @param newInfo
     *            the received version
     * @param tempFile
     *            its content
     * @return true if the file was put in place and indexed.
     */
    public boolean scanDownloadFile(FileInfo newInfo, Path tempFile) {
        Reject.ifNull(newInfo, "File info is null");
        Path target = getDiskFile(newInfo);
        synchronized (scanLock) {
            FileInfo current = files.get(newInfo.getRelativeName());
            try {
                if (newInfo.isDiretory()) {
                    Files.createDirectories(target);
                } else {
                    if (target.getParent() != null) {
                        Files.createDirectories(target.getParent());
                    }
                    if (current != null && !current.isDeleted() && Files.isRegularFile(target)) {
                        archiver.archive(current, target, true);
                    }
                    moveInto(tempFile, target);
                    if (newInfo.getModifiedDate() != null) {
                        Files.setLastModifiedTime(target,
                            FileTime.fromMillis(newInfo.getModifiedDate().getTime()));
                    }
                }
            } catch (IOException e) {
                logWarning("Unable to store " + newInfo.toDetailString() + " from " + tempFile
                    + ". " + e);
                return false;
            }
            FileInfo stored = FileInfoFactory.unmarshallExistingFile(currentInfo,
                newInfo.getRelativeName(), newInfo.getOID(), sizeOf(target),
                newInfo.getModifiedBy(), newInfo.getModifiedByAccount(), modifiedDateOf(target),
                newInfo.getVersion(), null, newInfo.isDiretory(), newInfo.getTags());
            files.put(stored.getRelativeName(), stored);
            detectConflict(current, stored);
        }
        scanAllParentDirectories(newInfo);
        indexChanged();
        return true;
    }

    /**
     * Removes files from disk. Their last version moves to the archive, the
     * index keeps them as deleted.
     */
    public void removeFilesLocal(FileInfo... fileInfos) {
        removeFilesLocal(null, fileInfos);
    }

    /**
     * Removes files and directories (with everything below) from disk, by the
     * given account. Their last version moves to the archive, the index keeps
     * them as deleted.
     */
    public void removeFilesLocal(AccountInfo account, FileInfo... fileInfos) {
        if (fileInfos == null || fileInfos.length == 0) {
            return;
        }
        synchronized (scanLock) {
            for (FileInfo fileInfo : fileInfos) {
                removeLocal(account, fileInfo);
            }
        }
        indexChanged();
    }

    private void removeLocal(AccountInfo account, FileInfo fileInfo) {
        Path diskFile = getDiskFile(fileInfo);
        if (fileInfo.getRelativeName().isEmpty()) {
            logWarning("Not removing the base directory of " + this);
            return;
        }
        FileInfo known = files.get(fileInfo.getRelativeName());
        if (Files.isDirectory(diskFile)) {
            unshareSubFoldersIn(fileInfo.getRelativeName());
            // Children first, so each file keeps its last version.
            String prefix = fileInfo.getRelativeName() + '/';
            List<FileInfo> below = new ArrayList<>();
            for (FileInfo child : files.values()) {
                if (child.getRelativeName().startsWith(prefix) && !child.isDeleted()) {
                    below.add(child);
                }
            }
            below.sort(Comparator.comparing(FileInfo::getRelativeName).reversed());
            for (FileInfo child : below) {
                removeLocal(account, child);
            }
            try {
                if (Files.exists(diskFile)) {
                    PathUtils.recursiveDelete(diskFile);
                }
            } catch (IOException e) {
                logWarning("Unable to delete directory " + diskFile + ". " + e);
            }
        } else if (Files.exists(diskFile)) {
            try {
                boolean archived = known != null && !known.isDeleted()
                    && archiver.archive(known, diskFile, true);
                if (!archived) {
                    Files.deleteIfExists(diskFile);
                }
            } catch (IOException e) {
                logWarning("Unable to delete " + diskFile + ". " + e);
                return;
            }
        }
        if (known != null && !known.isDeleted()) {
            markDeleted(known, account);
        }
    }

    /** The subfolders in or below the directory are gone with it. */
    private void unshareSubFoldersIn(String relativeName) {
        String location = toTopLocation(relativeName);
        for (Folder subFolder : repository.getSubFolders(this).values()) {
            String subLocation = subFolder.getInfo().locationPath();
            if (subLocation.equals(location) || subLocation.startsWith(location + '/')) {
                repository.unshareSubFolder(subFolder);
            }
        }
    }

    // Sharing of subfolders, copy and move ***********************************

    /**
     * Shares a directory of this folder as subfolder of its own.
     *
     * @return the mounted subfolder.
     */
    public Folder share(DirectoryInfo directory) {
        Reject.ifNull(directory, "Directory is null");
        FolderInfo top = isTopFolder() ? currentInfo : currentInfo.getTopFolder();
        String location = toTopLocation(directory.getRelativeName());
        Reject.ifBlank(location, "Unable to share the base directory of " + this);
        Folder existing = repository.findSubFolderAt(top, location);
        if (existing != null) {
            return existing;
        }
        FolderInfo subFolderInfo = FolderInfoFactory.newSubFolder(top, null, location, true);
        return repository.createFolder(subFolderInfo, new FolderSettings(getDiskFile(directory),
            syncProfile, archiver.getVersionsPerFile()));
    }

    /**
     * @param relativePath
     *            a directory of this folder
     * @return the mounted subfolders with their own permissions located in or
     *         below the directory.
     */
    public Collection<FolderInfo> interruptedSubFoldersIn(String relativePath) {
        FolderInfo top = isTopFolder() ? currentInfo : currentInfo.getTopFolder();
        return InterruptedSubFolderIndex.subFoldersIn(top, toTopLocation(relativePath));
    }

    /**
     * Copies a directory tree of this folder to another place in it. The
     * subfolders inside the tree are copied as new subfolders.
     *
     * @param sourceRelPath
     *            the directory to copy
     * @param targetRelPath
     *            the new directory; must not exist
     * @return the copied subfolders (old info -> new folder), null if the copy
     *         failed.
     */
    public Map<FolderInfo, Folder> copyTree(String sourceRelPath, String targetRelPath) {
        Reject.ifBlank(sourceRelPath, "Source is blank");
        Reject.ifBlank(targetRelPath, "Target is blank");
        Path source = localBase.resolve(sourceRelPath).normalize();
        Path target = localBase.resolve(targetRelPath).normalize();
        if (!source.startsWith(localBase) || !target.startsWith(localBase)
            || target.startsWith(source))
        {
            logWarning(this + ": Unable to copy " + sourceRelPath + " to " + targetRelPath);
            return null;
        }
        if (Files.notExists(source) || Files.exists(target)) {
            logWarning(this + ": Unable to copy " + sourceRelPath + " to " + targetRelPath
                + ". Source missing or target existing");
            return null;
        }
        try {
            if (Files.isDirectory(source)) {
                PathUtils.recursiveCopy(source, target);
                deleteSystemSubDirs(target);
            } else {
                if (target.getParent() != null) {
                    Files.createDirectories(target.getParent());
                }
                Files.copy(source, target);
            }
        } catch (IOException e) {
            logWarning(this + ": Unable to copy " + sourceRelPath + " to " + targetRelPath + ". "
                + e);
            return null;
        }
        FileInfo targetInfo = FileInfoFactory.lookupInstance(this, target);
        scanAllParentDirectories(targetInfo);
        scanDirectory(targetInfo, target);

        Map<FolderInfo, Folder> copied = new LinkedHashMap<>();
        FolderInfo top = isTopFolder() ? currentInfo : currentInfo.getTopFolder();
        String sourceLocation = toTopLocation(sourceRelPath);
        String targetLocation = toTopLocation(targetRelPath);
        List<Folder> subFolders = new ArrayList<>(repository.getSubFolders(repository
            .getFolder(top) != null ? repository.getFolder(top) : this).values());
        subFolders.sort(Comparator.comparing(f -> f.getInfo().locationPath()));
        for (Folder subFolder : subFolders) {
            FolderInfo oldInfo = subFolder.getInfo();
            String location = oldInfo.locationPath();
            if (!location.equals(sourceLocation) && !location.startsWith(sourceLocation + "/")) {
                continue;
            }
            String newLocation = targetLocation + location.substring(sourceLocation.length());
            FolderInfo newInfo = FolderInfoFactory.newSubFolder(top, null, newLocation,
                oldInfo.inheritsPermissions());
            Folder newFolder = repository.createFolder(newInfo, new FolderSettings(
                repository.localDirOf(top, newLocation), subFolder.getSyncProfile(),
                subFolder.getArchiveVersions()));
            if (newFolder != null) {
                copied.put(oldInfo, newFolder);
            }
        }
        return copied;
    }

    /**
     * Moves this subfolder into another directory of its top folder. The
     * subfolders inside it move along.
     *
     * @param newParentPath
     *            the new parent directory, relative to the top folder
     * @return the moved folder, null if the move failed.
     */
    public Folder move(String newParentPath) {
        Reject.ifFalse(isSubFolder(), this + " is no subfolder");
        return repository.moveSubFolder(this, newParentPath);
    }

    /**
     * Deletes the copied system subdirectories of subfolders below the
     * directory: their copies start with an index and archive of their own.
     */
    private static void deleteSystemSubDirs(Path dir) throws IOException {
        List<Path> systemSubDirs = new ArrayList<>();
        Files.walkFileTree(dir, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) {
                if (d.getFileName() != null
                    && d.getFileName().toString().equals(Constants.POWERFOLDER_SYSTEM_SUBDIR))
                {
                    systemSubDirs.add(d);
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }
        });
        for (Path systemSubDir : systemSubDirs) {
            PathUtils.recursiveDelete(systemSubDir);
        }
    }

    /** @return the path in the top folder of a path in this folder. */
    private String toTopLocation(String relativePath) {
        String rel = relativePath == null ? "" : relativePath.replace('\\', '/');
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        while (rel.endsWith("/")) {
            rel = rel.substring(0, rel.length() - 1);
        }
        if (isTopFolder()) {
            return rel;
        }
        String location = currentInfo.locationPath();
        return rel.isEmpty() ? location : location + '/' + rel;
    }

    // Life cycle *************************************************************

    /**
     * Called by the repository after mounting: scans the local files,
     * calculates the statistic and builds the search index.
     */
    void start() {
        scanLocalFiles();
        statistic.calculate0(false);
        if (searchIndexManager != null) {
            searchIndexManager.rebuildIndex();
        }
    }

    /** Called by the repository when unmounting: stores the index. */
    void shutdown() {
        synchronized (this) {
            if (indexSave != null) {
                indexSave.cancel(false);
                indexSave = null;
            }
        }
        statistic.cancel();
        saveIndex();
        if (searchIndexManager != null) {
            searchIndexManager.shutdown(false);
        }
    }

    // Internal ***************************************************************

    /** Walks the tree below dir and indexes what it finds. Holds scanLock. */
    private boolean scanTree(Path dir, AccountInfo account, Set<String> seen) {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        boolean[] changed = {false};
        try {
            Files.walkFileTree(dir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) {
                    if (scanAborted) {
                        return FileVisitResult.TERMINATE;
                    }
                    String relativeName = relativeNameOf(d);
                    if (!relativeName.isEmpty() && diskItemFilter.isExcluded(relativeName)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    changed[0] |= index(d, relativeName, account, seen);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    String relativeName = relativeNameOf(file);
                    if (!diskItemFilter.isExcluded(relativeName) && attrs.isRegularFile()) {
                        changed[0] |= index(file, relativeName, account, seen);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    logFine(file + ": Unable to scan. " + exc);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            logWarning(this + ": Unable to scan " + dir + ". " + e);
            // An incomplete walk must not mark the unvisited files as deleted.
            abortScan();
        }
        return changed[0];
    }

    private boolean index(Path diskFile, String relativeName, AccountInfo account,
        Set<String> seen)
    {
        seen.add(relativeName);
        FileInfo before = files.get(relativeName);
        FileInfo lookup = Files.isDirectory(diskFile)
            ? FileInfoFactory.lookupDirectory(currentInfo, relativeName)
            : FileInfoFactory.lookupInstance(currentInfo, relativeName);
        return scanOne(lookup, diskFile, account) != before;
    }

    /**
     * Brings one index entry in line with the disk. Holds scanLock.
     *
     * @return the entry after the scan.
     */
    private FileInfo scanOne(FileInfo fileInfo, Path diskFile, AccountInfo account) {
        String relativeName = fileInfo.getRelativeName();
        if (!relativeName.isEmpty() && diskItemFilter.isExcluded(relativeName)) {
            return files.get(relativeName);
        }
        FileInfo known = files.get(relativeName);
        AccountInfo modifier = account != null ? account
            : fileInfo.isLookupInstance() ? null : fileInfo.getModifiedByAccount();
        MemberInfo me = getController().getMySelf().getInfo();
        if (Files.exists(diskFile)) {
            boolean directory = Files.isDirectory(diskFile);
            FileInfo scanned;
            if (known == null) {
                if (fileInfo.isLookupInstance() || fileInfo.getVersion() == 0) {
                    scanned = FileInfoFactory.newFile(this, diskFile, fileInfo.getOID(),
                        fileInfo.isLookupInstance() ? me : orMe(fileInfo.getModifiedBy(), me),
                        modifier, fileInfo.getHashes(), directory, fileInfo.getTags());
                } else {
                    scanned = FileInfoFactory.unmarshallExistingFile(currentInfo, relativeName,
                        fileInfo.getOID(), sizeOf(diskFile), orMe(fileInfo.getModifiedBy(), me),
                        modifier, modifiedDateOf(diskFile), fileInfo.getVersion(), null,
                        directory, fileInfo.getTags());
                }
            } else if (known.isDeleted() || known.isDiretory() != directory
                || (!directory && changedOnDisk(known, diskFile)))
            {
                scanned = FileInfoFactory.modifiedFile(known, this, diskFile, me, modifier,
                    fileInfo.isLookupInstance() ? null : fileInfo.getHashes());
            } else {
                return known;
            }
            files.put(relativeName, scanned);
            return scanned;
        }
        if (known != null && !known.isDeleted()) {
            return markDeleted(known, modifier);
        }
        return known;
    }

    private FileInfo markDeleted(FileInfo known, AccountInfo account) {
        FileInfo deleted = FileInfoFactory.unmarshallDeletedFile(currentInfo,
            known.getRelativeName(), known.getOID(), getController().getMySelf().getInfo(),
            account, new Date(), known.getVersion() + 1, known.getHashes(), known.isDiretory(),
            known.getTags());
        files.put(known.getRelativeName(), deleted);
        locks.remove(known.getRelativeName());
        return deleted;
    }

    /**
     * Raises a {@link FileConflictProblem} if conflict detection is on and the
     * stored version was not based on the version it replaced.
     */
    private void detectConflict(FileInfo replaced, FileInfo stored) {
        if (replaced == null || replaced.isDeleted() || replaced.isDiretory()
            || stored.getVersion() > replaced.getVersion()
            || !ConfigurationEntry.CONFLICT_DETECTION.getValueBoolean(getController()))
        {
            return;
        }
        addProblem(new FileConflictProblem(stored));
    }

    private static MemberInfo orMe(MemberInfo member, MemberInfo me) {
        return member != null ? member : me;
    }

    private static boolean changedOnDisk(FileInfo known, Path diskFile) {
        Date modified = modifiedDateOf(diskFile);
        return known.getSize() != sizeOf(diskFile) || known.getModifiedDate() == null
            || known.getModifiedDate().getTime() != modified.getTime();
    }

    private static long sizeOf(Path diskFile) {
        try {
            return Files.isRegularFile(diskFile) ? Files.size(diskFile) : 0L;
        } catch (IOException e) {
            return 0L;
        }
    }

    private static Date modifiedDateOf(Path diskFile) {
        try {
            return new Date(Files.getLastModifiedTime(diskFile).toMillis());
        } catch (IOException e) {
            return new Date();
        }
    }

    private static void moveInto(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Another file system, e.g. into a data vault.
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            Files.deleteIfExists(source);
        }
    }

    private String relativeNameOf(Path diskFile) {
        return localBase.relativize(diskFile).toString().replace('\\', '/');
    }

    /** The index changed: store it soon and update the statistic. */
    private void indexChanged() {
        synchronized (this) {
            if (indexSave == null || indexSave.isDone()) {
                indexSave = getController().schedule(this::saveIndex, INDEX_SAVE_DELAY_MILLIS);
            }
        }
        statistic.scheduleCalculate();
    }

    @SuppressWarnings("unchecked")
    private void loadIndex() {
        Path indexFile = dataDir.resolve(INDEX_FILE);
        if (Files.notExists(indexFile)) {
            return;
        }
        try (InputStream in = Files.newInputStream(indexFile);
            ObjectInputStream oin = new ObjectInputStream(in))
        {
            for (FileInfo fileInfo : (Collection<FileInfo>) oin.readObject()) {
                // Entries of an earlier info of this folder are taken over.
                FileInfo own = fileInfo.getFolderInfo().saysTheSameAs(currentInfo) ? fileInfo
                    : relocated(fileInfo);
                files.put(own.getRelativeName(), own);
            }
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            logWarning(this + ": Unable to read file index " + indexFile + ", rebuilding it. "
                + e);
            files.clear();
        }
    }

    private FileInfo relocated(FileInfo fileInfo) {
        if (fileInfo.isDeleted()) {
            return FileInfoFactory.unmarshallDeletedFile(currentInfo, fileInfo.getRelativeName(),
                fileInfo.getOID(), fileInfo.getModifiedBy(), fileInfo.getModifiedByAccount(),
                fileInfo.getModifiedDate(), fileInfo.getVersion(), fileInfo.getHashes(),
                fileInfo.isDiretory(), fileInfo.getTags());
        }
        return FileInfoFactory.unmarshallExistingFile(currentInfo, fileInfo.getRelativeName(),
            fileInfo.getOID(), fileInfo.getSize(), fileInfo.getModifiedBy(),
            fileInfo.getModifiedByAccount(), fileInfo.getModifiedDate(), fileInfo.getVersion(),
            null, fileInfo.isDiretory(), fileInfo.getTags());
    }

    /** Writes the index to the data directory. */
    void saveIndex() {
        Path indexFile = dataDir.resolve(INDEX_FILE);
        Path temp = dataDir.resolve(INDEX_FILE + ".writing");
        try {
            Files.createDirectories(dataDir);
            try (OutputStream out = Files.newOutputStream(temp);
                ObjectOutputStream oout = new ObjectOutputStream(out))
            {
                oout.writeObject(new ArrayList<>(files.values()));
            }
            Files.move(temp, indexFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logWarning(this + ": Unable to write file index " + indexFile + ". " + e);
        }
    }

    /** The index as DAO: the view of this node. */
    private class IndexDAO implements FileInfoDAO {

        @Override
        public FileInfo find(FileInfo info, String domain) {
            if (domain != null && !domain.equals(getController().getMySelf().getId())) {
                return null;
            }
            return getFile(info);
        }

        @Override
        public Collection<FileInfo> findFilesFast(FileInfoCriteria criteria) {
            Reject.ifNull(criteria, "Criteria is null");
            if (!criteria.getDomains().contains(getController().getMySelf().getId())) {
                return Collections.emptyList();
            }
            String dir = criteria.getPath();
            List<FileInfo> found = new ArrayList<>();
            for (FileInfo fileInfo : files.values()) {
                String relativeName = fileInfo.getRelativeName();
                if (relativeName.isEmpty()) {
                    continue;
                }
                if (dir != null
                    && !FileInfo.parentOfRelativeName(relativeName).equals(dir.replace('\\', '/')))
                {
                    continue;
                }
                found.add(fileInfo);
            }
            found.sort(comparatorOf(criteria));
            if (criteria.getMaxResults() > 0 && found.size() > criteria.getMaxResults()) {
                return new ArrayList<>(found.subList(0, criteria.getMaxResults()));
            }
            return found;
        }

        private Comparator<FileInfo> comparatorOf(FileInfoCriteria criteria) {
            Comparator<FileInfo> order;
            FileInfoCriteria.SortField field = criteria.getSortField();
            if (field == FileInfoCriteria.SortField.SIZE) {
                order = Comparator.comparingLong(FileInfo::getSize);
            } else if (field == FileInfoCriteria.SortField.DATE) {
                order = Comparator.comparing(FileInfo::getModifiedDate,
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            } else {
                order = Comparator.comparing(f -> f.getRelativeName().toLowerCase());
            }
            return criteria.isSortDescending() ? order.reversed() : order;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof Folder && currentInfo.equals(((Folder) obj).currentInfo);
    }

    @Override
    public int hashCode() {
        return currentInfo.hashCode();
    }

    @Override
    public String toString() {
        return "Folder " + currentInfo.getLocalizedName() + '/' + currentInfo.getId();
    }
}
