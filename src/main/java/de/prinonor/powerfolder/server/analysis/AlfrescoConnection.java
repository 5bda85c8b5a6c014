package de.prinonor.powerfolder.server.analysis;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.StringUtils;

import java.net.URI;

/**
 * The connection settings of the Alfresco repository that sites are analysed and migrated from:
 * its CMIS URL, user name and password in the server config.
 */
public class AlfrescoConnection {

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
        URI url = URI.create(ConfigurationServerEntry.CMIS_URL.getValue(controller).trim());
        String origin = url.getScheme() + "://" + url.getRawAuthority();
        return StringUtils.isBlank(url.getRawAuthority()) ? null : origin + "/share/page/site/";
    }
}
