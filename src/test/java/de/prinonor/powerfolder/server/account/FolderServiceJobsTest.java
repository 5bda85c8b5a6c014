/*
 * Exercises the folder service jobs on real folders in the test server's data folder, either over
 * /rpc through a logged-in RpcClient or locally through server.callAs with the caller's freshly
 * loaded account. Three accounts (owner, reader and stranger) are created once for the whole class
 * and shared. Each test makes folders with fresh ids and names of its own, so tests do not see
 * each other's folders. write puts a file on disk and rescans the folder so a FileInfo exists
 * before a job uses it, and grant stores a permission on the reloaded account. Results the server
 * produces in the background are polled with awaitTrue, and changed config values are restored in
 * finally blocks.
 */
package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FileLinkFilterModel;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.EncryptedFileSystemUtils;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.security.NotLoggedInException;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.cluster.exception.MaxFoldersExceededException;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.FolderPermissionSnapshot;
import de.prinonor.powerfolder.test.RpcClient;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.ArchiveMode;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.IdGenerator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The folder service jobs (R16-R27), called as a device calls them over /rpc and as local service
 * calls of a logged-in account, with the folders on disk in the data folder.
 */
class FolderServiceJobsTest {

    private static final String PASSWORD = "Folder-Secret-1";

    /** The accounts most jobs share (each job works on folders of its own). */
    private static Account owner;
    private static Account reader;
    private static Account stranger;

    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();
    private final FolderService folders = RemoteServiceRegistry.getService(controller,
        FolderService.class);

    @BeforeAll
    static void createAccounts() {
        TestServer server = TestServer.get();
        // These usernames have no domain. The owner's name appears as a directory, as in the
        // archive and storage paths below.
        owner = server.createAccount("fs-owner", PASSWORD);
        reader = server.createAccount("fs-reader", PASSWORD);
        stranger = server.createAccount("fs-stranger", PASSWORD);
    }

    /**
     * R16: a device creates a folder over /rpc: it is on disk below the data folder, the caller
     * owns it and its permission snapshot lies in its system directory. Refused without login,
     * with zero quota, beyond the maximum folders and for a second folder of the same name.
     */
    @Test
    void createFolder() throws Exception {
        Account account = account("r16-user");
        RpcClient device = RpcClient.connect(server);
        FolderService remote = device.service(FolderService.class);
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R16 Documents");
        // Before login the device is refused with NotLoggedInException.
        assertThrows(NotLoggedInException.class, () -> remote.createFolder(info));

        assertTrue(device.service(SecurityService.class).login("r16-user",
            PASSWORD.toCharArray()));
        remote.createFolder(info);
        assertTrue(remote.isHostedOnThisServer(info));

        Folder folder = controller.getFolderRepository().getFolder(info);
        assertNotNull(folder);
        assertTrue(Files.isDirectory(folder.getLocalBase()));
        // The folder must lie below the data folder, and the caller's permission snapshot must
        // read OWNER.
        assertTrue(folder.getLocalBase().startsWith(server.dataDir()), folder.getLocalBase()
            .toString());
        assertTrue(reload(account).hasOwnerPermission(info));
        FolderPermissionSnapshot snapshot = FolderPermissionSnapshot.loadForFolder(controller,
            info);
        assertNotNull(snapshot);
        assertEquals(AccessMode.OWNER, snapshot.getAccountPermission(account));

        // Same name again (any case): refused.
        FolderInfo twin = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "r16 documents");
        // A name differing only in case is refused with IllegalArgumentException, and the twin is
        // not mounted.
        assertThrows(IllegalArgumentException.class, () -> remote.createFolder(twin));
        assertNull(controller.getFolderRepository().getFolder(twin));

        // No more folders than allowed.
        Account stored = reload(account);
        // With one folder already created, a limit of 1 refuses the next folder.
        stored.setMaxFolders(1);
        dao(server).getAccountDAO().store(stored);
        assertThrows(MaxFoldersExceededException.class, () -> remote.createFolder(
            FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R16 Second")));

        // Zero quota: no folder.
        stored = reload(account);
        // -1 lifts the folder limit, so zero storage is what refuses this folder.
        stored.setMaxFolders(-1);
        stored.getOSSubscription().setStorageSize(0);
        dao(server).getAccountDAO().store(stored);
        assertThrows(SecurityException.class, () -> remote.createFolder(
            FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R16 Third")));

        // Avoiding duplicates on the server: a folder of the same name mounted elsewhere is
        // replaced by the new one.
        FolderInfo replacing = FolderInfoFactory.newTopFolder(IdGenerator.makeId(),
            "R16 Documents");
        // The old value is kept so finally can restore it.
        String avoidDupes = controller.getConfig().getProperty("folder.create.avoid_dupes");
        server.setConfig("folder.create.avoid_dupes", "true");
        try {
            // A second account creates a folder with the same name as the existing one. The new
            // folder must be mounted afterwards and the earlier one no longer.
            run(account("r16-other"), () -> folders.createFolder(replacing));
        } finally {
            server.setConfig("folder.create.avoid_dupes", avoidDupes);
        }
        assertNotNull(folder(replacing));
        assertNull(folder(info));
    }

    /**
     * R17: a tree is copied with its subfolder of own permissions (the grants come along, the top
     * folder's owner owns the copy); the subfolder moves with the public link below it; the top
     * folder is renamed, not to the name of another folder of the owner. A reader may not copy.
     */
    @Test
    void copyMoveRename() throws Exception {
        FolderInfo top = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R17 Projects");
        FolderInfo other = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R17 Other");
        run(owner, () -> {
            folders.createFolder(top);
            folders.createFolder(other);
        });
        Folder folder = controller.getFolderRepository().getFolder(top);
        write(folder, "src/team/plan.txt", "plan");
        // Makes src/team a subfolder. Interrupting inheritance with ADOPT_SNAPSHOT gives it
        // permissions of its own, and the info is fetched again after that.
        Folder team = folder.share((DirectoryInfo) folder.getFileInfo("src/team"));
        run(owner, () -> security().interruptInheritance(team.getInfo(),
            InheritanceInterruptMode.ADOPT_SNAPSHOT));
        FolderInfo teamInfo = folder(team.getInfo()).getInfo();
        assertFalse(teamInfo.inheritsPermissions());
        // The reader gets read access on both the subfolder and the top folder, so the copy can be
        // checked for carrying the subfolder's grant.
        grant(reader, FolderPermission.read(teamInfo));
        grant(reader, FolderPermission.read(top));

        // Read access is not enough to copy.
        assertThrows(NotAuthorizedException.class,
            () -> run(reader, () -> folders.copyTree(top, "src", "copy")));
        // Copies src to copy inside the same folder, so plan.txt lands at copy/team/plan.txt and
        // the copied subfolder is found at copy/team.
        assertTrue(call(owner, () -> folders.copyTree(top, "src", "copy")));
        assertEquals("plan", Files.readString(folder.getLocalBase().resolve(
            "copy/team/plan.txt")));
        FolderInfo copied = subFolderAt(top, "copy/team");
        assertFalse(copied.inheritsPermissions());
        assertEquals(AccessMode.READ, reload(reader).getPermissionFor(copied).getMode());
        assertTrue(reload(owner).hasOwnerPermission(copied));

        // The subfolder moves, with the link to the file in it.
        FileInfo plan = folder.getFileInfo("src/team/plan.txt");
        // The link is made before the move, so its stored relative name must follow the file to
        // done/team/plan.txt.
        String linkUrl = call(owner, () -> folders.getFileLink(plan));
        assertTrue(call(owner, () -> folders.moveSubFolder(teamInfo, "done")));
        assertTrue(Files.exists(folder.getLocalBase().resolve("done/team/plan.txt")));
        assertFalse(Files.exists(folder.getLocalBase().resolve("src/team")));
        assertNotNull(subFolderAt(top, "done/team"));
        // The link id is the last segment of the URL, for example ".../abc" gives "abc".
        FileLink link = dao(server).getFileLinkDAO().findByID(linkUrl.substring(
            linkUrl.lastIndexOf('/') + 1));
        assertEquals("done/team/plan.txt", link.getRelativeName());

        // Rename, not onto the name of the owner's other folder.
        assertFalse(call(owner, () -> folders.renameFolder(top, "R17 Other")));
        assertTrue(call(owner, () -> folders.renameFolder(top, "R17 Renamed")));
        assertEquals("R17 Renamed", folder(top).getName());
        // The stored FolderInfo is renamed as well as the mounted folder.
        assertEquals("R17 Renamed", dao(server).getFolderInfoDAO().findByID(top.getId())
            .getName());
    }

    /**
     * R19: a member leaves a shared folder (the folder stays); a stranger may not remove it; the
     * owner removes it with its files: unmounted, settings and links gone, the data moved to the
     * owner's archive (user archive on) or deleted (archive off).
     */
    @Test
    void removeOrLeave() throws Exception {
        Account member = reader;
        FolderInfo archived = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R19 Old");
        FolderInfo deleted = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R19 Gone");
        run(owner, () -> {
            folders.createFolder(archived);
            folders.createFolder(deleted);
        });
        grant(member, FolderPermission.readWrite(archived));
        // Leaving drops the member's permission but keeps the folder mounted.
        run(member, () -> folders.leaveFolder(archived));
        assertNull(reload(member).getPermissionFor(archived));
        assertNotNull(folder(archived));
        // The stranger is refused, and the folder is still mounted.
        assertThrows(NotAuthorizedException.class,
            () -> run(stranger, () -> folders.removeFolder(archived, true, true)));
        assertNotNull(folder(archived));

        FileInfo file = write(folder(archived), "report.txt", "old data");
        call(owner, () -> folders.getFileLink(file));
        // The directories are read before removal, because folder() returns null afterwards.
        Path archivedDir = folder(archived).getPhysicalDir();
        Path deletedDir = folder(deleted).getPhysicalDir();
        // config returns the previous values, which finally restores.
        String deleteContents = config("folders.delete_contents", "true");
        String userArchive = config("server.user_archive.enabled", "true");
        try {
            run(owner, () -> folders.removeFolder(archived, true, true));
            assertNull(folder(archived));
            assertNull(dao(server).getFolderSettingsDao().findByID(archived.getId()));
            assertTrue(dao(server).getFileLinkDAO().findByFolder(archived).isEmpty());
            // With the user archive on, the data goes to the owner's .powerfolder/archive under
            // the folder's directory name. The move may finish after removeFolder returns, hence
            // awaitTrue.
            Path inArchive = controller.getFolderRepository().getFoldersBasedir()
                .resolve("fs-owner/.powerfolder/archive").resolve(archivedDir.getFileName());
            awaitTrue(() -> Files.exists(inArchive.resolve("report.txt")));
            assertFalse(Files.exists(archivedDir));

            // With the user archive off, removal deletes the directory.
            server.setConfig("server.user_archive.enabled", "false");
            grant(member, FolderPermission.read(deleted));
            run(owner, () -> folders.removeFolder(deleted, true, true));
            assertNull(folder(deleted));
            awaitTrue(() -> !Files.exists(deletedDir));
            // The members of the folder are looked up to be told, not changed.
            assertEquals(AccessMode.READ, reload(member).getPermissionFor(deleted).getMode());
        } finally {
            server.setConfig("folders.delete_contents", deleteContents);
            server.setConfig("server.user_archive.enabled", userArchive);
        }
    }

    /**
     * R20: an admin sets up a replica of a folder known to the database but not mounted here,
     * under its owner's path and with the given number of archive versions; others may not.
     */
    @Test
    void replicateFolder() throws Exception {
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R20 Replica");
        run(owner, () -> folders.createFolder(info));
        Path dir = folder(info).getLocalBase();
        // Waits until the settings are stored, because the replica is set up from the database
        // after the folder is unmounted.
        awaitTrue(() -> dao(server).getFolderSettingsDao().findByID(info.getId()) != null);
        // Hosted elsewhere: not mounted here, the settings stay.
        controller.getFolderRepository().removeFolder(folder(info), true);
        assertNull(folder(info));

        // The owner may not replicate; the admin may, with 3 archive versions per file.
        assertThrows(NotAuthorizedException.class,
            () -> run(owner, () -> folders.replicateFolder(info, 3, false)));
        run(admin(), () -> folders.replicateFolder(info, 3, false));
        Folder replica = folder(info);
        assertNotNull(replica);
        // The replica uses the same directory as before, under the owner's path.
        assertEquals(dir, replica.getLocalBase());
        assertEquals(3, replica.getFileArchiver().getVersionsPerFile());
    }

    /**
     * R21: the sync profile of a folder is read by a member and set by its admin (not by a
     * reader); the admin of the server sets it on all folders; an account sets its default
     * synchronized folder.
     */
    @Test
    void syncProfiles() throws Exception {
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R21 Sync");
        // The folder is created with manual sync, which the reader can read but not change.
        run(owner, () -> folders.createFolder(info, SyncProfile.MANUAL_SYNCHRONIZATION));
        grant(reader, FolderPermission.read(info));

        assertEquals(SyncProfile.MANUAL_SYNCHRONIZATION,
            call(reader, () -> folders.getSyncProfile(info)));
        assertThrows(NotAuthorizedException.class, () -> run(reader,
            () -> folders.setSyncProfile(info, SyncProfile.AUTOMATIC_SYNCHRONIZATION)));
        run(owner, () -> folders.setSyncProfile(info, SyncProfile.AUTOMATIC_SYNCHRONIZATION));
        assertEquals(SyncProfile.AUTOMATIC_SYNCHRONIZATION, folder(info).getSyncProfile());
        // The stored settings hold the profile's field list and are written in the background,
        // hence the polling.
        awaitTrue(() -> SyncProfile.AUTOMATIC_SYNCHRONIZATION.getFieldList().equals(
            dao(server).getFolderSettingsDao().findByID(info.getId()).getSyncProfile()));

        assertThrows(NotAuthorizedException.class, () -> run(owner,
            () -> folders.setSyncProfileOfAllFolders(SyncProfile.MANUAL_SYNCHRONIZATION)));
        // The profile for all folders changes every folder of the shared server, so finally sets
        // the default back.
        try {
            run(admin(), () -> folders.setSyncProfileOfAllFolders(
                SyncProfile.MANUAL_SYNCHRONIZATION));
            assertEquals(SyncProfile.MANUAL_SYNCHRONIZATION, folder(info).getSyncProfile());
        } finally {
            run(admin(), () -> folders.setSyncProfileOfAllFolders(
                SyncProfile.getDefault(controller)));
        }

        // A reader may make a folder it can read its default synchronized folder.
        run(reader, () -> folders.setDefaultSynchronizedFolder(info));
        assertEquals(info, reload(reader).getDefaultSynchronizedFolder());
    }

    /**
     * R22: where a folder is hosted (this server), its WebDAV address (by name for the owner, by
     * id for others), its owner's name and its sizes; refused for non-members.
     */
    @Test
    void hostingInfoAndSizes() throws Exception {
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R22 Hosted");
        run(owner, () -> folders.createFolder(info));
        grant(reader, FolderPermission.read(info));
        write(folder(info), "data.bin", "0123456789");
        // Waits until the used storage in the settings reaches 10, the byte length of
        // "0123456789".
        awaitTrue(() -> {
            FolderSettings settings = dao(server).getFolderSettingsDao().findByID(info.getId());
            return settings != null && settings.getUsedStorage() != null
                && settings.getUsedStorage() == 10;
        });

        // These local calls need no caller: the folder is hosted on this server, in the cloud and
        // on this service, but not in a federation.
        assertTrue(folders.isHostedOnThisServer(info));
        assertTrue(folders.isHostedInCloud(info));
        assertTrue(folders.isHostedOnThisService(info));
        assertFalse(folders.isHostedInFederation(info));
        assertTrue(login(reader).service(FolderService.class).getHostingServers(info)
            .contains(controller.getMySelf().getInfo()));
        // The owner gets a name-based address with spaces replaced, "R22 Hosted" giving
        // "R22_Hosted". Other members get the Base64 of the folder id.
        assertTrue(call(owner, () -> folders.getWebDAVURL(info)).endsWith("/webdav/R22_Hosted"));
        assertTrue(call(reader, () -> folders.getWebDAVURL(info)).endsWith(
            "/webdav/" + Base64.encodeString(info.getId())));
        assertThrows(NotAuthorizedException.class,
            () -> call(stranger, () -> folders.getWebDAVURL(info)));
        assertEquals(reload(owner).getDisplayName(),
            call(reader, () -> folders.getOwnerDisplayname(info)));
        Account hosted = reload(owner);
        // Assigning the local server to the owner's account makes getHostingService find it by
        // username.
        hosted.setServer(ServerContext.getInstance(controller).getLocalServerInfo());
        dao(server).getAccountDAO().store(hosted);
        assertEquals(hosted.getServer(), security().getHostingService("fs-owner"));

        // The sizes come back in the order of the list, so index 0 is this folder's 10 bytes.
        assertEquals(10, call(reader, () -> folders.calculateSizes(List.of(info)))[0]);
        assertEquals(10, call(reader, () -> folders.getCloudStatisticInfo(List.of(info)))
            .get(info).getTotalSize());
        assertThrows(NotAuthorizedException.class,
            () -> call(stranger, () -> folders.calculateSizes(List.of(info))));
        assertThrows(SecurityException.class,
            () -> call(stranger, () -> folders.getLocalStatisticInfo(List.of(info))));
    }

    /**
     * R23: the files of the caller's folders hosted here are searched and their names
     * suggested; another account's files only for a server of the cluster.
     */
    @Test
    void searchFiles() throws Exception {
        Account other = stranger;
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R23 Search");
        run(owner, () -> folders.createFolder(info));
        write(folder(info), "notes/alpha.txt", "a");
        write(folder(info), "notes/beta.txt", "b");
        write(folder(info), "alphabet.pdf", "c");

        FileInfoCriteria criteria = new FileInfoCriteria();
        // The path criterion "notes" matches the two files under notes, not alphabet.pdf, and the
        // result is compared in that order.
        criteria.setPath("notes");
        List<FileInfo> found = call(owner,
            () -> folders.searchFilesOnLocalServer(null, criteria, 10));
        assertEquals(List.of("notes/alpha.txt", "notes/beta.txt"),
            found.stream().map(FileInfo::getRelativeName).collect(Collectors.toList()));
        // The stranger has no folders, so its search finds nothing.
        assertTrue(call(other, () -> folders.searchFilesOnLocalServer(null,
            new FileInfoCriteria(), 10)).isEmpty());
        // Suggestions for the name field with prefix "alpha" return the matching file names as
        // keys.
        Map<String, Integer> names = call(owner,
            () -> folders.suggestValuesOnLocalServer(null, "name", "alpha", 10));
        assertEquals(Set.of("alpha.txt", "alphabet.pdf"), names.keySet());
        // Searching another account's files is refused for an account; only servers of the cluster
        // may do that.
        assertThrows(NotAuthorizedException.class, () -> call(other,
            () -> folders.searchFilesOnLocalServer(reload(owner).createInfo(),
                new FileInfoCriteria(), 10)));
    }

    /**
     * R24: an overwritten or removed file keeps its old version in the archive: listed, restored
     * in place or beside it (report.txt version 1 as report_K_1.txt), then purged. The number of
     * versions is set by the folder's admin.
     */
    @Test
    void fileVersionArchive() throws Exception {
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R24 Versions");
        run(owner, () -> folders.createFolder(info));
        grant(reader, FolderPermission.read(info));
        Folder folder = folder(info);
        FileInfo report = write(folder, "docs/report.txt", "first");
        FileInfo readme = write(folder, "README", "read me");
        // Removing both files keeps their old versions in the archive, so even a reader sees
        // deleted contents.
        folder.removeFilesLocal(report, readme);
        assertTrue(call(reader, () -> folders.hasDeletedContents(info)));

        // A device of the reader lists the versions.
        List<FileInfo> versions = login(reader).service(FolderService.class)
            .getArchivedFilesInfos(report);
        assertEquals(1, versions.size());
        FileInfo old = versions.get(0);
        // Restoring beside the original inserts _K_ and the version before the extension. Version
        // 1 of "docs/report.txt" becomes "docs/report_K_1.txt", and "README", which has no
        // extension, becomes "README_K_1".
        FileInfo beside = call(owner, () -> restore(old, false));
        assertEquals("docs/report_K_" + old.getVersion() + ".txt", beside.getRelativeName());
        assertEquals("first", Files.readString(folder.getDiskFile(beside)));
        FileInfo oldReadme = call(reader, () -> folders.getArchivedFilesInfos(readme)).get(0);
        assertEquals("README_K_" + oldReadme.getVersion(),
            call(owner, () -> restore(oldReadme, false)).getRelativeName());
        // Restoring in place brings the file back at its own name and no longer deleted. A reader
        // may not do this.
        FileInfo inPlace = call(owner, () -> restore(old, true));
        assertEquals("docs/report.txt", inPlace.getRelativeName());
        assertFalse(inPlace.isDeleted());
        assertThrows(NotAuthorizedException.class, () -> call(reader, () -> restore(old, true)));

        // A reader may not change the archive mode. The owner sets FULL_BACKUP with 2 versions,
        // which the reader can then read.
        assertThrows(NotAuthorizedException.class,
            () -> run(reader, () -> folders.setArchiveMode(info, 1)));
        run(owner, () -> folders.setArchiveMode(info, ArchiveMode.FULL_BACKUP, 2));
        assertEquals(2, call(reader, () -> folders.getVersionsPerFile(info)));
        assertEquals(ArchiveMode.FULL_BACKUP, folders.getArchiveMode(info));

        // purgeFromArchive removes only README's versions; purgeArchive then clears the whole
        // archive.
        assertTrue(call(owner, () -> folders.purgeFromArchive(readme)));
        assertTrue(call(owner, () -> folders.getArchivedFilesInfos(readme)).isEmpty());
        assertFalse(call(owner, () -> folders.getArchivedFilesInfos(report)).isEmpty());
        assertTrue(call(owner, () -> folders.purgeArchive(info)));
        assertTrue(call(owner, () -> folders.getArchivedFilesInfos(report)).isEmpty());
    }

    /** R24: the oldest kept version, restored in place with the archive full, keeps its content. */
    @Test
    void restoreOldestVersionInFullArchive() throws Exception {
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R24 Full");
        run(owner, () -> folders.createFolder(info));
        // The archive keeps one version. The removed "first" is archived, then a new plan.txt with
        // "second" is written. Restoring that archived version in place must still give "first".
        run(owner, () -> folders.setArchiveMode(info, 1));
        Folder folder = folder(info);
        FileInfo first = write(folder, "plan.txt", "first");
        folder.removeFilesLocal(first);
        write(folder, "plan.txt", "second");
        FileInfo old = call(owner, () -> folders.getArchivedFilesInfos(first)).get(0);
        call(owner, () -> restore(old, true));
        assertEquals("first", Files.readString(folder.getLocalBase().resolve("plan.txt")));
    }

    /**
     * R25: a file link is made (absolute URL, stored) and removed by the folder's admin; a reader
     * gets the download URL; the admin lists all links; an upload form is stored, read and
     * enables public upload links (a new directory with its link).
     */
    @Test
    void fileLinksAndUploadForms() throws Exception {
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R25 Links");
        run(owner, () -> folders.createFolder(info));
        grant(reader, FolderPermission.read(info));
        FileInfo file = write(folder(info), "price list.pdf", "prices");

        assertThrows(NotAuthorizedException.class,
            () -> call(reader, () -> folders.getFileLink(file)));
        // Only the folder's admin makes links. The URL is absolute, ends with the stored link URI,
        // and that URI answers 200.
        String linkUrl = call(owner, () -> folders.getFileLink(file));
        FileLink link = dao(server).getFileLinkDAO().findByFileInfo(file);
        assertNotNull(link);
        assertTrue(linkUrl.startsWith("http") && linkUrl.endsWith(link.getLinkURI()), linkUrl);
        assertEquals(200, server.browser().get(link.getLinkURI()).statusCode());
        // The cast to ServerFolderService is needed for getFileDownloadUrl; a reader gets the
        // download URL.
        ServerFolderService service = (ServerFolderService) folders;
        assertTrue(call(reader, () -> service.getFileDownloadUrl(file)).endsWith(
            link.getDownloadURI()));
        FileLinkFilterModel filter = new FileLinkFilterModel();
        // Listing all links is refused for the folder owner and allowed for the server admin.
        assertThrows(NotAuthorizedException.class,
            () -> call(owner, () -> folders.getAll(filter)));
        assertTrue(call(admin(), () -> folders.getAll(filter)).contains(link));
        assertThrows(NotAuthorizedException.class,
            () -> run(reader, () -> folders.removeFileLink(file)));
        run(owner, () -> folders.removeFileLink(file));
        assertNull(dao(server).getFileLinkDAO().findByFileInfo(file));

        // Upload form: without it no public upload link.
        assertThrows(NotAuthorizedException.class, () -> call(reader,
            () -> folders.prepareFileLink(info, "Invoices", "Jane", null, null)));
        assertThrows(NotAuthorizedException.class,
            () -> run(reader, () -> folders.storeUploadForm(info, "{}")));
        String form = "{\"title\":\"Send us your invoices\"}";
        run(owner, () -> folders.storeUploadForm(info, form));
        assertEquals(form, call(owner, () -> folders.getUploadForm(info)));
        // Once a form is stored, a reader may prepare an upload link. It creates a directory whose
        // name starts with "Invoices (" and is password protected because a password was given.
        String linkId = call(reader, () -> folders.prepareFileLink(info, "Invoices", "Jane",
            "pw-1234".toCharArray(), null));
        FileLink upload = dao(server).getFileLinkDAO().findByID(linkId);
        assertTrue(upload.getRelativeName().startsWith("Invoices ("), upload.getRelativeName());
        assertTrue(Files.isDirectory(folder(info).getLocalBase().resolve(
            upload.getRelativeName())));
        assertTrue(upload.isPasswordProtected());
        // Storing null removes the form, and reading it then returns null.
        run(owner, () -> folders.storeUploadForm(info, null));
        assertNull(call(owner, () -> folders.getUploadForm(info)));
    }

    /**
     * R26: with encryption on, a folder is moved into a data vault (its directory gets the suffix
     * .crypto once); its files stay readable through the folder, encrypted on disk. A new
     * encrypted folder gets the suffix once too.
     */
    @Test
    void encryptFolder() throws Exception {
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R26 Secret");
        FolderInfo vault = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R26 Vault");
        // Encryption is enabled with a passphrase only for this test; finally restores both
        // values.
        String enabled = config("encryption.enabled", "true");
        String passphrase = config("encryption.passphrase", "r26-passphrase");
        try {
            run(owner, () -> folders.createFolder(info));
            write(folder(info), "plan.txt", "the plan");
            // Only the admin may ask whether a folder is encrypted; the owner is refused.
            assertFalse(call(admin(), () -> folders.isEncrypted(info)));
            assertThrows(NotAuthorizedException.class,
                () -> call(owner, () -> folders.isEncrypted(info)));

            // Encrypting moves the folder into "R26 Secret.crypto". The local base still reads the
            // plain text, but no plain plan.txt lies in the physical directory.
            assertTrue(call(admin(), () -> folders.encrypt(info, reload(owner))));
            Folder encrypted = folder(info);
            assertTrue(call(admin(), () -> folders.isEncrypted(info)));
            assertEquals("R26 Secret.crypto",
                encrypted.getPhysicalDir().getFileName().toString());
            assertEquals("the plan",
                Files.readString(encrypted.getLocalBase().resolve("plan.txt")));
            assertFalse(Files.exists(encrypted.getPhysicalDir().resolve("plan.txt")));

            // A folder created with encryption on gets the .crypto suffix added once.
            run(owner, () -> folders.createFolder(vault, null, (String) null, true));
            assertEquals("R26 Vault.crypto",
                folder(vault).getPhysicalDir().getFileName().toString());
            assertTrue(EncryptedFileSystemUtils.isCryptoInstance(folder(vault).getLocalBase()));
        } finally {
            server.setConfig("encryption.enabled", enabled);
            server.setConfig("encryption.passphrase", passphrase);
        }
    }

    /**
     * R27: a folder outside its owner's path is found and moved there by an admin (an encrypted
     * folder keeps one .crypto suffix); others may not.
     */
    @Test
    void storagePath() throws Exception {
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R27 Stray");
        // The directory lies outside the owner's path, under "elsewhere".
        Path strayDir = controller.getFolderRepository().getFoldersBasedir()
            .resolve("elsewhere/R27 Stray");
        // The admin creates the folder at that explicit path, and the owner is granted ownership
        // afterwards, so the path does not match the owner.
        run(admin(), () -> folders.createFolder(info, null, strayDir, false));
        grant(owner, FolderPermission.owner(info));
        write(folder(info), "a.txt", "a");
        awaitTrue(() -> dao(server).getFolderSettingsDao().findByID(info.getId()) != null);

        assertFalse(call(admin(), () -> folders.isStoragePathCorrect(info, reload(owner))));
        assertThrows(NotAuthorizedException.class, () -> run(owner,
            () -> folders.correctStoragePath(info, reload(owner), true)));
        // Only the admin may move it. It lands in "fs-owner/R27 Stray" with its files, and the
        // stray directory is gone.
        run(admin(), () -> folders.correctStoragePath(info, reload(owner), true));
        Path expected = controller.getFolderRepository().getFoldersBasedir()
            .resolve("fs-owner/R27 Stray");
        assertEquals(expected, folder(info).getPhysicalDir());
        assertEquals("a", Files.readString(expected.resolve("a.txt")));
        assertFalse(Files.exists(strayDir));
        // The path is polled because the correct-path check may only pass after work in the
        // background.
        awaitTrue(() -> call(admin(), () -> folders.isStoragePathCorrect(info, reload(owner))));

        // An encrypted folder moves into a path with one .crypto suffix.
        FolderInfo secret = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R27 Secret");
        String enabled = config("encryption.enabled", "true");
        String passphrase = config("encryption.passphrase", "r27-passphrase");
        try {
            // The source path already ends in .crypto; the corrected path must keep a single
            // suffix, "fs-owner/R27 Secret.crypto".
            run(admin(), () -> folders.createFolder(secret, null,
                strayDir.resolveSibling("R27 Secret.crypto"), true));
            grant(owner, FolderPermission.owner(secret));
            run(admin(), () -> folders.correctStoragePath(secret, reload(owner), true));
            assertEquals(expected.resolveSibling("R27 Secret.crypto"),
                folder(secret).getPhysicalDir());
        } finally {
            server.setConfig("encryption.enabled", enabled);
            server.setConfig("encryption.passphrase", passphrase);
        }
    }

    /** R25: an existing file link is handed out only to those who may read the folder. */
    @Test
    void existingFileLinkOnlyForReaders() throws Exception {
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R25 Existing");
        run(owner, () -> folders.createFolder(info));
        FileInfo file = write(folder(info), "offer.pdf", "offer");
        // The owner creates the link first, so the stranger's request asks for a link that already
        // exists.
        call(owner, () -> folders.getFileLink(file));
        assertThrows(NotAuthorizedException.class,
            () -> call(stranger, () -> folders.getFileLink(file)));
    }

    // Helpers ****************************************************************

    /** Runs the work as the account (a local service call). */
    private void run(Account account, Runnable work) {
        // Reloads the account on each call so callAs sees the latest grants. The Runnable is
        // wrapped to return null.
        server.callAs(reload(account), () -> {
            work.run();
            return null;
        });
    }

    /** Calls as the account (a local service call). */
    private <T> T call(Account account, Supplier<T> work) {
        return server.callAs(reload(account), work);
    }

    /** @return a device logged in as the account, calling over /rpc */
    private RpcClient login(Account account) {
        RpcClient device = RpcClient.connect(server);
        assertTrue(device.service(SecurityService.class).login(account.getUsername(),
            PASSWORD.toCharArray()));
        return device;
    }

    private SecurityService security() {
        return RemoteServiceRegistry.getService(controller, SecurityService.class);
    }

    private Folder folder(FolderInfo info) {
        return controller.getFolderRepository().getFolder(info);
    }

    /** Writes a file into the folder and indexes it. */
    private static FileInfo write(Folder folder, String relativeName, String content)
        throws IOException
    {
        // Creates missing parent directories, so "docs/report.txt" also creates docs. It then
        // rescans so getFileInfo returns the indexed file.
        Path file = folder.getLocalBase().resolve(relativeName);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        folder.scanLocalFiles();
        return folder.getFileInfo(relativeName);
    }

    private void grant(Account account, FolderPermission permission) {
        // Grants on the stored account and stores it again, so the grant does not depend on a
        // stale copy.
        Account stored = reload(account);
        stored.grant(permission);
        dao(server).getAccountDAO().store(stored);
    }

    /**
     * Scans the mounted folders for a subfolder of top at the given location path, returning the
     * first match or null.
     */
    private FolderInfo subFolderAt(FolderInfo top, String location) {
        for (Folder f : controller.getFolderRepository().getFolders()) {
            if (f.isSubFolder() && top.equals(f.getInfo().getTopFolder())
                && f.getInfo().locationPath().equals(location))
            {
                return f.getInfo();
            }
        }
        return null;
    }

    /**
     * Wraps IOException in UncheckedIOException so restore can run inside a Supplier lambda.
     */
    private FileInfo restore(FileInfo fileInfo, boolean overrideOld) {
        try {
            return folders.restore(fileInfo, overrideOld);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The admin account is looked up by its username on every call.
     */
    private Account admin() {
        return dao(server).getAccountDAO().findByUsername(TestServer.ADMIN_USERNAME);
    }

    /** Sets a config value. @return the value before */
    private String config(String key, String value) {
        // Reads the old value before setting the new one; it is null when the key was unset.
        String before = controller.getConfig().getProperty(key);
        server.setConfig(key, value);
        return before;
    }

    /** Waits up to 10 s for the condition (work in the background). */
    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each 50 ms sleep, so a condition already true returns at
        // once. After the 10 s deadline it fails with AssertionError. Exceptions thrown by the
        // condition pass through.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met within 10 s");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Creates an account with the shared password; the created accounts are not tracked or
     * deleted.
     */
    private Account account(String username) {
        return server.createAccount(username, PASSWORD);
    }

    private Account reload(Account account) {
        // Returns null when the account no longer exists.
        return dao(server).getAccountDAO().findByOID(account.getOID());
    }

    private static DAOProvider dao(TestServer server) {
        return DAOProvider.getInstance(server.controller());
    }
}
