/*
 * Builds authenticated HTTP requests against the REST base or an absolute URL, sends them with one
 * shared HttpClient and turns the JSON body into the requested type with one shared ObjectMapper.
 * Every answer passes through check, which turns a non-2xx status into RestClientException for 4xx
 * or AlfrescoApiException otherwise; I/O failures and interrupts also become AlfrescoApiException
 * with status 0. Collections are read lazily through pages, which appends skipCount and maxItems
 * to the path and consults the cancel check before each page request.
 */
package de.prinonor.powerfolder.server.analysis;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeListResponse;
import de.prinonor.powerfolder.server.analysis.report.alfresco.Pagination;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.BooleanSupplier;

/**
 * JSON-over-HTTP client of the Alfresco REST API v1 (paths relative to
 * {@link AlfrescoConnection#getBaseUrl()}) and its search API, with basic authentication.
 * Collections are read page by page (skipCount/maxItems); paging stops early once the cancel
 * check reports true.
 */
public class AlfrescoClient {

    /** Page size of collection and search calls. */
    public static final int PAGE_SIZE = 100;

    /**
     * Unknown JSON properties are skipped, so extra fields in an answer do not make it unreadable.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Shared by all instances; NORMAL follows redirects except from HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(30))
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    /**
     * Limit on each whole request, separate from the 30-second connect timeout.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofMinutes(5);

    /** A 4xx answer: the request itself is wrong, repeating it does not help. */
    public static class RestClientException extends AlfrescoApiException {
        private static final long serialVersionUID = 1L;

        public RestClientException(String message, int statusCode) {
            super(message, statusCode, null);
        }
    }

    private final AlfrescoConnection connection;
    /**
     * Volatile so a check set or cleared on another thread is seen by the thread iterating pages.
     */
    private volatile BooleanSupplier cancelCheck;

    public AlfrescoClient(AlfrescoConnection connection) {
        this.connection = connection;
    }

    /**
     * @param cancelCheck
     *            consulted before each page; true stops paging. null clears it.
     */
    public void setCancelCheck(BooleanSupplier cancelCheck) {
        this.cancelCheck = cancelCheck;
    }

    private boolean isCancelled() {
        // Read once into a local so a concurrent setCancelCheck(null) cannot clear it between the
        // null test and the call.
        BooleanSupplier check = cancelCheck;
        return check != null && check.getAsBoolean();
    }

    /**
     * GET of one answer.
     *
     * @param path
     *            REST path below the API base (e.g. "/sites/x") or an absolute URL
     */
    public <T> T get(String path, TypeReference<T> type) {
        // The status is checked before the body is parsed; an empty body gives null.
        return read(send(request(path).GET().build()), type, path);
    }

    /**
     * POST of a JSON body.
     *
     * @param path
     *            REST path below the API base or an absolute URL
     */
    public <T> T post(String path, String jsonBody, TypeReference<T> type) {
        HttpRequest request = request(path).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8)).build();
        return read(send(request), type, path);
    }

    /**
     * One call of the search API (AFTS) with the given request body.
     */
    public <T> T search(String jsonBody, TypeReference<T> type) {
        // The absolute search URL passes through request unchanged and gets the same credentials.
        return post(getSearchUrl(), jsonBody, type);
    }

    /**
     * @return the search API URL: the REST base with ".../alfresco/versions/1" replaced by
     *         ".../search/versions/1/search".
     */
    public String getSearchUrl() {
        String base = connection.getBaseUrl();
        // Example: a base ending ".../alfresco/api/-default-/public/alfresco/versions/1" becomes
        // ".../alfresco/api/-default-/public/search/versions/1/search".
        int api = base.indexOf("/api/");
        return base.substring(0, api) + "/api/-default-/public/search/versions/1/search";
    }

    /**
     * @return all entries of a collection, read in pages of {@link #PAGE_SIZE}.
     */
    public <E> List<E> getList(String path, TypeReference<NodeListResponse<E>> type) {
        return fetchList(path, type, PAGE_SIZE);
    }

    /**
     * @return all entries of a collection, read in pages of the given size.
     */
    public <E> List<E> fetchList(String path, TypeReference<NodeListResponse<E>> type,
        int pageSize)
    {
        List<E> all = new ArrayList<>();
        // Reads until the last page or until the cancel check stops paging; a cancelled read
        // returns the entries fetched so far instead of throwing.
        for (E e : pages(path, type, pageSize)) {
            all.add(e);
        }
        return all;
    }

    /**
     * @return the entries of a collection, fetched a page at a time while iterating; iteration
     *         ends early once the cancel check reports true.
     */
    public <E> Iterable<E> fetchAll(String path, TypeReference<NodeListResponse<E>> type) {
        // Each iterator() call starts again at skipCount 0 and fetches the pages anew.
        return pages(path, type, PAGE_SIZE);
    }

    private <E> Iterable<E> pages(String path, TypeReference<NodeListResponse<E>> type,
        int pageSize)
    {
        // A page size of zero or less falls back to PAGE_SIZE.
        int size = pageSize > 0 ? pageSize : PAGE_SIZE;
        return () -> new Iterator<E>() {
            private Iterator<E> page;
            private int skipCount;
            private boolean more = true;

            @Override
            public boolean hasNext() {
                // Loops so a drained page is replaced by the next one, stopping once a page has
                // entries or no more are expected.
                while ((page == null || !page.hasNext()) && more) {
                    if (isCancelled()) {
                        more = false;
                        break;
                    }
                    // A null response from an empty body counts as an empty page and ends paging.
                    NodeListResponse<E> response = get(withPaging(path, skipCount, size), type);
                    List<E> entries = response != null ? response.entities() : List.of();
                    Pagination pagination = response != null && response.getList() != null
                        ? response.getList().getPagination() : null;
                    // Advancing by the entries actually returned keeps the offset right when the
                    // server sends fewer than asked.
                    skipCount += entries.size();
                    // Without pagination data a full page implies more. Example: size 100, a page
                    // of 100 without pagination fetches skipCount 100 next, while a page of 37
                    // ends it. With pagination, hasMoreItems decides; an empty page always ends
                    // it.
                    more = !entries.isEmpty() && (pagination == null
                        ? entries.size() >= size : pagination.hasMoreItems());
                    page = entries.iterator();
                }
                return page != null && page.hasNext();
            }

            @Override
            public E next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return page.next();
            }
        };
    }

    private static String withPaging(String path, int skipCount, int maxItems) {
        // Joins with "&" when the path already has a query: "/nodes/x/children?where=y" becomes
        // "/nodes/x/children?where=y&skipCount=0&maxItems=100".
        return path + (path.contains("?") ? "&" : "?") + "skipCount=" + skipCount
            + "&maxItems=" + maxItems;
    }

    /**
     * Downloads binary content (e.g. "/people/x/avatar") into a file.
     *
     * @return the number of bytes written
     */
    public long downloadTo(String path, Path target) {
        HttpRequest request = request(path).GET().build();
        try {
            HttpResponse<InputStream> response = HTTP.send(request,
                HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = response.body()) {
                // Checked inside the try-with-resources so the body stream is closed on an error
                // status too; the message here carries no body.
                check(response.statusCode(), path, null);
                // An existing target file is overwritten.
                return Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new AlfrescoApiException("GET " + path + " failed: " + e.getMessage(), 0, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the exception, so callers further up
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new AlfrescoApiException("GET " + path + " interrupted", 0, e);
        }
    }

    private HttpRequest.Builder request(String path) {
        String url = path.startsWith("http://") || path.startsWith("https://") ? path
            : connection.getBaseUrl() + (path.startsWith("/") ? "" : "/") + path;
        // Basic credentials go with every request, absolute URLs included.
        String credentials = connection.getUsername() + ":" + connection.getPassword();
        return HttpRequest.newBuilder(URI.create(url)).timeout(REQUEST_TIMEOUT)
            .header("Accept", "application/json")
            .header("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
    }

    private static HttpResponse<String> send(HttpRequest request) {
        try {
            HttpResponse<String> response = HTTP.send(request,
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            check(response.statusCode(), request.method() + " " + request.uri(),
                response.body());
            return response;
        } catch (IOException e) {
            throw new AlfrescoApiException(request.method() + " " + request.uri() + " failed: "
                + e.getMessage(), 0, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AlfrescoApiException(request.method() + " " + request.uri()
                + " interrupted", 0, e);
        }
    }

    private static void check(int status, String call, String body) {
        if (status >= 200 && status < 300) {
            return;
        }
        // The answer body, when present, is appended to the message for diagnosis.
        String message = call + " answered HTTP " + status
            + (body != null && !body.isBlank() ? ": " + body : "");
        if (status >= 400 && status < 500) {
            // 4xx answers get the subclass so callers can tell requests not worth repeating; any
            // other non-2xx status gets the base type.
            throw new RestClientException(message, status);
        }
        throw new AlfrescoApiException(message, status, null);
    }

    private static <T> T read(HttpResponse<String> response, TypeReference<T> type, String path) {
        String body = response.body();
        // A blank body, as with 204 No Content, gives null.
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            return MAPPER.readValue(body, type);
        } catch (IOException e) {
            // A parse failure keeps the 2xx status of the response it could not read.
            throw new AlfrescoApiException("Unreadable answer of " + path + ": "
                + e.getMessage(), response.statusCode(), e);
        }
    }
}
