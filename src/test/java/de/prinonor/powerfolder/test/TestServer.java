package de.prinonor.powerfolder.test;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ServerStart;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The server the tests run against, started once per test JVM the way the program's start does
 * it: a config file in a temporary data folder (embedded H2 there), a free web port, the admin
 * account from the config.
 */
public final class TestServer {

    public static final String ADMIN_USERNAME = "admin";
    public static final String ADMIN_PASSWORD = "Admin-Secret-1";

    private static TestServer instance;

    private final Path dataDir;
    private final int port;
    private final ServerStart start;

    private TestServer() throws Exception {
        dataDir = Files.createTempDirectory("server-test");
        port = freePort();
        Properties config = new Properties();
        config.setProperty("webinterface.port", String.valueOf(port));
        config.setProperty("webinterface.username", ADMIN_USERNAME);
        config.setProperty("webinterface.password", ADMIN_PASSWORD);
        Path configFile = dataDir.resolve("server.properties");
        try (Writer out = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
            config.store(out, "test server");
        }
        start = new ServerStart(configFile);
        start.start();
        Runtime.getRuntime().addShutdownHook(new Thread(start::stop, "test-server-stop"));
    }

    /**
     * @return the running test server, started on the first call
     */
    public static synchronized TestServer get() {
        if (instance == null) {
            try {
                instance = new TestServer();
            } catch (Exception e) {
                throw new IllegalStateException("Test server did not start: " + e, e);
            }
        }
        return instance;
    }

    public Controller controller() {
        return start.getController();
    }

    public Path dataDir() {
        return dataDir;
    }

    public int port() {
        return port;
    }

    /**
     * @return a new browser (own cookies) talking to this server
     */
    public Browser browser() {
        return new Browser("http://localhost:" + port);
    }

    /**
     * Sets a config value for the following requests; null removes it.
     */
    public void setConfig(String key, String value) {
        if (value == null) {
            controller().getConfig().remove(key);
        } else {
            controller().getConfig().setProperty(key, value);
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
