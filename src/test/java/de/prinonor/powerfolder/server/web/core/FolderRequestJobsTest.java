/*
 * Tests how folders and files are found from thumbnail URLs and link ids, and which folders an
 * account may open, against the shared TestServer. Folders are created through FolderService while
 * the owner is bound with WebAuth, as if the account itself made the request. HTTP requests
 * authenticate with the Basic header that basic() builds. The second test also writes a FolderInfo
 * and an OWNER permission straight through the DAOs, and it switches a config key that it restores
 * in finally.
 */
package de.prinonor.powerfolder.server.web.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.awt.image.BufferedImage;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Folders, files and links of a request, and the folders an account may open.
 */
class FolderRequestJobsTest {

    /**
     * Every account the tests create gets this password, so basic() can build the header from the
     * username alone.
     */
    private static final String PASSWORD = "Folder-Secret-1";

    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();

    /**
     * Builds the Authorization value as "Basic " plus the base64 of "username:password" in UTF-8,
     * for example of "w4-owner:Folder-Secret-1".
     */
    private static String basic(String username) {
        return "Basic " + Base64.getEncoder().encodeToString(
            (username + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
    }

    /** Creates a folder of the account on this server, as the account does. */
    private Folder createFolder(Account owner, String name) {
        FolderInfo folderInfo = new FolderInfo(name, IdGenerator.makeId());
        // The service creates the folder for the account bound here; clearing it in finally leaves
        // no account bound after the call, even when creation throws.
        WebAuth.setAccount(owner);
        try {
            RemoteServiceRegistry.getService(controller, FolderService.class)
                .createFolder(folderInfo);
        } finally {
            WebAuth.clearAccount();
        }
        // Looking the folder up by id in the repository checks that it is mounted on this server,
        // not only recorded.
        Folder folder = controller.getFolderRepository().getFolder(folderInfo.getId());
        assertNotNull(folder);
        return folder;
    }

    /**
     * W4: the folder and file of a thumbnail request come from the URL path (base64 folder id,
     * file name), a file link from the link id; the folder's permission decides.
     */
    @Test
    void folderFileAndLinkFromUrl() throws Exception {
        Account owner = server.createAccount("w4-owner", PASSWORD);
        server.createAccount("w4-other", PASSWORD);
        Folder folder = createFolder(owner, "w4-folder");
        // A blank 40x30 PNG is enough to make a thumbnail; the scan after it makes the file known
        // to the folder, so the request and getFileInfo can find it.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png",
            folder.getLocalBase().resolve("pic.png").toFile());
        folder.scanLocalFiles();
        String path = "/thumb/" + VelocityTools.base64Encode(folder.getId()) + "/pic.png";

        HttpResponse<byte[]> thumb = server.browser().getBytes(path,
            "Authorization", basic("w4-owner"));
        assertEquals(200, thumb.statusCode());
        assertEquals("image/png", thumb.headers().firstValue("Content-Type").orElse(""));
        // w4-other exists but holds no permission on the folder, so the answer is 403 rather than
        // 404.
        assertEquals(403, server.browser().get(path, "Authorization", basic("w4-other"))
            .statusCode());
        // A random id that matches no folder is also expected to give 403, not 404.
        assertEquals(403, server.browser().get("/thumb/"
            + VelocityTools.base64Encode(IdGenerator.makeId()) + "/pic.png",
            "Authorization", basic("w4-owner")).statusCode());

        FileInfo file = folder.getFileInfo("pic.png");
        FileLink link = new FileLink(file, true);
        // The link is stored through the DAO so that /getlink/<id> can resolve it to the file; the
        // page then shows the file name as its heading.
        DAOProvider.getInstance(controller).getFileLinkDAO().store(link);
        HttpResponse<String> page = server.browser().get("/getlink/" + link.getId(),
            "Authorization", basic("w4-owner"));
        assertEquals(200, page.statusCode(), page.body());
        assertTrue(page.body().contains("<h1>pic.png</h1>"), page.body());
    }

    /**
     * W12: a user may open their own folders (with mountedOnly only those on this server); a
     * server admin also every folder while SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS is
     * on, else the own ones and the server folder.
     */
    @Test
    void foldersAnAccountMayOpen() {
        Account owner = server.createAccount("w12-owner", PASSWORD);
        Folder mounted = createFolder(owner, "w12-mounted");
        // This FolderInfo is only stored and never created through the service, so it is not
        // mounted here; the owner reaches it solely through the permission granted below.
        FolderInfo elsewhere = new FolderInfo("w12-elsewhere", IdGenerator.makeId());
        DAOProvider.getInstance(controller).getFolderInfoDAO().store(elsewhere);
        // The account is reloaded before the grant, so the permission is added to the stored state
        // rather than to the object returned at creation.
        owner = DAOProvider.getInstance(controller).getAccountDAO().findByOID(owner.getOID());
        owner.grant(FolderPermission.get(elsewhere, AccessMode.OWNER));
        DAOProvider.getInstance(controller).getAccountDAO().store(owner);

        // The arguments are the account, mountedOnly and a number. With 0 both folders come back,
        // and with 1 exactly one does, so that number caps the size of the result.
        Collection<FolderInfo> all = BaseWebServlet.getFolders(controller, owner, false, 0);
        assertTrue(all.contains(mounted.getInfo()), "" + all);
        assertTrue(all.contains(elsewhere), "" + all);
        Collection<FolderInfo> here = BaseWebServlet.getFolders(controller, owner, true, 0);
        assertTrue(here.contains(mounted.getInfo()), "" + here);
        assertFalse(here.contains(elsewhere), "" + here);
        assertEquals(1, BaseWebServlet.getFolders(controller, owner, false, 1).size());

        // By default the admin also sees the owner's folder, because server admin folder access is
        // on unless it is configured off.
        Account admin = DAOProvider.getInstance(controller).getAccountDAO()
            .findByUsername(TestServer.ADMIN_USERNAME);
        FolderInfo serverFolder = ServerContext.getInstance(controller).getServerFolder()
            .getInfo();
        assertTrue(BaseWebServlet.getFolders(controller, admin, false, 0)
            .contains(mounted.getInfo()));
        try {
            // With access off, the admin's list loses the owner's folder but keeps the server
            // folder; setting null in finally restores the default for later tests.
            server.setConfig("security.permissions.server_admin_folder_access", "false");
            Collection<FolderInfo> adminOwn = BaseWebServlet.getFolders(controller, admin,
                false, 0);
            assertFalse(adminOwn.contains(mounted.getInfo()), "" + adminOwn);
            assertTrue(adminOwn.contains(serverFolder), "" + adminOwn);
        } finally {
            server.setConfig("security.permissions.server_admin_folder_access", null);
        }
    }
}
