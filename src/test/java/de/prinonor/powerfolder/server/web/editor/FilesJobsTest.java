/*
 * Tests the files view, file links, thumbnails, avatars and web uploads over HTTP against the
 * shared server. Each test creates its own accounts and folders; createFolder runs the folder
 * service as the owner and then takes the Folder from the repository. Files are written straight
 * into a folder's local base, followed by scanLocalFiles, so the folder knows them before a link
 * or request names them. Requests go either through the server's Browser with Basic auth headers
 * from auth, or through send, which builds multipart bodies by hand. Config switches turned on in
 * a test are reset to null in finally.
 */
package de.prinonor.powerfolder.server.web.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.ImageManager;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The files view, file links, thumbnails, avatars and web uploads (F1-F5, F7), used over HTTP as
 * a browser uses them.
 */
class FilesJobsTest {

    /**
     * Every account created here gets this password; auth uses it for every user except the admin.
     */
    private static final String PASSWORD = "Files-Secret-1";

    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();
    /**
     * Only send uses this client, for POST and DELETE requests with raw multipart bodies.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * F1: a logged-in user gets the file browser; a link to a subfolder goes to its place below
     * the top folder, with the rest of the path and the query.
     */
    @Test
    void filesView() {
        Account owner = server.createAccount("f1-user", PASSWORD);
        Folder top = createFolder(owner, "F1 Projects");
        // The docs/team directory is made, scanned and shared, so it becomes a folder of its own
        // below the top folder.
        Folder sub = top.share(mkdir(top, "docs/team"));

        // auth gives a header name and value that are passed as extra arguments to get.
        HttpResponse<String> page = server.browser().get("/files", auth("f1-user"));
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("Logged in as f1-user"), page.body());
        assertTrue(page.body().contains("Owns folders: true"), page.body());

        // A /files link names the subfolder by its base64 id and adds plans?sort=name. The
        // redirect goes to the top folder's URL plus docs/team/plans?sort=name, so both the rest
        // of the path and the query are kept.
        HttpResponse<String> redirect = server.browser().get("/files/"
            + VelocityTools.base64Encode(sub.getId()) + "/plans?sort=name", auth("f1-user"));
        assertEquals(302, redirect.statusCode());
        assertEquals(WebUrls.folderUrl(controller, top.getInfo()) + "/docs/team/plans?sort=name",
            redirect.headers().firstValue("Location").orElse(""));
    }

    /**
     * F2: the owner asks for a file's link as JSON and gets its URL; a visitor of a
     * password-protected upload link first sees the password form, then with the password the
     * upload form carrying the link token. A file without a link is not shown to a visitor.
     */
    @Test
    void fileLinkPage() throws Exception {
        Account owner = server.createAccount("f2-owner", PASSWORD);
        Folder folder = createFolder(owner, "F2 Share");
        write(folder, "report.txt", "report");
        write(folder, "secret.txt", "secret");
        // secret.txt has no link, so a visitor is sent to the login page instead of seeing it.
        HttpResponse<String> noLink = server.browser().get("/getlink/"
            + VelocityTools.base64Encode(folder.getId()) + "/secret.txt");
        assertEquals(302, noLink.statusCode(), noLink.body());
        assertTrue(noLink.headers().firstValue("Location").orElse("").contains("/login"));
        // auth is called twice to pass its header name and value after the Accept header.
        HttpResponse<String> json = server.browser().get("/getlink/"
            + VelocityTools.base64Encode(folder.getId()) + "/report.txt",
            "Accept", "application/json", auth("f2-owner")[0], auth("f2-owner")[1]);
        assertEquals(200, json.statusCode(), json.body());
        // The last path segment of the returned URL is the link id, which finds the stored link
        // for report.txt.
        String url = new JSONObject(json.body()).getString("url");
        FileLink link = DAOProvider.getInstance(controller).getFileLinkDAO().findByID(
            url.substring(url.lastIndexOf('/') + 1));
        assertEquals("report.txt", link.getRelativeName());

        // A read/write link to the inbox directory, protected by a password.
        FileLink inbox = uploadLink(owner, folder, "inbox", "Inbox-Pass");
        HttpResponse<String> locked = server.browser().get("/getlink/" + inbox.getId());
        assertEquals(200, locked.statusCode());
        // Without the password the visitor sees only the password form, not the upload form.
        assertTrue(locked.body().contains("name=\"password\""), locked.body());
        assertFalse(locked.body().contains("Upload files"), locked.body());
        HttpResponse<String> open = server.browser().get("/getlink/" + inbox.getId()
            + "?password=Inbox-Pass");
        // With the password as a query parameter, the upload form posts to the link's upload URL
        // and carries the token that getToken derives from the password.
        assertTrue(open.body().contains("action=\"/upload/filelink?fileLinkId=" + inbox.getId()),
            open.body());
        assertTrue(open.body().contains("value=\"" + inbox.getToken("Inbox-Pass") + "\""),
            open.body());
    }

    /**
     * F3: a visitor with a password-protected link and its token gets the PNG thumbnail in the
     * asked size; without the token, 403.
     */
    @Test
    void thumbnail() throws Exception {
        Account owner = server.createAccount("f3-owner", PASSWORD);
        Folder folder = createFolder(owner, "F3 Photos");
        // A 200x100 PNG is written and then scanned, so the folder has a file info to link.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png",
            folder.getLocalBase().resolve("beach.png").toFile());
        folder.scanLocalFiles();
        FileLink link = new FileLink(folder.getFileInfo("beach.png"), true);
        link.setPublicPermission(FolderPermission.read(folder.getInfo()));
        link.setPassword("Beach-Pass");
        DAOProvider.getInstance(controller).getFileLinkDAO().store(link);
        String path = "/thumb/" + VelocityTools.base64Encode(folder.getId())
            + "/beach.png?size=50&fileLinkId=" + link.getId();

        // The token replaces the password. size=50 is expected to bound the longer side; the
        // assertion checks only that side, not the other one.
        HttpResponse<byte[]> thumb = server.browser().getBytes(path + "&fileLinkToken="
            + link.getToken("Beach-Pass"));
        assertEquals(200, thumb.statusCode());
        assertEquals("image/png", thumb.headers().firstValue("Content-Type").orElse(""));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(thumb.body()));
        assertEquals(50, Math.max(image.getWidth(), image.getHeight()));
        // The same request without the token is refused.
        assertEquals(403, server.browser().getBytes(path).statusCode());
    }

    /**
     * F4: a user uploads their avatar and gets it back scaled; another user may neither see nor
     * delete it; an admin deletes it (a managed avatar).
     */
    @Test
    void avatars() throws Exception {
        Account user = server.createAccount("f4-user", PASSWORD);
        server.createAccount("f4-other", PASSWORD);
        // Avatars are addressed by the account's OID.
        String path = "/avatars/" + user.getOID();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);

        // The user posts a 64x64 PNG as multipart form data and gets 201.
        HttpResponse<String> stored = send("POST", path, "f4-user", multipart(Map.of(),
            "file", "me.png", png.toByteArray()));
        assertEquals(201, stored.statusCode(), stored.body());
        // size=32 returns the stored avatar scaled to 32 pixels wide.
        HttpResponse<byte[]> avatar = server.browser().getBytes(path + "?size=32",
            auth("f4-user"));
        assertEquals(200, avatar.statusCode());
        assertEquals(32, ImageIO.read(new ByteArrayInputStream(avatar.body())).getWidth());
        // Another user can neither fetch nor delete the avatar, and it is still there afterwards.
        assertEquals(403, server.browser().getBytes(path, auth("f4-other")).statusCode());
        assertEquals(403, send("DELETE", path, "f4-other", null).statusCode());
        assertTrue(ImageManager.getInstance(controller).hasAvatar(user.getOID()));

        // The admin's delete removes the avatar, after which even its owner gets 404.
        HttpResponse<String> deleted = send("DELETE", path, TestServer.ADMIN_USERNAME, null);
        assertEquals(200, deleted.statusCode(), deleted.body());
        assertFalse(ImageManager.getInstance(controller).hasAvatar(user.getOID()));
        assertEquals(404, server.browser().getBytes(path, auth("f4-user")).statusCode());
    }

    /**
     * F5: the owner uploads a file into a new directory of the folder; a visitor uploads through
     * the upload form of a password-protected link and the link owner is mailed; beyond the owner's quota the
     * upload is refused with 409.
     */
    @Test
    void webUpload() throws Exception {
        Account owner = server.createAccount("f5-owner@mail.test", PASSWORD);
        Folder folder = createFolder(owner, "F5 Uploads");
        String folderId = folder.getId();

        // The path /new/dir does not exist yet; the upload creates it under the folder, and the
        // file is known to the folder afterwards.
        HttpResponse<String> upload = send("POST", "/upload", "f5-owner@mail.test",
            multipart(Map.of("folderID", folderId, "path", "/new/dir", "ajax", "1"), "file",
                "notes.txt", "my notes".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, upload.statusCode(), upload.body());
        assertEquals("my notes", Files.readString(folder.getLocalBase().resolve(
            "new/dir/notes.txt")));
        assertNotNull(folder.getFileInfo("new/dir/notes.txt"));

        FileLink inbox = uploadLink(owner, folder, "inbox", "Inbox-Pass");
        // With the upload form on, a named upload goes into the link's directory.
        server.setConfig("folder.upload_form.enabled", "true");
        try (TestMail mail = TestMail.start(server)) {
            // No username is given, so the visitor is anonymous. The token from the link password
            // authorizes the upload, and the visitor's name and mail come with it.
            HttpResponse<String> anonymous = send("POST", "/upload/filelink?fileLinkId="
                + inbox.getId(), null, multipart(Map.of("fileLinkToken",
                    inbox.getToken("Inbox-Pass"), "uploadName", "Vera Visitor", "uploadMail",
                    "vera@mail.test", "ajax", "1"), "file", "offer.txt",
                "offer".getBytes(StandardCharsets.UTF_8)));
            assertEquals(200, anonymous.statusCode(), anonymous.body());
            assertEquals("offer", Files.readString(folder.getLocalBase().resolve(
                "inbox/offer.txt")));
            // The link's creator is mailed within 10000 ms, and the mail names the visitor.
            MimeMessage told = mail.awaitMail("f5-owner@mail.test", 10_000);
            assertNotNull(told);
            assertTrue(TestMail.text(told).contains("Vera Visitor"), TestMail.text(told));
            // Without the token the anonymous upload is refused.
            assertEquals(403, send("POST", "/upload/filelink?fileLinkId=" + inbox.getId(), null,
                multipart(Map.of("ajax", "1"), "file", "x.txt", new byte[] {1})).statusCode());
        } finally {
            server.setConfig("folder.upload_form.enabled", null);
        }

        // The owner is read back from the DAO, its storage size is set to 10 and it is stored
        // again. A following 100-byte upload then exceeds that size, is refused with 409, and
        // leaves no file behind.
        Account stored = DAOProvider.getInstance(controller).getAccountDAO().findByOID(
            owner.getOID());
        stored.getOSSubscription().setStorageSize(10);
        DAOProvider.getInstance(controller).getAccountDAO().store(stored);
        HttpResponse<String> full = send("POST", "/upload", "f5-owner@mail.test",
            multipart(Map.of("folderID", folderId, "ajax", "1"), "file", "big.txt",
                new byte[100]));
        assertEquals(409, full.statusCode(), full.body());
        assertFalse(Files.exists(folder.getLocalBase().resolve("big.txt")));
    }

    /**
     * F5: a visitor uploads through an upload link made from the folder's upload form (a link
     * without creator) and the folder's owner is mailed.
     */
    @Test
    void uploadFormLinkNotice() throws Exception {
        Account owner = server.createAccount("f5-form@mail.test", PASSWORD);
        Folder folder = createFolder(owner, "F5 Form");
        server.setConfig("folder.upload_form.enabled", "true");
        try (TestMail mail = TestMail.start(server)) {
            // The owner is read back from the DAO and the calls run as it. Storing an upload form
            // of "{}" comes before prepareFileLink, which returns the new link's id. That link has
            // no creator and no password.
            String linkId = server.callAs(DAOProvider.getInstance(controller).getAccountDAO()
                .findByOID(owner.getOID()), () -> {
                FolderService folders = RemoteServiceRegistry.getService(controller,
                    FolderService.class);
                folders.storeUploadForm(folder.getInfo(), "{}");
                return folders.prepareFileLink(folder.getInfo(), "Invoices", "Jane", null, null);
            });
            // Without a token or login the upload through this link succeeds, and the folder's
            // owner is mailed the sender's name.
            HttpResponse<String> upload = send("POST", "/upload/filelink?fileLinkId=" + linkId,
                null, multipart(Map.of("uploadName", "Jane Sender", "uploadMail",
                    "jane@mail.test", "ajax", "1"), "file", "bill.txt", new byte[] {1}));
            assertEquals(200, upload.statusCode(), upload.body());
            String text = TestMail.text(mail.awaitMail("f5-form@mail.test", 10_000));
            assertTrue(text.contains("Jane Sender"), text);
        } finally {
            server.setConfig("folder.upload_form.enabled", null);
        }
    }

    /**
     * F2: a visitor downloads the file of a link, as often as the link allows, and a file below a
     * folder link; a password link refuses without its password and gives the file with its token.
     */
    @Test
    void fileLinkDownload() throws Exception {
        Account owner = server.createAccount("f2-dl-owner", PASSWORD);
        Folder folder = createFolder(owner, "F2 Downloads");
        write(folder, "price.txt", "prices");
        write(folder, "secret.txt", "secret");
        // The inbox link has no password; offer.txt is written only after the link exists, since
        // write needs the inbox directory.
        FileLink inbox = uploadLink(owner, folder, "inbox", null);
        write(folder, "inbox/offer.txt", "offer");
        FileLink file = new FileLink(folder.getFileInfo("price.txt"), true);
        file.setPublicPermission(FolderPermission.read(folder.getInfo()));
        // The price link allows one download; the secret link needs its password.
        file.setMaxDownloads(1);
        FileLink locked = new FileLink(folder.getFileInfo("secret.txt"), true);
        locked.setPublicPermission(FolderPermission.read(folder.getInfo()));
        locked.setPassword("Secret-Pass");
        DAOProvider.getInstance(controller).getFileLinkDAO().store(file);
        DAOProvider.getInstance(controller).getFileLinkDAO().store(locked);

        Browser visitor = server.browser();
        // The first download returns the content. The second is refused, and the link page then
        // mentions the download limit.
        assertEquals("prices", visitor.get(file.getDownloadURI()).body());
        // Its one download is used up.
        assertEquals(403, visitor.get(file.getDownloadURI()).statusCode());
        assertTrue(visitor.get(file.getLinkURI()).body().contains("download limit"));
        // A file below the directory is fetched by appending its path to the directory link's
        // download URI.
        assertEquals("offer", visitor.get(inbox.getDownloadURI() + "/inbox/offer.txt").body());
        // The password link refuses a request without the token and serves the file with it.
        assertEquals(403, visitor.get(locked.getDownloadURI()).statusCode());
        assertEquals("secret", visitor.get(locked.getDownloadURI() + "?fileLinkToken="
            + locked.getToken("Secret-Pass")).body());
    }

    /**
     * F9: a file no editor handles, opened at /open/, lands on its download, sent as attachment;
     * with inline=true a file is shown inline. Another user gets 403, a missing path 404.
     */
    @Test
    void openDownloads() throws Exception {
        Account owner = server.createAccount("f9-owner", PASSWORD);
        server.createAccount("f9-other", PASSWORD);
        Folder folder = createFolder(owner, "F9 Files");
        write(folder, "archive.zip", "zip");
        write(folder, "plan.pdf", "plan");
        String path = "/" + VelocityTools.base64Encode(folder.getId()) + "/";
        Browser browser = server.login("f9-owner", PASSWORD);

        // /open answers a zip with a redirect. Its Location is followed by raw path only, which
        // keeps any percent-encoding and drops the host.
        HttpResponse<String> open = browser.get("/open" + path + "archive.zip");
        assertEquals(302, open.statusCode(), open.body());
        HttpResponse<String> zip = browser.get(URI.create(
            open.headers().firstValue("Location").orElse("")).getRawPath());
        assertEquals("zip", zip.body());
        // The file name is sent in the filename* form with a UTF-8 prefix.
        assertEquals("attachment;filename*=UTF-8''archive.zip",
            zip.headers().firstValue("Content-Disposition").orElse(""));
        // With inline=true the PDF gets its content type and no Content-Disposition, so a browser
        // shows it.
        HttpResponse<String> inline = browser.get("/download" + path + "plan.pdf?inline=true");
        assertEquals("plan", inline.body());
        assertTrue(inline.headers().firstValue("Content-Type").orElse("").startsWith(
            "application/pdf"));
        assertFalse(inline.headers().firstValue("Content-Disposition").isPresent());

        // Another user may not download from the folder, and a missing file is 404.
        assertEquals(403, server.login("f9-other", PASSWORD).get("/download" + path
            + "plan.pdf").statusCode());
        assertEquals(404, browser.get("/download" + path + "none.pdf").statusCode());
    }

    /**
     * F7: after an upload its temp file (a large upload goes through the disk) is deleted in the
     * background; a recent upload temp file next to it is kept.
     */
    @Test
    void tempUploadsCleaned() throws Exception {
        Account owner = server.createAccount("f7-owner", PASSWORD);
        Folder folder = createFolder(owner, "F7 Big");
        // Web uploads keep their temp files in web_upload_temp under the folders base directory's
        // system subdirectory.
        Path tempDir = controller.getFolderRepository().getFoldersBasedir()
            .resolve(Constants.POWERFOLDER_SYSTEM_SUBDIR).resolve("web_upload_temp");
        Files.createDirectories(tempDir);
        // A recent temp file with the test's prefix is made before the upload; it must survive the
        // cleanup.
        Path recent = Files.writeString(tempDir.resolve("upload_f7_recent.tmp"), "x");
        try {
            // The 50000-byte upload is taken as large enough to go through a temp file on disk.
            HttpResponse<String> upload = send("POST", "/upload", "f7-owner",
                multipart(Map.of("folderID", folder.getId(), "ajax", "1"), "file", "big.bin",
                    new byte[50_000]));
            assertEquals(200, upload.statusCode(), upload.body());
            assertEquals(50_000, Files.size(folder.getLocalBase().resolve("big.bin")));
            // The cleanup runs in the background, so the test polls every 50 ms for up to 5000 ms
            // before requiring that no other temp file is left.
            long deadline = System.currentTimeMillis() + 5000;
            while (leftovers(tempDir) > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(0, leftovers(tempDir));
            assertTrue(Files.exists(recent));
        } finally {
            Files.deleteIfExists(recent);
        }
    }

    /** @return the upload temp files in the directory besides the test's own */
    private static long leftovers(Path dir) throws IOException {
        // The directory stream holds an open handle, so try-with-resources closes it. The count
        // skips files named upload_f7_, the test's own.
        try (var files = Files.list(dir)) {
            return files.filter(p -> !p.getFileName().toString().startsWith("upload_f7_"))
                .count();
        }
    }

    // Helpers ****************************************************************

    /** Creates a folder of the account on this server, as the account does. */
    private Folder createFolder(Account owner, String name) {
        FolderInfo info = new FolderInfo(name, IdGenerator.makeId());
        server.callAs(owner, () -> {
            RemoteServiceRegistry.getService(controller, FolderService.class).createFolder(info);
            return null;
        });
        // The folder must now exist in the local repository, so the caller can write into it.
        Folder folder = controller.getFolderRepository().getFolder(info);
        assertNotNull(folder);
        return folder;
    }

    /**
     * Creates the directory, scans it, and returns its DirectoryInfo for use as a link target or
     * share. The IOException is wrapped so the method can be called inside expressions.
     */
    private static DirectoryInfo mkdir(Folder folder, String relativeName) {
        try {
            Files.createDirectories(folder.getLocalBase().resolve(relativeName));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Without the scan, getFileInfo would not know the new directory.
        folder.scanLocalFiles();
        return (DirectoryInfo) folder.getFileInfo(relativeName);
    }

    /**
     * Writes the content and scans it in. Files.writeString does not create parent directories, so
     * these must already exist.
     */
    private static void write(Folder folder, String relativeName, String content)
        throws IOException
    {
        Files.writeString(folder.getLocalBase().resolve(relativeName), content);
        folder.scanLocalFiles();
    }

    /** A read/write link of the owner to a directory of the folder, with that password. */
    private FileLink uploadLink(Account owner, Folder folder, String directory, String password) {
        // Public read/write permission makes it an upload link, and the creator is the account
        // mailed on uploads. A null password leaves the link open.
        FileLink link = new FileLink(mkdir(folder, directory), true);
        link.setPublicPermission(FolderPermission.readWrite(folder.getInfo()));
        link.setCreator(owner.createInfo());
        link.setPassword(password);
        DAOProvider.getInstance(controller).getFileLinkDAO().store(link);
        return link;
    }

    /**
     * Builds a Basic header from the username and its test password; the admin gets the admin
     * password. The result is a two-element array of header name and header value.
     */
    private static String[] auth(String username) {
        String password = TestServer.ADMIN_USERNAME.equals(username) ? TestServer.ADMIN_PASSWORD
            : PASSWORD;
        return new String[] {"Authorization", "Basic " + Base64.getEncoder().encodeToString(
            (username + ":" + password).getBytes(StandardCharsets.UTF_8))};
    }

    /**
     * The marker that separates the parts, repeated in the Content-Type that send sets.
     */
    private static final String BOUNDARY = "----f-test-boundary";

    /** A multipart/form-data body of the fields and one file. */
    private static byte[] multipart(Map<String, String> fields, String fileField,
        String fileName, byte[] content) throws IOException
    {
        // Each field becomes its own part, then the file part follows as application/octet-stream.
        // The closing boundary ends with two dashes. With no fields the body holds only the file
        // part and the close.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\""
                + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n")
                .getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField
            + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream"
            + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    /** Sends a multipart body (or none) as the user (null: anonymous). */
    private HttpResponse<String> send(String method, String path, String username, byte[] body)
        throws Exception
    {
        // Requests go to localhost on the server's web port.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:"
            + server.port() + path));
        // The auth header is sent only for a named user; null means anonymous.
        if (username != null) {
            request.header(auth(username)[0], auth(username)[1]);
        }
        // The multipart Content-Type is set only with a body, and DELETE is sent with an empty
        // body.
        if (body != null) {
            request.header("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        }
        request.method(method, body != null ? HttpRequest.BodyPublishers.ofByteArray(body)
            : HttpRequest.BodyPublishers.noBody());
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
