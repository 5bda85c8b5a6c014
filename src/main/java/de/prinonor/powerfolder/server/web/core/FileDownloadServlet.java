package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FileInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Downloads of folder files: /download/&lt;folder id&gt;/&lt;path&gt; for an account that may
 * read the file, /dl/&lt;link id&gt;[/&lt;path&gt;] for the file of a file link or a file below
 * a folder link (password or token, expiry, download limit). Folder, file and link are resolved by
 * {@link WebRequestContext}; the file is sent inline with "inline=true", else as an attachment.
 */
public class FileDownloadServlet extends FolderDownloadServlet {

    public FileDownloadServlet(Controller controller) {
        super(controller, null, null);
    }

    /**
     * @return the file on disk if the account or the request's file link may read it, else null.
     */
    @Override
    protected Path resolvePath(HttpServletRequest req) {
        FileInfo info = getFileInfo(req);
        return info != null ? info.getDiskFile(getController().getFolderRepository()) : null;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        WebRequestContext context = WebRequestContext.getInstance(getController(), req);
        if (context.getFileLink() == null) {
            requiresLogin();
        }
        if (context.getLocalFileInfo() == null) {
            res.sendError(404);
            return;
        }
        Path localFile = resolvePath(req);
        if (localFile == null) {
            res.sendError(403);
            return;
        }
        if (!Files.isRegularFile(localFile)) {
            res.sendError(404);
            return;
        }
        FileLink link = context.getFileLink();
        if (link != null) {
            if (link.isDownloadLimitHit()) {
                res.sendError(403);
                return;
            }
            // The inline view of the link's page is not counted as a download.
            if (!"true".equals(req.getParameter("skipCounter"))) {
                link.countDownload();
                getDAOProvider().getFileLinkDAO().store(link);
            }
        }
        sendFile(req, res, localFile, "true".equals(req.getParameter("inline")));
    }
}
