/*
 * Answers GET requests with a JSON list of identity providers to choose from at login. When a
 * discovery feed URL is configured, the feed is fetched on every request. Otherwise the static
 * IdpDirectory parses the federation metadata once and serves the cached list afterwards.
 * IdpDirectory keeps its list and loaded flag in volatile fields and replaces the whole list at
 * once, so requests read either the old or the new list.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.ldap.ShibbolethAuthenticator;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.web.core.BaseWebServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * IdP discovery for the Shibboleth (SAML) login: answers the SP's discovery feed
 * (SERVER_IDP_DISCO_FEED_URL) when set, else the identity providers of the federation metadata
 * (SHIBBOLETH_METADATA_URL) as JSON in the form of a discovery feed:
 * [{"entityID": ..., "DisplayNames": [{"value": ..., "lang": ...}]}].
 */
@SuppressWarnings("serial")
public class IDPAPIServlet extends BaseWebServlet {

    /**
     * The identity providers of the loaded metadata, shared by all requests.
     */
    public static final IdpDirectory idpd = new IdpDirectory();

    public IDPAPIServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        JSONArray feed;
        // The discovery feed wins whenever its URL is set, and the metadata is then not consulted
        // at all.
        if (ConfigurationEntry.SERVER_IDP_DISCO_FEED_URL.hasNonBlankValue(getController())) {
            feed = new ShibbolethAuthenticator(getController()).fetchDiscoFeed();
        } else {
            // Metadata is loaded only by a request that finds nothing loaded yet, and a failed
            // load leaves loaded false so the next request tries again. Without a metadata URL the
            // answer is whatever list is held, an empty array at first.
            if (!idpd.isLoaded()
                && ConfigurationServerEntry.SHIBBOLETH_METADATA_URL.hasNonBlankValue(getController()))
            {
                idpd.loadMetadata(ConfigurationServerEntry.SHIBBOLETH_METADATA_URL.getValue(getController()));
            }
            feed = idpd.toJSON();
        }
        RequestUtil.setJsonResponseHeaders(response);
        response.getWriter().write(feed.toString());
        response.flushBuffer();
    }

    /**
     * The identity providers of a SAML metadata document.
     */
    public static final class IdpDirectory {

        private static final Logger LOG = Logger.getLogger(IdpDirectory.class.getName());
        private static final String MD_NS = "urn:oasis:names:tc:SAML:2.0:metadata";
        private static final String MDUI_NS = "urn:oasis:names:tc:SAML:metadata:ui";
        private static final int TIMEOUT_MS = 30_000;

        /**
         * Replaced as a whole and never changed in place, so toJSON never sees a half-built list.
         */
        private volatile List<JSONObject> providers = Collections.emptyList();
        /**
         * Set only after a successful parse; clearMetadata resets it so that doGet loads again.
         */
        private volatile boolean loaded;

        private IdpDirectory() {
        }

        /**
         * Forgets the loaded identity providers.
         */
        public void clearMetadata() {
            providers = Collections.emptyList();
            loaded = false;
        }

        /**
         * Loads the identity providers from a metadata URL. On failure the previous list is
         * kept and the failure is logged.
         *
         * @param metadataUrl
         */
        public void loadMetadata(String metadataUrl) {
            if (StringUtils.isBlank(metadataUrl)) {
                // A blank URL empties the list, whereas a failed load keeps the old one.
                clearMetadata();
                return;
            }
            try {
                URLConnection con = new URL(metadataUrl.trim()).openConnection();
                // Allows 30 s to connect, and each read of the answer waits at most 30 s.
                con.setConnectTimeout(TIMEOUT_MS);
                con.setReadTimeout(TIMEOUT_MS);
                Document doc;
                try (InputStream in = con.getInputStream()) {
                    doc = newDocumentBuilder().parse(in);
                }
                List<JSONObject> result = new ArrayList<>();
                // Namespace-qualified lookups only match elements in the SAML metadata namespace.
                // They therefore need the namespace-aware parser built by newDocumentBuilder.
                NodeList entities = doc.getElementsByTagNameNS(MD_NS, "EntityDescriptor");
                for (int i = 0; i < entities.getLength(); i++) {
                    Element entity = (Element) entities.item(i);
                    // Entities without an IDPSSODescriptor, such as service providers, are
                    // skipped. The lookup searches all descendants, not only direct children.
                    if (entity.getElementsByTagNameNS(MD_NS, "IDPSSODescriptor").getLength() == 0) {
                        continue;
                    }
                    JSONObject idp = new JSONObject();
                    idp.put("entityID", entity.getAttribute("entityID"));
                    JSONArray names = new JSONArray();
                    // Every mdui:DisplayName inside the entity is taken, each with its text
                    // trimmed and its xml:lang attribute.
                    NodeList displayNames = entity.getElementsByTagNameNS(MDUI_NS, "DisplayName");
                    for (int j = 0; j < displayNames.getLength(); j++) {
                        Element name = (Element) displayNames.item(j);
                        names.put(new JSONObject()
                            .put("value", name.getTextContent().trim())
                            .put("lang", name.getAttributeNS(XMLConstants.XML_NS_URI, "lang")));
                    }
                    idp.put("DisplayNames", names);
                    result.add(idp);
                }
                // Assigned only after the loop finishes, so a failure midway leaves the previous
                // list in place.
                providers = Collections.unmodifiableList(result);
                loaded = true;
                LOG.info("Loaded " + result.size() + " identity providers from " + metadataUrl);
            } catch (Exception e) {
                LOG.log(Level.WARNING, "Unable to load SAML metadata from " + metadataUrl + ": " + e);
            }
        }

        /**
         * @return true once metadata was loaded.
         */
        public boolean isLoaded() {
            return loaded;
        }

        /**
         * @return the identity providers in discovery feed form.
         */
        public JSONArray toJSON() {
            return new JSONArray(providers);
        }

        /**
         * A parser that does not read external entities or DTDs.
         */
        private static DocumentBuilder newDocumentBuilder() throws Exception {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, the getElementsByTagNameNS lookups in loadMetadata
            // would find nothing.
            factory.setNamespaceAware(true);
            // With doctype declarations disallowed, a document carrying a DOCTYPE fails to parse,
            // and loadMetadata logs that and keeps the old list.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder();
        }
    }
}
