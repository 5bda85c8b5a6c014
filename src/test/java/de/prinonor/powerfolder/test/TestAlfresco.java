/*
 * Runs an AlfrescoStandIn server on a free port for one test class over a fresh copy of the sample
 * repository, and points the shared test server's cmis.* settings at it. The constructor copies
 * the sample tree into a temporary folder, starts the server and records each setting's old value
 * before first overriding it. close purges, as the admin account, what migration created from that
 * repository, stops the server and then writes the recorded values back. await is a polling helper
 * for conditions that become true later.
 */
package de.prinonor.powerfolder.test;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.migration.SitePurger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.alfresco.AlfrescoStandIn;

/**
 * The Alfresco stand-in on a free port for one test class, serving a copy of the sample
 * repository (stubs/standin/alfresco/sample) from a temporary folder, with the shared test
 * server's cmis.* settings pointed at it; {@link #close()} purges what was migrated from it, stops
 * it and restores the settings.
 */
public final class TestAlfresco implements AutoCloseable {

    /**
     * Relative, so it resolves against the JVM's working directory; the copy fails unless tests
     * run from the folder that holds stubs.
     */
    private static final Path SAMPLE = Paths.get("stubs/standin/alfresco/sample");

    private final TestServer server;
    private final Path data;
    private final AlfrescoStandIn alfresco;
    private final Map<String, String> saved = new LinkedHashMap<>();

    private TestAlfresco(TestServer server) throws IOException {
        this.server = server;
        data = Files.createTempDirectory("alfresco-sample");
        try (Stream<Path> files = Files.walk(SAMPLE)) {
            // Files.walk yields each folder before its contents, so every target folder exists
            // before files are copied into it. The sample root itself maps onto data, which
            // already exists.
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(SAMPLE.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(from, to);
                }
            }
        }
        // Port 0 lets the server pick a free port; getCmisUrl reports the one it got.
        alfresco = new AlfrescoStandIn(0, data);
        // The migration stores its owner account here; the account goes with the class's others.
        saved.put("cmis.migration.owner.oid",
            server.controller().getConfig().getProperty("cmis.migration.owner.oid"));
        set("cmis.url", alfresco.getCmisUrl());
        set("cmis.username", alfresco.getUsername());
        set("cmis.password", alfresco.getPassword());
    }

    /**
     * @return a started stand-in the test server's analysis and migration read from
     */
    public static TestAlfresco start(TestServer server) {
        try {
            return new TestAlfresco(server);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the data folder the stand-in serves (sites/&lt;site&gt;/documentLibrary/...)
     */
    public Path data() {
        return data;
    }

    /**
     * Sets a config value of the test server until {@link #close()} (then the old value returns).
     */
    public void set(String key, String value) {
        // Only the value before the first override is kept, so setting a key twice still restores
        // the original. For a key that was absent the kept value is null, which makes setConfig
        // remove it again.
        if (!saved.containsKey(key)) {
            saved.put(key, server.controller().getConfig().getProperty(key));
        }
        server.setConfig(key, value);
    }

    /**
     * Waits until the condition holds, at most the given time.
     */
    public static void await(BooleanSupplier condition, long timeoutMillis, String what) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline is checked, so even a timeout of 0
            // evaluates it once.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted waiting for " + what);
            }
        }
    }

    /**
     * Purges the sites migrated from the stand-in (folders, groups, accounts), stops it and
     * restores the settings.
     */
    @Override
    public void close() {
        List<String> migrated = new SitePurger(server.controller()).getMigratedOrFailedSiteIds();
        if (!migrated.isEmpty()) {
            Account admin = DAOProvider.getInstance(server.controller()).getAccountDAO()
                .findByUsername(TestServer.ADMIN_USERNAME);
            server.callAs(admin, () -> new SitePurger(server.controller())
                .purge(migrated, true, true, admin));
        }
        alfresco.close();
        saved.forEach(server::setConfig);
    }
}
