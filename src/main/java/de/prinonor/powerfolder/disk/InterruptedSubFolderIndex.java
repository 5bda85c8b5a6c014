/*
 * Keeps one map for the whole process, safe across threads, from each top folder to its
 * interrupted subfolders and their local directories; it is held in static state and the class has
 * no instances. The repository calls add and remove as mounts change. barriersOf lists a top
 * folder's entries with the outermost first, and subFoldersIn narrows that list to one directory
 * and what lies below it.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.util.Reject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The hosted subfolders whose permission inheritance is interrupted, per top
 * folder, with the local directory of each. Such a subfolder is a barrier: a
 * member of the top folder sees it only with a permission of its own.
 * <p>
 * The folder repository keeps the index: a subfolder is entered when it is
 * mounted or seeded without inheriting permissions, and removed when it
 * inherits again or is forgotten.
 */
public final class InterruptedSubFolderIndex {

    /** Top folder -> interrupted subfolder -> local directory. */
    private static final Map<FolderInfo, Map<FolderInfo, Path>> INDEX = new ConcurrentHashMap<>();

    private InterruptedSubFolderIndex() {
    }

    /**
     * @param topFolder
     *            a top folder
     * @return the interrupted subfolders of the top folder, the outermost
     *         first.
     */
    public static FolderInfo[] barriersOf(FolderInfo topFolder) {
        if (topFolder == null) {
            return new FolderInfo[0];
        }
        // A missing inner map and an empty one both mean there are no barriers, because inner maps
        // are never removed once created.
        Map<FolderInfo, Path> subFolders = INDEX.get(topFolder);
        if (subFolders == null || subFolders.isEmpty()) {
            return new FolderInfo[0];
        }
        List<FolderInfo> barriers = new ArrayList<>(subFolders.keySet());
        // Shorter location paths come first, so a parent comes before the subfolders nested in it;
        // paths of equal length sort alphabetically, e.g. a, then a/b, then b/c.
        barriers.sort(Comparator.comparingInt((FolderInfo f) -> f.locationPath().length())
            .thenComparing(FolderInfo::locationPath));
        return barriers.toArray(new FolderInfo[0]);
    }

    /**
     * @param topFolder
     *            a top folder
     * @param relativePath
     *            a directory of the top folder, blank for its base
     * @return the interrupted subfolders located in or below the directory.
     */
    static Collection<FolderInfo> subFoldersIn(FolderInfo topFolder, String relativePath) {
        List<FolderInfo> found = new ArrayList<>();
        // Normalizes the directory: backslashes become slashes, and slashes at the start and end
        // are stripped, so a path such as /docs/ becomes docs.
        String prefix = relativePath == null ? "" : relativePath.replace('\\', '/');
        while (prefix.startsWith("/")) {
            prefix = prefix.substring(1);
        }
        while (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        for (FolderInfo barrier : barriersOf(topFolder)) {
            String location = barrier.locationPath();
            // Requiring a slash after the prefix stops docs from matching docsx; an empty prefix,
            // meaning the base, matches every barrier.
            if (prefix.isEmpty() || location.equals(prefix) || location.startsWith(prefix + "/")) {
                found.add(barrier);
            }
        }
        return found;
    }

    /** Enters an interrupted subfolder with its local directory. */
    static void add(FolderInfo subFolder, Path localDir) {
        Reject.ifNull(subFolder, "Subfolder is null");
        Reject.ifFalse(subFolder.isSubFolder(), subFolder + " is no subfolder");
        Map<FolderInfo, Path> subFolders = INDEX.computeIfAbsent(subFolder.getTopFolder(),
            k -> new ConcurrentHashMap<>());
        // Replace the key too: a newer instance of the same folder may carry a new location.
        subFolders.remove(subFolder);
        if (localDir != null) {
            // ConcurrentHashMap.put keeps an existing equal key, which is why the entry is removed
            // first; the map also rejects null values, so a null directory just leaves the
            // subfolder out.
            subFolders.put(subFolder, localDir);
        }
    }

    /** Removes a subfolder from the index. */
    static void remove(FolderInfo subFolder) {
        if (subFolder == null) {
            return;
        }
        if (subFolder.getTopFolder() != null) {
            Map<FolderInfo, Path> subFolders = INDEX.get(subFolder.getTopFolder());
            if (subFolders != null) {
                subFolders.remove(subFolder);
            }
            return;
        }
        // A lookup instance does not know its top folder.
        for (Map<FolderInfo, Path> subFolders : INDEX.values()) {
            subFolders.remove(subFolder);
        }
    }
}
