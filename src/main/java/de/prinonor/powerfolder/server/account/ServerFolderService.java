package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FileLinkFilterModel;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.clientserver.SendInvitationEmail;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.search.LuceneIndexManager;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderAdminPermission;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.archive.ArchiveManager;
import de.prinonor.powerfolder.server.cluster.AccountInvitation;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.cluster.exception.MaxFoldersExceededException;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.FileLinkDAO;
import de.prinonor.powerfolder.server.dao.FolderSettingsDao;
import de.prinonor.powerfolder.server.federation.FederatedFolderPublisher;
import de.prinonor.powerfolder.server.federation.SharedSpacePublisher;
import de.prinonor.powerfolder.server.accountrule.LicenseCheck;
import de.prinonor.powerfolder.server.accountrule.SubscriptionCheck;
import de.prinonor.powerfolder.server.servlet.FolderPermissionSnapshot;
import de.prinonor.powerfolder.server.accounts.AccountTransactions;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.web.api.folder.GlobalFileSearch;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.util.ArchiveMode;
import de.prinonor.powerfolder.util.Base58;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the FolderService for the Server.
 */
public class ServerFolderService extends AbstractServerService implements FolderService {

    /**
     * Node infos of every server in the server DAO, refilled by the repeating task from the
     * constructor. Every read and write synchronizes on this list, because the refresh runs on the
     * scheduler while addNextHostingServer reads it on request threads. The list is empty until
     * the first refresh has run.
     */
    private final List<MemberInfo> cachedServers = new ArrayList<MemberInfo>();

    /**
     * Class-wide logger for the static helpers, which cannot reach the instance log methods of the
     * base service.
     */
    private static final Logger logger = Logger.getLogger(
        ServerFolderService.class.getName());

    /**
     * Registers the server-cache refresh as soon as the service is built, so the cache is filled
     * before hosting-server requests arrive.
     */
    public ServerFolderService(Controller controller) {
        super(controller);

        // Register scheduled task.
        getController().scheduleAndRepeat(() -> {
            // The task runs right away (delay 0) and then every 1000 * 60 ms, so the cache lags
            // the server DAO by at most a minute. Clearing and refilling inside one synchronized
            // block means no reader ever sees a half-filled list.
            synchronized (cachedServers) {
                cachedServers.clear();
                for (ServerInfo serverInfo : getDAOProvider().getServerDAO().getAllServers()) {
                    cachedServers.add(serverInfo.getNode());
                }
            }
        }, 0, 1000 * 60);

    }


    // ########## Folder creation ##########

    /**
     * Creates a folder with the default encryption setting of the server.
     */
    @Override
    public void createFolder(FolderInfo folderInfo) {
        // Passes no sync profile and no base path. The (String) null cast picks the String
        // overload, which turns a blank path into a null Path. Encryption follows the server
        // default reported by EncryptedFileSystemUtils.
        createFolder(folderInfo, null, (String) null,
            EncryptedFileSystemUtils.isEncryptionActivatedAndDefault(getController()));
    }

    @Override
    public void createFolder(FolderInfo folderInfo, SyncProfile syncProfile) {
        // Same as the single-argument form, but the folder is never encrypted, whatever the server
        // default is.
        createFolder(folderInfo, syncProfile, (String) null, false);
    }

    @Override
    public void createFolder(FolderInfo folderInfo, SyncProfile syncProfile,
                             String basePathStr, boolean encrypted) {

        // A null or blank string means there is no explicit base path, so createFolder later
        // computes one from the owner and the path pattern. Any other string is parsed as given.
        Path basePath = null;
        if (StringUtils.isNotBlank(basePathStr)) {
            basePath = Paths.get(basePathStr);
        }
        createFolder(folderInfo, syncProfile, basePath, encrypted);
    }

    /**
     * Validates the request, chooses or reuses a base path, mounts the folder and gives the caller
     * the folder permission. When this service already hosts the folder, only the permission is
     * handed out.
     */
    @Override
    public void createFolder(final FolderInfo folderInfo,
        SyncProfile syncProfile, Path basePath, boolean encrypted)
    {
        Reject.ifNull(folderInfo, "Folder is null");

        // A slash anywhere in the name is refused, and that also covers any "../" sequence. The
        // name therefore stays a single segment when it is placed into the storage path.
        Reject.ifTrue(folderInfo.getName().contains("/") ||
            folderInfo.getName().contains("../"), "Illegal name");
        Reject.ifBlank(folderInfo.getName(), "Folder name must not be blank");

        // When this service already hosts the folder (mounted here or stored in the cloud, and not
        // in the federation), no second copy is made. The caller only gets the folder permission,
        // and the method returns before the create permission, quota and folder-limit checks.
        boolean alreadyBackedUp = isHostedOnThisService(folderInfo);
        if (alreadyBackedUp) {
            logFine("Not creating backup for folder. " + folderInfo +
                " already backed up on this service.");
            SecurityService securityService = getService(SecurityService.class);
            securityService.obtainFolderPermission(folderInfo);
            return;
        }

        // From here on FolderCreatePermission is required. The account returned by
        // requiresPermission is the one every later check and log uses.
        Account account = requiresPermission(FolderCreatePermission.INSTANCE);

        // If quota is zero, no cloud folder creation for non-admins
        if (!account.hasPermission(AdminPermission.INSTANCE) &&
            account.getOSSubscription().getStorageSize() == 0) {
            // Admins pass this check. Any other account needs a non-zero storage size in its
            // subscription, so a subscription with storage size 0 gets this exception even with
            // FolderCreatePermission.
            throw new SecurityException(account.getUsername() +
                " not allowed to create folders with zero quota");
        }

        // Check max folders
        if (account.getMaxFolders() != null &&
            account.getMaxFolders() >= 0 &&
            account.getFolders().size() >= account.getMaxFolders())
        {
            // A null or negative maximum means no limit. With maxFolders = 3 and three folders
            // held, 3 >= 3 throws. With maxFolders = 0, every attempt throws.
            throw new MaxFoldersExceededException(account);
        }

        // Continue with folder creation if
        // - Folder does not exist,
        // - folder name is different or
        // - folder name is same, but owner is different than requester
        if (basePath != null) {
            // Admin permission required for a given base path
            requiredAdminPermission();
        } else {
            // Without an explicit base path, the caller's charged folders are scanned for a name
            // clash that ignores case. The entry equal to the requested folder is skipped, so
            // creating a folder the caller already has does not count as a clash.
            for (FolderInfo foInfo : account.getFoldersCharged()) {
                if (foInfo.equals(folderInfo)) {
                    // Skip own folder
                    continue;
                }
                // A clash such as "docs" against an existing "Docs" is fatal when the requested
                // folder has no stored owner or the caller owns it. When another account owns it,
                // the scan just continues.
                if (folderInfo.getName().equalsIgnoreCase(foInfo.getName())) {
                    Account currentOwnerAccount = getDAOProvider().getAccountDAO().findOwner(folderInfo);
                    if (currentOwnerAccount == null || account.equals(currentOwnerAccount)) {
                        // Error! Already got a folder with same name
                        // in folders but ID is not matching
                        throw new IllegalArgumentException(
                            account.getUsername() + ": " +
                                "Not creating duplicate " + folderInfo +
                                ": Already got " + foInfo);
                    }
                }
            }
        }

        FolderRepository folderRepository = getController().getFolderRepository();

        // Retrieve folder setttings for re-mount
        FolderSettings fs = null;
        // With dynamic mounting, stored folder settings supply the base path used before, so the
        // folder is mounted again in the same directory. The settings object fs stays in scope for
        // the archive and profile overrides below.
        if (basePath == null) {
            if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
                fs = getDAOProvider().getFolderSettingsDao().findByID(folderInfo.id);
                if (fs != null && fs.getBasePath() != null) {
                    basePath = fs.getBasePath();
                }
            }
        }

        // Build the base path if none is given, else replace a different
        // folder mounted at the given path.
        if (basePath == null) {
            // The owner decides whose username and base path go into the directory name. The
            // requester becomes the owner for path purposes only when no owner is stored yet.
            Account owner = getDAOProvider().getAccountDAO().findOwner(folderInfo);
            if (owner == null) {
                owner = account; // this is the first account to create this
                                 // folder... so make is the owner.
            }
            // createFolderPath can also unmount a clashing folder or choose a fresh directory,
            // depending on the duplicate-handling settings it reads.
            basePath = createFolderPath(getController(), owner,
                folderInfo, encrypted);
        } else {
            // For a given or remembered base path, another folder already mounted there is
            // unmounted, with false passed to removeFolder, before the new folder takes the
            // directory over. A folder with equal info at that path is kept.
            Folder existingFolder = folderRepository.findExistingFolder(basePath);
            if (existingFolder != null && !existingFolder.getInfo().equals(folderInfo)) {
                if (isWarning()) {
                    logWarning("Folder " + existingFolder.getName() + "/" +
                        existingFolder.getId() + " at " + basePath +
                        ". Replacing it with " + folderInfo.getName() +
                        "/" + folderInfo.getId());
                }
                getController().getFolderRepository().removeFolder(existingFolder, false);
            }
        }

        // The configured archive count and the given or default profile are the defaults. Under
        // dynamic mounting, stored settings override both, and a non-blank stored profile field
        // list replaces the profile.
        int archiveVersions = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController());
        SyncProfile syncProfieToUse = syncProfile != null ?
            syncProfile : SyncProfile.getDefault(getController());
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            if (fs != null) {
                archiveVersions = fs.getArchiveVersions();
                if (StringUtils.isNotBlank(fs.getSyncProfile())) {
                    syncProfieToUse = SyncProfile.getSyncProfileByFieldList(
                        fs.getSyncProfile());
                }
            }
        }

        // Check if basePath is not already used by an other existing folder
        // cloud folder. (belonging to this user or not).
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController())) {
            // Under dynamic mounting, the settings table decides which folder owns a path. When
            // the stored settings for this base path belong to another folder ID, creation stops
            // with only a warning, so the caller gets neither a folder nor an exception.
            FolderSettings settings = getDAOProvider().getFolderSettingsDao().findByBasePath(basePath.toString());
            if (settings != null && !settings.getId().equals(folderInfo.getId())) {
                logWarning("Not creating duplicate " + folderInfo +
                    ". Wanted to create ID:" + folderInfo.getId() +
                    ", is already existing ID:" + settings.getId() +
                    " at " + basePath);
                return;
            }
        }

        // Mounting happens only after every check has passed. The disk-level FolderSettings, a
        // different class from the domain FolderSettings read above, carries the path, profile and
        // archive count into the repository.
        Folder folder = folderRepository.createFolder(folderInfo,
            new de.prinonor.powerfolder.disk.FolderSettings(basePath,
                syncProfieToUse, archiveVersions));

        // Default exclude patterns are added right after mounting, before the permission is handed
        // out.
        folder.addDefaultExcludes();

        // Permission is obtained only after the folder exists, the same call as on the early
        // return for already hosted folders.
        SecurityService securityService = getService(SecurityService.class);
        securityService.obtainFolderPermission(folderInfo);

        logInfo("Created new " + folder.getInfo() + ": "
            + folder.getPhysicalDir().toAbsolutePath().toString() + " for "
            + getAccount() + " from " + WebAuth.describeSession());

        // A snapshot of the folder's permissions is stored last, once the folder and the caller's
        // permission are in place.
        new FolderPermissionSnapshot(folderInfo).store(getController());
    }

    // ########## Folder relocating ##########

    /**
     * Builds full relative path of a folder all under the storage path.
     *
     * @param withFOID
     *            true if the folder id should get included in the path.
     * @param encrypted
     *            true if this should be a data vault based folder
     * @return the storage dir name
     */

    public static String buildFolderDirName(Controller controller,
                                            Account accountOwner, FolderInfo foInfo, boolean withFOID,
                                            boolean encrypted) {

        // Starts from the expanded pattern. Any folder ID suffix and the ".crypto" suffix are
        // appended in that order.
        String pathName = buildBaseFolderDirName(controller, accountOwner, foInfo);

        // Append folder ID to path?
        if (withFOID) {
            // The ID is appended after a dash once invalid filename characters are removed. For
            // example, base "alice/Docs" with ID "x1" and encrypted true gives
            // "alice/Docs-x1.crypto".
            pathName += "-";
            String folderIdFiltered = PathUtils.removeInvalidFilenameChars(foInfo.getId());
            pathName += folderIdFiltered;
        }

        if (encrypted) {
            pathName += ".crypto";
        }
        return pathName;
    }

    /**
     * Expands FOLDER_CREATE_PATH_PATTERN for one folder and owner into a relative directory name
     * with no leading or trailing slash. The placeholders are $usernameprefix, $usernamemd5,
     * $username, $foldernamemd5, $folderidmd5 and $foldername. Besides computing the name, it may
     * rewrite and save the server configuration when FOLDER_CREATE_PATH_USERNAME is false.
     */
    public static String buildBaseFolderDirName(Controller controller,
                                                Account accountOwner,
                                                FolderInfo foInfo) {

        String foname = foInfo.getLocalizedName();
        String foCreationPathPattern = ConfigurationServerEntry.FOLDER_CREATE_PATH_PATTERN
            .getValue(controller);
        // With account stickiness, an owner who has a base path gets just the folder name, because
        // resolveFolderPath then resolves that name against the owner's own base path rather than
        // the shared one.
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS
            .getValueBoolean(controller)) {
            if (StringUtils.isNotBlank(accountOwner.getBasePath())) {
                foCreationPathPattern = "$foldername";
            }
        }

        // Name is not filled - use name from server core
        if (StringUtils.isBlank(foname)) {
            // A FolderInfo without a localized name is looked up by ID in the folder info store to
            // recover one. When that also yields nothing, "NO_NAME" is used.
            FolderInfo info = DAOProvider.getInstance(controller).getFolderInfoDAO().findByID(foInfo.id);
            if (info != null) {
                foname = info.getLocalizedName();
            }
        }
        if (StringUtils.isBlank(foname)) {
            // Use default if problem
            foname = "NO_NAME";
        }

        String foldername;
        // Either every character of the name is kept or the characters invalid in filenames are
        // removed, as configured.
        if (ConfigurationServerEntry.FOLDER_CREATE_ALLOW_ALLCHARS
            .getValueBoolean(controller))
        {
            foldername = foname;
        } else {
            foldername = PathUtils.removeInvalidFilenameChars(foname);
        }

        // Migrate old setting to new
        if (!ConfigurationServerEntry.FOLDER_CREATE_PATH_USERNAME
            .getValueBoolean(controller))
        {
            // The pattern was already read into foCreationPathPattern above, so this call still
            // expands the pattern it read. Only later calls see "$foldername". Removing the key
            // and saving the config makes the change persistent.
            ConfigurationServerEntry.FOLDER_CREATE_PATH_PATTERN.setValue(
                controller, "$foldername");
            ConfigurationServerEntry.FOLDER_CREATE_PATH_USERNAME
                .removeValue(controller);
            logger.warning("Migrated folder directory settings. "
                + "new pattern: "
                + ConfigurationServerEntry.FOLDER_CREATE_PATH_PATTERN
                .getValue(controller));
            controller.saveConfig();
        }

        String pathName;
        // The username part is the owner's name without invalid filename characters, or empty when
        // the name is blank.
        String userNamePart = "";
        if (StringUtils.isNotBlank(accountOwner.getUsername())) {
            userNamePart = PathUtils.removeInvalidFilenameChars(accountOwner
                .getUsername());
        }
        // $usernameprefix takes the first two characters only when the part is longer than two.
        // For example, "alice" gives "al", while "jo" stays "jo".
        if (userNamePart.length() > 2) {
            pathName = foCreationPathPattern.replace("$usernameprefix",
                userNamePart.substring(0, 2));
        } else {
            pathName = foCreationPathPattern.replace("$usernameprefix",
                userNamePart);
        }
        // Order matters: each md5 placeholder and $usernameprefix is replaced before the shorter
        // placeholder it starts with. Otherwise replacing $username would turn $usernamemd5 into
        // the name followed by "md5". For example, pattern "$usernameprefix/$username/$foldername"
        // with owner "alice" and folder "Docs" gives "al/alice/Docs".
        pathName = pathName
            .replace("$usernamemd5", hashPathSegment(userNamePart))
            .replace("$username", userNamePart)
            .replace("$foldernamemd5", hashPathSegment(foldername))
            .replace("$folderidmd5", hashPathSegment(foInfo.id));
        pathName = pathName.replace("$foldername", foldername).trim();
        // The trailing slash is removed and a leading one stripped, so the name resolves beneath
        // the base directory instead of as an absolute path.
        pathName = Util.removeLastSlashFromURI(pathName);
        if (pathName.startsWith("/")) {
            pathName = pathName.substring(1);
        }

        return pathName;
    }

    /**
     * Computes the absolute directory for a folder that has no base path yet. Depending on
     * configuration, it also clears or avoids whatever already uses that spot. It is reached only
     * through createFolderPath.
     */
    private static Path resolveFolderPath(Controller controller, Account accountOwner, FolderInfo foInfo) {
        FolderRepository folderRepo = controller.getFolderRepository();

        // If this is a SubFolder. Location is inside root Folders's basedir
        if (foInfo.isSubFolder()) {
            // A subfolder whose top folder is mounted here lives at its relative location inside
            // the top folder's local base. When the top folder is not mounted, the subfolder falls
            // through and gets a storage path like a top folder.
            Folder topFolder = folderRepo.getFolder(foInfo.getTopFolder());
            if (topFolder != null) {
                // Root exists, take it. Postfix path with location
                Path foPath = topFolder.getLocalBase().resolve(foInfo.getLocation().getRelativeName());
                return foPath.toAbsolutePath();
            }
        }

        // The shared folders base directory is the default. With account stickiness, an owner's
        // own base path replaces it, matching the short name chosen in buildBaseFolderDirName.
        Path baseDir = folderRepo.getFoldersBasedir();
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS
            .getValueBoolean(controller))
        {
            if (StringUtils.isNotBlank(accountOwner.getBasePath())) {
                baseDir = Paths.get(accountOwner.getBasePath());
            }
        }

        Path folderPath = baseDir.resolve(
            buildBaseFolderDirName(controller, accountOwner, foInfo));

        // Exactly one of three strategies applies, in this order. Avoid-dupes unmounts and
        // replaces any folder found at the path or by name. Use-existing reuses the directory
        // unless another folder's settings claim it. Otherwise a fresh empty directory is always
        // chosen.
        if (ConfigurationEntry.FOLDER_CREATE_AVOID_DUPES
            .getValueBoolean(controller))
        {
            // Search for the folder at the path, else by its name
            Folder folder = folderRepo.findExistingFolder(folderPath);
            // When nothing is mounted at the computed path, a folder is looked up by the requested
            // folder's name.
            if (folder == null) {
                folder = folderRepo.findExistingFolder(foInfo.getName());
            }

            if (folder != null) {
                logger.warning("Deleting folder: " + folder + " at "
                    + folderPath + ". Replacing it with " + foInfo);
                // Remove old and register new.
                controller.getFolderRepository().removeFolder(folder, true);

                // The replaced folder's data moves to the deleted-items directory only when
                // FOLDERS_DELETE_CONTENTS is set. Otherwise its files stay where the new folder is
                // about to be mounted.
                if (ConfigurationServerEntry.FOLDERS_DELETE_CONTENTS
                    .getValueBoolean(controller)) {
                    moveToDeletedDir(controller, folder.getInfo(), folderPath);
                }
            }
        } else if (ConfigurationEntry.FOLDER_CREATE_USE_EXISTING
            .getValueBoolean(controller)) {
            // Use existing folder or create new one:

            FolderSettings fs =  DAOProvider.getInstance(controller)
                .getFolderSettingsDao().findByBasePath(folderPath.toString());
            // Reuse is allowed when no settings claim the path or they belong to this same folder.
            // The existence check here only decides whether to log.
            if (fs == null || fs.getFolder().equals(foInfo)) {
                // Folder did not exist, or was the same folder. Use existing
                if (Files.exists(folderPath)) {
                    logger.fine("Using existing directory " + folderPath
                        + " for " + foInfo);
                }
            } else {
                // Create new folder with new name e.g. add "-2"
                folderPath = PathUtils.createEmptyDirectory(
                    folderPath.getParent(),
                    folderPath.getFileName().toString());
                logger.fine("Using new directory " + folderPath
                    + " for " + foInfo
                    + ". Found existing folder "
                    + fs.getFolder().getName() + "/"
                    + fs.getFolder().getId() + " @ "
                    + fs.getStoragePathAsString());
            }
        } else {
            // Name it folder, folderWithIndex if exists. folderWithIndex++ and
            // repeat
            folderPath = PathUtils.createEmptyDirectory(folderPath.getParent(),
                folderPath.getFileName().toString());
        }

        return folderPath.toAbsolutePath();
    }

    /**
     * Creates the path for the folder.
     *
     * @param encrypted
     *            if true the path will have the crypto suffix to mark it as a
     *            data vault.
     * @return the path
     */
    public static Path createFolderPath(Controller controller,
                                        Account accountOwner, FolderInfo foInfo,
                                        boolean encrypted) {
        // Encrypted folders swap the plain directory for one with the ".crypto" suffix. For
        // example, /data/alice/Docs becomes /data/alice/Docs.crypto.
        Path folderPath = resolveFolderPath(controller, accountOwner, foInfo);

        // An empty plain directory is deleted and the suffixed one created in its place. A missing
        // or non-empty plain directory is left alone and only the returned path changes. Errors
        // from either step are ignored, so the returned path may not exist.
        if (encrypted) {
            // Encrypted data vault. Append suffix to path.
            boolean emptyDir = Files.exists(folderPath)
                && PathUtils.isEmptyDir(folderPath);
            if (emptyDir) {
                try {
                    Files.delete(folderPath);
                } catch (IOException e) {
                    // Ignore this
                }
            }
            folderPath = Paths.get(folderPath.toString()
                + ".crypto");
            if (emptyDir) {
                try {
                    Files.createDirectory(folderPath);
                } catch (IOException e) {
                    // Ignore this
                }
            }
        }
        return folderPath.toAbsolutePath();
    }

    /**
     * Returns false, never throws, for a missing account, a null or non-subfolder info, or a blank
     * target. True needs write access to the subfolder's root (empty path) and to the new parent
     * path inside the top folder.
     */
    public boolean canWriteSubFolder(FolderInfo subFolderInfo, String newParentPath) {
        Account account = getAccount();
        if (account == null) {
            return false;
        }
        if (subFolderInfo == null) {
            return false;
        }
        if (!subFolderInfo.isSubFolder()) {
            return false;
        }
        if (StringUtils.isBlank(newParentPath)) {
            return false;
        }

        // A subfolder without a top folder is refused as well, because the new parent is checked
        // against that top folder.
        FolderInfo oldTopFolder = subFolderInfo.getTopFolder();
        if (account.hasWritePermissions(subFolderInfo, "") && oldTopFolder != null &&
            account.hasWritePermissions(oldTopFolder, newParentPath))
        {
            return true;
        }
        return false;
    }


    /**
     * Copies a directory tree inside one top folder. Every subfolder the copy creates is then
     * registered with the grants of its source and ownership for the top folder's owner.
     */
    @Override
    public boolean copyTree(FolderInfo topFolderInfo, String sourceRelPath, String targetRelPath) {
        Reject.ifNull(topFolderInfo, "TopFolderInfo is null");
        Reject.ifBlank(sourceRelPath, "Source is null");
        Reject.ifBlank(targetRelPath, "Target is null");
        // Authorization comes before the hosting check, so a caller without the needed access gets
        // NotAuthorizedException even for folders that are not hosted here.
        if (!canCopyTree(topFolderInfo, sourceRelPath, targetRelPath)) {
            throw new NotAuthorizedException();
        }
        Account account = getAccount();

        Folder topFolder = topFolderInfo.getFolder(getController());
        if (topFolder == null) {
            logWarning(topFolderInfo + ": Not hosted here - unable to copy "
                    + sourceRelPath);
            return false;
        }
        // Refuse if the source holds a subfolder the caller may not read.
        for (FolderInfo interrupted : topFolder.interruptedSubFoldersIn(sourceRelPath)) {
            // A single unreadable subfolder inside the source aborts the whole copy before
            // anything is written.
            if (account.getAllowedAccess(interrupted) == AccessMode.NO_ACCESS) {
                logWarning(account.getUsername()
                        + ": Refused to copy " + sourceRelPath + " - it holds "
                        + interrupted.locationPath()
                        + ", which this account may not read");
                return false;
            }
        }

        // Folder.copyTree maps each source subfolder to the subfolder created for it in the copy.
        // Null counts as failure. An empty map succeeds with nothing to register.
        Map<FolderInfo, Folder> newSubFolders = topFolder.copyTree(
                sourceRelPath, targetRelPath);
        if (newSubFolders == null) {
            return false;
        }

        // The owner is read once and granted owner rights on each new subfolder, because
        // copyPermissions skips owner grants. Without a stored owner, the copies carry only the
        // explicit grants.
        Account owner = getDAOProvider().getAccountDAO().findOwner(topFolderInfo);
        for (Map.Entry<FolderInfo, Folder> entry : newSubFolders.entrySet()) {
            FolderInfo oldInfo = entry.getKey();
            FolderInfo newInfo = entry.getValue().getInfo();
            getDAOProvider().getFolderInfoDAO().store(newInfo);
            // The copy gets the explicit permissions of its source.
            copyPermissions(oldInfo, newInfo);
            if (owner != null) {
                owner.grant(FolderPermission.owner(newInfo));
                getDAOProvider().getAccountDAO().store(owner);
            }
            logInfo(newInfo + ": Copied from " + oldInfo.locationPath()
                    + " - interruption and explicit permissions carried along");
        }
        return true;
    }

    /**
     * Carries the grants of oldInfo over to the folder copied from it.
     * <p>
     * Owner grants are left out.
     */
    private void copyPermissions(FolderInfo oldInfo, FolderInfo newInfo) {
        // Accounts and groups are handled in two passes. Each holder of a grant on the source
        // folder receives the same access mode on the copy and is stored again.
        AccountStore store = getDAOProvider().getAccountDAO();
        for (Account granted : store.findByFolderPermission(oldInfo)) {
            FolderPermission grant = granted.getPermissionFor(oldInfo);
            // A holder whose grant cannot be read back, or whose grant is OWNER, is skipped, so
            // ownership of the copy is set only by the caller.
            if (grant == null || grant.getMode() == AccessMode.OWNER) {
                continue;
            }
            granted.grant(FolderPermission.get(newInfo, grant.getMode()));
            store.store(granted);
        }

        // Groups follow the same rule as accounts and are stored through the group store.
        for (Group granted : getDAOProvider().getGroupDAO().findWithFolderPermission(oldInfo)) {
            FolderPermission grant = granted.getPermissionFor(oldInfo);
            if (grant == null || grant.getMode() == AccessMode.OWNER) {
                continue;
            }
            granted.grant(FolderPermission.get(newInfo, grant.getMode()));
            getDAOProvider().getGroupDAO().store(granted);
        }
    }

    // ########## Handling of subfolders ##########

    /**
     * Moves a subfolder to a different location within its top folder.
     *
     * @param folderInfo
     *            the folder to move. Must be a subfolder.
     * @param newParentPath
     *            the new location of the folder.
     * @return if the folder was moved. Has failed if the folder is not hosted
     *         on this server or the move failed.
     */
    @Override
    public boolean moveSubFolder(FolderInfo folderInfo, String newParentPath) {
        // Only subfolders can be moved here. A blank target path is rejected before any permission
        // check.
        Reject.ifNull(folderInfo, "SubFolderInfo is null");
        Reject.ifBlank(newParentPath, "Location is null");
        Reject.ifFalse(folderInfo.isSubFolder(), folderInfo + ": Not a subfolder");

        // canWriteSubFolder needs write access both at the subfolder and at the target inside the
        // top folder.
        if (!canWriteSubFolder(folderInfo, newParentPath)) {
            throw new NotAuthorizedException();
        }

        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            logWarning(folderInfo + ": Not hosted here - unable to move it to "
                + newParentPath);
            return false;
        }

        // Also remember subfolders. They move with their parent and need their
        // database entries rewritten.
        List<FolderInfo> subFolderInfos = getSubFolderInfos(folder);

        // The old location is read before the move, because the folder's info changes with it. The
        // subfolder list above was also gathered before the move so it can be stored afterwards.
        String oldPath = folder.getInfo().locationPath();
        // Folder.move returns the folder at its new place, or null when the move failed. In that
        // case nothing is stored and no link is touched.
        Folder newParent = folder.move(newParentPath);
        if (newParent == null) {
            return false;
        }

        // Store the moved folder and its subfolders
        getDAOProvider().getFolderInfoDAO().store(newParent.getInfo());
        // Each subfolder is looked up again after the move to store its updated info. One that is
        // no longer mounted is skipped.
        for (FolderInfo subFolder : subFolderInfos) {
            Folder subFolderR = subFolder.getFolder(getController());
            if (subFolderR != null) {
                getDAOProvider().getFolderInfoDAO().store(subFolderR.getInfo());
            }
        }

        // Public links below the old location follow the folder.
        int movedLinks = moveFileLinks(newParent.getInfo().getTopFolder(),
            oldPath, newParent.getInfo().locationPath());

        logInfo(newParent.getInfo() + ": Moved to "
            + newParent.getInfo().locationPath() + " with "
            + subFolderInfos.size() + " subfolder(s) below it and "
            + movedLinks + " public link(s)");
        return true;
    }

    /**
     * Rewrites the relative names of public links after a folder moved.
     *
     * @return the number of links moved
     */
    private int moveFileLinks(FolderInfo topFolderInfo, String oldPath, String newPath) {
        // Nothing is rewritten when there is no top folder or the path did not change. Links with
        // a blank relative name are ignored.
        if (topFolderInfo == null || oldPath.equals(newPath)) {
            return 0;
        }
        FileLinkDAO fileLinkDao = getDAOProvider().getFileLinkDAO();
        List<FileLink> moved = new ArrayList<>();
        for (FileLink fileLink : fileLinkDao.findByFolder(topFolderInfo)) {
            String relativeName = fileLink.getRelativeName();
            if (StringUtils.isBlank(relativeName)) {
                continue;
            }
            // A link moves when it names the old path itself or lies beneath it. The prefix
            // includes the slash, so "Docs2" is not matched for "Docs". For example, old "A/Docs"
            // and new "B/Docs" turn "A/Docs/x.pdf" into "B/Docs/x.pdf".
            if (relativeName.equals(oldPath)) {
                fileLink.moveTo(newPath);
                moved.add(fileLink);
            } else if (relativeName.startsWith(oldPath + "/")) {
                fileLink.moveTo(newPath + relativeName.substring(oldPath.length()));
                moved.add(fileLink);
            }
        }
        // Changed links are stored in a single storeAll call, which is skipped when nothing
        // changed.
        if (!moved.isEmpty()) {
            fileLinkDao.storeAll(moved);
        }
        return moved.size();
    }

    /**
     * Whether {@link #copyTree} would be allowed to copy the tree: the source
     * must be readable and the target writable.
     */
    public boolean canCopyTree(FolderInfo topFolderInfo, String sourceRelPath,
            String targetRelPath) {
        // Returns false for a missing account or any null or blank input. Otherwise the source
        // path must grant some access and the target path must be writable, both inside the same
        // top folder.
        Account account = getAccount();
        if (account == null || topFolderInfo == null
                || StringUtils.isBlank(sourceRelPath) || StringUtils.isBlank(targetRelPath)) {
            return false;
        }
        return account.getAllowedAccess(topFolderInfo, sourceRelPath)
                != AccessMode.NO_ACCESS
            && account.hasWritePermissions(topFolderInfo, targetRelPath);
    }

    /**
     * @return All subfolders of the given Folder
     */
    private List<FolderInfo> getSubFolderInfos(Folder folder) {
        // Collects the info of every mounted subfolder the repository lists for the folder.
        List<FolderInfo> subfolders = new ArrayList<FolderInfo>();
        for (Map.Entry<?, ? extends Folder> sub : getController().getFolderRepository()
            .getSubFolders(folder).entrySet())
        {

            Folder subFolder = sub.getValue();
            // Null entries and the folder itself are left out, so a caller gets only the folders
            // below it.
            if (subFolder != null && subFolder != folder) {
                subfolders.add(subFolder.getInfo());
            }
        }
        return subfolders;
    }

    /**
     * Rename a folder.
     */
    @Override
    public boolean renameFolder(FolderInfo folderInfo, String newName) {
        Reject.ifNull(folderInfo, "FolderInfo is null");
        Reject.ifNull(newName, "Name is null");

        // Only folder admins may rename. The current owner is read for the second duplicate scan
        // and for the log.
        Account account = requiresPermission(FolderPermission.admin(folderInfo));
        Account currentOwnerAccount = getDAOProvider().getAccountDAO().findOwner(folderInfo);
        Member caller = getCallSource();
        logFine("Trying to rename folder '" + folderInfo.getLocalizedName() +
            "'/" + folderInfo.getId() +
            " to '" + newName + "'. Member: " +
            (caller == null ? "n/a" : caller) +
            ", Account: " +
            (currentOwnerAccount == null ? "n/a" : currentOwnerAccount));

        // A name with both parentheses that PathUtils.isSameName matches to the current name or
        // localized name counts as done. True is returned and nothing is changed.
        if (newName.contains("(") && newName.contains(")") &&
            (PathUtils.isSameName(folderInfo.getName(), newName) ||
                PathUtils.isSameName(folderInfo.getLocalizedName(), newName))) {
            logWarning("Folder names are same. New name " + newName +
                ". Old name " + folderInfo.getLocalizedName());
            return true;
        }

        // Search for name in all foldersCharged first.
        for (FolderInfo foInfo : account.getFoldersCharged()) {
            // The name must be unused among the caller's charged folders. Unlike createFolder,
            // this test is case-sensitive. A clash returns false rather than throwing.
            if (!foInfo.equals(folderInfo) && foInfo.getName().equals(newName)) {
                logWarning("Folder name already existing. New Name " + newName + ". existing name " +
                    foInfo.getLocalizedName() + " of '" + account.getUsername() + "'");
                return false;
            }
        }

        // Search for name in all owner's foldersCharged.
        if (currentOwnerAccount != null) {
            // The same scan runs over the owner's charged folders, so an admin cannot rename the
            // folder into a clash with the owner's other folders.
            for (FolderInfo foInfo : currentOwnerAccount.getFoldersCharged()) {
                if (!foInfo.equals(folderInfo) && foInfo.getName().equals(newName)) {
                    logWarning("Folder name already existing. New Name " + newName
                        + ". existing  name " +
                        foInfo.getLocalizedName() + " of '" + currentOwnerAccount.getUsername() + "'");
                    return false;
                }
            }
        }

        // Root folder. Rename it.
        FolderInfo fRepoInfo = getController().getFolderRepository()
            .renameFolder(folderInfo, newName);
        // The repository returns the renamed info. That info is what gets stored and, when
        // federated sharing is on, published.
        getDAOProvider().getFolderInfoDAO().store(fRepoInfo);

        // Every account and group holding a permission on the folder is stored again after the
        // rename. Nothing else changes on them here.
        AccountStore as = getDAOProvider().getAccountDAO();
        for (Account acc : as.findByFolderPermission(folderInfo)) {
            as.store(acc);
        }

        // Additionally update the groups if there are some
        for (Group group : getDAOProvider().getGroupDAO().findWithFolderPermission(folderInfo)) {
            getDAOProvider().getGroupDAO().store(group);
        }

        // With federation and federated sharing both enabled, the rename is published unless the
        // folder is itself stored in the federation.
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
            .getValueBoolean(getController()) &&
            ConfigurationEntry.SERVER_FEDERATED_SHARING
                .getValueBoolean(getController()))
        {
            boolean federated = DAOProvider.getInstance(getController())
                .getFolderSettingsDao().isStoredInFederation(fRepoInfo);
            if (!federated) {
                // Notify federation about rename
                new FederatedFolderPublisher(getController()).publish(fRepoInfo);
            }
        }

        logInfo(folderInfo + ": Renamed to " + fRepoInfo
            + ". Device: " + (caller == null ? "n/a" : caller)
            + ", Account: " + (currentOwnerAccount == null ? "n/a" : currentOwnerAccount));
        return true;
    }
    
    // ########## Invitation to join folder ##########

    /**
     * Sends an invitation email to a folder.
     */
    @Override
    @Deprecated
    public void sendInvitationEmail(
        SendInvitationEmail sendInvitationEmail)
    {
        // Uses the non-distributed mode, so sendInvitation starts the mail on the IO provider
        // instead of sending inline.
        sendInvitationEmail(sendInvitationEmail, false);
    }

    @Override
    @Deprecated
    public void sendInvitationEmail(SendInvitationEmail sendInvitationEmail,
                                    boolean sendInvitationAsDistributedOperation)
    {
        // Only the Invitation is taken from the wrapper, and all checks happen in sendInvitation.
        Invitation invitation = sendInvitationEmail.getInvitation();
        // Delegating to the newest service implementation
        sendInvitation(invitation, sendInvitationAsDistributedOperation);
    }

    /**
     * Sends an invitation to a folder.
     */
    @Override
    @Deprecated
    public void inviteUser(Invitation invitation, String user) {
        // The recipient must equal the user argument, ignoring case. The folder-admin check
        // happens later, in sendInvitation.
        Reject.ifNull(invitation, "Invitation is null!");
        Reject.ifTrue(StringUtils.isEmpty(user), "User is empty");
        Reject.ifFalse(invitation.getRecipient().equalsIgnoreCase(user),
            "Recipient mismatch");
        // User needs to be logged
        requiresLogin();
        sendInvitation(invitation, false);
    }

    @Override
    public Invitation createInvitation(FolderPermission permission) {
        // Folder admins only. When the folder is not mounted on this node, the result is null, not
        // an error.
        if (!hasAdminPermission(permission)) {
            throw new NotAuthorizedException();
        }
        Folder folder = getController().getFolderRepository().getFolder(permission.getFolder());
        if (folder == null) {
            return null;
        }
    		return folder.createInvitation(permission);
    }

    /**
     * Returns false instead of throwing for a missing account or permission. Only admin rights on
     * the permission's folder count, whatever mode the permission itself carries.
     */
    public boolean hasAdminPermission(FolderPermission permission) {
        Account account = getAccount();
        return account != null && permission != null &&
            account.hasPermission(FolderPermission.admin(permission.getFolder()));
    }

    @Override
    public void sendInvitation(Invitation invitation,
                               boolean sendInvitationAsDistributedOperation) {

        // Invitations need a folder and a non-blank recipient. The inviter must be an admin of
        // that folder.
        Reject.ifNull(invitation, "Request is null");
        Reject.ifNull(invitation.folder, "Folder info is null");
        Reject.ifBlank(invitation.getRecipient(), "Recipient is blank");

        Account account = requiresPermission(
            FolderPermission.admin(invitation.folder));
        FolderPermission permToSet = invitation.getPermission();
        // If it is about setting FolderAdminPermission
        // but it is not enabled do nothing
        if (permToSet instanceof FolderAdminPermission) {
            // An invitation carrying FolderAdminPermission is dropped with a warning while
            // SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN is off. The caller gets no exception.
            if (!ConfigurationEntry.SECURITY_PERMISSIONS_SHOW_FOLDER_ADMIN.getValueBoolean(getController())) {
                logWarning("User '" + account.getUsername() + "' tried to set FolderAdminPermission to "
                        + " Folder '" + permToSet.getFolder().getName() + "' although it is disabled to set FolderAdminPermission");
                return;
            }
        }
        // When invitations are disabled server-wide, only global admins may still send them.
        if (!ConfigurationEntry.SERVER_INVITE_ENABLED
            .getValueBoolean(getController()) &&
            !account.hasPermission(AdminPermission.INSTANCE))
        {
            throw new SecurityException("Unable to send invitation to " +
                invitation.getRecipient() + ". Not allowed on this server.");
        }

        // AccountInvitation looks up or prepares the recipient's account. Null, or an account
        // equal to the inviter's, ends the call with SecurityException before anything is sent.
        AccountInvitation ai = new AccountInvitation(getController(), invitation, account);
        Account recipientAccount = ai.prepareRecipientAccount();
        if (recipientAccount == null) {
            throw new SecurityException("Unable to send invitation to " +
                invitation.getRecipient());
        }
        if (recipientAccount.equals(account)) {
            throw new SecurityException("Unable to invite myself");
        }

        // Send message stuff
        if (sendInvitationAsDistributedOperation ) {
            // A distributed operation sends inline on this thread. Otherwise the send is wrapped
            // in AccountTransactions for the inviter and started on the IO provider, so the method
            // returns before the mail is out.
            ai.sendInvitation();
        } else {
            AccountTransactions transactions = new AccountTransactions(account, ai::sendInvitation);
            getController().getIOProvider().startIO(transactions);
        }

        // Store referral
        Referral referral = new Referral(recipientAccount.getOID());
        // A referral from inviter to recipient is stored in both modes, also while the
        // asynchronous send is still pending.
        referral.setByOID(account.getOID());
        getDAOProvider().getReferralDAO().store(referral);
    }

    /**
     * Gives a stable path segment: the characters go through LoginUtil, the result is UTF-8
     * encoded, MD5-hashed and Base58-encoded. Equal input always yields the same segment, so the
     * md5 placeholders resolve to the same directory on every call.
     */
    private static String hashPathSegment(String part) {
        return Base58
            .encode(Util.md5(LoginUtil.obfuscate(part.toCharArray()).getBytes(Convert.UTF8)));
    }

    // ########## Folder removal from the grid ##########

    /**
     * Removes/deletes the folder on this cloud node.
     */
    @Override
    public void removeFolder(final FolderInfo folder, boolean deleteFiles,
        boolean removeOnWholeGrid)
    {
        // Permission checks, unmounting and database clean-up all happen synchronously in
        // collectRemovalTasks, for the folder and its subfolders. Only the collected data deletion
        // runs later on the IO provider. A fresh set tracks the IDs already visited in this tree.
        List<Runnable> removalTasks = collectRemovalTasks(folder,
            deleteFiles, removeOnWholeGrid, new HashSet<String>());
        // Run the collected data removal in the background
        getController().getIOProvider().startIO(() -> {
            // Tasks are isolated from each other: a RuntimeException in one is logged and the next
            // still runs.
            for (Runnable task : removalTasks) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    logWarning(folder
                        + ": Unable to remove folder contents. " + e);
                }
            }
        });
    }

    /**
     * How deep a subfolder is nested under its top folder, counted in segments
     * of its path.
     */
    private static int getTopPathDepth(FolderInfo folderInfo) {
        // Counts path segments, so "a/b/c" gives 3 and a blank path gives 0. The subfolder sort
        // uses this to remove the deepest folders first.
        String topPath = folderInfo.getTopPath();
        return StringUtils.isBlank(topPath) ? 0 : topPath.split("/").length;
    }

    /**
     * Removes a subfolder's own database rows: its settings and its FolderInfo
     * row. Does nothing for top folders.
     */
    private void deleteSubFolderRows(FolderInfo folderInfo) {
        // Top folders are left alone here. For a subfolder, the settings and the FolderInfo row
        // are deleted when found.
        if (folderInfo.isTopFolder()) {
            return;
        }
        // Failures are logged and swallowed, so a failing row deletion never stops the surrounding
        // removal.
        try {
            FolderSettings settings = getDAOProvider().getFolderSettingsDao().findByID(folderInfo.id);
            if (settings != null) {
                getDAOProvider().getFolderSettingsDao().delete(settings);
            }
            FolderInfo row = getDAOProvider().getFolderInfoDAO()
                .findByID(folderInfo.id);
            if (row != null) {
                getDAOProvider().getFolderInfoDAO().delete(row);
            }
            logFine(folderInfo + ": settings and FolderInfo row deleted with the subfolder");
        } catch (RuntimeException e) {
            logWarning(folderInfo + ": unable to delete the database rows of the subfolder. " + e);
        }
    }

    /**
     * Removes the folder and all its subfolders.
     *
     * @param folderInfo
     *            the folder
     * @param deleteFiles
     *            if files should be deleted on the server .
     * @param removeOnWholeGrid
     *            also remove it on the same cloud server
     * @param processed
     *            folder IDs already worked on, shared between recursions - the
     *            FolderInfo rows may point in a circle, this must not run
     *            forever because of that
     * @return the data removal tasks to run afterwards
     */
    private List<Runnable> collectRemovalTasks(FolderInfo folderInfo,
                                               boolean deleteFiles, boolean removeOnWholeGrid,
                                               Set<String> processed)
    {
        // The task list is created first so every early exit can return it.
        final List<Runnable> removalTasks = new ArrayList<>();
        Reject.ifNull(folderInfo, "Folder info is null");
        // processed.add returns false for an ID already seen. That ends the descent on a cycle and
        // returns an empty list for this branch.
        if (!processed.add(folderInfo.getId())) {
            logWarning(folderInfo + ": already being removed - the FolderInfo rows "
                + "point in a circle, stopping the descent here");
            return removalTasks;
        }
        // The folder's delete permission is demanded before anything else. The same account is
        // reused for the finer checks below.
        Account account = requiresPermission(FolderPermission.delete(folderInfo));
        FolderRepository folderRepository = getController().getFolderRepository();
        Folder folderR = folderRepository.getFolder(folderInfo);

        // A remote service is used only when the folder's settings name a server that is not
        // federated. getRemoteFolderService also returns null when that server is this node or not
        // connected.
        ServerInfo server = getHostingServer(folderInfo);

        FolderService fs;
        if (server == null) {
            logFine("Folder not hosted: " + folderInfo);
            fs = null;
        } else if (server.isFederatedService()) {
            logFine("Folder hosted on another service: " + server + " "
                    + folderInfo);
            fs = null;
        } else {
            fs = getRemoteFolderService(server);
        }

        // The data deletion, run after this folder has been processed
        Runnable postDeletionAction = null;

        // The server's own maintenance folder can never be removed, whatever the caller's rights.
        if (ServerContext.getInstance(getController()).isServerFolder(folderR)) {
            throw new IllegalArgumentException(
                "It's not allowed to remove the maintenance folder from the server");
        }

        // Remove or unmount
        boolean allowedToDelete = account.hasOwnerPermission(folderInfo) ||
            account.hasPermission(getDeletePermission(folderInfo)) ||
            account.hasPermission(AdminPermission.INSTANCE);
        // Owner rights, the configured delete mode or global admin rights are enough. Otherwise,
        // for a call from a remote member, the security manager decides on the same delete
        // permission.
        if (!allowedToDelete && getCallSource() != null) {
            allowedToDelete = getSecurityManager().hasPermission(
                account, getDeletePermission(folderInfo));
        }

        logFine(folderInfo + ": " + account + " is allowed to delete? "
            + allowedToDelete + " from " + WebAuth.describeSession());

        // Without delete rights nothing is unmounted or deleted here and no subfolder is visited.
        // The grid clean-up below may still revoke the caller's own access.
        if (allowedToDelete) {

            // Delete if available locally
            if (folderR != null) {
                String deletionMessage = folderInfo
                    + ": Removing. Delete files? " + deleteFiles
                    + " @ " + folderR.getPhysicalDir()
                    + " deletion triggered by " + account
                    + " from " + WebAuth.describeSession();
                if (folderInfo.isSubFolder()) {
                    logFine(deletionMessage);
                } else {
                    logInfo(deletionMessage);
                }
                // Before files are deleted, the folder's search index is shut down, so it is
                // closed before the folder is unmounted and its directory later archived or
                // removed.
                if (deleteFiles) {
                    // shut down lucene
                    LuceneIndexManager lim = folderR.getSearchIndexManager();
                    if (lim != null) {
                        lim.shutdown(true);
                    }
                }
                // Unmounts with false; actual data removal is left to the post-deletion task. The
                // folder is also dropped from the repository's record of interrupted subfolders.
                getController().getFolderRepository().removeFolder(folderR, false);
                getController().getFolderRepository().forgetInterruptedSubFolder(folderInfo);
            } else {
                // A folder not mounted here but hosted on another reachable cluster server is
                // removed there, and only when files are to be deleted. The remote call passes
                // removeOnWholeGrid as false, so the grid clean-up stays on this node.
                if (fs != null) {
                    // Delete on remote cloud server
                    if (deleteFiles) {
                        logFine("Triggering remove of folder "
                            + folderInfo.getName() + ". Delete files? "
                            + true + " @ "
                            + server.getNode().getNode(getController(), true)
                            + " deletion triggered by " + account.getUsername()
                            + " from " + WebAuth.describeSession());

                        // A fixed short pause before the remote call. An interrupt ends this
                        // folder's processing and returns the still empty task list, skipping
                        // subfolders and database clean-up.
                        try {
                            Thread.sleep(89);
                        } catch (InterruptedException e1) {
                            return removalTasks;
                        }
                        // The hosting server runs its own collectRemovalTasks with file deletion,
                        // under its own permission checks.
                        fs.removeFolder( folderInfo, true, false);

                        // Enable account again after it may be enabled in
                        // fs.removeFolder
                        if (account.getOSSubscription().isDisabledUsage() &&
                            account.getFoldersCharged().contains(folderInfo) &&
                            !new LicenseCheck(getController())
                            .allowsAccount(account))
                        {
                            account.enable(getController());
                            getDAOProvider().getAccountDAO().store(account);
                        }
                    }
                }
            }

            // Enable account again after it may be enabled in
            // fs.removeFolder
            if (account.getOSSubscription().isDisabledUsage() &&
                account.getFoldersCharged().contains(folderInfo) &&
                !new LicenseCheck(getController()).allowsAccount(account))
            {
                // This check runs for every allowed removal, local or remote. The account is
                // enabled and stored only when it is usage-disabled, still charged for this
                // folder, and LicenseCheck.allowsAccount returns false.
                account.enable(getController());
                getDAOProvider().getAccountDAO().store(account);
            }

            // Clean up internal reference
            if (deleteFiles) {
                // Keep the settings, only drop their base path
                FolderSettings fs2 = getDAOProvider().getFolderSettingsDao()
                    .findByID(folderInfo.id);
                // The settings row is kept with its base path cleared, so a later dynamic mount in
                // createFolder does not reuse this directory.
                if (fs2 != null) {
                    fs2.setBasePath(null);
                    getDAOProvider().getFolderSettingsDao().store(fs2);
                } else {
                    logFine(folderInfo + ": FolderSettings not found while deleting folder");
                }
                // File links go whenever files are deleted, even when FOLDERS_DELETE_CONTENTS is
                // off and the data stays on disk.
                logFine(folderInfo + ": Deleting all file links of the folder");
                getDAOProvider().getFileLinkDAO().deleteByFolder(
                    folderInfo);

                // Delete folder contents
                if (ConfigurationServerEntry.FOLDERS_DELETE_CONTENTS
                    .getValueBoolean(getController()))
                {
                    // The owner is read here, on the calling thread, and captured for the archive
                    // step that runs later on the IO thread.
                    Account folderOwnerAccount = getDAOProvider().getAccountDAO().findOwner(folderInfo);
                    postDeletionAction = () -> {
                        // folderR was captured on entry. A folder not mounted here has no local
                        // data to archive or delete.
                        if (folderR == null) {
                            // No data present
                            return;
                        }
                        // Archiving runs first. A failure is only logged, and the deletion
                        // decision below still proceeds.
                        final ArchiveManager archiveManager = ServerContext.getInstance(getController()).getArchiveManager();
                        try {
                            // Archive
                            archiveManager.archiveFolder(folderR, folderOwnerAccount);
                        } catch (Exception e) {
                            logger.warning("Unable to archive data of " + folderR
                                + ": " + e);
                        }

                        // Do not delete data if achiving is enabled
                        if (!(archiveManager.isSystemArchiveEnabled() || archiveManager.isUserArchiveEnabled())) {
                            // The directory is removed only when neither system nor user archiving
                            // is enabled. With archiving on, the data stays in place after
                            // archiveFolder.
                            Path physicalDir = folderR.getPhysicalDir();
                            // Truly remove data.
                            try {
                                if (physicalDir != null
                                        && Files.exists(physicalDir)) {
                                    PathUtils.recursiveDelete(physicalDir);
                                    String message = folderR
                                            + ": Deleted folder contents at "
                                            + physicalDir
                                            + " (delete_data=true, archiving disabled)";
                                    if (folderInfo.isSubFolder()) {
                                        logger.fine(message);
                                    } else {
                                        logger.info(message);
                                    }
                                }
                            } catch (Exception e) {
                                logger.warning(folderR
                                        + ": Unable to delete folder contents at "
                                        + physicalDir + ": " + e);
                            }
                        }
                    };
                }
            }
            // Delete subfolders. The deepest first.
            List<FolderInfo> subfolderInfos = new ArrayList<FolderInfo>(getDAOProvider().getFolderInfoDAO()
                .getSubFolders(folderInfo));

            // Subfolders come from the folder info store and are sorted by path depth, descending,
            // so "a/b/c" is handled before "a/b".
            subfolderInfos.sort(Comparator
                .comparingInt(ServerFolderService::getTopPathDepth)
                .reversed());

            // Each recursion shares processed and appends its tasks here. This folder's own data
            // task is added only at the end, so nested data is deleted before the parent's.
            for (FolderInfo subFolderInfo : subfolderInfos) {
                // A subfolder's files are deleted along with the parent's only when it does not
                // inherit permissions. An inheriting subfolder is processed with deleteFiles
                // false.
                boolean deleteFilesOfSubFolder =
                    deleteFiles && !subFolderInfo.inheritsPermissions();
                logFine(folderInfo + ": Removing " + subFolderInfo
                    + ", deleteFilesOfSubFolder=" + deleteFilesOfSubFolder);
                removalTasks.addAll(collectRemovalTasks(subFolderInfo, deleteFilesOfSubFolder,
                    removeOnWholeGrid, processed));
            }
        }

        // Remove sharing if last reference is also leaving (or admin requested)
        AccountStore as = getDAOProvider().getAccountDAO();
        Collection<Account> sharedAccounts = null;
        // For a grid removal, a global admin, an admin of the folder's organization, or a holder
        // of the configured delete permission removes the folder for everyone. Anyone else only
        // gives up their own access.
        if (removeOnWholeGrid) {
            FolderSettings settings = getDAOProvider().getFolderSettingsDao().findByID(folderInfo.id);
            boolean removerIsGlobalAdmin = account.hasPermission(AdminPermission.INSTANCE);
            boolean removerIsOrganizationAdmin = settings != null && settings.getOrganizationOID() != null
                    && account.hasPermission(new OrganizationAdminPermission(settings.getOrganizationOID()));
            boolean removerIsFolderOwner = account.hasPermission(getDeletePermission(folderInfo));
            boolean deleteAllAccess = removerIsGlobalAdmin || removerIsOrganizationAdmin || removerIsFolderOwner;
            // The caller leaves alone. The settings are deleted only when the folder is not
            // mounted here and the folder info store counts no members left, meaning the caller
            // was the last.
            if (!deleteAllAccess) {
                // Only remove the folder permission of this account.
                account.revokeAllFolderPermission(folderInfo);
                as.store(account);
                if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
                        .getValueBoolean(getController())) {
                    SharedSpacePublisher ssp =
                            new SharedSpacePublisher(getController());
                    ssp.notifyPermission(account, folderInfo,
                            AccessMode.NO_ACCESS.toString());
                }
                // Mount state is checked again here, after the unmount above, so a folder just
                // removed locally counts as not hosted.
                boolean hostedLocally = folderInfo.getFolder(getController()) != null;
                if (!hostedLocally
                        && getDAOProvider().getFolderInfoDAO().countMembers(folderInfo) == 0
                        && settings != null) {
                    getDAOProvider().getFolderSettingsDao().delete(
                        settings);
                    if (folderInfo.isSubFolder()) {
                        logFine("Deleted " + settings);
                    } else {
                        logInfo("Deleted " + settings);
                    }
                    if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
                            .getValueBoolean(getController())) {
                        SharedSpacePublisher ssp =
                                new SharedSpacePublisher(getController());
                        ssp.notifyPermission(account, folderInfo, "DELETE");
                    }
                }
            } else {
                // Otherwise query for all who shared with this folder to
                // notify them.
                sharedAccounts = as.findByFolderPermission(folderInfo);

                // Remove settings
                if (settings != null) {
                    // All permission holders were read just before this deletion, so they can
                    // still be notified at the end.
                    getDAOProvider().getFolderSettingsDao().delete(settings);
                    if (isFine()) {
                        logFine("Deleted " + settings);
                    }
                }
                if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
                        .getValueBoolean(getController())) {
                    SharedSpacePublisher ssp =
                            new SharedSpacePublisher(getController());
                    ssp.notifyPermission(account, folderInfo, "DELETE");
                }
            }

            // File links of the folder go in both branches of a grid removal, whether or not files
            // were deleted.
            getDAOProvider().getFileLinkDAO().deleteByFolder(folderInfo);

        }

        // Subfolder rows are removed whether or not the caller was allowed to delete and whatever
        // the grid flag is.
        deleteSubFolderRows(folderInfo);

        // The own data task comes after any subfolder tasks already in the list.
        if (postDeletionAction != null) {
            removalTasks.add(postDeletionAction);
        }

        // send folder update and info to all shared accounts
        // to notify changed folder permission
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED
            .getValueBoolean(getController()))
        {
            // When the admin branch did not fill the list, the holders are read now, after the
            // clean-up, and the federation is told about them.
            if (sharedAccounts == null) {
                sharedAccounts = as.findByFolderPermission(folderInfo);
            }
            new SharedSpacePublisher(getController())
                .notifyFederation(sharedAccounts);
        }
        return removalTasks;
    }

    /**
     * Deletes all folderpermissions the current session's account has.
     */
    @Override
    public void leaveFolder(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "Folder info is null");
        // Any logged-in account may leave. Leaving a top folder also leaves every subfolder of it
        // in the account's folder list.
        Account account = requiresLogin();
        // The account also leaves the subfolders it holds below a top folder
        List<FolderInfo> subFolders = new ArrayList<>();
        // Subfolders are collected only for a top folder. A subfolder being left is handled alone.
        if (folderInfo.isTopFolder()) {
            for (FolderInfo folder : account.getFolders()) {
                if (folder.isSubFolder() && folderInfo.equals(folder.getTopFolder())) {
                    subFolders.add(folder);
                }
            }
        }
        // With subfolders the top folder is only left if it can be read
        if (subFolders.isEmpty() || getSecurityManager()
                .hasPermission(account, FolderPermission.read(folderInfo))) {
            revokeFolderAccess(folderInfo);
        }
        // The top folder is left when there are no such subfolders, or when it is readable.
        // revokeFolderAccess itself demands read permission, so each subfolder is also revoked
        // only when readable.
        if (!subFolders.isEmpty()) {
            logInfo(folderInfo + ": " + account + " also leaves the "
                    + subFolders.size() + " subfolder(s) it holds below it");
        }
        for (FolderInfo sub : subFolders) {
            if (getSecurityManager().hasPermission(account, FolderPermission.read(sub))) {
                revokeFolderAccess(sub);
            }
        }
    }

    /** Removes one folder from the account - and from the groups granting it. */
    private void revokeFolderAccess(FolderInfo folderInfo) {
        // Read permission is required for the folder being left. The returned account is changed
        // and stored once at the end.
        Account account = requiresPermission(FolderPermission.read(folderInfo));
        AccountStore as = getDAOProvider().getAccountDAO();
        // Leave the groups granting the folder, parent groups included.
        for (Group group : new ArrayList<>(account.getGroups())) {
            // The group list is copied before the loop so removeGroup can change it. Any group
            // granting this folder, directly or through a parent, is left entirely, which also
            // drops every other access that group gave.
            if (groupGrantsAccess(group, folderInfo, new HashSet<>())) {
                account.removeGroup(group);
                logInfo(folderInfo + ": Removed " + account + " from group " + group
                        + " - the group grants access to the folder being left");
            }
        }
        // Direct permissions go next, then the account is stored, a permission snapshot is taken,
        // and, with federation on, NO_ACCESS is published.
        account.revokeAllFolderPermission(folderInfo);
        as.store(account);
        new FolderPermissionSnapshot(folderInfo).store(getController());
        if (ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(getController())) {
            new SharedSpacePublisher(getController()).notifyPermission(
                    account, folderInfo, AccessMode.NO_ACCESS.toString());
        }
    }

    /**
     * A group grants folder access if it says so itself or one of its parents
     * does.
     */
    private static boolean groupGrantsAccess(Group group, FolderInfo folderInfo, Set<Group> seen) {
        // The seen set stops cycles in the parent chain and skips groups already checked. A null
        // or repeated group returns false.
        if (group == null || !seen.add(group)) {
            return false;
        }
        // Any FolderPermission on exactly this folder counts, whatever its access mode.
        for (Permission permission : group.getPermissions()) {
            if (permission instanceof FolderPermission
                    && folderInfo.equals(((FolderPermission) permission).getFolder())) {
                return true;
            }
        }
        // Parents are searched depth-first, and the first parent that grants access ends the
        // search.
        for (Group parent : group.getParents()) {
            if (groupGrantsAccess(parent, folderInfo, seen)) {
                return true;
            }
        }
        return false;
    }


    // ########## Replication Management ##########

    @Override
    public void replicateFolder(final FolderInfo folderInfo, int archiveVersions, boolean encrypted) {
        Reject.ifNull(folderInfo, "Folder is null");

        // Replication is refused outright under dynamic mounting. After that it needs global admin
        // rights and existing settings for the folder.
        Reject.ifTrue(ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(getController()),
                "Replication of folders disallowed with " + ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getConfigKey() + "=true");

        requiredAdminPermission();

        DAOProvider daos = getDAOProvider();
        FolderSettings settings = daos.getFolderSettingsDao().findByID(folderInfo.id);
        Reject.ifNull(settings, "Folder not found");

        SyncProfile syncProfile;
        // A non-blank stored profile field list is used. Otherwise the server's default profile
        // applies.
        if (StringUtils.isNotBlank(settings.getSyncProfile())) {
            syncProfile = SyncProfile.getSyncProfileByFieldList(settings.getSyncProfile());
        } else {
            syncProfile = SyncProfile.getDefault(getController());
        }


        // Generate the path from the owner
        Account accountOwner = daos.getAccountDAO().findOwner(folderInfo);
        // Without an owner no storage path can be built, so replication fails after logging.
        if (accountOwner == null) {
            logWarning(folderInfo + ": Unable to replicate to this server. No owner found.");
            throw new IllegalStateException(folderInfo + ": Unable to replicate to this server. No owner found.");
        }

        // Uses the same builder as createFolder, so the replica lands at the owner's pattern path,
        // including the duplicate handling in resolveFolderPath.
        Path baseDir = createFolderPath(getController(), accountOwner, folderInfo, encrypted);

        // Create folder settings
        de.prinonor.powerfolder.disk.FolderSettings fs = new de.prinonor.powerfolder.disk.FolderSettings(
            baseDir, syncProfile, archiveVersions);

        // Mount folder
        FolderRepository folderRepository = getController().getFolderRepository();
        // Mounts with the given archive count. The stored archive count from the settings is not
        // used here.
        Folder localFolder = folderRepository.createFolder(folderInfo, fs);
        logInfo(localFolder + ": Successfully setup replication "
            + "triggered by " + (getCallSource() != null ? getCallSource().getNick()
                : String.valueOf(getAccount()))
            + " (encrypted=" + encrypted + ") @ " + localFolder.getLocalBase().toAbsolutePath());
    }

    /**
     * The access mode that deletion requires is read from SECURITY_FOLDER_DELETE_PERMISSION, with
     * the entry's default value passed to AccessMode.fromString as the fallback.
     */
    private FolderPermission getDeletePermission(FolderInfo foInfo) {
        return FolderPermission.get(foInfo,
            AccessMode.fromString(ConfigurationServerEntry.SECURITY_FOLDER_DELETE_PERMISSION
                .getValue(getController()), ConfigurationServerEntry
                .SECURITY_FOLDER_DELETE_PERMISSION.getDefaultValue()));
    }


    // ########## Informations ##########

    /**
     * Returns the sync profile of a folder
     */
    @Override
    public SyncProfile getSyncProfile(FolderInfo folderInfo) {
        // Needs read access to the folder.
        Reject.ifNull(folderInfo, "Folder info is null");
        requiresPermission(FolderPermission.read(folderInfo));

        // The mounted folder's live profile wins. Otherwise the stored settings' field list is
        // parsed.
        Folder folder = getController().getFolderRepository().getFolder(
            folderInfo);
        if (folder != null) {
            return folder.getSyncProfile();
        } else {
            FolderSettings fs = getDAOProvider()
                .getFolderSettingsDao().findByID(folderInfo.getId());
            // Settings without a profile yield null. No mount and no settings raise
            // IllegalStateException.
            if (fs != null) {
                if (fs.getSyncProfile() != null) {
                    return SyncProfile.getSyncProfileByFieldList(fs
                        .getSyncProfile());
                } else {
                    return null;
                }
            }
        }
        throw new IllegalStateException(folderInfo +
            ": Unable to get sync profile. Folder not found on this server.");
    }

    @Override
    public void setSyncProfile(FolderInfo folderInfo, SyncProfile syncProfile) {
        Reject.ifNull(folderInfo, "Folder info is null");
        requiresPermission(FolderPermission.admin(folderInfo));

        Folder folder = getController().getFolderRepository().getFolder(
            folderInfo);
        // Needs folder admin rights, and the folder must be mounted here. Otherwise a
        // RuntimeException is thrown.
        if (folder == null) {
            throw new RuntimeException("Folder not found: " +
                folderInfo.getLocalizedName());
        }
        // Only adjust if needed
        if (folder.getSyncProfile().equals(syncProfile)) {
            // Returns early when the profile is unchanged, so nothing is set or logged.
            return;
        }
        logInfo(folder + ": Setting sync profile to " + syncProfile);
        // Adjust sync profile
        folder.setSyncProfile(syncProfile);
    }

    @Override
    public void setSyncProfileOfAllFolders(SyncProfile syncProfile) {
        Reject.ifNull(syncProfile, "profile is null");
        requiredAdminPermission();
        // Global admins only. Every mounted folder except the server maintenance folder gets the
        // profile.
        int c = 0;
        for (Folder folder : getController().getFolderRepository().getFolders()) {
            if (ServerContext.getInstance(getController()).isServerFolder(folder))
            {
                continue;
            }
            folder.setSyncProfile(syncProfile);
            c++;
        }
        logInfo("Changed sync profile for " + c + " folder to " + syncProfile);
        // The configuration is saved only when at least one folder changed.
        if (c > 0) {
            getController().saveConfig();
        }
    }

    @Override
    public void setDefaultSynchronizedFolder(FolderInfo folderInfo) {
        // Stores the choice on the caller's account first, then obtains the folder permission
        // through SecurityService.
        Account account = requiresLogin();
        account.setDefaultSynchronizedFolder(folderInfo);
        getDAOProvider().getAccountDAO().store(account);

        SecurityService securityService = getService(SecurityService.class);
        securityService.obtainFolderPermission(folderInfo);
    }

    @Override
    public Collection<MemberInfo> getHostingServers(FolderInfo... folderInfos) {
        // A set collects the nodes, so a server named several ways is listed once.
        Collection<MemberInfo> servers = new HashSet<MemberInfo>();

        Account acc = getAccount();
        // The caller's own server node goes in first, but only when it is a cluster server.
        MemberInfo clusterNode = acc != null && acc.getServer() != null &&
            acc.getServer().isClusterServer()
            ? acc.getServer().getNode()
            : null;

        if (clusterNode != null) {
            servers.add(clusterNode);
        }

        // A null array means the folders of the last folder list the calling member sent, when the
        // call came from a member.
        if (folderInfos == null) {
            if (RemoteServiceRegistry.getCallSource() != null) {
                FolderList fl = RemoteServiceRegistry.getCallSource()
                    .getLastFolderList();
                folderInfos = fl != null ? fl.folders : null;
            }
        }

        // With no folders known, only the account's server, plus possibly one rotated node, is
        // returned.
        if (folderInfos == null || folderInfos.length == 0) {
            return addNextHostingServer(servers);
        }

        String[] foIds = new String[folderInfos.length];
        for (int i = 0; i < foIds.length; i++) {
            foIds[i] = folderInfos[i].id;
        }

        // Each folder's cluster server is added. For folders mounted here, every connected member
        // that is a server is added too.
        Collection<FolderSettings> results = getDAOProvider()
            .getFolderSettingsDao().findByIds(foIds);
        for (FolderSettings fs : results) {
            if (fs.getServer() != null && fs.getServer().isClusterServer()) {
                servers.add(fs.getServer().getNode());
            }

            // Also add connected servers of locally mounted folders
            Folder folder = getController().getFolderRepository().getFolder(
                fs.getFolder());
            if (folder != null) {
                for (Member m : folder.getConnectedMembers()) {
                    if (m.isServer()) {
                        servers.add(m.getInfo());
                    }
                }
            }
        }
        return addNextHostingServer(servers);
    }

    /**
     * For load balance return the next server in the list to be displayed
     * as the server hosting on the webinterface.
     *
     * @param servers
     * @return the servers, with the next cached server added if exactly one
     *         server was given.
     */
    private Collection<MemberInfo> addNextHostingServer(Collection<MemberInfo> servers) {
        try {
            // Only a single server is extended. Zero or several are returned unchanged.
            if (servers.size() != 1) {
                return servers;
            }
            MemberInfo self = servers.iterator().next();
            synchronized (cachedServers) {
                if (cachedServers.isEmpty()) {
                    return servers;
                }
                // indexOf gives -1 for a server not in the cache; incremented, that picks the
                // first entry, and the last entry wraps to 0. With cache [S1, S2, S3], S3 adds S1
                // and S2 adds S3. A cache holding only the given server adds nothing new to the
                // set.
                int index = cachedServers.indexOf(self);
                index++;
                if (index >= cachedServers.size()) {
                    index = 0;
                }
                servers.add(cachedServers.get(index));
            }
            return servers;
        } catch (Exception e) {
            logSevere("Exception while returnHostingServers: " + e, e);
            return servers;
        }
    }

    @Override
    public List<FileInfo> searchFilesOnLocalServer(AccountInfo locator,
        FileInfoCriteria criteria, int maxResults)
    {
        // Only the caller's own account may be searched, unless the call comes from a server node.
        if (!canSearchFiles(locator, criteria, maxResults)) {
            throw new NotAuthorizedException();
        }
        // Null criteria give an empty list, after the authorization check.
        if (criteria == null) {
            return Collections.emptyList();
        }
        // Search in the named account, or the caller's own if none is named
        Account account = resolveAccount(locator);
        // A named account that cannot be found gives an empty list with a warning, not an error.
        if (account == null) {
            logWarning("Cluster search: account not found: " + locator);
            return Collections.emptyList();
        }
        // Domains already set on the criteria are cleared before the search of the resolved
        // account's hosted files.
        criteria.clearDomains();
        if (maxResults > 0) {
            criteria.setMaxResults(maxResults);
        }
        List<FileInfo> results = new GlobalFileSearch(getController())
            .searchHostedFiles(account, criteria);
        // A positive limit is set on the criteria and applied again to the results. For example,
        // maxResults 50 and 70 hits keep the first 50 in a new list.
        if (maxResults > 0 && results.size() > maxResults) {
            results = new ArrayList<>(results.subList(0, maxResults));
        }
        if (isFine()) {
            logFine("Cluster search for " + account.getUsername() + ": "
                + results.size() + " hits here");
        }
        return results;
    }

    @Override
    public Map<String, Integer> suggestValuesOnLocalServer(AccountInfo locator,
        String field, String term, int maxResults)
    {
        if (!canSuggestValues(locator, field, term, maxResults)) {
            throw new NotAuthorizedException();
        }
        // Completions are confined to the account, see searchFilesOnLocalServer
        Account account = resolveAccount(locator);
        // Same rules as the file search: a missing named account gives an empty map.
        if (account == null) {
            logWarning("Cluster suggestions: account not found: " + locator);
            return Collections.emptyMap();
        }
        return new GlobalFileSearch(getController())
            .suggestValuesOfHostedFolders(account, field, term, maxResults);
    }

    public boolean canSuggestValues(AccountInfo locator, String field,
        String term, int maxResults)
    {
        // Only the locator decides, as in canSearchFiles. The field, term and limit play no part.
        return canAccessAccount(locator);
    }

    public boolean canSearchFiles(AccountInfo locator, FileInfoCriteria criteria,
        int maxResults)
    {
        return canAccessAccount(locator);
    }

    private boolean canAccessAccount(AccountInfo locator) {
        Account account = getAccount();
        if (account == null) {
            return false;
        }
        // A null locator, or one without an OID, means the caller's own account. Naming another
        // OID requires a call from a server node.
        if (locator != null && locator.getOID() != null &&
            !locator.getOID().equals(account.getOID()))
        {
            // Only server nodes may act for other accounts
            return callFromServerNode();
        }
        return true;
    }

    /**
     * Called only after canAccessAccount has confirmed a logged-in account. A foreign OID is
     * looked up and may give null, which callers turn into an empty result.
     */
    private Account resolveAccount(AccountInfo locator) {
        Account account = getAccount();
        if (locator != null && locator.getOID() != null &&
            !locator.getOID().equals(account.getOID()))
        {
            return getDAOProvider().getAccountDAO().findByOID(locator.getOID());
        }
        return account;
    }

    @Override
    public boolean hasDeletedContents(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        Account account = requiresLogin();
        // Read access or global admin rights are required.
        if (!account.hasPermission(FolderPermission.read(folderInfo)) && !account.hasPermission(AdminPermission.INSTANCE)){
            throw new SecurityException("Permission denied to " + account.getUsername() + " to " + folderInfo);
        }

        // A folder not hosted on this service counts as having no deleted contents.
        if (!isHostedOnThisService(folderInfo)) {
            return false;
        }

        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            logWarning(folderInfo + " not found on this server. Requested by "
                + getAccount().getUsername());
            return false;
        }

        // Returns true at the first deleted file that still has an archived version. Otherwise
        // every known file is checked.
        for (FileInfo knownFile : folder.getKnownFiles()) {
            if (knownFile.isDeleted()) {
                if (folder.getFileArchiver().hasArchivedFileInfo(knownFile)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<FileInfo> getArchivedFilesInfos(FileInfo fileInfo) {
        Reject.ifNull(fileInfo, "FileInfo");
        // Read access to the file's folder is required. The folder must be mounted here, or Reject
        // fails.
        requiresPermission(FolderPermission.read(fileInfo.getFolderInfo()));
        Reject.ifNull(fileInfo, "FileInfo");

        Folder folder = fileInfo.getFolder(getController().getFolderRepository());
        Reject.ifNull(folder, "Unable to retrieve versions for file. " +
            "Folder not found. " + fileInfo.toDetailString());
        return folder.getFileArchiver().getArchivedFilesInfos(fileInfo);
    }

    /**
     * @deprecated Use {@link #restore(FileInfo, String)}.
     */
    @Override
    @Deprecated
    public FileInfo restore(FileInfo fileInfo, boolean overrideOld)
        throws IOException
    {

        // Calculate new file name
        String targetFilename = null;
        // overrideOld true leaves the target null, which makes the restore write over the file's
        // own path.
        if (!overrideOld) {
            // report.pdf in version 3 becomes report_K_3.pdf, a name without
            // extension gets the suffix at its end
            int lastIdxDot = fileInfo.getFilenameOnly().lastIndexOf('.');
            if (lastIdxDot < 0) {
                lastIdxDot = fileInfo.getFilenameOnly().length();
            }
            String filename = fileInfo.getFilenameOnly().substring(0,
                lastIdxDot)
                + "_K_"
                + fileInfo.getVersion()
                + fileInfo.getFilenameOnly().substring(lastIdxDot);
            // The bare file name inside the relative name is replaced with the new name, keeping
            // the directory part.
            String relPath = fileInfo.getRelativeName().replace(
                fileInfo.getFilenameOnly(), filename);
            targetFilename = relPath;
        }

        return restore(fileInfo, targetFilename);
    }

    @Override
    public FileInfo restore(FileInfo fileInfo, String targetFilename)
        throws IOException
    {
        Reject.ifNull(fileInfo, "FileInfo");
        // A target containing ".." is refused. Further down, the resolved target must also lie
        // under the folder's local base after normalizing.
        if (targetFilename != null) {
            Reject.ifTrue(targetFilename.contains(".."),
                "Relative dirs not allowed");
        }
        // User needs to be logged
        requiresPermission(FolderPermission.get(fileInfo.getFolderInfo(),
            AccessMode.READ_WRITE));

        // Read-write access is required. A folder not mounted here gives null, not an exception.
        Folder folder = fileInfo.getFolder(getController().getFolderRepository());
        if (folder == null) {
            logWarning("Unable to restore " + fileInfo.toDetailString() +
                ". Folder not found.");
            return null;
        }

        Path targetDiskFile = fileInfo.getDiskFile(getController()
            .getFolderRepository());
        boolean old = false;
        // A non-blank target that differs from the file's relative name restores to a new file
        // (old true). An in-place restore instead passes the archiver the current entry matching
        // the file info as the one being overwritten.
        if (StringUtils.isNotBlank(targetFilename)) {
            if (!fileInfo.getRelativeName().equals(targetFilename)) {
                targetDiskFile = folder.getLocalBase().resolve(targetFilename);
                Reject.ifFalse(targetDiskFile.normalize().startsWith(
                    folder.getLocalBase().normalize()), "Target outside of folder");
                old = true;
            }
        }

        // Try to retrieve overwritten file matching given fileinfo, if so,
        // use this one
        FileInfo overwrittenFileMatcher = old ? null : folder.getFile(fileInfo);

        // Retrieve archiver and copy file
        if (folder.getFileArchiver().restore(fileInfo, overwrittenFileMatcher,
            targetDiskFile))
        {
            FileInfo newFile;
            // A new name gets a fresh FileInfo with the source's OID, hashes and tags, credited to
            // the calling member and to the account when it is valid. An in-place restore rescans
            // the existing entry.
            if (old) {
                MemberInfo caller = getCallSource() != null
                    ? getCallSource().getInfo()
                    : null;
                Account owner = getAccount();
                AccountInfo who = owner != null && owner.isValid()
                    ? owner.createInfo()
                    : null;
                FileInfo fInfo = FileInfoFactory.newFile(folder, targetDiskFile,
                    fileInfo.getOID(), caller, who, fileInfo.getHashes(),
                    false, fileInfo.getTags());
                folder.scanChangedFile(fInfo);
                newFile = folder.getFile(fInfo);
            } else {
                // Correct name and status
                folder.scanChangedFile(fileInfo);
                newFile = folder.getFile(fileInfo);
            }
            // Parent directories are rescanned, so their entries reflect the restored file.
            folder.scanAllParentDirectories(newFile);

            logFine("Restored file from server archive " + fileInfo.toDetailString()
                + " to " + newFile.toDetailString());
            return newFile;
        }
        // The archiver returns false when the version is not in the archive, which is turned into
        // an IOException.
        throw new IOException("Unable to restore file "
            + fileInfo.toDetailString() + ". Not found in archive");
    }

    @Override
    public void setArchiveMode(FolderInfo folderInfo, int versions) {
        // Folder admins only. The folder must be mounted here, or Reject fails.
        requiresPermission(FolderPermission.admin(folderInfo));

        Folder folder = folderInfo.getFolder(getController());
        Reject.ifNull(folder, "Unable to set archive setting. Folder not found. " + folderInfo);
        folder.setArchiveVersions(versions);
    }

    @Override
    public void setArchiveMode(FolderInfo folderInfo, ArchiveMode archiveMode, int versions) {
        // The mode argument is ignored and only the version count is applied, in line with
        // getArchiveMode's fixed answer.
        setArchiveMode(folderInfo, versions);
    }

    @Override
    public ArchiveMode getArchiveMode(FolderInfo foInfo) {
        // Always archive.
        return ArchiveMode.FULL_BACKUP;
    }

    @Override
    public int getVersionsPerFile(FolderInfo folderInfo) {
        requiresPermission(FolderPermission.read(folderInfo));

        // The mounted folder's archiver answers first. Otherwise the stored archive count is
        // returned, and with neither an IllegalStateException is thrown.
        Folder folder = folderInfo.getFolder(getController());
        if (folder != null) {
            return folder.getFileArchiver().getVersionsPerFile();
        } else {
            FolderSettings fs = getDAOProvider()
                .getFolderSettingsDao().findByID(folderInfo.getId());
            if (fs != null) {
                return fs.getArchiveVersions();
            }
        }
        throw new IllegalStateException(folderInfo +
            ": Unable to get versions setting. Folder not found on this server.");
    }

    @Override
    public boolean purgeArchive(FolderInfo folderInfo) {
        // Folder admins only. A folder not mounted here is purged on its cluster server when that
        // server is reachable. Federated or unknown hosts are only logged, and every such case
        // returns true.
        Account account = requiresPermission(FolderPermission.admin(folderInfo));
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            ServerInfo server = getHostingServer(folderInfo);
            if (server == null) {
                logWarning("Folder not found: " + folderInfo.getName() +
                    "/" + folderInfo.getId());
            } else if (server.isFederatedService()) {
                logInfo("Not purging version history of federation folder " +
                    folderInfo.getLocalizedName() + " @ hosted server " + server);
            } else {
                FolderService fs = getRemoteFolderService(server);
                if (fs != null) {
                    fs.purgeArchive(folderInfo);
                } else {
                    logFine("Unable to get service on hosting server. Hosting server "
                        + server.getName() + " not connected.");
                }
            }
            return true;

        } else {
            // A local purge is followed by subscription checks for the caller and, when stored,
            // the folder owner. An IOException returns false.
            try {
                folder.getFileArchiver().purge(folder, account);
                new SubscriptionCheck(getController()).check(account);
                Account foAccount = getDAOProvider().getAccountDAO().findOwner(folder.getInfo());
                if (foAccount != null) {
                    new SubscriptionCheck(getController()).check(foAccount);
                }
                return true;
            } catch (IOException e) {
                logWarning("Unable to purge archive of " + folderInfo + ". " + e, e);
                return false;
            }
        }
    }

    @Override
    public boolean purgeFromArchive(FileInfo fileInfo) {
        // Admin rights are checked on the innermost folder of the account that holds the file,
        // which may be a subfolder.
        Account account = requiresPermission(FolderPermission.admin(
            getEnclosingFolder(fileInfo)));
        // Forwarding, return values and subscription checks match purgeArchive, but for a single
        // file.
        Folder folder = fileInfo.getFolderInfo().getFolder(getController());
        if (folder == null) {
            ServerInfo server = getHostingServer(fileInfo.getFolderInfo());
            if (server == null) {
                logWarning("Folder not found: " + fileInfo.getFolderInfo().getName()
                    + "/" + fileInfo.getFolderInfo().getId());
            } else if (server.isFederatedService()) {
                logInfo("Not purging version history of federation folder " +
                    fileInfo.getFolderInfo().getLocalizedName() + " @ hosted server " + server);
            } else {
                FolderService fs = getRemoteFolderService(server);
                if (fs != null) {
                    fs.purgeFromArchive(fileInfo);
                } else {
                    logFine("Unable to get service on hosting server. Hosting server "
                        + server.getName() + " not connected.");
                }
            }
            return true;

        } else {
            try {
                folder.getFileArchiver().purge(fileInfo, folder, account);
                new SubscriptionCheck(getController()).check(account);
                Account foAccount = getDAOProvider().getAccountDAO().findOwner(folder.getInfo());
                if (foAccount != null) {
                    new SubscriptionCheck(getController()).check(foAccount);
                }
                return true;
            } catch (IOException e) {
                logWarning("Unable to purge archive of " + fileInfo + ". " + e, e);
                return false;
            }
        }
    }

    @Override
    public String prepareFileLink(FolderInfo sourceFolderInfo, String fileName,
                                  String senderName, char[] password, Date expiration)
    {
        // Allowed only when the folder has an upload form. A folder not mounted here gives null.
        if (!canPrepareFileLink(sourceFolderInfo, fileName, senderName, password, expiration)) {
            throw new NotAuthorizedException();
        }
        Folder folder = sourceFolderInfo.getFolder(getController());
        if (folder == null) {
            logSevere("Can't get Folder for " + sourceFolderInfo.getName()
                + " to create FileLink for public upload.");
            return null;
        }
        // The new directory's name is the trimmed, cleaned name plus a generated ID in
        // parentheses, so repeated uploads under one name get separate directories.
        fileName = PathUtils.removeInvalidFilenameChars(fileName.trim())
            + " (" + IdGenerator.makeId() + ')';
        // The directory is created in the folder's root, with createEmptyDirectory choosing the
        // final name.
        Path dir = PathUtils.createEmptyDirectory(folder.getLocalBase()
            .resolve(fileName));
        MemberInfo creator = getController().getMySelf().getInfo();
        // The directory entry is credited to this node's member with no account, ID, hashes or
        // tags.
        FileInfo directoryInfo = FileInfoFactory.newFile(folder, dir, null,
            creator, null, null, true, null);
        // forceEnabled true makes the link read-write when upload forms are enabled server-wide.
        // An existing link for the entry is returned unchanged.
        FileLink fileLink = createFileLink(directoryInfo, null, true);
        // A null or empty password array leaves the link without a password.
        if (password != null && password.length != 0) {
            fileLink.setPassword(new String(password));
        }
        if (expiration != null) {
            fileLink.setExpirationDate(expiration);
        }
        getDAOProvider().getFileLinkDAO().store(fileLink);
        // The directory is scanned in, so it shows up in the folder. The caller receives the link
        // ID.
        folder.scanChangedFile((DirectoryInfo) directoryInfo);
        return fileLink.getId();
    }

    /** Allowed if the folder has an upload form. */
    public boolean canPrepareFileLink(FolderInfo sourceFolderInfo, String fileName,
            String senderName, char[] password, Date expiration) {
        // Only the folder matters. The name, sender, password and expiry play no part in the
        // decision.
        return hasUploadForm(sourceFolderInfo);
    }

    /** Whether an upload form is stored for the folder. */
    private boolean hasUploadForm(FolderInfo sourceFolderInfo) {
        // The form is the file "lp" plus the folder ID plus ".json" in the folder's system
        // subdirectory, the same file that getUploadForm and storeUploadForm use. Unmounted
        // folders have none.
        Folder folder = sourceFolderInfo.getFolder(getController());
        if (folder == null) {
            return false;
        }
        return Files.exists(folder.getSystemSubDir().resolve(
            "lp" + folder.getId() + ".json"));
    }

    @Override
    public boolean isEncrypted(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        // Global admins only.
        requiredAdminPermission();

        Folder folder = getController().getFolderRepository().getFolder(folderInfo);
        if (folder == null) {
            return true; // Not mounted, so we can't feed + migrate this folder.
        }
        // A mounted folder counts as encrypted when its local base is a crypto file system
        // instance.
        return EncryptedFileSystemUtils.isCryptoInstance(folder.getLocalBase());
    }

    @Override
    public boolean encrypt(FolderInfo folderInfo, Account theAccount) {
        // No permission check happens up to the move. moveFolder itself demands global admin
        // rights.
        Reject.ifNull(folderInfo, "FolderInfo");
        Reject.ifNull(theAccount, "Account");

        // Check if encryption is allowed.
        Reject.ifFalse(EncryptedFileSystemUtils.isEncryptionActivated(getController()),
                "Encrypted storage must be activated on the server");

        // The target base is the shared base directory, or the account's own base path with
        // account stickiness, mirroring resolveFolderPath.
        FolderRepository folderRepository = getController().getFolderRepository();
        Path basePath = folderRepository.getFoldersBasedir();
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS.getValueBoolean(getController())
                && StringUtils.isNotBlank(theAccount.getBasePath())) {
            basePath = Paths.get(theAccount.getBasePath());
        }

        // A folder not mounted here cannot be migrated, so the method returns false.
        Folder theFolder = folderRepository.getFolder(folderInfo);
        if (theFolder == null) {
            logWarning("Failed to get folder " + folderInfo.getName()
                + " from user " + theAccount.getUsername()
                + " for migration to encrypted vault.");
            return false;
        }
        // Continues with the mounted folder's info, which is what the directory name is built
        // from.
        folderInfo = theFolder.getInfo();

        if (!EncryptedFileSystemUtils.isCryptoInstance(theFolder.getLocalBase()))
        {
            Path targetDir = null;
            try {
                // The target is the pattern path with ".crypto" appended. For example, base /data
                // and name "alice/Docs" give /data/alice/Docs.crypto.
                targetDir = Paths.get(basePath.resolve(
                        buildBaseFolderDirName(
                                getController(), theAccount, folderInfo
                        )).toString() + ".crypto");
                // A non-empty existing target aborts with false. An empty one is used, and a
                // missing one is created.
                if (Files.exists(targetDir) && !PathUtils.isEmptyDir(targetDir)) {
                    logWarning("Not encrypting folder " + theFolder.getLocalizedName() + "."
                            + " The directory " + targetDir
                            + " already exists.");
                    return false;
                }

                if (Files.notExists(targetDir)) {
                    Files.createDirectories(targetDir);
                }

                // The directory is opened as an encrypted file system. Anything that is not a
                // crypto instance throws IllegalStateException, which propagates because only
                // IOException is caught here.
                targetDir = EncryptedFileSystemUtils.getEncryptedFileSystem(
                        getController(), targetDir);
                if (!EncryptedFileSystemUtils.isCryptoInstance(targetDir)) {
                    throw new IllegalStateException();
                }

                // moveFolder reports no result, so true means the move was attempted.
                moveFolder(theFolder, targetDir);
                return true;
            } catch (IOException e) {
                logSevere("Failed to encrypt folder " + folderInfo.getName() + "!" +
                        " NOT moving from " + theFolder.getLocalBase() + " to " + targetDir +
                        " for migration to encrypted vault.");
                return false;
            }
        } else {
            // Folder already encrypted.
            logInfo("Folder " + folderInfo.getName() + " is already encrypted. No action needed here.");
        }
        return false;
    }

    @Override
    public boolean isHostedOnThisServer(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        // True only when the folder is mounted on this node.
        Folder folder = folderInfo.getFolder(getController());
        return folder != null;
    }

    @Override
    public boolean isHostedOnThisService(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        // Mounted here or stored in the cloud according to the settings, and in both cases not
        // stored in the federation.
        return isHostedInCloud(folderInfo) && !isHostedInFederation(folderInfo);
    }

    @Override
    public boolean isHostedInFederation(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        return getDAOProvider().getFolderSettingsDao().isStoredInFederation(folderInfo);
    }

    @Override
    public boolean isHostedInCloud(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        return isHostedOnThisServer(folderInfo) || getDAOProvider()
            .getFolderSettingsDao().isStoredInCloud(folderInfo);
    }

    /**
     * Each folder is accessible via webdav.
     *
     * @return the webdav url.
     */
    @Override
    public String getWebDAVURL(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        // Server nodes, and accounts that can read the folder, may ask.
        if (!canAccessWebDAV(folderInfo)) {
            throw new NotAuthorizedException();
        }
        FolderSettings fs = getDAOProvider().getFolderSettingsDao()
            .findByID(folderInfo.id);
        // A URL is returned only when the folder's settings name a server with a non-blank web
        // URL; otherwise the result is null. The URL itself is built from this node's base plus
        // "/webdav/".
        if (fs != null && fs.getServer() != null
            && !StringUtils.isBlank(fs.getServer().getWebUrl()))
        {
            String externelURL = WebUrls.buildUrl(getController(),  "/webdav") + "/";

            String url;
            // Also append foldername
            Account acc = getAccount();
            // Owners get a readable segment: the name with spaces and backslashes turned into
            // underscores, escaped through VelocityTools, with any spaces left afterwards replaced
            // again. Everyone else gets the Base64 form of the folder ID.
            if (acc != null && acc.hasOwnerPermission(folderInfo)) {
                // User friendly
                url = externelURL + VelocityTools.escapeXSite(folderInfo.getName()
                    .replace(" ", "_").replace("\\", "_").trim()).toString()
                    .replace(" ", "_");
            } else {
                // Use the encoded folder ID for non-owners
                url = externelURL + Base64.encodeString(folderInfo.getId());
            }

            return url;
        }
        return null;
    }

    public boolean canAccessWebDAV(FolderInfo folderInfo) {
        // Server nodes always pass. Accounts need read rights on the folder.
        if (callFromServerNode()) {
            return true;
        }
        Account acc = getAccount();
        return acc != null && acc.hasReadPermissions(folderInfo);
    }

    @Override
    public String getOwnerDisplayname(FolderInfo folderInfo) {
        requiresPermission(FolderPermission.read(folderInfo));
        // Read access is required. Subfolders report their top folder's owner.
        FolderInfo topInfo = folderInfo.isSubFolder()
                ? folderInfo.getTopFolder()
                : folderInfo;
        return getDAOProvider().getAccountDAO().findOwnerDisplayName(
                topInfo);
    }

    @Override
    public String getDownloadLink(FileInfo fileInfo) {
        // The download and link URLs come from the same FileLink, created on demand by
        // getOrCreateDownloadLink.
        return toAbsoluteUrl(getOrCreateDownloadLink(fileInfo)
                .getDownloadURI());
    }

    @Override
    public String getFileLink(FileInfo fileInfo) {
        return toAbsoluteUrl(getOrCreateDownloadLink(fileInfo)
                .getLinkURI());
    }

    @Override
    public void removeFileLink(FileInfo fileInfo) {
        // Only folder admins may delete a link. A file without a link is a silent no-op.
        if (!canRemoveFileLink(fileInfo)) {
            throw new NotAuthorizedException();
        }
        FileLinkDAO fileLinkDao = getDAOProvider().getFileLinkDAO();
        FileLink fileLink = fileLinkDao.findByFileInfo(fileInfo);
        if (fileLink != null) {
            fileLinkDao.delete(fileLink);
            logInfo(fileLink + ": File link deleted by " + getAccount());
        }
    }

    public boolean canRemoveFileLink(FileInfo fileInfo) {
        Account account = getAccount();
        return account != null && fileInfo != null &&
            account.hasPermission(FolderPermission.admin(fileInfo.getFolderInfo()));
    }

    public String getFileDownloadUrl(FileInfo fileInfo) {
        // A reader may get a link created here. Unlike getDownloadLink, no admin rights are needed
        // to create it.
        if (!canReadFileLink(fileInfo)) {
            throw new NotAuthorizedException();
        }
        return toAbsoluteUrl(getOrCreateFileLink(fileInfo).getDownloadURI());
    }

    public boolean canReadFileLink(FileInfo fileInfo) {
        // Returns false for a null file or a missing account. Otherwise read rights on the file's
        // folder decide.
        if (fileInfo == null) {
            return false;
        }
        Account account = getAccount();
        return account != null &&
            account.hasPermission(FolderPermission.read(fileInfo.getFolderInfo()));
    }

    /** Returns the read-only link of the file, created on demand. */
    private FileLink getOrCreateFileLink(FileInfo fileInfo) {
        if (fileInfo == null) {
            return null;
        }
        FileLinkDAO fileLinkDao = getDAOProvider().getFileLinkDAO();
        FileLink fileLink = fileLinkDao.findByFileInfo(fileInfo);
        // A new link always grants public read access and records the caller as creator. It gets
        // none of the configured validity or download limits that createFileLink applies.
        if (fileLink == null) {
            fileLink = new FileLink(
                fileInfo, ConfigurationServerEntry.FILE_LINK_RANDOM_ID_ENABLED
                    .getValueBoolean(getController()));
            fileLink.setPublicPermission(FolderPermission.read(fileLink.getFolderInfo()));
            Account account = getAccount();
            fileLink.setCreator(account != null ? account.createInfo() : null);
            fileLinkDao.store(fileLink);
            logInfo("Created file link " + fileLink.getId() + " for email template to " + fileInfo);
        }
        return fileLink;
    }

    private FileLink getOrCreateDownloadLink(FileInfo fileInfo) {
        // Reading an existing link needs read access to the enclosing folder. Creating a new one
        // also needs admin rights there.
        Reject.ifNull(fileInfo, "FileInfo");
        requiresPermission(FolderPermission.read(getEnclosingFolder(fileInfo)));
        FileLinkDAO fileLinkDao = getDAOProvider().getFileLinkDAO();
        FileLink fileLink = fileLinkDao.findByFileInfo(fileInfo);
        // requiresPermission guarantees an account, so the creator info below always comes from
        // the caller.
        if (fileLink == null) {
            requiresPermission(FolderPermission.admin(getEnclosingFolder(fileInfo)));
            fileLink = createFileLink(fileInfo, getAccount().createInfo(), false);
        }
        return fileLink;
    }

    /** The innermost folder of the account that holds the file. */
    private FolderInfo getEnclosingFolder(FileInfo fileInfo) {
        // Without an account, the file's own folder is used.
        Account account = getAccount();
        if (account == null) {
            return fileInfo.getFolderInfo();
        }
        // Otherwise the innermost of the account's subfolders that contains the file's relative
        // name is chosen, so permission checks land on the subfolder the account holds.
        FolderInfo subFolder = FolderInfo.findEnclosingSubFolder(
                account.getFolders(),
                fileInfo.getFolderInfo(),
                fileInfo.getRelativeName());
        return subFolder != null ? subFolder : fileInfo.getFolderInfo();
    }

    private FileLink createFileLink(FileInfo fileInfo, AccountInfo creator,
            boolean forceEnabled)
    {
        // An existing link for the file is returned untouched, and only a new link gets the
        // settings below.
        Reject.ifNull(fileInfo, "FileInfo");
        FileLinkDAO fileLinkDao = getDAOProvider().getFileLinkDAO();
        FileLink fileLink = fileLinkDao.findByFileInfo(fileInfo);
        if (fileLink == null) {
            // Create Link
            fileLink = new FileLink(fileInfo, ConfigurationServerEntry.FILE_LINK_RANDOM_ID_ENABLED
                .getValueBoolean(getController()));
            fileLink.setCreator(creator);
            // The pseudo-folder permission is read-write only when upload forms are enabled
            // server-wide and the caller forces it, as prepareFileLink does. Otherwise it is
            // read-only.
            boolean upLoadEnabled = ConfigurationServerEntry.FOLDER_UPLOAD_FORM_ENABLED
                .getValueBoolean(getController()) && forceEnabled;
            FolderInfo pseudoFolder = fileLink.getFolderInfo();
            if (upLoadEnabled) {
                fileLink.setPublicPermission(FolderPermission.readWrite(pseudoFolder));
            } else {
                fileLink.setPublicPermission(FolderPermission.read(pseudoFolder));
            }

            // Validity
            int defValidity = -1;
            // Validity takes the default setting, else the maximum, else none (-1). With 7 days,
            // the expiry is now + 7 × 86,400,000 ms − 1 ms, which is 604,799,999 ms ahead. The 24L
            // keeps the product in long range.
            if (ConfigurationServerEntry.FILE_LINK_VALIDITY_DEFAULT
                    .hasNonBlankValue(getController())) {
                defValidity = ConfigurationServerEntry.FILE_LINK_VALIDITY_DEFAULT
                    .getValueInt(getController());
            } else if (ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM
                    .hasNonBlankValue(getController())) {
                defValidity = ConfigurationServerEntry.FILE_LINK_VALIDITY_MAXIMUM
                    .getValueInt(getController());
            }
            // Zero or a negative value leaves the link without an expiry date.
            if (defValidity > 0) {
                // Add days - 1 millisecond.
                Date expiration = new Date(new Date().getTime()
                    + (defValidity * 24L * 60 * 60 * 1000) - 1);
                fileLink.setExpirationDate(expiration);
            }

            // Download count
            int defMaxDownloads = -1;
            // The download limit follows the same default-then-maximum order. -1 is stored when
            // neither is set.
            if (ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_DEFAULT
                    .hasNonBlankValue(getController())) {
                defMaxDownloads = ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_DEFAULT
                    .getValueInt(getController());
            } else if (ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_MAXIMUM
                    .hasNonBlankValue(getController())) {
                defMaxDownloads = ConfigurationServerEntry.FILE_LINK_MAX_DOWNLOADS_MAXIMUM
                    .getValueInt(getController());
            }
            fileLink.setMaxDownloads(defMaxDownloads);

            fileLinkDao.store(fileLink);

            // Without a creator, the log names the file's directory instead of an account.
            if (creator != null) {
                logInfo("Created file link " + fileLink.getId()
                        + " to " + fileInfo + " by "
                        + creator.getUsername());
            } else {
                logInfo("Created file link " + fileLink.getId()
                        + " to " + fileInfo + " by "
                        + fileInfo.getDirectory().getFilenameOnly());
            }
        }
        return fileLink;
    }

    private String toAbsoluteUrl(String relative) {
        return WebUrls.buildUrl(getController(),  relative);
    }

    @Override
    public long[] calculateSizes(Collection<FolderInfo> folders) {
        // Readers of every folder, and server nodes, may ask. The totals come from the folder
        // settings store for the folders' IDs.
        if (!canReadFolders(folders)) {
            throw new NotAuthorizedException();
        }
        String[] foIds = FolderInfo.ids(folders);
        return getDAOProvider().getFolderSettingsDao().getTotalStorage(foIds);
    }

    public boolean canReadFolders(Collection<FolderInfo> folders) {
        // Server nodes pass. A logged-in account passes for a null or empty collection; otherwise
        // every element must be non-null and readable, and one failure denies the whole call.
        if (callFromServerNode()) {
            return true;
        }
        Account account = getAccount();
        if (account == null) {
            return false;
        }
        if (folders == null || folders.isEmpty()) {
            // no folder within
            return true;
        }
        for (FolderInfo folder : folders) {
            if (folder == null || !account.hasReadPermissions(folder)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Map<FolderInfo, FolderStatisticInfo> getCloudStatisticInfo(
        Collection<FolderInfo> folders)
    {
        // An empty or null collection returns an empty map before login is checked.
        if (folders == null || folders.isEmpty()) {
            return Collections.emptyMap();
        }
        // User needs to be logged
        Account account = requiresLogin();

        // Gather all information
        Map<FolderInfo, FolderStatisticInfo> results = new HashMap<FolderInfo, FolderStatisticInfo>();
        FolderStatisticInfo statistic;
        String [] foIds = FolderInfo.ids(folders);
        Collection<FolderSettings> fsList = getDAOProvider()
            .getFolderSettingsDao().findByIds(foIds);
        Map<Member, Collection<FolderInfo>> foInfosOnServer = new HashMap<Member, Collection<FolderInfo>>();
        for (FolderSettings fs : fsList) {
            // Each settings row found must be readable or the caller a global admin. One forbidden
            // folder fails the whole call. Folders without settings are simply absent from the
            // result.
            if (!account.hasReadPermissions(fs.getFolder()) && !account.hasPermission(AdminPermission.INSTANCE)) {
                throw new SecurityException("Permission denied to " + account.getUsername());
            }
            Member srv = null;
            // Folders on a federated server are skipped and left out of the result. A named
            // cluster server gives the member to query. A folder without a server counts as hosted
            // here only when it is mounted.
            if (fs.getServer() != null) {
                if (fs.getServer().isFederatedService()) {
                    // Ignore for now
                    continue;
                }

                srv = fs.getServer().getNode()
                    .getNode(getController(), true);
            } else {
                // No server, is folder mounted on localhost?
                if (fs.getFolder().getFolder(getController()) != null) {
                    srv = getController().getMySelf();
                }
            }

            // The stored statistic, or an empty one, goes into the result first with the sizes
            // from the settings, so a folder on an unreachable host still has an entry.
            statistic = fs.loadStatistic();
            if (statistic == null) {
                // If no stats present: use empty
                statistic = new FolderStatisticInfo(fs.getFolder());
            }
            applyStatistics(statistic, fs);
            results.put(fs.getFolder(), statistic);

            if (srv == null) {
                // Folder not hosted. skip
                continue;
            }
            // Folders are grouped by hosting member, so each host is asked once.
            Collection<FolderInfo> folderInfosOnServer = foInfosOnServer.get(srv);
            if (folderInfosOnServer == null) {
                folderInfosOnServer = new LinkedList<FolderInfo>();
            }
            folderInfosOnServer.add(fs.getFolder());
            foInfosOnServer.put(srv, folderInfosOnServer);
        }

        for (Map.Entry<Member, Collection<FolderInfo>> entry : foInfosOnServer.entrySet()) {
            Member server = entry.getKey();
            Collection<FolderInfo> foInfosForServer = entry.getValue();
            // This node is answered directly. Other hosts are queried over RPC, and their entries
            // replace the stored ones. A failing host is logged and its folders keep the stored
            // values.
            if (server.isMySelf()) {
                // Its us, check statistics now
                Map<FolderInfo, FolderStatisticInfo> stats = getLocalStatisticInfo(foInfosForServer);
                results.putAll(stats);
                continue;
            }
            // Query statistics via rpc
            try {
                FolderService remoteFolderService = RemoteServiceRegistry
                    .getServiceOnMember(getController(),
                        server, FolderService.class);
                Map<FolderInfo, FolderStatisticInfo> stats = remoteFolderService
                    .getLocalStatisticInfo(foInfosForServer);
                results.putAll(stats);
            } catch (RemoteCallException e) {
                logFine("Unable to retrieve folder stats from "
                    + server.getNick() + " for " + foInfosForServer.size()
                    + " folders. " + e.getCause().getMessage());
                logFiner(e);
                continue;
            } catch (Exception e) {
                logWarning("Unable to retrieve folder stats from "
                    + server.getNick() + " for " + foInfosForServer.size()
                    + " folders. " + e);
                logFiner(e);
                continue;
            }
        }

        return results;
    }

    private void applyStatistics(@NotNull FolderStatisticInfo statistic,
                         @NotNull FolderSettings fs)
    {
        // Sizes missing from the settings become -1 in the statistic, and the item count is
        // narrowed to int.
        statistic
            .setArchiveSize(
                fs.getArchivedStorage() != null ? fs
                    .getArchivedStorage() : -1);
        statistic
            .setTotalSize(
                fs.getUsedStorage() != null ? fs.getUsedStorage()
                    : -1);
        statistic
            .setTotalFilesCount(
                fs.getItemsCount() != null ? fs.getItemsCount()
                    .intValue() : -1);
    }

    @Override
    public Map<FolderInfo, FolderStatisticInfo> getLocalStatisticInfo(
        Collection<FolderInfo> folders)
    {
        Map<FolderInfo, FolderStatisticInfo> results = new HashMap<FolderInfo, FolderStatisticInfo>(
            folders.size());
        // The same permission rule as getCloudStatisticInfo applies. One forbidden folder fails
        // the call.
        Account account = requiresLogin();

        for (FolderInfo folderInfo : folders) {
            if (!account.hasReadPermissions(folderInfo) && !account.hasPermission(AdminPermission.INSTANCE)) {
                throw new SecurityException("Permission denied to " + account.getUsername());
            }
            // Folders not mounted here, or without a live statistic, are left out of the map.
            Folder folderR = folderInfo.getFolder(getController());
            if (folderR == null) {
                // Folder not mounted here
                continue;
            }
            FolderStatisticInfo fStats = folderR.getStatistic().getInfo();
            if (fStats == null) {
                continue;
            }
            // The live statistic is overlaid with the archive size, total size and file count
            // stored in the settings.
            FolderSettings fs = getDAOProvider().getFolderSettingsDao()
                .findByID(folderInfo.id);
            applyStatistics(fStats, fs);
            results.put(folderInfo, fStats);
        }
        return results;
    }


    // ########## Utility methods ##########


    /**
     * Moves the given local base to the server's recycle bin
     *
     * @param controller
     *            the controller
     * @param folderInfo
     * @param localBase
     *            the local base to move
     * @return the target/new folder location.
     */
    public static Path moveToDeletedDir(Controller controller,
                                        FolderInfo folderInfo, Path localBase)
    {

        // Crypto paths are refused first, so only plain directories are moved.
        Reject.ifTrue(EncryptedFileSystemUtils.isCryptoInstance(localBase), "CryptoPaths not allowed.");
        Reject.ifNull(localBase, "Local base is null");

        // Build target Path
        // Find StoragePath
        Path foldersBasedir = null;
        // The first stored storage path that contains localBase is used. When none does, the
        // default folders base directory is the fallback.
        for (StoragePath sp : DAOProvider.getInstance(controller).getStoragePathDAO()
            .findAll()) {
            if (localBase.startsWith(sp.getPathObject())) {
                foldersBasedir = sp.getPathObject();
                break;
            }
        }
        if (foldersBasedir == null) {
            // Fallback to default
            foldersBasedir = controller.getFolderRepository()
                .getFoldersBasedir();
            logger.warning("Storage path not found of " + localBase + ". Using: " + foldersBasedir);
        }

        String deletedDirName = ConfigurationEntry.FOLDER_BASEDIR_DELETED_DIR
            .getValue(controller);
        // The target mirrors the folder's relative location under the configured deleted-dir name.
        // For example, base /data, folder /data/alice/Docs and a dir name "deleted" give
        // /data/deleted/alice/Docs, or a fresh name from createEmptyDirectory.
        Path relative = foldersBasedir.relativize(localBase);
        Path backup = PathUtils.createEmptyDirectory(foldersBasedir
            .resolve(deletedDirName).resolve(relative));

        // Trying to move
        if (Files.exists(localBase)) {
            // Three attempts run in turn. First the empty target is deleted and the folder moved
            // in one step; then it is deleted again and the move done entry by entry; finally
            // everything is copied and the source deleted. A final failure is only logged.
            try {
                // Try atomic, delete empty target.
                Files.delete(backup);
                Files.move(localBase, backup);
                logger.fine(folderInfo + ": Moved(atomic) data from " + localBase
                    + " to " + backup);
            } catch (IOException e) {
                try {

                    Files.delete(backup); // Empty as well.
                    // Nonatomic move
                    PathUtils.recursiveMoveVisitor(localBase, backup);
                    logger.info(folderInfo + ": Moved(single) data from " + localBase
                        + " to " + backup
                        + " Atomic moved failed because: " + e);

                } catch (IOException e1) {
                    try {
                        // Failover: Copy + delete
                        PathUtils.recursiveCopy(localBase, backup);
                        PathUtils.recursiveDelete(localBase);
                        logger.info(folderInfo + ": Copied and removed data from " + localBase + " to " + backup +
                            " Recursive move failed because: " + e1);
                    } catch (Exception e2) {
                        logger.warning(folderInfo + ": Unable to move or copy " + localBase +
                            " to backup " + backup + ". " + e2);
                    }
                }
            }
        }

        // The target is returned whether or not the data arrived there. When localBase did not
        // exist, the empty target directory remains.
        return backup;
    }

    /** @return the server hosting the folder. May be {@code null}. */
    private ServerInfo getHostingServer(FolderInfo folderInfo) {
        // The server named in the folder's settings. Null when no settings exist or none is named.
        Reject.ifNull(folderInfo, "Folder info is null.");

        FolderSettings fs = getDAOProvider().getFolderSettingsDao()
            .findByID(folderInfo.getId());

        if (fs == null) {
            // Folder does not exist.
            return null;
        }

        return fs.getServer();
    }

    /**
     * Retrieve a remote folder service associated with the server host.
     *
     * @param server
     *            the server to retrieve the remote folder service from.
     * @return the service or {@code null} if server is this server or not
     *         connected.
     */
    private FolderService getRemoteFolderService(ServerInfo server) {
        Reject.ifNull(server, "Server info is null.");
        FolderService ret = null;

        // Null for this node itself and for a server that is not connected. Callers log and skip
        // in that case.
        ClusterService cs = getService(ClusterService.class);
        if (!server.equals(cs.getServerInfo())) {
            Member hostingServer = server.getNode()
                .getNode(getController(), true);
            if (hostingServer.isConnected()) {
                ret = RemoteServiceRegistry.getServiceOnMember(getController(),
                    hostingServer, FolderService.class);
            }
        }
        return ret;
    }

    @Override
    public boolean isStoragePathCorrect(FolderInfo folderInfo, Account account) {
        Reject.ifNull(folderInfo, "FolderInfo");
        Reject.ifNull(account, "Account");

        // Returns true whenever there is nothing to correct: subfolders, folders not stored in the
        // cloud, and folders with neither a stored storage path nor a mount.
        Folder folder = getController().getFolderRepository()
            .getFolder(folderInfo);
        // A subfolder lives inside its parent
        if ((folder != null ? folder.getInfo() : folderInfo).isSubFolder()) {
            return true;
        }

        FolderSettings fs = getDAOProvider().getFolderSettingsDao()
            .findByID(folderInfo.id);
        if (fs != null && !fs.isStoredInCloud()) {
            // Not stored in the cloud, there is no path to correct.
            return true;
        }

        FolderRepository repository = getController().getFolderRepository();

        Path currentStoragePath = null;
        // A stored storage path is preferred. Otherwise the mounted folder's physical directory
        // and info are used.
        if (fs != null
            && StringUtils.isNotBlank(fs.getStoragePathAsString()))
        {
            currentStoragePath = Paths.get(fs.getStoragePathAsString());
        } else {
            folder = repository.getFolder(folderInfo);
            if (folder == null) {
                logFine(folderInfo + ": Unable to determine storage path. " +
                    "Folder not mounted. Owner: " + account);
                return true;
            }
            folderInfo = folder.getInfo();
            currentStoragePath = folder.getPhysicalDir();
        }

        // The base follows the same stickiness rule as the path builders, using the given account.
        Path foldersBasedir = repository.getFoldersBasedir();
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS
            .getValueBoolean(getController()))
        {
            if (StringUtils.isNotBlank(account.getBasePath())) {
                foldersBasedir = Paths.get(account.getBasePath());
            }
        }
        // The name is compared without a folder ID. correctStoragePath also accepts the variant
        // with the ID.
        String correctStoragePathName = buildBaseFolderDirName(getController(),
            account, folderInfo);
        Path correctStoragePath = foldersBasedir.resolve(correctStoragePathName);

        // A current path ending in ".crypto" is compared against the expected path with the same
        // suffix.
        if (EncryptedFileSystemUtils.endsWithEncryptionSuffix(currentStoragePath)) {
           correctStoragePath = Paths.get(correctStoragePath.toString() + ".crypto");
        }

        boolean equal = currentStoragePath.equals(correctStoragePath);

        if (equal) {
            if (isFine()) {
                logFine("isStoragePathCorrect for " + account.getUsername() + " "
                    + folderInfo + " currentStoragePath=" + currentStoragePath
                    + " (" + currentStoragePath.getClass().getSimpleName() + ") correctStoragePath="
                    + correctStoragePath + " CORRECT");
            }
        } else if (isFine()) {
            logFine("isStoragePathCorrect for " + account.getUsername()
                + " folder " + folderInfo.getName() + "/"
                + folderInfo.getId() + " currentStoragePath="
                + currentStoragePath + " correctStoragePath="
                + correctStoragePath + " (" + currentStoragePath.getClass().getSimpleName() + ") is INCORRECT");
        }

        return equal;
    }

    @Override
    public void correctStoragePath(FolderInfo folderInfo, Account account, boolean moveData) {
        // Global admins only. An unmounted folder, a subfolder or a folder with a blank name is
        // left alone.
        requiredAdminPermission();
        FolderRepository folderRepository = getController()
            .getFolderRepository();
        Folder folder = folderRepository.getFolder(folderInfo);
        if (folder == null) {
            return;
        }
        folderInfo = folder.getInfo();
        // Subfolders live inside their parent
        if (folderInfo.isSubFolder()) {
            logFine(folderInfo + ": Skipping storage path correction - "
                    + "subfolders live inside their parent");
            return;
        }
        if (StringUtils.isBlank(folder.getName())) {
            logWarning(account + ". " + folderInfo
                + ": Name of folder is empty - Doing nothing.");
            return;
        }

        Path foldersBasedir = folderRepository.getFoldersBasedir();
        if (ConfigurationServerEntry.STORAGE_STICKYNESS_ACCOUNTS
            .getValueBoolean(getController()))
        {
            if (StringUtils.isNotBlank(account.getBasePath())) {
                foldersBasedir = Paths.get(account.getBasePath());
            }
        }
        Path currentStoragePath = folder.getPhysicalDir();
        // The encryption suffix of the current path is carried over to both candidates.
        boolean encrypted = EncryptedFileSystemUtils.endsWithEncryptionSuffix(currentStoragePath);

        // Two candidates are built: the plain name and the name with "-" plus the folder ID. For
        // example "alice/Docs" and "alice/Docs-x1".
        String newStoragePathName = buildFolderDirName(getController(),
                account, folderInfo, false, encrypted);
        String newStoragePathNameAlt = buildFolderDirName(getController(),
                account, folderInfo, true, encrypted);

        Path newStoragePath = foldersBasedir.resolve(newStoragePathName);
        Path newStoragePathAlt = foldersBasedir.resolve(newStoragePathNameAlt);

        // Nothing happens when the folder already sits at either candidate.
        if (!currentStoragePath.equals(newStoragePath)
            && !currentStoragePath.equals(newStoragePathAlt))
        {

            // Chose path from settings (not alt) unless folder with same path
            // is already mounted
            Folder existingFolder = getController().getFolderRepository()
                .findExistingFolder(newStoragePath);
            // The plain path is preferred. The ID variant is used when another mounted folder
            // holds the plain path, or when a non-empty directory exists there.
            if (existingFolder != null && !folder.equals(existingFolder)) {
                // Already mounted. Use alt path with ID
                newStoragePath = newStoragePathAlt;
            } else {
                // Check if already used by an other folder object
                if (Files.exists(newStoragePath)
                    && !PathUtils.isEmptyDir(newStoragePath))
                {
                    // Already used, not by me.
                    newStoragePath = newStoragePathAlt;
                }
            }

            // Under dynamic mounting, any other server of the own cluster connected to the folder
            // cancels the data move. The mismatch is still logged below.
            if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                .getValueBoolean(getController())) {
                // Don't move while another server of the own cluster is
                // connected to this folder.
                for (Member m : folder.getConnectedMembers()) {
                    if (m.isServerOfOwnCluster(getController()) &&
                            !m.isMySelf()) {
                        moveData = false;
                        logWarning(folder + ": Concurrent access detected. "
                                + "Not migrating data. "
                                + "Currently served by "
                                + Arrays.asList(folder.getConnectedMembers()));
                        break;
                    }
                }
            }

            long localSize = folder.getStatistic().getLocalSize();
            long fileCount = folder.getStatistic().getLocalFilesCount();
            logInfo(folderInfo + " (" + Format.formatBytesShort(localSize) + ", " + fileCount + " files) path is:" + currentStoragePath
                + " expected path:" + newStoragePath
                + " move data now? " + moveData);
            // Without a move, only the log entry is produced.
            if (!moveData) {
                return;
            }
            try {
                moveFolder(folder, newStoragePath);

                // Delete empty basedir
                Path baseDir = currentStoragePath.getParent();
                // After the move, the old parent directory is deleted when it is named exactly
                // like the account's username and is now empty. Other parents are kept.
                if (baseDir != null && baseDir.getFileName().toString().equals(account.getUsername())) {
                    if (PathUtils.isEmptyDir(baseDir)) {
                        try {
                            Files.delete(baseDir);
                        } catch (IOException e) {
                            logWarning(baseDir + ": Unable to delete empty account home directory of " + account);
                        }
                    }
                }
            } catch (RuntimeException e) {
                // Runtime failures of the move are logged, not rethrown.
                logWarning(folder + ": Failed to move: " + e, e);
            }
        }
    }

    /**
     * Moves and checks a folder for migration.
     */
    public void moveFolder(Folder folder, Path newLocalBase) {
        // Global admins only. Both the folder and the target are required.
        requiredAdminPermission();
        Reject.ifNull(folder, "Folder is null");
        Reject.ifNull(newLocalBase, "Path is null");

        // if the target folder is not empty, do nothing/ if null do nothing
        // if same dir, do nothing
        if (Files.exists(newLocalBase)) {
            // A non-empty target next to the current location (same parent) is refused. A
            // non-empty target elsewhere is replaced by a fresh directory from
            // createEmptyDirectory. An empty target is deleted first.
            if (!PathUtils.isEmptyDir(newLocalBase)) {
                if (folder.getLocalBase().getParent().equals(
                    newLocalBase.getParent()))
                {
                    Folder existingFolder = getController().getFolderRepository()
                        .findExistingFolder(newLocalBase);
                    if (existingFolder != null) {
                        logWarning(folder + ": Not moving folder to "
                            + newLocalBase + ". Already used by "
                            + existingFolder);
                    } else {
                        logWarning(folder + ": Not moving folder to "
                            + newLocalBase
                            + ". Directory already exists.");
                    }
                    return;
                } else {
                    newLocalBase = PathUtils.createEmptyDirectory(newLocalBase);
                }
            } else {
                // remove empty dir
                try {
                    PathUtils.recursiveDelete(newLocalBase);
                } catch (IOException e) {
                    logWarning(folder
                        + ": Failed to remove empty directory: "
                        + newLocalBase + ". " + e);
                }
            }
        }
        // A crypto folder keeps a crypto target: ".crypto" is appended unless the target already
        // ends with it.
        if (EncryptedFileSystemUtils.isCryptoInstance(folder.getLocalBase())
            && !EncryptedFileSystemUtils.endsWithEncryptionSuffix(newLocalBase))
        {
            // Migrate to crypto folder instance. Switch newLocalBase target
            // to crypto instance, unless it already names one (as the path
            // correctStoragePath builds for an encrypted folder does).
            newLocalBase = Paths.get(newLocalBase.toString()
                + ".crypto");
        }
        // Under dynamic mounting, the folder settings act as a lock. A blocked setting stops the
        // move; otherwise the setting is blocked and stored before the move.
        FolderSettingsDao ps = getDAOProvider().getFolderSettingsDao();
        if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
            .getValueBoolean(getController())) {
            // Do not perform operation if the setting is blocked.
            FolderSettings fs = ps
                .findByID(folder.getId());

            if (fs.isBlocked()) {
                logInfo(folder
                    + ": Not moving folder, currently blocked ("
                    + fs.getBlocks() + ").");
                return;
            }
            // Set block force store setting.
            fs.block();
            ps.store(fs);
        }
        // The finally block re-reads the settings and unblocks them, when they still exist, even
        // if the move throws.
        try {
            getController().getFolderRepository().moveLocalFolder(folder,
                newLocalBase);
        } finally {
            // Remove block from folder information.
            if (ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY
                .getValueBoolean(getController())) {
                FolderSettings fs = ps.findByID(folder.getId());
                if (fs != null) {
                    fs.unblock();
                    ps.store(fs);
                }
            }
        }
    }

    @Override
    public List<FileLink> getAll(FileLinkFilterModel filter) {
        // Global admins only. The filter is passed to the file link store as is.
        requiredAdminPermission();
        return getDAOProvider().getFileLinkDAO().findByFilter(filter);
    }

    /**
     * @param folderInfo
     * @return the raw upload "form"(a json file). null if there is no upload page.
     */
    @Override
    public String getUploadForm(FolderInfo folderInfo) {
        // Server nodes or folder admins may read. The folder is mounted on demand first and must
        // be mounted afterwards.
        if (!canManageUploadForm(folderInfo)) {
            throw new NotAuthorizedException();
        }
        ServerContext.getInstance(getController())
            .getFolderMounter().mountFolder(folderInfo);
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            throw new IllegalStateException(folderInfo + " not mounted on " +
                    getMySelf());
        }
        // Upload-page is stored in system subdir of folder using the folder id.
        Path jsonFile = folder.getSystemSubDir().resolve("lp" + folder.getId() + ".json");
        // A missing form gives null. The file is read as UTF-8, and IO errors are wrapped in
        // IllegalStateException.
        if (Files.notExists(jsonFile)) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(jsonFile), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean canManageUploadForm(FolderInfo folderInfo) {
        if (callFromServerNode()) {
            return true;
        }
        Account acc = getAccount();
        return acc != null && acc.hasPermission(FolderPermission.admin(folderInfo));
    }

    /**
     * Stores a json "form" for upload page.
     * If input is null, it removes the form
     */
    @Override
    public void storeUploadForm(FolderInfo folderInfo, String jsonForm) {
        // Storing needs a logged-in folder admin even for server nodes. No mount is attempted.
        if (!canStoreUploadForm(folderInfo, jsonForm)) {
            throw new NotAuthorizedException();
        }
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            throw new IllegalStateException(folderInfo + " not mounted on " +
                    getMySelf());
        }
        // Upload-page is stored in system subdir of folder using the folder id.
        Path jsonFile = folder.getSystemSubDir().resolve("lp" + folder.getId() + ".json");
        try {
            // Null removes the form. Any other text overwrites the file as UTF-8.
            if (jsonForm == null) {
                // remove upload form page
                Files.deleteIfExists(jsonFile);
                return;
            }
            Files.write(jsonFile, jsonForm.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean canStoreUploadForm(FolderInfo folderInfo, String jsonForm) {
        // Unlike canManageUploadForm, server nodes get no exception here, and the content of the
        // form plays no part.
        Account acc = getAccount();
        return acc != null && acc.hasPermission(FolderPermission.admin(folderInfo));
    }

    @Override
    public void logDiffFiles(FolderInfo folderInfo, MemberInfo memberA,
        MemberInfo memberB)
    {
        // Global admins only. All findings are only logged, at warning level.
        requiredAdminPermission();
        Folder folder = folderInfo.getFolder(getController());
        if (folder == null) {
            logWarning(describeFolder(null, null, folderInfo) + ": Folder not found");
            return;
        }
        // The folder's cloud statistics are logged first for context.
        logWarning(describeFolder(null, null, folderInfo) + ": "
            + getCloudStatisticInfo(Collections.singletonList(folderInfo)));
        Member a = memberA.getNode(getController(), true);
        Member b = memberB.getNode(getController(), true);
        // A's files are copied, so entries can be removed from the copy as B's files are matched.
        Collection<FileInfo> fileListA = new CopyOnWriteArrayList<>(
            folder.getFilesAsCollection(a));
        // Each of B's files is compared with this node's own record, not with A's entry.
        for (FileInfo fileInfoB : folder.getFilesAsCollection(b)) {
            FileInfo fileRepoInfo = fileInfoB.getLocalFileInfo(
                getController().getFolderRepository());
            // A file missing locally is logged unless B marks it deleted.
            if (fileRepoInfo == null && !fileInfoB.isDeleted()) {
                logWarning(describeFolder(null, null, folderInfo) + ": " +
                    "Remote file missing locally: " + fileInfoB.toDetailString());
                continue;
            }
            // A version, date or size mismatch is logged unless either side is deleted. Other
            // files are removed from A's copy by equality.
            if (fileRepoInfo != null
                && !fileInfoB.isVersionDateAndSizeIdentical(fileRepoInfo)
                && !fileRepoInfo.isDeleted() && !fileInfoB.isDeleted()) {
                logWarning(describeFolder(null, null, folderInfo) + ": " +
                    "Mismatch remote: " + fileInfoB.toDetailString() + ". local: "
                    + fileRepoInfo.toDetailString());
                continue;
            }

            fileListA.remove(fileInfoB);
        }

        // Now fileListA was reduced to not matching
        for (FileInfo fileInfoA : fileListA) {
            // What remains in A's copy was never matched. Deleted entries are skipped and the rest
            // are logged as missing remotely.
            if (fileInfoA.isDeleted()) {
                continue;
            }
            logWarning(describeFolder(null, null, folderInfo) +
                ": Local file missing remotely: "
                + fileInfoA.toDetailString());
        }
    }

    private String describeFolder(Organization org, Account acc, FolderInfo foInfo) {
        // Builds "org/account/folder". The account comes from the folder's owner when not given,
        // and the organization from the account or else the folder settings.
        String accName = null;
        if (acc == null) {
            // By folderInfo
            if (foInfo != null) {
                acc = getDAOProvider().getAccountDAO().findOwner(foInfo);
                if (acc != null) {
                    accName = acc.getUsername();
                }
            }
        } else {
            accName = acc.getUsername();
        }

        if (org == null) {
            // By account
            if (acc != null && acc.isMemberOfOrganization()) {
                org = getDAOProvider().getOrganizationDAO().findByID(
                    acc.getOrganizationOID());
            }
            // By foldersettings
            if (org == null) {
                if (foInfo != null) {
                    FolderSettings fs = getDAOProvider().getFolderSettingsDao()
                        .findByID(foInfo.getId());
                    if (fs != null && fs.getOrganizationOID() != null) {
                        org = getDAOProvider().getOrganizationDAO().findByID(
                            fs.getOrganizationOID());
                    }
                }
            }
        }

        // Missing parts are left out. For example, no organization, owner "alice" and a folder
        // give "alice/" followed by the folder's string form.
        String desc = "";
        if (org != null) {
            desc += org.getName();
            desc += "/";
        }
        if (accName != null) {
            desc += accName;
            desc += "/";
        }
        if (foInfo != null) {
            desc += foInfo;
        }
        // A trailing slash remains only when there is no folder. It is trimmed, so an organization
        // "Sales" with no account and no folder gives "Sales".
        if (desc.endsWith("/")) {
            desc = desc.substring(0, desc.length() - 1);
        }
        return desc;
    }

}
