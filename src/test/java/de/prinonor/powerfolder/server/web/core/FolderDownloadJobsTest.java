/*
 * Writes a three-byte zip and a small text file into the client_deployment directory under the
 * server folder's local base, then fetches both through the test browser. It checks the status,
 * the body and the Content-Disposition header of each, then the 404 and 400 answers for a missing
 * name and a name containing "..". The files are deleted in the finally block because every test
 * shares one server and its folder.
 */
package de.prinonor.powerfolder.server.web.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.test.TestServer;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Downloads of the files of the server folder's client deployment directory.
 */
class FolderDownloadJobsTest {

    private final TestServer server = TestServer.get();

    /**
     * F8: a file of the folder is sent as attachment (plain text inline); a missing file gives
     * 404, a path with ".." 400.
     */
    @Test
    void folderFileDownload() throws Exception {
        Folder serverFolder = ServerContext.getInstance(server.controller()).getServerFolder();
        // createDirectories also succeeds when the directory already exists, so repeated runs on
        // the shared server do not fail here.
        Path dir = Files.createDirectories(serverFolder.getLocalBase().resolve(
            "client_deployment"));
        Path setup = Files.write(dir.resolve("f8-setup.zip"), new byte[] {1, 2, 3});
        Path readme = Files.writeString(dir.resolve("f8-readme.txt"), "read me");
        try {
            HttpResponse<byte[]> zip = server.browser().getBytes(
                "/client_deployment/f8-setup.zip");
            assertEquals(200, zip.statusCode());
            assertEquals(3, zip.body().length);
            // The expected header uses the extended filename* parameter with the UTF-8 charset and
            // an empty language part.
            assertEquals("attachment;filename*=UTF-8''f8-setup.zip",
                zip.headers().firstValue("Content-Disposition").orElse(""));
            HttpResponse<String> text = server.browser().get("/client_deployment/f8-readme.txt");
            assertEquals("read me", text.body());
            assertFalse(text.headers().firstValue("Content-Disposition").isPresent());

            assertEquals(404, server.browser().get("/client_deployment/f8-none.zip")
                .statusCode());
            // "f8..setup.zip" holds no slash, so the test expects 400 for the ".." alone, not for
            // a path that leaves the directory.
            assertEquals(400, server.browser().get("/client_deployment/f8..setup.zip")
                .statusCode());
        } finally {
            Files.deleteIfExists(setup);
            Files.deleteIfExists(readme);
        }
    }
}
