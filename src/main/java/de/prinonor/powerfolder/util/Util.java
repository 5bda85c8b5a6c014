/*
 * Static helpers without shared state: value conversions, version comparison, array splitting,
 * inspection of exception chains and copying of resources. The exception checks walk a throwable's
 * cause chain through next, which also follows SQLException's next-exception links and stops at
 * self-references. copyResourceTo has openResource look for the input in the context class loader,
 * then in this class's loader, then in an optional file, before it writes the target.
 */
package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Assorted static helpers.
 */
public final class Util {

    private static final Logger LOG = Logger.getLogger(Util.class.getName());

    private Util() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * @return a new, empty concurrent map
     */
    public static <K, V> ConcurrentHashMap<K, V> createConcurrentHashMap() {
        return new ConcurrentHashMap<>();
    }

    /**
     * @return the characters of the string, null for null
     */
    public static char[] toCharArray(String str) {
        return str == null ? null : str.toCharArray();
    }

    /**
     * @return the string of the characters, null for null
     */
    public static String toString(char[] chars) {
        return chars == null ? null : new String(chars);
    }

    /**
     * @return the URI without one trailing slash; null for null. "/a/b/" becomes "/a/b".
     */
    public static String removeLastSlashFromURI(String uri) {
        if (uri != null && uri.endsWith("/")) {
            // Only one slash is removed: "/a//" becomes "/a/".
            return uri.substring(0, uri.length() - 1);
        }
        return uri;
    }

    /**
     * @return the string encoded for use in an URL query (UTF-8), "" for null
     */
    public static String encodeForURL(String str) {
        if (str == null) {
            return "";
        }
        // URLEncoder produces form encoding, so a space becomes "+": "a b&c" becomes "a+b%26c".
        return URLEncoder.encode(str, StandardCharsets.UTF_8);
    }

    /**
     * @return the MD5 digest of the data
     */
    public static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as unchecked so callers need not handle the checked exception.
            throw new IllegalStateException("MD5 not available", e);
        }
    }

    /**
     * Compares two dotted version strings number by number ("16.2" &lt; "16.10"). Missing parts
     * count as 0, non-digit characters separate parts.
     *
     * @return true if {@code versionA} is newer than {@code versionB}; false if either is blank.
     *         Example: compareVersions("2.1", "2.0.9") is true, so
     *         compareVersions(minimum, remote) tells that the remote version is older than the
     *         minimum.
     */
    public static boolean compareVersions(String versionA, String versionB) {
        // A blank side cannot be compared and counts as not newer.
        if (StringUtils.isBlank(versionA) || StringUtils.isBlank(versionB)) {
            return false;
        }
        long[] a = versionParts(versionA);
        long[] b = versionParts(versionB);
        // Runs to the longer length, padding with 0: "2.1" vs "2.0.9" is [2,1] vs [2,0,9] and is
        // decided at index 1 because 1 > 0; "1.0" vs "1" are equal and give false.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long pa = i < a.length ? a[i] : 0;
            long pb = i < b.length ? b[i] : 0;
            if (pa != pb) {
                return pa > pb;
            }
        }
        return false;
    }

    private static long[] versionParts(String version) {
        // Splitting on runs of non-digits turns "16.2-beta3" into 16, 2 and 3; a leading non-digit
        // leaves an empty first piece, which the filter drops.
        return Arrays.stream(version.trim().split("\\D+"))
            .filter(s -> !s.isEmpty())
            .mapToLong(s -> {
                try {
                    return Long.parseLong(s);
                } catch (NumberFormatException e) {
                    // A run of digits too long for a long counts as the largest possible part, so
                    // a version containing one compares as newer.
                    return Long.MAX_VALUE;
                }
            })
            .toArray();
    }

    /**
     * Splits the array into consecutive chunks of at most {@code size} elements. Example: 4500
     * elements in chunks of 2000 give 2000, 2000 and 500.
     */
    public static List<String[]> splitArray(String[] array, int size) {
        // Checked first because a size of 0 would never advance the loop index.
        Reject.ifTrue(size <= 0, "Chunk size must be positive: " + size);
        List<String[]> chunks = new ArrayList<>();
        // Each chunk is a copy; an empty array gives an empty list, and a null array fails on
        // array.length.
        for (int i = 0; i < array.length; i += size) {
            chunks.add(Arrays.copyOfRange(array, i, Math.min(array.length, i + size)));
        }
        return chunks;
    }

    // Exceptions *************************************************************

    /**
     * @return the innermost cause of the throwable (the throwable itself if it has none)
     */
    public static Throwable getRootCause(Throwable t) {
        Throwable root = t;
        // Stops at a throwable that names itself as its cause, so such a self-reference does not
        // loop; a null argument returns null.
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }

    /**
     * @return true if the throwable or one of its causes reports a database deadlock (MySQL
     *         "Deadlock found", SQL state 40001 or error code 1213).
     */
    public static boolean isMySQLDeadlock(Throwable t) {
        for (Throwable c = t; c != null; c = next(c)) {
            // SQL state 40001 or vendor code 1213 marks a deadlock; the message test also catches
            // wrapping exceptions that carry the text without being SQLExceptions.
            if (c instanceof SQLException sql
                && ("40001".equals(sql.getSQLState()) || sql.getErrorCode() == 1213))
            {
                return true;
            }
            if (c.getMessage() != null && c.getMessage().contains("Deadlock found")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the throwable or one of its causes is Hibernate's StaleStateException (a
     *         row changed or deleted by another transaction).
     */
    public static boolean isStaleStateException(Throwable t) {
        for (Throwable c = t; c != null; c = next(c)) {
            // Every level of the chain is tested, so a StaleStateException wrapped in other
            // exceptions is still found.
            if (c instanceof org.hibernate.StaleStateException) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the throwable or one of its causes reports a violated unique key
     *         (SQL state 23505 or 23000, "Duplicate entry", "Unique index or primary key").
     */
    public static boolean isDuplicateEntryException(Throwable t) {
        for (Throwable c = t; c != null; c = next(c)) {
            // Either SQL state on any level of the chain counts as a violated unique key.
            if (c instanceof SQLException sql
                && ("23505".equals(sql.getSQLState()) || "23000".equals(sql.getSQLState())))
            {
                return true;
            }
            String msg = c.getMessage();
            // The message tests catch exceptions that carry the driver's text but no SQL state,
            // such as a wrapper that only copies the message.
            if (msg != null && (msg.contains("Duplicate entry")
                || msg.contains("Unique index or primary key violation")))
            {
                return true;
            }
        }
        return false;
    }

    private static Throwable next(Throwable t) {
        Throwable cause = t.getCause();
        // A SQLException without a cause may still chain further errors through getNextException,
        // which is followed instead.
        if (cause == null && t instanceof SQLException sql) {
            cause = sql.getNextException();
        }
        // Returning null for a self-cause ends the callers' loops.
        return cause == t ? null : cause;
    }

    // Resources **************************************************************

    /**
     * Copies a class path resource to a file. When the resource is missing, the file
     * {@code altLocation} (if given) is copied instead.
     *
     * @param resource
     *            class path name, e.g. "documents/new.docx"
     * @param altLocation
     *            a file to use when the resource is not found, may be null
     * @param target
     *            the file to write
     * @param overwrite
     *            whether an existing target is replaced; if false it is left as it is
     * @param quiet
     *            if true a missing resource is not logged
     * @return true if the target was written
     */
    public static boolean copyResourceTo(String resource, String altLocation, Path target,
        boolean overwrite, boolean quiet)
    {
        // Checked before any resource is opened, so an existing target with overwrite false costs
        // no I/O and returns false.
        if (!overwrite && Files.exists(target)) {
            return false;
        }
        // try-with-resources also closes a stream opened on the alternative file; a null resource
        // is allowed there and skipped on close.
        try (InputStream in = openResource(resource, altLocation)) {
            if (in == null) {
                if (!quiet) {
                    LOG.warning("Resource not found: " + resource);
                }
                return false;
            }
            if (target.getParent() != null) {
                // Missing parent directories are created first, since Files.copy does not create
                // them.
                Files.createDirectories(target.getParent());
            }
            // REPLACE_EXISTING is needed because overwrite true reaches this point with the target
            // possibly present.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unable to copy resource " + resource + " to " + target + ". "
                + e);
            return false;
        }
    }

    private static InputStream openResource(String resource, String altLocation)
        throws IOException
    {
        // The thread's context class loader may be null, hence the check before using it.
        InputStream in = Thread.currentThread().getContextClassLoader() != null
            ? Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)
            : null;
        // Falls back to the loader that loaded this class.
        if (in == null) {
            in = Util.class.getClassLoader().getResourceAsStream(resource);
        }
        // The alternative file is used only if it is an existing regular file; otherwise null is
        // returned and the caller reports the resource as missing unless quiet.
        if (in == null && StringUtils.isNotBlank(altLocation)) {
            Path alt = Paths.get(altLocation);
            if (Files.isRegularFile(alt)) {
                in = Files.newInputStream(alt);
            }
        }
        return in;
    }
}
