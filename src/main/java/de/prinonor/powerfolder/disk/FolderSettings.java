/*
 * Holds the fixed mount settings of one folder on this server and works out where its system data
 * lives. The short constructor passes to the full one with no extra excludes, a non-dynamic mount,
 * the default system directory and no age-based archive cleanup. Only the local base directory is
 * checked for null, so every other value is stored exactly as given.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.util.Reject;

import java.nio.file.Path;

/**
 * The settings a folder is mounted with on this server: where its files are,
 * how it synchronizes and how many old versions it keeps.
 * <p>
 * Not to be confused with {@code domain.FolderSettings}, the per-folder row of
 * the database that says which server hosts a folder and where it is stored.
 */
public class FolderSettings {

    /**
     * Never null, because the full constructor checks it; getSystemSubDir also resolves against
     * it.
     */
    private final Path localBaseDir;
    private final SyncProfile syncProfile;
    private final String excludes;
    private final int archiveVersions;
    private final boolean mountedDynamically;
    /**
     * Null here means the default location, so read it through getSystemSubDir rather than expect
     * it to be set.
     */
    private final Path systemSubDir;
    private final int archiveCleanupDays;

    /**
     * @param localBaseDir
     *            the directory of the folder's files
     * @param syncProfile
     *            the sync profile
     * @param archiveVersions
     *            the number of old versions kept per file, 0 for none, -1 for
     *            all
     */
    public FolderSettings(Path localBaseDir, SyncProfile syncProfile, int archiveVersions) {
        this(localBaseDir, syncProfile, null, archiveVersions, false, null, 0);
    }

    /**
     * @param localBaseDir
     *            the directory of the folder's files
     * @param syncProfile
     *            the sync profile
     * @param excludes
     *            comma separated name patterns (with * and ?) of files to
     *            leave out besides the defaults, or null
     * @param archiveVersions
     *            the number of old versions kept per file, 0 for none, -1 for
     *            all
     * @param mountedDynamically
     *            true if the folder is mounted on demand from the database and
     *            therefore not recorded in the config
     * @param systemSubDir
     *            the directory of the folder's own data (index, archive,
     *            statistic), null for the system subdirectory in the local base
     * @param archiveCleanupDays
     *            old versions older than this many days are removed, 0 keeps
     *            them
     */
    public FolderSettings(Path localBaseDir, SyncProfile syncProfile, String excludes,
        int archiveVersions, boolean mountedDynamically, Path systemSubDir,
        int archiveCleanupDays)
    {
        Reject.ifNull(localBaseDir, "Local base dir is null");
        this.localBaseDir = localBaseDir;
        this.syncProfile = syncProfile;
        this.excludes = excludes;
        this.archiveVersions = archiveVersions;
        this.mountedDynamically = mountedDynamically;
        // Stored as given, so a null stays null and the fallback location is worked out again on
        // each read.
        this.systemSubDir = systemSubDir;
        this.archiveCleanupDays = archiveCleanupDays;
    }

    /** @return the directory of the folder's files. */
    public Path getLocalBaseDir() {
        return localBaseDir;
    }

    /** @return the sync profile, may be null for the default. */
    public SyncProfile getSyncProfile() {
        return syncProfile;
    }

    /** @return comma separated extra exclude patterns, or null. */
    public String getExcludes() {
        return excludes;
    }

    /**
     * Uses the meaning given on the constructors: 0 keeps no old versions and -1 keeps all of
     * them; any other value is passed through unchecked.
     */
    public int getArchiveVersions() {
        return archiveVersions;
    }

    /** @return true if the folder is mounted on demand and not recorded in the config. */
    public boolean isMountedDynamically() {
        return mountedDynamically;
    }

    /** @return the directory of the folder's own data. */
    public Path getSystemSubDir() {
        // With no explicit directory, the system subdirectory name is resolved under the base, so
        // a base of /data/f gives /data/f plus that name, as a new Path on every call.
        return systemSubDir != null ? systemSubDir
            : localBaseDir.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR);
    }

    /** @return the age in days after which old versions are removed, 0 for never. */
    public int getArchiveCleanupDays() {
        return archiveCleanupDays;
    }

    @Override
    public String toString() {
        // Leaves out the excludes, the system directory and the cleanup days, and shows the
        // dynamic flag only when it is set, e.g. FolderSettings [/data/f, profile, versions=3].
        return "FolderSettings [" + localBaseDir + ", " + syncProfile + ", versions="
            + archiveVersions + (mountedDynamically ? ", dynamic" : "") + "]";
    }
}
