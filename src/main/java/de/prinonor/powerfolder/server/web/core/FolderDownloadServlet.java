package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.pro.util.MimeTypes;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.util.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generic servlet for download of files from a (local) directory.
 * <p>
 * Only works with actual files (= no directory transfer, no default file
 * lookup).
 * <p>
 */
public class FolderDownloadServlet extends BaseWebServlet {

    /**
     * the folder whose local base is used for resolving requests.
     */
    protected Folder folder;

    /**
     * A folder-relative path to append to the local-base of the folder.
     */
    protected String subPath;

    /**
     * Null disables the permission check; the second constructor always leaves it null.
     */
    private Permission permission;

    /**
     * When the requested path is missing, return <code>204</code> instead of
     * <code>404</code> error.
     */
    private boolean noContentOnMissing;

    /**
     * Construct servlet. Access requires the given permission, if not null.
     */
    public FolderDownloadServlet(Controller controller, Folder dir, Permission permission) {
        super(controller);
        this.folder = dir;
        this.permission = permission;
    }

    /**
     * Construct servlet. The folder determines the base directory, while
     * <code>subPath</code> is added on its local-base.
     */
    public FolderDownloadServlet(Controller controller, Folder dir, String subPath, boolean noContentOnMissing) {
        super(controller);
        this.folder = dir;
        this.permission = null;
        this.subPath = subPath;
        this.noContentOnMissing = noContentOnMissing;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException
    {
        // GET is handled like POST
        doPost(req, resp);
    }

    /**
     * Resolved a (servlet-request). The resulting path does not need to exist,
     * and the result may be null, if the request does not yield a valid
     * sub-path. The returned path is a sub-path of the folder's local base.
     *
     * @param req
     *            the servlet-request.
     * @return the resolved path, or null if resolving didn't succeed.
     */
    protected Path resolvePath(HttpServletRequest req) {
        Folder folder = this.folder;
        if (folder == null) {
            return null;
        }

        String request;
        try {
            // URLDecoder also turns '+' into a space, so "a+b.txt" resolves to "a b.txt". A
            // decoding failure yields null, which doPost answers with 400.
            request = URLDecoder.decode(req.getRequestURI(), "UTF-8");
        } catch (IOException | RuntimeException e) {
            logFine("Undecodable request " + req.getRequestURI() + ": " + e);
            return null;
        }


        // Rejects any "..", even inside a file name such as "a..b".
        if (request.contains("..")) {
            // never allow directory traversal!
            return null;
        }
        if (request.startsWith("/")) {
            // remove leading '/'
            request = request.substring(1);
        }
        request = request.trim();

        // sanity check
        try {
            // subPath, when set, is placed between the local base and the request path.
            Path resolved = null != subPath
                ? folder.getLocalBase().resolve(Paths.get(subPath, request))
                    : folder.getLocalBase().resolve(request);
            // never leave the folder's local base
            if (!resolved.normalize().startsWith(folder.getLocalBase().normalize())) {
                return null;
            }
            return resolved;
        } catch (RuntimeException e) {
            logFine("Bad request to " + request + ". " + e);
            return null;
        }
    }

    @Override
    protected long getLastModified(HttpServletRequest req) {
        Path p = resolvePath(req);
        long lmtMillis;
        if (p == null || Files.notExists(p)) {
            lmtMillis = 0;
        } else {
            try {
                lmtMillis = Files.getLastModifiedTime(p).toMillis();
            } catch (IOException e) {
                logInfo(e.getMessage());
                lmtMillis = 0;
            }
        }
        // Truncated to whole seconds because HTTP dates carry no milliseconds, e.g. 1234567
        // becomes 1234000. Missing or unreadable files report 0.
        return (lmtMillis / 1000) * 1000;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        // The permission check comes first, so unauthorised callers get 403 whether or not the
        // file exists.
        if ( (permission != null) && !hasPermission(permission)) {
            res.sendError(403);
            return;
        }

        if (folder == null) {
            res.sendError(404);
            return;
        }

        Path localFile = resolvePath(req);
        if (localFile == null) {
            res.sendError(400);
            return;
        }
        if (Files.notExists(localFile)) {
            // With noContentOnMissing set, a missing file answers 204 instead of 404.
            res.sendError(noContentOnMissing ? 204 : 404);
            return;
        }
        sendFile(req, res, localFile, false);
    }

    /**
     * Streams the existing file: as an attachment, unless inline is asked or it is plain text.
     */
    protected void sendFile(HttpServletRequest req, HttpServletResponse res, Path localFile,
        boolean inline) throws IOException
    {
        if (isFiner()) {
            logFiner("downloading: " + req.getRequestURI());
        }

        // The MIME type is taken from the file name, with text/html as the fallback.
        String mimeType = MimeTypes.getMimeType(localFile.getFileName().toString());
        if (mimeType != null) {
            res.setContentType(mimeType);
        } else {
            res.setContentType("text/html");
        }

        res.setHeader("Connection", "Keep-Alive");
        res.setHeader("Keep-Alive", "timeout=15, max=200");

        if (!inline && !"text/plain".equalsIgnoreCase(res.getContentType())) {
            // plain text is not sent as attachment
            res.setHeader("Content-Disposition", "attachment;filename*=UTF-8''" + localFile.getFileName());
        }

        res.setHeader("Content-Length", String.valueOf(Files.size(localFile)));
        res.setCharacterEncoding("UTF-8");
        // A failure during copying is only logged, because the status and headers have already
        // been sent.
        try (OutputStream out = res.getOutputStream())
        {
            StreamUtils.copyToStream(localFile, out);
        } catch (IOException e) {
            logFine("Unable to complete download of file "
                + localFile.toAbsolutePath() + ": " + e);
            logFiner(e);
        }
    }


}
