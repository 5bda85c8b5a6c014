/*
 * Fetches a properties file of config keys from a server, given either the file's own URL or the
 * server's web URL. Each call returns a new Properties object holding whatever keys the file
 * contains.
 */
package de.prinonor.powerfolder.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Loads configurations that servers hand out to their clients.
 */
public final class ConfigurationLoader {

    /** Where a server offers the client profiles, below its web URL. */
    private static final String CLIENT_DEPLOYMENT_PATH = "/client_deployment/";
    /** The profile a client gets when it names none. */
    private static final String DEFAULT_PROFILE = "Default.config";
    private static final int TIMEOUT_MILLIS = 10_000;

    private ConfigurationLoader() {
    }

    /**
     * Loads the pre-configuration (a properties file of config keys) a server hands out to its
     * clients.
     *
     * @param url
     *            the URL of a ".config" file, or the web URL of a server: then its default
     *            profile {@code <url>/client_deployment/Default.config} is loaded
     * @return the properties read
     * @throws IOException
     *             if the URL is invalid, the server does not answer with 200 or the file can not
     *             be read
     */
    public static Properties loadPreConfiguration(String url) throws IOException {
        Reject.ifBlank(url, "URL is blank");
        String location = url.trim();
        // Only a path ending in ".config", in any case, is taken as the file itself. Anything else
        // gets the default profile path appended to the result of Util.removeLastSlashFromURI.
        if (!location.toLowerCase().endsWith(".config")) {
            location = Util.removeLastSlashFromURI(location) + CLIENT_DEPLOYMENT_PATH
                + DEFAULT_PROFILE;
        }
        URLConnection connection = new URL(location).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Only HTTP(S) connections are status-checked; other URL schemes are read directly.
        // getResponseCode sends the request, so a non-200 answer fails before any body is read.
        if (connection instanceof HttpURLConnection http) {
            int status = http.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                http.disconnect();
                throw new IOException("Unable to load pre-configuration from " + location
                    + ": HTTP " + status);
            }
        }
        Properties properties = new Properties();
        // Read as UTF-8 through a Reader, so characters outside Latin-1 are kept, rather than the
        // ISO-8859-1 reading that Properties.load(InputStream) would apply.
        try (InputStream in = connection.getInputStream();
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
        {
            properties.load(reader);
        }
        return properties;
    }
}
