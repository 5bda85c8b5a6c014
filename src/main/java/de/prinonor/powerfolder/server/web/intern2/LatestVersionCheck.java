/*
 * Looks up the newest program version for a controller and caches the result per controller for an
 * hour. getLatestVersion returns the cached entry while the configured URL is unchanged and the
 * entry is less than an hour old. Otherwise read fetches the first line over the network, and the
 * result is stored with the current time, even when it is null.
 */
package de.prinonor.powerfolder.server.web.intern2;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The latest program version, read from the first line of the text file at UPDATE_VERSION_URL
 * and kept for an hour.
 */
public final class LatestVersionCheck {

    private static final Logger LOG = Logger.getLogger(LatestVersionCheck.class.getName());

    private static final long CACHE_MS = 60L * 60L * 1000L;
    private static final int TIMEOUT_MS = 10_000;

    /**
     * Each entry holds the URL as configured at [0], the version or null at [1], and the read time
     * in ms as a Long at [2]. A WeakHashMap is not thread-safe, so every access holds its lock.
     */
    private static final Map<Controller, Object[]> CACHE = new WeakHashMap<>();

    private LatestVersionCheck() {
    }

    /**
     * @param controller
     * @return the latest version (e.g. "28.1.102"), null if no URL is set or it cannot be read.
     */
    public static String getLatestVersion(Controller controller) {
        String url = ConfigurationEntry.UPDATE_VERSION_URL.getValue(controller);
        if (StringUtils.isBlank(url)) {
            return null;
        }
        synchronized (CACHE) {
            Object[] cached = CACHE.get(controller);
            // Compares the untrimmed URL as it is stored, so a change to UPDATE_VERSION_URL
            // discards the old entry at once.
            if (cached != null && url.equals(cached[0])
                && System.currentTimeMillis() - (Long) cached[2] < CACHE_MS)
            {
                return (String) cached[1];
            }
        }
        // The read happens outside the lock so a slow host does not block other lookups; two
        // callers may both read, and the later put wins.
        String version = read(url.trim());
        synchronized (CACHE) {
            // A failed read is stored as null too, so an unreachable host is not asked again until
            // the hour has passed.
            CACHE.put(controller, new Object[]{url, version, System.currentTimeMillis()});
        }
        return version;
    }

    private static String read(String url) {
        try {
            URLConnection con = new URL(url).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            try (BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)))
            {
                String line = in.readLine();
                // Only the first line counts: a file starting with "28.1.102" gives "28.1.102",
                // and an empty file or a blank first line gives null.
                return line != null && !line.isBlank() ? line.trim() : null;
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "Unable to read latest version from " + url + ": " + e);
            return null;
        }
    }
}
