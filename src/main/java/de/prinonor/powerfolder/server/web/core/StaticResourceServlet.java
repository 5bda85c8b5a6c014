/*
 * Serves files from the classpath directory web-resources/, mapping the request URI directly to a
 * resource path. GET and POST both go through serveResource. getLastModified reads the timestamp
 * from the same resource URL, which lets the servlet container answer conditional requests. Both
 * paths turn the URI into a resource path through resolveResourcePath.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.pro.util.MimeTypes;
import de.prinonor.powerfolder.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StaticResourceServlet extends BaseWebServlet {

    public StaticResourceServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        serveResource(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        serveResource(req, resp);
    }

    @Override
    protected long getLastModified(HttpServletRequest request) {
        String requestedResource = resolveResourcePath(request);
        // Uses the thread's context class loader, the same lookup that serveResource uses; a
        // missing resource reports 0.
        URL url = Thread.currentThread().getContextClassLoader()
            .getResource("web-resources/" + requestedResource);
        if (url == null) {
            logFine("file not found: web-resources/" + requestedResource);
            return 0;
        }
        URLConnection connection = null;
        try {
            connection = url.openConnection();
            return connection.getLastModified();
        } catch (IOException ioe) {
            logFine("Unable to serve file: web-resources/" + requestedResource
                + ". " + ioe);
            return 0;
        } finally {
            if (connection != null) {
                try {
                    // Closes the connection's stream so the timestamp lookup does not leave the
                    // resource open; errors on close are ignored.
                    connection.getInputStream().close();
                } catch (IOException e) {
                    // Fall through.
                }
            }
        }
    }

    private void serveResource(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        final String requestedResource = resolveResourcePath(req);

        // A trailing slash names a directory, which is answered with 404.
        if (requestedResource != null && requestedResource.endsWith("/")) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // text/html is kept only when the path is null; otherwise the type comes from MimeTypes
        // for the file name.
        String mimeType = "text/html";
        if (requestedResource != null) {
            mimeType = MimeTypes.getMimeType(requestedResource);
        }
        resp.setContentType(mimeType);

        URL url = Thread.currentThread().getContextClassLoader()
            .getResource("web-resources/" + requestedResource);
        if (isFiner()) {
            logFiner("Requested web-resources/" + requestedResource);
        }

        if (url == null) {
            logFine("file not found: web-resources/" + requestedResource);
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            URLConnection connection = url.openConnection();
            int len = connection.getContentLength();
            // A length of -1 means the size is unknown; in that case nothing is copied and the
            // response carries no body.
            if (len > -1) {
                // Serve file.
                resp.setContentLength(len);
                inputStream = connection.getInputStream();
                outputStream = resp.getOutputStream();
                StreamUtils.copyToStream(inputStream, outputStream);
            }
        } catch (IOException ioe) {
            logFine("Unable to serve file: web-resources/" + requestedResource
                + ". " + ioe);
            logFiner(ioe);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Fall through (closing quietly).
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // Fall through (closing quietly).
                }
            }
        }
    }

    /**
     * Any URI containing '..' gives null. Otherwise one leading slash is removed and whitespace
     * trimmed, so '/css/app.css' becomes 'css/app.css' and is looked up as
     * web-resources/css/app.css.
     */
    private String resolveResourcePath(HttpServletRequest req) {
        String uri = req.getRequestURI();
        if (uri.contains("..")) {
          return null;
        }
        if (uri.startsWith("/")) {
            uri = uri.substring(1);
        }
        return uri.trim();
    }

}
