/*
 * Checks that opening an H2 1.x database converts it to the 2.x format. writeLegacyDatabase
 * creates the old legacy.h2.db with the 1.x driver jar loaded in a class loader of its own. The
 * database is then opened through HibernateManager or H2Migrator.prepareUrl, and the tests inspect
 * the files left beside it: the new .mv.db, the .pre-h2v2 backup, the .h2v2-migrated marker, and
 * no .sql script. After conversion, a second opening leaves the new file as it is, and a lost new
 * file is refused instead of being converted again.
 */
package de.prinonor.powerfolder.server.migration2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.server.dao.HibernateManager;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.Test;

/**
 * H1: a database written by H2 1.x is brought over to the H2 2.x format when the database is
 * opened.
 */
class H2MigratorJobsTest {

    /** H1: converted once on opening, backup kept, contents the same; a lost new file is refused. */
    @Test
    void upgradeOldH2Database() throws Exception {
        // Each test writes into its own temporary directory, so the file checks see only this
        // database.
        Path dir = Files.createTempDirectory("h1-");
        Path db = dir.resolve("legacy");
        // The rows hold a non-ASCII character and a doubled quote, so the round trip checks both
        // encoding and quoting: 'third''s' must read back as third's.
        writeLegacyDatabase(db, "CREATE TABLE Legacy (id INT PRIMARY KEY, name VARCHAR(100))",
            "INSERT INTO Legacy VALUES (1, 'first'), (2, 'zweite \u00e4'), (3, 'third''s')");
        // The 1.x driver writes legacy.h2.db, and no .mv.db exists yet.
        assertTrue(Files.exists(dir.resolve("legacy.h2.db")));

        Configuration cfg = new Configuration();
        cfg.setProperty("hibernate.connection.url", "jdbc:h2:" + db);
        cfg.setProperty("hibernate.connection.username", "sa");
        cfg.setProperty("hibernate.connection.password", "");
        cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        cfg.setProperty("hibernate.current_session_context_class", "thread");
        // The conversion has to happen inside this open through HibernateManager with a plain H2
        // URL; the test calls no migrator here.
        HibernateManager manager = new HibernateManager(cfg);
        Session s = manager.getTransactionalSession();
        SessionFactory factory = s.getSessionFactory();
        try {
            @SuppressWarnings("unchecked")
            List<Object> names = s.createSQLQuery("SELECT name FROM Legacy ORDER BY id").list();
            assertEquals(List.of("first", "zweite \u00e4", "third's"), names);
            manager.commit(s);
        } finally {
            // Closing the factory releases the database before its files are inspected.
            factory.close();
        }
        assertTrue(Files.exists(dir.resolve("legacy.mv.db")));
        assertTrue(Files.exists(dir.resolve("legacy.h2.db.pre-h2v2")));
        assertTrue(Files.exists(dir.resolve("legacy.h2v2-migrated")));
        assertFalse(Files.exists(dir.resolve("legacy.h2v2-migration.sql")));

        // Once: a second opening leaves the new database alone.
        long size = Files.size(dir.resolve("legacy.mv.db"));
        // With the marker present, prepareUrl returns the URL unchanged and leaves legacy.mv.db
        // alone: its size stays the same.
        assertEquals("jdbc:h2:" + db, H2Migrator.prepareUrl("jdbc:h2:" + db));
        assertEquals(size, Files.size(dir.resolve("legacy.mv.db")));

        // The new database lost after the migration: the old file is not taken again.
        Files.delete(dir.resolve("legacy.mv.db"));
        // The marker and the old file remain but the new file is gone; prepareUrl throws
        // IllegalStateException instead of converting legacy.h2.db again, and creates no new file.
        assertThrows(IllegalStateException.class, () -> H2Migrator.prepareUrl("jdbc:h2:" + db));
        assertFalse(Files.exists(dir.resolve("legacy.mv.db")));
    }

    /** H1: a CHAR column, which H2 2.x pads with blanks, converts like any other. */
    @Test
    void upgradeCharColumn() throws Exception {
        Path db = Files.createTempDirectory("h1-").resolve("legacy");
        writeLegacyDatabase(db, "CREATE TABLE Legacy (id INT PRIMARY KEY, code CHAR(8))",
            "INSERT INTO Legacy VALUES (1, 'ab')");
        // The CHAR(8) value 'ab' is padded by 2.x; the conversion must still finish and produce
        // legacy.mv.db beside the old file.
        assertEquals("jdbc:h2:" + db, H2Migrator.prepareUrl("jdbc:h2:" + db));
        assertTrue(Files.exists(db.resolveSibling("legacy.mv.db")));
    }

    /** Writes a database with the H2 1.2.139 driver the build carries. */
    private static void writeLegacyDatabase(Path db, String... sql) throws Exception {
        // The legacy jar is found as a resource on the test class path, at the path H2Migrator
        // names.
        URL jar = Thread.currentThread().getContextClassLoader()
            .getResource(H2Migrator.H2_LEGACY_JAR_PATH);
        assertNotNull(jar, "legacy driver not in the build");
        // The parent is the platform class loader rather than the application one, so
        // org.h2.Driver resolves to the 1.x class in the jar and not to the 2.x driver on the
        // class path.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar},
            ClassLoader.getPlatformClassLoader()))
        {
            // The driver instance is called directly, not through DriverManager, so this
            // connection is made by the 1.x driver.
            Driver driver = (Driver) Class.forName("org.h2.Driver", true, loader)
                .getDeclaredConstructor().newInstance();
            Properties info = new Properties();
            info.setProperty("user", "sa");
            info.setProperty("password", "");
            try (Connection con = driver.connect("jdbc:h2:" + db, info);
                    Statement st = con.createStatement())
            {
                // Confirms that the loaded driver is the 1.2.139 one before any statement writes
                // data.
                assertTrue(con.getMetaData().getDatabaseProductVersion().startsWith("1.2.139"));
                for (String statement : sql) {
                    st.execute(statement);
                }
            }
        }
    }
}
