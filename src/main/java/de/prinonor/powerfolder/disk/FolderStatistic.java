/*
 * Works out a folder's size and file counts from its known files and its archive, keeps the latest
 * result and the one before it, and writes the latest to a file. A statistic loaded from that file
 * at construction serves as the previous one until a second calculation replaces it. Callers
 * either run calculate0 directly or call scheduleCalculate, which runs it once after a delay on
 * the controller's scheduler; cancel drops a pending run. The getters read the current statistic
 * once and return zero while nothing has been calculated yet.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ScheduledFuture;

/**
 * The sizes and file counts of a folder, calculated from its file index and
 * archive. The last result is kept in the file {@value #FILE_NAME} in the
 * folder's system subdirectory, where it is also read from an archived copy of
 * the folder.
 */
public class FolderStatistic extends PFComponent {

    /** Name of the statistic file in the system subdirectory. */
    public static final String FILE_NAME = "FolderStatistic";

    /** Delay of a scheduled calculation, so bursts of changes count once. */
    private static final long CALCULATION_DELAY_MILLIS = 2000;

    private final Folder folder;
    private final Path file;
    /**
     * Both fields are volatile so that getters on other threads see a whole new statistic;
     * calculate0 swaps them together under this object's lock.
     */
    private volatile FolderStatisticInfo current;
    private volatile FolderStatisticInfo previous;
    /**
     * Guarded by this object's monitor; while this future is not done, scheduleCalculate does
     * nothing.
     */
    private ScheduledFuture<?> scheduled;

    FolderStatistic(Folder folder, Path file) {
        super(folder.getController());
        this.folder = folder;
        this.file = file;
        this.previous = FolderStatisticInfo.load(file);
    }

    /** @return the last calculated statistic, null before the first calculation. */
    public FolderStatisticInfo getInfo() {
        return current;
    }

    /**
     * @return the statistic before the last calculation: the one stored when
     *         the folder was mounted, null if there was none.
     */
    public FolderStatisticInfo getPreviousInfo() {
        return previous;
    }

    /** @return the bytes of the folder's existing files here. */
    public long getLocalSize() {
        // The volatile field is read once so that the null check and the lookup use the same
        // statistic; a member missing from it also gives 0.
        FolderStatisticInfo info = current;
        Long size = info != null ? info.getSize(mySelfInfo()) : null;
        return size != null ? size : 0L;
    }

    /** @return the number of the folder's existing files here. */
    public long getLocalFilesCount() {
        FolderStatisticInfo info = current;
        Integer count = info != null ? info.getFilesCount(mySelfInfo()) : null;
        return count != null ? count : 0;
    }

    /** @return the bytes of the folder's existing files. */
    public long getTotalSize() {
        FolderStatisticInfo info = current;
        return info != null ? info.getTotalSize() : 0L;
    }

    /** @return the number of the folder's existing files. */
    public int getTotalFilesCount() {
        FolderStatisticInfo info = current;
        return info != null ? info.getTotalFilesCount() : 0;
    }

    /** @return the bytes the archived old versions take. */
    public long getArchiveSize() {
        FolderStatisticInfo info = current;
        return info != null ? info.getArchiveSize() : 0L;
    }

    /**
     * Calculates the statistic soon, on a scheduler thread. Calls within the
     * delay count once.
     */
    public synchronized void scheduleCalculate() {
        // The future is also not done while the calculation is running, so a call made then is
        // skipped rather than queued.
        if (scheduled != null && !scheduled.isDone()) {
            return;
        }
        scheduled = getController().schedule(() -> calculate0(true), CALCULATION_DELAY_MILLIS);
    }

    /** Drops a scheduled calculation: the folder is unmounted. */
    synchronized void cancel() {
        if (scheduled != null) {
            // Passing false lets a calculation that is already running finish; only a pending one
            // is stopped.
            scheduled.cancel(false);
            scheduled = null;
        }
    }

    /**
     * Calculates the statistic now and stores it.
     *
     * @param fireEvent
     *            true to tell the folder's listeners
     *            ({@code statisticsCalculated})
     */
    public void calculate0(boolean fireEvent) {
        FolderStatisticInfo info = new FolderStatisticInfo(folder.getInfo());
        long size = 0;
        int count = 0;
        for (FileInfo fileInfo : folder.getKnownFiles()) {
            // Deleted entries and directories add neither bytes nor count, e.g. files of 100 and
            // 50 bytes plus one deleted file give 150 bytes in 2 files.
            if (fileInfo.isDeleted() || fileInfo.isDiretory()) {
                continue;
            }
            size += fileInfo.getSize();
            count++;
        }
        MemberInfo me = mySelfInfo();
        info.setTotalSize(size);
        info.setTotalFilesCount(count);
        info.setArchiveSize(folder.getFileArchiver().getSize());
        // The local size, the local count and the in-sync size all get the same totals, because
        // the loop sums the folder's known files without any split by member.
        info.setSize(me, size);
        info.setFilesCount(me, count);
        info.setSizeInSync(me, size);
        synchronized (this) {
            // On the first calculation the statistic loaded from the file stays as the previous
            // one instead of being overwritten with null.
            if (current != null) {
                previous = current;
            }
            current = info;
        }
        try {
            // Written outside the lock; if writing fails, the new statistic stays current in
            // memory and only a warning is logged.
            info.save(file);
        } catch (IOException e) {
            logWarning(folder + ": Unable to store statistic to " + file + ". " + e);
        }
        if (isFiner()) {
            logFiner(folder + ": Statistic calculated: " + count + " files, " + size + " bytes");
        }
        if (fireEvent) {
            folder.fireStatisticsCalculated();
        }
    }

    private MemberInfo mySelfInfo() {
        return getController().getMySelf().getInfo();
    }

    @Override
    public String toString() {
        return "FolderStatistic of " + folder.getName() + ": " + current;
    }
}
