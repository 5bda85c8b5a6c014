/*
 * Keeps one folder's totals and three per-member maps: size held, file count and size held in
 * sync. The totals are plain fields written by whoever computes them. The per-member maps are
 * touched only inside synchronized methods, so reads and writes on one instance queue on its
 * monitor. save also holds that monitor while it serializes the whole object. getSyncPercentage
 * divides a member's in-sync size by totalSize. Persistence uses Java serialization: save writes a
 * sibling temp file and moves it over the target, and load turns every read failure into null.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Statistics of one folder: totals (size, archive size, file count, blocks) and, per member, the
 * size and file count it holds and the size it holds in sync. Serializable; written to and read
 * from the folder's statistic file with {@link #save(Path)} and {@link #load(Path)}.
 */
public class FolderStatisticInfo implements Serializable {

    /**
     * load reads files written by save only while this value and the serialized form still match.
     * A mismatch raises InvalidClassException, an IOException, so load logs it and returns null
     * for existing files.
     */
    private static final long serialVersionUID = 100L;

    private static final Logger LOG = Logger.getLogger(FolderStatisticInfo.class.getName());

    private final FolderInfo folder;
    private long totalSize;
    private long archiveSize;
    private int totalFilesCount;
    private int blocks;
    /**
     * Keys are MemberInfo, which compares by id only, so two infos with the same id share one
     * entry in each map.
     */
    private final Map<MemberInfo, Long> sizes = new HashMap<>();
    private final Map<MemberInfo, Integer> filesCount = new HashMap<>();
    private final Map<MemberInfo, Long> sizesInSync = new HashMap<>();

    public FolderStatisticInfo(FolderInfo folder) {
        Reject.ifNull(folder, "Folder is null");
        this.folder = folder;
    }

    public FolderInfo getFolder() {
        return folder;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getArchiveSize() {
        return archiveSize;
    }

    public void setArchiveSize(long archiveSize) {
        this.archiveSize = archiveSize;
    }

    public int getTotalFilesCount() {
        return totalFilesCount;
    }

    public void setTotalFilesCount(int totalFilesCount) {
        this.totalFilesCount = totalFilesCount;
    }

    public int getBlocks() {
        return blocks;
    }

    public void setBlocks(int blocks) {
        this.blocks = blocks;
    }

    /**
     * @return the size the member holds, null if unknown.
     */
    public synchronized Long getSize(MemberInfo member) {
        return sizes.get(member);
    }

    public synchronized void setSize(MemberInfo member, long size) {
        sizes.put(member, size);
    }

    /**
     * @return the number of files the member holds, null if unknown.
     */
    public synchronized Integer getFilesCount(MemberInfo member) {
        return filesCount.get(member);
    }

    public synchronized void setFilesCount(MemberInfo member, int count) {
        filesCount.put(member, count);
    }

    /**
     * @return per member the size of the files it holds in their newest version.
     */
    public synchronized Map<MemberInfo, Long> getSizesInSync() {
        // Returns a copy, so callers can iterate it without holding the lock and cannot change the
        // internal map through it.
        return new HashMap<>(sizesInSync);
    }

    public synchronized void setSizeInSync(MemberInfo member, long size) {
        sizesInSync.put(member, size);
    }

    /**
     * @return the share of the total size the member holds in sync, in percent (0-100); 100 for
     *         an empty folder, 0 for an unknown member.
     */
    public synchronized double getSyncPercentage(MemberInfo member) {
        // Only the in-sync map is consulted, so a member with a known size but no in-sync entry
        // reports 0.
        Long inSync = sizesInSync.get(member);
        if (inSync == null) {
            return 0;
        }
        // Also keeps the division below from dividing by zero; a folder with totalSize 0 counts
        // every known member as fully in sync.
        if (totalSize <= 0) {
            return 100;
        }
        // Example: inSync 750 and totalSize 1000 give 75.0; inSync 1200 would give 120 and is
        // clamped to 100, and a negative value is clamped to 0.
        return Math.min(100.0, Math.max(0.0, 100.0 * inSync / totalSize));
    }

    // Persistence ************************************************************

    /**
     * Writes these statistics to the file, replacing it.
     */
    public synchronized void save(Path file) throws IOException {
        Reject.ifNull(file, "File is null");
        // The temp file sits next to the target, e.g. "stats" becomes "stats.writing" in the same
        // directory, so the move happens within one file system.
        Path tmp = file.resolveSibling(file.getFileName() + ".writing");
        try (OutputStream out = Files.newOutputStream(tmp);
            ObjectOutputStream oout = new ObjectOutputStream(out))
        {
            // Serializes the whole graph, including the FolderInfo and every MemberInfo key, so
            // all of them must be serializable. Holding this object's monitor keeps the maps from
            // changing mid-write.
            oout.writeObject(this);
        }
        // Reached only after the streams closed without error; an exception while writing skips
        // the move, so the target keeps its earlier content.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @return the statistics read from the file, null if it does not exist or cannot be read.
     */
    public static FolderStatisticInfo load(Path file) {
        if (file == null || Files.notExists(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file);
            ObjectInputStream oin = new ObjectInputStream(in))
        {
            Object o = oin.readObject();
            // A file that holds an object of another type also yields null, not a
            // ClassCastException.
            return o instanceof FolderStatisticInfo ? (FolderStatisticInfo) o : null;
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            LOG.log(Level.WARNING, "Unable to read folder statistic " + file + ". " + e);
            return null;
        }
    }

    @Override
    public String toString() {
        return "FolderStatistic " + folder + ": size " + totalSize + ", archive "
            + archiveSize + ", files " + totalFilesCount + ", in sync " + sizesInSync;
    }
}
