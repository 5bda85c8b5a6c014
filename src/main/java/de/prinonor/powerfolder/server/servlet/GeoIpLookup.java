/*
 * Resolves a client IP address to country, region, city and coordinates with one synchronous HTTP
 * GET to a JSON service, made inside the constructor, and exposes the parsed fields through
 * getters. Input that is not a literal public address skips the request entirely. Any failure
 * leaves every field null and hasResult false. Nothing changes after construction, so each
 * instance is a fixed snapshot of one lookup.
 */
package de.prinonor.powerfolder.server.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up the location of a client's IP address at a GeoIP web service. Callers do this only
 * when the setting WEB_GEO_IP is on; the lookup happens in the constructor.
 * <p>
 * The service URL is "https://ipwho.is/{ip}"; the JVM system property {@value #URL_PROPERTY}
 * replaces it (e.g. with a local stand-in). The service answers JSON with the fields success,
 * country, country_code, region, region_code, city, latitude and longitude. Loopback, private
 * and link-local addresses are not looked up.
 */
public class GeoIpLookup {

    private static final Logger LOG = Logger.getLogger(GeoIpLookup.class.getName());

    /**
     * System property with the service URL; "{ip}" in it is replaced by the address.
     */
    public static final String URL_PROPERTY = "geoip.url";

    private static final String DEFAULT_URL = "https://ipwho.is/{ip}";

    /**
     * Used for both the connect and the read timeout; the constructor blocks its caller until the
     * request ends or one of them expires.
     */
    private static final int TIMEOUT_MS = 5000;

    /**
     * Literal IPv4 or IPv6 addresses only: a host name is never resolved.
     */
    private static final Pattern IP_LITERAL = Pattern.compile("[0-9a-fA-F:.]+");

    private String country;
    private String countryCode;
    private String region;
    private String regionCode;
    private String city;
    private String latitude;
    private String longitude;
    /**
     * Stays false unless a lookup both completed and yielded a country name or country code.
     */
    private boolean result;

    /**
     * Looks up the address.
     *
     * @param ip
     *            the client's IP address
     */
    public GeoIpLookup(String ip) {
        // Null, blank or non-public input leaves the object with no result and makes no network
        // call.
        if (isPublicAddress(ip)) {
            lookup(ip.trim());
        }
    }

    /**
     * @return true if the service knew the address.
     */
    public boolean hasResult() {
        return result;
    }

    /**
     * @return the country name, e.g. "Germany".
     */
    public String getCountry() {
        return country;
    }

    /**
     * @return the ISO country code, e.g. "DE".
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @return the region (state) name, e.g. "Bavaria".
     */
    public String getRegion() {
        return region;
    }

    /**
     * @return the region (state) code, e.g. "BY".
     */
    public String getRegionCode() {
        return regionCode;
    }

    /**
     * @return the city.
     */
    public String getCity() {
        return city;
    }

    /**
     * @return the latitude as decimal text.
     */
    public String getLatitude() {
        return latitude;
    }

    /**
     * @return the longitude as decimal text.
     */
    public String getLongitude() {
        return longitude;
    }

    /**
     * Returns false for null, blank, non-literal or unparseable input and for loopback, private,
     * link-local, wildcard and multicast addresses, none of which a public service can locate.
     */
    private static boolean isPublicAddress(String ip) {
        if (ip == null || ip.isBlank() || !IP_LITERAL.matcher(ip.trim()).matches()) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(ip.trim());
            return !(address.isLoopbackAddress() || address.isSiteLocalAddress()
                || address.isLinkLocalAddress() || address.isAnyLocalAddress()
                || address.isMulticastAddress());
        } catch (UnknownHostException e) {
            // Reached when text passes the character check but getByName still cannot turn it into
            // an address; it is then treated as non-public.
            return false;
        }
    }

    private void lookup(String ip) {
        // The address is URL-encoded before it replaces "{ip}", so an IPv6 address's colons become
        // %3A in the URL; a property value without "{ip}" is used as is for every address.
        String url = System.getProperty(URL_PROPERTY, DEFAULT_URL)
            .replace("{ip}", URLEncoder.encode(ip, StandardCharsets.UTF_8));
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setRequestProperty("Accept", "application/json");
            // Any status other than 200 ends the lookup with hasResult false; the status is only
            // logged at FINE level.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOG.fine("GeoIP lookup of " + ip + " answered HTTP " + con.getResponseCode());
                return;
            }
            JSONObject json;
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                // The whole body is buffered and decoded as UTF-8 before parsing, so a non-JSON
                // body throws JSONException, which the catch below logs.
                json = new JSONObject(buf.toString(StandardCharsets.UTF_8));
            }
            // A missing success field counts as success; only an explicit false stops here,
            // leaving all fields null.
            if (!json.optBoolean("success", true)) {
                return;
            }
            country = blankToNull(json.optString("country", null));
            countryCode = blankToNull(json.optString("country_code", null));
            region = blankToNull(json.optString("region", null));
            regionCode = blankToNull(json.optString("region_code", null));
            city = blankToNull(json.optString("city", null));
            // Coordinates are kept as the text of the JSON value the service sent, e.g. the number
            // 48.13 becomes "48.13".
            latitude = json.has("latitude") ? String.valueOf(json.get("latitude")) : null;
            longitude = json.has("longitude") ? String.valueOf(json.get("longitude")) : null;
            // City or region alone does not count as a result: an answer with only a city keeps
            // hasResult false although getCity returns it.
            result = country != null || countryCode != null;
        } catch (IOException | JSONException e) {
            // Network and parse errors are not passed to the caller; they are logged at FINE level
            // and the lookup simply has no result.
            LOG.log(Level.FINE, "GeoIP lookup of " + ip + " failed: " + e);
        } finally {
            if (con != null) {
                // Runs on every path, including the early returns above, so the connection is
                // always released.
                con.disconnect();
            }
        }
    }

    /**
     * Trims non-blank values and turns missing or whitespace-only fields into null, so getters
     * never return "" or padded text.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
