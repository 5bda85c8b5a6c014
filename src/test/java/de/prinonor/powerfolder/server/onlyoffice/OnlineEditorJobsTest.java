/*
 * Drives the online editor over HTTP, both as a logged-in browser and as the document server. A
 * page at /open/<base64 folder id>/<path> embeds a backend URL ending in a session ID; the
 * DocumentServerStandIn fetches, saves and keeps documents through that URL, while the browser
 * posts actions such as touch, signConfig, saveAs, rename and restore to it. The setup sets the
 * document server URL, creates one owner account and logs the shared browser in, and each test
 * creates its own folder as that owner. Sessions are checked through the session DAO, locks and
 * versions through the Folder, and config changes are undone in finally blocks.
 */
package de.prinonor.powerfolder.server.onlyoffice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.MACVerifier;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.OnlyOfficeSession;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerBalancer;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.HibernateManager;
import de.prinonor.powerfolder.server.web.editor.WopiDiscovery;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.OtherInstance;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.hibernate.Session;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.onlyoffice.DocumentServerStandIn;

/**
 * The online editor jobs (F9-F16): a logged-in user opens documents at /open/..; the document
 * server stand-in loads and saves them through the editor backend /onlyoffice/<folder>/<session>.
 */
class OnlineEditorJobsTest {

    private static final String PASSWORD = "Editor-Secret-1";
    /**
     * Config key for the document server URL; openDocument points it elsewhere for a moment and
     * must set it back to docs.getUrl().
     */
    private static final String OO_URL_KEY = "web.inline_view.onlyoffice.url";

    private static final TestServer server = TestServer.get();
    private static final Controller controller = server.controller();
    private static DocumentServerStandIn docs;
    /**
     * Owns every folder the tests create and is the account the browser logs in as; sessions and
     * saved versions must carry its OID.
     */
    private static Account owner;
    private static Browser browser;

    @BeforeAll
    static void start() throws Exception {
        docs = new DocumentServerStandIn(0, "docx", "xlsx", "pptx", "odt");
        // Must be set before any /open request; stop clears it again.
        server.setConfig(OO_URL_KEY, docs.getUrl());
        owner = server.createAccount("oo-owner", PASSWORD);
        browser = server.browser();
        // A successful login answers 302, and the browser keeps that login for every later request
        // in the class.
        assertEquals(302, browser.post("/login", Map.of("Username", "oo-owner", "Password",
            PASSWORD)).statusCode());
    }

    @AfterAll
    static void stop() {
        // Clearing the key undoes the setup for other classes running on the shared server.
        server.setConfig(OO_URL_KEY, null);
        if (docs != null) {
            docs.close();
        }
    }

    /**
     * F9: a document opens in the ONLYOFFICE editor page with a session on the file; a missing
     * one is created from the blank document, a new document gets a free name; other files go to the download; 503 while
     * the document server is down; a WOPI host that offers the extension gets it instead.
     */
    @Test
    void openDocument() throws Exception {
        Folder folder = newFolder("F9 Docs");
        write(folder, "plan.docx", "plan");
        HttpResponse<String> page = browser.get(openPath(folder, "plan.docx"));
        assertEquals(200, page.statusCode(), page.body());
        // The session ID is the last path segment of the backend URL found in the page; the stored
        // session records the type, the file and the account.
        OnlyOfficeSession session = sessions().findByID(sessionId(backend(page)));
        assertEquals(OnlyOfficeSession.Type.COLLABORATIVE_EDIT, session.getType());
        assertEquals("plan.docx", session.getRelativeName());
        assertEquals(owner.getOID(), session.getAccountOID());

        // empty.xlsx does not exist; opening it still answers 200 and creates it from the blank
        // document, a real workbook ZIP with xl/workbook.xml.
        assertEquals(200, browser.get(openPath(folder, "empty.xlsx")).statusCode());
        try (ZipFile blank = new ZipFile(folder.getLocalBase().resolve("empty.xlsx").toFile())) {
            assertNotNull(blank.getEntry("xl/workbook.xml"));
        }
        // newDocument=true on an existing name redirects to a free one: plan.docx becomes plan
        // (2).docx, with the space encoded as %20 or +, and both forms are accepted.
        HttpResponse<String> created = browser.get(openPath(folder, "plan.docx")
            + "?newDocument=true");
        assertEquals(302, created.statusCode());
        assertTrue(location(created).endsWith("/plan%20%282%29.docx")
            || location(created).endsWith("/plan+%282%29.docx"), location(created));
        assertTrue(Files.exists(folder.getLocalBase().resolve("plan (2).docx")));

        // A zip is not an editor type here, so the open path redirects to a download URL.
        HttpResponse<String> other = browser.get(openPath(folder, "notes.zip"));
        assertEquals(302, other.statusCode());
        assertTrue(location(other).contains("/download/"), location(other));

        // Nothing is expected to answer on port 1 of the loopback address, so the document server
        // counts as down and the page answers 503; finally restores the real URL.
        server.setConfig(OO_URL_KEY, "http://127.0.0.1:1");
        try {
            assertEquals(503, browser.get(openPath(folder, "plan.docx")).statusCode());
        } finally {
            server.setConfig(OO_URL_KEY, docs.getUrl());
        }

        // A WOPI host whose discovery has the extension opens it in its edit action.
        server.setConfig("web.inline_view.wopi.url", docs.getUrl());
        server.setConfig("web.inline_view.wopi.extensions", "docx");
        try {
            // Discovery is reloaded after the WOPI config change, so docx maps to the host's edit
            // action; the page then becomes a form posting there with an access token, and finally
            // reloads discovery once more after clearing the keys.
            WopiDiscovery.getInstance(controller).initFilesActionsMap();
            String wopi = browser.get(openPath(folder, "plan.docx")).body();
            assertTrue(wopi.contains("action=\"" + docs.getUrl() + "/wopi/edit?"), wopi);
            // The access token must have a non-empty value.
            assertTrue(Pattern.compile("name=\"access_token\" value=\"[^\"]+\"").matcher(wopi)
                .find(), wopi);
        } finally {
            server.setConfig("web.inline_view.wopi.url", null);
            server.setConfig("web.inline_view.wopi.extensions", null);
            WopiDiscovery.getInstance(controller).initFilesActionsMap();
        }
    }

    /**
     * F10: the document server fetches the file of the session, which locks it for editing, or
     * a version of it; not without a session.
     */
    @Test
    void fetchFile() throws Exception {
        Folder folder = newFolder("F10 Docs");
        FileInfo file = write(folder, "fetch.docx", "fetch me");
        String backend = backend(browser.get(openPath(folder, "fetch.docx")));
        // docs.open makes the document server's request on the backend URL; the fetch also locks
        // the file, as the next assertion checks.
        HttpResponse<byte[]> fetched = docs.open(backend);
        assertEquals(200, fetched.statusCode());
        assertEquals("fetch me", new String(fetched.body(), StandardCharsets.UTF_8));
        assertNotNull(folder.getLock(file));
        // Strips the scheme and host, so the logged-in browser can request the same backend path
        // on this server.
        String path = backend.replaceFirst("^https?://[^/]+", "");
        // ?v=<version> returns the content of that version, while an unknown version, 99, answers
        // 404.
        assertEquals("fetch me", new String(browser.getBytes(path + "?v=" + file.getVersion())
            .body(), StandardCharsets.UTF_8));
        assertEquals(404, browser.getBytes(path + "?v=99").statusCode());

        // Once the session row is deleted, the same URL answers 403, not 404.
        sessions().deleteSession(sessionId(backend));
        assertEquals(403, docs.open(backend).statusCode());
    }

    /** F11: the editor keeps its session alive and the file locked. */
    @Test
    void keepAlive() throws Exception {
        Folder folder = newFolder("F11 Docs");
        FileInfo file = write(folder, "alive.docx", "alive");
        String backend = backend(browser.get(openPath(folder, "alive.docx")));
        // The lock taken when the file was opened is removed first, so a lock seen after the touch
        // must come from the touch itself.
        folder.unlock(file);
        // An empty form makes action post action=touch.
        assertEquals(200, action(backend, Map.of()).statusCode(), "touch");
        assertNotNull(folder.getLock(file));
        // A backend URL carrying an unknown session ID is refused with 403.
        assertEquals(403, action(backend.replace(sessionId(backend), "nosuchsession"), Map.of())
            .statusCode());
    }

    /**
     * F12: the document server reports the document ready to save: the file it returns is
     * converted back to the document's type, stored as a new version, the session closed.
     */
    @Test
    void saveDocument() throws Exception {
        Folder folder = newFolder("F12 Docs");
        FileInfo file = write(folder, "minutes.odt", "draft");
        String backend = backend(browser.get(openPath(folder, "minutes.odt")));
        assertEquals(200, docs.open(backend).statusCode());
        // docx is passed as the returned type while the document is an .odt; the file keeps its
        // name minutes.odt and must hold the returned content.
        String answer = docs.save(backend, sessionId(backend),
            "final".getBytes(StandardCharsets.UTF_8), "docx", owner.getOID());
        // The save callback's answer must carry error 0.
        assertEquals(0, new JSONObject(answer).getInt("error"));
        assertEquals("final", Files.readString(folder.getLocalBase().resolve("minutes.odt")));
        FileInfo saved = folder.getFile(file);
        // A new, higher version is stored, and it is marked as modified by the account passed to
        // save.
        assertTrue(saved.getVersion() > file.getVersion());
        assertEquals(owner.getOID(), saved.getModifiedByAccount().getOID());
        // Saving ends the session and releases the lock.
        assertNull(sessions().findByID(sessionId(backend)));
        assertNull(folder.getLock(file));
    }

    /** F13: the editor config is signed with the configured key, or not at all without one. */
    @Test
    void signConfig() throws Exception {
        Folder folder = newFolder("F13 Docs");
        FileInfo file = write(folder, "signed.docx", "signed");
        String backend = backend(browser.get(openPath(folder, "signed.docx")));
        String config = "{\"document\":{\"key\":\"k1\",\"title\":\"a.docx\"}}";
        HttpResponse<String> unsigned = action(backend, Map.of("action", "signConfig",
            "configJson", config));
        // With no signing key configured, the backend answers an empty JSON object.
        assertEquals("{}", unsigned.body().trim());
        assertEquals(403, action(backend.replace(sessionId(backend), "nosuchsession"),
            Map.of("action", "signConfig", "configJson", config)).statusCode());

        // A visitor of a public link opens the editor without login; its config is signed too.
        FileLink link = new FileLink(file, true);
        link.setPublicPermission(FolderPermission.read(folder.getInfo()));
        DAOProvider.getInstance(controller).getFileLinkDAO().store(link);
        Browser visitor = server.browser();
        String shared = backend(visitor.get(openPath(folder, "signed.docx") + "?fileLinkId="
            + link.getId())).replaceFirst("^https?://[^/]+", "");
        assertEquals("{}", visitor.post(shared, Map.of("action", "signConfig", "configJson",
            config)).body().trim());

        String key = "f13-secret-key-of-32-bytes-or-more";
        // With the jwt key configured, the answer carries a token: a JWS whose HMAC verifies with
        // the key's UTF-8 bytes and whose payload is the posted config, with document key k1.
        server.setConfig("web.inline_view.onlyoffice.jwt", key);
        try {
            HttpResponse<String> signed = action(backend, Map.of("action", "signConfig",
                "configJson", config));
            JWSObject jwt = JWSObject.parse(new JSONObject(signed.body()).getString("token"));
            assertTrue(jwt.verify(new MACVerifier(key.getBytes(StandardCharsets.UTF_8))));
            assertEquals("k1", new JSONObject(jwt.getPayload().toString())
                .getJSONObject("document").getString("key"));
        } finally {
            server.setConfig("web.inline_view.onlyoffice.jwt", null);
        }
    }

    /** F14: the editor stores a copy under a free name beside the document. */
    @Test
    void saveCopyAs() throws Exception {
        Folder folder = newFolder("F14 Docs");
        write(folder, "sub/report.docx", "report");
        String backend = backend(browser.get(openPath(folder, "sub/report.docx")));
        // docs.keep serves the given bytes at a URL of the document server, and saveAs downloads
        // from there.
        String url = docs.keep("f14", "copy.docx", "copy".getBytes(StandardCharsets.UTF_8));
        Map<String, String> form = Map.of("action", "saveAs", "url", url, "title", "Copy");
        // The title gets the document's extension and is placed beside it in sub; a second save
        // under the same title yields Copy (2).docx.
        assertEquals("sub/Copy.docx", new JSONObject(action(backend, form).body())
            .getString("name"));
        assertEquals("sub/Copy (2).docx", new JSONObject(action(backend, form).body())
            .getString("name"));
        assertEquals("copy", Files.readString(folder.getLocalBase().resolve("sub/Copy (2).docx")));
        // A URL that the document server does not serve, here port 1 on localhost, is refused with
        // 403.
        assertEquals(403, action(backend, Map.of("action", "saveAs", "url",
            "http://localhost:1/evil.docx", "title", "Evil")).statusCode());
    }

    /** F15: the editor renames the document; its sessions follow; a taken name is refused. */
    @Test
    void renameDocument() throws Exception {
        Folder folder = newFolder("F15 Docs");
        write(folder, "old.docx", "content");
        write(folder, "taken.docx", "other");
        String backend = backend(browser.get(openPath(folder, "old.docx")));
        // The title is given without an extension, and the backend keeps .docx.
        HttpResponse<String> renamed = action(backend, Map.of("action", "rename", "title",
            "new"));
        assertEquals("new.docx", new JSONObject(renamed.body()).getString("name"));
        assertEquals("content", Files.readString(folder.getLocalBase().resolve("new.docx")));
        assertFalse(Files.exists(folder.getLocalBase().resolve("old.docx")));
        // The open session follows the rename and now names new.docx.
        assertEquals("new.docx", sessions().findByID(sessionId(backend)).getRelativeName());
        // Renaming onto a name already taken answers 409.
        assertEquals(409, action(backend, Map.of("action", "rename", "title", "taken"))
            .statusCode());
    }

    /** F16: the editor restores an archived version as the current one. */
    @Test
    void restoreVersion() throws Exception {
        Folder folder = newFolder("F16 Docs");
        FileInfo first = write(folder, "history.docx", "version one");
        String edit = backend(browser.get(openPath(folder, "history.docx")));
        // Saving through the first session stores version two and ends that session, so a second
        // open is needed to get a live backend.
        docs.save(edit, sessionId(edit), "version two".getBytes(StandardCharsets.UTF_8), "docx",
            owner.getOID());
        String backend = backend(browser.get(openPath(folder, "history.docx")));
        // Posts the version number of the first write; the answer's version is the new current
        // one, and it holds the old content.
        HttpResponse<String> restored = action(backend, Map.of("action", "restore", "version",
            String.valueOf(first.getVersion())));
        assertEquals(200, restored.statusCode(), restored.body());
        int version = new JSONObject(restored.body()).getInt("version");
        assertEquals("version one", Files.readString(folder.getLocalBase()
            .resolve("history.docx")));
        assertEquals(version, folder.getFile(first).getVersion());
        // A version that doesn't exist, 99, answers 404.
        assertEquals(404, action(backend, Map.of("action", "restore", "version", "99"))
            .statusCode());
    }

    /**
     * F17: a second server of the cluster, sharing the database, expires the session that no
     * editor touched within its timeout.
     */
    @Test
    void expireSessions() throws Exception {
        Folder folder = newFolder("F17 Docs");
        write(folder, "idle.docx", "idle");
        String idle = sessionId(backend(browser.get(openPath(folder, "idle.docx"))));
        HibernateManager hm = DAOProvider.getInstance(controller).getHibernateManager();
        Session db = hm.getTransactionalSession();
        // Backdates the session's touch date by an hour (3600000 ms) directly in SQL, so the
        // 3-second timeout given to the second server has long passed.
        db.createSQLQuery("UPDATE OnlyOfficeSession SET touchDate = ? WHERE id = ?")
            .setTimestamp(0, new Date(System.currentTimeMillis() - 3600_000L))
            .setString(1, idle).executeUpdate();
        hm.commit(db);

        // The second server takes this server's hibernate settings but connects through H2's TCP
        // server on database.server.port, so both share one database.
        Properties config = new Properties();
        for (String key : controller.getConfig().stringPropertyNames()) {
            if (key.startsWith("hibernate.")) {
                config.setProperty(key, controller.getConfig().getProperty(key));
            }
        }
        config.setProperty("hibernate.connection.url", "jdbc:h2:tcp://localhost:"
            + controller.getConfig().getProperty("database.server.port") + "/database/server");
        config.setProperty("webinterface.username", TestServer.ADMIN_USERNAME);
        config.setProperty("webinterface.password", TestServer.ADMIN_PASSWORD);
        String foldersDir = Files.createTempDirectory("f17-folders").toString();
        // The second server has its own folders directory, which removeServer later uses to find
        // its storage path.
        config.setProperty("folders.base.dir", foldersDir);
        config.setProperty("web.inline_view.onlyoffice.session_timeout_seconds", "3");
        // Expiry must be done by the other instance, which runs with the short timeout set above.
        OtherInstance other = OtherInstance.start("f17", config);
        try {
            // Polls every 200 ms for up to 10 seconds until the session row is gone, and the other
            // instance's log becomes the failure message.
            long end = System.currentTimeMillis() + 10_000L;
            while (sessions().findByID(idle) != null && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertNull(sessions().findByID(idle), other.log());
        } finally {
            // Closing and clearing up sit in finally, so a failed wait still removes the second
            // server from the cluster data.
            other.close();
            removeServer(other, foldersDir);
        }
    }

    // Helpers ****************************************************************

    /**
     * Removes the stopped second server and its storage path from the cluster's database; the
     * accounts it took (the admin's) come back to this server.
     */
    private static void removeServer(OtherInstance other, String foldersDir) {
        DAOProvider dao = DAOProvider.getInstance(controller);
        // This server's own info becomes the server of the accounts moved back below.
        ServerInfo self = RemoteServiceRegistry.getService(controller, ClusterService.class)
            .getServerInfo();
        for (StoragePath path : dao.getStoragePathDAO().findAll()) {
            // The second instance's storage path is found by the temporary folders directory it
            // was given.
            if (path.getPath().equals(foldersDir)) {
                dao.getStoragePathDAO().delete(path);
            }
        }
        for (ServerInfo info : dao.getServerDAO().getLinkedServers()) {
            // The linked server is recognised by its web URL containing the other instance's port.
            if (info.getWebUrl() != null && info.getWebUrl().contains(":" + other.port())) {
                // findByServerPaged is called with 0 and -1 as they stand; every account it
                // returns moves back to self before the server is removed.
                for (Account account : dao.getAccountDAO().findByServerPaged(info.getId(), 0,
                    -1))
                {
                    account.setServer(self);
                    dao.getAccountDAO().store(account);
                }
                new ServerBalancer(controller, dao).removeServer(info);
            }
        }
    }

    private Folder newFolder(String name) {
        // Each folder gets a freshly made ID, so tests never share a folder even when names repeat
        // across runs.
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), name);
        FolderService folders = RemoteServiceRegistry.getService(controller,
            FolderService.class);
        Account account = DAOProvider.getInstance(controller).getAccountDAO()
            .findByOID(owner.getOID());
        // createFolder runs as the reloaded owner account, so the owner holds the folder; the
        // local Folder is then looked up by its info.
        server.callAs(account, () -> {
            folders.createFolder(info);
            return null;
        });
        return controller.getFolderRepository().getFolder(info);
    }

    private static FileInfo write(Folder folder, String relativeName, String content)
        throws Exception
    {
        Path file = folder.getLocalBase().resolve(relativeName);
        // Parent directories are created for nested names such as sub/report.docx before the file
        // is written.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        // The scan makes the folder know the new file, so getFile returns its FileInfo with a
        // version.
        folder.scanLocalFiles();
        return folder.getFile(FileInfoFactory.lookupInstance(folder.getInfo(), relativeName));
    }

    private static String openPath(Folder folder, String relativeName) {
        // The folder ID is base64-encoded in the path, while the relative name is appended as it
        // is.
        return "/open/" + VelocityTools.base64Encode(folder.getId()) + "/" + relativeName;
    }

    /** @return the editor backend URL the page gives the document server */
    private static String backend(HttpResponse<String> page) {
        // Reads the backend URL from the page's script; a relative URL is made absolute against
        // this server's port so the document server side can call it.
        Matcher m = Pattern.compile("var backend = \"([^\"]+)\"").matcher(page.body());
        assertTrue(m.find(), page.body());
        String url = m.group(1);
        return url.startsWith("/") ? "http://localhost:" + server.port() + url : url;
    }

    private static String sessionId(String backend) {
        // Everything after the last slash: for /onlyoffice/<folder>/<session> that is the session
        // ID.
        return backend.substring(backend.lastIndexOf('/') + 1);
    }

    /** Posts to the editor backend as the editor page does (logged in), action touch by default. */
    private static HttpResponse<String> action(String backend, Map<String, String> form) {
        String path = backend.replaceFirst("^https?://[^/]+", "");
        // An empty form becomes action=touch; any other form is posted unchanged.
        Map<String, String> body = form.isEmpty() ? Map.of("action", "touch") : form;
        return browser.post(path, body);
    }

    private static String location(HttpResponse<String> response) {
        // An empty string stands in for a missing Location header, so the endsWith and contains
        // checks fail with a readable message.
        return response.headers().firstValue("Location").orElse("");
    }

    private static OnlyOfficeSessionDao sessions() {
        return DAOProvider.getInstance(controller).getOnlyOfficeSessionDAO();
    }
}
