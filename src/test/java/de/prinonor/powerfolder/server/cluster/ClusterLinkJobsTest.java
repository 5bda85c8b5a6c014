/*
 * Tests cluster behaviour across two live servers that share one H2 database: the shared
 * TestServer and a second OtherInstance pointed at that database over TCP. The @BeforeAll hook
 * finds the second server's ServerInfo row by its port and waits until the link to it is fully
 * connected; every test then reads and writes through the shared DAOs. The tests run in @Order
 * because their state builds up: accounts made earlier stay, and the last two stop the second
 * instance and then remove its server row and storage path. The await helper polls a condition
 * and, on timeout, fails with the tail of the second server's log.
 */
package de.prinonor.powerfolder.server.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.HttpTunnelConnection;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.clientserver.AccountStateChanged;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.OtherInstance;
import de.prinonor.powerfolder.test.RpcClient;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The link between two servers of a cluster: the test server and a second instance started with
 * only the database URL of the first (the README's recipe), both with the cluster secret. The
 * test server opens the link. The last tests stop and remove the second instance.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterLinkJobsTest {

    static {
        // This server checks the cluster every 2 s and may evacuate after 10 s of uptime; a
        // stopped server counts as dead 3 s after its last sign of life.
        ServerBalancer.minUptimeMillis = 2000;
        // Both thresholds are static fields of ServerBalancer set in a static initializer, so they
        // hold before @BeforeAll or any test of this class runs; nothing in this class sets them
        // back.
        ServerBalancer.deadTimeoutMillis = 3000;
    }

    /**
     * Shared by every account this class creates; loggedIn and the WebDAV Basic header both depend
     * on it.
     */
    private static final String PASSWORD = "Link-Secret-1";
    /**
     * Both servers must carry the same value: it is set on the test server and in the second
     * instance's config before it starts.
     */
    private static final String SECRET = "cluster-link-secret";

    private static final TestServer server = TestServer.get();
    /**
     * Set by startSecondServer and closed in evacuateStoppedServer; stopSecondServer closes it if
     * it is not null.
     */
    private static OtherInstance other;
    /**
     * The second server's row in the shared database, found by its port; later tests use it as an
     * account host and pass it to the balancer.
     */
    private static ServerInfo otherInfo;
    /**
     * The second server's folders base directory, a fresh temp dir; removeServerWithStoragePath
     * expects a storage path with exactly this path to exist and then to vanish.
     */
    private static String foldersDir;

    @BeforeAll
    static void startSecondServer() throws Exception {
        // Set before the second instance starts, so both sides already carry the secret when the
        // link opens.
        server.setConfig("cluster.secret", SECRET);
        Properties config = new Properties();
        // The second instance gets only the JDBC URL of this server's H2 database in TCP mode,
        // built from its database.server.port, so both servers use the same tables, including the
        // server list.
        config.setProperty("hibernate.connection.url", "jdbc:h2:tcp://localhost:"
            + server.controller().getConfig().getProperty("database.server.port")
            + "/database/server");
        config.setProperty("cluster.secret", SECRET);
        config.setProperty("webinterface.username", TestServer.ADMIN_USERNAME);
        config.setProperty("webinterface.password", TestServer.ADMIN_PASSWORD);
        foldersDir = Files.createTempDirectory("link-folders").toString();
        config.setProperty("folders.base.dir", foldersDir);
        other = OtherInstance.start("link", config);
        // The second instance registers itself in the shared database; its row is the one whose
        // web URL contains ":" plus its port. With several matches the last wins; with none,
        // assertNotNull fails and shows the second server's log.
        for (ServerInfo info : dao().getServerDAO().getLinkedServers()) {
            if (info.getWebUrl() != null && info.getWebUrl().contains(":" + other.port())) {
                otherInfo = info;
            }
        }
        assertNotNull(otherInfo, other.log());
        // The member for the second server's node must be completely connected within 30 s, and
        // its peer must be an HttpTunnelConnection; otherwise the message shows the peer.
        Member node = otherInfo.getNode().getNode(server.controller(), true);
        await(node::isCompletelyConnected, 30_000);
        assertTrue(node.getPeer() instanceof HttpTunnelConnection, node.getPeer().toString());
    }

    @AfterAll
    static void stopSecondServer() throws Exception {
        // Null when OtherInstance.start threw during setup.
        if (other != null) {
            other.close();
        }
    }

    /** C1: a grant made on either server reaches a device of the account on the other. */
    @Test
    @Order(1)
    void grantsReachTheOtherServer() throws Exception {
        // Stored in the shared database first, so both servers know the folder before either
        // grants on it.
        FolderInfo folder = new FolderInfo("c1 shared", IdGenerator.makeId());
        dao().getFolderInfoDAO().storeIfMissing(folder);

        // Devices on both servers, their accounts hosted there; their login notices arrive.
        RpcClient device2 = loggedIn(other.url(), accountOn("c1-two@jobs.test", otherInfo));
        RpcClient device1 = loggedIn(url(), accountOn("c1-one@jobs.test", local()));
        // The 2 s pause lets the login notices arrive, so the counts taken next are baselines and
        // only a later AccountStateChanged can show the grant.
        Thread.sleep(2000);
        long seen2 = stateChanges(device2);
        long seen1 = stateChanges(device1);

        // Granted here, the device on the second server hears of it, and the other way round.
        adminDevice(url()).service(SecurityService.class).setFolderPermission(dao()
            .getAccountDAO().findByUsername("c1-two@jobs.test").createInfo(), folder,
            FolderPermission.read(folder));
        // The grant was made by an admin of this server for an account hosted on the second; the
        // count there rising within 20 s means the change crossed the link.
        await(() -> stateChanges(device2) > seen2, 20_000);
        // Now the other way round: an admin of the second server grants to the account hosted
        // here.
        adminDevice(other.url()).service(SecurityService.class).setFolderPermission(dao()
            .getAccountDAO().findByUsername("c1-one@jobs.test").createInfo(), folder,
            FolderPermission.read(folder));
        await(() -> stateChanges(device1) > seen1, 20_000);
    }

    /** C6: an admin here deletes an account whose folder the second server hosts; it goes. */
    @Test
    @Order(2)
    void deleteAccountWithFolderOnOtherServer() throws Exception {
        // The account is hosted on the second server and the folder is created through it, so that
        // server hosts the folder, as the assertion checks.
        RpcClient device = loggedIn(other.url(), accountOn("c6-user@jobs.test", otherInfo));
        FolderInfo folder = new FolderInfo("c6 folder", IdGenerator.makeId());
        FolderService folders = device.service(FolderService.class);
        folders.createFolder(folder);
        assertTrue(folders.isHostedOnThisServer(folder));

        // The delete runs on this server; the second server must then stop hosting the folder on
        // its own within 10 s.
        adminDevice(url()).service(AccountService.class).deleteAccount(dao()
            .getAccountDAO().findByUsername("c6-user@jobs.test"));
        // A new client that never logs in asks the second server directly whether it still hosts
        // the folder.
        FolderService otherFolders = RpcClient.connect(other.url(), IdGenerator.makeId())
            .service(FolderService.class);
        await(() -> !otherFolders.isHostedOnThisServer(folder), 10_000);
    }

    /** W7: WebDAV here reads a file by folder name from a folder the second server hosts. */
    @Test
    @Order(3)
    void webDavByNameOfFolderOnOtherServer() throws Exception {
        // The WebDAV paths use the folder name W7Files; the PUT goes through the second server's
        // WebDAV and must answer 201.
        RpcClient device = loggedIn(other.url(), accountOn("w7-dav@jobs.test", otherInfo));
        device.service(FolderService.class).createFolder(new FolderInfo("W7Files", IdGenerator
            .makeId()));
        assertEquals(201, dav(other.url(), "PUT", "/webdav/W7Files/hello.txt", "hello")
            .statusCode());

        // Read through this server with the same credentials, the body must equal what was written
        // on the other server.
        HttpResponse<String> get = dav(url(), "GET", "/webdav/W7Files/hello.txt", null);
        assertEquals(200, get.statusCode(), get.body());
        assertEquals("hello", get.body());
    }

    /** C8: once the second server stopped, this one finds it dead and moves its accounts. */
    @Test
    @Order(4)
    void evacuateStoppedServer() throws Exception {
        // Stored as hosted on the second server before that server stops, so it is among the
        // accounts to be moved.
        Account account = accountOn("c8-user@jobs.test", otherInfo);
        server.setConfig("folders.mount.dynamically", "true");
        // With the instance closed its signs of life stop; after the 3 s dead timeout the balancer
        // should rehost the account on this server, which await polls for up to 40 s.
        other.close();
        await(() -> local().equals(dao().getAccountDAO().findByOID(account.getOID())
            .getServer()), 40_000);
        assertTrue(balancer().isServerDead(otherInfo));
    }

    /** C10: a server with a storage path is removed, its storage path with it. */
    @Test
    @Order(5)
    void removeServerWithStoragePath() {
        // Precondition: the second server's base directory exists as a storage path in the shared
        // database, so its later absence means removeServer deleted it.
        assertTrue(dao().getStoragePathDAO().findAll().stream().anyMatch(p -> p.getPath()
            .equals(foldersDir)));
        // removeServer must delete both the server row and every storage path with that directory.
        balancer().removeServer(otherInfo);
        assertNull(dao().getServerDAO().findByID(otherInfo.getId()));
        for (StoragePath path : dao().getStoragePathDAO().findAll()) {
            assertTrue(!path.getPath().equals(foldersDir), path.toString());
        }
    }

    /** @return a new account with its password, hosted on that server */
    private static Account accountOn(String username, ServerInfo host) {
        // The host is set after creation and the account stored again, so the shared database
        // records which server hosts it.
        Account account = server.createAccount(username, PASSWORD);
        account.setServer(host);
        dao().getAccountDAO().store(account);
        return account;
    }

    private static RpcClient loggedIn(String url, Account account) {
        // Each connect uses a new random node id, so every device is a separate client; the login
        // must succeed with the shared password.
        RpcClient device = RpcClient.connect(url, IdGenerator.makeId());
        assertTrue(device.service(SecurityService.class).login(account.getUsername(), PASSWORD
            .toCharArray()));
        return device;
    }

    private static long stateChanges(RpcClient device) {
        // Counts rather than presence, because logging in already produces notices; callers
        // compare against a baseline taken before the change.
        return device.received().stream().filter(m -> m instanceof AccountStateChanged).count();
    }

    private static RpcClient adminDevice(String url) {
        // Like loggedIn, but with the test server's admin credentials, which the second instance
        // also received in its config.
        RpcClient device = RpcClient.connect(url, IdGenerator.makeId());
        assertTrue(device.service(SecurityService.class).login(TestServer.ADMIN_USERNAME,
            TestServer.ADMIN_PASSWORD.toCharArray()));
        return device;
    }

    private static HttpResponse<String> dav(String url, String method, String path, String body)
        throws Exception
    {
        // Always authenticates as the w7 account, so dav serves only the WebDAV test; the header
        // is Base64 of "username:password" in UTF-8.
        String auth = Base64.getEncoder().encodeToString(("w7-dav@jobs.test:" + PASSWORD)
            .getBytes(StandardCharsets.UTF_8));
        // A null body sends none, as for the GET; otherwise the string is the body, e.g. "hello"
        // for the PUT. A new HttpClient per request keeps no state between calls.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + path))
            .header("Authorization", "Basic " + auth).method(method, body == null
                ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
            .build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String url() {
        return "http://localhost:" + server.port();
    }

    private static ServerInfo local() {
        // Looked up from the test server's controller on each call; the equality in
        // evacuateStoppedServer compares an account's server with this row.
        return ServerContext.getInstance(server.controller()).getLocalServerInfo();
    }

    private static ServerBalancer balancer() {
        return ServerContext.getInstance(server.controller()).getClusterManager();
    }

    private static DAOProvider dao() {
        return DAOProvider.getInstance(server.controller());
    }

    /**
     * Polls every 200 ms until the condition holds; once millis have passed it fails with the end
     * of the second server's log.
     */
    private static void await(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                String log = other.log();
                // Math.max keeps the start at 0 for short logs: a 2500-character log is shown
                // whole, a 10000-character one from index 4000.
                throw new AssertionError("Timed out; second server log:\n" + log.substring(Math
                    .max(0, log.length() - 6000)));
            }
            Thread.sleep(200);
        }
    }
}
