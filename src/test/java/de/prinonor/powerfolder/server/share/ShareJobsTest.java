package de.prinonor.powerfolder.server.share;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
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

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.filesys.server.auth.ClientInfo;
import org.filesys.server.auth.ISMBAuthenticator;
import org.filesys.server.core.SharedDevice;
import org.filesys.server.filesys.AccessDeniedException;
import org.filesys.server.filesys.AccessMode;
import org.filesys.server.filesys.CreateDisposition;
import org.filesys.server.filesys.DiskFullException;
import org.filesys.server.filesys.DiskInterface;
import org.filesys.server.filesys.FileInfo;
import org.filesys.server.filesys.FileOpenParams;
import org.filesys.server.filesys.FileStatus;
import org.filesys.server.filesys.FilesystemsConfigSection;
import org.filesys.server.filesys.NetworkFile;
import org.filesys.server.filesys.SearchContext;
import org.filesys.server.filesys.TreeConnection;
import org.filesys.smb.ImpersonationLevel;
import org.filesys.smb.SharingMode;
import org.filesys.smb.server.PacketHandler;
import org.filesys.smb.server.Protocol;
import org.filesys.smb.server.SMBServer;
import org.filesys.smb.server.SMBSrvPacket;
import org.filesys.smb.server.SMBSrvSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SMB share jobs (N1-N3): the program's SMB server (started with smb.enabled on a free port)
 * is driven in-process as it serves a client: a session logged in through its authenticator, a
 * tree connection to the one share and the calls of its disk interface.
 */
class ShareJobsTest {

    private static final String PASSWORD = "Share-Secret-1";

    private static final TestServer server = TestServer.get();
    private static final Controller controller = server.controller();
    private static Account owner;
    private static Account reader;
    private static int sessionIds = 1;

    @BeforeAll
    static void startSmb() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            server.setConfig("smb.port", String.valueOf(socket.getLocalPort()));
        }
        server.setConfig("smb.enabled", "true");
        ShareServer.getInstance(controller).start();
        owner = server.createAccount("n-owner", PASSWORD);
        reader = server.createAccount("n-reader", PASSWORD);
    }

    @AfterAll
    static void stopSmb() throws Exception {
        server.setConfig("smb.enabled", null);
        server.setConfig("smb.port", null);
        ShareServer.getInstance(controller).start();
    }

    /**
     * N1: the share lists one directory per folder the account can read; listings and file
     * information come from the folder on disk, hidden names left out; others see nothing.
     */
    @Test
    void browseShares() throws Exception {
        Folder folder = folder("N1 Docs");
        Files.writeString(folder.getLocalBase().resolve("a.txt"), "hello");
        Files.writeString(folder.getLocalBase().resolve("Thumbs.db"), "x");
        grant(reader, FolderPermission.read(folder.getInfo()));

        // The server listens for SMB clients on the configured port.
        try (Socket client = new Socket("127.0.0.1", Integer.parseInt(controller.getConfig()
            .getProperty("smb.port"))))
        {
            assertTrue(client.isConnected());
        }
        Smb smb = new Smb(reader);
        assertTrue(smb.list("\\*").contains("N1 Docs"));
        assertEquals(List.of(".", "..", "a.txt"), smb.list("\\N1 Docs\\*"));
        assertEquals(FileStatus.FileExists, smb.disk.fileExists(smb.session, smb.tree,
            "\\N1 Docs\\a.txt"));
        assertEquals(FileStatus.DirectoryExists, smb.disk.fileExists(smb.session, smb.tree,
            "\\n1 docs"));
        assertEquals(5, smb.disk.getFileInformation(smb.session, smb.tree, "\\N1 Docs\\a.txt")
            .getSize());

        Smb stranger = new Smb(server.createAccount("n1-stranger", PASSWORD));
        assertFalse(stranger.list("\\*").contains("N1 Docs"));
        assertEquals(FileStatus.NotExist, stranger.disk.fileExists(stranger.session,
            stranger.tree, "\\N1 Docs\\a.txt"));
    }

    /**
     * N2: a created file is written, closed (and so indexed as changed by the writer),
     * overwritten and read back; a reader may not open it for writing; a write beyond the
     * owner's quota is refused.
     */
    @Test
    void readAndWriteFiles() throws Exception {
        Folder folder = folder("N2 Docs");
        grant(reader, FolderPermission.read(folder.getInfo()));
        Smb smb = new Smb(owner);
        byte[] content = "written over SMB".getBytes(StandardCharsets.UTF_8);
        NetworkFile file = smb.disk.createFile(smb.session, smb.tree,
            params("\\N2 Docs\\new.txt", CreateDisposition.CREATE, AccessMode.NTReadWrite));
        assertEquals(content.length, smb.disk.writeFile(smb.session, smb.tree, file, content, 0,
            content.length, 0));
        smb.disk.closeFile(smb.session, smb.tree, file);
        assertEquals("written over SMB", Files.readString(folder.getLocalBase()
            .resolve("new.txt")));
        assertEquals("n-owner", folder.getFileInfo("new.txt").getModifiedByAccount()
            .getUsername());

        // Overwriting with shorter content leaves no old tail.
        NetworkFile again = smb.disk.openFile(smb.session, smb.tree,
            params("\\N2 Docs\\new.txt", CreateDisposition.OVERWRITE_IF, AccessMode.NTReadWrite));
        smb.disk.writeFile(smb.session, smb.tree, again, content, 0, 7, 0);
        smb.disk.closeFile(smb.session, smb.tree, again);
        assertEquals("written", Files.readString(folder.getLocalBase().resolve("new.txt")));
        content = "written".getBytes(StandardCharsets.UTF_8);

        Smb readOnly = new Smb(reader);
        NetworkFile read = readOnly.disk.openFile(readOnly.session, readOnly.tree,
            params("\\N2 Docs\\new.txt", CreateDisposition.OPEN, AccessMode.NTRead));
        byte[] buf = new byte[64];
        int n = readOnly.disk.readFile(readOnly.session, readOnly.tree, read, buf, 0, 64, 0);
        readOnly.disk.closeFile(readOnly.session, readOnly.tree, read);
        assertArrayEquals(content, java.util.Arrays.copyOf(buf, n));
        assertThrows(AccessDeniedException.class, () -> readOnly.disk.openFile(
            readOnly.session, readOnly.tree,
            params("\\N2 Docs\\new.txt", CreateDisposition.OPEN, AccessMode.NTReadWrite)));

        Account limited = reload(owner);
        limited.getOSSubscription().setStorageSize(20L);
        DAOProvider.getInstance(controller).getAccountDAO().store(limited);
        try {
            NetworkFile more = smb.disk.openFile(smb.session, smb.tree,
                params("\\N2 Docs\\new.txt", CreateDisposition.OPEN, AccessMode.NTReadWrite));
            assertThrows(DiskFullException.class, () -> smb.disk.writeFile(smb.session,
                smb.tree, more, new byte[100], 0, 100, 0));
            smb.disk.closeFile(smb.session, smb.tree, more);
        } finally {
            limited = reload(owner);
            limited.getOSSubscription().setStorageSizeUnlimited();
            DAOProvider.getInstance(controller).getAccountDAO().store(limited);
        }
    }

    /**
     * N3: a directory is made, a file in it renamed and deleted, then the directory deleted;
     * moves to another share and paths out of the folder are refused.
     */
    @Test
    void directoriesDeletesRenames() throws Exception {
        Folder folder = folder("N3 Docs");
        folder("N3 Other");
        Smb smb = new Smb(owner);
        smb.disk.createDirectory(smb.session, smb.tree,
            params("\\N3 Docs\\sub", CreateDisposition.CREATE, AccessMode.NTReadWrite));
        assertTrue(Files.isDirectory(folder.getLocalBase().resolve("sub")));
        NetworkFile file = smb.disk.createFile(smb.session, smb.tree,
            params("\\N3 Docs\\sub\\a.txt", CreateDisposition.CREATE, AccessMode.NTReadWrite));
        smb.disk.closeFile(smb.session, smb.tree, file);

        smb.disk.renameFile(smb.session, smb.tree, "\\N3 Docs\\sub\\a.txt",
            "\\N3 Docs\\sub\\b.txt", null);
        assertEquals(List.of(".", "..", "b.txt"), smb.list("\\N3 Docs\\sub\\*"));
        assertTrue(folder.getFileInfo("sub/a.txt").isDeleted());
        assertFalse(folder.getFileInfo("sub/b.txt").isDeleted());
        assertThrows(AccessDeniedException.class, () -> smb.disk.renameFile(smb.session,
            smb.tree, "\\N3 Docs\\sub\\b.txt", "\\N3 Other\\b.txt", null));
        assertThrows(AccessDeniedException.class, () -> smb.disk.createDirectory(smb.session,
            smb.tree, params("\\N3 Docs\\..\\escape", CreateDisposition.CREATE,
                AccessMode.NTReadWrite)));

        smb.disk.deleteFile(smb.session, smb.tree, "\\N3 Docs\\sub\\b.txt");
        assertFalse(Files.exists(folder.getLocalBase().resolve("sub/b.txt")));
        smb.disk.deleteDirectory(smb.session, smb.tree, "\\N3 Docs\\sub");
        assertFalse(Files.exists(folder.getLocalBase().resolve("sub")));
        assertTrue(folder.getFileInfo("sub").isDeleted());
    }

    /** N1 rule: a wrong password or unknown user gets no session account, so no share. */
    @Test
    void wrongPasswordIsRefused() throws Exception {
        SMBServer smbServer = ShareServer.getInstance(controller).getSMBServer();
        SmbAuthenticator auth = (SmbAuthenticator) smbServer.getSMBConfiguration()
            .getAuthenticator();
        SMBSrvSession session = session(smbServer);
        assertEquals(ISMBAuthenticator.AuthStatus.BAD_PASSWORD, auth.authenticateUser(
            ClientInfo.createInfo("n-owner", "wrong".getBytes(StandardCharsets.UTF_8)),
            session, ISMBAuthenticator.PasswordAlgorithm.NTLM1));
        assertEquals(ISMBAuthenticator.AuthStatus.BAD_USER, auth.authenticateUser(
            ClientInfo.createInfo("n-nobody", "x".getBytes(StandardCharsets.UTF_8)),
            session, ISMBAuthenticator.PasswordAlgorithm.NTLM1));
        assertNull(auth.accountFor(session));
    }

    // Helpers ****************************************************************

    /** A client of the running SMB server: a logged-in session on the share. */
    private static final class Smb {
        final SMBSrvSession session;
        final TreeConnection tree;
        final DiskInterface disk;

        Smb(Account account) throws Exception {
            SMBServer smbServer = ShareServer.getInstance(controller).getSMBServer();
            assertNotNull(smbServer, "SMB server runs");
            session = session(smbServer);
            ISMBAuthenticator auth = smbServer.getSMBConfiguration().getAuthenticator();
            assertEquals(ISMBAuthenticator.AuthStatus.AUTHENTICATED, auth.authenticateUser(
                ClientInfo.createInfo(account.getUsername(),
                    PASSWORD.getBytes(StandardCharsets.UTF_8)),
                session, ISMBAuthenticator.PasswordAlgorithm.NTLM1));
            SharedDevice share = ((FilesystemsConfigSection) smbServer.getConfiguration()
                .getConfigSection(FilesystemsConfigSection.SectionName)).getShares()
                .findShare(ShareServer.SHARE_NAME);
            assertEquals(ISMBAuthenticator.ShareStatus.WRITEABLE,
                auth.authenticateShareConnect(session.getClientInformation(), share, null,
                    session));
            tree = new TreeConnection(share);
            disk = (DiskInterface) share.getInterface();
        }

        List<String> list(String searchPath) throws Exception {
            SearchContext search = disk.startSearch(session, tree, searchPath, 0,
                EnumSet.noneOf(org.filesys.server.filesys.SearchFlags.class));
            List<String> names = new ArrayList<>();
            FileInfo info = new FileInfo();
            while (search.nextFileInfo(info)) {
                names.add(info.getFileName());
            }
            return names;
        }
    }

    private static SMBSrvSession session(SMBServer smbServer) throws IOException {
        PacketHandler handler = new PacketHandler(Protocol.TCPIP, "TCP-SMB", "T",
            smbServer.getPacketPool())
        {
            public int availableBytes() {
                return 0;
            }

            public SMBSrvPacket readPacket() {
                return null;
            }

            public void writePacket(SMBSrvPacket pkt, int len, boolean immediate) {
            }

            public void flushPacket() {
            }

            public boolean isClosed() {
                return false;
            }
        };
        return SMBSrvSession.createSession(handler, smbServer, sessionIds++);
    }

    private static FileOpenParams params(String path, CreateDisposition disposition,
        int access)
    {
        return new FileOpenParams(path, disposition, access, 0, SharingMode.READ_WRITE, 0,
            ImpersonationLevel.IMPERSONATION, 1L);
    }

    /** @return a new folder of the owner */
    private static Folder folder(String name) {
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), name);
        FolderService folders = RemoteServiceRegistry.getService(controller, FolderService.class);
        server.callAs(reload(owner), () -> {
            folders.createFolder(info);
            return null;
        });
        return controller.getFolderRepository().getFolder(info);
    }

    private static void grant(Account account, FolderPermission permission) {
        Account stored = reload(account);
        stored.grant(permission);
        DAOProvider.getInstance(controller).getAccountDAO().store(stored);
    }

    private static Account reload(Account account) {
        return DAOProvider.getInstance(controller).getAccountDAO().findByOID(account.getOID());
    }
}
