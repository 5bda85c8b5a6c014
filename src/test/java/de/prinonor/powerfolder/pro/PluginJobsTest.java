/*
 * Drives two plug-in jobs end to end against the test server. The first is the mail sent to an
 * author when a received file overwrites the local one; the second is the set of Tabbles files
 * written for each folder. Each test switches its plug-in on the way the running program does,
 * either through the admin preferences endpoint or through the enabled-plugins config followed by
 * a plugin manager start. Each test switches the plug-in off again in a finally block, so later
 * tests see the default state. The helpers log in as admin and create folders through
 * FolderService, acting as a given account.
 */
package de.prinonor.powerfolder.pro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.plugin.Plugin;
import de.prinonor.powerfolder.plugin.PluginManager;
import de.prinonor.powerfolder.pro.tabbles.TabblesPlugin;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.Browser;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The plug-in jobs (X1, X2), switched on as the program does: from the admin preferences or
 * from the enabled plugins of the config at the start.
 */
class PluginJobsTest {

    private static final String PASSWORD = "Plugin-Secret-1";

    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();

    /**
     * X1: with the conflict notifier on, a received version that conflicts with the local one
     * archives the local version and its author gets a mail with a download link to it.
     */
    @Test
    void mailAuthorOfOverwrittenFile() throws Exception {
        Account author = server.createAccount("x1-author", PASSWORD);
        author.addEmail("x1-author@mail.test");
        // The address is stored so that it is also present on the account held by the DAO, not
        // only on this object.
        DAOProvider.getInstance(controller).getAccountDAO().store(author);
        Account other = server.createAccount("x1-other", PASSWORD);
        Folder folder = folder(author, "X1 Docs");
        Files.writeString(folder.getLocalBase().resolve("plan.txt"), "mine");
        // Scanning the written file registers it and gives the version that the received file will
        // collide with.
        FileInfo mine = folder.scanChangedFile(author.createInfo(),
            FileInfoFactory.lookupInstance(folder.getInfo(), "plan.txt"));

        try (TestMail mail = TestMail.start(server)) {
            mail.set("plugin.pro.conflict_notifier.type", "pf");
            Browser admin = admin();
            // Enables the notifier the way an admin would; status 200 shows the preference was
            // accepted.
            assertEquals(200, admin.post("/admin/preferences", "application/json",
                "{\"plugin.pro.conflict_notifier.enabled\": true}").statusCode());
            try {
                Path theirs = Files.writeString(Files.createTempFile("x1", ".txt"), "theirs");
                // The received copy carries the same version number as the local file but the
                // other account's info, which makes it conflict. Its size 6 matches the six bytes
                // of "theirs".
                FileInfo received = FileInfoFactory.unmarshallExistingFile(folder.getInfo(),
                    "plan.txt", IdGenerator.makeId(), 6, controller.getMySelf().getInfo(),
                    other.createInfo(), new Date(), mine.getVersion(), null, false, null);
                // Applying the download is the step that should archive the local version and lead
                // to the mail.
                assertTrue(folder.scanDownloadFile(received, theirs));

                // awaitMail waits up to 10000 ms for a mail to the author's address.
                String text = TestMail.text(mail.awaitMail("x1-author@mail.test", 10000));
                assertTrue(text.contains("plan.txt") && text.contains("X1 Docs"), text);
                // The "?v=" query with the local version number shows that the link points at the
                // archived version.
                assertTrue(text.contains("?v=" + mine.getVersion()), text);
            } finally {
                // Disabling in finally keeps the notifier off for other tests even when an
                // assertion fails.
                admin.post("/admin/preferences", "application/json",
                    "{\"plugin.pro.conflict_notifier.enabled\": false}");
            }
        }
    }

    /**
     * X2: the Tabbles plugin, enabled in the config, writes the Tabbles config (in the Documents
     * folder) listing the Tabbles directory of each folder's meta folder and an equivalent-path
     * file there; it starts and stops the Tabbles program (only where ProgramFiles(x86) names
     * its install folder, i.e. the stand-in).
     */
    @Test
    void tabblesIntegration() throws Exception {
        Account owner = server.createAccount("x2-owner", PASSWORD);
        Folder folder = folder(owner, "X2 Docs");
        // The test expects the Tabbles config below this home's Documents folder, which the
        // user.home change below points at.
        Path home = Files.createTempDirectory("x2-home");
        Files.createDirectories(home.resolve("Documents"));
        // Where the stand-in records its calls (see its script).
        Path calls = Path.of(System.getenv().getOrDefault("TABBLES_STANDIN_LOG",
            "/tmp/tabbles-standin.log"));
        // Removed first, so the later check sees only lines written during this run.
        Files.deleteIfExists(calls);
        String userHome = System.getProperty("user.home");
        // The property is process-wide, so the original value is kept and restored in finally.
        System.setProperty("user.home", home.toString());
        PluginManager plugins = controller.getPluginManager();
        // The plugin manager reads this key when started, so it is set before start().
        server.setConfig(PluginManager.ENABLED_PLUGINS_KEY, TabblesPlugin.class.getName());
        try {
            plugins.start();
            Plugin tabbles = plugins.findPluginByClass(TabblesPlugin.class);
            assertTrue(plugins.isEnabled(tabbles));
            String config = Files.readString(home.resolve("Documents/Tabbles/Config/config.xml"));
            Path tabblesDir = controller.getFolderRepository().getMetaFolder(folder.getInfo())
                .getLocalBase().resolve("Tabbles");
            // toRealPath resolves links in the meta folder path and throws if the Tabbles
            // directory is missing, which fails the test.
            assertTrue(config.contains("cloud_sharing_input_folder path=\""
                + tabblesDir.toRealPath()), config);
            try (var files = Files.list(tabblesDir)) {
                // findFirst().get() throws when no eq_path_ file exists, which fails the test; the
                // try closes the directory stream.
                String eqPath = Files.readString(files.filter(
                    p -> p.getFileName().toString().startsWith("eq_path_")).findFirst().get());
                assertTrue(eqPath.contains("id=\"" + folder.getId() + "\""), eqPath);
                assertTrue(eqPath.contains(folder.getLocalBase().toRealPath().toString()));
            }
            // After disabling, the config is deleted and another folder is created. The config's
            // absence afterwards shows that the plugin no longer reacts to new folders.
            plugins.setEnabled(tabbles, false);
            // Stopped: new folders no longer change the Tabbles config.
            Files.delete(home.resolve("Documents/Tabbles/Config/config.xml"));
            folder(owner, "X2 Later");
            assertTrue(Files.notExists(home.resolve("Documents/Tabbles/Config/config.xml")));
            // This variable exists only on 64-bit Windows, so elsewhere the recorded program calls
            // are not checked.
            if (System.getenv("ProgramFiles(x86)") != null) {
                assertTrue(Files.readAllLines(calls).containsAll(List.of("called:",
                    "called:exit")));
            }
        } finally {
            System.setProperty("user.home", userHome);
            // A null value clears the enabled plugins for later tests.
            server.setConfig(PluginManager.ENABLED_PLUGINS_KEY, null);
        }
    }

    private Browser admin() {
        Browser browser = server.browser();
        // Status 302 is the redirect after a successful form login; the returned browser is then
        // used for admin requests.
        assertEquals(302, browser.post("/login", Map.of("Username", TestServer.ADMIN_USERNAME,
            "Password", TestServer.ADMIN_PASSWORD)).statusCode());
        return browser;
    }

    private Folder folder(Account owner, String name) {
        // A fresh id on each call keeps the folders of different tests and runs apart.
        FolderInfo info = FolderInfoFactory.newTopFolder(IdGenerator.makeId(), name);
        FolderService folders = RemoteServiceRegistry.getService(controller, FolderService.class);
        // createFolder runs as the owner's stored account, looked up again by OID, so the owner is
        // the acting user of the creation.
        server.callAs(DAOProvider.getInstance(controller).getAccountDAO().findByOID(
            owner.getOID()), () -> {
                folders.createFolder(info);
                return null;
            });
        // Returns the local Folder that the repository holds for the new info.
        return controller.getFolderRepository().getFolder(info);
    }
}
