/*
 * Reads the Alfresco repository's CMIS URL, user name and password from the server configuration
 * of the given Controller. From the URL it derives the Share site link prefix, the REST API v1
 * base URL and a host:port server id. Every getter re-reads the config on each call, so config
 * changes take effect without a new instance. isConfigured gates them all: the URL getters answer
 * null and getSession throws AlfrescoConnectionException when the URL or user name is blank, while
 * the password is not required.
 */
package de.prinonor.powerfolder.server.analysis;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.StringUtils;

import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The connection settings of the Alfresco repository that sites are analysed and migrated from:
 * its CMIS URL, user name and password in the server config.
 */
public class AlfrescoConnection {

    /**
     * Source of all configuration values; nothing is cached in this object.
     */
    private final Controller controller;

    public AlfrescoConnection(Controller controller) {
        this.controller = controller;
    }

    /**
     * @return true if the repository's URL and user name are set
     */
    public boolean isConfigured() {
        return ConfigurationServerEntry.CMIS_URL.hasNonBlankValue(controller)
            && ConfigurationServerEntry.CMIS_USERNAME.hasNonBlankValue(controller);
    }

    /**
     * @return the URL that a site's short name is appended to, to open the site in the
     *         repository's web client (Share) on the repository's host; null if not configured.
     */
    public String getSiteUrlPrefix() {
        if (!isConfigured()) {
            return null;
        }
        // URI.create throws IllegalArgumentException for a configured value that is not a valid
        // URI; the trim first drops surrounding blanks.
        URI url = URI.create(ConfigurationServerEntry.CMIS_URL.getValue(controller).trim());
        String origin = url.getScheme() + "://" + url.getRawAuthority();
        return StringUtils.isBlank(url.getRawAuthority()) ? null : origin + "/share/page/site/";
    }

    /**
     * @return the base URL of the repository's REST API v1,
     *         "&lt;origin&gt;/alfresco/api/-default-/public/alfresco/versions/1": the part of the
     *         CMIS URL up to its "/api/" (or "&lt;origin&gt;/alfresco" if it has none). Null if
     *         not configured.
     */
    public String getBaseUrl() {
        if (!isConfigured()) {
            return null;
        }
        String cmisUrl = ConfigurationServerEntry.CMIS_URL.getValue(controller).trim();
        URI url = URI.create(cmisUrl);
        String origin = url.getScheme() + "://" + url.getRawAuthority();
        // getRawPath is null for opaque URIs; the empty fallback then leads to the "/alfresco"
        // default below.
        String path = url.getRawPath() != null ? url.getRawPath() : "";
        // Only the first "/api/" counts. Path
        // "/ecm/api/-default-/public/cmis/versions/1.1/browser" gives webapp "/ecm", so the result
        // is origin + "/ecm/api/-default-/public/alfresco/versions/1"; a path without "/api/",
        // such as "/cmis", gives "/alfresco".
        int api = path.indexOf("/api/");
        String webapp = api >= 0 ? path.substring(0, api) : "/alfresco";
        return origin + webapp + "/api/-default-/public/alfresco/versions/1";
    }

    /**
     * @return the id of the repository's server in reports: host and port of the CMIS URL;
     *         null if not configured.
     */
    public String getServerId() {
        if (!isConfigured()) {
            return null;
        }
        // The raw authority keeps the port and any user info, e.g. "h:8443", and is null for a URL
        // without an authority.
        return URI.create(ConfigurationServerEntry.CMIS_URL.getValue(controller).trim())
            .getRawAuthority();
    }

    public String getUsername() {
        return ConfigurationServerEntry.CMIS_USERNAME.getValue(controller);
    }

    /**
     * @return the password as the config stores it (plain text), "" if none.
     */
    public String getPassword() {
        String password = ConfigurationServerEntry.CMIS_PASSWORD.getValue(controller);
        // Maps a missing password to "", so getSession never puts null into the session parameters
        // for it.
        return password != null ? password : "";
    }

    /**
     * Opens a CMIS session (browser binding at the CMIS URL) on the repository's first
     * repository.
     *
     * @throws AlfrescoConnectionException
     *             if not configured or the repository cannot be reached
     */
    public Session getSession() throws AlfrescoConnectionException {
        if (!isConfigured()) {
            throw new AlfrescoConnectionException("CMIS connection is not configured");
        }
        // Browser binding parameters for the OpenCMIS session factory; the URL is the same one
        // isConfigured checked, sent trimmed.
        Map<String, String> parameters = new HashMap<>();
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
        parameters.put(SessionParameter.BROWSER_URL,
            ConfigurationServerEntry.CMIS_URL.getValue(controller).trim());
        parameters.put(SessionParameter.USER, getUsername());
        parameters.put(SessionParameter.PASSWORD, getPassword());
        try {
            // getRepositories contacts the server; when it lists several repositories, only the
            // first one is used.
            List<Repository> repositories = SessionFactoryImpl.newInstance()
                .getRepositories(parameters);
            // This checked exception is not a RuntimeException, so it passes the catch below
            // unchanged.
            if (repositories.isEmpty()) {
                throw new AlfrescoConnectionException("No CMIS repository at "
                    + parameters.get(SessionParameter.BROWSER_URL));
            }
            // OpenCMIS reports failures such as an unreachable host or refused credentials as
            // runtime exceptions; the catch rewraps them with the URL and the original message and
            // keeps the cause.
            return repositories.get(0).createSession();
        } catch (RuntimeException e) {
            throw new AlfrescoConnectionException("Unable to connect to "
                + parameters.get(SessionParameter.BROWSER_URL) + ": " + e.getMessage(), e);
        }
    }
}
