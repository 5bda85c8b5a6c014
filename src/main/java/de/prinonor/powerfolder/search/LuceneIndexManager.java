/*
 * Keeps an in-memory index of one folder's files, mapping each path relative to the folder to its
 * lower-cased file name, and answers substring searches on those names. rebuildIndex hands build
 * to the controller's IO provider, and an atomic flag allows only one rebuild at a time. build
 * clears the map, walks the directory tree and records when it finished. search reads the
 * concurrent map while a build may still be filling it, so results during a rebuild can be
 * partial. shutdown stops a running walk and any later rebuilds.
 */
package de.prinonor.powerfolder.search;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The search index of one folder: the files below the folder's directory by name. Built in the
 * background by {@link #rebuildIndex()}, only while {@link ConfigurationEntry#SEARCH_INDEX_ENABLED}
 * is on.
 */
public class LuceneIndexManager extends PFComponent {

    private final Path baseDir;
    /**
     * Maps a relative path with '/' separators to a lower-cased file name. It is a
     * ConcurrentHashMap because the IO thread writes to it while callers search.
     */
    private final Map<String, String> namesByPath = new ConcurrentHashMap<>();
    /**
     * Only the rebuild that wins the compare-and-set turns this flag on, and the finally of that
     * task turns it off, so an exception in build cannot leave it stuck.
     */
    private final AtomicBoolean rebuilding = new AtomicBoolean();
    /**
     * Once set to true it is never reset. It is checked before each rebuild and at each directory
     * of a running walk.
     */
    private volatile boolean shutdown;
    /**
     * Holds the wall-clock milliseconds of the last completed walk. A failed walk leaves the old
     * value, and deleting the index resets it to 0.
     */
    private volatile long builtAt;

    /**
     * @param controller
     *            the controller
     * @param baseDir
     *            the directory of the folder
     */
    public LuceneIndexManager(Controller controller, Path baseDir) {
        super(controller);
        if (baseDir == null) {
            throw new NullPointerException("Base directory is null");
        }
        this.baseDir = baseDir;
    }

    /**
     * Throws the index away and builds it again in the background. Does nothing if the search
     * index is switched off, after the shutdown, or while a rebuild runs.
     */
    public void rebuildIndex() {
        // The configuration is read on every call, so switching the index on takes effect at the
        // next rebuild.
        if (shutdown || !ConfigurationEntry.SEARCH_INDEX_ENABLED.getValueBoolean(getController())) {
            return;
        }
        // Only one caller can flip the flag. Concurrent callers return at once instead of queueing
        // a second walk.
        if (!rebuilding.compareAndSet(false, true)) {
            logFine("Search index of " + baseDir + " is already being rebuilt");
            return;
        }
        getController().getIOProvider().startIO(() -> {
            try {
                build();
            } finally {
                rebuilding.set(false);
            }
        });
    }

    /**
     * @return true while the index is being rebuilt
     */
    public boolean isRebuilding() {
        return rebuilding.get();
    }

    /**
     * @return the time the index was last built (ms since 1970), 0 if never
     */
    public long getBuiltAt() {
        return builtAt;
    }

    /**
     * @param term
     *            a part of a file name, any case
     * @return the paths (relative to the folder, "/" separated) of the files whose name
     *         contains the term
     */
    public List<String> search(String term) {
        if (term == null || term.isBlank()) {
            return Collections.emptyList();
        }
        // The term is lower-cased with the root locale like the stored names, so "Report" matches
        // "annual-report.pdf".
        String t = term.trim().toLowerCase(Locale.ROOT);
        List<String> hits = new ArrayList<>();
        for (Map.Entry<String, String> e : namesByPath.entrySet()) {
            if (e.getValue().contains(t)) {
                hits.add(e.getKey());
            }
        }
        // Sorting gives a stable order, because the map iterates in no particular order.
        Collections.sort(hits);
        return hits;
    }

    /**
     * Stops the index.
     *
     * @param deleteIndex
     *            true to throw the index away too
     */
    public void shutdown(boolean deleteIndex) {
        // A running walk notices the flag at its next directory and terminates. Files already
        // recorded stay in the map unless deleteIndex clears it.
        shutdown = true;
        if (deleteIndex) {
            namesByPath.clear();
            builtAt = 0;
        }
    }

    private void build() {
        // The map is cleared first, so searches during the walk see only the files recorded so
        // far. A missing directory leaves the index empty.
        namesByPath.clear();
        if (!Files.isDirectory(baseDir)) {
            logWarning("Not indexing " + baseDir + ", no directory");
            return;
        }
        long start = System.currentTimeMillis();
        try {
            Files.walkFileTree(baseDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    if (shutdown) {
                        return FileVisitResult.TERMINATE;
                    }
                    Path name = dir.getFileName();
                    // The system subdirectory is skipped at any depth, unless it is the base
                    // directory itself, which is always walked.
                    if (!dir.equals(baseDir) && name != null
                        && Constants.POWERFOLDER_SYSTEM_SUBDIR.equals(name.toString()))
                    {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Backslashes are replaced so that paths look the same on every platform:
                    // "docs\a.txt" becomes "docs/a.txt".
                    String relative = baseDir.relativize(file).toString().replace('\\', '/');
                    namesByPath.put(relative,
                        file.getFileName().toString().toLowerCase(Locale.ROOT));
                    return FileVisitResult.CONTINUE;
                }

                // An unreadable file or directory is passed over, so one failure does not end the
                // walk.
                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
            // This is also reached after a shutdown has ended the walk early, in which case
            // builtAt marks an index that is only partly built.
            builtAt = System.currentTimeMillis();
            logInfo("Search index of " + baseDir + " rebuilt: " + namesByPath.size()
                + " files in " + (builtAt - start) + " ms");
        } catch (IOException e) {
            logWarning("Unable to build search index of " + baseDir + ": " + e);
        }
    }
}
