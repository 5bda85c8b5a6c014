/*
 * Static helpers with no instances. normalize gives each web URL one canonical spelling.
 * isReachable uses that spelling as the key of a process-wide cache of HEAD probe results, so
 * different spellings of one server share one entry and at most about one probe per minute.
 */
package de.prinonor.powerfolder.server.net;

import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Web URLs of servers: one spelling per server, and whether a server answers.
 */
public final class UrlNormalizer {

    private static final int TIMEOUT_MS = 5000;
    /** How long a reachability result is reused. */
    private static final long REACHABLE_CACHE_MILLIS = 60_000L;

    /** Web URL -> {time of the check, 1 if reachable}. */
    private static final Map<String, long[]> REACHABLE = new ConcurrentHashMap<>();

    private UrlNormalizer() {
    }

    /**
     * @return the URL with lower-case scheme and host, without default port, trailing slash,
     *         query and fragment; e.g. "HTTPS://Cloud.Example.com:443/" becomes
     *         "https://cloud.example.com". A value that is no URL is returned trimmed.
     */
    public static String normalize(String url) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        String trimmed = url.trim();
        try {
            URI uri = new URI(trimmed);
            // Values without a scheme or host, such as "cloud.example.com/x", keep their trimmed
            // text minus trailing slashes.
            if (uri.getScheme() == null || uri.getHost() == null) {
                return stripSlashes(trimmed);
            }
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            // Only the scheme's own default port is dropped; e.g. http with port 443 keeps ":443".
            if ("http".equals(scheme) && port == 80 || "https".equals(scheme) && port == 443) {
                port = -1;
            }
            // The raw path keeps percent escapes as given; user info, query and fragment are not
            // carried over.
            String path = uri.getRawPath() != null ? stripSlashes(uri.getRawPath()) : "";
            return scheme + "://" + uri.getHost().toLowerCase(Locale.ROOT)
                + (port > 0 ? ":" + port : "") + path;
        } catch (URISyntaxException e) {
            return stripSlashes(trimmed);
        }
    }

    /**
     * @return true if the web URL of the server answers HTTP (any status) within a few seconds.
     *         The result is reused for a minute.
     */
    public static boolean isReachable(ServerInfo server) {
        if (server == null || StringUtils.isBlank(server.getWebUrl())) {
            return false;
        }
        String url = normalize(server.getWebUrl());
        long now = System.currentTimeMillis();
        long[] cached = REACHABLE.get(url);
        // An answer younger than a minute is reused. Older entries are overwritten by the new
        // probe, never removed, so the map holds one entry per distinct URL ever checked.
        if (cached != null && now - cached[0] < REACHABLE_CACHE_MILLIS) {
            return cached[1] == 1;
        }
        boolean reachable;
        HttpURLConnection connection = null;
        try {
            // A scheme that yields no HttpURLConnection throws ClassCastException and counts as
            // unreachable.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Any HTTP status, even 404 or an unfollowed redirect, counts as reachable; refused or
            // timed-out connections do not.
            connection.setRequestMethod("HEAD");
            connection.setInstanceFollowRedirects(false);
            reachable = connection.getResponseCode() > 0;
        } catch (IOException | ClassCastException e) {
            reachable = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Two threads that miss the cache at once both probe, and the later put wins.
        REACHABLE.put(url, new long[]{now, reachable ? 1 : 0});
        return reachable;
    }

    private static String stripSlashes(String s) {
        String result = s;
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
