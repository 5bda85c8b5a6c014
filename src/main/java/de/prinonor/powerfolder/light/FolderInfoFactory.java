/*
 * Keeps a process-wide registry of folder descriptions keyed by id, and makes every new or changed
 * FolderInfo through it. Each change method copies all attributes, alters one, raises the version
 * with nextVersion and registers the result, so the registry holds the highest version seen for
 * each id. When the input is unchanged, the same instance is returned and the registry is left
 * alone. lookupInstance reads the registry, and knownSubFoldersOf feeds FileInfoFactory's
 * subfolder mapping.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates {@link FolderInfo}s and keeps the newest known instance of every folder, so a folder
 * known only by its id (e.g. from a stored permission) can be resolved to its full description.
 * Folders become known when created here, loaded from the database or interned.
 */
public final class FolderInfoFactory {

    /**
     * Keyed by folder id. It holds only named, non-lookup instances, because register filters out
     * the rest; ConcurrentHashMap allows lookups and registrations from any thread.
     */
    private static final Map<String, FolderInfo> KNOWN = new ConcurrentHashMap<>();

    private FolderInfoFactory() {
    }

    /**
     * @return the known folder with this id, or a new lookup instance (id only) if the folder is
     *         not known.
     */
    public static FolderInfo lookupInstance(String id) {
        Reject.ifBlank(id, "Folder id is blank");
        // An unknown id gets a fresh lookup instance each time. It is never stored, because
        // register ignores lookup instances.
        FolderInfo known = KNOWN.get(id);
        if (known != null) {
            return known;
        }
        return new FolderInfo(null, id, FolderInfo.LOOKUP_VERSION, null, null,
            false, null);
    }

    /**
     * @return a new top folder with a fresh id.
     */
    public static FolderInfo newTopFolder(String name) {
        return newTopFolder(IdGenerator.makeId(), name);
    }

    /**
     * @return a new top folder with the given id and name.
     */
    public static FolderInfo newTopFolder(String id, String name) {
        Reject.ifBlank(name, "Folder name is blank");
        // Registers at version 0; if a newer instance is already known under this id, that one is
        // returned instead.
        return register(new FolderInfo(name, id, 0, null, null, false, null));
    }

    /**
     * @return the folder under a new name with the next version; the same instance if the name is
     *         unchanged.
     */
    public static FolderInfo rename(FolderInfo folder, String newName) {
        Reject.ifNull(folder, "Folder is null");
        Reject.ifBlank(newName, "Folder name is blank");
        // An equal name returns the same instance without raising the version.
        if (newName.equals(folder.getName())) {
            return folder;
        }
        return register(new FolderInfo(newName, folder.getId(), nextVersion(folder),
            folder.getTopFolder(), folder.getTopPath(), folder.inheritsPermissions(),
            folder.getTags()));
    }

    /**
     * @param tags
     *            the tags as JSON array text, null for none
     * @return the folder with the new tags and the next version; the same instance if the tags are
     *         unchanged.
     */
    public static FolderInfo changeTags(FolderInfo folder, String tags) {
        Reject.ifNull(folder, "Folder is null");
        if (Objects.equals(tags, folder.getTags())) {
            return folder;
        }
        return register(new FolderInfo(folder.getName(), folder.getId(),
            nextVersion(folder), folder.getTopFolder(), folder.getTopPath(),
            folder.inheritsPermissions(), tags));
    }

    /**
     * @param topFolder
     *            the top folder
     * @param id
     *            the id of the subfolder, null for a fresh one
     * @param locationPath
     *            the path of the subfolder inside the top folder, e.g. "a/b/sub"
     * @return a new subfolder, version 0: name is the last element of the path, the rest is its
     *         top path.
     */
    public static FolderInfo newSubFolder(FolderInfo topFolder, String id,
        String locationPath, boolean inheritsPermissions)
    {
        Reject.ifNull(topFolder, "Top folder is null");
        // Only top folders may hold subfolders, so a subfolder's top folder is always a top
        // folder.
        Reject.ifTrue(topFolder.isSubFolder(), topFolder + " is no top folder");
        String location = FolderInfo.normalizePath(locationPath);
        Reject.ifBlank(location, "Location is blank");
        String newId = id != null ? id : IdGenerator.makeId();
        // Example: location a/b/sub gives name sub and top path a/b; location sub gives an empty
        // top path.
        return register(new FolderInfo(nameOf(location), newId, 0, topFolder,
            topPathOf(location), inheritsPermissions, null));
    }

    /**
     * @return the subfolder with the new inheritance and the next version; the same instance if
     *         unchanged.
     */
    public static FolderInfo changeInheritance(FolderInfo subFolder,
        boolean inheritsPermissions)
    {
        Reject.ifNull(subFolder, "Folder is null");
        if (subFolder.inheritsPermissions() == inheritsPermissions) {
            return subFolder;
        }
        return register(new FolderInfo(subFolder.getName(), subFolder.getId(),
            nextVersion(subFolder), subFolder.getTopFolder(), subFolder.getTopPath(),
            inheritsPermissions, subFolder.getTags()));
    }

    /**
     * @param newLocationPath
     *            the new path of the subfolder inside its top folder
     * @return the subfolder at the new location (same id; name and top path from the path) with
     *         the next version; the same instance if the location is unchanged.
     */
    public static FolderInfo relocate(FolderInfo subFolder, String newLocationPath) {
        Reject.ifNull(subFolder, "Folder is null");
        Reject.ifFalse(subFolder.isSubFolder(), subFolder + " is no subfolder");
        String location = FolderInfo.normalizePath(newLocationPath);
        Reject.ifBlank(location, "Location is blank");
        // Compared after normalization, so a/b/sub/ and a/b/sub count as the same location.
        if (location.equals(FolderInfo.normalizePath(subFolder.locationPath()))) {
            return subFolder;
        }
        return register(new FolderInfo(nameOf(location), subFolder.getId(),
            nextVersion(subFolder), subFolder.getTopFolder(), topPathOf(location),
            subFolder.inheritsPermissions(), subFolder.getTags()));
    }

    private static String nameOf(String location) {
        int i = location.lastIndexOf('/');
        return i >= 0 ? location.substring(i + 1) : location;
    }

    private static String topPathOf(String location) {
        int i = location.lastIndexOf('/');
        return i >= 0 ? location.substring(0, i) : "";
    }

    private static int nextVersion(FolderInfo folder) {
        // A lookup instance (version -1) and version 0 both lead to 1; version 4 leads to 5.
        return Math.max(0, folder.getVersion()) + 1;
    }

    /**
     * @return the known subfolders of the top folder.
     */
    static Collection<FolderInfo> knownSubFoldersOf(FolderInfo topFolder) {
        // Returns a list copied from the current registry values, matched by top folder id;
        // entries registered meanwhile may or may not appear.
        return KNOWN.values().stream()
            .filter(f -> f.isSubFolder() && topFolder.equals(f.getTopFolder()))
            .collect(java.util.stream.Collectors.toList());
    }

    /**
     * Makes a folder known, unless a newer instance is known already.
     *
     * @return the known instance after registering
     */
    static FolderInfo register(FolderInfo folder) {
        // Lookup and nameless instances are never stored and come back unchanged.
        if (folder == null || folder.isLookupInstance() || folder.getName() == null) {
            return folder;
        }
        // merge decides atomically per id. An equal or higher version replaces the known one,
        // while a lower one is dropped and the known instance returned. Example: with version 3
        // known, adding version 2 returns the version 3 instance.
        return KNOWN.merge(folder.getId(), folder,
            (known, added) -> added.getVersion() >= known.getVersion() ? added : known);
    }
}
