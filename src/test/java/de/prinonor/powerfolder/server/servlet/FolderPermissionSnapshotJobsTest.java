/*
 * Builds a folder whose owner belongs to an organization, with a read-write member, an admin group
 * and a shared file link. It then writes the folder's permission snapshot and checks it both as
 * loaded back and as the JSON and history files in the folder's system directory. The owner's
 * organization must be stored before the folder is created, and every call made as the owner uses
 * a freshly loaded account so it sees what the DAO holds. A folder with no local copy shows the
 * failing side: store returns false and load returns null. The organization and group are removed
 * in finally, so a failed assertion still cleans them up.
 */
package de.prinonor.powerfolder.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * R28: the permission snapshot of a folder in its system directory.
 */
class FolderPermissionSnapshotJobsTest {

    private static final String PASSWORD = "Snapshot-Secret-1";

    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();
    private final DAOProvider dao = DAOProvider.getInstance(controller);

    /**
     * R28: granting through the security service leaves a snapshot; stored again it holds the
     * members, groups, links and organization of the folder (.db read back, .json and a history
     * copy beside it). A folder not mounted here has none.
     */
    @Test
    void storeAndLoad() throws Exception {
        // Unlimited storage keeps quota checks from refusing the folder or the file the owner adds
        // below.
        Organization org = new Organization(IdGenerator.makeId());
        org.setName("r28 organization");
        org.getOSSubscription().setStorageSizeUnlimited();
        dao.getOrganizationDAO().store(org);
        Group group = new Group("r28-group");
        try {
            Account owner = server.createAccount("r28-owner", PASSWORD);
            owner.setOrganizationOID(org.getOID());
            dao.getAccountDAO().store(owner);
            Account member = server.createAccount("r28-member", PASSWORD);
            FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "R28 Shared");
            FolderService folders = RemoteServiceRegistry.getService(controller,
                FolderService.class);
            // reload returns the account as stored, including the organization set above, rather
            // than the object in hand.
            server.callAs(reload(owner), () -> {
                folders.createFolder(info);
                return null;
            });
            server.callAs(reload(owner), () -> {
                RemoteServiceRegistry.getService(controller, SecurityService.class)
                    .setFolderPermission(member.createInfo(), info,
                        FolderPermission.readWrite(info));
                return null;
            });
            // Granting through the security service already leaves a snapshot, so it can be loaded
            // before any explicit store call.
            assertEquals(AccessMode.READ_WRITE, FolderPermissionSnapshot.loadForFolder(
                controller, info).getAccountPermission(member));

            // The group is stored only now, after the grant, which is why the finally block checks
            // that it exists before deleting it.
            group.grant(FolderPermission.admin(info));
            dao.getGroupDAO().store(group);
            Folder folder = controller.getFolderRepository().getFolder(info);
            Files.writeString(folder.getLocalBase().resolve("budget.txt"), "budget");
            // The scan puts the new file into the folder's index; without it getFileInfo would
            // have nothing to hand to getFileLink.
            folder.scanLocalFiles();
            FileInfo budget = folder.getFileInfo("budget.txt");
            // Asking for a link as the owner creates the shared link that the snapshot later
            // lists.
            server.callAs(reload(owner), () -> folders.getFileLink(budget));
            // store returns true here because this folder is mounted on this server; the folder
            // that was never created, at the end, gives false.
            assertTrue(new FolderPermissionSnapshot(info).store(controller));

            FolderPermissionSnapshot snapshot = FolderPermissionSnapshot.loadForFolder(
                controller, info);
            assertNotNull(snapshot);
            assertEquals(info, snapshot.getFolderInfo());
            assertEquals(AccessMode.OWNER, snapshot.getAccountPermission(owner));
            assertEquals(AccessMode.READ_WRITE, snapshot.getAccountPermission(member));
            assertEquals(AccessMode.ADMIN, snapshot.getGroupPermission(group));
            assertEquals("budget.txt", snapshot.getSharedLinks().get(0).getRelativeName());
            assertEquals(org.getOID(), snapshot.getOrganization().getOID());
            assertEquals(folder.getPhysicalDir().toString(), snapshot.getFolderPath());

            Path sysDir = folder.getSystemSubDir();
            JSONObject json = new JSONObject(Files.readString(sysDir.resolve(
                FolderPermissionSnapshot.JSON_FILE_NAME)));
            // The two members are the owner and the read-write member; the group is listed
            // separately.
            assertEquals(2, json.getJSONArray("members").length());
            assertEquals("r28-group", json.getJSONArray("groups").getJSONObject(0)
                .getString("name"));
            assertEquals("r28 organization", json.getString("organization"));
            // Files.list holds a directory handle, so try-with-resources closes it; one entry is
            // enough to show that a history copy was written.
            try (var history = Files.list(sysDir.resolve(
                FolderPermissionSnapshot.HISTORY_DIR_NAME)))
            {
                assertTrue(history.findAny().isPresent());
            }

            // This folder was never created, so it has no physical directory to hold a snapshot.
            FolderInfo elsewhere = FolderInfoFactory.newTopFolder(IdGenerator.makeId(),
                "R28 Elsewhere");
            assertFalse(new FolderPermissionSnapshot(elsewhere).store(controller));
            assertNull(FolderPermissionSnapshot.loadForFolder(controller, elsewhere));
        } finally {
            // The group exists in the DAO only if the test got past storing it; the organization
            // was stored before the try, so it is deleted unconditionally.
            if (dao.getGroupDAO().findByID(group.getOID()) != null) {
                dao.getGroupDAO().delete(dao.getGroupDAO().findByID(group.getOID()));
            }
            dao.getOrganizationDAO().delete(dao.getOrganizationDAO().findByID(org.getOID()));
        }
    }

    /**
     * Fetches the stored copy of an account by its OID, so calls run with its current persisted
     * state.
     */
    private Account reload(Account account) {
        return dao.getAccountDAO().findByOID(account.getOID());
    }
}
