package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderException;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accountrule.LicenseCheck;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

/**
 * File upload helper. Tracks the space used by the account of the target
 * folder across multiple {@link #uploadFile(FileInfo, AccountInfo, Path)}
 * calls on the same instance.
 */
public class WebFileUploader {
    private final Controller controller;
    private final FolderInfo folderInfo;
    private final long storageLimit;
    /**
     * Grows by the size of every file checked on this instance, starting from the account's stored
     * usage.
     */
    private long spaceUsed;
    private Account account;

    /**
     * Loads the space used and the storage limit of the account owning the
     * given folder.
     *
     * @throws AccountException
     */
    public WebFileUploader(Controller controller, FolderInfo folderInfo) throws AccountException {
        Reject.ifNull(controller, "controller must not be null");
        Reject.ifNull(folderInfo, "target must not be null");
        this.controller = controller;
        this.folderInfo = folderInfo;

        // Also sets the account field as a side effect, so it must run before any upload uses the
        // account.
        final var details = loadAccountDetails(controller, folderInfo);
        // A folder without an owning account starts at zero usage; it and an unlimited
        // subscription have no effective limit.
        this.spaceUsed = details == null ? 0 : details.getSpaceUsed();
        this.storageLimit = details == null || details.getAccount().getOSSubscription().isUnlimited()
                ? Long.MAX_VALUE
                : details.getAccount().getOSSubscription().getStorageSize();
    }

    /**
     * Builds a new instance per call, so usage and limit are reloaded from the account each time.
     */
    public static void uploadFile(Controller controller, FileInfo fInfo, AccountInfo uploaderAccountInfo, Path tempFile)
    throws IOException, FolderException, AccountException  {
        new WebFileUploader(controller, fInfo.getFolderInfo()).uploadFile(fInfo, uploaderAccountInfo, tempFile);
    }

    /**
     * Upload file to folder.
     *
     * @throws IOException if the file cannot be read or scanned
     * @throws AccountException.AccountDeniedException if the storage limit is exceeded
     * @throws FolderException
     */
    public void uploadFile(FileInfo target, AccountInfo uploaderAccountInfo, Path tempFile)
    throws IOException, AccountException.AccountDeniedException, FolderException {
        uploadFile(target, uploaderAccountInfo, tempFile, null);
    }

    public void uploadFile(
            FileInfo target,
            AccountInfo uploaderAccountInfo,
            Path tempFile,
            Date modificationDate
    ) throws IOException, AccountException.AccountDeniedException, FolderException {
        // The limits were loaded for this instance's folder, so a file in another folder would be
        // checked against the wrong account.
        if (!folderInfo.equals(target.getFolderInfo())) {
            throw new IllegalArgumentException(String.format(
                    "%s for folder %s cannot be used to update a file in folder %s",
                    this.getClass(),
                    folderInfo,
                    target.getFolderInfo())
            );
        }

        // Check limits
        final long fileSize = Files.size(tempFile);
        // Usage equal to the limit is allowed. Example: used 900, limit 1000, file 200 gives 1100,
        // so the upload is denied.
        spaceUsed += fileSize;
        if (spaceUsed > storageLimit) {
            throw AccountException.createDenied(account);
        }

        final String uploadFolderId = target.getFolderInfo().getId();
        var uploadFolder = findFolder(uploadFolderId);
        // Tries mounting only when the folder is not loaded, the id is non-blank and dynamic
        // mounting is enabled.
        if (uploadFolder == null && StringUtils.isNotBlank(uploadFolderId)
                && ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getValueBoolean(controller)) {
            // Prefers the stored folder info and falls back to a looked-up instance for the id.
            FolderInfo folderInfo = DAOProvider.getInstance(controller).getFolderInfoDAO().findByID(uploadFolderId);
            if (folderInfo == null) {
                folderInfo = FolderInfoFactory.lookupInstance(uploadFolderId);
            }
            final var mounter = ServerContext.getInstance(controller).getFolderMounter();
            // The lookup is repeated only after a successful mount, because the folder is not in
            // the repository before that.
            if (mounter.mountFolder(folderInfo)) {
                uploadFolder = findFolder(uploadFolderId);
            }
        }

        // Must have folder before proceeding
        if (uploadFolder == null) {
            // Refers to this instance's folder, not the local one resolved for mounting.
            throw new FolderException(folderInfo,  "not found");
        }

        // Lookup or use given file
        int uploadFileVersion = target.getVersion();
        String uploadFileOid = null;
        String uploadFilePreviousOid = null;
        String uploadFileTags = null;
        // An existing file is stored as its next version and keeps its OID and tags. A new file
        // keeps the version given by the caller.
        var uploadFile = uploadFolder.getFile(target);
        if (uploadFile != null) {
            target = uploadFile;
            uploadFileVersion = uploadFile.getVersion() + 1;
            uploadFileOid = uploadFile.getOID();
            uploadFilePreviousOid = null;
            uploadFileTags = uploadFile.getTags();
        }

        // override FileInfo with optional modification date
        Date referenceDate = new Date();
        // Only a positive date that is not in the future is used. Anything else falls back to the
        // current time.
        if (modificationDate != null
                && modificationDate.getTime() > 0
                && (modificationDate.getTime() <= referenceDate.getTime())) {
            referenceDate = modificationDate;
        }

        // Build file info
        final var uploadInfo = FileInfoFactory.unmarshallExistingFile(
                uploadFolder.getInfo(),
                target.getRelativeName(),
                uploadFileOid,
                fileSize,
                controller.getMySelf().getInfo(),
                uploaderAccountInfo,
                referenceDate,
                uploadFileVersion,
                uploadFilePreviousOid,
                false,
                uploadFileTags
        );

        // The account license is checked again only after a successful scan, since usage has
        // grown. Folders without an account skip this check.
        if (uploadFolder.scanDownloadFile(uploadInfo, tempFile)) {
            AmplitudeTracker.getInstance().trackTransferWeb(true);
            // Check account again after upload
            if (account != null) {
                final var checker = new LicenseCheck(controller);
                checker.check(account);
            }
        } else {
            AmplitudeTracker.getInstance().track(uploaderAccountInfo, "file_upload_failed");
            throw new IOException("Problem uploading file. Unable to scan " + uploadInfo.toDetailString());
        }
    }

    /**
     * Loads details of the account in which the given folder is located.
     *
     * @param ctrl
     *            the controller to answer with.
     * @param target
     *            the folder to look up the account for.
     * @return the account details or null if the folder does not belong to an
     *         account.
     */
    private AccountDetails loadAccountDetails(Controller ctrl, FolderInfo target)
    throws AccountException.AccountMissingException, AccountException.AccountLimitException {
        // Stays null for folders that belong to no account.
        account = DAOProvider.getInstance(ctrl).getAccountDAO().findOwner(target);
        if (account == null) {
            return null; // Not account folder
        }

        // A disabled subscription is rejected before any details are collected.
        if (account.getOSSubscription().isDisabled()) {
            throw AccountException.createLimit(account);
        }

        final AccountDetails details = AccountDetailsCollector.collect(ctrl, account);
        if (details == null) {
            throw AccountException.createMissing(account);
        }

        return details;
    }

    /**
     * Returns null when the folder is not loaded in the repository.
     */
    private Folder findFolder(String anId) {
        return controller.getFolderRepository().getFolder(anId);
    }
}
