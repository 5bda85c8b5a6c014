/*
 * Starts the one server of the test JVM lazily on the first get, from a properties file written
 * into a fresh temporary folder, and stops it at JVM exit. Other helpers reach its Controller
 * through it, change config values live with setConfig, store activated accounts, run work as an
 * account and open Browser sessions, optionally logged in through the form. Because the server is
 * shared, every change made through it outlasts the test unless it is restored. TestLdap, TestMail
 * and TestAlfresco restore theirs by writing recorded values back.
 */
package de.prinonor.powerfolder.test;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.ServerStart;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.server.dao.DAOProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * The server the tests run against, started once per test JVM the way the program's start does
 * it: a config file in a temporary data folder (embedded H2 there), a free web port, the admin
 * account from the config.
 */
public final class TestServer {

    public static final String ADMIN_USERNAME = "admin";
    public static final String ADMIN_PASSWORD = "Admin-Secret-1";

    /**
     * Set once, under the class lock, by get; a failed start leaves it null, so the next get tries
     * again.
     */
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
        // TestAlfresco finds the admin account by ADMIN_USERNAME, and login() can sign in with
        // these two values.
        config.setProperty("webinterface.password", ADMIN_PASSWORD);
        // The tests' own requests come from this machine: not throttled or rate limited (tests
        // of those limits send X-Forwarded-For from another address).
        config.setProperty("security.dos.whitelist", "127.0.0.1,::1");
        // The database is also served over TCP, as to the other servers of a cluster.
        config.setProperty("database.server.port", String.valueOf(freePort()));
        Path configFile = dataDir.resolve("server.properties");
        try (Writer out = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
            // Properties.store escapes keys and values, so the file reads back with the same
            // entries.
            config.store(out, "test server");
        }
        start = new ServerStart(configFile);
        start.start();
        // The hook is the only caller of stop in this class; it runs on normal JVM exit, not when
        // the process is killed outright.
        Runtime.getRuntime().addShutdownHook(new Thread(start::stop, "test-server-stop"));
    }

    /**
     * @return true once the test server runs
     */
    public static synchronized boolean isStarted() {
        return instance != null;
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
     * @return a new browser logged in through the login form with that user name and password
     */
    public Browser login(String username, String password) {
        Browser browser = browser();
        HttpResponse<String> login = browser.post("/login",
            Map.of("Username", username, "Password", password));
        // Only a 302 redirect counts as a successful form login; any other status fails, with the
        // response body in the message.
        if (login.statusCode() != 302) {
            throw new AssertionError("Login of " + username + ": " + login.statusCode() + " "
                + login.body());
        }
        return browser;
    }

    /**
     * Sets a config value for the following requests; null removes it.
     */
    public void setConfig(String key, String value) {
        // Removing on null lets the helpers restore a key that was absent before they set it.
        if (value == null) {
            controller().getConfig().remove(key);
        } else {
            controller().getConfig().setProperty(key, value);
        }
    }

    /**
     * Stores a new activated database account with that password and unlimited storage.
     */
    public Account createAccount(String username, String password) {
        Account account = AccountFactory.createAccountWithLanguage(controller());
        account.setUsername(username);
        account.setPasswordSalted(password);
        // The activation date is set to now so the account counts as activated; the DAO stores it
        // at once, so the same test can use it.
        account.setActivationDate(new Date());
        account.getOSSubscription().setStorageSizeUnlimited();
        DAOProvider.getInstance(controller()).getAccountDAO().store(account);
        return account;
    }

    /**
     * Runs the work as the account, as the services see a call of it: the account bound to the
     * thread (WebAuth) inside one database transaction (AccountTransactions).
     *
     * @return what the work returns
     */
    public <T> T callAs(Account account, java.util.function.Supplier<T> work) {
        // A one-element array carries the result out of the lambda, which can only write into an
        // effectively final local; the array is read after run() returns.
        Object[] result = new Object[1];
        new de.prinonor.powerfolder.server.accounts.AccountTransactions(account,
            () -> result[0] = work.get()).run();
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    private static int freePort() {
        // Port 0 makes the system choose a free port; the socket closes when the try ends, so the
        // port is known to be free only at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
