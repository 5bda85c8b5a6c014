/*
 * Gates file-link traffic on the global FILE_LINK_ENABLED setting: when it is on, every request
 * passes straight down the chain. When it is off, the links-table page is redirected to the files
 * page. Legacy link paths and file-link API paths pass only if the requested link is a support
 * package file. The link-preparation path is always refused, and all other paths pass untouched.
 * The link comes from the per-request WebRequestContext or, failing that, from the ID or
 * fileLinkId parameters through the file-link DAO.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.core.WebRequestContext;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.server.servlet.SupportPackageBuilder;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filter that checks if file-links are enabled.
 */
public class FileLinkFilter extends PFComponent implements Filter {

    private static final String FILE_LINK_API_PATH = "/api/filelink";
    private static final String FILE_LINK_WAPI_PATH = "/wapi/filelink";

    public FileLinkFilter(Controller controller) {
        super(controller);
    }

    @Override
    public void init(FilterConfig filterConfig) { /* no-op */ }

    @Override
    public void destroy() { /* no-op */ }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException
    {
        if (ConfigurationServerEntry.FILE_LINK_ENABLED.getValueBoolean(getController())) {
            // Enabled globally.
            chain.doFilter(request, response);
            return;
        }
        final HttpServletRequest httpReq = (HttpServletRequest) request;
        final HttpServletResponse httpResp = (HttpServletResponse) response;

        final String uri = httpReq.getRequestURI();
        if (uri.startsWith("/linkstable")) {
            httpResp.sendRedirect(WebUrls.buildUrl(getController(), "/files"));
            return;
        }
        // These are prefix matches, so any path that starts with these strings counts, for example
        // /dl/abc as well as /dlx.
        final boolean legacyLinkUri = uri.startsWith("/getlink") || uri.startsWith("/dl");
        final boolean stdApiUri = uri.startsWith(FILE_LINK_API_PATH) || uri.startsWith(FILE_LINK_WAPI_PATH);

        final boolean prepareLink = uri.startsWith("/preparefilelink");

        if (!legacyLinkUri && !stdApiUri && !prepareLink) {
            // Other traffic goes on.
            chain.doFilter(request, response);
            return;
        }
        // Only the three link kinds reach this test. /preparefilelink fails the first half and is
        // always rejected; legacy and API paths are rejected unless isAllowed finds a support
        // package link. Example: /api/filelink/x for an ordinary link gets 403, while
        // /getlink?ID=x gets 404.
        if (!(legacyLinkUri || stdApiUri) || !isAllowed(httpReq)) {
            if (stdApiUri) {
                httpResp.sendError(StatusCode.FORBIDDEN.getCode());
            } else {
                httpResp.sendError(StatusCode.NOT_FOUND.getCode());
            }
            return;
        }
        chain.doFilter(request, response);
    }

    private boolean isAllowed(HttpServletRequest httpReq) {
        // With file links off, only the links to support packages stay reachable.
        return SupportPackageBuilder.isSupportPackageFile(getController(),
            resolveFileLink(httpReq));
    }

    /**
     * The link already held by the request context wins. The ID parameter is tried before
     * fileLinkId, and null comes back when none of them yields a link.
     */
    private FileLink resolveFileLink(HttpServletRequest httpReq) {
        final WebRequestContext requestContext = WebRequestContext.getInstance(httpReq);
        FileLink fileLink = requestContext.getFileLink();
        if (fileLink == null) {
            // Load the file link by the 'ID' parameter.
            fileLink = findFileLinkById(httpReq.getParameter("ID"));
        }
        if (fileLink == null) {
            // Try second parameter 'fileLinkId'
            fileLink = findFileLinkById(httpReq.getParameter("fileLinkId"));
        }
        return fileLink;
    }

    private FileLink findFileLinkById(String id) {
        // Blank ids skip the DAO lookup entirely and give null.
        if (StringUtils.isBlank(id)) {
            return null;
        }
        return DAOProvider.getInstance(getController())
            .getFileLinkDAO().findByID(id);
    }
}
