/*
 * Declares the folder operations a node asks of a server. These cover creating, moving, renaming
 * and removing folders, inviting people, sync profiles, the per-file version archive, file and
 * download links, storage placement and statistics. Several calls come as overloads, such as
 * createFolder with a String or a Path base path; a null base path therefore needs a cast to
 * choose between them. getHostingServers takes varargs, so it can be called with no folders at
 * all. Failures of restore surface as IOException, which a stub rethrows unchanged because both
 * restore variants declare it.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.util.ArchiveMode;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Remote service for the folders hosted on a server: creation, removal,
 * sharing, sync settings, file version archive, file links and storage.
 */
public interface FolderService {

    /** Creates a folder with the default settings of the server. */
    void createFolder(FolderInfo folderInfo);

    /** Creates a folder with the given sync profile. */
    void createFolder(FolderInfo folderInfo, SyncProfile syncProfile);

    /** Creates a folder at the given base path (admin only), optionally as data vault. */
    void createFolder(FolderInfo folderInfo, SyncProfile syncProfile,
        String basePath, boolean encrypted);

    /** Creates a folder at the given base path (admin only), optionally as data vault. */
    void createFolder(FolderInfo folderInfo, SyncProfile syncProfile,
        Path basePath, boolean encrypted);

    /** Copies a directory tree within a top folder, subfolders included. */
    boolean copyTree(FolderInfo topFolderInfo, String sourceRelPath,
        String targetRelPath);

    /** Moves a subfolder to a new location within its top folder. */
    boolean moveSubFolder(FolderInfo folderInfo, String newParentPath);

    /** Renames a folder. */
    boolean renameFolder(FolderInfo folderInfo, String newName);

    /** @deprecated use {@link #sendInvitation(Invitation, boolean)} */
    @Deprecated
    void sendInvitationEmail(SendInvitationEmail sendInvitationEmail);

    /** @deprecated use {@link #sendInvitation(Invitation, boolean)} */
    @Deprecated
    void sendInvitationEmail(SendInvitationEmail sendInvitationEmail,
        boolean sendInvitationAsDistributedOperation);

    /** @deprecated use {@link #sendInvitation(Invitation, boolean)} */
    @Deprecated
    void inviteUser(Invitation invitation, String user);

    /** @return a new invitation to the folder of the permission. */
    Invitation createInvitation(FolderPermission permission);

    /** Invites the recipient of the invitation to its folder. */
    void sendInvitation(Invitation invitation,
        boolean sendInvitationAsDistributedOperation);

    /** Removes the folder, optionally deleting its files and all its shares. */
    void removeFolder(FolderInfo folder, boolean deleteFiles,
        boolean removeOnWholeGrid);

    /** Revokes the access of the caller to the folder. */
    void leaveFolder(FolderInfo folderInfo);

    /** Sets up a replica of the folder on this server (admin only). */
    void replicateFolder(FolderInfo folderInfo, int archiveVersions,
        boolean encrypted);

    /**
     * getSyncProfile and setSyncProfile read and write the profile of one folder, while
     * setSyncProfileOfAllFolders takes no folder argument.
     */
    SyncProfile getSyncProfile(FolderInfo folderInfo);

    void setSyncProfile(FolderInfo folderInfo, SyncProfile syncProfile);

    void setSyncProfileOfAllFolders(SyncProfile syncProfile);

    void setDefaultSynchronizedFolder(FolderInfo folderInfo);

    /** @return the server nodes hosting the given folders. */
    Collection<MemberInfo> getHostingServers(FolderInfo... folderInfos);

    /** Searches files in the folders of an account hosted on this server. */
    List<FileInfo> searchFilesOnLocalServer(AccountInfo locator,
        FileInfoCriteria criteria, int maxResults);

    /** Suggests values of a search field in the folders hosted on this server. */
    Map<String, Integer> suggestValuesOnLocalServer(AccountInfo locator,
        String field, String term, int maxResults);

    /**
     * Takes only the folder, so the answer covers that folder as a whole rather than one file.
     */
    boolean hasDeletedContents(FolderInfo folderInfo);

    /** @return the archived versions of the file. */
    List<FileInfo> getArchivedFilesInfos(FileInfo fileInfo);

    /** @deprecated use {@link #restore(FileInfo, String)} */
    @Deprecated
    FileInfo restore(FileInfo fileInfo, boolean overrideOld)
        throws IOException;

    /** Restores an archived file version, to the given name if not null. */
    FileInfo restore(FileInfo fileInfo, String targetFilename)
        throws IOException;

    /**
     * The first setArchiveMode gives only a version count and the second also an ArchiveMode;
     * getArchiveMode and getVersionsPerFile are the matching readers of those two values.
     */
    void setArchiveMode(FolderInfo folderInfo, int versions);

    void setArchiveMode(FolderInfo folderInfo, ArchiveMode archiveMode,
        int versions);

    ArchiveMode getArchiveMode(FolderInfo foInfo);

    int getVersionsPerFile(FolderInfo folderInfo);

    /**
     * purgeArchive works on a whole folder and purgeFromArchive on one file; both report their
     * outcome as a boolean.
     */
    boolean purgeArchive(FolderInfo folderInfo);

    boolean purgeFromArchive(FileInfo fileInfo);

    /** Prepares a public upload directory with a link, @return the link id. */
    String prepareFileLink(FolderInfo sourceFolderInfo, String fileName,
        String senderName, char[] password, Date expiration);

    boolean isEncrypted(FolderInfo folderInfo);

    /** Moves the folder into an encrypted data vault. */
    boolean encrypt(FolderInfo folderInfo, Account account);

    boolean isHostedOnThisServer(FolderInfo folderInfo);

    boolean isHostedOnThisService(FolderInfo folderInfo);

    boolean isHostedInFederation(FolderInfo folderInfo);

    boolean isHostedInCloud(FolderInfo folderInfo);

    String getWebDAVURL(FolderInfo folderInfo);

    String getOwnerDisplayname(FolderInfo folderInfo);

    /**
     * getDownloadLink and getFileLink both map a single file to a String, and removeFileLink takes
     * the same FileInfo.
     */
    String getDownloadLink(FileInfo fileInfo);

    String getFileLink(FileInfo fileInfo);

    void removeFileLink(FileInfo fileInfo);

    long[] calculateSizes(Collection<FolderInfo> folders);

    /**
     * Both statistics calls take the same folder collection and answer per folder, keyed by
     * FolderInfo; one reports the cloud figures and the other the local ones.
     */
    Map<FolderInfo, FolderStatisticInfo> getCloudStatisticInfo(
        Collection<FolderInfo> folders);

    Map<FolderInfo, FolderStatisticInfo> getLocalStatisticInfo(
        Collection<FolderInfo> folders);

    boolean isStoragePathCorrect(FolderInfo folderInfo, Account account);

    /**
     * Counterpart of isStoragePathCorrect for the same folder and account; moveData chooses
     * whether existing data moves along.
     */
    void correctStoragePath(FolderInfo folderInfo, Account account,
        boolean moveData);

    /** @return the file links matching the filter (admin only). */
    List<FileLink> getAll(FileLinkFilterModel filter);

    /**
     * The upload form goes in and out as a single string, stored by storeUploadForm as JSON.
     */
    String getUploadForm(FolderInfo folderInfo);

    void storeUploadForm(FolderInfo folderInfo, String jsonForm);

    void logDiffFiles(FolderInfo folderInfo, MemberInfo memberA,
        MemberInfo memberB);
}
