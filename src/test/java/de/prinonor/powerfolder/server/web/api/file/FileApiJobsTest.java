/*
 * Checks the files API's rename action end to end against a real folder on disk. The owner creates
 * a folder through the folder service and writes two files into its local base, then logs in
 * through a browser session and calls the API with the base64 of the folder ID in the path. The
 * test first checks the refused cases and then the success case, always against the files on disk.
 * It then checks that another account is refused and that malformed name parameters leave the file
 * alone, so the order of the steps matters: later requests address the renamed file new.txt.
 */
package de.prinonor.powerfolder.server.web.api.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The files API (/api/files/&lt;folder&gt;/&lt;path&gt;, parameter "action").
 */
class FileApiJobsTest {

    private static final String PASSWORD = "File-Secret-1";

    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();

    /** G7: the owner renames a file of the folder on disk; a taken name is refused. */
    @Test
    void renameFile() throws Exception {
        Account owner = server.createAccount("g7-owner", PASSWORD);
        FolderInfo info = new FolderInfo("g7-folder", IdGenerator.makeId());
        // The folder is created inside callAs so that the service call runs as the owner account,
        // which is the account later allowed to rename while g7-other is not.
        server.callAs(owner, () -> {
            RemoteServiceRegistry.getService(controller, FolderService.class).createFolder(info);
            return null;
        });
        Folder folder = controller.getFolderRepository().getFolder(info.getId());
        Path base = folder.getLocalBase();
        Files.writeString(base.resolve("old.txt"), "text");
        Files.writeString(base.resolve("taken.txt"), "other");
        // The files were written straight to disk, so the folder scans them here before the API is
        // asked to rename one.
        folder.scanLocalFiles();
        Browser browser = server.browser();
        // A successful login answers with a redirect (302); the browser keeps the session for the
        // requests below.
        assertEquals(302, browser.post("/login",
            Map.of("Username", "g7-owner", "Password", PASSWORD)).statusCode());
        // The API path is the base64 of the folder ID followed by the file's path inside the
        // folder.
        String path = "/api/files/" + VelocityTools.base64Encode(info.getId()) + "/old.txt";

        // Renaming onto an existing name must answer 409 and leave both old.txt and taken.txt in
        // place, which the next rename relies on.
        HttpResponse<String> taken = browser.get(path + "?action=rename&oldName=old.txt"
            + "&newName=taken.txt");
        assertEquals(409, taken.statusCode(), taken.body());
        HttpResponse<String> renamed = browser.get(path + "?action=rename&oldName=old.txt"
            + "&newName=new.txt");
        assertEquals(200, renamed.statusCode(), renamed.body());
        // The rename moves the file on disk: the old name is gone and the new name holds the
        // original content.
        assertFalse(Files.exists(base.resolve("old.txt")));
        assertEquals("text", Files.readString(base.resolve("new.txt")));

        // A second account with the same password but no share in the folder is refused with 403.
        server.createAccount("g7-other", PASSWORD);
        Browser other = server.browser();
        other.post("/login", Map.of("Username", "g7-other", "Password", PASSWORD));
        assertEquals(403, other.get("/api/files/" + VelocityTools.base64Encode(info.getId())
            + "/new.txt?action=rename&oldName=new.txt&newName=x.txt").statusCode());
        // The refused rename must not touch the file.
        assertTrue(Files.exists(base.resolve("new.txt")));

        // Names only, no paths; both are needed.
        String newPath = "/api/files/" + VelocityTools.base64Encode(info.getId()) + "/new.txt";
        // Without oldName the request is refused with 406, as is a new name that decodes to a path
        // with a separator (..%2F is "../").
        assertEquals(406, browser.get(newPath + "?action=rename&newName=x.txt").statusCode());
        assertEquals(406, browser.get(newPath + "?action=rename&oldName=new.txt"
            + "&newName=..%2Fx.txt").statusCode());
        // A missing newName is a different case and answers 400; after all three refusals new.txt
        // must still exist.
        assertEquals(400, browser.get(newPath + "?action=rename&oldName=new.txt")
            .statusCode());
        assertTrue(Files.exists(base.resolve("new.txt")));
    }
}
