/*
 * Keeps users, sessions, entries and links only in memory for the life of the instance. A session
 * opened by login stays valid until close, with no expiry or logout as in the CRM.
 */
package standin.sugarcrm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SugarCRM REST API v4_1 ({@code <base>/service/v4_1/rest.php}): an HTTP server
 * that answers the calls login, set_entry and set_relationship, sent as form fields (multipart or
 * URL-encoded) method and rest_data (JSON). Login checks the user name and the MD5 hex digest of
 * the password against the users it was given and opens a session. set_entry stores the name/value
 * list of an entry of a module (Accounts, Opportunities, Leads, ...) under the id sent, or a new
 * id, merging it into a stored entry of that id. set_relationship links stored entries and
 * answers how many links it created or failed. Everything is kept in memory.
 * Manual run: {@code java standin.sugarcrm.SugarCrmStandIn <port> <user> <password>}.
 */
public final class SugarCrmStandIn implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> passwordDigests = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** module -> id -> field -> value */
    private final Map<String, Map<String, Map<String, String>>> entries = new ConcurrentHashMap<>();
    /** "Module/id/link" -> related ids */
    private final Map<String, Set<String>> relations = new ConcurrentHashMap<>();

    /**
     * Starts the server on the port (0 for a free one) of the loopback address.
     */
    public SugarCrmStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SugarCrmStandIn crm = new SugarCrmStandIn(Integer.parseInt(args[0]));
        crm.addUser(args[1], args[2]);
        System.out.println("CRM stand-in on " + crm.getUrl());
    }

    /** @return the base URL to configure (sugar.url). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/crm";
    }

    public void addUser(String user, String password) {
        passwordDigests.put(user, md5(password));
    }

    /** @return the stored entries of the module by id. */
    public Map<String, Map<String, String>> entries(String module) {
        return entries.getOrDefault(module, Map.of());
    }

    /** @return the ids related to the entry of the module through the link. */
    public Set<String> related(String module, String id, String link) {
        return relations.getOrDefault(module + "/" + id + "/" + link, Set.of());
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        if (!exchange.getRequestURI().getPath().endsWith("/service/v4_1/rest.php")) {
            reply(exchange, 404, "Not found");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = type != null && type.startsWith("multipart/")
            ? multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0])
            : urlEncoded(new String(body, StandardCharsets.UTF_8));
        JSONObject data = new JSONObject(form.getOrDefault("rest_data", "{}"));
        String method = form.getOrDefault("method", "");
        synchronized (this) {
            if ("login".equals(method)) {
                answer = login(data);
            } else if (!sessions.contains(data.optString("session"))) {
                answer = error(11, "Invalid Session ID", "The session ID is invalid");
            } else if ("set_entry".equals(method)) {
                answer = setEntry(data);
            } else if ("set_relationship".equals(method)) {
                answer = setRelationship(data);
            } else {
                answer = error(1001, "Unknown method", method);
            }
        }
        reply(exchange, 200, answer);
    }

    private String login(JSONObject data) {
        JSONObject auth = data.optJSONObject("user_auth");
        String user = auth != null ? auth.optString("user_name") : "";
        String digest = auth != null ? auth.optString("password") : "";
        if (!digest.equalsIgnoreCase(passwordDigests.get(user))) {
            return error(10, "Invalid Login",
                "Login attempt failed please check the username and password");
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.add(session);
        // The client reads the id by position, so it comes first.
        return "{\"id\":" + JSONObject.quote(session) + ",\"module_name\":\"Users\","
            + "\"name_value_list\":{\"user_name\":{\"name\":\"user_name\",\"value\":"
            + JSONObject.quote(user) + "}}}";
    }

    private String setEntry(JSONObject data) {
        String module = data.optString("module_name");
        Map<String, String> fields = new LinkedHashMap<>();
        Object list = data.opt("name_value_list");
        if (list instanceof JSONArray) {
            for (Object o : (JSONArray) list) {
                JSONObject pair = (JSONObject) o;
                fields.put(pair.getString("name"), pair.optString("value"));
            }
        } else if (list instanceof JSONObject) {
            JSONObject map = (JSONObject) list;
            for (String key : map.keySet()) {
                Object v = map.get(key);
                fields.put(key, v instanceof JSONObject ? ((JSONObject) v).optString("value")
                    : String.valueOf(v));
            }
        }
        String id = fields.getOrDefault("id", "");
        if (id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        fields.put("id", id);
        // Any module name is accepted, even an empty or unknown one, and fields go in unchecked;
        // the CRM rejects a module it does not have.
        entries.computeIfAbsent(module, m -> new ConcurrentHashMap<>())
            .computeIfAbsent(id, i -> new ConcurrentHashMap<>()).putAll(fields);
        JSONObject entryList = new JSONObject();
        fields.forEach((k, v) -> entryList.put(k, new JSONObject().put("name", k).put("value", v)));
        return "{\"id\":" + JSONObject.quote(id) + ",\"entry_list\":" + entryList + "}";
    }

    private String setRelationship(JSONObject data) {
        String module = data.optString("module_name");
        String id = data.optString("module_id");
        String link = data.optString("link_field_name");
        // The related module is the link name with its first letter upper-cased, so "contacts"
        // gives "Contacts". The CRM takes it from the link's relationship definition, so here a
        // link named otherwise always counts as failed.
        String relatedModule = link.isEmpty() ? ""
            : Character.toUpperCase(link.charAt(0)) + link.substring(1);
        int created = 0;
        int failed = 0;
        JSONArray ids = data.optJSONArray("related_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String related = ids.optString(i);
            if (entries(module).containsKey(id) && entries(relatedModule).containsKey(related)) {
                relations.computeIfAbsent(module + "/" + id + "/" + link,
                    k -> ConcurrentHashMap.newKeySet()).add(related);
                created++;
            } else {
                failed++;
            }
        }
        // The request's delete flag is ignored and deleted is always 0. Links are kept on the
        // named side only, so related() on the other entry shows none.
        return new JSONObject().put("created", created).put("failed", failed)
            .put("deleted", 0).toString();
    }

    private static String error(int number, String name, String description) {
        return new JSONObject().put("name", name).put("number", number)
            .put("description", description).toString();
    }

    private static Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> form = new HashMap<>();
        // ISO-8859-1 keeps one char per byte, so the parts can be cut and decoded as UTF-8.
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split("--" + boundary.replace("\"", ""))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            form.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1),
                StandardCharsets.UTF_8));
        }
        return form;
    }

    private static Map<String, String> urlEncoded(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String md5(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                .digest(password.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
