/*
 * Drives the server's WebDAV endpoint at /webdav over plain HTTP as one account, checking
 * listings, reads, writes, creation, deletion and renames against the folder repository and the
 * disk. All tests share the static TestServer, its controller, one HttpClient and the owner
 * account created once in the @BeforeAll method. Every request built by request() carries Basic
 * credentials for that account, so the account must exist before any test sends. Each test makes
 * its own folder through the FolderService as the owner, seeds files straight on disk and rescans,
 * then checks status codes, bodies and the resulting files.
 */
package de.prinonor.powerfolder.server.webdav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The WebDAV jobs (V1-V5): a WebDAV client with Basic auth works on the folders of its account
 * at /webdav.
 */
class WebDavJobsTest {

    /**
     * Used both to create the account and to build the Basic header in request(), so the two must
     * stay equal.
     */
    private static final String PASSWORD = "Dav-Secret-1";

    private static final TestServer server = TestServer.get();
    private static final Controller controller = server.controller();
    private static final HttpClient http = HttpClient.newHttpClient();
    /**
     * Set once before all tests; reload() reads it again by OID so that quota changes and
     * server-side permissions are seen.
     */
    private static Account owner;

    @BeforeAll
    static void createAccount() {
        // The username must match the one written into request(), or every authenticated request
        // gets 401.
        owner = server.createAccount("dav-owner", PASSWORD);
    }

    /**
     * V1: the root lists the account's folders, a folder its files and directories with their
     * sizes, and the quota asked for sums the tree; no login, no listing.
     */
    @Test
    void listFolders() throws Exception {
        Folder folder = newFolder("V1Files");
        write(folder, "a.txt", "12345");
        write(folder, "sub/b.txt", "123");
        // Depth 1 lists the root and its direct children, which are the account's folders; a null
        // body sends an empty PROPFIND.
        String root = dav("PROPFIND", "/webdav/", "1", null).body();
        assertTrue(root.contains("<D:href>/webdav/V1Files/</D:href>"), root);

        // The file entry must carry its displayname, an empty resourcetype (not a collection) and
        // its size of 5 bytes.
        String listing = dav("PROPFIND", "/webdav/V1Files/", "1", "").body();
        assertTrue(listing.contains("<D:href>/webdav/V1Files/a.txt</D:href><D:propstat><D:prop>"
            + "<D:displayname>a.txt</D:displayname><D:resourcetype/><D:getcontentlength>5<"),
            listing);
        assertTrue(listing.contains("<D:href>/webdav/V1Files/sub/</D:href>"), listing);
        // Depth 0 on the folder itself asks only for quota-used-bytes, which must cover the whole
        // tree: a.txt has 5 bytes and sub/b.txt 3, so 8.
        String quota = dav("PROPFIND", "/webdav/V1Files", "0",
            "<propfind xmlns=\"DAV:\"><prop><quota-used-bytes/></prop></propfind>").body();
        assertTrue(quota.contains("<D:quota-used-bytes>8</D:quota-used-bytes>"), quota);

        // Built without request(), so no Authorization header is sent and the server must answer
        // 401.
        HttpResponse<String> anonymous = http.send(HttpRequest.newBuilder(uri("/webdav/"))
            .method("PROPFIND", HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(401, anonymous.statusCode());
    }

    /** V2: a file is read with its length and date; a missing one is not found. */
    @Test
    void readFile() throws Exception {
        Folder folder = newFolder("V2Files");
        write(folder, "docs/readme.txt", "read me");
        HttpResponse<String> get = dav("GET", "/webdav/V2Files/docs/readme.txt", null, null);
        assertEquals(200, get.statusCode());
        assertEquals("read me", get.body());
        // "read me" is 7 bytes in UTF-8, hence a Content-Length of 7.
        assertEquals("7", get.headers().firstValue("Content-Length").orElse(null));
        assertTrue(get.headers().firstValue("Last-Modified").isPresent());
        assertEquals(404, dav("GET", "/webdav/V2Files/docs/none.txt", null, null).statusCode());
    }

    /** V3: a written file is stored and indexed; a write beyond the owner's quota is refused. */
    @Test
    void writeFile() throws Exception {
        Folder folder = newFolder("V3Files");
        // 201 for a new file, which must then be on disk and in the folder's index without a scan
        // by the test.
        assertEquals(201, dav("PUT", "/webdav/V3Files/new.txt", null, "hello").statusCode());
        assertEquals("hello", Files.readString(folder.getLocalBase().resolve("new.txt")));
        assertNotNull(folder.getFile(FileInfoFactory.lookupInstance(folder.getInfo(),
            "new.txt")));
        // Overwriting an existing file answers 204 instead of 201.
        assertEquals(204, dav("PUT", "/webdav/V3Files/new.txt", null, "hello again")
            .statusCode());
        assertEquals("hello again", Files.readString(folder.getLocalBase().resolve("new.txt")));

        // A 100-byte quota makes the 200-byte upload exceed it; the finally block restores
        // unlimited storage so later tests on the shared server are not limited.
        setStorage(100);
        try {
            HttpResponse<String> over = dav("PUT", "/webdav/V3Files/big.txt", null,
                "x".repeat(200));
            // 507 Insufficient Storage, and nothing of the refused upload may be left on disk.
            assertEquals(507, over.statusCode());
            assertFalse(Files.exists(folder.getLocalBase().resolve("big.txt")));
        } finally {
            setStorage(-1);
        }
    }

    /** V4: a new top folder, a directory in it and an empty file are created. */
    @Test
    void create() throws Exception {
        // MKCOL at the root creates a new top folder, looked up afterwards by name since the test
        // does not know its id.
        assertEquals(201, dav("MKCOL", "/webdav/V4New", null, null).statusCode());
        Folder folder = findFolder("V4New");
        assertNotNull(folder);
        // The account is read again because the server stores the owner permission with it.
        assertTrue(reload().hasOwnerPermission(folder.getInfo()));
        assertEquals(201, dav("MKCOL", "/webdav/V4New/dir", null, null).statusCode());
        assertTrue(Files.isDirectory(folder.getLocalBase().resolve("dir")));
        // A second MKCOL on an existing directory answers 405.
        assertEquals(405, dav("MKCOL", "/webdav/V4New/dir", null, null).statusCode());
        // An empty body yields a zero-length file, checked on disk.
        assertEquals(201, dav("PUT", "/webdav/V4New/dir/empty.txt", null, "").statusCode());
        assertEquals(0, Files.size(folder.getLocalBase().resolve("dir/empty.txt")));
    }

    /** V5: a file or directory is deleted, a top folder renamed, and removed as a whole. */
    @Test
    void deleteOrRename() throws Exception {
        Folder folder = newFolder("V5Files");
        write(folder, "gone.txt", "gone");
        write(folder, "dir/x.txt", "x");
        assertEquals(204, dav("DELETE", "/webdav/V5Files/gone.txt", null, null).statusCode());
        assertFalse(Files.exists(folder.getLocalBase().resolve("gone.txt")));
        // Deleting a directory removes it with its content; deleting the already deleted file then
        // answers 404.
        assertEquals(204, dav("DELETE", "/webdav/V5Files/dir", null, null).statusCode());
        assertFalse(Files.exists(folder.getLocalBase().resolve("dir")));
        assertEquals(404, dav("DELETE", "/webdav/V5Files/gone.txt", null, null).statusCode());

        // MOVE takes the absolute target URL in the Destination header; the renamed folder is
        // still found by its old FolderInfo, now with the new name.
        HttpResponse<String> moved = send(request("/webdav/V5Files").header("Destination",
            "http://localhost:" + server.port() + "/webdav/V5Renamed")
            .method("MOVE", HttpRequest.BodyPublishers.noBody()));
        assertEquals(201, moved.statusCode());
        assertEquals("V5Renamed", controller.getFolderRepository().getFolder(folder.getInfo())
            .getName());
        // DELETE on a top folder removes it from the repository altogether.
        assertEquals(204, dav("DELETE", "/webdav/V5Renamed/", null, null).statusCode());
        assertNull(controller.getFolderRepository().getFolder(folder.getInfo()));
    }

    // Helpers ****************************************************************

    private static Account reload() {
        // Fresh copy from the account store, so changes made by the server or by setStorage are
        // seen.
        return DAOProvider.getInstance(controller).getAccountDAO().findByOID(owner.getOID());
    }

    /**
     * A negative size means unlimited storage; the change reaches the server only once the account
     * is stored.
     */
    private static void setStorage(long bytes) {
        Account account = reload();
        if (bytes < 0) {
            account.getOSSubscription().setStorageSizeUnlimited();
        } else {
            account.getOSSubscription().setStorageSize(bytes);
        }
        DAOProvider.getInstance(controller).getAccountDAO().store(account);
    }

    private static Folder newFolder(String name) {
        // A new id per call keeps the folder distinct from any other with the same name.
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), name);
        FolderService folders = RemoteServiceRegistry.getService(controller,
            FolderService.class);
        // Created as the owner so the folder belongs to that account and appears under its /webdav
        // root; the lambda returns null as it has no result.
        server.callAs(reload(), () -> {
            folders.createFolder(info);
            return null;
        });
        return controller.getFolderRepository().getFolder(info);
    }

    private static Folder findFolder(String name) {
        // Linear scan by display name returning the first match or null, so test folder names must
        // be unique.
        for (Folder folder : controller.getFolderRepository().getFolders()) {
            if (folder.getName().equals(name)) {
                return folder;
            }
        }
        return null;
    }

    private static void write(Folder folder, String relativeName, String content)
        throws IOException
    {
        Path file = folder.getLocalBase().resolve(relativeName);
        // Creates parent directories such as sub/ for nested names.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        // Rescans so the folder's index, and with it the WebDAV view, includes the file written
        // directly to disk.
        folder.scanLocalFiles();
    }

    private static URI uri(String path) {
        return URI.create("http://localhost:" + server.port() + path);
    }

    private static HttpRequest.Builder request(String path) {
        // Basic auth is the Base64 of username:password in UTF-8.
        return HttpRequest.newBuilder(uri(path)).header("Authorization", "Basic "
            + Base64.getEncoder().encodeToString(("dav-owner:" + PASSWORD)
                .getBytes(StandardCharsets.UTF_8)));
    }

    /** Sends a WebDAV request of the owner, with a Depth header and a body if given. */
    private static HttpResponse<String> dav(String method, String path, String depth,
        String body) throws Exception
    {
        HttpRequest.Builder builder = request(path);
        if (depth != null) {
            builder.header("Depth", depth);
        }
        // A null body sends none; the method string is passed as is, so verbs such as PROPFIND and
        // MKCOL work.
        return send(builder.method(method, body != null ? HttpRequest.BodyPublishers.ofString(
            body) : HttpRequest.BodyPublishers.noBody()));
    }

    private static HttpResponse<String> send(HttpRequest.Builder builder) throws Exception {
        return http.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }
}
