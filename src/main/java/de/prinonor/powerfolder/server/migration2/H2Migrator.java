/*
 * Turns an H2 JDBC URL into a local database path and, when only an old-format .h2.db file exists
 * beside it, converts that database before the URL is used. prepareUrl and migrateRemote resolve
 * the path through qualifyRelativeUrl, localPathOf or resolveRemotePath, then hand it to migrate.
 * migrate backs up the file, exports it with an isolated H2 1.x driver loaded from a bundled jar,
 * replays the script with the current driver, and compares table, row and text-character counts of
 * both sides. All files are named by appending suffixes to the database path. The marker file,
 * written last, is what stops a second migration from the old file.
 */
package de.prinonor.powerfolder.server.migration2;

import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Brings an H2 1.x database over to the format of the H2 version the server
 * runs, before the server opens it.
 * <p>
 * H2 2.x does not see a database in the old format and would silently start
 * on an empty one instead.
 * <p>
 * The old database is read with the H2 1.2.139 driver carried in the
 * resources, written out as an SQL script and run into a new database. The
 * original is kept as a copy, the result is compared with the original, and a
 * finished migration is marked so that the old file is not migrated again.
 */
public class H2Migrator extends Loggable {

    /**
     * Resource path of the H2 1.2.139 driver jar.
     */
    static final String H2_LEGACY_JAR_PATH = "migration/h2-1.2.139-legacy.jar";

    /**
     * Every URL handled here is recognised by this prefix, and the migration builds its own
     * connection URLs by putting it in front of the absolute database path.
     */
    private static final String JDBC_H2_PREFIX = "jdbc:h2:";

    /** File ending of a database written by H2 1.x. */
    private static final String H2_DB_SUFFIX = ".h2.db";

    /**
     * File ending of a database written by H2 2.x; once such a file exists, migrate does nothing,
     * so a finished or newly created database is never touched.
     */
    private static final String MV_DB_SUFFIX = ".mv.db";

    /**
     * Copy of the old file, taken before anything else; an existing copy is kept, so a retried
     * migration does not overwrite the first backup.
     */
    private static final String BACKUP_DB_SUFFIX = ".h2.db.pre-h2v2";

    /**
     * Script written by the export and read by the import; it is deleted after success and after
     * failure alike.
     */
    private static final String MIGRATION_SCRIPT_SUFFIX = ".h2v2-migration.sql";

    /**
     * Marker written as the last step of a finished migration.
     */
    private static final String MIGRATED_MARKER_SUFFIX = ".h2v2-migrated";

    /**
     * Prefixes of jdbc:h2: that name something other than a file, after
     * stripping the optional "file:" prefix.
     */
    private static final String[] NON_FILE_PREFIXES = new String[]{"mem:", "tcp:",
        "ssl:", "zip:", "nio:", "split:", "async:", "retry:"};

    /**
     * Migrates the database behind a JDBC URL if that is due, and hands back
     * the URL to use from now on.
     *
     * @param jdbcUrl
     *            the JDBC URL of the database, possibly relative.
     * @return the JDBC URL to use from now on.
     */
    public static String prepareUrl(String jdbcUrl) {
        // The qualified URL is returned even when nothing is migrated, and an
        // IllegalStateException from migrate reaches the caller. Example: jdbc:h2:data/pf;MODE=X
        // becomes jdbc:h2:./data/pf;MODE=X, and its path is data/pf resolved against the working
        // directory.
        String qualified = qualifyRelativeUrl(jdbcUrl);
        Path db = localPathOf(qualified);
        // A null path means a memory, network or other non-file URL, which has nothing to migrate.
        if (db != null) {
            new H2Migrator().migrate(db);
        }
        return qualified;
    }

    /**
     * Migrates the database behind a remote tcp: or ssl: JDBC URL if that is
     * due.
     *
     * @param jdbcUrl
     *            the JDBC URL of the remote database.
     * @param remoteBase
     *            the directory the database name in the URL is resolved
     *            against.
     */
    public static void migrateRemote(String jdbcUrl, Path remoteBase) {
        Path db = resolveRemotePath(jdbcUrl, remoteBase);
        if (db != null) {
            new H2Migrator().migrate(db);
        }
    }

    /**
     * The path of the database a remote URL names, resolved against the base
     * directory, or <code>null</code> if the URL names none.
     */
    static Path resolveRemotePath(String jdbcUrl, Path remoteBase) {
        if (jdbcUrl == null || remoteBase == null
            || !jdbcUrl.startsWith(JDBC_H2_PREFIX))
        {
            return null;
        }
        String rest = jdbcUrl.substring(JDBC_H2_PREFIX.length());
        String schemes = "tcp://";
        if (!rest.startsWith("tcp://") && !rest.startsWith("ssl://")) {
            return null;
        }
        String address = rest.substring(schemes.length());
        // Settings after the first semicolon are not part of the database name.
        int cut = address.indexOf(';');
        if (cut >= 0) {
            address = address.substring(0, cut);
        }
        int slash = address.indexOf('/');
        // No slash, or a slash as the last character, means the URL names a server but no
        // database.
        if (slash < 0 || slash + 1 >= address.length()) {
            return null;
        }
        String requested = address.substring(slash + 1);
        // An in-memory database on the server has no file to migrate.
        if (requested.isEmpty() || requested.startsWith("mem:")) {
            return null;
        }
        try {
            return remoteBase.resolve(requested).toAbsolutePath();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Prefixes a relative file path in an H2 URL with <code>./</code>, so that
     * it is explicitly relative to the working directory.
     *
     * @param jdbcUrl
     *            the JDBC URL, possibly relative.
     * @return Either the URL unchanged, or the same URL anchored in the working
     *         directory.
     */
    static String qualifyRelativeUrl(String jdbcUrl) {
        if (jdbcUrl == null || !jdbcUrl.startsWith(JDBC_H2_PREFIX)) {
            return jdbcUrl;
        }
        String rest = jdbcUrl.substring(JDBC_H2_PREFIX.length());
        String keep = JDBC_H2_PREFIX;
        if (rest.startsWith("file:")) {
            keep = keep + "file:";
            rest = rest.substring("file:".length());
        }
        // Memory, network and wrapper file systems keep their URL unchanged, as does anything not
        // starting with jdbc:h2:.
        for (String kind : NON_FILE_PREFIXES) {
            if (rest.startsWith(kind)) {
                return jdbcUrl;
            }
        }
        // Only the file part before the first semicolon is tested; the settings tail is appended
        // back unchanged.
        int cut = rest.indexOf(';');
        String file = cut < 0 ? rest : rest.substring(0, cut);
        String tail = cut < 0 ? "" : rest.substring(cut);
        // Empty names, home-relative names and names already starting with ./ or ../, with either
        // slash, keep their form.
        if (file.isEmpty() || file.startsWith("~") || file.startsWith("./")
            || file.startsWith("../") || file.startsWith(".\\")
            || file.startsWith("..\\"))
        {
            return jdbcUrl;
        }
        if (Paths.get(file).isAbsolute()) {
            return jdbcUrl;
        }
        // Example: jdbc:h2:file:db/pf;X becomes jdbc:h2:file:./db/pf;X; the file: prefix is kept
        // only when it was there.
        return keep + "./" + file + tail;
    }

    /**
     * The database a local file URL points at.
     *
     * @return Either the path to the database file, or <code>null</code> if the
     *         URL does not point at a local file database.
     */
    static Path localPathOf(String jdbcUrl) {
        if (jdbcUrl == null || !jdbcUrl.startsWith(JDBC_H2_PREFIX)) {
            return null;
        }
        String rest = jdbcUrl.substring(JDBC_H2_PREFIX.length());
        if (rest.startsWith("file:")) {
            rest = rest.substring("file:".length());
        }
        for (String kind : NON_FILE_PREFIXES) {
            if (rest.startsWith(kind)) {
                return null;
            }
        }
        // Same parsing as qualifyRelativeUrl, but the settings after the first semicolon are
        // dropped and a path is returned.
        int cut = rest.indexOf(';');
        String file = cut < 0 ? rest : rest.substring(0, cut);
        if (file.isEmpty()) {
            return null;
        }
        // A leading ~ is expanded to the user's home directory, so ~/pf/db becomes the home path
        // followed by /pf/db; any other relative name resolves against the working directory.
        if (file.startsWith("~")) {
            file = System.getProperty("user.home") + file.substring(1);
        }
        try {
            // The path is the database name without any file ending; migrate appends the H2
            // endings to it.
            return Paths.get(file).toAbsolutePath();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The migration itself, on a path that names the database.
     *
     * @throws IllegalStateException
     *             when the database could not be brought over.
     */
    private void migrate(Path db) {
        // Example: for /srv/pf the old file is /srv/pf.h2.db and the new one /srv/pf.mv.db.
        Path h2Db = siblingPath(db, H2_DB_SUFFIX);
        Path mvDb = siblingPath(db, MV_DB_SUFFIX);
        // Nothing to do without an old file, or once a new one exists, whether from an earlier
        // migration or from a fresh database.
        if (Files.notExists(h2Db) || Files.exists(mvDb)) {
            return;
        }
        Path marker = siblingPath(db, MIGRATED_MARKER_SUFFIX);
        if (Files.exists(marker)) {
            // Migrated before, but the new database is gone: migrating the
            // old file again would fall back to the data as it was then.
            throw new IllegalStateException("The database " + h2Db
                + " was already migrated to the H2 2.x format, but "
                + mvDb.getFileName() + " is gone. Migrating the old file "
                + "again would put the server back on the data as it stood at "
                + "the migration and lose everything written since. Restore "
                + mvDb.getFileName() + " from a backup. Only if that data is "
                + "truly gone, delete " + marker.getFileName()
                + " to start over from the old file.");
        }
        Path backup = siblingPath(db, BACKUP_DB_SUFFIX);
        Path script = siblingPath(db, MIGRATION_SCRIPT_SUFFIX);
        logInfo("Database " + h2Db.getFileName() + " was written by H2 1.x "
            + "and is brought over to the format of the H2 version this "
            + "server runs. The original is kept as " + backup.getFileName()
            + ". This runs once and can take a while on a large database.");
        try {
            // A backup left by an interrupted earlier attempt is not replaced, so it keeps the
            // state from before the first attempt.
            if (Files.notExists(backup)) {
                Files.copy(h2Db, backup, StandardCopyOption.COPY_ATTRIBUTES);
            }
            // The old stats are taken by the export before the script is written and the new ones
            // after the script has run, so both describe the same content.
            DatabaseStats oldContent = exportLegacy(db, script);
            DatabaseStats newContent = importScript(db, script);
            // Any difference in table count, row count or text length is a failed migration and
            // goes through the cleanup below.
            if (!oldContent.equals(newContent)) {
                throw new IllegalStateException("The migrated database does "
                    + "not hold what the original did (" + oldContent
                    + " became " + newContent + ")");
            }
            Files.deleteIfExists(script);
            // The marker comes last: if anything before it fails or the process stops, no marker
            // exists and the next start migrates again from the old file.
            Files.write(marker, ("Migrated to the H2 2.x format on "
                + new Date() + ". The database as it was before is at "
                + backup.getFileName() + ".")
                .getBytes(StandardCharsets.UTF_8));
            logInfo("Database migrated to the H2 2.x format: " + newContent
                + ". The database as it was before is kept at " + backup);
        } catch (Exception e) {
            // Remove a half-written new database and the script; the backup
            // stays.
            deleteQuietly(mvDb);
            deleteQuietly(script);
            throw new IllegalStateException("Unable to migrate the "
                + "database " + h2Db + " to the format of the H2 version "
                + "this server runs. The database was NOT changed and a "
                + "copy of it is at " + backup + ". The server cannot "
                + "start on it: an H2 1.x database is invisible to H2 2.x, "
                + "which would silently start on an empty one. " + e, e);
        }
    }

    /**
     * Reads the old database with H2 1.2.139 and writes its content down as a
     * script.
     */
    private DatabaseStats exportLegacy(Path db, Path script) throws Exception {
        // A fresh temporary copy of the jar is made on each call; the finally block deletes it
        // after the loader that opened it has been closed.
        Path legacyJar = extractLegacyDriver();
        try {
            // With the platform class loader as parent, the application's own
            // H2 classes stay out of sight of the legacy driver.
            try (URLClassLoader loader = new URLClassLoader(
                new URL[]{legacyJar.toUri().toURL()},
                ClassLoader.getPlatformClassLoader()))
            {
                // The driver is loaded and called by reflection because its classes are visible
                // only through this loader; the connection can still be cast to
                // java.sql.Connection, since that interface comes from the platform.
                Class<?> driverClass = Class
                    .forName("org.h2.Driver", true, loader);
                Object driver = driverClass.getDeclaredConstructor()
                    .newInstance();
                Method connect = driverClass.getMethod("connect",
                    String.class, Properties.class);
                Properties info = new Properties();
                info.setProperty("user", "sa");
                info.setProperty("password", "");
                Object connection;
                try {
                    // The URL is built from the absolute path without file ending, with fixed
                    // credentials sa and an empty password.
                    connection = connect.invoke(driver, JDBC_H2_PREFIX + db,
                        info);
                } catch (InvocationTargetException e) {
                    // The driver's own exception, such as an SQLException, is thrown instead of
                    // the reflection wrapper.
                    throw unwrapInvocation(e);
                }
                // A JDBC driver returns null from connect for a URL it does not handle.
                if (connection == null) {
                    throw new IllegalStateException("The H2 1.x driver did "
                        + "not accept " + db);
                }
                try (Connection con = (Connection) connection;
                        Statement statement = con.createStatement())
                {
                    logInfo("Reading the database with H2 "
                        + con.getMetaData().getDatabaseProductVersion());
                    // Stats are gathered before SCRIPT TO on the same connection, so they describe
                    // what the script captures.
                    DatabaseStats stats = collectStats(con);
                    // The script path goes into an SQL string literal.
                    statement.execute("SCRIPT TO '"
                        + quoteForScript(script) + "'");
                    return stats;
                }
            }
        } finally {
            deleteQuietly(legacyJar);
        }
    }

    /**
     * Runs the script into a new database of the current H2 version and
     * returns what it holds.
     */
    private DatabaseStats importScript(Path db, Path script)
        throws SQLException
    {
        // With the current driver the same suffix-less name creates the .mv.db file, which is why
        // migrate deletes that file on failure.
        String url = JDBC_H2_PREFIX + db;
        try (Connection con = DriverManager.getConnection(url, "sa", "");
                Statement statement = con.createStatement())
        {
            statement.execute("RUNSCRIPT FROM '" + quoteForScript(script)
                + "'");
            // Counts are taken on the same connection right after the script has run.
            return collectStats(con);
        }
    }

    /**
     * Copies the migration driver out of the resources into a temporary file,
     * for a class loader which can load its classes.
     */
    private Path extractLegacyDriver() throws IOException {
        // The context class loader finds the jar among the application's resources.
        ClassLoader loader = Thread.currentThread()
            .getContextClassLoader();
        try (InputStream jar = loader.getResourceAsStream(H2_LEGACY_JAR_PATH))
        {
            if (jar == null) {
                throw new IllegalStateException(
                    "The H2 1.x driver needed to read the database is not "
                    + "part of this build (" + H2_LEGACY_JAR_PATH + ")");
            }
            // The jar must be a real file because URLClassLoader is given a URL to it;
            // deleteOnExit covers a failed delete in exportLegacy.
            Path file = Files.createTempFile("h2-legacy", ".jar");
            Files.copy(jar, file, StandardCopyOption.REPLACE_EXISTING);
            file.toFile().deleteOnExit();
            return file;
        }
    }

    /**
     * A yardstick for the import: the tables, their rows and the characters
     * of text in them.
     */
    private DatabaseStats collectStats(Connection con) throws SQLException {
        int tables = 0;
        long rows = 0;
        long characters = 0;
        DatabaseMetaData meta = con.getMetaData();
        List<String> tableNames = new ArrayList<>();
        // Only tables of type TABLE in schema PUBLIC are counted, the same way on both databases.
        try (ResultSet found = meta.getTables(null, "PUBLIC", "%",
            new String[]{"TABLE"}))
        {
            while (found.next()) {
                // Names are gathered into a list, and the metadata result set is closed before any
                // count query runs.
                tableNames.add(found.getString("TABLE_NAME"));
            }
        }
        try (Statement statement = con.createStatement()) {
            for (String table : tableNames) {
                tables++;
                // Double quotes match the name exactly as the metadata reports it, case included.
                try (ResultSet count = statement.executeQuery(
                    "select count(*) from PUBLIC.\"" + table + "\""))
                {
                    count.next();
                    rows += count.getLong(1);
                }
                for (String column : listTextColumns(meta, table)) {
                    // rtrim drops trailing spaces so that padded CHAR values do not change the
                    // sum. SUM over an empty table is NULL, which getLong reads as 0. Example:
                    // rows 'ab ' and 'c' add 2 + 1 = 3.
                    try (ResultSet size = statement.executeQuery("select sum"
                        + "(length(rtrim(\"" + column + "\"))) from PUBLIC.\""
                        + table + "\""))
                    {
                        size.next();
                        characters += size.getLong(1);
                    }
                }
            }
        }
        return new DatabaseStats(tables, rows, characters);
    }

    /**
     * Names of the table's VARCHAR, CHAR and LONGVARCHAR columns; other column types, such as CLOB
     * or numbers, never enter the character count.
     */
    private List<String> listTextColumns(DatabaseMetaData meta, String table)
        throws SQLException
    {
        List<String> names = new ArrayList<>();
        try (ResultSet columns = meta.getColumns(null, "PUBLIC", table, "%")) {
            while (columns.next()) {
                int type = columns.getInt("DATA_TYPE");
                if (type == Types.VARCHAR || type == Types.CHAR
                    || type == Types.LONGVARCHAR)
                {
                    names.add(columns.getString("COLUMN_NAME"));
                }
            }
        }
        return names;
    }

    /**
     * The file named after the database path with the given suffix.
     */
    private static Path siblingPath(Path db, String suffix) {
        // Example: /srv/pf with .h2.db gives /srv/pf.h2.db, a file in the same directory.
        return db.resolveSibling(db.getFileName() + suffix);
    }

    /**
     * A path as the content of an H2 SQL string literal: forward slashes and
     * doubled single quotes.
     */
    private static String quoteForScript(Path path) {
        // Example: C:\data\it's.sql becomes C:/data/it''s.sql.
        return path.toString().replace('\\', '/').replace("'", "''");
    }

    /**
     * Failures are logged, not thrown, so cleanup never replaces the exception that led to it.
     */
    private void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            logWarning("Unable to remove " + path + " of the interrupted "
                + "database migration. " + e);
        }
    }

    /**
     * Hands back, not throws, the driver's exception; an Error or other non-Exception cause is
     * wrapped in an IllegalStateException so the caller can throw it as an Exception.
     */
    private static Exception unwrapInvocation(InvocationTargetException e) {
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        return cause instanceof Exception ? (Exception) cause
            : new IllegalStateException(cause);
    }

    /**
     * Three counts of a database whose equality decides whether the migration is accepted;
     * toString feeds the log and error messages.
     */
    static final class DatabaseStats {

        private final int tableCount;

        private final long rowCount;

        private final long charCount;

        DatabaseStats(int tableCount, long rowCount, long charCount) {
            this.tableCount = tableCount;
            this.rowCount = rowCount;
            this.charCount = charCount;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof DatabaseStats)) {
                return false;
            }
            DatabaseStats other = (DatabaseStats) obj;
            return tableCount == other.tableCount && rowCount == other.rowCount
                && charCount == other.charCount;
        }

        @Override
        public int hashCode() {
            return (int) (tableCount * 31L + rowCount * 31L + charCount);
        }

        @Override
        public String toString() {
            return tableCount + " tables, " + rowCount + " rows, "
                + charCount + " characters of text";
        }
    }
}
