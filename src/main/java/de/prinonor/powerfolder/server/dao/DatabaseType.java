/*
 * Maps a JDBC URL to a database kind by case-insensitive prefix and supplies the Hibernate dialect
 * class for that kind. OTHER has neither prefixes nor a dialect.
 */
package de.prinonor.powerfolder.server.dao;

import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.SQLServer2008Dialect;

/**
 * The kinds of database the server runs on, told apart by the JDBC URL. Each
 * known kind brings the Hibernate dialect to use with it. A database of
 * another kind needs its dialect in the config ('hibernate.dialect').
 */
public enum DatabaseType {

    H2(H2Dialect.class, "jdbc:h2:"),
    MYSQL(MySQL5InnoDBDialect.class, "jdbc:mysql:", "jdbc:mariadb:"),
    POSTGRESQL(PostgreSQLDialect.class, "jdbc:postgresql:"),
    MS_SQL(SQLServer2008Dialect.class, "jdbc:sqlserver:", "jdbc:jtds:sqlserver:"),
    /** Any other database. Its dialect comes from the config. */
    OTHER(null);

    /**
     * null only for OTHER, which is why getDialectName checks for null.
     */
    private final Class<? extends Dialect> dialectClass;
    private final String[] urlPrefixes;
    /**
     * State on an enum constant is shared by every user of that constant in the JVM; volatile
     * makes a newly set version visible to all threads.
     */
    private volatile String version;

    DatabaseType(Class<? extends Dialect> dialectClass, String... urlPrefixes) {
        this.dialectClass = dialectClass;
        this.urlPrefixes = urlPrefixes;
    }

    /**
     * @param url
     *            the JDBC connection URL, may be null.
     * @return the type of database the URL points at, {@link #OTHER} if no
     *         known type matches. Never null.
     */
    public static DatabaseType fromUrl(String url) {
        if (url != null) {
            String lowerUrl = url.trim().toLowerCase();
            // Constants are tried in declaration order and the first matching prefix wins. OTHER
            // has no prefixes, so it is reached only by the final return; e.g.
            // 'jdbc:jtds:sqlserver:...' gives MS_SQL and 'jdbc:oracle:...' gives OTHER.
            for (DatabaseType type : values()) {
                for (String prefix : type.urlPrefixes) {
                    if (lowerUrl.startsWith(prefix)) {
                        return type;
                    }
                }
            }
        }
        return OTHER;
    }

    /**
     * @return the Hibernate dialect for this database, null if it has to be
     *         configured.
     */
    public Class<? extends Dialect> getDialectClass() {
        return dialectClass;
    }

    /**
     * @return the class name of the dialect, null if it has to be configured.
     */
    public String getDialectName() {
        return dialectClass != null ? dialectClass.getName() : null;
    }

    /**
     * Remembers the product version the database reported on opening.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // E.g. POSTGRESQL with version 13.4 prints 'POSTGRESQL v13.4', and without a version just
        // 'POSTGRESQL'.
        return version != null ? name() + " v" + version : name();
    }
}
