/*
 * Keeps every file it is handed or fetches in memory for the life of the instance. The /wopi pages
 * that its discovery points to are not served and answer 404, whereas the real host serves an
 * editor page there.
 */
package standin.onlyoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the ONLYOFFICE document server and the WOPI host (online office), an HTTP server
 * on this machine answering the calls the server makes:
 * <ul>
 * <li>{@code GET /healthcheck}: "true";</li>
 * <li>{@code GET /hosting/discovery}: the WOPI discovery XML, with the actions view, edit,
 * mobileView and mobileEdit for each extension it was given, their pages below its own URL;</li>
 * <li>{@code POST /ConvertService.ashx} (JSON filetype, outputtype, key, url): fetches the file at
 * url and keeps it as the result of the key with the output type's extension, answering the
 * FileResult XML with its download URL (error -4 if the file cannot be fetched). The bytes are not
 * converted: the stand-in has no office engine.</li>
 * <li>{@code GET /cache/<key>/<name>}: a kept file (an edit result or a conversion result).</li>
 * </ul>
 * It plays the editor's part towards the server's editor backend ({@code /onlyoffice/..}):
 * {@link #open} loads the document as the document server does, {@link #save} keeps new content
 * and sends the save callback (status 2) with its URL, {@link #callback} sends any other status.
 * Manual run: {@code java standin.onlyoffice.DocumentServerStandIn <port> [ext|ext|...]}, then set
 * web.inline_view.onlyoffice.url (or web.inline_view.wopi.url) to the URL it prints.
 */
public final class DocumentServerStandIn implements AutoCloseable {

    private final HttpServer server;
    private final List<String> extensions;
    private final HttpClient http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10)).build();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** "key/name" -> content */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /**
     * Starts the server on the port (0 for a free one) of the loopback address.
     *
     * @param extensions
     *            the extensions its discovery offers
     */
    public DocumentServerStandIn(int port, String... extensions) throws IOException {
        this.extensions = List.of(extensions);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // Own threads: a conversion fetches from this server itself.
        server.setExecutor(executor);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        String exts = args.length > 1 ? args[1] : "docx|xlsx|pptx|odt|ods|odp";
        DocumentServerStandIn ds = new DocumentServerStandIn(Integer.parseInt(args[0]),
            exts.split("\\|"));
        System.out.println("Document server stand-in on " + ds.getUrl());
    }

    /** @return the base URL to configure. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Loads the document of an editor session, as the document server does when the editor opens.
     *
     * @param backendUrl
     *            the editor backend of the session (ooBackendUrl of the editor page)
     * @return the HTTP status and the content
     */
    public HttpResponse<byte[]> open(String backendUrl) throws IOException, InterruptedException {
        return http.send(HttpRequest.newBuilder(URI.create(backendUrl + "?action=download"))
            .GET().build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Keeps the edited content as the result of the document key and tells the backend to save
     * it (status 2, as when the last editor closed the document).
     *
     * @param extension
     *            the type the content was saved in, e.g. "docx"
     * @param userId
     *            the id of the editing user (the account OID the editor page gave)
     * @return the backend's answer
     */
    public String save(String backendUrl, String key, byte[] content, String extension,
        String userId) throws IOException, InterruptedException
    {
        // The body carries only key, status, url and users. The document server's own status 2
        // callback also sends fields such as changesurl, history and lastsave, so a backend never
        // gets those here.
        return callback(backendUrl, new JSONObject().put("key", key).put("status", 2)
            .put("url", keep(key, "output." + extension, content))
            .put("users", new JSONArray().put(userId)));
    }

    /**
     * Keeps content in the cache of the document key, as the editor does for a copy to store.
     *
     * @return its download URL
     */
    public String keep(String key, String name, byte[] content) {
        files.put(key + "/" + name, content);
        return getUrl() + "/cache/" + key + "/" + name;
    }

    /**
     * Sends a callback body (status 1 editing, 2 ready to save, 3 save error, 4 closed without
     * changes, 6 force save, 7 force save error) to the backend.
     *
     * @return the backend's answer
     */
    public String callback(String backendUrl, JSONObject body)
        throws IOException, InterruptedException
    {
        return http.send(HttpRequest.newBuilder(URI.create(backendUrl + "?action=save"))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
            HttpResponse.BodyHandlers.ofString()).body();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/healthcheck")) {
                reply(ex, 200, "text/plain", "true");
            } else if (path.equals("/hosting/discovery")) {
                reply(ex, 200, "text/xml", discovery());
            } else if (path.equals("/ConvertService.ashx")) {
                JSONObject in;
                try (InputStream body = ex.getRequestBody()) {
                    in = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
                }
                reply(ex, 200, "text/xml", convert(in));
            } else if (path.startsWith("/cache/") && files.containsKey(path.substring(7))) {
                byte[] content = files.get(path.substring(7));
                ex.sendResponseHeaders(200, content.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(content);
                }
            } else {
                reply(ex, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", e.toString());
        }
    }

    private String discovery() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<wopi-discovery><net-zone name=\"external-http\"><app name=\"Office\">\n");
        for (String ext : extensions) {
            for (String action : new String[]{"view", "edit", "mobileView", "mobileEdit"}) {
                String mobile = action.startsWith("mobile") ? "mobile=1&amp;" : "";
                xml.append("<action name=\"").append(action).append("\" ext=\"").append(ext)
                    .append("\" urlsrc=\"").append(getUrl()).append("/wopi/")
                    .append(action.toLowerCase()).append("?").append(mobile)
                    .append("&lt;ui=UI_LLCC&amp;&gt;\"/>\n");
            }
        }
        return xml.append("</app></net-zone></wopi-discovery>\n").toString();
    }

    private String convert(JSONObject in) {
        String key = String.valueOf(in.get("key"));
        // Only key, outputtype and url are read, and filetype and async are ignored. The answer is
        // always a finished result at once, while the document server may answer an unfinished
        // conversion with EndConvert False and a lower Percent.
        String name = "output." + in.getString("outputtype");
        try {
            HttpResponse<byte[]> source = http.send(HttpRequest.newBuilder(
                URI.create(in.getString("url"))).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
            if (source.statusCode() != 200) {
                return "<?xml version=\"1.0\" encoding=\"utf-8\"?><FileResult><Error>-4</Error>"
                    + "</FileResult>";
            }
            files.put(key + "/" + name, source.body());
        } catch (IOException | IllegalArgumentException e) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><FileResult><Error>-4</Error>"
                + "</FileResult>";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><FileResult><Error>-1</Error>"
                + "</FileResult>";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><FileResult><FileUrl>" + getUrl()
            + "/cache/" + key + "/" + name + "</FileUrl><Percent>100</Percent>"
            + "<EndConvert>True</EndConvert></FileResult>";
    }

    private static void reply(HttpExchange ex, int status, String type, String text)
        throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
