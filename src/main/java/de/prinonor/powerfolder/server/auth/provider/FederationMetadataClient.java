/*
 * Downloads a SAML metadata document over a URL connection and parses it namespace-aware into a
 * DOM. For each EntityDescriptor it records the Location of the first SOAP-bound
 * SingleSignOnService found under its IDPSSODescriptor elements. loadMetadata fills the
 * per-instance map that getEcpEndpointUrl reads, so lookups answer only from the most recent load.
 */
package de.prinonor.powerfolder.server.auth.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the SAML metadata of a federation (Shibboleth) and finds the ECP endpoints of its
 * identity providers: the SingleSignOnService with the SOAP binding.
 */
public class FederationMetadataClient {

    private static final Logger LOG = Logger.getLogger(FederationMetadataClient.class.getName());

    private static final String MD_NS = "urn:oasis:names:tc:SAML:2.0:metadata";
    private static final String SOAP_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:SOAP";
    private static final int TIMEOUT_MS = 30_000;

    /** Entity ID of an identity provider -> its ECP endpoint. */
    private final Map<String, String> ecpEndpoints = new HashMap<>();

    /**
     * Loads the metadata.
     *
     * @return the number of identity providers with an ECP endpoint; -1 if the metadata could
     *         not be fetched or read.
     */
    public int loadMetadata(String metadataUrl) {
        // Clearing first means endpoints of an earlier load never survive, even when this load
        // fails and returns -1.
        ecpEndpoints.clear();
        try {
            // A malformed address throws MalformedURLException, which is an IOException, so it
            // also ends in -1.
            URLConnection connection = new URL(metadataUrl).openConnection();
            // Connecting and each blocking read wait at most 30 seconds, so an unresponsive host
            // cannot hold the caller indefinitely.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            Document document;
            try (InputStream in = connection.getInputStream()) {
                document = newBuilder().parse(in);
            }
            // getElementsByTagNameNS searches the whole document, so it finds EntityDescriptors
            // nested in groups as well as a lone root EntityDescriptor.
            NodeList entities = document.getElementsByTagNameNS(MD_NS, "EntityDescriptor");
            for (int i = 0; i < entities.getLength(); i++) {
                Element entity = (Element) entities.item(i);
                String endpoint = findEcpEndpoint(entity);
                if (endpoint != null) {
                    // A later entity with the same entityID replaces the endpoint of an earlier
                    // one.
                    ecpEndpoints.put(entity.getAttribute("entityID"), endpoint);
                }
            }
            // The count is of distinct entity IDs that have an endpoint, not of all entities read.
            return ecpEndpoints.size();
        } catch (IOException | SAXException | ParserConfigurationException
            | RuntimeException e)
        {
            // Any runtime failure while fetching or parsing is logged and reported as -1 rather
            // than thrown to the caller.
            LOG.warning("Unable to load federation metadata from " + metadataUrl + ". " + e);
            return -1;
        }
    }

    /**
     * @return the ECP endpoint of the identity provider, null if the loaded metadata has none.
     */
    public String getEcpEndpointUrl(String entityId) {
        return ecpEndpoints.get(entityId);
    }

    private static String findEcpEndpoint(Element entity) {
        // Descriptors and services are scanned in document order and the first match wins, so of
        // several SOAP endpoints only the earliest is kept.
        NodeList idps = entity.getElementsByTagNameNS(MD_NS, "IDPSSODescriptor");
        for (int i = 0; i < idps.getLength(); i++) {
            NodeList services = ((Element) idps.item(i)).getElementsByTagNameNS(MD_NS,
                "SingleSignOnService");
            for (int j = 0; j < services.getLength(); j++) {
                Element service = (Element) services.item(j);
                // A SOAP service with an empty or missing Location is skipped, and the search goes
                // on to later services.
                if (SOAP_BINDING.equals(service.getAttribute("Binding"))
                    && !service.getAttribute("Location").isEmpty())
                {
                    return service.getAttribute("Location");
                }
            }
        }
        return null;
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required, because without it the lookups by MD_NS would find no
        // elements.
        factory.setNamespaceAware(true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Any DOCTYPE declaration makes parse throw SAXException, so such a document ends in -1.
        // If the JAXP implementation does not know this feature, setFeature throws
        // ParserConfigurationException and every load returns -1.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }
}
