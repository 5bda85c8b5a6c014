/*
 * Checks how the server answers file-link URLs while filelink.enabled is false. The test creates a
 * file and a directory under support in the server folder and rescans the folder so both have
 * FileInfo entries. It then stores a public read link for each through the link helper. With links
 * off, the link page, the link API and the prepare page are blocked and the links table redirects,
 * while the link to the support directory stays reachable. The setting and the created files are
 * removed in finally.
 */
package de.prinonor.powerfolder.server.web.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * File-link URLs while file links are switched off.
 */
class FileLinkFilterJobsTest {

    private final TestServer server = TestServer.get();

    /**
     * W13: with links off, a link page gives 404 and the link API 403, the link table goes to
     * /files; a support package link stays reachable.
     */
    @Test
    void linksBlockedWhenDisabled() throws Exception {
        Folder serverFolder = ServerContext.getInstance(server.controller()).getServerFolder();
        // The directory sits under support/, and only its link is expected to stay reachable with
        // links off; the space in its name checks that the page shows the name as it is.
        Path dir = Files.createDirectories(serverFolder.getLocalBase().resolve(
            "support/W13 SP"));
        Files.writeString(serverFolder.getLocalBase().resolve("w13-note.txt"), "note");
        // The rescan comes before getFileInfo, so the folder knows the new file and directory.
        serverFolder.scanLocalFiles();
        FileLink note = link(serverFolder.getFileInfo("w13-note.txt"));
        FileLink supportPackage = link(serverFolder.getFileInfo("support/W13 SP"));
        // Checked while links are still on, so the later 404 comes from the setting and not from a
        // broken link.
        assertEquals(200, server.browser().get("/getlink/" + note.getId()).statusCode());

        server.setConfig("filelink.enabled", "false");
        try {
            assertEquals(404, server.browser().get("/getlink/" + note.getId()).statusCode());
            assertEquals(403, server.browser().get("/api/filelink/" + note.getId())
                .statusCode());
            assertEquals(404, server.browser().get("/preparefilelink?ID=" + note.getId())
                .statusCode());
            HttpResponse<String> table = server.browser().get("/linkstable");
            assertEquals(302, table.statusCode());
            // orElse("") turns a missing Location header into a failed check instead of an
            // exception.
            assertTrue(table.headers().firstValue("Location").orElse("").endsWith("/files"));
            HttpResponse<String> page = server.browser().get("/getlink/"
                + supportPackage.getId());
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("W13 SP"), page.body());
        } finally {
            server.setConfig("filelink.enabled", null);
            Files.deleteIfExists(serverFolder.getLocalBase().resolve("w13-note.txt"));
            // The directory was created empty, so deleteIfExists can remove it; it is deleted
            // after the file.
            Files.deleteIfExists(dir);
        }
    }

    /**
     * Builds a link to the file with the constructor flag true and grants public read permission
     * on the file's folder, so an anonymous browser may open it. The link is stored through the
     * DAO so the server can find it by its id.
     */
    private FileLink link(FileInfo file) {
        FileLink link = new FileLink(file, true);
        link.setPublicPermission(FolderPermission.read(file.getFolderInfo()));
        DAOProvider.getInstance(server.controller()).getFileLinkDAO().store(link);
        return link;
    }
}
