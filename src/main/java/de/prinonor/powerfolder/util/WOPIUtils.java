/*
 * Reads the WOPI settings through the InlineViewProvider.WOPI entry and the read-only server flag,
 * and probes the configured host over HTTP. isReachable builds on getURL and appends the discovery
 * path to the URL that has no trailing slash, so a configured URL ending in '/' gives no double
 * slash. No state is kept between calls; each check reads the configuration again.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Logger;

/**
 * Settings of the WOPI host integration (online office editing). The host's URL and the
 * handled extensions are the settings of {@link InlineViewProvider#WOPI}.
 */
public final class WOPIUtils {

    private static final Logger LOG = Logger.getLogger(WOPIUtils.class.getName());
    /**
     * Used for both the connect timeout and the read timeout, so one probe can block for roughly
     * ten seconds in total.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private WOPIUtils() {
    }

    /**
     * @return true if a WOPI host URL and at least one extension are configured
     */
    public static boolean isEnabled(Controller controller) {
        return InlineViewProvider.WOPI.isUsed(controller);
    }

    /**
     * @return the WOPI host URL without trailing slash; "" if none is configured
     */
    public static String getURL(Controller controller) {
        return Util.removeLastSlashFromURI(InlineViewProvider.WOPI.getConfigValue(controller,
            InlineViewProvider.ConfigEntryType.URL));
    }

    /**
     * @return true if documents may only be viewed, not edited
     */
    public static boolean isReadOnly(Controller controller) {
        return ConfigurationServerEntry.WOPI_READ_ONLY.getValueBoolean(controller);
    }

    /**
     * Asks the host for its discovery ({@code <url>/hosting/discovery}).
     *
     * @return true if it answers 200
     */
    public static boolean isReachable(Controller controller) {
        String url = getURL(controller);
        // Covers an unconfigured host, so no connection is tried in that case.
        if (StringUtils.isBlank(url)) {
            return false;
        }
        try {
            // A URL whose scheme is not HTTP(S) gives a connection of another type, and the cast
            // then throws a ClassCastException. The RuntimeException branch turns that into false,
            // as the IOException branch does for a malformed URL.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                url + "/hosting/discovery").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                // Disconnecting in finally releases the connection whether the status check
                // returns or throws.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            LOG.fine("WOPI host not reachable at " + url + ": " + e);
            return false;
        }
    }
}
