/*
 * Checks the database layer, both of the shared test server and of extra managers the tests build
 * themselves. The tests cover the config imported at start, a TCP connection from a separate
 * manager, the watchdog and statistics log output, a schema export, and nested and isolated
 * transaction scopes. Extra managers are built from their own Controller, config file or Hibernate
 * Configuration, and their session factories are closed one by one. The static
 * DaoContext.controller is set back afterwards, so DAOs keep using the test server. Private
 * scheduled methods are invoked by reflection to run them on demand.
 */
package de.prinonor.powerfolder.server.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.TransferLogEntry;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.test.TestServer;

import java.io.Reader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

/**
 * Jobs of the database itself (P1-P5): opened by the program's start, served over TCP, watched,
 * exported, and its transaction scopes.
 */
class HibernateManagerJobsTest {

    private final TestServer server = TestServer.get();
    private final Controller controller = server.controller();
    /**
     * Manager of the test server's own database; tests that change its state, such as statistics
     * or the log level, restore it in finally.
     */
    private final HibernateManager hm = DAOProvider.getInstance(controller).getHibernateManager();

    /** P1: the start opened the database: template imported into the config and saved, schema made. */
    @Test
    void openDatabase() throws Exception {
        // Reads the config file as the start saved it, not the in-memory config, to check that the
        // import was written to disk.
        Properties saved = new Properties();
        try (Reader in = Files.newBufferedReader(controller.getConfigFile(),
            StandardCharsets.UTF_8))
        {
            saved.load(in);
        }
        String url = saved.getProperty("hibernate.connection.url");
        assertEquals("jdbc:h2:" + server.dataDir().resolve("database/server").toAbsolutePath(), url);
        assertEquals("update", saved.getProperty("hibernate.hbm2ddl.auto"));
        assertEquals("org.hibernate.dialect.H2Dialect", saved.getProperty("hibernate.dialect"));
        // The old key from the template must be gone after the import.
        assertFalse(saved.containsKey("database.url"));
        assertTrue(hm.isH2());
        // The database type string must name H2 version 2; the actual string is shown on failure.
        assertTrue(hm.getDatabaseType().toString().startsWith("H2 v2."), hm.getDatabaseType().toString());
        // Schema made: the admin account of the config is in its table.
        assertNotNull(DAOProvider.getInstance(controller).getAccountDAO()
            .findByUsername(TestServer.ADMIN_USERNAME));

        // Imported once: a database opened again from the saved config ignores the old key.
        Path config2 = server.dataDir().resolve("p1-server.properties");
        // The escaped colons in the properties text read back as plain colons, giving jdbc:h2:
        // followed by the path.
        String db = server.dataDir().resolve("p1/db").toAbsolutePath().toString();
        Files.writeString(config2, "database.url=jdbc\\:h2\\:" + db + "\n");
        Controller c2 = new Controller(config2);
        List<SessionFactory> factories = new ArrayList<>();
        try {
            // Opening the first manager moves database.url into hibernate.connection.url, both in
            // memory and in the file, and drops the old key.
            factories.add(open(new HibernateManager(c2)));
            assertEquals("jdbc:h2:" + db, c2.getConfig().getProperty("hibernate.connection.url"));
            assertTrue(Files.readString(config2).contains("hibernate.connection.url"));
            assertFalse(c2.getConfig().containsKey("database.url"));
            // The old key is set again with another path. A second manager must keep the URL
            // already imported, so no database file is created for the other path.
            c2.getConfig().setProperty("database.url", "jdbc:h2:" + db + "-other");
            factories.add(open(new HibernateManager(c2)));
            assertEquals("jdbc:h2:" + db, c2.getConfig().getProperty("hibernate.connection.url"));
            assertFalse(Files.exists(Path.of(db + "-other.mv.db")));
        } finally {
            // Not shutdown(): that destroys every c3p0 pool of the JVM, the test server's too.
            factories.forEach(SessionFactory::close);
            // Points the static DaoContext.controller back at the test server's controller, in
            // case the managers built for c2 changed it.
            DaoContext.controller = controller;
            c2.shutdown();
        }
    }

    /** P1 rule: a database password with XML characters is imported from the template as it is. */
    @Test
    void importPasswordWithXmlCharacters() throws Exception {
        Path config2 = server.dataDir().resolve("p1-xml.properties");
        String db = server.dataDir().resolve("p1-xml/db").toAbsolutePath().toString();
        // The password contains an ampersand and angle brackets, which would be markup if read as
        // XML.
        Files.writeString(config2, "database.url=jdbc\\:h2\\:" + db
            + "\ndatabase.password=P1&<Pw>\n");
        Controller c2 = new Controller(config2);
        List<SessionFactory> factories = new ArrayList<>();
        try {
            factories.add(open(new HibernateManager(c2)));
            // It must arrive in hibernate.connection.password unchanged, neither escaped nor cut.
            assertEquals("P1&<Pw>", c2.getConfig().getProperty("hibernate.connection.password"));
        } finally {
            factories.forEach(SessionFactory::close);
            DaoContext.controller = controller;
            c2.shutdown();
        }
    }

    /**
     * Initializes the manager, then opens and commits one session only to get its session factory,
     * which the caller closes later.
     */
    private static SessionFactory open(HibernateManager manager) throws Exception {
        manager.initialize();
        Session s = manager.getTransactionalSession();
        SessionFactory factory = s.getSessionFactory();
        manager.commit(s);
        return factory;
    }

    /** P2: with database.server.port set, other servers reach the same database over TCP. */
    @Test
    void h2TcpServer() throws Exception {
        int port = ConfigurationServerEntry.HIBERNATE_SERVER_PORT.getValueInt(controller);
        // A positive port shows that the TCP server setting is on.
        assertTrue(port > 0);
        Configuration cfg = new Configuration();
        // A separate manager, built only from this Configuration, reaches the test server's
        // database over H2's TCP server as sa with an empty password.
        cfg.setProperty("hibernate.connection.url", "jdbc:h2:tcp://localhost:" + port + "/database/server");
        cfg.setProperty("hibernate.connection.username", "sa");
        cfg.setProperty("hibernate.connection.password", "");
        cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        cfg.setProperty("hibernate.current_session_context_class", "thread");
        HibernateManager remote = new HibernateManager(cfg);
        Session s = remote.getTransactionalSession();
        SessionFactory factory = s.getSessionFactory();
        try {
            // Positional parameter: index 0 binds the first question mark.
            Account admin = (Account) s.createQuery("from Account where username = ?")
                .setString(0, TestServer.ADMIN_USERNAME).uniqueResult();
            assertNotNull(admin);
            remote.commit(s);
        } finally {
            // Closes the remote factory even if the query or an assertion fails; the test server's
            // own factory is not touched.
            factory.close();
        }
    }

    /** P3: the watchdog reports open sessions; statistics are reported when switched on. */
    @Test
    void watchdogAndStatistics() throws Exception {
        Logger logger = Logger.getLogger(HibernateManager.class.getName());
        List<String> messages = new ArrayList<>();
        // Collects the raw message text of each record, without formatting, so messages can be
        // compared exactly.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // Level and handler are restored in finally; FINEST lets the watchdog and statistics
        // output through the logger's level filter.
        Level level = logger.getLevel();
        logger.setLevel(Level.FINEST);
        logger.addHandler(handler);
        Session s = hm.getTransactionalSession();
        SessionFactory factory = s.getSessionFactory();
        try {
            // Runs the private watchdog check while s is still open, so at least one open session
            // is reported.
            call("checkOpenSessions");
            assertTrue(messages.stream().anyMatch(m -> m.matches("\\d+ open sessions found:")),
                messages.toString());
            hm.commit(s);

            // Off (the default): nothing to report.
            messages.clear();
            hm.logStatistics();
            // With statistics off, this single message is the whole output.
            assertEquals(List.of("Hibernate statistics are not enabled."), messages);

            // Turns statistics on for the test server's shared factory; the DAO lookup then runs a
            // query, so the executed count is above zero.
            factory.getStatistics().setStatisticsEnabled(true);
            DAOProvider.getInstance(controller).getTransferLogEntryDAO().findByFilename("p3-none");
            messages.clear();
            // Less than five minutes up: the hourly task stays silent.
            call("logStatisticsPeriodically");
            assertTrue(messages.isEmpty(), messages.toString());
            hm.logStatistics();
            hm.logHotQueries(0);
            // Both calls log into the same list, which must hold the header and a nonzero query
            // count.
            assertTrue(messages.contains("=== Hibernate Statistics ==="), messages.toString());
            assertTrue(messages.stream().anyMatch(m -> m.startsWith("Queries executed: ")
                && !m.equals("Queries executed: 0")), messages.toString());
        } finally {
            // Switched off again because the factory belongs to the test server.
            factory.getStatistics().setStatisticsEnabled(false);
            logger.removeHandler(handler);
            logger.setLevel(level);
        }
    }

    /**
     * Invokes a private no-argument method of HibernateManager on hm by reflection.
     */
    private void call(String method) throws Exception {
        Method m = HibernateManager.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(hm);
    }

    /** P4: schema export to a file; a manager from a config file, without a server. */
    @Test
    void schemaExportAndOfflineManager() throws Exception {
        // Works in its own directory under the data dir, with its own H2 file database.
        Path dir = Files.createDirectories(server.dataDir().resolve("p4"));
        String url = "jdbc:h2:" + dir.resolve("db").toAbsolutePath();
        Path cfgFile = dir.resolve("hibernate.cfg.xml");
        // Minimal Hibernate XML configuration with its DTD declaration; the manager is built from
        // this file path, with no Controller.
        Files.writeString(cfgFile, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE hibernate-configuration PUBLIC \"-//Hibernate/Hibernate Configuration DTD 3.0//EN\""
            + " \"http://www.hibernate.org/dtd/hibernate-configuration-3.0.dtd\">\n"
            + "<hibernate-configuration><session-factory>\n"
            + "<property name=\"hibernate.connection.url\">" + url + "</property>\n"
            + "<property name=\"hibernate.connection.username\">sa</property>\n"
            + "<property name=\"hibernate.connection.password\"></property>\n"
            + "<property name=\"hibernate.dialect\">org.hibernate.dialect.H2Dialect</property>\n"
            + "<property name=\"hibernate.current_session_context_class\">thread</property>\n"
            + "</session-factory></hibernate-configuration>\n");
        HibernateManager offline = new HibernateManager(cfgFile);
        // The test reads the export from this file in the working directory and deletes it
        // afterwards.
        Path script = Path.of("expected_database_schema_v192.sql");
        // One session is opened and committed first, to get the factory that finally closes.
        Session s = offline.getTransactionalSession();
        SessionFactory factory = s.getSessionFactory();
        offline.commit(s);
        try {
            offline.exportSchema(true);
            String sql = Files.readString(script);
            assertTrue(sql.contains("create table Account"), sql);
            assertTrue(sql.contains("create table AGroup_Parents"), sql);
            // The schema was also created in the database.
            s = offline.getTransactionalSession();
            // Storing an entity through the manager and reading it back over plain JDBC shows the
            // table really exists.
            s.save(new TransferLogEntry("p4-oid", "p4.txt"));
            offline.commit(s);
            try (Connection con = DriverManager.getConnection(url, "sa", "");
                    Statement st = con.createStatement();
                    ResultSet rs = st.executeQuery("select filename from TransferLogEntry"))
            {
                assertTrue(rs.next());
                assertEquals("p4.txt", rs.getString(1));
            }
        } finally {
            factory.close();
            // The export file is removed even if an assertion fails.
            Files.deleteIfExists(script);
        }
    }

    /** P5: nested scopes share one transaction; an inner rollback fails the outer commit. */
    @Test
    void transactions() {
        DAOProvider dao = DAOProvider.getInstance(controller);
        // Nested: the inner commit leaves the session to the outer scope.
        Session outer = hm.getTransactionalSession();
        Session inner = hm.getTransactionalSession();
        // A second request inside an open scope returns the very same session.
        assertSame(outer, inner);
        inner.save(new TransferLogEntry("p5-nested", "p5-nested.txt"));
        // The inner commit reports success but keeps the session open; only the outer commit
        // closes it.
        assertTrue(hm.commit(inner));
        assertTrue(outer.isOpen());
        assertTrue(hm.commit(outer));
        assertFalse(outer.isOpen());
        assertNotNull(dao.getTransferLogEntryDAO().findByFilename("p5-nested.txt"));

        // An inner rollback makes the outer commit fail; nothing is written.
        outer = hm.getTransactionalSession();
        inner = hm.getTransactionalSession();
        inner.save(new TransferLogEntry("p5-rolled", "p5-rolled.txt"));
        // The inner rollback succeeds and marks the shared transaction, so the outer commit then
        // throws with an IllegalStateException as its cause.
        assertTrue(hm.rollback(inner));
        // Effectively final copy for the lambda.
        Session outerScope = outer;
        RuntimeException failed = assertThrows(RuntimeException.class, () -> hm.commit(outerScope));
        assertTrue(failed.getCause() instanceof IllegalStateException, String.valueOf(failed.getCause()));
        assertNull(dao.getTransferLogEntryDAO().findByFilename("p5-rolled.txt"));

        // An isolated scope commits on its own, even if the enclosing scope rolls back; a
        // session it leaves open is rolled back.
        outer = hm.getTransactionalSession();
        outer.save(new TransferLogEntry("p5-outer", "p5-outer.txt"));
        Session enclosing = outer;
        // The isolated scope gets its own session. Left is never committed, so the scope rolls it
        // back when it ends.
        hm.runInIsolatedScope("p5", () -> {
            Session own = hm.getTransactionalSession();
            assertFalse(own == enclosing);
            own.save(new TransferLogEntry("p5-isolated", "p5-isolated.txt"));
            hm.commit(own);
            Session left = hm.getTransactionalSession();
            left.save(new TransferLogEntry("p5-left", "p5-left.txt"));
        });
        // Rolling back the enclosing scope discards only its own save; the isolated commit stays.
        assertTrue(hm.rollback(outer));
        assertNotNull(dao.getTransferLogEntryDAO().findByFilename("p5-isolated.txt"));
        assertNull(dao.getTransferLogEntryDAO().findByFilename("p5-outer.txt"));
        assertNull(dao.getTransferLogEntryDAO().findByFilename("p5-left.txt"));
    }
}
