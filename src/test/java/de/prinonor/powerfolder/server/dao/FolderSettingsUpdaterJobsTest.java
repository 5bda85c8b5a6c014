/*
 * Checks that the folder settings rows in the database track the folders mounted on this server. A
 * folder is created as its owner; then its archive versions, its stored content, the owner's
 * organization and its mount state are changed one at a time. After each change the test polls the
 * settings row until it shows the new value. An RPC client logged in as the owner counts
 * AccountStateChanged notices, to check that size changes reach the device. All checks go through
 * await or awaitTrue with a deadline, and the finally block deletes the owner account and both
 * organizations.
 */
package de.prinonor.powerfolder.server.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.AccountStateChanged;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.test.RpcClient;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * P9: the folder settings rows follow the folders mounted here (the updater the start runs).
 */
class FolderSettingsUpdaterJobsTest {

    private static final String PASSWORD = "Settings-Secret-1";

    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();
    /**
     * DAO provider of the shared test server, used both to set up data and to read the rows the
     * updater writes.
     */
    private final DAOProvider dao = DAOProvider.getInstance(controller);

    /**
     * P9: a new folder gets its row (this server, directory, sync profile, versions, the owner's
     * organization); changed settings, sizes and the owner's organization follow; the owner's
     * device is told of changed sizes; an unmounted folder is hosted nowhere; a server is
     * assigned to a folder of another service.
     */
    @Test
    void settingsFollowFolders() throws Exception {
        // Two organizations: the owner starts in the first and is moved to the second later, so
        // the row's organization can be seen to follow.
        Organization org = new Organization(IdGenerator.makeId());
        org.setName("p9 organization");
        org.getOSSubscription().setStorageSizeUnlimited();
        dao.getOrganizationDAO().store(org);
        Organization other = new Organization(IdGenerator.makeId());
        other.setName("p9 other organization");
        other.getOSSubscription().setStorageSizeUnlimited();
        dao.getOrganizationDAO().store(other);
        try {
            // The new account is stored again once its organization OID is set.
            Account owner = server.createAccount("p9-owner", PASSWORD);
            owner.setOrganizationOID(org.getOID());
            dao.getAccountDAO().store(owner);
            FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), "P9 Folder");
            // Creates the folder through the folder service while acting as the owner, reloaded
            // from the DAO so the call sees the stored organization.
            server.callAs(reload(owner), () -> {
                RemoteServiceRegistry.getService(controller, FolderService.class)
                    .createFolder(info, SyncProfile.MANUAL_SYNCHRONIZATION);
                return null;
            });
            Folder folder = controller.getFolderRepository().getFolder(info);
            ServerInfo local = ServerContext.getInstance(controller).getLocalServerInfo();
            // The predicate tests for null because the row may not exist yet, and it waits until
            // the row carries the first organization's OID.
            FolderSettings settings = await(() -> settings(info), s -> s != null
                && org.getOID().equals(s.getOrganizationOID()));
            assertEquals(local, settings.getServer());
            assertEquals(folder.getPhysicalDir(), settings.getBasePath());
            assertEquals(SyncProfile.MANUAL_SYNCHRONIZATION.getFieldList(),
                settings.getSyncProfile());
            assertEquals(folder.getFileArchiver().getVersionsPerFile(),
                settings.getArchiveVersions());
            // The folder's FolderInfo must be stored as well, not only its settings row.
            assertNotNull(dao.getFolderInfoDAO().findByID(info.getId()));

            // Later waits assume the row already exists and do not test for null.
            folder.setArchiveVersions(7);
            await(() -> settings(info), s -> s.getArchiveVersions() == 7);

            // The owner's device hears of the changed sizes.
            RpcClient device = RpcClient.connect(server);
            // A separate RPC client logs in as the owner, so it receives and keeps the notices
            // meant for the owner's devices.
            assertTrue(device.service(SecurityService.class).login("p9-owner",
                PASSWORD.toCharArray()));
            // The notices of the login itself are over first.
            int settled = countStateChanges(device);
            // Waits until the notice count stops growing. The old count is read before the
            // assignment, so each pass compares it with a count taken 1.5 s later; counts of 2, 3,
            // 3 end the loop with 3.
            do {
                Thread.sleep(1500);
            } while (settled != (settled = countStateChanges(device)));
            // Effectively final copy of the settled count for the lambda below.
            int before = settled;
            // Five bytes of content, so after the rescan the row must show 5 as used storage and
            // one item.
            Files.writeString(folder.getLocalBase().resolve("p9.txt"), "12345");
            folder.scanLocalFiles();
            FolderSettings sized = await(() -> settings(info),
                s -> s.getUsedStorage() != null && s.getUsedStorage() == 5);
            assertEquals(1L, sized.getItemsCount());
            // Only a notice arriving after the settled count shows that the size change reached
            // the device; this wait gets 25 s, longer than the 10 s settings wait.
            awaitTrue(() -> countStateChanges(device) > before, 25_000);

            // The owner moves to another organization: the folder follows.
            Account moved = reload(owner);
            moved.setOrganizationOID(other.getOID());
            dao.getAccountDAO().store(moved);
            await(() -> settings(info), s -> other.getOID().equals(s.getOrganizationOID()));

            // Removing the folder unmounts it; the row stays but must lose its server.
            controller.getFolderRepository().removeFolder(folder, false);
            await(() -> settings(info), s -> s.getServer() == null);

            // A folder hosted by another service, as an accepted federated invitation sets it.
            FolderInfo federated = FolderInfoFactory.newTopFolder(IdGenerator.makeId(),
                "P9 Federated");
            // The federated folder is never mounted here; assignServer alone must create its row
            // with this server and store its FolderInfo.
            new FolderSettingsUpdater(controller).assignServer(federated, local);
            assertEquals(local, settings(federated).getServer());
            assertNotNull(dao.getFolderInfoDAO().findByID(federated.getId()));
            // Deletes the row made for the federated folder, which the finally block does not
            // cover.
            dao.getFolderSettingsDao().delete(settings(federated));
        } finally {
            // Runs even after a failed assertion, removing the account and the organizations the
            // test created.
            dao.getAccountDAO().delete(dao.getAccountDAO().findByUsername("p9-owner"));
            dao.getOrganizationDAO().delete(dao.getOrganizationDAO().findByID(org.getOID()));
            dao.getOrganizationDAO().delete(dao.getOrganizationDAO().findByID(
                other.getOID()));
        }
    }

    /**
     * The count covers every message received so far, so progress shows only by comparing it with
     * an earlier count.
     */
    private static int countStateChanges(RpcClient device) {
        return (int) device.received().stream().filter(m -> m instanceof AccountStateChanged)
            .count();
    }

    /**
     * Reads the row by folder id; the first await's predicate tests the result for null before
     * using it.
     */
    private FolderSettings settings(FolderInfo info) {
        return dao.getFolderSettingsDao().findByID(info.getId());
    }

    private Account reload(Account account) {
        return dao.getAccountDAO().findByOID(account.getOID());
    }

    /** Waits up to 10 s for the value to meet the condition. @return the value */
    private static <T> T await(Supplier<T> value, java.util.function.Predicate<T> condition)
        throws InterruptedException
    {
        // The value is fetched and tested before the deadline is checked, so a match is returned
        // even when found just after the deadline. On timeout the last value goes into the error
        // message. A predicate that throws, such as one dereferencing a missing row, ends the wait
        // at once.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            T v = value.get();
            if (condition.test(v)) {
                return v;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Not as expected within 10 s: " + v);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Like await, but for a plain condition with the caller's deadline and 200 ms between checks;
     * with 25000 ms the last check may run up to 200 ms past it.
     */
    private static void awaitTrue(BooleanSupplier condition, long millis)
        throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met within " + millis + " ms");
            }
            Thread.sleep(200);
        }
    }
}
