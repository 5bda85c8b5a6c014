package de.prinonor.powerfolder.server.web.editor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileCleaningTracker;
import org.apache.commons.io.FileDeleteStrategy;

/**
 * Class used to delete temporary upload Files.
 * Besides the tracked files, upload temp files older than 3 days found in the
 * directories of the tracked files (and in the added temp directories) are deleted as well.
 * The track methods of the original FileCleaningTracker are overridden with stubs.
 */
public class TempUploadCleaner extends FileCleaningTracker {
    private final Set<Path> trackedPaths = new HashSet<>();
    /**
     * The directories upload temp files are written to; kept across runs, so that old temp files
     * nobody tracked (e.g. of an aborted upload) are found too.
     */
    private final Set<Path> tempDirectories = new HashSet<>();

    private static final Logger LOGGER = Logger.getLogger( TempUploadCleaner.class.getName() );


    /**
     * Deletes all tracked Temporary Files and old upload temp files next to them
     */
    public synchronized void deleteTrackedFiles() {
        // Collected separately first, because adding to trackedPaths while iterating over it would
        // throw ConcurrentModificationException.
        Set<Path> foundPaths = new HashSet<>();
        for (Path path : trackedPaths) {
            tempDirectories.add(path.getParent());
        }
        for (Path directory : tempDirectories) {
            if (Files.isDirectory(directory)) {
                foundPaths.addAll(listUploadTempFiles(directory));
            }
        }
        // Being a set, a path that is both tracked and found in its directory is deleted only
        // once.
        trackedPaths.addAll(foundPaths);

        for (Path path : trackedPaths) {
            try {
                // A failed delete is only logged. The path is still dropped by clear() below, so
                // it is never retried.
                Files.delete(path);
            } catch (IOException e) {
                LOGGER.fine("File not Found: " + path);
            }
        }
        trackedPaths.clear();
    }

    @Override
    public synchronized void exitWhenFinished() {
        // Deletes right away instead of waiting for tracked markers to be collected.
        deleteTrackedFiles();
    }

    @Override
    public synchronized int getTrackCount() {
        return trackedPaths.size();
    }

    /**
     * Ignored: only paths given to addTempFile are ever deleted.
     */
    @Override
    public void track(final String path, final Object marker) {
        // do nothing
    }

    @Override
    public void track(final String path, final Object marker, final FileDeleteStrategy deleteStrategy) {
        // do nothing
    }

    /**
     * @param directory a directory upload temp files are written to
     */
    public synchronized void addTempDirectory(Path directory) {
        tempDirectories.add(directory);
    }

    /**
     * Method to set temporary Paths to be deleted
     * @param path Path to the temporary file
     */
    public synchronized void addTempFile(Path path) {
        trackedPaths.add(path);
    }

    /**
     * Lists files in the given directory that match the criteria:
     * - the file name matches the pattern "^upload[\\S]*\\.(temp|tmp)$",
     * - the file was created before the specified cutoff time,
     *
     * @param directoryPath the path to the directory to search in
     * @return a list of matching absolute file paths
     */
    private List<Path> listUploadTempFiles(Path directoryPath) {
        try (Stream<Path> entries = Files.list(directoryPath)) {
            // Lists only the direct entries of the directory, not subdirectories.
            return entries
                    .filter(path -> path.getFileName().toString().matches("^upload[\\S]*\\.(temp|tmp)$"))
                    .filter(createdBeforeCutoff())
                    .map(Path::toAbsolutePath)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            LOGGER.warning("Error getting Files in path " + directoryPath + ". " + e);
        }
        return Collections.emptyList();

    }

    /**
     * Creates a predicate to filter files created before the cutoff date.
     * @return a {@link Predicate} that tests if a file was created before the cutoff date
     */
    private Predicate<Path> createdBeforeCutoff() {
        // Files created at least 3 days before this run. An unreadable creation time (-1) or one
        // of 0 never matches, so such files are kept.
        long cutoffEpochSeconds = Instant.now().minus(3L, ChronoUnit.DAYS).getEpochSecond();
        return path -> getCreationTimeSeconds(path) <= cutoffEpochSeconds && getCreationTimeSeconds(path) > 0;
    }

    /**
     * Retrieves the creation time of a file in seconds since the epoch.
     *
     * @param path the {@link Path} to the file
     * @return the creation time in seconds since the epoch, or -1 if it cannot be read
     */
    private long getCreationTimeSeconds(Path path) {
        try {
            // Truncated to whole seconds to match cutoffEpochSeconds.
            return Files.readAttributes(path, BasicFileAttributes.class).creationTime().to(TimeUnit.SECONDS);
        } catch (IOException e) {
            LOGGER.fine("Cannot get file creation date: " + path);
        }
        return -1L;
    }
}
