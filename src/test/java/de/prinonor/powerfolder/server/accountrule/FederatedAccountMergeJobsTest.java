/*
 * Runs a merge of one person's two accounts across two live instances of the server, plus a check
 * that a federated caller cannot set access to a folder hosted here. The first test starts a
 * second instance with federation on and links the two services on both sides: through the server
 * DAO here, and by a direct JDBC insert into the other's database. It turns on the auto-merge keys
 * here, registers the person and a folder there through an RPC client, and creates the same
 * username here. It then runs the account check inside an account transaction and verifies
 * ownership, folder hosting, notes, the handed-over token and the refusal of an unknown caller.
 * Every config value changed and every row created is put back or deleted in finally blocks.
 */
package de.prinonor.powerfolder.server.accountrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.AccountTransactions;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.FolderSettingsUpdater;
import de.prinonor.powerfolder.server.federation.AccountMerger;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.test.OtherInstance;
import de.prinonor.powerfolder.test.RpcClient;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * R4: the same person has accounts on two services of a federation, two instances of this
 * program (the second one a separate JVM with its own data folder and ports). The account check
 * of the service with the more recent login merges the other one into it over the federation
 * API.
 */
class FederatedAccountMergeJobsTest {

    /**
     * Used both for the registration on the other instance and for the account created here.
     */
    private static final String PASSWORD = "Jobs-Secret-1";
    private static final String USERNAME = "r4-user@jobs.test";

    /**
     * The shared running server; both tests change its config and DAOs, so each undoes its changes
     * in finally.
     */
    private final TestServer server = TestServer.get();

    @Test
    void mergeFederatedAccount() throws Exception {
        // These properties go into the other instance's own config, so federation must be set
        // before start() is called.
        Properties config = new Properties();
        config.setProperty("server.federation.enabled", "true");
        OtherInstance other = OtherInstance.start("r4", config);
        String otherUrl = other.url();
        // Holds the original value of each key overwritten below, in insertion order, so finally
        // can restore each one.
        Map<String, String> saved = new LinkedHashMap<>();
        // Declared outside try and still null if a step fails early, so finally deletes only what
        // was created.
        ServerInfo otherService = null;
        Account account = null;
        try {
            // The link of the two services, confirmed on both sides (no code makes it).
            otherService = validated(new ServerInfo(null, otherUrl));
            // The link is recorded here first, so this server knows the other service as a
            // validated federation partner.
            DAOProvider.getInstance(server.controller()).getServerDAO().store(otherService);
            // The other side gets this server's base URL, built with an empty path.
            linkOnOtherInstance(other.dbPort(), WebUrls.buildUrl(server.controller(), ""));
            // All three keys are switched on for the merge; without them the check would not merge
            // automatically.
            for (String key : new String[] {"server.federation.enabled",
                "server.federation.auto_merge_accounts",
                "server.federation.auto_merge_accounts.always"})
            {
                saved.put(key, server.controller().getConfig().getProperty(key));
                server.setConfig(key, "true");
            }

            // There the person registered, logged in and made a folder, as a client does.
            RpcClient device = RpcClient.connect(otherUrl, IdGenerator.makeId());
            assertNotNull(device.service(AccountService.class).register(USERNAME, PASSWORD,
                false, null));
            assertTrue(device.service(SecurityService.class).login(USERNAME,
                PASSWORD.toCharArray()));
            FolderInfo folder = new FolderInfo("r4 folder", IdGenerator.makeId());
            device.service(FolderService.class).createFolder(folder);
            // Leaves a gap, so the login recorded below is strictly later than the one on the
            // other instance.
            Thread.sleep(50);

            // Here the person logged in later: this service is the better host.
            account = server.createAccount(USERNAME, PASSWORD);
            // Records a login here with no node, which makes this account the more recently used
            // of the two.
            account.setLastLoginFrom(null);
            DAOProvider.getInstance(server.controller()).getAccountDAO().store(account);
            FederationAccountMerger merger = FederationAccountMerger.create(server.controller());
            // Before the check a merge is pending; the same test is repeated after the merge and
            // must then be false.
            assertTrue(merger.needsAction(account));

            checkAccounts(account);
            Account merged = DAOProvider.getInstance(server.controller()).getAccountDAO()
                .findByOID(account.getOID());
            // The folder created on the other instance now belongs to the merged account here,
            // with owner access.
            assertEquals(AccessMode.OWNER, merged.getPermissionFor(folder).getMode());
            FolderSettings settings = DAOProvider.getInstance(server.controller())
                .getFolderSettingsDao().findByID(folder.getId());
            // The folder stays stored on the other service; only the account moved.
            assertEquals(otherService, settings.getServer());
            assertTrue(merged.getNotes().contains(otherUrl), merged.getNotes());
            // The token handed over opens the account there.
            String token = merged.getToken(otherService);
            assertNotNull(token);
            // A new device with its own id logs in on the other instance with the token instead of
            // the password.
            assertTrue(RpcClient.connect(otherUrl, IdGenerator.makeId())
                .service(SecurityService.class).login(token));
            // The account there is hosted here now: nothing left to merge.
            assertFalse(merger.needsAction(merged));

            // An unknown service gets nothing.
            HttpResponse<String> refused = HttpClient.newHttpClient().send(HttpRequest
                .newBuilder(URI.create(otherUrl + AccountMerger.FEDERATION_PATH))
                .header(AccountMerger.SERVICE_URL_HEADER, "http://localhost:1")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("action=probe&login=" + USERNAME))
                .build(), HttpResponse.BodyHandlers.ofString());
            // The header names a URL that appears in no link table, so the other instance answers
            // 403 before acting on the probe.
            assertEquals(403, refused.statusCode());
        } finally {
            // The other JVM is stopped first, so it no longer uses the link or the account while
            // they are removed here.
            other.close();
            saved.forEach(server::setConfig);
            if (account != null) {
                DAOProvider.getInstance(server.controller()).getAccountDAO().delete(
                    DAOProvider.getInstance(server.controller()).getAccountDAO().findByOID(
                        account.getOID()));
            }
            if (otherService != null) {
                DAOProvider.getInstance(server.controller()).getServerDAO().delete(
                    otherService);
            }
        }
    }

    /** A federated service sets access only to folders it stores, not to one stored here. */
    @Test
    void permissionOnlyForCallersFolders() throws Exception {
        DAOProvider dao = DAOProvider.getInstance(server.controller());
        // A validated service at a URL where nothing listens; only its header value is used, as
        // the caller's identity.
        ServerInfo service = validated(new ServerInfo(null, "http://localhost:2"));
        dao.getServerDAO().store(service);
        String saved = server.controller().getConfig().getProperty("server.federation.enabled");
        server.setConfig("server.federation.enabled", "true");
        Account account = server.createAccount("r4-local@jobs.test", PASSWORD);
        FolderInfo folder = new FolderInfo("r4 local folder", IdGenerator.makeId());
        dao.getFolderInfoDAO().store(folder);
        // The folder is assigned to this server, not to the calling service, which is the case the
        // request must refuse.
        new FolderSettingsUpdater(server.controller()).assignServer(folder,
            ServerContext.getInstance(server.controller()).getLocalServerInfo());
        try {
            HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest
                .newBuilder(URI.create("http://localhost:" + server.port()
                    + AccountMerger.FEDERATION_PATH))
                .header(AccountMerger.SERVICE_URL_HEADER, "http://localhost:2")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("action=permission&username="
                    + account.getUsername() + "&folderID=" + folder.getId()
                    + "&permission=READ"))
                .build(), HttpResponse.BodyHandlers.ofString());
            // The folder is not stored by the calling service, so the request gets 404 and the
            // account keeps no permission.
            assertEquals(404, answer.statusCode());
            assertNull(dao.getAccountDAO().findByOID(account.getOID()).getPermissionFor(folder));
        } finally {
            server.setConfig("server.federation.enabled", saved);
            dao.getAccountDAO().delete(dao.getAccountDAO().findByOID(account.getOID()));
            dao.getServerDAO().delete(service);
        }
    }

    /**
     * Reloads the account by OID inside the transaction, so the check works on the stored state
     * and not on the test's copy; the lambda returns null only because execute expects a result.
     */
    private void checkAccounts(Account account) {
        AccountService accounts = RemoteServiceRegistry.getService(server.controller(),
            AccountService.class);
        AccountTransactions.execute(server.controller(), () -> {
            accounts.checkAccounts(Collections.singletonList(DAOProvider.getInstance(
                server.controller()).getAccountDAO().findByOID(account.getOID())));
            return null;
        });
    }

    /** Stores this service as validated federated service in the other one's database. */
    private static void linkOnOtherInstance(int dbPort, String ownUrl) throws Exception {
        // Reaches the other instance's database over H2's TCP server on the port it reports,
        // bypassing its services.
        String url = "jdbc:h2:tcp://localhost:" + dbPort + "/database/server";
        try (Connection con = DriverManager.getConnection(url, "sa", "");
            PreparedStatement insert = con.prepareStatement("INSERT INTO ServerInfo "
                + "(id, name, webUrl, validationReceived, validationSend) VALUES (?,?,?,?,?)"))
        {
            // Both validation columns get the same moment, marking the link as confirmed in both
            // directions, as validated() does here.
            Timestamp now = new Timestamp(System.currentTimeMillis());
            insert.setString(1, IdGenerator.makeId());
            insert.setString(2, "first instance");
            insert.setString(3, ownUrl.toLowerCase());
            insert.setTimestamp(4, now);
            insert.setTimestamp(5, now);
            insert.executeUpdate();
        }
    }

    /**
     * Sets both private validation dates by reflection to now, marking the link as confirmed both
     * ways, and returns the same instance, so it can wrap a constructor call.
     */
    private static ServerInfo validated(ServerInfo service) throws Exception {
        for (String name : new String[] {"validationReceived", "validationSend"}) {
            Field field = ServerInfo.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(service, new Date());
        }
        return service;
    }
}
