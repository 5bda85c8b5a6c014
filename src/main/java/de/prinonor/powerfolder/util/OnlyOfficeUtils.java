/*
 * Reads the document server settings from the controller's configuration and derives from them the
 * editor's base URL, a read-only flag and a session timeout. It also probes the server over HTTP
 * and maps legacy office extensions to the ones the server saves. All methods are static and keep
 * no state, reading the configuration on each call. The account-aware getURL picks between two
 * configured servers, and getNativeFilename builds on getNativeExtension.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.security.Account;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Settings of the ONLYOFFICE document server integration. The server's URL and the handled
 * extensions are the settings of {@link InlineViewProvider#ONLYOFFICE}; the rest are
 * ConfigurationServerEntry ONLYOFFICE_*.
 */
public final class OnlyOfficeUtils {

    private static final Logger LOG = Logger.getLogger(OnlyOfficeUtils.class.getName());
    /**
     * Bounds both connecting and reading in the health check to five seconds each.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    /** Old binary formats that the document server saves in their OOXML successor. */
    private static final Map<String, String> NATIVE_EXTENSIONS =
        Map.of("doc", "docx", "xls", "xlsx", "ppt", "pptx");

    private OnlyOfficeUtils() {
    }

    /**
     * @return true if a document server URL and at least one extension are configured
     */
    public static boolean isEnabled(Controller controller) {
        return InlineViewProvider.ONLYOFFICE.isUsed(controller);
    }

    /**
     * @return the document server URL without trailing slash; "" if none is configured
     */
    public static String getURL(Controller controller) {
        return Util.removeLastSlashFromURI(InlineViewProvider.ONLYOFFICE.getConfigValue(
            controller, InlineViewProvider.ConfigEntryType.URL));
    }

    /**
     * @return the URL of the document server for accounts that are not pro users, without
     *         trailing slash; null if none is configured
     */
    public static String getFreeURL(Controller controller) {
        String url = ConfigurationServerEntry.ONLYOFFICE_FREE_URL.getValue(controller);
        return StringUtils.isBlank(url) ? null : Util.removeLastSlashFromURI(url.trim());
    }

    /**
     * @return the document server the account's editor uses: {@link #getFreeURL(Controller)}
     *         for an account that is no pro user when such a server is configured, else
     *         {@link #getURL(Controller)}
     */
    public static String getURL(Controller controller, Account account) {
        String freeURL = getFreeURL(controller);
        // A null account gets the main URL, as do pro users, and every account does when no free
        // server is configured.
        if (freeURL != null && account != null && !account.isProUser()) {
            return freeURL;
        }
        return getURL(controller);
    }

    /**
     * @return true if documents may only be viewed, not edited
     */
    public static boolean isReadOnly(Controller controller) {
        return ConfigurationServerEntry.ONLYOFFICE_READ_ONLY.getValueBoolean(controller);
    }

    /**
     * @return the time in milliseconds after which an editor session without sign of life
     *         expires
     */
    public static long getSessionTimeout(Controller controller) {
        Integer seconds = ConfigurationServerEntry.ONLYOFFICE_SESSION_TIMEOUT_SECONDS
            .getValueInt(controller);
        // A missing value and a zero or negative one both fall back to the entry's default; for
        // example, 120 seconds gives 120000 ms.
        if (seconds == null || seconds <= 0) {
            seconds = Integer.valueOf(
                ConfigurationServerEntry.ONLYOFFICE_SESSION_TIMEOUT_SECONDS.getDefaultValue());
        }
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * Asks the document server's health check ({@code <url>/healthcheck}).
     *
     * @return true if it answers 200 with "true"
     */
    public static boolean isReachable(Controller controller) {
        String url = getURL(controller);
        if (StringUtils.isBlank(url)) {
            return false;
        }
        try {
            // A URL that is not HTTP makes this cast throw ClassCastException, a RuntimeException
            // caught below, so the method answers false instead of failing.
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "/healthcheck")
                .openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Any status other than 200 counts as unreachable without reading the body.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                try (InputStream in = connection.getInputStream()) {
                    // At most 64 bytes are read, enough for the expected "true", so a large body
                    // is never buffered; surrounding whitespace and case are ignored.
                    String body = new String(in.readNBytes(64), StandardCharsets.UTF_8).trim();
                    return "true".equalsIgnoreCase(body);
                }
            } finally {
                // Disconnect runs on every path once the connection exists, including the early
                // false return.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            LOG.fine("ONLYOFFICE not reachable at " + url + ": " + e);
            return false;
        }
    }

    /**
     * @return the extension a document of that extension is saved with by the document server:
     *         "docx", "xlsx" and "pptx" for "doc", "xls" and "ppt", else the extension itself
     */
    public static String getNativeExtension(String extension) {
        if (extension == null) {
            return null;
        }
        // The lookup ignores case, but an unmapped extension comes back unchanged in its original
        // case, so "DOC" gives "docx" while "Txt" stays "Txt".
        String nativeExt = NATIVE_EXTENSIONS.get(extension.toLowerCase(Locale.ROOT));
        return nativeExt != null ? nativeExt : extension;
    }

    /**
     * @return the file name with the extension the document server saves it with, e.g.
     *         "a/report.doc" becomes "a/report.docx"
     */
    public static String getNativeFilename(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // A dot before the last '/' belongs to a directory name, so "a.b/c" has no extension and
        // is returned as is; only '/' is treated as a separator here.
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return fileName;
        }
        // For "a/report.doc" the dot is at index 8, so "a/report." is kept and "doc" becomes
        // "docx"; a trailing dot gives an empty extension, which stays empty.
        return fileName.substring(0, dot + 1) + getNativeExtension(fileName.substring(dot + 1));
    }
}
