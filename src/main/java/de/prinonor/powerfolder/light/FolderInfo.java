/*
 * Describes a folder as an unchanging value persisted by Hibernate, and answers path questions
 * about the tree of top folders and subfolders. A subfolder points to its top folder and records
 * its place as a parent path (topPath) plus its name, so its location is topPath/name. The static
 * helpers translate paths between a top folder and its subfolders, and pick the innermost
 * subfolder holding a path by longest location. All path comparisons go through normalizePath, so
 * either separator and stray outer slashes are accepted. Instances enter FolderInfoFactory's
 * registry through intern and onLoad.
 */
package de.prinonor.powerfolder.light;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.InterruptedSubFolderIndex;
import de.prinonor.powerfolder.util.Reject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.Session;
import org.hibernate.classic.Lifecycle;

/**
 * Identifies a folder: id, name and, for a subfolder, its location inside its top folder. Two
 * instances are equal when their ids are equal. Instances are not changed after creation: a rename
 * or tag change makes a new instance with a higher version (see {@link FolderInfoFactory}).
 * <p>
 * A <em>lookup instance</em> carries only an id (version {@value #LOOKUP_VERSION}); it stands for
 * a folder whose name is not known here. A <em>meta folder</em> holds the system data of another
 * folder; its id is {@link #META_FOLDER_ID_PREFIX} + the id of that content folder.
 * <p>
 * Persistent as table FolderInfo; the top folder is referenced by column topFolderInfo_id.
 */
@Entity
@Table(name = "FolderInfo")
public class FolderInfo implements Serializable, Lifecycle {

    private static final long serialVersionUID = 100L;

    /** Version of lookup instances. Stored lookup instances are repaired to version 0. */
    public static final int LOOKUP_VERSION = -1;

    /** Id prefix of meta folders, followed by the id of the content folder. */
    public static final String META_FOLDER_ID_PREFIX = "meta|";

    /**
     * The folder's identity. equals and hashCode use it alone, so all versions of one folder are
     * equal.
     */
    @Id
    @Column(length = 255)
    public String id;

    /**
     * Null for lookup instances; register and onLoad skip nameless instances.
     */
    @Column(length = 512)
    private String name;

    /**
     * Raised with each change made through FolderInfoFactory. Any negative value marks a lookup
     * instance.
     */
    private int version;

    /**
     * Loaded together with this row; null marks a top folder.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "topFolderInfo_id")
    private FolderInfo topFolder;

    /** Path of the parent directory inside the top folder, blank for a direct child. */
    @Column(length = 2048)
    private String topPath;

    /**
     * Has meaning only for subfolders; toDetailString shows it only there.
     */
    private boolean inheritsPermissions;

    /**
     * FolderInfoFactory.changeTags documents this as JSON array text; it is compared here only as
     * a plain string.
     */
    @Column(length = 4096)
    private String tags;

    protected FolderInfo() {
        // For Hibernate
    }

    /**
     * A top folder.
     */
    public FolderInfo(String name, String id) {
        // Version 0, with no top folder, path, inheritance or tags.
        this(name, id, 0, null, null, false, null);
    }

    /**
     * @param topFolder
     *            the top folder of a subfolder, null for a top folder
     * @param topPath
     *            path of the subfolder's parent directory inside the top folder, blank for a
     *            direct child
     */
    FolderInfo(String name, String id, int version, FolderInfo topFolder,
        String topPath, boolean inheritsPermissions, String tags)
    {
        // The id is the only required attribute; the name may be null for lookup instances.
        Reject.ifBlank(id, "Folder id is blank");
        this.id = id;
        this.name = name;
        this.version = version;
        this.topFolder = topFolder;
        // Normalized here, so locationPath sees no backslashes or outer slashes; null becomes
        // empty.
        this.topPath = normalizePath(topPath);
        this.inheritsPermissions = inheritsPermissions;
        this.tags = tags;
    }

    // Getters ****************************************************************

    public String getId() {
        return id;
    }

    /**
     * @return the name, null for a lookup instance of an unknown folder.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name to show: the name, or the id if no name is known.
     */
    public String getLocalizedName() {
        // A blank name counts as missing, so lookup instances show their id.
        if (name == null || name.trim().isEmpty()) {
            return id;
        }
        return name;
    }

    public int getVersion() {
        return version;
    }

    /**
     * @return the top folder of a subfolder, null for a top folder.
     */
    public FolderInfo getTopFolder() {
        return topFolder;
    }

    /**
     * @return the path of the parent directory of a subfolder inside its top folder, blank for a
     *         direct child or a top folder.
     */
    public String getTopPath() {
        return topPath;
    }

    public String getTags() {
        return tags;
    }

    public boolean isSubFolder() {
        return topFolder != null;
    }

    public boolean isTopFolder() {
        return topFolder == null;
    }

    /**
     * @return true if a subfolder takes the permissions of the folders above it.
     */
    public boolean inheritsPermissions() {
        return inheritsPermissions;
    }

    public boolean isLookupInstance() {
        // Any negative version counts, not only LOOKUP_VERSION.
        return version < 0;
    }

    public boolean isMetaFolder() {
        return id != null && id.startsWith(META_FOLDER_ID_PREFIX);
    }

    /**
     * @return the content folder of a meta folder, this folder otherwise.
     */
    public FolderInfo lookupContentFolderInfo() {
        if (!isMetaFolder()) {
            return this;
        }
        // Strips the prefix: meta|abc resolves to folder abc, which is the registered instance if
        // one is known and a lookup instance otherwise.
        return FolderInfoFactory.lookupInstance(id.substring(META_FOLDER_ID_PREFIX.length()));
    }

    /**
     * @return the path of a subfolder relative to its top folder, e.g. "a/b/sub". The name for a
     *         top folder.
     */
    public String locationPath() {
        if (isTopFolder()) {
            return name;
        }
        // Null and empty both mean a direct child. With name sub, a blank topPath gives sub and
        // topPath a/b gives a/b/sub.
        if (topPath == null || topPath.isEmpty()) {
            return name;
        }
        return topPath + '/' + name;
    }

    /**
     * @return the directory of a subfolder inside its top folder; the base directory of a top
     *         folder.
     */
    public DirectoryInfo getLocation() {
        if (isTopFolder()) {
            // An empty relative name stands for the folder's own base directory.
            return new DirectoryInfo(this, "");
        }
        // The directory is named within the top folder, by the full location path.
        return new DirectoryInfo(topFolder, locationPath());
    }

    /**
     * @return the loaded folder of this info in the controller's folder repository, null if not
     *         loaded there.
     */
    public Folder getFolder(Controller controller) {
        Reject.ifNull(controller, "Controller");
        return controller.getFolderRepository().getFolder(this);
    }

    /**
     * @return the known instance of this folder with the highest version (this one if none is
     *         newer). Registers this instance if it is the newest known.
     */
    public FolderInfo intern() {
        // Lookup instances and nameless instances are not registered and come back unchanged.
        return FolderInfoFactory.register(this);
    }

    /**
     * @return true if both describe the same folder in the same way, apart from the version.
     */
    public boolean saysTheSameAs(FolderInfo other) {
        if (other == null) {
            return false;
        }
        // Top folders are compared by id and top paths after normalization, so a null and an empty
        // topPath match; the version is not compared.
        return Objects.equals(id, other.id) && Objects.equals(name, other.name)
            && Objects.equals(topFolderId(), other.topFolderId())
            && Objects.equals(normalizePath(topPath), normalizePath(other.topPath))
            && inheritsPermissions == other.inheritsPermissions
            && Objects.equals(tags, other.tags);
    }

    public String toDetailString() {
        StringBuilder b = new StringBuilder();
        // For logs: subfolder and lookup details are added only where they apply.
        b.append("FolderInfo[").append(name).append('/').append(id)
            .append(", version ").append(version);
        if (isSubFolder()) {
            b.append(", top ").append(topFolderId()).append(", location ")
                .append(locationPath()).append(", inherits ")
                .append(inheritsPermissions);
        }
        if (isLookupInstance()) {
            b.append(", lookup");
        }
        return b.append(']').toString();
    }

    private String topFolderId() {
        return topFolder != null ? topFolder.id : null;
    }

    // Static helpers *********************************************************

    /**
     * @return the ids of the folders, in iteration order. Null entries are skipped.
     */
    public static String[] ids(Collection<FolderInfo> folders) {
        if (folders == null) {
            return new String[0];
        }
        // Null entries are dropped, so the array can be shorter than the collection.
        return folders.stream().filter(Objects::nonNull).map(FolderInfo::getId)
            .toArray(String[]::new);
    }

    /**
     * Translates a path relative to the top folder into a path relative to a subfolder of it.
     *
     * @param sub
     *            the subfolder
     * @param top
     *            its top folder
     * @param topRelativeName
     *            a path relative to the top folder
     * @return the path relative to the subfolder ("" for the subfolder itself), or null if the path
     *         is not inside the subfolder.
     */
    public static String relativeNameIn(FolderInfo sub, FolderInfo top,
        String topRelativeName)
    {
        if (sub == null || topRelativeName == null) {
            return null;
        }
        // Against a top folder, or when sub is the top folder itself, the path already fits and is
        // only normalized.
        if (sub.isTopFolder() || (top != null && sub.equals(top))) {
            return normalizePath(topRelativeName);
        }
        String path = normalizePath(topRelativeName);
        String location = normalizePath(sub.locationPath());
        // Example with location a/b/sub: a/b/sub gives an empty name and a/b/sub/x gives x.
        // a/b/subx gives null, because a match needs a following slash.
        if (path.equals(location)) {
            return "";
        }
        if (path.startsWith(location + '/')) {
            return path.substring(location.length() + 1);
        }
        return null;
    }

    /**
     * @param folders
     *            candidate folders, e.g. all folders of an account
     * @param folder
     *            the folder the path is relative to
     * @param relativeName
     *            a path inside that folder
     * @return the innermost subfolder among the candidates whose location holds the path, or null
     *         if none does.
     */
    public static FolderInfo findEnclosingSubFolder(Collection<FolderInfo> folders,
        FolderInfo folder, String relativeName)
    {
        if (folders == null || folder == null || relativeName == null) {
            return null;
        }
        // Candidates are matched in top-folder terms, so a path given in a subfolder is first
        // rewritten relative to the top folder.
        FolderInfo top = folder.isSubFolder() ? folder.getTopFolder() : folder;
        String path = normalizePath(relativeName);
        if (folder.isSubFolder()) {
            String loc = normalizePath(folder.locationPath());
            // Example: folder a/b/sub with path x gives a/b/sub/x; an empty path stands for the
            // subfolder's own location.
            path = path.isEmpty() ? loc : loc + '/' + path;
        }
        FolderInfo found = null;
        int foundLength = -1;
        for (FolderInfo candidate : folders) {
            // Only subfolders of the same top folder count, and the given folder itself is a valid
            // candidate.
            if (candidate == null || !candidate.isSubFolder()
                || !top.equals(candidate.getTopFolder()))
            {
                continue;
            }
            String loc = normalizePath(candidate.locationPath());
            // The longest matching location wins; with equal lengths the first one iterated stays,
            // because the test is strictly greater. Example: candidates a and a/b with path a/b/c
            // give a/b.
            if ((path.equals(loc) || path.startsWith(loc + '/'))
                && loc.length() > foundLength)
            {
                found = candidate;
                foundLength = loc.length();
            }
        }
        return found;
    }

    /**
     * @param folder
     *            a top folder or subfolder
     * @param relativeName
     *            a path inside that folder
     * @return the innermost subfolder of the same top folder that interrupts the inheritance of
     *         permissions (see InterruptedSubFolderIndex) and holds the path; null if none does.
     */
    public static FolderInfo findEnclosingInterruptedSubFolder(FolderInfo folder,
        String relativeName)
    {
        if (folder == null) {
            return null;
        }
        FolderInfo top = folder.isSubFolder() ? folder.getTopFolder() : folder;
        // Barriers are looked up per top folder, whichever folder the path is given in.
        FolderInfo[] barriers = InterruptedSubFolderIndex.barriersOf(top);
        if (barriers == null || barriers.length == 0) {
            return null;
        }
        // A null path means the folder's own location, so a subfolder that is itself a barrier
        // finds itself.
        return findEnclosingSubFolder(Arrays.asList(barriers), folder,
            relativeName != null ? relativeName : "");
    }

    /**
     * Turns backslashes into slashes, trims spaces, then strips leading and trailing slashes. For
     * example, \a\b\ becomes a/b and null becomes empty; repeated inner slashes are left as they
     * are.
     */
    static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        String p = path.replace('\\', '/').trim();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    // Hibernate lifecycle ****************************************************

    @Override
    public boolean onSave(Session s) {
        // NO_VETO lets Hibernate go ahead; nothing else happens on save, update or delete.
        return NO_VETO;
    }

    @Override
    public boolean onUpdate(Session s) {
        return NO_VETO;
    }

    @Override
    public boolean onDelete(Session s) {
        return NO_VETO;
    }

    /**
     * Loaded folders become known to {@link FolderInfoFactory#lookupInstance(String)}.
     */
    @Override
    public void onLoad(Session s, Serializable loadedId) {
        // Only named, non-lookup rows are registered, the same rule register applies. A loaded
        // version lower than the one already known does not replace it.
        if (!isLookupInstance() && name != null) {
            FolderInfoFactory.register(this);
        }
    }

    // Object *****************************************************************

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FolderInfo)) {
            return false;
        }
        // Only the id counts, so different versions and lookup instances of one folder are equal.
        return Objects.equals(getId(), ((FolderInfo) obj).getId());
    }

    @Override
    public int hashCode() {
        String i = getId();
        // Uses the same id as equals, so equal instances hash alike; a null id hashes to 0.
        return i != null ? i.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Shows the localized name, so lookup instances print their id.
        return "Folder '" + getLocalizedName() + "'";
    }
}
