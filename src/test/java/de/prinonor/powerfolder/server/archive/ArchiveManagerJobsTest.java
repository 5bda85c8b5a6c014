/*
 * Tests the archive manager on the shared test server. Each test creates folders as the owner
 * through the folder service and then removes or archives them. It then checks where the data
 * lands on disk: in the owner's user archive below the folders base, or in the system archive
 * below the deleted-folders directory. Removal through the service archives in the background, so
 * the tests poll the file system with await before they assert. Accounts are created once per
 * class and reloaded from the account DAO before each use, so grants stored meanwhile are seen.
 */
package de.prinonor.powerfolder.server.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.FolderPermissionSnapshot;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The archive of removed folders (B1-B4): folders removed through the folder service or
 * archived directly, listed, restored and purged, in the user archive
 * (&lt;folders&gt;/&lt;username&gt;/.powerfolder/archive) and the system archive
 * (&lt;folders&gt;/&lt;deleted dir&gt;).
 */
class ArchiveManagerJobsTest {

    private static final String PASSWORD = "Archive-Secret-1";
    /**
     * Directory name of the system archive, relative to the folders base; the expected archive
     * paths in every test are built from it.
     */
    private static final String DELETED_DIR = "deleted-folders";

    /**
     * Static because they are created in the BeforeAll method; these instances go stale once a
     * changed copy is stored, so the helpers always reload them by OID.
     */
    private static Account owner;
    private static Account member;

    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();
    private final ArchiveManager archives = ServerContext.getInstance(controller)
        .getArchiveManager();
    private final FolderService folders = RemoteServiceRegistry.getService(controller,
        FolderService.class);
    /**
     * Both archives live below this base: the user archive under the account's directory, the
     * system archive under DELETED_DIR.
     */
    private final Path base = controller.getFolderRepository().getFoldersBasedir();
    /**
     * Config values found before each test, written back after it so one test's switches do not
     * leak into the next.
     */
    private String userArchive;
    private String systemArchive;
    private String deleteContents;

    @BeforeAll
    static void createAccounts() {
        owner = TestServer.get().createAccount("am-owner", PASSWORD);
        member = TestServer.get().createAccount("am-member", PASSWORD);
    }

    @BeforeEach
    void enableArchives() {
        // Saved before they are overridden, because a test may change them again mid-run and
        // restoreConfig must still put back the values from before the test.
        userArchive = controller.getConfig().getProperty("server.user_archive.enabled");
        systemArchive = controller.getConfig().getProperty("folders.base.deleted_dir");
        deleteContents = controller.getConfig().getProperty("folders.delete_contents");
        server.setConfig("server.user_archive.enabled", "true");
        server.setConfig("folders.base.deleted_dir", DELETED_DIR);
        server.setConfig("folders.delete_contents", "true");
    }

    @AfterEach
    void restoreConfig() {
        server.setConfig("server.user_archive.enabled", userArchive);
        server.setConfig("folders.base.deleted_dir", systemArchive);
        server.setConfig("folders.delete_contents", deleteContents);
    }

    /**
     * B1: a folder's data moves into its owner's archive and is copied, dates kept, into the
     * system archive; with both archives off nothing moves.
     */
    @Test
    void archiveFolder() throws Exception {
        FolderInfo info = createFolder("B1 Old Projects");
        Folder folder = folder(info);
        Files.writeString(folder.getLocalBase().resolve("plan.txt"), "plan");
        Path source = folder.getPhysicalDir();
        // Takes the folder out of the repository; its files stay in place, as the asserts below
        // show, so archiveFolder has data to move.
        controller.getFolderRepository().removeFolder(folder, false);

        // With the user archive off and an empty deleted dir, neither archive applies:
        // archiveFolder returns null and the file stays at the source.
        server.setConfig("server.user_archive.enabled", "false");
        server.setConfig("folders.base.deleted_dir", "");
        assertNull(archives.archiveFolder(folder, owner));
        assertTrue(Files.exists(source.resolve("plan.txt")));

        server.setConfig("server.user_archive.enabled", "true");
        server.setConfig("folders.base.deleted_dir", DELETED_DIR);
        // Read before archiving, so the system copy's timestamp can be compared with the
        // original's.
        long modified = Files.getLastModifiedTime(source.resolve("plan.txt")).toMillis();
        Path archived = archives.archiveFolder(folder, owner);
        assertEquals(userArchiveDir().resolve("B1 Old Projects"), archived);
        assertEquals("plan", Files.readString(archived.resolve("plan.txt")));
        // The system archive nests by owner name, then folder name.
        Path system = base.resolve(DELETED_DIR).resolve("am-owner/B1 Old Projects/plan.txt");
        assertEquals("plan", Files.readString(system));
        assertEquals(modified, Files.getLastModifiedTime(system).toMillis());
        // The source is gone: the data was moved into the user archive, and only the system
        // archive received a copy.
        assertFalse(Files.exists(source));
    }

    /**
     * B2 (with B3): a folder removed through the folder service is listed and sized in the
     * archives, then restored with its member's permission and its link from the snapshot; an
     * archive without snapshot is restored for one account (as admin of it).
     */
    @Test
    void listAndRestoreFolders() throws Exception {
        FolderInfo info = createFolder("B2 Contracts");
        Folder folder = folder(info);
        Files.writeString(folder.getLocalBase().resolve("contract.txt"), "0123456789");
        folder.scanLocalFiles();
        FileInfo contract = folder.getFileInfo("contract.txt");
        grant(member, FolderPermission.readWrite(info));
        // The link is created as the owner before the snapshot, so the snapshot can bring it back
        // on restore.
        server.callAs(reload(owner), () -> folders.getFileLink(contract));
        // The permission snapshot is written into the folder before removal; restoreFolder reads
        // it back from the archive.
        assertTrue(new FolderPermissionSnapshot(info).store(controller));

        remove(info);
        Path archived = userArchiveDir().resolve("B2 Contracts");
        await(() -> Files.exists(archived.resolve("contract.txt")));
        // The member's grant is cleaned up meanwhile.
        Account m = reload(member);
        // Revoking the grant here means the READ_WRITE seen after the restore can only come from
        // the snapshot.
        m.revokeAllFolderPermission(info);
        dao().getAccountDAO().store(m);

        // B3: listed and sized.
        assertEquals(archived, archives.findArchivesForAccount(reload(owner), "contracts")
            .get(info));
        // The lower-case term "contracts" still finds "B2 Contracts", while an unrelated term
        // yields an empty map.
        assertTrue(archives.findArchivesForAccount(reload(owner), "nothing like it").isEmpty());
        assertEquals(archived, archives.listAllArchives("B2").get(info));
        assertTrue(archives.hasArchive(info, reload(owner)));
        // At least 10 because contract.txt holds ten bytes; other files in the folder may add to
        // the size.
        assertTrue(archives.getArchivedFolderSize(archived) >= 10);
        assertTrue(archives.getTotalArchiveSize(reload(owner)) >= 10);

        assertEquals(info, archives.restoreFolder(archived));
        Folder restored = folder(info);
        assertNotNull(restored);
        // The restore puts the folder back under the owner's directory, where it was created.
        assertEquals(base.resolve("am-owner/B2 Contracts"), restored.getPhysicalDir());
        assertEquals("0123456789", Files.readString(restored.getLocalBase()
            .resolve("contract.txt")));
        assertEquals(AccessMode.READ_WRITE, reload(member).getPermissionFor(info).getMode());
        FileLink link = dao().getFileLinkDAO().findByFileInfo(restored.getFileInfo(
            "contract.txt"));
        assertNotNull(link);
        // Once restored, the folder is no longer listed among the archives.
        assertFalse(archives.listAllArchives(null).containsKey(info));

        // Without snapshot: restored for one account, who administers it.
        FolderInfo plain = createFolder("B2 Plain");
        Path plainDir = folder(plain).getPhysicalDir();
        // Deleting the snapshot database file leaves this archive without a snapshot, which forces
        // the per-account restore path.
        Files.delete(plainDir.resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
            .resolve(FolderPermissionSnapshot.DB_FILE_NAME));
        remove(plain);
        Path plainArchived = userArchiveDir().resolve("B2 Plain");
        await(() -> Files.exists(plainArchived));
        // Restored for the member, the folder lands under the member's directory and the member
        // gets ADMIN on it.
        assertEquals(plain, archives.restoreFolderForAccount(plainArchived, reload(member)));
        assertEquals(base.resolve("am-member/B2 Plain"), folder(plain).getPhysicalDir());
        assertEquals(AccessMode.ADMIN, reload(member).getPermissionFor(plain).getMode());
    }

    /**
     * B4: one archive is purged; then the user archives and the system archives archived before
     * a date.
     */
    @Test
    void purgeArchives() throws Exception {
        FolderInfo first = createFolder("B4 First");
        FolderInfo second = createFolder("B4 Second");
        // A folder unchanged for long: its archive's age counts from the archiving.
        Files.setLastModifiedTime(folder(second).getPhysicalDir(), FileTime.fromMillis(0));
        remove(first);
        remove(second);
        Path firstArchived = userArchiveDir().resolve("B4 First");
        Path secondArchived = userArchiveDir().resolve("B4 Second");
        Path systemDir = base.resolve(DELETED_DIR).resolve("am-owner");
        // The wait also covers the system copy of the second folder, because purgeSystemArchives
        // is checked against it later.
        await(() -> Files.exists(firstArchived) && Files.exists(secondArchived)
            && Files.exists(systemDir.resolve("B4 Second")));

        // purgeArchive returns true when it deletes the archive and false on a second call for the
        // archive that is already gone.
        assertTrue(archives.purgeArchive(firstArchived));
        assertFalse(Files.exists(firstArchived));
        assertFalse(archives.purgeArchive(firstArchived));

        // Nothing is older than an hour ago.
        archives.purgeUserArchives(reload(owner), new Date(System.currentTimeMillis()
            - 3_600_000L));
        // The cutoff lies an hour back and the archive was made just now, so it survives.
        assertTrue(Files.exists(secondArchived));
        // A cutoff one minute ahead makes every existing archive older than the cutoff.
        Date future = new Date(System.currentTimeMillis() + 60_000L);
        archives.purgeUserArchives(reload(owner), future);
        assertFalse(Files.exists(secondArchived));
        // Purging user archives leaves the system archive untouched; that archive needs its own
        // purge.
        assertTrue(Files.exists(systemDir.resolve("B4 Second")));
        archives.purgeSystemArchives(future);
        assertFalse(Files.exists(systemDir.resolve("B4 Second")));
        // With both archives purged, hasArchive reports none for the folder.
        assertFalse(archives.hasArchive(second, reload(owner)));
    }

    /**
     * B3, B4: a folder directly under the storage base is listed from the system archive and
     * purged as a whole.
     */
    @Test
    void systemArchiveOfFolderUnderStorageBase() throws Exception {
        // User archive off, so the removed folder goes only to the system archive.
        server.setConfig("server.user_archive.enabled", "false");
        String pattern = controller.getConfig().getProperty("folder.create.path_pattern");
        // The pattern places the folder directly under the storage base; it is reset in finally so
        // a failed create does not change the path of later folders.
        server.setConfig("folder.create.path_pattern", "$foldername");
        FolderInfo info;
        try {
            info = createFolder("B3 Team Root");
        } finally {
            server.setConfig("folder.create.path_pattern", pattern);
        }
        Files.writeString(folder(info).getLocalBase().resolve("notes.txt"), "notes");
        remove(info);
        // For a folder directly under the base, the system archive has no username level in its
        // path.
        Path archived = base.resolve(DELETED_DIR).resolve("B3 Team Root");
        await(() -> Files.exists(archived.resolve("notes.txt")));

        assertEquals(archived, archives.listAllArchives("B3 Team").get(info));
        archives.purgeSystemArchives(new Date(System.currentTimeMillis() + 60_000L));
        assertFalse(Files.exists(archived));
    }

    // Helpers ****************************************************************

    private FolderInfo createFolder(String name) {
        // A fresh id on each call, so repeated runs never collide; the name only labels the
        // folder.
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), name);
        // Created as the owner, so the folder's directory ends up under base/am-owner, as the
        // restore asserts expect.
        server.callAs(reload(owner), () -> {
            folders.createFolder(info);
            return null;
        });
        return info;
    }

    /** Removes the folder with its files through the folder service, as its owner. */
    private void remove(FolderInfo info) {
        server.callAs(reload(owner), () -> {
            folders.removeFolder(info, true, true);
            return null;
        });
        // The folder leaves the repository at once, even though the archiving itself continues in
        // the background.
        assertNull(folder(info));
    }

    /**
     * User archive of the owner: base/am-owner/<system subdir>/archive.
     */
    private Path userArchiveDir() {
        return base.resolve("am-owner").resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
            .resolve("archive");
    }

    private Folder folder(FolderInfo info) {
        return controller.getFolderRepository().getFolder(info);
    }

    private void grant(Account account, FolderPermission permission) {
        Account stored = reload(account);
        stored.grant(permission);
        dao().getAccountDAO().store(stored);
    }

    /**
     * Fresh copy from the DAO by OID, so grants and revocations stored since the static field was
     * set are visible.
     */
    private Account reload(Account account) {
        return dao().getAccountDAO().findByOID(account.getOID());
    }

    private DAOProvider dao() {
        return DAOProvider.getInstance(controller);
    }

    /** Waits up to 10 s for the condition (the removal archives in the background). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms against a 10 s deadline, which gives roughly 200 checks before giving
        // up.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Thrown as AssertionError, so a timeout fails the test like any other failed
                // assert.
                throw new AssertionError("Condition not met within 10 s");
            }
            Thread.sleep(50);
        }
    }
}
