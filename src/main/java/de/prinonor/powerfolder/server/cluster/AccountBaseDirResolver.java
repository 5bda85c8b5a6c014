/*
 * Derives the storage directory of an account's folders. It uses the account's stored base path
 * when storage stickiness is on and a path is set. Otherwise it takes the parent directory of a
 * probe folder path built by ServerFolderService, resolved against the folders base directory.
 * applyStickiness writes that derived directory into the account once, so later getBaseDir calls
 * return the stored path; the caller must store the account when it returns true.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.account.ServerFolderService;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Finds the directory that holds the folders of an account: the base path of
 * the account when accounts stick to their storage
 * ({@link ConfigurationServerEntry#STORAGE_STICKYNESS_ACCOUNTS}), else the
 * directory the folder path pattern
 * ({@link ConfigurationServerEntry#FOLDER_CREATE_PATH_PATTERN}) gives for the
 * account below the folders base directory.
 */
public class AccountBaseDirResolver extends PFComponent {

    /** Name of a folder that only serves to apply the path pattern. */
    private static final String PROBE_NAME = "probe";

    AccountBaseDirResolver(Controller controller) {
        super(controller);
    }

    /**
     * @return the directory of the account's folders, null if the folders of
     *         all accounts share one directory (the pattern has no account
     *         part).
     */
    public String getBaseDir(Account account) {
        Reject.ifNull(account, "Account is null");
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean(getController())
            && StringUtils.isNotBlank(account.getBasePath()))
        {
            return account.getBasePath();
        }
        // With stickiness off, or on but with no base path yet, the pattern decides; a pattern
        // that puts every folder straight into the base directory gives null.
        Path patternDir = accountDirOfPattern(account);
        return patternDir != null ? patternDir.toString() : null;
    }

    /**
     * Lets the account stick to the storage its folders are created in: an
     * account without base path gets the directory of its folders as base
     * path.
     *
     * @return true if the account changed and needs to be stored.
     */
    public boolean applyStickiness(Account account) {
        Reject.ifNull(account, "Account is null");
        // Nothing changes when stickiness is off or the account already has a base path, so an
        // existing path is never overwritten.
        if (!ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean(getController())
            || StringUtils.isNotBlank(account.getBasePath()))
        {
            return false;
        }
        Path dir = accountDirOfPattern(account);
        // With no account part in the pattern, the account sticks to the folders base directory
        // itself, so dir is never null below.
        if (dir == null) {
            dir = getController().getFolderRepository().getFoldersBasedir();
        }
        account.setBasePath(dir.toString());
        logFine(account.getUsername() + ": Sticks to storage " + dir);
        return true;
    }

    /** @return the directory of the pattern's account part, null if it has none. */
    private Path accountDirOfPattern(Account account) {
        // The probe FolderInfo is built like a real folder and only the parent directory of the
        // resulting path is kept; for example, a relative result a/b/probe yields a/b.
        String probePath = ServerFolderService.buildBaseFolderDirName(getController(), account,
            new FolderInfo(PROBE_NAME, PROBE_NAME));
        Path parent = Paths.get(probePath).getParent();
        // A result without a directory part, such as just probe, has no parent.
        if (parent == null) {
            return null;
        }
        // resolve returns an absolute parent unchanged and otherwise places it below the folders
        // base directory.
        return getController().getFolderRepository().getFoldersBasedir().resolve(parent);
    }
}
