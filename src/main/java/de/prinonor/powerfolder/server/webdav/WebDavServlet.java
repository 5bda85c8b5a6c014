/*
 * Serves WebDAV requests for the logged-in account by turning each HTTP method into calls on one
 * shared LocalFileSystemStore. service answers OPTIONS without login and otherwise requires an
 * account. It then begins a store session and dispatches to the handlers. On success it commits;
 * on a store or security failure it rolls back and maps the exception to an HTTP status through
 * statusOf. PROPFIND builds the multi-status XML through append, href, escape and httpDate. GET,
 * HEAD, PUT, MKCOL, DELETE and MOVE each check what getStoredObject reports at the URI before
 * acting.
 */
package de.prinonor.powerfolder.server.webdav;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.editor.LocalFileSystemStore;
import de.prinonor.powerfolder.server.web.security.AccountPrincipal;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.server.webdav.exception.AccessException;
import de.prinonor.powerfolder.server.webdav.exception.FolderCreationException;
import de.prinonor.powerfolder.server.webdav.exception.NotFoundException;
import de.prinonor.powerfolder.server.webdav.exception.QuotaException;
import de.prinonor.powerfolder.server.webdav.exception.StoreException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The WebDAV access to the folders of the logged-in account (class 1, no locks), served from a
 * {@link LocalFileSystemStore}: OPTIONS, PROPFIND (depth 0 or 1), GET, HEAD, PUT (with the storage
 * quota checked first), MKCOL, DELETE and MOVE (renames a top folder). The account comes from the
 * session filter (Basic auth, token or web session); without one the client is asked for Basic
 * auth.
 */
public class WebDavServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(WebDavServlet.class.getName());
    /**
     * WebDAV status codes that HttpServletResponse has no constants for: 207 Multi-Status for
     * PROPFIND, and 507 Insufficient Storage (below) for quota failures.
     */
    private static final int SC_MULTI_STATUS = 207;
    private static final int SC_INSUFFICIENT_STORAGE = 507;
    /**
     * Sent in the Allow header both on OPTIONS and when a method is refused, so it must match the
     * cases handled in service.
     */
    private static final String METHODS = "OPTIONS, PROPFIND, GET, HEAD, PUT, MKCOL, DELETE, MOVE";

    /**
     * One store serves all requests of this servlet; per-request state lives in the WebDavSession
     * begun in service. Marked transient because HttpServlet is serializable.
     */
    private final transient LocalFileSystemStore store;

    public WebDavServlet(Controller controller) {
        store = new LocalFileSystemStore(controller);
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String method = req.getMethod();
        if ("OPTIONS".equals(method)) {
            // OPTIONS is answered before authentication, so clients can discover WebDAV support
            // without credentials. The value "1" announces class 1, which has no locking.
            resp.setHeader("DAV", "1");
            resp.setHeader("Allow", METHODS);
            resp.setHeader("MS-Author-Via", "DAV");
            return;
        }
        Account account = WebAuth.getAccount();
        // With no account from the session filter, the servlet answers 401 with a Basic challenge
        // so the client retries with credentials.
        if (account == null) {
            resp.setHeader("WWW-Authenticate", "Basic realm=\"WebDAV\"");
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // An existing AccountPrincipal from the container is reused; otherwise the account is
        // wrapped, so the store always gets one.
        Principal principal = req.getUserPrincipal() instanceof AccountPrincipal
            ? req.getUserPrincipal() : new AccountPrincipal(account);
        // A request to the servlet root has no path info and is treated as the root collection
        // "/".
        String uri = req.getPathInfo() != null ? req.getPathInfo() : "/";
        WebDavSession session = store.begin(principal);
        try {
            switch (method) {
                case "PROPFIND" :
                    propfind(session, uri, req, resp);
                    break;
                // HEAD shares GET's code and only skips the body, so both send the same headers.
                case "GET" :
                case "HEAD" :
                    get(session, uri, "GET".equals(method), resp);
                    break;
                case "PUT" :
                    put(session, uri, req, resp);
                    break;
                case "MKCOL" :
                    // MKCOL on an existing resource or collection is refused with 405 Method Not
                    // Allowed.
                    if (store.getStoredObject(session, uri) != null) {
                        resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                    } else {
                        store.createFolder(session, uri);
                        resp.setStatus(HttpServletResponse.SC_CREATED);
                    }
                    break;
                case "DELETE" :
                    if (store.getStoredObject(session, uri) == null) {
                        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    } else {
                        store.removeObject(session, uri);
                        resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                    }
                    break;
                case "MOVE" :
                    move(session, uri, req, resp);
                    break;
                default :
                    resp.setHeader("Allow", METHODS);
                    resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            }
            // Also reached after a handler sent an error such as 404, so those requests commit
            // too; only exceptions roll back.
            store.commit(session);
        } catch (StoreException | SecurityException
            | de.prinonor.powerfolder.security.SecurityException e)
        {
            store.rollback(session);
            LOG.log(Level.FINE, method + " " + uri + ": " + e, e);
            // Once a GET has started streaming, the status can no longer change, so the error is
            // then only logged.
            if (!resp.isCommitted()) {
                resp.sendError(statusOf(e), e.getMessage());
            }
        }
    }

    /**
     * Subclasses are tested before the generic case. NotFoundException gives 404, QuotaException
     * 507, FolderCreationException 409 and AccessException 403. Either SecurityException is not a
     * StoreException and also gives 403. Any other StoreException gives 409.
     */
    private static int statusOf(RuntimeException e) {
        if (e instanceof NotFoundException) {
            return HttpServletResponse.SC_NOT_FOUND;
        } else if (e instanceof QuotaException) {
            return SC_INSUFFICIENT_STORAGE;
        } else if (e instanceof FolderCreationException) {
            return HttpServletResponse.SC_CONFLICT;
        } else if (e instanceof AccessException || !(e instanceof StoreException)) {
            return HttpServletResponse.SC_FORBIDDEN;
        }
        return HttpServletResponse.SC_CONFLICT;
    }

    private void propfind(WebDavSession session, String uri, HttpServletRequest req,
        HttpServletResponse resp) throws IOException
    {
        StoredObject target = store.getStoredObject(session, uri);
        if (target == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String body;
        // The body is read completely only to look for the quota property. The rest of the request
        // XML is not interpreted, so every listed object gets the same fixed set of properties.
        try (InputStream in = req.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The quota (RFC 4331) only when asked for: it sums the whole tree.
        boolean quota = body.contains("quota-used-bytes");
        StringBuilder xml = new StringBuilder(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
        append(xml, req, session, uri, target, quota);
        // Only a Depth of "0" limits the answer to the target. A missing header, "1" or "infinity"
        // all list one level of members.
        if (!target.isResource() && !"0".equals(req.getHeader("Depth"))) {
            String[] children = store.getChildrenNames(session, uri);
            for (String name : children != null ? children : new String[0]) {
                // Joins without doubling the slash: "/Docs" and "/Docs/" with the member "a.txt"
                // both give "/Docs/a.txt".
                String child = (uri.endsWith("/") ? uri : uri + "/") + name;
                StoredObject object = store.getStoredObject(session, child);
                // A member that vanished between listing and lookup is skipped instead of failing
                // the whole answer.
                if (object != null) {
                    // Quota is never computed for members, so the tree is summed at most once per
                    // request.
                    append(xml, req, session, child, object, false);
                }
            }
        }
        xml.append("</D:multistatus>\n");
        resp.setStatus(SC_MULTI_STATUS);
        // The content type is set before getWriter, so its charset applies to the writer.
        resp.setContentType("application/xml; charset=utf-8");
        PrintWriter out = resp.getWriter();
        out.write(xml.toString());
    }

    private void append(StringBuilder xml, HttpServletRequest req, WebDavSession session,
        String uri, StoredObject object, boolean quota)
    {
        // Trailing slashes go first so that collections get a name. "/Docs/" gives "Docs",
        // "/Docs/a.txt" gives "a.txt", and the root "/" gives an empty name.
        String name = uri.replaceAll("/+$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        xml.append("<D:response><D:href>").append(escape(href(req, uri, !object.isResource())))
            .append("</D:href><D:propstat><D:prop><D:displayname>").append(escape(name))
            .append("</D:displayname>");
        if (object.isResource()) {
            xml.append("<D:resourcetype/><D:getcontentlength>")
                .append(object.getContentLength()).append("</D:getcontentlength>");
        } else {
            xml.append("<D:resourcetype><D:collection/></D:resourcetype>");
            if (quota) {
                xml.append("<D:quota-used-bytes>").append(store.calculateSize(session, uri))
                    .append("</D:quota-used-bytes>");
            }
        }
        if (object.getModified() != null) {
            xml.append("<D:getlastmodified>").append(httpDate(object.getModified()))
                .append("</D:getlastmodified>");
        }
        xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
    }

    private void get(WebDavSession session, String uri, boolean withBody,
        HttpServletResponse resp) throws IOException
    {
        StoredObject object = store.getStoredObject(session, uri);
        if (object == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (object.getModified() != null) {
            resp.setHeader("Last-Modified", httpDate(object.getModified()));
        }
        if (!object.isResource()) {
            // A collection: its member names, one a line.
            resp.setContentType("text/plain; charset=utf-8");
            String[] children = store.getChildrenNames(session, uri);
            if (withBody && children != null) {
                resp.getWriter().write(String.join("\n", children));
            }
            return;
        }
        resp.setContentType("application/octet-stream");
        // The length is sent for HEAD as well, so clients learn the size without the body.
        resp.setContentLengthLong(store.getResourceLength(session, uri));
        if (withBody) {
            try (InputStream in = store.getResourceContent(session, uri)) {
                OutputStream out = resp.getOutputStream();
                // Streams the content. The try block closes the input; the response stream is left
                // to the container.
                in.transferTo(out);
            }
        }
    }

    private void put(WebDavSession session, String uri, HttpServletRequest req,
        HttpServletResponse resp) throws IOException
    {
        StoredObject existing = store.getStoredObject(session, uri);
        // PUT cannot replace a collection with a file, so this answers 405 before any quota check
        // or write.
        if (existing != null && !existing.isResource()) {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        long length = req.getContentLengthLong();
        // A negative length means the client sent none, for example with chunked transfer. In that
        // case no quota check is made before writing.
        if (length >= 0) {
            store.checkStorageQuota(session, uri, length);
        }
        if (existing == null) {
            // A new resource is first created empty, then filled by setResourceContent.
            store.createResource(session, uri);
        }
        try (InputStream in = req.getInputStream()) {
            store.setResourceContent(session, uri, in, req.getContentType(),
                req.getCharacterEncoding());
        }
        // 201 Created for a new resource, 204 No Content for replaced content.
        resp.setStatus(existing == null ? HttpServletResponse.SC_CREATED
            : HttpServletResponse.SC_NO_CONTENT);
    }

    private void move(WebDavSession session, String uri, HttpServletRequest req,
        HttpServletResponse resp) throws IOException
    {
        String destination = req.getHeader("Destination");
        String prefix = req.getContextPath() + req.getServletPath();
        String path = destination != null ? URI.create(destination).getRawPath() : null;
        if (path == null || !path.startsWith(prefix + "/")) {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Destination missing or foreign");
            return;
        }
        // URLDecoder turns '+' into a space, so a literal '+' is first rewritten to "%2B" to
        // survive decoding: "/A+B" stays "/A+B".
        String to = URLDecoder.decode(path.substring(prefix.length()).replace("+", "%2B"),
            StandardCharsets.UTF_8);
        if (store.renameObject(session, uri, to)) {
            resp.setStatus(HttpServletResponse.SC_CREATED);
        } else {
            // Only a top folder can be renamed, to a name that is free.
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Cannot move " + uri + " to " + to);
        }
    }

    private static String href(HttpServletRequest req, String uri, boolean collection) {
        List<String> segments = new ArrayList<>();
        // Each segment is encoded on its own, so the slashes stay. Empty segments from leading or
        // doubled slashes are dropped. URLEncoder writes spaces as '+', and these are rewritten to
        // "%20" for a path. A literal '+' was already encoded as "%2B", so "a b+c" gives
        // "a%20b%2Bc".
        for (String segment : uri.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+",
                    "%20"));
            }
        }
        String href = req.getContextPath() + req.getServletPath() + "/"
            + String.join("/", segments);
        // Collections end in a slash. For the root, the joined href already ends in one, so none
        // is added twice.
        return collection && !href.endsWith("/") ? href + "/" : href;
    }

    private static String httpDate(Date date) {
        // HTTP dates are in GMT, so the instant is formatted at UTC in RFC 1123 form.
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(date.toInstant().atZone(
            ZoneOffset.UTC));
    }

    private static String escape(String s) {
        // Escapes the characters that matter in XML element text. '&' goes first, so the entities
        // added after it are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
