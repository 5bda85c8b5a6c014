/*
 * Tests the admin configuration through the preferences API: reading the config, saving flat keys
 * or whole category sections, and running actions such as SMTP, URL and LDAP checks. Each test
 * logs in as the admin, talks to the server over HTTP and then checks either the answer, the
 * controller's stored config or the live objects the settings drive, such as the service registry,
 * plugins, folders and search index. A snapshot of the config is taken before each test and
 * restored after it, so config keys need no cleanup of their own; state that lives outside the
 * Properties, such as the folder base dir, the nick or the message files, is reset in each test's
 * finally block. Local HTTP listeners on free ports stand in for remote metadata and
 * pre-configuration sources.
 */
package de.prinonor.powerfolder.server.web.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.pro.fileconflict.FileConflictPlugin;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.cluster.ServiceMigration;
import de.prinonor.powerfolder.server.ldap.LdapConfigSyncJob;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.OtherInstance;
import de.prinonor.powerfolder.test.TestLdap;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The admin configuration: the preferences API (/admin/preferences) and the settings handlers
 * behind it. Every test restores the config it changed.
 */
class ServerConfigJobsTest {

    private static final String API = "/admin/preferences";
    private static final String JSON = "application/json";

    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();
    /**
     * Copy of the config taken before each test; restoreConfig compares the live config against
     * it.
     */
    private Properties configBefore;

    @BeforeEach
    void saveConfig() {
        // The Properties are cloned so the later changes made by the test do not reach the
        // snapshot.
        configBefore = (Properties) controller.getConfig().clone();
    }

    @AfterEach
    void restoreConfig() {
        // Restores in two steps: keys the test added are removed, then every key whose value
        // differs or is missing gets its old value back. Keys are copied to an array first because
        // removing from the key set while iterating it would fail.
        Properties config = controller.getConfig();
        for (Object key : config.keySet().toArray()) {
            if (!configBefore.containsKey(key)) {
                config.remove(key);
            }
        }
        configBefore.forEach((k, v) -> {
            // A key missing from the live config gives null here, which never equals the old
            // value, so the key is put back.
            if (!v.equals(config.get(k))) {
                config.put(k, v);
            }
        });
        // The restored config is also written to the config file, since saves through the API have
        // written the changed values there.
        controller.saveConfig();
    }

    private Browser admin() {
        Browser browser = server.browser();
        assertEquals(302, browser.post("/login", Map.of("Username", TestServer.ADMIN_USERNAME,
            "Password", TestServer.ADMIN_PASSWORD)).statusCode());
        return browser;
    }

    /**
     * Asserts 200 before parsing, so a failing request reports its body instead of a JSON parse
     * error.
     */
    private static JSONObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return new JSONObject(response.body());
    }

    /**
     * Posts a JSON body; with a null option it goes to the bare API, which saves flat keys, and
     * with "category" it saves whole sections. Returns only the status, where 201 means the change
     * needs a restart.
     */
    private static int save(Browser admin, String option, String payload) {
        HttpResponse<String> r = admin.post(API + (option == null ? "" : "?option=" + option),
            JSON, payload);
        return r.statusCode();
    }

    /**
     * Posts a form to the named action; the form values are the action's parameters.
     */
    private static HttpResponse<String> action(Browser admin, String action,
        Map<String, String> form)
    {
        return admin.post(API + "?action=" + action, form);
    }

    private String config(String key) {
        return controller.getConfig().getProperty(key);
    }

    /** A local HTTP server answering each path with the given body. */
    private static HttpServer listener(Map<String, String> bodies) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bodies.forEach((path, body) -> http.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }));
        http.start();
        return http;
    }

    private static String base(HttpServer http) {
        // The base URL carries no trailing slash, so callers append paths beginning with "/".
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** S1: the admin reads the whole config, one key, and a category form with its choices. */
    @Test
    void readConfiguration() {
        Browser admin = admin();
        JSONObject all = json(admin.get(API));
        // The whole config shows the web port as a string and includes nested sections such as
        // ldap and open_files_in_web.
        assertEquals(String.valueOf(server.port()), all.getString("webinterface.port"));
        assertTrue(all.has("ldap") && all.has("open_files_in_web"), all.toString());
        assertEquals(controller.getFolderRepository().getFoldersBasedirString(),
            all.getString("folders.base.dir"));

        assertEquals(String.valueOf(server.port()),
            json(admin.get(API + "?key=webinterface.port")).getString("webinterface.port"));
        // An unknown key is not an error: the answer is 200 with an empty body.
        HttpResponse<String> unknown = admin.get(API + "?key=s1.no.such.key");
        assertEquals(200, unknown.statusCode());
        assertEquals("", unknown.body());

        // A category form gives each choice setting a "select" object mapping every option to
        // whether it is chosen; by default READ is chosen for the delete permission, not OWNER.
        JSONObject select = json(admin.get(API + "?category=security"))
            .getJSONObject("folder_security").getJSONObject("security.folder.delete_permission")
            .getJSONObject("select");
        assertTrue(select.getBoolean("READ"), select.toString());
        assertFalse(select.getBoolean("OWNER"), select.toString());

        server.createAccount("s1-user", "S1-Secret-1");
        Browser user = server.browser();
        user.post("/login", Map.of("Username", "s1-user", "Password", "S1-Secret-1"));
        // A normal account is refused the preferences API with 403.
        assertEquals(403, user.get(API).statusCode());
    }

    /** S2: saved preferences land in the config file; a setting that needs a restart says 201. */
    @Test
    void savePreferences() throws IOException {
        Browser admin = admin();
        assertEquals(200, save(admin, null, "{\"web.title\": \"S2 Title\"}"));
        assertEquals("S2 Title", config("web.title"));
        // The saved value must reach the config file on disk, not just the in-memory config.
        assertTrue(Files.readString(controller.getConfigFile()).contains("S2 Title"));

        // The kerberos realm needs a restart, so saving it answers 201 while still storing the
        // value.
        assertEquals(201, save(admin, "category",
            "{\"kerberos\": {\"kerberos.sso.realm\": \"S2.TEST\"}}"));
        assertEquals("S2.TEST", config("kerberos.sso.realm"));

        // A body that is not JSON answers 400.
        assertEquals(400, save(admin, null, "not json"));
    }

    /** S2: two saves in a row leave the connection to the migration source up. */
    @Test
    void savesKeepMigrationSourceConnection() throws Exception {
        // A second instance serves as migration source; the test connects this server to it and
        // checks that saving preferences does not drop that connection.
        try (OtherInstance source = OtherInstance.start("s2-source", new Properties())) {
            server.setConfig("server.connect", "true");
            server.setConfig("server.web.url", source.url());
            server.setConfig("server.connect.username", "admin");
            // The connect password is given as the Base64 of its UTF-8 bytes.
            server.setConfig("server.connect.password", Base64.getEncoder().encodeToString(
                "Other-Admin-1".getBytes(StandardCharsets.UTF_8)));
            // applyConfig makes the server pick up the connection settings; login happens in the
            // background, so the loop polls for up to 8000 ms in 100 ms steps.
            ServerContext.getInstance(controller).applyConfig();
            long end = System.currentTimeMillis() + 8000;
            while (!controller.getOSClient().isLoggedIn() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            // The source's log is the failure message, to show why the login did not happen.
            assertTrue(controller.getOSClient().isLoggedIn(), source.log());
            Browser admin = admin();
            assertEquals(200, save(admin, null, "{\"web.title\": \"S2 One\"}"));
            assertEquals(200, save(admin, null, "{\"web.title\": \"S2 Two\"}"));
            // After two saves in a row the test expects no connection problem to be found.
            assertNull(new ServiceMigration(controller).findConnectionProblem(), source.log());
        } finally {
            // The config is restored here, before the AfterEach run, so applyConfig can apply the
            // restored settings and drop the connection to the source; the second restore in
            // AfterEach then finds nothing to change.
            restoreConfig();
            ServerContext.getInstance(controller).applyConfig();
        }
    }

    /**
     * S3: the admin resets the services: the service registry is started anew. (The restart
     * action shuts this server down, so it is not run against the shared test server.)
     */
    @Test
    void resetServices() {
        Browser admin = admin();
        RemoteServiceRegistry before = ServerContext.getInstance(controller).getServiceRegistry();
        HttpResponse<String> r = action(admin, "resetServices", Map.of());
        assertEquals(200, r.statusCode(), r.body());
        RemoteServiceRegistry after = ServerContext.getInstance(controller).getServiceRegistry();
        assertNotNull(after);
        // The registry is compared before and after: the reset must install a different registry
        // object.
        assertNotEquals(before, after);
        // An unknown action name answers 400.
        assertEquals(400, action(admin, "s3-unknown", Map.of()).statusCode());
    }

    /** S6: the admin tests an SMTP server and sends a test mail through it. */
    @Test
    void testSmtp() {
        Browser admin = admin();
        try (TestMail mail = TestMail.start(server)) {
            String host = "127.0.0.1:" + mail.port();
            // testSmtp only checks the server at host:port, while sendTestMail sends a mail with
            // security disabled to the given address.
            assertEquals(200, action(admin, "testSmtp", Map.of("host", host)).statusCode());
            HttpResponse<String> sent = action(admin, "sendTestMail",
                Map.of("host", host, "security", "disable", "to", "s6-admin@mail.test"));
            assertEquals(200, sent.statusCode(), sent.body());
            // Waits up to 5000 ms for the mail to arrive at the test mail server, then checks its
            // subject and sender.
            MimeMessage message = mail.awaitMail("s6-admin@mail.test", 5000);
            assertEquals("Syncvault SMTP test", message.getSubject());
            assertEquals(TestMail.SENDER, message.getFrom()[0].toString());
        } catch (javax.mail.MessagingException e) {
            // Message errors while reading the mail are turned into an assertion error so they
            // fail the test.
            throw new AssertionError(e);
        }
        // Nothing listens on port 1.
        assertEquals(500, action(admin, "testSmtp", Map.of("host", "127.0.0.1:1")).statusCode());
        // Sending through the unreachable port also fails with 500.
        HttpResponse<String> failed = action(admin, "sendTestMail",
            Map.of("host", "127.0.0.1:1", "to", "s6-admin@mail.test"));
        assertEquals(500, failed.statusCode(), failed.body());
    }

    /**
     * S7: the admin checks the Shibboleth URLs, the licence login, the web URL and the cloud
     * storage use.
     */
    @Test
    void checkRemoteSettings() throws IOException {
        Browser admin = admin();
        // The metadata is built from an opening tag that is reused, closed at once, as the /empty
        // document with no entity descriptor.
        String md = "<md:EntitiesDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\"";
        String metadata = md + "><md:EntityDescriptor entityID=\"https://idp.s7.test\">"
            + "<md:IDPSSODescriptor>"
            + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:SOAP\""
            + " Location=\"https://idp.s7.test/ecp\"/></md:IDPSSODescriptor>"
            + "</md:EntityDescriptor></md:EntitiesDescriptor>";
        String feed = "[{\"entityID\": \"https://idp.s7.test\","
            + " \"DisplayNames\": [{\"value\": \"S7 IdP\"}]}]";
        // One listener serves the full metadata, the IdP feed and the empty metadata at three
        // paths.
        HttpServer idp = listener(Map.of("/metadata", metadata, "/feed", feed,
            "/empty", md + "/>"));
        try {
            String base = base(idp);
            // Valid metadata with the feed answers 200; metadata without an entity gives 404; an
            // unreachable metadata URL gives 503.
            assertEquals(200, action(admin, "validateShibboleth", Map.of("metadataUrl",
                base + "/metadata", "feedUrl", base + "/feed")).statusCode());
            assertEquals(404, action(admin, "validateShibboleth", Map.of("metadataUrl",
                base + "/empty", "feedUrl", base + "/feed")).statusCode());
            assertEquals(503, action(admin, "validateShibboleth", Map.of("metadataUrl",
                "http://127.0.0.1:1/metadata", "feedUrl", base + "/feed")).statusCode());
        } finally {
            idp.stop(0);
        }

        // The licence service refuses every login.
        assertEquals(503, action(admin, "validateLicense",
            Map.of("username", "s7", "password", "S7-Secret-1")).statusCode());

        // A reachable host name for the web URL answers 200, an unreachable one 503.
        assertEquals(200, action(admin, "validateWebUrl", Map.of("hostname", "localhost"))
            .statusCode());
        assertEquals(503, action(admin, "validateWebUrl", Map.of("hostname", "127.0.0.1:1"))
            .statusCode());

        // Not logged in to a cloud service: no storage use to show.
        HttpResponse<String> usage = action(admin, "osAccountUsage", Map.of());
        assertEquals(200, usage.statusCode(), usage.body());
        // The usage answer is JSON whose message is empty when there is no usage to show.
        assertEquals("", new JSONObject(usage.body()).getString("message"));
    }

    /**
     * S8: the folder permissions are stored as access modes, the token lifetimes (sent in hours)
     * as seconds.
     */
    @Test
    void securityDefaults() {
        Browser admin = admin();
        // Permissions are sent as permission_ names and stored as access mode names; token
        // lifetimes are sent in hours and stored in seconds, for example 24 × 3600 = 86400 and 12
        // × 3600 = 43200.
        int code = save(admin, "category", "{\"folder_security\": {"
            + "\"security.folder.delete_permission\": \"permission_owner\","
            + "\"security.folder.limited_user_permission\": \"permission_read_write\"},"
            + "\"login_security\": {\"security.tokens.web.valid_time_seconds\": 24,"
            + "\"security.tokens.client.valid_time_seconds\": 48,"
            + "\"security.tokens.apps.valid_time_seconds\": 72,"
            + "\"security.tokens.webdav.valid_time_seconds\": 12}}");
        assertEquals(200, code);
        assertEquals("OWNER", config("security.folder.delete_permission"));
        assertEquals("READ_WRITE", config("security.folder.limited_user_permission"));
        assertEquals("86400", config("security.tokens.web.valid_time_seconds"));
        assertEquals("172800", config("security.tokens.client.valid_time_seconds"));
        assertEquals("259200", config("security.tokens.apps.valid_time_seconds"));
        assertEquals("43200", config("security.tokens.webdav.valid_time_seconds"));

        // Reading the section back converts again: OWNER is the chosen delete permission, and the
        // webdav lifetime shows as 12 hours again.
        JSONObject security = json(admin.get(API + "?category=security"));
        assertTrue(security.getJSONObject("folder_security")
            .getJSONObject("security.folder.delete_permission").getJSONObject("select")
            .getBoolean("OWNER"));
        assertEquals(12, security.getJSONObject("login_security")
            .getInt("security.tokens.webdav.valid_time_seconds"));
    }

    /** S10: the mail server settings are stored, the password only obfuscated. */
    @Test
    void mailServerSettings() {
        Browser admin = admin();
        // The security choice is stored as two flags: TLS sets starttls to true and ssl to false.
        assertEquals(200, save(admin, "category", "{\"server\": {"
            + "\"mail.smtp.host\": \"smtp.s10.test\", \"mail.smtp.user\": \"s10\","
            + "\"mail.smtp.password\": \"S10-Secret-1\", \"mail.security\": \"TLS\"}}"));
        assertEquals("smtp.s10.test", config("mail.smtp.host"));
        assertEquals("true", config("mail.smtp.starttls.enabled"));
        assertEquals("false", config("mail.smtp.ssl.enabled"));
        assertNull(config("mail.smtp.password"));
        String obf = config("mail.smtp.password.obf");
        assertNotEquals("S10-Secret-1", obf);
        assertEquals("S10-Secret-1", new String(LoginUtil.deobfuscate(obf)));

        // The form shows the obfuscated password; sent back unchanged it stays as it is.
        JSONObject form = json(admin.get(API + "?category=mail")).getJSONObject("server");
        // The form hands out the stored .obf value as the password; posting that same value back
        // must leave the stored value as it is, while SSL flips the two flags the other way.
        assertEquals(obf, form.getString("mail.smtp.password"));
        assertEquals(200, save(admin, "category", "{\"server\": {\"mail.smtp.password\": \""
            + obf + "\", \"mail.security\": \"SSL\"}}"));
        assertEquals(obf, config("mail.smtp.password.obf"));
        assertEquals("true", config("mail.smtp.ssl.enabled"));
        assertEquals("false", config("mail.smtp.starttls.enabled"));
    }

    /** S11: network ID, nick, web base URL and SMB settings are stored; the nick is changed. */
    @Test
    void networkSettings() {
        Browser admin = admin();
        // The nick is kept because the save also changes it on the live MySelf info, which
        // restoring the config does not undo.
        String nickBefore = controller.getMySelf().getInfo().nick;
        try {
            // The nick change needs a restart, so the save answers 201; the web base URL is stored
            // without its trailing slash.
            assertEquals(201, save(admin, "category", "{\"names_urls\": {\"nick\": \"s11-nick\","
                + "\"web.base.url\": \"http://s11.test/\", \"net.network_id\": \"S11NET\"},"
                + "\"smb\": {\"smb.domain\": \"S11\"}}"));
            assertEquals("s11-nick", config("nick"));
            assertEquals("s11-nick", controller.getMySelf().getInfo().nick);
            assertEquals("http://s11.test", config("web.base.url"));
            assertEquals("S11NET", config("net.network_id"));
            assertEquals("S11", config("smb.domain"));

            // A blank network ID goes back to the default one.
            save(admin, "category", "{\"names_urls\": {\"net.network_id\": \"\"}}");
            assertEquals("X", config("net.network_id"));
        } finally {
            // Puts the nick back on the live info object; the config keys are restored after the
            // test.
            controller.getMySelf().getInfo().nick = nickBefore;
        }
    }

    /** S12: log levels, syslog and the transfer log target are stored and shown as choices. */
    @Test
    void loggingSettings() {
        Browser admin = admin();
        // The syslog port is sent as a number and stored as a string; the transfer log choice csv
        // is stored as the use_csv flag.
        assertEquals(201, save(admin, "category", "{\"logging\": {"
            + "\"log.level.file\": \"warning\", \"log.syslog.port\": 1514,"
            + "\"log.syslog.connection\": \"TCP\", \"log.transfers\": \"csv\"}}"));
        assertEquals("warning", config("log.level.file"));
        assertEquals("1514", config("log.syslog.port"));
        assertEquals("true", config("monitor.transfer.use_csv"));

        // Each logging choice is shown under category general with the stored value chosen in its
        // select object.
        JSONObject logging = json(admin.get(API + "?category=general")).getJSONObject("logging");
        assertTrue(logging.getJSONObject("log.level.file").getJSONObject("select")
            .getBoolean("warning"), logging.toString());
        assertTrue(logging.getJSONObject("log.syslog.connection").getJSONObject("select")
            .getBoolean("TCP"), logging.toString());
        assertTrue(logging.getJSONObject("log.transfers").getJSONObject("select")
            .getBoolean("csv"), logging.toString());
    }

    /**
     * S13: the base dir, default transfer mode, deleted-folder archive and auto replication are
     * stored.
     */
    @Test
    void storageSettings() throws IOException {
        Browser admin = admin();
        // The base dir is kept and set back in finally because restoreConfig resets only the
        // Properties, not the folder repository's base dir.
        String baseDirBefore = controller.getFolderRepository().getFoldersBasedirString();
        Path baseDir = Files.createTempDirectory("s13-folders");
        try {
            // Backslashes are doubled so a path from a system that uses them stays valid inside
            // the JSON string.
            assertEquals(201, save(admin, "category", "{\"storage\": {\"folders.base.dir\": \""
                + baseDir.toString().replace("\\", "\\\\")
                + "\", \"transfer.mode.default\": \"Manual synchronization\"}}"));
            // The repository reports the new base dir as an absolute path.
            assertEquals(baseDir.toAbsolutePath().toString(),
                controller.getFolderRepository().getFoldersBasedirString());
            JSONObject storage = json(admin.get(API + "?category=storage"));
            assertTrue(storage.getJSONObject("storage").getJSONObject("transfer.mode.default")
                .getJSONObject("select").getBoolean("Manual synchronization"));

            // Switching auto replication on also switches server.connect on; the deleted-folder
            // archive flag is stored as BACKUP_REMOVE and shown back as a boolean.
            assertEquals(201, save(admin, null, "{\"server.folders.auto_replicate\": true,"
                + "\"folders.base.deleted_dir\": true}"));
            assertEquals("true", config("server.folders.auto_replicate"));
            assertEquals("true", config("server.connect"));
            assertEquals("BACKUP_REMOVE", config("folders.base.deleted_dir"));
            assertTrue(json(admin.get(API + "?category=storage")).getJSONObject("archiving")
                .getBoolean("folders.base.deleted_dir"));
        } finally {
            controller.getFolderRepository().setFoldersBasedir(baseDirBefore);
        }
    }

    /**
     * S9/S13: saved by category, ACL import and auto replication go through their handlers as
     * in a flat save: the ACL sync starts, the connection is switched on.
     */
    @Test
    void storageCategoryThroughHandlers() throws Exception {
        // A copy-on-write list because the sync job may log from another thread while the test
        // polls the messages.
        List<String> syncLog = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger(LdapConfigSyncJob.class.getName());
        Level level = logger.getLevel();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                syncLog.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler is attached before the save so no message from the sync job is missed.
        logger.addHandler(handler);
        logger.setLevel(Level.ALL);
        try (TestLdap ldap = TestLdap.start(server)) {
            // ACL import and auto replication are saved inside the storage section; they must have
            // the same side effects as in a flat save.
            save(admin(), "category", "{\"storage\": {\"ldap.acl_import.enabled\": true,"
                + "\"server.folders.auto_replicate\": true}}");
            assertEquals("true", config("ldap.acl_import.enabled"));
            assertEquals("true", config("server.connect"));
            long end = System.currentTimeMillis() + 5000;
            // Polls every 50 ms for up to 5000 ms until the sync job has logged a message about
            // the access list.
            while (syncLog.stream().noneMatch(m -> m.contains("access list"))) {
                assertTrue(System.currentTimeMillis() < end, "No ACL sync");
                Thread.sleep(50);
            }
        } finally {
            // Removes the handler and restores the logger level even when the wait failed.
            logger.removeHandler(handler);
            logger.setLevel(level);
        }
    }

    /** S15: saving the rebuild setting rebuilds the search index of every folder. */
    @Test
    void rebuildSearchIndex() throws Exception {
        // The search index is switched on before the folder is created so the folder gets a search
        // index manager.
        server.setConfig("search.index.enabled", "true");
        var owner = server.createAccount("s15-owner", "S15-Secret-1");
        FolderInfo info = new FolderInfo("s15-folder", IdGenerator.makeId());
        // The account is set on the current thread only around the service call and always cleared
        // again, so later code on this thread runs without it.
        WebAuth.setAccount(owner);
        try {
            RemoteServiceRegistry.getService(controller, FolderService.class).createFolder(info);
        } finally {
            WebAuth.clearAccount();
        }
        Folder folder = controller.getFolderRepository().getFolder(info.getId());
        assertNotNull(folder.getSearchIndexManager());
        // Waits for the first build: any build time above 0 with no rebuild running.
        awaitIndexBuilt(folder, 0);
        long builtBefore = folder.getSearchIndexManager().getBuiltAt();

        long before = System.currentTimeMillis();
        // Saving the rebuild setting with "0" stores the current time instead, so the stored value
        // must be at least the time taken just before the save.
        assertEquals(200, save(admin(), null, "{\"search.index.rebuild_before\": \"0\"}"));
        assertTrue(Long.parseLong(config("search.index.rebuild_before")) >= before);
        // The rebuild must produce a build time later than the one read before the save.
        awaitIndexBuilt(folder, builtBefore);
    }

    /**
     * Polls every 20 ms for up to 5000 ms until the index was built after the given time and no
     * rebuild is in progress.
     */
    private static void awaitIndexBuilt(Folder folder, long after) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (folder.getSearchIndexManager().getBuiltAt() <= after
            || folder.isIndexRebuilding())
        {
            assertTrue(System.currentTimeMillis() < end, "Search index not rebuilt");
            Thread.sleep(20);
        }
    }

    /**
     * S16: the migration source URL and password are stored (the password obfuscated); host and
     * node ID are loaded from the source's pre-configuration.
     */
    @Test
    void migrationSource() throws IOException {
        // The listener serves the pre-configuration file from which the server reads host and node
        // ID once the source URL is saved.
        HttpServer source = listener(Map.of("/client_deployment/Default.config",
            "server.host=s16.source.test:1337\nserver.nodeid=S16NODE\n"));
        try {
            Browser admin = admin();
            // Saving the migration section needs a restart, so it answers 201.
            assertEquals(201, save(admin, "category", "{\"powerfolder\": {\"server.web.url\": \""
                + base(source) + "\", \"server.connect.password\": \"S16-Secret-1\"}}"));
            assertEquals(base(source), config("server.web.url"));
            assertEquals("s16.source.test:1337", config("server.host"));
            assertEquals("S16NODE", config("server.nodeid"));
            String obf = config("server.connect.password");
            assertNotEquals("S16-Secret-1", obf);
            assertEquals("S16-Secret-1", new String(LoginUtil.deobfuscate(obf)));
            // The form never shows the stored password.
            assertEquals("", json(admin.get(API + "?category=migration"))
                .getJSONObject("powerfolder").getString("server.connect.password"));
        } finally {
            source.stop(0);
        }
    }

    /** S17: the file-conflict notifier is switched on and off. */
    @Test
    void conflictNotifierSwitch() {
        Browser admin = admin();
        var plugins = controller.getPluginManager();
        // Enabling the notifier switches the conflict plugin on and shows the switch as true in
        // the notifications section.
        assertEquals(200, save(admin, null, "{\"plugin.pro.conflict_notifier.enabled\": true}"));
        var plugin = plugins.findPluginByClass(FileConflictPlugin.class);
        assertNotNull(plugin);
        assertTrue(plugins.isEnabled(plugin));
        assertTrue(json(admin.get(API + "?category=mail")).getJSONObject("notifications")
            .getBoolean("plugin.pro.conflict_notifier.enabled"));

        // Disabling it switches the plugin off and also stores conflict.detection as false.
        assertEquals(200, save(admin, null, "{\"plugin.pro.conflict_notifier.enabled\": false}"));
        assertFalse(plugins.isEnabled(plugin));
        assertEquals("false", config("conflict.detection"));
        assertFalse(json(admin.get(API + "?category=mail")).getJSONObject("notifications")
            .getBoolean("plugin.pro.conflict_notifier.enabled"));
    }

    /** S18: the viewer per file type, the editor URLs and the JWT key are stored. */
    @Test
    void onlineViewingAndEditing() {
        Browser admin = admin();
        // Viewers per file type and the editor settings are saved as two sections; the editing
        // switch is given as the string "true".
        assertEquals(200, save(admin, "category", "{\"open_files_in_web\": {\"PDF\": \"DOWNLOAD\","
            + "\"web.links.document_editing.enabled\": \"true\"},"
            + "\"open_files_in_web_urls\": {\"ONLYOFFICE\": \"http://127.0.0.1:1/s18-oo\","
            + "\"web.inline_view.onlyoffice.jwt\": \"s18-secret\"}}"));
        assertEquals("true", config("web.links.document_editing.enabled"));
        assertEquals("s18-secret", config("web.inline_view.onlyoffice.jwt"));
        // The PDF choice reads back as a select object with DOWNLOAD chosen and BROWSER not
        // chosen.
        JSONObject pdf = json(admin.get(API + "?key=open_files_in_web")).getJSONObject("PDF")
            .getJSONObject("select");
        assertTrue(pdf.getBoolean("DOWNLOAD"), pdf.toString());
        assertFalse(pdf.getBoolean("BROWSER"), pdf.toString());
        JSONObject urls = json(admin.get(API + "?key=open_files_in_web_urls"));
        assertEquals("http://127.0.0.1:1/s18-oo", urls.getString("ONLYOFFICE"));
        assertEquals("s18-secret", urls.getString("web.inline_view.onlyoffice.jwt"));
    }

    /** S19: the login and registration messages are saved to files; the login page shows them. */
    @Test
    void loginAndRegistrationMessages() {
        Browser admin = admin();
        // Collects every key of the messages section so the finally block can blank them all;
        // restoreConfig would not undo these, since the messages are saved to files.
        Map<String, String> empty = new HashMap<>();
        JSONObject before = json(admin.get(API + "?key=messages"));
        for (String key : before.keySet()) {
            empty.put(key, "");
        }
        try {
            assertEquals(200, save(admin, "category", "{\"messages\": {"
                + "\"login.message\": \"<p>S19 login notice</p>\","
                + "\"register.message\": \"<p>S19 register notice</p>\","
                + "\"login.popup_message\": \"\", \"login.popup_reseller_message\": \"\"}}"));
            JSONObject messages = json(admin.get(API + "?key=messages"));
            assertTrue(messages.getString("login.message").contains("S19 login notice"));
            assertTrue(messages.getString("register.message").contains("S19 register notice"));
            // A fresh browser with no login fetches the login page, which must show the saved
            // login message.
            String login = server.browser().get("/login").body();
            assertTrue(login.contains("S19 login notice"), login);
        } finally {
            // Saves every message key as an empty string, so the login page carries no test
            // message afterwards.
            save(admin, "category", new JSONObject().put("messages", new JSONObject(empty))
                .toString());
        }
    }
}
