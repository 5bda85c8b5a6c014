/*
 * Stand-in for the Alfresco repository that sites are analysed and migrated from: a small HTTP
 * server (JDK HttpServer, Jackson) under <base> = http://127.0.0.1:<port>/alfresco that answers,
 * from a data folder, the calls of the analysis and migration:
 * - REST API v1 (<base>/api/-default-/public/alfresco/versions/1): sites, sites/{id},
 *   sites/{id}/members, sites/{id}/containers[/documentLibrary], nodes/{id} (also -root-),
 *   nodes/{id}/children, nodes/{id}/content, nodes/{id}/tags, nodes/{id}/versions[/{v}[/content]],
 *   people, people/{id}, people/{id}/avatar, tags, groups, groups/{id}, groups/{id}/members;
 *   paging (skipCount, maxItems), include (aspectNames, properties, path, permissions, parentIds,
 *   zones), where (memberType, isFolder, isFile, nodeType, zones in (...));
 * - the search API (POST <base>/api/-default-/public/search/versions/1/search): AFTS queries
 *   (ANCESTOR, PARENT, TYPE, ASPECT, EXISTS, TAG, =prop:value, AND/OR/NOT, parentheses) evaluated
 *   on every node, with paging, include, fields, stats (content.size, answered as a facet of
 *   type stats) and facetFields (TAG);
 * - CMIS browser binding repository info (<base>/api/-default-/public/cmis/versions/1.1/browser).
 * Answers use Alfresco's JSON envelope {list:{pagination,entries:[{entry}]}} / {entry} and its
 * error body; every call needs HTTP basic auth of the data's user.
 *
 * Data folder: repository.json (auth {username,password}; people [{id, firstName, ..., avatar:
 * file}]; groups [{id, displayName, members:[authority ids]}]; sites [{id, title, description,
 * visibility, members:{person:role}, groups:{group:role}}]; nodes {"<site>/documentLibrary/<path>":
 * {title, description, tags, aspects, creator, permissions:{isInheritanceEnabled, locallySet:[
 * {authorityId, name, accessStatus}]}}}), sites/<site>/documentLibrary/ (the folders and documents;
 * older versions of a document <f> in <dir>/.versions/<f>/<label>), avatar files. Node ids are
 * derived from the paths, site role groups (GROUP_site_<site>_<Role>) from the site members,
 * inherited permissions from the tree.
 *
 * Manual run: java standin.alfresco.AlfrescoStandIn <port> [dataDir (default
 * stubs/standin/alfresco/sample)]; it prints the server settings cmis.url/username/password.
 */
package standin.alfresco;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class AlfrescoStandIn implements AutoCloseable {

    static final String REST = "/alfresco/api/-default-/public/alfresco/versions/1";
    static final String SEARCH = "/alfresco/api/-default-/public/search/versions/1/search";
    static final String CMIS = "/alfresco/api/-default-/public/cmis/versions/1.1/browser";
    static final String[] ROLES = {"SiteManager", "SiteCollaborator", "SiteContributor",
        "SiteConsumer"};
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final Path dataDir;
    private final String username;
    private final String password;
    private final Map<String, ObjectNode> people = new LinkedHashMap<>();
    /** authority id -> group: displayName, zones, members */
    private final Map<String, ObjectNode> groups = new LinkedHashMap<>();
    private final Map<String, ObjectNode> sites = new LinkedHashMap<>();
    /** all nodes by id, in tree order (parents before children, siblings by name) */
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    /** tag id -> tag name */
    private final Map<String, String> tags = new TreeMap<>();
    private final Node root;

    /** A folder or document of the repository. */
    final class Node {
        final String id;
        final String name;
        final String type;
        final Node parent;
        final Path file;
        final ObjectNode meta;
        final List<Node> children = new ArrayList<>();

        Node(String name, String type, Node parent, Path file, ObjectNode meta) {
            this.name = name;
            this.type = type;
            this.parent = parent;
            this.file = file;
            this.meta = meta != null ? meta : JSON.createObjectNode();
            // Unlike Alfresco, which gives each new node a random UUID, the id here depends only
            // on the path, so the same data yields the same ids on every start.
            this.id = idOf("node:" + pathName() + "/" + name);
            if (parent != null) {
                parent.children.add(this);
            }
            nodes.put(id, this);
        }

        boolean isFolder() {
            return !"cm:content".equals(type);
        }

        /** @return the path of the parent, as Alfresco's path.name */
        String pathName() {
            return parent == null ? "" : parent.pathName() + "/" + parent.name;
        }

        List<String> tagNames() {
            List<String> names = new ArrayList<>();
            meta.path("tags").forEach(t -> names.add(t.asText().toLowerCase(Locale.ROOT)));
            return names;
        }

        /** @return the older versions' files, by label, oldest first */
        Map<String, Path> olderVersions() {
            Map<String, Path> result = new TreeMap<>((a, b) -> compareLabels(a, b));
            Path dir = file == null ? null : file.resolveSibling(".versions").resolve(name);
            if (dir != null && Files.isDirectory(dir)) {
                try (Stream<Path> files = Files.list(dir)) {
                    files.forEach(f -> result.put(f.getFileName().toString(), f));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return result;
        }

        String versionLabel() {
            List<String> older = new ArrayList<>(olderVersions().keySet());
            if (older.isEmpty()) {
                return "1.0";
            }
            String[] last = older.get(older.size() - 1).split("\\.");
            // Alfresco stores each label, but here the current label is derived as one minor step
            // past the newest older label. Older 1.0 and 1.1 give 1.2, and none gives 1.0;
            // versionType is always MINOR.
            return last[0] + "." + (Integer.parseInt(last[1]) + 1);
        }

        ObjectNode properties() {
            ObjectNode props = JSON.createObjectNode();
            for (String key : new String[] {"title", "description"}) {
                if (meta.hasNonNull(key)) {
                    props.put("cm:" + key, meta.get(key).asText());
                }
            }
            if (!tagNames().isEmpty()) {
                ArrayNode refs = props.putArray("cm:taggable");
                tagNames().forEach(t -> refs.add(idOf("tag:" + t)));
            }
            if (!isFolder()) {
                props.put("cm:versionLabel", versionLabel());
                props.put("cm:versionType", "MINOR");
            }
            if (meta.has("properties")) {
                props.setAll((ObjectNode) meta.get("properties"));
            }
            return props;
        }

        Set<String> aspects() {
            Set<String> aspects = new LinkedHashSet<>(List.of("cm:auditable", "sys:referenceable",
                "sys:localized"));
            if (meta.has("title") || meta.has("description")) {
                aspects.add("cm:titled");
            }
            if (!tagNames().isEmpty()) {
                aspects.add("cm:taggable");
            }
            if (!isFolder()) {
                aspects.add("cm:versionable");
            }
            meta.path("aspects").forEach(a -> aspects.add(a.asText()));
            return aspects;
        }

        boolean inherits() {
            return meta.path("permissions").path("isInheritanceEnabled").asBoolean(true);
        }

        List<JsonNode> locallySet() {
            List<JsonNode> result = new ArrayList<>();
            meta.path("permissions").path("locallySet").forEach(e -> {
                ObjectNode ace = ((ObjectNode) e).deepCopy();
                if (!ace.has("accessStatus")) {
                    ace.put("accessStatus", "ALLOWED");
                }
                result.add(ace);
            });
            return result;
        }

        List<JsonNode> inherited() {
            List<JsonNode> result = new ArrayList<>();
            if (parent != null && inherits()) {
                result.addAll(parent.locallySet());
                result.addAll(parent.inherited());
            }
            return result;
        }

        long size() {
            try {
                return file != null && !isFolder() ? Files.size(file) : 0;
            } catch (IOException e) {
                return 0;
            }
        }

        Date modified() {
            try {
                // The file's modification time serves as both createdAt and modifiedAt in
                // nodeJson, and nodes without a file date to the epoch; Alfresco records creation
                // and modification separately.
                return file != null ? new Date(Files.getLastModifiedTime(file).toMillis())
                    : new Date(0);
            } catch (IOException e) {
                return new Date(0);
            }
        }

        boolean hasAncestor(String ancestorId) {
            for (Node n = parent; n != null; n = n.parent) {
                if (n.id.equals(ancestorId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Starts the server on the port (0 for a free one) of the loopback address, serving the data
     * folder.
     */
    public AlfrescoStandIn(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        JsonNode repo = JSON.readTree(dataDir.resolve("repository.json").toFile());
        username = repo.path("auth").path("username").asText();
        password = repo.path("auth").path("password").asText();
        repo.path("people").forEach(p -> people.put(p.get("id").asText(), (ObjectNode) p));
        repo.path("groups").forEach(g -> {
            ObjectNode group = ((ObjectNode) g).deepCopy();
            if (!group.has("zones")) {
                group.putArray("zones").add("APP.DEFAULT").add("AUTH.ALF");
            }
            groups.put(g.get("id").asText(), group);
        });
        ObjectNode metas = repo.has("nodes") ? (ObjectNode) repo.get("nodes")
            : JSON.createObjectNode();
        root = new Node("Company Home", "cm:folder", null, null, null);
        root.meta.putObject("permissions").putArray("locallySet").addObject()
            .put("authorityId", "GROUP_EVERYONE").put("name", "Consumer");
        Node sitesFolder = new Node("Sites", "cm:folder", root, null, null);
        for (JsonNode s : repo.path("sites")) {
            ObjectNode site = (ObjectNode) s;
            String siteId = site.get("id").asText();
            sites.put(siteId, site);
            addSiteGroups(site);
            Node siteNode = new Node(siteId, "st:site", sitesFolder, null, siteMeta(site));
            site.put("guid", siteNode.id);
            Path docLib = dataDir.resolve("sites").resolve(siteId).resolve("documentLibrary");
            walk(new Node("documentLibrary", "cm:folder", siteNode, docLib,
                metaOf(metas, siteId + "/documentLibrary")), siteId + "/documentLibrary", metas);
        }
        for (Node node : nodes.values()) {
            node.tagNames().forEach(t -> tags.put(idOf("tag:" + t), t));
        }
        repo.path("tags").forEach(t -> tags.put(idOf("tag:" + t.asText().toLowerCase(Locale.ROOT)),
            t.asText().toLowerCase(Locale.ROOT)));

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/alfresco/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/standin/alfresco/sample");
        AlfrescoStandIn alfresco = new AlfrescoStandIn(Integer.parseInt(args[0]), data);
        System.out.println("Alfresco stand-in serving " + data.toAbsolutePath()
            + "; server settings:");
        System.out.println("cmis.url=" + alfresco.getCmisUrl());
        System.out.println("cmis.username=" + alfresco.getUsername());
        System.out.println("cmis.password=" + alfresco.getPassword());
    }

    /** @return the CMIS browser binding URL to configure (cmis.url). */
    public String getCmisUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + CMIS;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /** @return the node id of the site's document library, or null. */
    public String documentLibraryId(String siteId) {
        Node docLib = findChild(findChild(findChild(root, "Sites"), siteId), "documentLibrary");
        return docLib != null ? docLib.id : null;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    // Data ////////////////////////////////////////////////////////////////////////////////////

    static String idOf(String key) {
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static int compareLabels(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        int c = Integer.compare(Integer.parseInt(x[0]), Integer.parseInt(y[0]));
        return c != 0 ? c : Integer.compare(Integer.parseInt(x[1]), Integer.parseInt(y[1]));
    }

    private static ObjectNode metaOf(ObjectNode metas, String key) {
        JsonNode meta = metas.get(key);
        return meta instanceof ObjectNode o ? o.deepCopy() : null;
    }

    private void walk(Node folder, String key, ObjectNode metas) throws IOException {
        if (folder.file == null || !Files.isDirectory(folder.file)) {
            return;
        }
        List<Path> entries;
        try (Stream<Path> list = Files.list(folder.file)) {
            entries = list.filter(p -> !p.getFileName().toString().startsWith("."))
                .sorted().collect(Collectors.toList());
        }
        for (Path entry : entries) {
            String name = entry.getFileName().toString();
            boolean dir = Files.isDirectory(entry);
            Node child = new Node(name, dir ? "cm:folder" : "cm:content", folder, entry,
                metaOf(metas, key + "/" + name));
            if (dir) {
                walk(child, key + "/" + name, metas);
            }
        }
    }

    /** The site node's permissions: its role groups (and everyone on a public site). */
    private ObjectNode siteMeta(ObjectNode site) {
        ObjectNode meta = JSON.createObjectNode();
        meta.put("title", site.path("title").asText());
        ObjectNode permissions = meta.putObject("permissions");
        permissions.put("isInheritanceEnabled", false);
        ArrayNode local = permissions.putArray("locallySet");
        String siteId = site.get("id").asText();
        for (String role : ROLES) {
            local.addObject().put("authorityId", "GROUP_site_" + siteId + "_" + role)
                .put("name", role);
        }
        if ("PUBLIC".equals(site.path("visibility").asText("PUBLIC"))) {
            local.addObject().put("authorityId", "GROUP_EVERYONE").put("name", "SiteConsumer");
        }
        return meta;
    }

    /**
     * Adds the people of a group (and of its sub-groups) that a site holds with a role, as site
     * members through that group, unless already listed.
     */
    private void expandGroup(String gid, String role, Set<String> seen, List<ObjectNode> members) {
        ObjectNode g = groups.get(gid);
        if (g == null) {
            return;
        }
        for (JsonNode m : g.path("members")) {
            String id = m.asText();
            if (groups.containsKey(id)) {
                expandGroup(id, role, seen, members);
            } else if (seen.add(id)) {
                ObjectNode member = JSON.createObjectNode().put("id", id);
                member.set("person", personJson(person(id)));
                members.add(member.put("role", role).put("isMemberOfGroup", true));
            }
        }
    }

    /** Adds the site group and its role groups, holding the members with that role. */
    private void addSiteGroups(ObjectNode site) {
        String siteId = site.get("id").asText();
        ObjectNode siteGroup = JSON.createObjectNode().put("id", "GROUP_site_" + siteId)
            .put("displayName", "site_" + siteId);
        siteGroup.putArray("zones").add("APP.SHARE").add("AUTH.ALF");
        ArrayNode roleGroups = siteGroup.putArray("members");
        groups.put("GROUP_site_" + siteId, siteGroup);
        for (String role : ROLES) {
            String id = "GROUP_site_" + siteId + "_" + role;
            ObjectNode group = JSON.createObjectNode().put("id", id)
                .put("displayName", "site_" + siteId + "_" + role);
            group.putArray("zones").add("APP.SHARE").add("AUTH.ALF");
            ArrayNode members = group.putArray("members");
            for (String kind : new String[] {"members", "groups"}) {
                site.path(kind).fields().forEachRemaining(m -> {
                    if (role.equals(m.getValue().asText())) {
                        members.add(m.getKey());
                    }
                });
            }
            groups.put(id, group);
            roleGroups.add(id);
        }
    }

    private Node findChild(Node parent, String name) {
        if (parent == null) {
            return null;
        }
        return parent.children.stream().filter(c -> c.name.equals(name)).findFirst()
            .orElse(null);
    }

    private String siteOf(Node node) {
        for (Node n = node; n != null; n = n.parent) {
            if ("st:site".equals(n.type)) {
                return n.name;
            }
        }
        return null;
    }

    // HTTP ////////////////////////////////////////////////////////////////////////////////////

    /** An answer with an HTTP status. */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Alfresco\"");
                // Only the single account from repository.json is accepted, and only by basic
                // auth; Alfresco also authenticates its other users and accepts tickets.
                throw new Failure(401, "Authentication failed");
            }
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals(SEARCH) && "POST".equals(exchange.getRequestMethod())) {
                sendJson(exchange, 200, search(JSON.readTree(exchange.getRequestBody())));
            } else if (path.startsWith(CMIS)) {
                // Any method and any path under the browser binding answers with the repository
                // info, whereas Alfresco's browser binding answers objects, children and queries
                // by path and cmisselector.
                sendJson(exchange, 200, repositoryInfos());
            } else if (path.startsWith(REST + "/") && "GET".equals(exchange.getRequestMethod())) {
                List<String> parts = new ArrayList<>();
                for (String part : path.substring(REST.length() + 1).split("/")) {
                    parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
                }
                rest(exchange, parts, query);
            } else {
                throw new Failure(404, "Unknown path " + path);
            }
        } catch (Failure f) {
            sendError(exchange, f.status, f.getMessage());
        } catch (RuntimeException e) {
            sendError(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()),
            StandardCharsets.UTF_8);
        return pair.equals(username + ":" + password);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private void rest(HttpExchange exchange, List<String> p, Map<String, String> q)
        throws IOException
    {
        String kind = p.get(0);
        int n = p.size();
        Set<String> include = new LinkedHashSet<>();
        for (String i : q.getOrDefault("include", "").split(",")) {
            if (!i.isBlank()) {
                include.add(i.trim());
            }
        }
        String where = q.getOrDefault("where", "");
        if (kind.equals("sites") && n == 1) {
            sendJson(exchange, 200, page(sites.values().stream().map(this::siteJson), q));
        } else if (kind.equals("sites")) {
            ObjectNode site = sites.get(p.get(1));
            if (site == null) {
                throw new Failure(404, "The entity with id: " + p.get(1) + " was not found");
            }
            if (n == 2) {
                sendJson(exchange, 200, entry(siteJson(site)));
            } else if (p.get(2).equals("members") && n == 3) {
                List<ObjectNode> members = new ArrayList<>();
                site.path("members").fields().forEachRemaining(m -> {
                    ObjectNode member = JSON.createObjectNode().put("id", m.getKey());
                    member.set("person", personJson(person(m.getKey())));
                    members.add(member.put("role", m.getValue().asText())
                        .put("isMemberOfGroup", false));
                });
                Set<String> direct = new HashSet<>();
                site.path("members").fieldNames().forEachRemaining(direct::add);
                site.path("groups").fields().forEachRemaining(
                    g -> expandGroup(g.getKey(), g.getValue().asText(), direct, members));
                sendJson(exchange, 200, page(members.stream(), q));
            } else if (p.get(2).equals("containers")) {
                // Only the documentLibrary container exists; Alfresco also lists the other
                // containers a site's components have created.
                Node docLib = nodes.get(documentLibraryId(p.get(1)));
                ObjectNode container = JSON.createObjectNode().put("id", docLib.id)
                    .put("folderId", "documentLibrary");
                if (n == 3) {
                    sendJson(exchange, 200, page(Stream.of(container), q));
                } else if (p.get(3).equals("documentLibrary")) {
                    sendJson(exchange, 200, entry(container));
                } else {
                    throw new Failure(404, "The entity with id: " + p.get(3) + " was not found");
                }
            } else {
                throw new Failure(404, "Unknown relation " + p.get(2));
            }
        } else if (kind.equals("nodes") && n >= 2) {
            Node node = "-root-".equals(p.get(1)) ? root : nodes.get(p.get(1));
            if (node == null) {
                throw new Failure(404, "The entity with id: " + p.get(1) + " was not found");
            }
            nodeCall(exchange, node, p.subList(2, n), q, include, where);
        } else if (kind.equals("people") && n == 1) {
            sendJson(exchange, 200, page(people.keySet().stream()
                .map(id -> personJson(person(id))), q));
        } else if (kind.equals("people")) {
            ObjectNode person = person(p.get(1));
            if (n == 2) {
                sendJson(exchange, 200, entry(personJson(person)));
            } else if (p.get(2).equals("avatar") && person.hasNonNull("avatar")) {
                Path avatar = dataDir.resolve(person.get("avatar").asText());
                sendBytes(exchange, Files.readAllBytes(avatar), guessType(avatar));
            } else {
                throw new Failure(404, "No avatar for " + p.get(1));
            }
        } else if (kind.equals("tags") && n == 1) {
            sendJson(exchange, 200, page(tags.keySet().stream().map(this::tagJson), q));
        } else if (kind.equals("groups") && n == 1) {
            sendJson(exchange, 200, page(groups.values().stream().filter(g -> matchesZones(g,
                where)).map(g -> groupJson(g, include)), q));
        } else if (kind.equals("groups")) {
            ObjectNode group = groups.get(p.get(1));
            if (group == null) {
                throw new Failure(404, "The entity with id: " + p.get(1) + " was not found");
            }
            if (n == 2) {
                sendJson(exchange, 200, entry(groupJson(group, include)));
            } else if (p.get(2).equals("members")) {
                Matcher type = Pattern.compile("memberType\\s*=\\s*'(\\w+)'").matcher(where);
                String memberType = type.find() ? type.group(1) : null;
                List<ObjectNode> members = new ArrayList<>();
                group.path("members").forEach(m -> {
                    String id = m.asText();
                    boolean isGroup = id.startsWith("GROUP_");
                    if (memberType == null || memberType.equals(isGroup ? "GROUP" : "PERSON")) {
                        members.add(JSON.createObjectNode().put("id", id)
                            .put("displayName", isGroup ? groupName(id)
                                : personJson(person(id)).get("displayName").asText())
                            .put("memberType", isGroup ? "GROUP" : "PERSON"));
                    }
                });
                sendJson(exchange, 200, page(members.stream(), q));
            } else {
                throw new Failure(404, "Unknown relation " + p.get(2));
            }
        } else {
            throw new Failure(404, "Unknown entity type " + kind);
        }
    }

    private void nodeCall(HttpExchange exchange, Node node, List<String> rel,
                          Map<String, String> q, Set<String> include, String where)
        throws IOException
    {
        if (rel.isEmpty()) {
            Set<String> all = new LinkedHashSet<>(include);
            all.add("aspectNames");
            all.add("properties");
            sendJson(exchange, 200, entry(nodeJson(node, all)));
        } else if (rel.get(0).equals("children")) {
            Predicate<Node> filter = whereFilter(where);
            sendJson(exchange, 200, page(node.children.stream().filter(filter)
                .map(c -> nodeJson(c, include)), q));
        } else if (rel.get(0).equals("content") && !node.isFolder()) {
            sendBytes(exchange, Files.readAllBytes(node.file), guessType(node.file));
        } else if (rel.get(0).equals("tags")) {
            sendJson(exchange, 200, page(node.tagNames().stream()
                .map(t -> tagJson(idOf("tag:" + t))), q));
        } else if (rel.get(0).equals("versions") && !node.isFolder()) {
            Map<String, Path> versions = new LinkedHashMap<>();
            List<String> older = new ArrayList<>(node.olderVersions().keySet());
            versions.put(node.versionLabel(), node.file);
            for (int i = older.size() - 1; i >= 0; i--) {
                versions.put(older.get(i), node.olderVersions().get(older.get(i)));
            }
            if (rel.size() == 1) {
                sendJson(exchange, 200, page(versions.entrySet().stream()
                    .map(v -> versionJson(node, v.getKey(), v.getValue())), q));
                return;
            }
            Path version = versions.get(rel.get(1));
            if (version == null) {
                throw new Failure(404, "The entity with id: " + rel.get(1) + " was not found");
            }
            if (rel.size() == 2) {
                sendJson(exchange, 200, entry(versionJson(node, rel.get(1), version)));
            } else if (rel.get(2).equals("content")) {
                sendBytes(exchange, Files.readAllBytes(version), guessType(version));
            } else {
                throw new Failure(404, "Unknown relation " + rel.get(2));
            }
        } else {
            throw new Failure(rel.get(0).equals("content") || rel.get(0).equals("versions")
                ? 400 : 404, "Unsupported for this node: " + rel.get(0));
        }
    }

    /**
     * Each clause counts only at its first match, and all are ANDed whatever operators the text
     * holds. nodeType must equal the quoted text exactly, so Alfresco's INCLUDESUBTYPES suffix
     * makes nothing match here.
     */
    private Predicate<Node> whereFilter(String where) {
        Predicate<Node> filter = x -> true;
        Matcher folder = Pattern.compile("isFolder\\s*=\\s*(true|false)").matcher(where);
        if (folder.find()) {
            boolean want = Boolean.parseBoolean(folder.group(1));
            filter = filter.and(x -> x.isFolder() == want);
        }
        Matcher file = Pattern.compile("isFile\\s*=\\s*(true|false)").matcher(where);
        if (file.find()) {
            boolean want = Boolean.parseBoolean(file.group(1));
            filter = filter.and(x -> x.isFolder() != want);
        }
        Matcher type = Pattern.compile("nodeType\\s*=\\s*'([^']*)'").matcher(where);
        if (type.find()) {
            String want = type.group(1);
            filter = filter.and(x -> x.type.equals(want));
        }
        return filter;
    }

    private boolean matchesZones(ObjectNode group, String where) {
        Matcher zones = Pattern.compile("zones\\s+in\\s*\\(([^)]*)\\)").matcher(where);
        if (!zones.find()) {
            return true;
        }
        for (String zone : zones.group(1).split(",")) {
            String z = zone.trim().replace("'", "");
            for (JsonNode has : group.path("zones")) {
                if (has.asText().equals(z)) {
                    return true;
                }
            }
        }
        return false;
    }

    private ObjectNode person(String id) {
        ObjectNode person = people.get(id);
        if (person == null) {
            throw new Failure(404, "The entity with id: " + id + " was not found");
        }
        return person;
    }

    private String groupName(String id) {
        ObjectNode group = groups.get(id);
        return group != null ? group.path("displayName").asText(id) : id;
    }

    // JSON of the entities ////////////////////////////////////////////////////////////////////

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private ObjectNode siteJson(ObjectNode site) {
        return JSON.createObjectNode().put("id", site.get("id").asText())
            .put("guid", site.get("guid").asText()).put("title", site.path("title").asText())
            .put("description", site.path("description").asText(""))
            .put("visibility", site.path("visibility").asText("PUBLIC"))
            .put("preset", "site-dashboard");
    }

    private ObjectNode personJson(ObjectNode person) {
        ObjectNode json = person.deepCopy();
        json.remove("avatar");
        String display = (person.path("firstName").asText("") + " "
            + person.path("lastName").asText("")).trim();
        json.put("displayName", display.isEmpty() ? person.get("id").asText() : display);
        if (!json.has("enabled")) {
            json.put("enabled", true);
        }
        if (person.hasNonNull("avatar")) {
            json.put("avatarId", idOf("avatar:" + person.get("id").asText()));
        }
        // isAdmin is true only for the account in repository.json's auth, while Alfresco derives
        // it from admin group membership.
        json.putObject("capabilities").put("isAdmin", person.get("id").asText().equals(username))
            .put("isGuest", false).put("isMutable", true);
        return json;
    }

    private ObjectNode groupJson(ObjectNode group, Set<String> include) {
        String id = group.get("id").asText();
        ObjectNode json = JSON.createObjectNode().put("id", id)
            .put("displayName", group.path("displayName").asText(id));
        List<String> parents = groups.values().stream().filter(g -> {
            for (JsonNode m : g.path("members")) {
                if (m.asText().equals(id)) {
                    return true;
                }
            }
            return false;
        }).map(g -> g.get("id").asText()).collect(Collectors.toList());
        json.put("isRoot", parents.isEmpty());
        if (include.contains("parentIds")) {
            ArrayNode ids = json.putArray("parentIds");
            parents.forEach(ids::add);
        }
        if (include.contains("zones")) {
            json.set("zones", group.get("zones").deepCopy());
        }
        return json;
    }

    private ObjectNode tagJson(String tagId) {
        return JSON.createObjectNode().put("id", tagId).put("tag", tags.get(tagId));
    }

    private ObjectNode userRef(String id) {
        ObjectNode person = people.get(id);
        return JSON.createObjectNode().put("id", id)
            .put("displayName", person != null ? personJson(person).get("displayName").asText() : id);
    }

    private ObjectNode nodeJson(Node node, Set<String> include) {
        ObjectNode json = JSON.createObjectNode().put("id", node.id).put("name", node.name)
            .put("nodeType", node.type).put("isFolder", node.isFolder())
            .put("isFile", !node.isFolder());
        String when = date(node.modified());
        String creator = node.meta.path("creator").asText(username);
        json.put("createdAt", when).set("createdByUser", userRef(creator));
        json.put("modifiedAt", when).set("modifiedByUser", userRef(creator));
        if (node.parent != null) {
            json.put("parentId", node.parent.id);
        }
        if (!node.isFolder()) {
            // Encoding is always UTF-8, and the MIME type comes from the short extension table in
            // guessType; Alfresco reports the mimetype and encoding stored with the content.
            json.putObject("content").put("mimeType", guessType(node.file))
                .put("sizeInBytes", node.size()).put("encoding", "UTF-8");
        }
        if (include.contains("aspectNames")) {
            ArrayNode aspects = json.putArray("aspectNames");
            node.aspects().forEach(aspects::add);
        }
        if (include.contains("properties")) {
            json.set("properties", node.properties());
        }
        if (include.contains("path") && node.parent != null) {
            ObjectNode path = json.putObject("path").put("name", node.pathName())
                .put("isComplete", true);
            ArrayNode elements = path.putArray("elements");
            List<Node> chain = new ArrayList<>();
            for (Node n = node.parent; n != null; n = n.parent) {
                chain.add(0, n);
            }
            chain.forEach(n -> elements.addObject().put("id", n.id).put("name", n.name)
                .put("nodeType", n.type));
        }
        if (include.contains("permissions")) {
            ObjectNode permissions = json.putObject("permissions");
            permissions.put("isInheritanceEnabled", node.inherits());
            permissions.putArray("inherited").addAll(node.inherited());
            permissions.putArray("locallySet").addAll(node.locallySet());
            ArrayNode settable = permissions.putArray("settable");
            for (String role : siteOf(node) != null ? ROLES : new String[] {"Coordinator",
                "Collaborator", "Contributor", "Editor", "Consumer"}) {
                settable.add(role);
            }
        }
        return json;
    }

    private ObjectNode versionJson(Node node, String label, Path file) {
        ObjectNode json = JSON.createObjectNode().put("id", label).put("name", node.name)
            .put("nodeType", node.type).put("isFolder", false).put("isFile", true);
        try {
            json.put("modifiedAt", date(new Date(Files.getLastModifiedTime(file).toMillis())));
            json.set("modifiedByUser", userRef(node.meta.path("creator").asText(username)));
            json.putObject("content").put("mimeType", guessType(node.file))
                .put("sizeInBytes", Files.size(file)).put("encoding", "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static String guessType(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".txt")) {
            return "text/plain";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (name.endsWith(".pdf")) {
            return "application/pdf";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    private static ObjectNode entry(ObjectNode entity) {
        ObjectNode json = JSON.createObjectNode();
        json.set("entry", entity);
        return json;
    }

    private static ObjectNode page(Stream<ObjectNode> items, Map<String, String> q) {
        return page(items.collect(Collectors.toList()),
            Integer.parseInt(q.getOrDefault("skipCount", "0")),
            Integer.parseInt(q.getOrDefault("maxItems", "100")));
    }

    /** Alfresco's list envelope of one page of the items. */
    private static ObjectNode page(List<ObjectNode> all, int skip, int max) {
        List<ObjectNode> items = all.stream().skip(skip).limit(max).collect(Collectors.toList());
        ObjectNode json = JSON.createObjectNode();
        ObjectNode list = json.putObject("list");
        list.putObject("pagination").put("count", items.size())
            .put("hasMoreItems", skip + items.size() < all.size()).put("totalItems", all.size())
            .put("skipCount", skip).put("maxItems", max);
        ArrayNode entries = list.putArray("entries");
        items.forEach(i -> entries.add(entry(i)));
        return json;
    }

    // Search API //////////////////////////////////////////////////////////////////////////////

    private ObjectNode search(JsonNode request) {
        JsonNode q = request.path("query");
        String text = q.isTextual() ? q.asText() : q.has("query") ? q.path("query").asText()
            : q.path("text").asText();
        Predicate<Node> matcher = new Afts(text).parse();
        // Every node, including Company Home, Sites and the site nodes, is tested one by one with
        // no permission check; Alfresco answers from its index and drops what the caller may not
        // read.
        List<Node> hits = nodes.values().stream().filter(matcher).collect(Collectors.toList());
        Set<String> include = new LinkedHashSet<>();
        JsonNode includes = request.has("include") ? request.get("include")
            : request.path("includes");
        includes.forEach(i -> include.add(i.asText()));
        Set<String> fields = new LinkedHashSet<>();
        request.path("fields").forEach(f -> fields.add(f.asText()));
        fields.addAll(include);
        List<ObjectNode> entries = new ArrayList<>();
        for (Node hit : hits) {
            ObjectNode json = nodeJson(hit, include);
            if (fields.size() > include.size()) {
                // Because include is merged into fields, fields filter only when they name
                // something beyond include. Fields [id] with include [properties] keep id and
                // properties, while fields [properties] with that same include keep everything;
                // Alfresco applies fields whenever they are given.
                json.retain(fields);
            }
            // Every hit scores 1.0 and hits come in tree order, not ranked by relevance as in
            // Alfresco.
            json.putObject("search").put("score", 1.0);
            entries.add(json);
        }
        ObjectNode answer = page(entries, request.path("paging").path("skipCount").asInt(0),
            request.path("paging").path("maxItems").asInt(100));
        ObjectNode context = ((ObjectNode) answer.get("list")).putObject("context");
        // The node count is reported as lastTxId; Alfresco reports the last transaction its index
        // holds.
        context.putObject("consistency").put("lastTxId", nodes.size());
        for (JsonNode stat : request.path("stats")) {
            // Every stats request is answered from the content sizes of the file hits, whatever
            // field it names, whereas Alfresco computes the named field.
            List<Long> sizes = hits.stream().filter(h -> !h.isFolder()).map(Node::size)
                .collect(Collectors.toList());
            ObjectNode result = context.withArray("facets").addObject().put("type", "stats")
                .put("label", stat.path("label").asText(stat.path("field").asText()));
            ArrayNode metrics = result.putArray("buckets").addObject().putArray("metrics");
            metrics.addObject().put("type", "sum").putObject("value")
                .put("sum", (double) sizes.stream().mapToLong(Long::longValue).sum());
            metrics.addObject().put("type", "countValues").putObject("value")
                .put("countValues", sizes.size());
            metrics.addObject().put("type", "min").putObject("value")
                .put("min", (double) sizes.stream().mapToLong(Long::longValue).min().orElse(0));
            metrics.addObject().put("type", "max").putObject("value")
                .put("max", (double) sizes.stream().mapToLong(Long::longValue).max().orElse(0));
        }
        JsonNode facetFields = request.path("facetFields").path("facets");
        for (JsonNode facet : facetFields) {
            if (!"TAG".equalsIgnoreCase(facet.path("field").asText())) {
                continue;
            }
            Map<String, Long> counts = new TreeMap<>();
            hits.forEach(h -> h.tagNames().forEach(t -> counts.merge(t, 1L, Long::sum)));
            ObjectNode field = context.withArray("facetsFields").addObject()
                .put("label", facet.path("label").asText(facet.path("field").asText()));
            ArrayNode buckets = field.putArray("buckets");
            counts.entrySet().stream().sorted((a, b) -> Long.compare(b.getValue(), a.getValue()))
                .limit(facet.path("limit").asInt(100)).forEach(c -> buckets.addObject()
                    .put("label", c.getKey()).put("filterQuery", "TAG:\"" + c.getKey() + "\"")
                    .put("count", c.getValue()).put("display", c.getKey()));
        }
        return answer;
    }

    /** A parser of the AFTS queries the analysis and migration build, into node predicates. */
    private final class Afts {
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Afts(String text) {
            Matcher m = Pattern.compile("\\(|\\)|(?:[^\\s()\"]|\"[^\"]*\")+").matcher(text);
            while (m.find()) {
                tokens.add(m.group());
            }
        }

        Predicate<Node> parse() {
            Predicate<Node> result = or();
            if (pos < tokens.size()) {
                throw new Failure(400, "Unexpected " + tokens.get(pos));
            }
            return result;
        }

        private Predicate<Node> or() {
            Predicate<Node> left = and();
            while (pos < tokens.size() && tokens.get(pos).equals("OR")) {
                pos++;
                left = left.or(and());
            }
            return left;
        }

        private Predicate<Node> and() {
            Predicate<Node> left = unary();
            while (pos < tokens.size() && !tokens.get(pos).equals("OR")
                && !tokens.get(pos).equals(")")) {
                if (tokens.get(pos).equals("AND")) {
                    pos++;
                }
                left = left.and(unary());
            }
            return left;
        }

        private Predicate<Node> unary() {
            if (pos >= tokens.size()) {
                throw new Failure(400, "Incomplete query");
            }
            String token = tokens.get(pos++);
            if (token.equals("NOT")) {
                return unary().negate();
            }
            if (token.equals("(")) {
                Predicate<Node> inner = or();
                if (pos >= tokens.size() || !tokens.get(pos++).equals(")")) {
                    throw new Failure(400, "Missing )");
                }
                return inner;
            }
            return term(token);
        }

        private Predicate<Node> term(String token) {
            String t = token.startsWith("=") ? token.substring(1) : token;
            int quote = t.indexOf('"');
            String field;
            String value;
            if (quote > 0) {
                field = t.substring(0, quote - 1);
                value = t.substring(quote + 1, t.length() - 1);
            } else {
                int colon = t.lastIndexOf(':');
                field = t.substring(0, colon);
                value = t.substring(colon + 1);
            }
            String id = value.substring(value.lastIndexOf('/') + 1);
            switch (field) {
                case "ANCESTOR":
                    return x -> x.hasAncestor(id);
                case "PARENT":
                    return x -> x.parent != null && x.parent.id.equals(id);
                case "TYPE":
                    // Matches the exact type only, except that cm:cmobject matches every node and
                    // cm:folder also matches st:site; Alfresco's TYPE also matches subtypes of the
                    // named type.
                    return x -> x.type.equals(value) || value.equals("cm:cmobject")
                        || value.equals("cm:folder") && x.type.equals("st:site");
                case "ASPECT":
                    return x -> x.aspects().contains(value);
                case "EXISTS":
                    return x -> x.properties().has(value);
                case "TAG":
                    return x -> x.tagNames().contains(value.toLowerCase(Locale.ROOT));
                case "cm:name":
                case "name":
                    // A whole-name, case-insensitive comparison for both the plain and the = form,
                    // with no wildcards or tokenizing as Alfresco's cm:name search has.
                    return x -> x.name.equalsIgnoreCase(value);
                default:
                    return x -> {
                        JsonNode prop = x.properties().get(field);
                        if (prop == null) {
                            return false;
                        }
                        if (value.equals("*")) {
                            return !prop.isArray() || prop.size() > 0;
                        }
                        for (JsonNode v : prop.isArray() ? prop : JSON.createArrayNode().add(prop)) {
                            if (v.asText().equalsIgnoreCase(value)) {
                                return true;
                            }
                        }
                        return false;
                    };
            }
        }
    }

    // CMIS browser binding ////////////////////////////////////////////////////////////////////

    /** The repository infos, keyed by repository id, as the browser binding's service URL. */
    private ObjectNode repositoryInfos() {
        String url = getCmisUrl();
        ObjectNode info = JSON.createObjectNode().put("repositoryId", "-default-")
            .put("repositoryName", "Alfresco stand-in")
            .put("repositoryDescription", "Repository of " + sites.size() + " site(s)")
            .put("vendorName", "Alfresco").put("productName", "Alfresco Content Services")
            .put("productVersion", "7.4.0").put("rootFolderId", root.id)
            .put("cmisVersionSupported", "1.1").put("latestChangeLogToken", "0")
            .put("changesIncomplete", true).put("principalIdAnonymous", "guest")
            .put("principalIdAnyone", "GROUP_EVERYONE").put("repositoryUrl", url)
            .put("rootFolderUrl", url + "/root");
        info.putObject("capabilities").put("capabilityContentStreamUpdatability", "anytime")
            .put("capabilityChanges", "none").put("capabilityRenditions", "read")
            .put("capabilityGetDescendants", true).put("capabilityGetFolderTree", true)
            .put("capabilityMultifiling", true).put("capabilityUnfiling", false)
            .put("capabilityVersionSpecificFiling", false).put("capabilityPWCSearchable", false)
            .put("capabilityPWCUpdatable", true).put("capabilityAllVersionsSearchable", false)
            .put("capabilityOrderBy", "common").put("capabilityQuery", "bothcombined")
            .put("capabilityJoin", "none").put("capabilityACL", "manage");
        return JSON.createObjectNode().set("-default-", info);
    }

    private static void sendError(HttpExchange exchange, int status, String message)
        throws IOException
    {
        ObjectNode json = JSON.createObjectNode();
        // errorKey repeats the message, where Alfresco puts a message key; stackTrace and
        // descriptionURL are fixed texts.
        json.putObject("error").put("errorKey", message).put("statusCode", status)
            .put("briefSummary", message).put("stackTrace", "For security reasons the stack "
                + "trace is no longer displayed, but the property is kept for previous versions")
            .put("descriptionURL", "https://api-explorer.alfresco.com");
        sendJson(exchange, status, json);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonNode json)
        throws IOException
    {
        byte[] body = JSON.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendBytes(HttpExchange exchange, byte[] body, String type)
        throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
