/*
 * Checks the upload path of WebFileUploader against a folder created by an owner account. The
 * first upload of a name becomes version 0, and a later one becomes version 1, carrying the
 * uploader and a given modified date. Lowering the owner's storage size then makes an upload fail
 * with nothing left on disk. A disabled usage date makes even constructing an uploader fail. Each
 * step changes the stored account that the next step reads, so the order is fixed.
 */
package de.prinonor.powerfolder.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Storing an uploaded temp file as a file (version) of a folder on disk.
 */
class FileUploadJobsTest {

    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();

    /**
     * F6: an upload becomes the file, a second one its next version (by the uploader); beyond
     * the owner's quota it is denied, with a disabled subscription refused before any upload.
     */
    @Test
    void uploadAsFileVersion() throws Exception {
        Account owner = server.createAccount("f6-owner", "Upload-Secret-1");
        FolderInfo info = new FolderInfo("F6 Versions", IdGenerator.makeId());
        // The folder is created through the folder service as the owner, which makes the owner the
        // account whose subscription the later quota checks read.
        server.callAs(owner, () -> {
            RemoteServiceRegistry.getService(controller, FolderService.class).createFolder(info);
            return null;
        });
        Folder folder = controller.getFolderRepository().getFolder(info);
        FileInfo target = FileInfoFactory.lookupInstance(info, "plan.txt");

        // Without a date argument the upload still lands as the file; the assertion only checks
        // that it starts at version 0.
        new WebFileUploader(controller, info).uploadFile(target, owner.createInfo(),
            temp("first"));
        assertEquals(0, folder.getFileInfo("plan.txt").getVersion());
        // The fixed date must come back unchanged as the stored modified date, and the disk must
        // hold the second content.
        new WebFileUploader(controller, info).uploadFile(target, owner.createInfo(),
            temp("second"), new Date(1_000_000_000_000L));
        FileInfo stored = folder.getFileInfo("plan.txt");
        assertEquals(1, stored.getVersion());
        assertEquals(owner.createInfo(), stored.getModifiedByAccount());
        assertEquals(1_000_000_000_000L, stored.getModifiedDate().getTime());
        assertEquals("second", Files.readString(folder.getLocalBase().resolve("plan.txt")));

        // The account is read fresh from the DAO, changed and stored back, so the uploader sees
        // the new storage size of 5 rather than the owner object held in memory.
        Account limited = DAOProvider.getInstance(controller).getAccountDAO().findByOID(
            owner.getOID());
        limited.getOSSubscription().setStorageSize(5);
        DAOProvider.getInstance(controller).getAccountDAO().store(limited);
        // This uploader is built before the subscription is disabled, so the denial happens inside
        // uploadFile, and more.txt must not exist afterwards.
        WebFileUploader uploader = new WebFileUploader(controller, info);
        assertThrows(AccountException.AccountDeniedException.class, () -> uploader.uploadFile(
            FileInfoFactory.lookupInstance(info, "more.txt"), null, temp("too much")));
        assertFalse(Files.exists(folder.getLocalBase().resolve("more.txt")));

        limited.getOSSubscription().setDisabledUsageDate(new Date());
        DAOProvider.getInstance(controller).getAccountDAO().store(limited);
        // With a disabled usage date the constructor itself throws, so no upload starts and the
        // earlier file stays.
        assertThrows(AccountException.AccountLimitException.class,
            () -> new WebFileUploader(controller, info));
        assertNotNull(folder.getFileInfo("plan.txt"));
    }

    /**
     * Creates a temporary file with the given text to act as the uploaded temp file; the helper
     * never deletes it.
     */
    private static Path temp(String content) throws Exception {
        Path file = Files.createTempFile("upload", ".temp");
        Files.writeString(file, content);
        return file;
    }
}
