package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The archive of old file versions of a folder. A version is kept as a copy
 * named {@code <relative name>_K_<version>} below the archive directory, and
 * its {@link FileInfo} in the archive's index. At most
 * {@link #getVersionsPerFile()} versions are kept per file (0 none, -1 all),
 * the oldest go first.
 */
public class FileArchiver {

    private static final Logger LOG = Logger.getLogger(FileArchiver.class.getName());

    private static final String VERSION_SEPARATOR = "_K_";
    private static final String INDEX_FILE = "archive.idx";

    private final Folder folder;
    private final Path archiveDir;
    private volatile int versionsPerFile;

    /** Relative name -> version -> archived info. Guarded by this. */
    private final Map<String, TreeMap<Integer, FileInfo>> versions = new HashMap<>();

    FileArchiver(Folder folder, Path archiveDir, int versionsPerFile) {
        Reject.ifNull(folder, "Folder is null");
        Reject.ifNull(archiveDir, "Archive dir is null");
        this.folder = folder;
        this.archiveDir = archiveDir;
        this.versionsPerFile = versionsPerFile;
        load();
    }

    /** @return how many old versions are kept per file, 0 for none, -1 for all. */
    public int getVersionsPerFile() {
        return versionsPerFile;
    }

    /**
     * Changes how many old versions are kept per file and removes the versions
     * beyond it.
     */
    synchronized void setVersionsPerFile(int versionsPerFile) {
        this.versionsPerFile = versionsPerFile;
        boolean changed = false;
        for (String relativeName : new ArrayList<>(versions.keySet())) {
            changed |= enforceLimit(relativeName);
        }
        if (changed) {
            save();
        }
    }

    /**
     * Keeps the content of the file in the given version.
     *
     * @param fileInfo
     *            the version of the file the content belongs to
     * @param source
     *            the content
     * @param move
     *            true to move the content into the archive, false to copy it
     * @return true if the version was archived, false if the folder keeps no
     *         versions.
     */
    synchronized boolean archive(FileInfo fileInfo, Path source, boolean move)
        throws IOException
    {
        Reject.ifNull(fileInfo, "File info is null");
        if (versionsPerFile == 0 || fileInfo.isDiretory() || !Files.isRegularFile(source)) {
            return false;
        }
        Path target = pathOf(fileInfo.getRelativeName(), fileInfo.getVersion());
        Files.createDirectories(target.getParent());
        if (move) {
            try {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
                Files.delete(source);
            }
        } else {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
        }
        versions.computeIfAbsent(fileInfo.getRelativeName(), k -> new TreeMap<>())
            .put(fileInfo.getVersion(), fileInfo);
        enforceLimit(fileInfo.getRelativeName());
        save();
        return true;
    }

    /** @return true if at least one old version of the file is kept. */
    public synchronized boolean hasArchivedFileInfo(FileInfo fileInfo) {
        if (fileInfo == null) {
            return false;
        }
        TreeMap<Integer, FileInfo> kept = versions.get(fileInfo.getRelativeName());
        return kept != null && !kept.isEmpty();
    }

    /** @return the kept old versions of the file, the oldest first. */
    public synchronized List<FileInfo> getArchivedFilesInfos(FileInfo fileInfo) {
        Reject.ifNull(fileInfo, "File info is null");
        TreeMap<Integer, FileInfo> kept = versions.get(fileInfo.getRelativeName());
        return kept != null ? new ArrayList<>(kept.values()) : new ArrayList<>();
    }

    /**
     * @param fileInfo
     *            the file in the wanted version
     * @return the kept content of that version, null if it is not kept.
     */
    public synchronized Path getArchivedFile(FileInfo fileInfo) {
        if (fileInfo == null) {
            return null;
        }
        TreeMap<Integer, FileInfo> kept = versions.get(fileInfo.getRelativeName());
        if (kept == null || !kept.containsKey(fileInfo.getVersion())) {
            return null;
        }
        Path file = pathOf(fileInfo.getRelativeName(), fileInfo.getVersion());
        return Files.exists(file) ? file : null;
    }

    /**
     * Copies a kept version to the target. The current version of the file
     * is kept in the archive before it is overwritten.
     *
     * @param versionInfo
     *            the version to restore
     * @param current
     *            the current version of the file at the target, null if none
     * @param target
     *            where to restore to
     * @return true if restored, false if the version is not kept.
     */
    public boolean restore(FileInfo versionInfo, FileInfo current, Path target)
        throws IOException
    {
        Reject.ifNull(versionInfo, "Version is null");
        Reject.ifNull(target, "Target is null");
        Path source = getArchivedFile(versionInfo);
        if (source == null) {
            return false;
        }
        Path restored = Files.createTempFile(archiveDir, "restore", ".tmp");
        try {
            Files.copy(source, restored, StandardCopyOption.REPLACE_EXISTING);
            if (current != null && !current.isDeleted() && Files.isRegularFile(target)) {
                archive(current, target, false);
            }
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.copy(restored, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(restored);
        }
        return true;
    }

    /**
     * Removes all kept versions of the folder.
     *
     * @param folder
     *            the folder of this archive
     * @param account
     *            the account that asked for it
     */
    public void purge(Folder folder, Account account) throws IOException {
        synchronized (this) {
            versions.clear();
            if (Files.exists(archiveDir)) {
                PathUtils.recursiveDelete(archiveDir);
            }
            save();
        }
        LOG.info(folder + ": Archive purged" + (account != null ? " by " + account : ""));
        this.folder.fireArchivePurged();
    }

    /**
     * Removes all kept versions of the file.
     *
     * @param fileInfo
     *            the file
     * @param folder
     *            the folder of this archive
     * @param account
     *            the account that asked for it
     */
    public void purge(FileInfo fileInfo, Folder folder, Account account) throws IOException {
        Reject.ifNull(fileInfo, "File info is null");
        synchronized (this) {
            TreeMap<Integer, FileInfo> kept = versions.remove(fileInfo.getRelativeName());
            if (kept == null) {
                return;
            }
            for (Integer version : kept.keySet()) {
                Files.deleteIfExists(pathOf(fileInfo.getRelativeName(), version));
            }
            save();
        }
        LOG.fine(folder + ": Archived versions of " + fileInfo.getRelativeName() + " purged"
            + (account != null ? " by " + account : ""));
        this.folder.fireArchivePurged();
    }

    /**
     * Removes the kept versions older than the given number of days and tells
     * the folder's listeners ({@code archivePurged}) if any went.
     *
     * @return the number of versions removed
     */
    public int cleanup(int days) {
        int removed = removeOlderThan(days);
        if (removed > 0) {
            LOG.fine(folder + ": Removed " + removed + " versions older than " + days + " days");
            folder.fireArchivePurged();
        }
        return removed;
    }

    private synchronized int removeOlderThan(int days) {
        if (days <= 0) {
            return 0;
        }
        long before = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
        int removed = 0;
        for (Iterator<Map.Entry<String, TreeMap<Integer, FileInfo>>> it = versions.entrySet()
            .iterator(); it.hasNext();)
        {
            Map.Entry<String, TreeMap<Integer, FileInfo>> entry = it.next();
            for (Iterator<Integer> vit = entry.getValue().keySet().iterator(); vit.hasNext();) {
                Integer version = vit.next();
                Path file = pathOf(entry.getKey(), version);
                try {
                    if (Files.notExists(file)
                        || Files.getLastModifiedTime(file).toMillis() < before)
                    {
                        Files.deleteIfExists(file);
                        vit.remove();
                        removed++;
                    }
                } catch (IOException e) {
                    LOG.warning(folder + ": Unable to remove old version " + file + ". " + e);
                }
            }
            if (entry.getValue().isEmpty()) {
                it.remove();
            }
        }
        if (removed > 0) {
            save();
        }
        return removed;
    }

    /** @return the bytes the kept versions take. */
    public synchronized long getSize() {
        long size = 0;
        for (Map.Entry<String, TreeMap<Integer, FileInfo>> entry : versions.entrySet()) {
            for (Integer version : entry.getValue().keySet()) {
                try {
                    size += Files.size(pathOf(entry.getKey(), version));
                } catch (IOException e) {
                    // Gone: counts nothing.
                }
            }
        }
        return size;
    }

    // Internal ***************************************************************

    private Path pathOf(String relativeName, int version) {
        return archiveDir.resolve(relativeName + VERSION_SEPARATOR + version);
    }

    /** @return true if versions were removed. */
    private boolean enforceLimit(String relativeName) {
        TreeMap<Integer, FileInfo> kept = versions.get(relativeName);
        if (kept == null || versionsPerFile < 0) {
            return false;
        }
        boolean removed = false;
        while (kept.size() > versionsPerFile) {
            Integer oldest = kept.firstKey();
            kept.remove(oldest);
            try {
                Files.deleteIfExists(pathOf(relativeName, oldest));
            } catch (IOException e) {
                LOG.warning(folder + ": Unable to remove old version " + oldest + " of "
                    + relativeName + ". " + e);
            }
            removed = true;
        }
        if (kept.isEmpty()) {
            versions.remove(relativeName);
        }
        return removed;
    }

    @SuppressWarnings("unchecked")
    private synchronized void load() {
        Path indexFile = archiveDir.resolve(INDEX_FILE);
        if (Files.notExists(indexFile)) {
            return;
        }
        try (InputStream in = Files.newInputStream(indexFile);
            ObjectInputStream oin = new ObjectInputStream(in))
        {
            versions.putAll((Map<String, TreeMap<Integer, FileInfo>>) oin.readObject());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            LOG.log(Level.WARNING, folder + ": Unable to read archive index " + indexFile
                + ". " + e);
        }
    }

    private synchronized void save() {
        Path indexFile = archiveDir.resolve(INDEX_FILE);
        try {
            if (versions.isEmpty()) {
                Files.deleteIfExists(indexFile);
                return;
            }
            Files.createDirectories(archiveDir);
            Path temp = archiveDir.resolve(INDEX_FILE + ".writing");
            try (OutputStream out = Files.newOutputStream(temp);
                ObjectOutputStream oout = new ObjectOutputStream(out))
            {
                oout.writeObject(new HashMap<>(versions));
            }
            Files.move(temp, indexFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOG.warning(folder + ": Unable to write archive index " + indexFile + ". " + e);
        }
    }
}
