/*
 * Starts a second server in its own JVM, which reaches the test server's H2 database over TCP and
 * mounts folders dynamically. Ordered tests then cover liveness, published status, mounting and
 * unmounting, request routing, server removal and evacuation of a dead server. Tests share static
 * state set along the way: otherInfo is the second server's entry as found among the linked
 * servers. USERNAME's account and the folder are created in the unmount test and reused by the
 * mount and evacuation tests, so the Order values must stay as they are. The last test closes the
 * second instance; AfterAll closes it and removes its server entry if one is still stored.
 */
package de.prinonor.powerfolder.server.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.ServerDetails;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.OtherInstance;
import de.prinonor.powerfolder.test.RpcClient;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.beans.XMLDecoder;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The cluster: the test server and a second instance of the program (own JVM, own ports) that
 * shares its database over TCP and mounts folders dynamically. The last test stops the second
 * instance.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterJobsTest {

    private static final String PASSWORD = "Cluster-Secret-1";
    private static final String USERNAME = "c2-user@jobs.test";

    private static final TestServer server = TestServer.get();
    /**
     * other and otherInfo are set in startSecondServer and stay null if it fails, which
     * stopSecondServer checks.
     */
    private static OtherInstance other;
    private static ServerInfo otherInfo;
    /**
     * Set by unmountIdleFolders and reused by every later test that checks hosting or evacuation.
     */
    private static FolderInfo folder;
    private static String foldersDir;

    @BeforeAll
    static void startSecondServer() throws Exception {
        Properties config = new Properties();
        // The database of the test server, with its settings.
        for (String key : server.controller().getConfig().stringPropertyNames()) {
            if (key.startsWith("hibernate.")) {
                config.setProperty(key, server.controller().getConfig().getProperty(key));
            }
        }
        // Overrides the copied URL to reach the test server's database through its TCP port, so
        // both processes share one database.
        config.setProperty("hibernate.connection.url", "jdbc:h2:tcp://localhost:"
            + server.controller().getConfig().getProperty("database.server.port")
            + "/database/server");
        config.setProperty("webinterface.username", TestServer.ADMIN_USERNAME);
        config.setProperty("webinterface.password", TestServer.ADMIN_PASSWORD);
        config.setProperty("folders.mount.dynamically", "true");
        // A keep time of 2 s lets an idle folder unmount well within await's 8 s deadline.
        config.setProperty("folders.mount.keep_seconds", "2");
        // The second instance gets its own temporary folders base, so its folders do not mix with
        // the test server's.
        foldersDir = Files.createTempDirectory("cluster-folders").toString();
        config.setProperty("folders.base.dir", foldersDir);
        other = OtherInstance.start("cluster", config);
        // Finds the second server's entry by its port appearing in the web URL. If none matches,
        // the assertion shows the instance's log.
        for (ServerInfo info : dao().getServerDAO().getLinkedServers()) {
            if (info.getWebUrl() != null && info.getWebUrl().contains(":" + other.port())) {
                otherInfo = info;
            }
        }
        assertNotNull(otherInfo, other.log());
    }

    @AfterAll
    static void stopSecondServer() throws Exception {
        if (other != null) {
            other.close();
        }
        // Removes the entry through the balancer only if it is still stored, so a missing entry
        // does not make cleanup fail.
        if (otherInfo != null && dao().getServerDAO().findByID(otherInfo.getId()) != null) {
            new ServerBalancer(server.controller(), dao()).removeServer(otherInfo);
        }
    }

    /** C11: the second server is in the live server list and alive, an unknown one is dead. */
    @Test
    @Order(1)
    void clusterStatus() throws Exception {
        ServerBalancer balancer = balancer();
        // Waits until the second server is both listed and alive, because it registers and reports
        // asynchronously after starting.
        await(() -> balancer.getServers().contains(otherInfo) && balancer.isServerAlive(
            otherInfo));
        assertNotNull(balancer.findAliveServer());
        // A server with a random id at port 1 never reports, so it counts as dead.
        assertTrue(balancer.isServerDead(new ServerInfo(new MemberInfo("gone", IdGenerator
            .makeId(), null), "http://localhost:1")));
    }

    /** C9: the second server publishes its CPU, memory and disk, and its up time in the DB. */
    @Test
    @Order(2)
    void publishStatus() throws Exception {
        // A memory figure above zero shows the file holds real published details.
        ServerDetails details = awaitDetails(d -> d.getMemoryUsageBytes() > 0);
        assertFalse(details.isShutdown());
        assertTrue(details.getSpaceFreeBytes() > 0, details.toString());
        Date upTime = dao().getServerDAO().getLastUpTimeById(otherInfo.getId());
        // The up time mirrored to the database must be less than a minute old.
        assertTrue(System.currentTimeMillis() - upTime.getTime() < 60_000, upTime.toString());
    }

    /** C12: server details are kept as a file, their up time mirrored to the DB. */
    @Test
    @Order(3)
    void storeServerDetails() {
        ServerInfo local = ServerContext.getInstance(server.controller()).getLocalServerInfo();
        // Stores details for the local server and checks two things: the DB up time equals
        // getLastUpdate after touch(), and loadAll returns the stored memory value.
        ServerDetails details = new ServerDetails(local.getId(), local.getName());
        details.setMemoryUsageBytes(12345);
        details.touch();
        dao().getServerDetailsDao().store(details);
        assertEquals(details.getLastUpdate(), dao().getServerDAO().getLastUpTimeById(local
            .getId()));
        assertTrue(dao().getServerDetailsDao().loadAll().stream().anyMatch(d -> d.getID()
            .equals(local.getId()) && d.getMemoryUsageBytes() == 12345));
    }

    /** C3: a folder nobody uses is unmounted on the second server after the keep time. */
    @Test
    @Order(4)
    void unmountIdleFolders() throws Exception {
        // A device with a fresh id connects straight to the second instance and registers the
        // account there.
        RpcClient device = RpcClient.connect(other.url(), IdGenerator.makeId());
        assertNotNull(device.service(AccountService.class).register(USERNAME, PASSWORD, false,
            null));
        // The account lives on the second server.
        Account account = dao().getAccountDAO().findByUsername(USERNAME);
        // The account is assigned to the second server, so its folders are handled there.
        account.setServer(otherInfo);
        dao().getAccountDAO().store(account);
        assertTrue(device.service(SecurityService.class).login(USERNAME, PASSWORD
            .toCharArray()));
        folder = new FolderInfo("c3 folder", IdGenerator.makeId());
        device.service(FolderService.class).createFolder(folder);
        FolderService folders = device.service(FolderService.class);
        // Hosted right after creation; the wait then expects the folder to unmount once the keep
        // time of 2 s runs out.
        assertTrue(folders.isHostedOnThisServer(folder));
        await(() -> !folders.isHostedOnThisServer(folder));
    }

    /** C2: a request of the account mounts its folders on the second server. */
    @Test
    @Order(5)
    void mountOnDemand() throws Exception {
        // A separate client is used only to ask about hosting. The first wait makes sure the
        // folder is unmounted, so hosting afterwards proves that the request mounted it.
        FolderService folders = RpcClient.connect(other.url(), IdGenerator.makeId())
            .service(FolderService.class);
        await(() -> !folders.isHostedOnThisServer(folder));
        Browser browser = new Browser(other.url());
        // The login answers with a 302 redirect. The following /myaccount request is the account
        // request expected to mount the folder.
        assertEquals(302, browser.post("/login", Map.of("Username", USERNAME, "Password",
            PASSWORD)).statusCode());
        browser.get("/myaccount");
        // The message supplier is evaluated only on failure. It reports where the database places
        // the account and the folder, and the tail of the second server's log.
        assertTrue(folders.isHostedOnThisServer(folder), () -> "account on " + dao()
            .getAccountDAO().findByUsername(USERNAME).getServer() + ", folder on " + dao()
            .getFolderSettingsDao().findServerOfFolder(folder) + ", second " + otherInfo
            + tail(other.log()));
    }

    /** C4: the folders of a device's account are mounted shortly after it connects. */
    @Test
    @Order(6)
    void mountForConnectedDevice() throws Exception {
        FolderService folders = RpcClient.connect(other.url(), IdGenerator.makeId())
            .service(FolderService.class);
        // The folder is unmounted first, so only the new device's login can mount it again.
        await(() -> !folders.isHostedOnThisServer(folder));
        RpcClient device = RpcClient.connect(other.url(), IdGenerator.makeId());
        assertTrue(device.service(SecurityService.class).login(USERNAME, PASSWORD
            .toCharArray()));
        await(() -> folders.isHostedOnThisServer(folder));
    }

    /** W7: a request for an account hosted on the second server is redirected there. */
    @Test
    @Order(7)
    void routeToAccountServer() {
        // The account is created on the test server but assigned to the second one, so after login
        // /myaccount must redirect to the same path there.
        Account account = server.createAccount("w7-user@jobs.test", PASSWORD);
        account.setServer(otherInfo);
        dao().getAccountDAO().store(account);
        Browser browser = server.browser();
        assertEquals(302, browser.post("/login", Map.of("Username", "w7-user@jobs.test",
            "Password", PASSWORD)).statusCode());
        HttpResponse<String> response = browser.get("/myaccount");
        assertEquals(302, response.statusCode(), response.body());
        assertEquals(other.url() + "/myaccount", response.headers().firstValue("Location")
            .orElse(null));
    }

    /** C10: a removed server's accounts go to the fewest-accounts server, its folders nowhere. */
    @Test
    @Order(8)
    void assignSwitchAndRemoveServers() {
        // A server that never answers, at port 1. An account and a folder are assigned to it, and
        // the folder info is stored before its settings.
        ServerInfo gone = new ServerInfo(new MemberInfo("c10 server", IdGenerator.makeId(),
            null), "http://localhost:1");
        dao().getServerDAO().store(gone);
        Account account = server.createAccount("c10-user@jobs.test", PASSWORD);
        account.setServer(gone);
        dao().getAccountDAO().store(account);
        FolderSettings settings = new FolderSettings(new FolderInfo("c10 folder", IdGenerator
            .makeId()));
        settings.setServer(gone);
        dao().getFolderInfoDAO().storeIfMissing(settings.getFolder());
        dao().getFolderSettingsDao().store(settings);
        // Dynamic mounting is switched on only for this test and put back in finally.
        String dynamic = server.controller().getConfig().getProperty("folders.mount.dynamically");
        server.setConfig("folders.mount.dynamically", "true");
        try {
            ServerBalancer balancer = balancer();
            // The strategy is asked before removal and must not pick the unreachable server; that
            // answer is the expected new home of the account.
            ServerInfo fewest = ServerBalancer.AssignmentStrategy.FEWEST_ACCOUNTS.select(balancer);
            assertNotEquals(gone, fewest);
            assertEquals(ServerContext.getInstance(server.controller()).getLocalServerInfo(),
                ServerBalancer.AssignmentStrategy.EXTERNAL.select(balancer));

            // After removal, the server's entry is gone, the account has moved to the chosen
            // server, and the folder has no server.
            balancer.removeServer(gone);
            assertNull(dao().getServerDAO().findByID(gone.getId()));
            assertEquals(fewest, dao().getAccountDAO().findByOID(account.getOID()).getServer());
            assertNull(dao().getFolderSettingsDao().findByID(settings.getFolder().getId())
                .getServer());
        } finally {
            server.setConfig("folders.mount.dynamically", dynamic);
        }
    }

    /** C8: once the second server stopped, the cluster check moves its accounts and folders. */
    @Test
    @Order(9)
    void evacuateDeadServer() throws Exception {
        // Both the account and the folder are pinned to the second server again, so the check
        // below has something to move.
        Account account = dao().getAccountDAO().findByUsername(USERNAME);
        account.setServer(otherInfo);
        dao().getAccountDAO().store(account);
        FolderSettings settings = dao().getFolderSettingsDao().findByID(folder.getId());
        settings.setServer(otherInfo);
        dao().getFolderSettingsDao().store(settings);
        other.close();
        // A details file marked as shut down shows that the second instance stopped in an orderly
        // way.
        assertTrue(awaitDetails(ServerDetails::isShutdown).isShutdown());

        String dynamic = server.controller().getConfig().getProperty("folders.mount.dynamically");
        // The balancer's static timing limits are saved here and restored in finally, so later
        // tests keep the normal values.
        long minUptime = ServerBalancer.minUptimeMillis;
        long deadTimeout = ServerBalancer.deadTimeoutMillis;
        server.setConfig("folders.mount.dynamically", "true");
        // This server has been up long enough, and the other silent long enough.
        ServerBalancer.minUptimeMillis = 0;
        ServerBalancer.deadTimeoutMillis = 100;
        try {
            // Sleeping 200 ms makes the second server's silence longer than the 100 ms dead
            // timeout.
            Thread.sleep(200);
            // The check the balancer runs every minute, run now.
            Class<?> task = Class.forName(ServerBalancer.class.getName() + "$ServerCheckTask");
            var constructor = task.getDeclaredConstructor(ServerBalancer.class);
            constructor.setAccessible(true);
            ((Runnable) constructor.newInstance(balancer())).run();
        } finally {
            ServerBalancer.minUptimeMillis = minUptime;
            ServerBalancer.deadTimeoutMillis = deadTimeout;
            server.setConfig("folders.mount.dynamically", dynamic);
        }
        // The dead server's account has moved to the local server, and its folder has been left
        // without a server.
        assertEquals(ServerContext.getInstance(server.controller()).getLocalServerInfo(), dao()
            .getAccountDAO().findByOID(account.getOID()).getServer());
        assertNull(dao().getFolderSettingsDao().findServerOfFolder(folder));
    }

    private static ServerBalancer balancer() {
        return ServerContext.getInstance(server.controller()).getClusterManager();
    }

    private static DAOProvider dao() {
        return DAOProvider.getInstance(server.controller());
    }

    /** @return the details the second server keeps in its servers folder, once they match */
    private static ServerDetails awaitDetails(java.util.function.Predicate<ServerDetails> test)
        throws Exception
    {
        // A one-element array carries the decoded details out of the lambda, which can only
        // capture effectively final locals.
        ServerDetails[] found = new ServerDetails[1];
        await(() -> {
            // Searches every storage path for servers/<id>.xml in the system subdirectory. A file
            // that fails to decode counts as not matching yet, and polling continues.
            for (StoragePath path : dao().getStoragePathDAO().findAll()) {
                Path file = path.getPathObject().resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                    .resolve("servers").resolve(otherInfo.getId() + ".xml");
                if (Files.exists(file)) {
                    try (InputStream in = Files.newInputStream(file);
                        XMLDecoder decoder = new XMLDecoder(in))
                    {
                        found[0] = (ServerDetails) decoder.readObject();
                        return test.test(found[0]);
                    } catch (Exception e) {
                        return false;
                    }
                }
            }
            return false;
        });
        // Once await returns, this holds the details that passed the test.
        return found[0];
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms with an 8 s deadline. On timeout, the tail of the second server's log
        // is included in the failure message.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; second server log:\n" + tail(other.log()));
            }
            Thread.sleep(100);
        }
    }

    private static String tail(String log) {
        // Keeps only the last 6000 characters; for example, a 10000-character log is cut to its
        // characters from index 4000 to the end.
        return log.length() > 6000 ? log.substring(log.length() - 6000) : log;
    }
}
