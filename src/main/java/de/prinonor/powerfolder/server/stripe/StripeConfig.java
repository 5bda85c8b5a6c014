/*
 * Builds an HTTP client for the Stripe REST API from the server configuration and issues
 * authenticated GET calls that return parsed JSON. StripeConfig.of is the only way to get an
 * instance, and it yields null when no secret key is set, so callers must check for null before
 * calling get. The base URL and key are fixed per instance, and the one HttpClient is reused for
 * every request of that instance.
 */
package de.prinonor.powerfolder.server.stripe;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Access to the Stripe REST API as configured (STRIPE_API_URL, STRIPE_SECRET_KEY),
 * and the countries Stripe takes payments from.
 */
public class StripeConfig {

    /** ISO codes of the countries Stripe takes payments from, for the billing form. */
    public static final List<String> SUPPORTED_STRIPE_COUNTRIES = List.of("AE", "AT", "AU",
        "BE", "BG", "BR", "CA", "CH", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR", "GB", "GI",
        "GR", "HK", "HR", "HU", "IE", "IN", "IT", "JP", "LI", "LT", "LU", "LV", "MT", "MX", "MY",
        "NL", "NO", "NZ", "PL", "PT", "RO", "SE", "SG", "SI", "SK", "TH", "US");

    /**
     * Serves twice: as the connect timeout of the client and as the timeout of each request. So a
     * call waits at most about 20 s to connect and 20 s for the answer.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private final String apiUrl;
    private final String secretKey;
    private final HttpClient client;

    /**
     * @return the API access configured on the controller's server, null if
     *         Stripe is not set up.
     */
    public static StripeConfig of(Controller controller) {
        String key = ConfigurationServerEntry.STRIPE_SECRET_KEY.getValue(controller);
        if (StringUtils.isBlank(key)) {
            return null;
        }
        // The key is trimmed so stray whitespace from the configuration does not end up in the
        // Authorization header. The URL is passed as read and checked in the constructor.
        return new StripeConfig(
            ConfigurationServerEntry.STRIPE_API_URL.getValue(controller), key.trim());
    }

    private StripeConfig(String apiUrl, String secretKey) {
        Reject.ifBlank(apiUrl, "Stripe API URL is blank");
        this.apiUrl = apiUrl.endsWith("/") ? apiUrl.substring(0, apiUrl.length() - 1)
            : apiUrl;
        this.secretKey = secretKey;
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    }

    /**
     * GETs a resource of the API.
     *
     * @param path
     *            e.g. "/v1/customers".
     * @param query
     *            the query parameters.
     * @return the JSON answer.
     * @throws IOException
     *             if Stripe could not be reached or answered with an error.
     */
    public JSONObject get(String path, Map<String, String> query) throws IOException {
        String queryString = query.entrySet().stream()
            .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
            .collect(Collectors.joining("&"));
        // HTTP Basic authentication uses the secret key as user name and an empty password, hence
        // the colon after the key.
        String auth = Base64.getEncoder().encodeToString(
            (secretKey + ":").getBytes(StandardCharsets.UTF_8));
        HttpRequest request = HttpRequest.newBuilder(
            URI.create(apiUrl + path + (queryString.isEmpty() ? "" : "?" + queryString)))
            .timeout(TIMEOUT).header("Authorization", "Basic " + auth).GET().build();
        try {
            HttpResponse<String> response = client.send(request,
                HttpResponse.BodyHandlers.ofString());
            // Any status but 200 becomes an IOException that carries Stripe's body, including
            // other 2xx codes.
            if (response.statusCode() != 200) {
                throw new IOException("Stripe answered " + response.statusCode() + " to "
                    + path + ": " + response.body());
            }
            return new JSONObject(response.body());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers up the stack still see that
            // the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while calling Stripe " + path, e);
        }
    }
}
