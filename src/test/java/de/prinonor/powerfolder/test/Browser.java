/*
 * Wraps a java.net.http client that keeps cookies in its own CookieManager and never follows
 * redirects, so a test sees 3xx answers and session cookies as a browser would. All requests go
 * through request(), which prefixes the base URL, sets a 60-second timeout and adds header pairs.
 * send() and getBytes() turn checked failures into unchecked exceptions, restoring the interrupt
 * flag first.
 */
package de.prinonor.powerfolder.test;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A web client with its own cookies, as one user's browser. Redirects are not followed, so tests
 * see them.
 */
public final class Browser {

    private final String baseUrl;
    /**
     * A null store means the default in-memory store; ACCEPT_ALL takes cookies from any domain,
     * and each Browser keeps a separate session.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    private final HttpClient client;

    public Browser(String baseUrl) {
        this.baseUrl = baseUrl;
        this.client = HttpClient.newBuilder().cookieHandler(cookies)
            .followRedirects(HttpClient.Redirect.NEVER).connectTimeout(Duration.ofSeconds(10))
            .build();
    }

    /**
     * Exposed so tests can read or plant cookies directly.
     */
    public CookieManager cookies() {
        return cookies;
    }

    /**
     * @param pathAndQuery
     *            e.g. "/login?x=1"
     * @param headers
     *            name, value, name, value...
     */
    public HttpResponse<String> get(String pathAndQuery, String... headers) {
        return send(request(pathAndQuery, headers).GET().build());
    }

    public HttpResponse<byte[]> getBytes(String pathAndQuery, String... headers) {
        try {
            return client.send(request(pathAndQuery, headers).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts a form (application/x-www-form-urlencoded).
     */
    public HttpResponse<String> post(String pathAndQuery, Map<String, String> form,
        String... headers)
    {
        // Keys and values are URL-encoded in UTF-8 and joined by "&" in the map's iteration order,
        // e.g. a="1 b" and c="x&y" give a=1+b&c=x%26y.
        String body = form.entrySet().stream()
            .map(e -> enc(e.getKey()) + "=" + enc(e.getValue()))
            .collect(Collectors.joining("&"));
        return send(request(pathAndQuery, headers)
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build());
    }

    /**
     * Posts a body of the given content type.
     */
    public HttpResponse<String> post(String pathAndQuery, String contentType, String body,
        String... headers)
    {
        return send(request(pathAndQuery, headers).header("Content-Type", contentType)
            .POST(HttpRequest.BodyPublishers.ofString(body)).build());
    }

    private HttpRequest.Builder request(String pathAndQuery, String... headers) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(baseUrl + pathAndQuery))
            .timeout(Duration.ofSeconds(60));
        // Headers come as name, value pairs; the i + 1 bound skips a trailing name without a
        // value.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        return builder;
    }

    private HttpResponse<String> send(HttpRequest request) {
        try {
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
