/*
 * Starts a lone OtherInstance with an empty config, registers an account and creates a folder
 * through it, stops it, removes every config line that contains the folder id, and restarts it.
 * The test then expects the server to mount the folder again from its database alone.
 * try-with-resources closes the instance even when an assertion fails.
 */
package de.prinonor.powerfolder.server.cluster;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.test.OtherInstance;
import de.prinonor.powerfolder.test.RpcClient;
import de.prinonor.powerfolder.util.IdGenerator;

import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * A single server (an instance of the program with its own database) started with folders in its
 * database that its config does not mount.
 */
class FolderTakeoverJobsTest {

    /**
     * Used both to register and to log in.
     */
    private static final String PASSWORD = "Takeover-Secret-1";

    /** C5: at the start a single server mounts the database folders missing from its config. */
    @Test
    void takeOverUnmountedFolders() throws Exception {
        try (OtherInstance single = OtherInstance.start("c5", new Properties())) {
            RpcClient device = RpcClient.connect(single.url(), IdGenerator.makeId());
            assertNotNull(device.service(AccountService.class).register("c5-user@jobs.test",
                PASSWORD, false, null));
            assertTrue(device.service(SecurityService.class).login("c5-user@jobs.test", PASSWORD
                .toCharArray()));
            FolderInfo folder = new FolderInfo("c5 folder", IdGenerator.makeId());
            device.service(FolderService.class).createFolder(folder);
            // The config file is read and rewritten only after the instance has stopped.
            single.close();
            // The config lost the folder, e.g. after a run with dynamic mounting.
            List<String> config = Files.readAllLines(single.configFile());
            // Proves the folder id was in the config at all, so that dropping those lines really
            // removes the folder from it.
            assertTrue(config.stream().anyMatch(line -> line.contains(folder.getId())));
            Files.write(single.configFile(), config.stream().filter(line -> !line.contains(
                folder.getId())).collect(Collectors.toList()));

            // The restart uses the edited config against the same database, which still lists the
            // folder.
            single.restart();
            FolderService folders = RpcClient.connect(single.url(), IdGenerator.makeId())
                .service(FolderService.class);
            long end = System.currentTimeMillis() + 5000;
            // Polls for up to 5 s every 100 ms; the final assertion checks once more and prints
            // the instance log on failure.
            while (!folders.isHostedOnThisServer(folder) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(folders.isHostedOnThisServer(folder), single.log());
        }
    }
}
