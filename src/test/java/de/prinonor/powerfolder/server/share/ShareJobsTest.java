/*
 * Runs the program's SMB share server on a free port for the whole class and drives it with the
 * external smbclient program, checking both the output text and the files on disk. startSmb picks
 * the port, sets the configuration, starts the server, writes a client configuration file and
 * creates two accounts. The tests then create folders for those accounts and issue smbclient
 * commands as them. Each test gets its own temporary local directory as smbclient's working
 * directory for put and get. stopSmb clears both settings and calls start again.
 */
package de.prinonor.powerfolder.server.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SMB share jobs (N1-N3): the program's SMB server (started with smb.enabled on a free port)
 * used by smbclient as a user would, over SMB1 with clear-text passwords.
 */
class ShareJobsTest {

    private static final String PASSWORD = "Share-Secret-1";

    private static final TestServer server = TestServer.get();
    private static final Controller controller = server.controller();
    private static Account owner;
    private static Account other;
    private static int port;
    /** smbclient's settings: SMB1 with clear-text passwords (its command line can't set them). */
    private static Path clientConfig;

    /**
     * A new directory for each test; smb runs smbclient in it, so relative names in put and get
     * refer to files here.
     */
    @TempDir
    Path local;

    @BeforeAll
    static void startSmb() throws Exception {
        // Binding to port 0 lets the system choose a free port, and the socket is closed at once
        // so the SMB server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server.setConfig("smb.port", String.valueOf(port));
        server.setConfig("smb.enabled", "true");
        ShareServer.getInstance(controller).start();
        // Written beside the server data and passed with -s on every smbclient call.
        clientConfig = Files.writeString(server.dataDir().resolve("smbclient.conf"),
            "[global]\nclient min protocol = NT1\nclient max protocol = NT1\n"
            + "client use spnego = no\nclient ntlmv2 auth = no\nclient lanman auth = yes\n"
            + "client plaintext auth = yes\n");
        owner = server.createAccount("n-owner", PASSWORD);
        other = server.createAccount("n-other", PASSWORD);
    }

    @AfterAll
    static void stopSmb() throws Exception {
        server.setConfig("smb.enabled", null);
        server.setConfig("smb.port", null);
        // This is the same call that applied the settings in startSmb, now made with both settings
        // removed.
        ShareServer.getInstance(controller).start();
    }

    /**
     * N1: each of two accounts logs in and sees its own folders only, with their files (hidden
     * names left out).
     */
    @Test
    void browseShares() throws Exception {
        Folder mine = folder(owner, "N1 Mine");
        Files.writeString(mine.getLocalBase().resolve("a.txt"), "hello");
        Files.writeString(mine.getLocalBase().resolve("Thumbs.db"), "x");
        folder(other, "N1 Theirs");

        String root = smb(owner, PASSWORD, "ls");
        // Each account's root listing contains its own folder and not the other account's.
        assertTrue(root.contains("N1 Mine") && !root.contains("N1 Theirs"), root);
        String theirs = smb(other, PASSWORD, "ls");
        assertTrue(theirs.contains("N1 Theirs") && !theirs.contains("N1 Mine"), theirs);
        String files = smb(owner, PASSWORD, "ls \"N1 Mine\\*\"");
        // Thumbs.db is on disk but must be left out of the listing; the doubled backslash in Java
        // is a single SMB path separator.
        assertTrue(files.contains("a.txt") && !files.contains("Thumbs.db"), files);
    }

    /** N1: a folder whose name holds a '+' is found as its share. */
    @Test
    void shareNameWithPlus() throws Exception {
        Folder folder = folder(owner, "N1 C++");
        Files.writeString(folder.getLocalBase().resolve("a.txt"), "hello");
        String files = smb(owner, PASSWORD, "ls \"N1 C++\\*\"");
        assertTrue(files.contains("a.txt"), files);
    }

    /** N1 rule: a wrong password is refused. */
    @Test
    void wrongPasswordIsRefused() throws Exception {
        assertTrue(smb(owner, "wrong", "ls").contains("NT_STATUS_LOGON_FAILURE"));
    }

    /**
     * N2: a file is written (and so indexed as changed by the writer), overwritten with shorter
     * content and read back; a reader may read but not write it.
     */
    @Test
    void readAndWriteFiles() throws Exception {
        Folder folder = folder(other, "N2 Docs");
        Files.writeString(local.resolve("long.txt"), "written over SMB");
        Files.writeString(local.resolve("short.txt"), "written");
        // Writing through the share records the SMB user as the modifier in the folder index.
        smb(other, PASSWORD, "cd \"N2 Docs\"; put long.txt new.txt");
        assertEquals("written over SMB", Files.readString(folder.getLocalBase()
            .resolve("new.txt")));
        assertEquals("n-other", folder.getFileInfo("new.txt").getModifiedByAccount()
            .getUsername());
        // Overwriting with the shorter text checks that the file is truncated: without truncation
        // the old tail would remain, and the file would read "written over SMB" again.
        smb(other, PASSWORD, "cd \"N2 Docs\"; put short.txt new.txt");
        assertEquals("written", Files.readString(folder.getLocalBase().resolve("new.txt")));

        // The owner is granted only read access on the other account's folder, and the stored copy
        // is changed so the share server sees the grant.
        Account reader = reload(owner);
        reader.grant(FolderPermission.read(folder.getInfo()));
        DAOProvider.getInstance(controller).getAccountDAO().store(reader);
        // The get runs first and succeeds, then the put is denied; back.txt and the unchanged file
        // prove both halves.
        assertTrue(smb(owner, PASSWORD,
            "cd \"N2 Docs\"; get new.txt back.txt; put long.txt new.txt")
            .contains("NT_STATUS_ACCESS_DENIED"));
        assertEquals("written", Files.readString(local.resolve("back.txt")));
        assertEquals("written", Files.readString(folder.getLocalBase().resolve("new.txt")));
    }

    /**
     * N2 rule: a file that passes the quota is refused while it is written (each chunk would
     * fit, the file does not), and nothing of it stays on disk.
     */
    @Test
    void writeOverQuotaIsRefused() throws Exception {
        Account limited = server.createAccount("n-limited", PASSWORD);
        // A storage size of 200,000 against a one-million-byte file: each written chunk fits on
        // its own, so only the running total can trigger the refusal.
        limited.getOSSubscription().setStorageSize(200_000L);
        DAOProvider.getInstance(controller).getAccountDAO().store(limited);
        Folder folder = folder(limited, "N2 Full");
        Files.write(local.resolve("big.bin"), new byte[1_000_000]);
        assertTrue(smb(limited, PASSWORD, "cd \"N2 Full\"; put big.bin")
            .contains("NT_STATUS_DISK_FULL"));
        // The partly written file must be removed rather than left truncated.
        assertFalse(Files.exists(folder.getLocalBase().resolve("big.bin")));
    }

    /** N3: a directory is made and removed, a file renamed and deleted. */
    @Test
    void directoriesDeletesRenames() throws Exception {
        Folder folder = folder(owner, "N3 Docs");
        Files.writeString(local.resolve("a.txt"), "a");
        // The directory must exist before the put into it; the commands separated by ; run in
        // order within one session.
        smb(owner, PASSWORD, "cd \"N3 Docs\"; mkdir sub; put a.txt sub\\a.txt");
        assertTrue(Files.isRegularFile(folder.getLocalBase().resolve("sub/a.txt")));
        smb(owner, PASSWORD, "cd \"N3 Docs\\sub\"; rename a.txt b.txt");
        assertTrue(Files.isRegularFile(folder.getLocalBase().resolve("sub/b.txt")));
        assertFalse(Files.exists(folder.getLocalBase().resolve("sub/a.txt")));
        // No move to another folder.
        folder(owner, "N3 Other");
        // Renaming from one folder's share into another is refused, even for the owner of both.
        assertTrue(smb(owner, PASSWORD, "rename \"N3 Docs\\sub\\b.txt\" \"N3 Other\\b.txt\"")
            .contains("NT_STATUS_ACCESS_DENIED"));
        // The file is deleted first because rmdir needs an empty directory.
        smb(owner, PASSWORD, "cd \"N3 Docs\"; del sub\\b.txt; rmdir sub");
        assertFalse(Files.exists(folder.getLocalBase().resolve("sub")));
    }

    // Helpers ****************************************************************

    /** @return what smbclient says running the commands as the account on the share */
    private String smb(Account account, String password, String commands) throws Exception {
        // Runs smbclient with the client configuration, share name, port, user, password and
        // command list; stderr is merged so that NT_STATUS errors appear in the returned text.
        Process smbclient = new ProcessBuilder("smbclient", "-s", clientConfig.toString(),
            "//localhost/" + ShareServer.SHARE_NAME, "-p", String.valueOf(port),
            "-U", account.getUsername() + "%" + password, "-c", commands)
            .directory(local.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor so a full pipe cannot block the process; the exit code
        // is not checked, and callers inspect the text instead.
        String out = new String(smbclient.getInputStream().readAllBytes(),
            StandardCharsets.UTF_8);
        smbclient.waitFor();
        return out;
    }

    /** @return a new folder of the account */
    private static Folder folder(Account account, String name) {
        // A fresh random id gives every call a new folder, even when names repeat across tests.
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), name);
        FolderService folders = RemoteServiceRegistry.getService(controller, FolderService.class);
        // The folder is created as the freshly loaded account, so that account is the folder's
        // creator.
        server.callAs(reload(account), () -> {
            folders.createFolder(info);
            return null;
        });
        return controller.getFolderRepository().getFolder(info);
    }

    private static Account reload(Account account) {
        return DAOProvider.getInstance(controller).getAccountDAO().findByOID(account.getOID());
    }
}
