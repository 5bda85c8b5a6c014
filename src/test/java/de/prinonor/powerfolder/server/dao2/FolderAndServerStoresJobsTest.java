/*
 * Tests the server's data stores through the DAOProvider built on the shared TestServer's
 * controller, against the one database that all the tests share. Each test builds its fixtures in
 * memory, stores them, checks the finders' answers and then deletes what it made, in a finally
 * block where one is present. Fixture names carry a per-test prefix (p8-, p10-, p11-, p12-) so
 * that keyword and filter queries on the shared database only match rows from their own test.
 * Every query assumes its rows were stored first, so the store calls must come before the checks.
 */
package de.prinonor.powerfolder.server.dao2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.clientserver.FileLinkFilterModel;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.domain.Referral;
import de.prinonor.powerfolder.domain.TransferLogEntry;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.FileLinkDAO;
import de.prinonor.powerfolder.server.dao.FolderSettingsDao;
import de.prinonor.powerfolder.server.dao.ReferralDAO;
import de.prinonor.powerfolder.server.dao.ServerInfoDAO;
import de.prinonor.powerfolder.test.TestServer;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

/**
 * Jobs of the folder stores (P8), the file-link store (P10), the server registry (P11) and the
 * referral and transfer-log lookups (P12), on the database the program's start opened.
 */
class FolderAndServerStoresJobsTest {

    /**
     * Each test instance asks for the provider again, but it is built on the same TestServer
     * controller, so every test reads and writes the same database.
     */
    private final DAOProvider dao = DAOProvider.getInstance(TestServer.get().controller());

    /**
     * Reduces the settings to a set of ids so the checks compare folder ids and ignore order;
     * duplicate rows collapse into one entry.
     */
    private static Set<String> ids(java.util.Collection<FolderSettings> settings) {
        return settings.stream().map(FolderSettings::getId).collect(Collectors.toSet());
    }

    /** P8: folder infos kept by version; settings found by server, account and filter; statistics. */
    @Test
    void folderStores() {
        FolderInfoDAO infos = dao.getFolderInfoDAO();
        FolderSettingsDao settings = dao.getFolderSettingsDao();
        // The top folder's settings are bound to this server, and later checks filter by it, so it
        // must exist before anything else runs.
        ServerInfo local = ServerContext.getInstance(TestServer.get().controller())
            .getLocalServerInfo();
        assertNotNull(local);
        FolderInfo top = FolderInfoFactory.newTopFolder("p8-top");
        FolderInfo sub = FolderInfoFactory.newSubFolder(top, null, "docs/p8-sub", false);
        FolderSettings topSettings = new FolderSettings(top);
        topSettings.setServer(local);
        topSettings.setBasePath("/p8/top");
        topSettings.setUsedStorage(100);
        topSettings.setArchivedStorage(10);
        topSettings.setItemsCount(3);
        // No server is set here, so these are the settings that the later lookups with a null
        // server must return.
        FolderSettings subSettings = new FolderSettings(sub);
        subSettings.setUsedStorage(50);
        subSettings.setArchivedStorage(5);
        subSettings.setItemsCount(2);
        Group group = new Group("p8-group");
        // The group is the only stored holder of a permission on top, and the member count of 1
        // checked later relies on that.
        group.grant(FolderPermission.get(top, AccessMode.READ_WRITE));
        try {
            // Both settings rows and the group are stored before any query, because the finders
            // below only see persisted rows.
            settings.store(topSettings);
            settings.store(subSettings);
            dao.getGroupDAO().store(group);

            // Folder infos: subfolders, versions, lookup instances, members.
            assertEquals(List.of(sub.getId()),
                infos.getSubFolders(top).stream().map(FolderInfo::getId).toList());
            // Storing the renamed copy and then the original shows which wins: the store keeps the
            // later version, so the name read back is still the renamed one.
            FolderInfo renamed = FolderInfoFactory.rename(top, "p8-top-renamed");
            infos.store(renamed);
            infos.store(top);
            assertEquals("p8-top-renamed", infos.findByID(top.getId()).getName());
            // A lookup instance is not written by storeIfMissing, which is why reading its id back
            // gives null.
            infos.storeIfMissing(FolderInfoFactory.lookupInstance("p8-unknown"));
            assertNull(infos.findByID("p8-unknown"));
            assertEquals(1, infos.countMembers(top));

            // Settings by server, account and filter.
            assertTrue(ids(settings.findByServer(local)).contains(top.getId()));
            // Only top carries a server, so sub is missing from the local server's list and
            // appears only in the list for a null server.
            assertFalse(ids(settings.findByServer(local)).contains(sub.getId()));
            assertTrue(ids(settings.findByServer(null)).contains(sub.getId()));
            // The account is never stored: findByAccount works from the permissions granted on
            // this in-memory object, split by the server each folder sits on.
            Account account = new Account();
            account.setUsername("p8-user@example.com");
            account.grant(FolderPermission.get(top, AccessMode.OWNER),
                FolderPermission.get(sub, AccessMode.OWNER));
            assertEquals(Set.of(top.getId()), ids(settings.findByAccount(account, local)));
            assertEquals(Set.of(sub.getId()), ids(settings.findByAccount(account, null)));
            // Only top has a server set, so it alone counts as stored in the cloud.
            assertTrue(settings.isStoredInCloud(top));
            assertFalse(settings.isStoredInCloud(sub));
            // sub has no server of its own, but its server is still resolved as local, which can
            // only come from its top folder.
            assertEquals(local, settings.findServerOfFolder(sub));
            assertEquals(top.getId(), settings.findByBasePath("/p8/top").getId());
            // The uppercase keyword still matches "p8-top" and "docs/p8-sub", so the match ignores
            // case and finds the text anywhere in the name.
            FolderSettingsFilterModel filter = FolderSettingsFilterModel.byKeyword("P8-", 0);
            assertEquals(Set.of(top.getId(), sub.getId()), ids(settings.findByFilter(filter)));
            filter.setTopFoldersOnly(true);
            assertEquals(Set.of(top.getId()), ids(settings.findByFilter(filter)));

            // Storage statistics: a subfolder that does not inherit permissions adds to its top
            // folder.
            assertArrayEquals(new long[]{150, 15}, settings.getTotalStorage(top.getId(), sub.getId()));
            // The totals add the subfolder to its top folder: used 100 + 50 = 150, archived 10 + 5
            // = 15 and items 3 + 2 = 5, while sub keeps only its own used 50.
            Map<FolderInfo, FolderStatisticInfo> stats = settings.getStatistics(List.of(top, sub));
            assertEquals(150, stats.get(top).getTotalSize());
            assertEquals(15, stats.get(top).getArchiveSize());
            assertEquals(5, stats.get(top).getTotalFilesCount());
            assertEquals(50, stats.get(sub).getTotalSize());
        } finally {
            // Cleanup deletes the group, which holds a permission on top, first, and then the
            // settings in reverse order of storing.
            dao.getGroupDAO().delete(group);
            settings.delete(subSettings);
            settings.delete(topSettings);
        }
    }

    /** P10: links found by file, folder, name, account and filter; deleted by file and folder. */
    @Test
    void fileLinks() {
        // This test has no finally block, so its links are removed only by the delete calls at its
        // end.
        FileLinkDAO links = dao.getFileLinkDAO();
        FolderInfo folder = FolderInfoFactory.newTopFolder("p10-folder");
        FolderInfo other = FolderInfoFactory.newTopFolder("p10-other");
        Account creator = new Account();
        creator.setUsername("p10-creator@example.com");
        // An empty path stands for the folder itself, and this is the link that findByFolderRoot
        // returns.
        FileLink root = new FileLink(FileInfoFactory.lookupInstance(folder, ""), true);
        FileLink report = new FileLink(FileInfoFactory.lookupInstance(folder, "docs/report.pdf"), true);
        FileLink note = new FileLink(FileInfoFactory.lookupInstance(other, "note.txt"), true);
        // Only note gets a creator, so it is the only link that findByAccount returns and
        // deleteByAccount removes.
        note.setCreator(creator.createInfo());
        links.store(root);
        links.store(report);
        links.store(note);

        assertEquals(report.getId(), links.findByFileInfo(
            FileInfoFactory.lookupInstance(folder, "docs/report.pdf")).getId());
        assertEquals(root.getId(), links.findByFolderRoot(folder).getId());
        // The root link and report both belong to folder, which gives 2; note belongs to other.
        assertEquals(2, links.findByFolder(folder).size());
        // "DOCS/" matches "docs/report.pdf" despite the case difference, while the root link with
        // its empty name does not match.
        assertEquals(List.of(report.getId()), links.findByFolderAndName(folder, "DOCS/")
            .stream().map(FileLink::getId).toList());
        assertEquals(List.of(note.getId()),
            links.findByAccount(creator).stream().map(FileLink::getId).toList());
        FileLinkFilterModel filter = new FileLinkFilterModel();
        filter.setFolders(List.of(other));
        assertEquals(List.of(note.getId()),
            links.findByFilter(filter).stream().map(FileLink::getId).toList());
        // An empty folder list matches no links at all; it is not treated as "all folders".
        filter.setFolders(List.of());
        assertTrue(links.findByFilter(filter).isEmpty());
        assertNotNull(links.findByID(report.getId()));

        // A fresh lookup instance with the same folder and path removes the stored link, so
        // deletion matches by file and not by object identity.
        links.deleteByFileInfo(FileInfoFactory.lookupInstance(folder, "docs/report.pdf"));
        assertNull(links.findByID(report.getId()));
        // Only root is left in folder after report's removal, and it goes here.
        links.deleteByFolder(folder);
        assertTrue(links.findByFolder(folder).isEmpty());
        assertNull(links.findByID(root.getId()));
        links.deleteByAccount(creator);
        assertNull(links.findByID(note.getId()));
    }

    /** P11: servers listed with and without node, found by web URL; a federated service deleted with its data. */
    @Test
    void serverRegistry() {
        ServerInfoDAO servers = dao.getServerDAO();
        // This server has a node, which places it among the linked servers; the federated one
        // below has none.
        ServerInfo cluster = new ServerInfo(new MemberInfo("p11-node", "p11-node-id", null),
            "http://p11-node:8080");
        // The mixed case and trailing slash in this URL are there for the lookup check below.
        ServerInfo federated = new ServerInfo(null, "https://P11-Fed.example.com/");
        servers.store(cluster);
        servers.store(federated);
        // A server that has never recorded an up time reads back as Date(0).
        assertEquals(new Date(0), servers.getLastUpTimeById(cluster.getId()));
        Date up = new Date(1_700_000_000_000L);
        cluster.setLastUpTime(up);
        // Storing the same server again updates its up time in place.
        servers.store(cluster);
        assertEquals(up.getTime(), servers.getLastUpTimeById(cluster.getId()).getTime());

        // Servers without node (federated services) are listed too.
        assertTrue(servers.getAllServers().containsAll(List.of(cluster, federated)));
        assertTrue(servers.getLinkedServers().contains(cluster));
        assertFalse(servers.getLinkedServers().contains(federated));
        assertTrue(servers.getUnlinkedServers().contains(federated));
        assertEquals(federated, servers.findByWebUrl(" HTTPS://p11-fed.example.com"));
        // Looking up the cluster server by its own stored URL gives null; only the federated
        // service is found by URL here.
        assertNull(servers.findByWebUrl("http://p11-node:8080"));

        // The data of a federated service: its accounts, tokens, folders and permissions to them.
        FolderInfo fedFolder = FolderInfoFactory.newTopFolder("p11-fed-folder");
        FolderInfo clusterFolder = FolderInfoFactory.newTopFolder("p11-cluster-folder");
        FolderSettings fedSettings = new FolderSettings(fedFolder);
        fedSettings.setServer(federated);
        FolderSettings clusterSettings = new FolderSettings(clusterFolder);
        clusterSettings.setServer(cluster);
        // This account belongs to the federated service and must be deleted along with it.
        Account serviceAccount = new Account();
        serviceAccount.setUsername("p11-service@example.com");
        serviceAccount.setServer(federated);
        // This local account only points at the service through a token and a permission on its
        // folder, so it must survive while both of those are removed.
        Account local = new Account();
        local.setUsername("p11-local@example.com");
        local.setToken(federated, "p11-token");
        local.grant(FolderPermission.get(fedFolder, AccessMode.READ_WRITE));
        Group group = new Group("p11-group");
        group.grant(FolderPermission.get(fedFolder, AccessMode.READ));
        try {
            dao.getFolderSettingsDao().store(fedSettings);
            dao.getFolderSettingsDao().store(clusterSettings);
            dao.getAccountDAO().store(serviceAccount);
            dao.getAccountDAO().store(local);
            dao.getGroupDAO().store(group);

            // One delete of the federated server is expected to remove its settings, its account,
            // the token and the permissions on its folder held by the account and the group.
            servers.delete(federated);

            assertNull(servers.findByID(federated.getId()));
            assertNull(dao.getAccountDAO().findByOID(serviceAccount.getOID()));
            Account reloaded = dao.getAccountDAO().findByOID(local.getOID());
            assertTrue(reloaded.getTokens().isEmpty());
            assertNull(reloaded.getPermissionFor(fedFolder));
            assertTrue(dao.getGroupDAO().findByID(group.getOID()).getPermissions().isEmpty());
            assertNull(dao.getFolderSettingsDao().findByID(fedFolder.getId()));

            // A cluster server's folders stay, on no server.
            servers.delete(cluster);
            assertNull(servers.findByID(cluster.getId()));
            assertNull(dao.getFolderSettingsDao().findByID(clusterFolder.getId()).getServer());
        } finally {
            // fedSettings is not deleted here because deleting the federated server already
            // removed it; the deletes of the two accounts are there in case a check fails before
            // that step.
            dao.getAccountDAO().delete(local);
            dao.getAccountDAO().delete(serviceAccount);
            dao.getGroupDAO().delete(group);
            dao.getFolderSettingsDao().delete(clusterSettings);
        }
    }

    /** P12: referral counts and use marks; transfer-log entry by file name. */
    @Test
    void referralsAndTransferLog() {
        ReferralDAO referrals = dao.getReferralDAO();
        // Three confirmed referrals from one referrer, plus the open one below, give the counts
        // checked after them.
        for (int i = 0; i < 3; i++) {
            Referral referral = new Referral("p12-target-" + i);
            referral.setByOID("p12-referrer");
            referral.setStatus(Referral.Status.CONFIRMED);
            referrals.store(referral);
        }
        Referral open = new Referral("p12-target-open");
        open.setByOID("p12-referrer");
        referrals.store(open);
        // Statuses with no rows are still in the map, reported as 0.
        Map<Referral.Status, Long> counts = referrals.countPerStatus("p12-referrer");
        assertEquals(Map.of(Referral.Status.OPEN, 1L, Referral.Status.CONFIRMED, 3L,
            Referral.Status.USED, 0L), counts);
        // The limit caps how many of the three confirmed referrals are marked, and the return
        // value is the number actually marked: 2 of 3.
        assertEquals(2, referrals.markConfirmedAsUsed("p12-referrer", 2));
        // Only the one left is marked, and counted.
        assertEquals(1, referrals.markConfirmedAsUsed("p12-referrer", 5));
        // 2 + 1 = 3 referrals are now marked as used.
        assertEquals(3L, referrals.countPerStatus("p12-referrer").get(Referral.Status.USED));

        assertFalse(referrals.isConfirmedBy("p12-confirmer"));
        // confirmedBy is written with raw SQL on a transactional session, and the commit must
        // happen before isConfirmedBy can see the change.
        Session s = dao.getHibernateManager().getTransactionalSession();
        s.createSQLQuery("UPDATE Referral SET confirmedBy = ? WHERE targetOID = ?")
            .setString(0, "p12-confirmer").setString(1, "p12-target-0").executeUpdate();
        dao.getHibernateManager().commit(s);
        assertTrue(referrals.isConfirmedBy("p12-confirmer"));

        TransferLogEntry entry = new TransferLogEntry("p12-transfer", "p12/upload.bin");
        dao.getTransferLogEntryDAO().store(entry);
        // The lookup needs the exact file name; a different path in the same directory gives null.
        assertEquals(entry, dao.getTransferLogEntryDAO().findByFilename("p12/upload.bin"));
        assertNull(dao.getTransferLogEntryDAO().findByFilename("p12/other.bin"));
    }
}
