/*
 * Renders a branded layout page for an organization found from the request, and otherwise falls
 * back to the folder download behaviour of the superclass. getRequestOrganization reads the
 * Referer header in one of two ways. A preparefilelink URL yields a folderID query parameter. Any
 * other Referer is checked for a getlink or dl path whose file link leads to a folder, and failing
 * that the folder ID from WebRequestContext is used. The folder owner's organization OID, or else
 * the logged-in account's, goes to findBrandedOrganization, which returns the organization only
 * when it has branding. doPost then fills a Velocity context with the organization's colours and a
 * wallpaper path and merges the layout template.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.web.security.ContentSecurityPolicyFilter;
import de.prinonor.powerfolder.server.web.security.HtmlEscapeHandler;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.jetbrains.annotations.Nullable;

/**
 * Servlet that renders the branded layout page of an organization. It uses the
 * Referer header to find the organization through a file link or folder.
 */
public class BrandingLayoutServlet extends FolderDownloadServlet {
    private static final String LAYOUT_TEMPLATE = "web-resources/templates/picasso/layout/web.vm";
    private static final String PREPARE_FILE_LINK_PATH = "preparefilelink";
    /**
     * Stored without the slash because extractFileLinkId compares single path segments produced by
     * splitting on '/'.
     */
    private static final String GET_LINK_PATH = "/getlink".substring(1);
    private static final String DOWNLOAD_PATH = "/dl".substring(1);

    public static final String REFERER_HEADER = "Referer";
    public static final String FOLDER_ID_PARAM = "folderID";

    public BrandingLayoutServlet(Controller controller, Folder folder, String extension, boolean showIndexHtml)
    {
        super(controller, folder, extension, showIndexHtml);
    }

    /**
     * For a branded organization the fixed value 0 replaces the superclass value; otherwise the
     * superclass result is returned unchanged.
     */
    @Override
    protected long getLastModified(HttpServletRequest request) {
        Organization organization = getRequestOrganization(request);
        return organization == null ? super.getLastModified(request) : 0L;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Requests with no branded organization get the superclass behaviour unchanged.
        Organization organization = getRequestOrganization(req);
        if (organization == null) {
            super.doPost(req, resp);
            return;
        }

        // Picks the first of wallpaper.png, .jpg and .jpeg under branding/ that exists in the
        // folder base or its subPath. For example, with only wallpaper.jpg present the png check
        // fails and the jpg check passes. The final images/wallpaper.jpeg is used without an
        // existence check.
        String wallpaperFile = "branding/wallpaper.png";
        Path base = subPath != null ? folder.getLocalBase().resolve(subPath) : folder.getLocalBase();
        if (Files.notExists(base.resolve(wallpaperFile))) {
            wallpaperFile = "branding/wallpaper.jpg";
        }

        if (Files.notExists(base.resolve(wallpaperFile))) {
            wallpaperFile = "branding/wallpaper.jpeg";
        }

        if (Files.notExists(base.resolve(wallpaperFile))) {
            wallpaperFile = "images/wallpaper.jpeg";
        }

        VelocityContext context = new VelocityContext();
        ContentSecurityPolicyFilter.putCspNonce(context, req);

        context.put("oid", organization.getOID());
        context.put("color1", organization.getColor1());
        context.put("color2", organization.getColor2());
        context.put("color3", organization.getColor3());
        context.put("wallpaper", wallpaperFile);

        HtmlEscapeHandler.install(getController(), context);
        // Headers must be set before the template writes to the response, since writing can commit
        // it.
        resp.setHeader("Cache-Control", "max-age=300");
        Velocity.mergeTemplate(LAYOUT_TEMPLATE, "UTF-8", context, resp.getWriter());
        resp.getWriter().close();
    }

    /**
     * If no OID is found along the Referer paths it stays null, and findBrandedOrganization then
     * falls back to the current account's organization.
     */
    private Organization getRequestOrganization(HttpServletRequest req)
    {
        String organizationOid = null;

        String referer = req.getHeader(REFERER_HEADER);
        if (referer != null && referer.contains(PREPARE_FILE_LINK_PATH)) {
            try {
                URI uri = new URI(referer);
                List<NameValuePair> params = URLEncodedUtils.parse(uri, StandardCharsets.UTF_8);
                // Parameters without a value are dropped before collecting. For repeated names the
                // first value wins, so a query of folderID=a&folderID=b yields a.
                Map<String, String> paramMap = params.stream()
                        .filter(p -> p.getValue() != null)
                        .collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue, (first, second) -> first));

                String folderId = paramMap.get(FOLDER_ID_PARAM);
                organizationOid = getOrganizationOidForFolder(folderId);
            } catch (final URISyntaxException e) {
                logFine("Failed to parse upload form Url ");
            }
        } else {
            // A folder reached through a getlink or dl Referer takes precedence; the request
            // context's folder ID is only a fallback.
            String folderId = findFolderIdFromFileLink(referer);
            if (StringUtils.isBlank(folderId)) {
                folderId = WebRequestContext.getInstance(req).getFolderId();
            }

            if (StringUtils.isNotBlank(folderId)) {
                organizationOid = getOrganizationOidForFolder(folderId);
            }
        }

        return findBrandedOrganization(organizationOid);
    }

    @Nullable
    private String findFolderIdFromFileLink(String referer)
    {
        // Returns null when the Referer carries no well-formed file link ID or no file link with
        // that ID is found.
        String fileLinkId = extractFileLinkId(referer);
        if (StringUtils.isBlank(fileLinkId)) {
            return null;
        }

        FileLink fileLink = getDAOProvider().getFileLinkDAO().findByID(fileLinkId);
        return fileLink != null ? fileLink.getFolderInfo().getId() : null;
    }

    @Nullable
    private String extractFileLinkId(String referer)
    {
        if (StringUtils.isBlank(referer)) {
            return null;
        }

        String pathLink;
        try {
            pathLink = new URI(referer).getPath();
        } catch (URISyntaxException e) {
            logFine("Failed to parse file link Url ");
            return null;
        }

        if (StringUtils.isBlank(pathLink)) {
            return null;
        }

        // Scans path segments for getlink or dl, ignoring case, and checks only the segment right
        // after the first match. For example, /dl/<id>/name.pdf returns <id> when IdGenerator
        // accepts it, while a path ending in /dl returns null.
        StringTokenizer tokenizer = new StringTokenizer(pathLink, "/");

        boolean nextShouldBeId = false;
        while (tokenizer.hasMoreTokens()) {
            String uriElement = tokenizer.nextToken();
            if (nextShouldBeId) {
                return IdGenerator.isFileLinkId(uriElement) ? uriElement : null;
            }

            if (GET_LINK_PATH.equalsIgnoreCase(uriElement) ||
                DOWNLOAD_PATH.equalsIgnoreCase(uriElement)) {
                nextShouldBeId = true;
            }
        }
        return null;
    }

    @Nullable
    private Organization findBrandedOrganization(String organizationOid)
    {
        // Without an OID from the Referer, a valid account that belongs to an organization
        // supplies one.
        if (StringUtils.isBlank(organizationOid)) {
            Account account = getAccount();
            if (account != null && account.isValid() && account.isMemberOfOrganization()) {
                organizationOid = account.getOrganizationOID();
            }
        }

        if (StringUtils.isNotBlank(organizationOid)) {
            Organization organization = getDAOProvider().getOrganizationDAO().findByID(organizationOid);
            // Organizations without branding count as none, so callers fall back to the
            // superclass.
            if (organization != null && organization.hasBranding()) {
                return organization;
            }
        }
        return null;
    }

    private String getOrganizationOidForFolder(String folderId)
    {
        // Resolves the folder's owner account and returns its organization OID, or null when no
        // owner is found.
        FolderInfo foInfo = getDAOProvider().getFolderInfoDAO().findByID(folderId);
        Account fileOwner = getDAOProvider().getAccountDAO().findOwner(foInfo);
        return fileOwner != null ? fileOwner.getOrganizationOID() : null;
    }
}
