/*
 * Starts another server process from the same class path, with a generated config file in a fresh
 * temporary data folder, then polls its login page until it answers. start() picks two free ports,
 * writes defaults for the web port, admin login, DoS whitelist and database port, lets the
 * caller's properties replace them, and launches. restart() and close() reuse the same folder and
 * config file. The process's console goes to out.log in the data folder, which log() reads for
 * failure messages.
 */
package de.prinonor.powerfolder.test;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * A second instance of this program in its own JVM, with its own data folder and ports, started
 * as the start script does (ServerStart with a config file). By default it has its own database,
 * also served over TCP on {@link #dbPort()}; a config with hibernate.connection.url makes it
 * share another one.
 */
public final class OtherInstance implements AutoCloseable {

    private final Path dataDir;
    private final int port;
    private final int dbPort;
    /**
     * Replaced on each launch and null until the first, so close() needs a launched instance.
     */
    private Process process;

    private OtherInstance(Path dataDir, int port, int dbPort) {
        this.dataDir = dataDir;
        this.port = port;
        this.dbPort = dbPort;
    }

    /**
     * Starts the instance and waits until its web interface answers.
     *
     * @param config
     *            settings that add to or replace the defaults (ports, admin, local whitelist)
     */
    public static OtherInstance start(String name, Properties config) throws Exception {
        Path dataDir = Files.createTempDirectory("server-" + name);
        // Each port is found by binding and releasing it, so another process could take it before
        // the instance binds it.
        int port = freePort();
        int dbPort = freePort();
        Properties all = new Properties();
        all.setProperty("webinterface.port", String.valueOf(port));
        all.setProperty("webinterface.username", "admin");
        all.setProperty("webinterface.password", "Other-Admin-1");
        all.setProperty("security.dos.whitelist", "127.0.0.1,::1");
        all.setProperty("database.server.port", String.valueOf(dbPort));
        // Added last, so the caller's settings replace the defaults above.
        all.putAll(config);
        Path configFile = dataDir.resolve("server.properties");
        try (Writer out = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
            all.store(out, "second instance");
        }
        OtherInstance instance = new OtherInstance(dataDir, port, dbPort);
        instance.launch();
        return instance;
    }

    /** Stops the instance and starts it again with its data folder and config file. */
    public void restart() throws Exception {
        close();
        launch();
    }

    private void launch() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Uses this JVM's java binary and class path; headless mode needs no display, and stdout
        // and stderr are merged and appended, so out.log keeps output across restarts.
        process = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", classPath(),
            "de.prinonor.powerfolder.ServerStart", configFile().toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(dataDir
                .resolve("out.log").toFile()))
            .start();
        awaitStart();
    }

    public String url() {
        return "http://localhost:" + port;
    }

    public int port() {
        return port;
    }

    /** @return the port its own database is served on */
    public int dbPort() {
        return dbPort;
    }

    public Path dataDir() {
        return dataDir;
    }

    /** @return its config file, which it writes back on changes */
    public Path configFile() {
        return dataDir.resolve("server.properties");
    }

    /** @return what the instance wrote to its console */
    public String log() {
        try {
            return Files.readString(dataDir.resolve("out.log"));
        } catch (IOException e) {
            return e.toString();
        }
    }

    /** Stops the instance as SIGTERM does (its shutdown hook runs) and waits for its end. */
    @Override
    public void close() throws InterruptedException {
        // destroy() asks for a normal end; only if the process is still alive after 30 seconds is
        // it killed.
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }

    private void awaitStart() throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        // Polls for up to 90 seconds every 300 ms; any HTTP answer, whatever its status, counts as
        // started, a connection error means not yet, and a dead process ends the wait early.
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end && process.isAlive()) {
            try {
                http.send(HttpRequest.newBuilder(URI.create(url() + "/login")).build(),
                    HttpResponse.BodyHandlers.discarding());
                return;
            } catch (IOException e) {
                Thread.sleep(300);
            }
        }
        process.destroyForcibly();
        throw new AssertionError("Second instance did not start:\n" + log());
    }

    /**
     * @return the class path of this JVM, with the entries of a launcher's class loader (a
     *         console launcher keeps the test class path there, not in java.class.path)
     */
    private static String classPath() throws Exception {
        // Starts from java.class.path and appends the URLs of a URLClassLoader, converted to file
        // paths.
        StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
        ClassLoader loader = OtherInstance.class.getClassLoader();
        if (loader instanceof URLClassLoader) {
            for (URL url : ((URLClassLoader) loader).getURLs()) {
                path.append(File.pathSeparator).append(Paths.get(url.toURI()));
            }
        }
        return path.toString();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; the socket is closed before the number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
