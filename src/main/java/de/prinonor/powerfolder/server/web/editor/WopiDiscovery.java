/*
 * Caches, per controller, the WOPI host's discovery XML as a map from file extension to action
 * name to DiscoveryItem. getFilesActionsMap returns the cached map without locking. It starts a
 * synchronized re-read only when nothing is cached and the last failure is more than a minute old.
 * initFilesActionsMap does the read and records either the map or the time of the failure. load
 * fetches and parses the XML with DOCTYPE declarations refused, and collects every complete action
 * element.
 */
package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.DiscoveryItem;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.WOPIUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The actions of the WOPI host (online office): which file extensions it opens and the URL of
 * its page per action ("view", "edit", "mobileView", "mobileEdit"), read from the host's
 * discovery (&lt;WOPI URL&gt;/hosting/discovery). Read on first use and again after the WOPI
 * settings changed; a failed read is retried after a minute.
 */
public class WopiDiscovery extends PFComponent {

    /**
     * A WeakHashMap is not thread-safe, which is why getInstance is synchronized.
     */
    private static final Map<Controller, WopiDiscovery> INSTANCES = new WeakHashMap<>();

    private static final int TIMEOUT_MS = 10_000;
    private static final long RETRY_MS = 60_000L;

    /**
     * Volatile so that the unlocked read in getFilesActionsMap sees a map published by the
     * synchronized initFilesActionsMap.
     */
    private volatile Map<String, Map<String, DiscoveryItem>> filesActions;
    /**
     * Time in ms of the last failed read; 0 means no failure is recorded.
     */
    private volatile long lastFailure;

    private WopiDiscovery(Controller controller) {
        super(controller);
    }

    /**
     * @return the discovery of the controller's WOPI host.
     */
    public static synchronized WopiDiscovery getInstance(Controller controller) {
        Reject.ifNull(controller, "Controller");
        return INSTANCES.computeIfAbsent(controller, WopiDiscovery::new);
    }

    /**
     * @return file extension to (action name to action); null if no WOPI host is configured or
     *         its discovery cannot be read.
     */
    public Map<String, Map<String, DiscoveryItem>> getFilesActionsMap() {
        Map<String, Map<String, DiscoveryItem>> map = filesActions;
        // For example, if a read fails at time t, calls up to t+60 s return null without
        // contacting the host, and the first call after that reads again. With no URL configured,
        // lastFailure is left as it is, so while it is 0 every call checks the settings again.
        if (map == null && System.currentTimeMillis() - lastFailure > RETRY_MS) {
            // Two threads may both pass the check above; because this method is synchronized, they
            // read one after the other.
            initFilesActionsMap();
            map = filesActions;
        }
        return map;
    }

    /**
     * Reads the discovery of the configured WOPI host again (after its settings changed).
     */
    public synchronized void initFilesActionsMap() {
        String url = WOPIUtils.getURL(getController());
        if (StringUtils.isBlank(url)) {
            filesActions = null;
            return;
        }
        try {
            // Wrapped as unmodifiable so callers cannot change the shared map.
            filesActions = Collections.unmodifiableMap(load(url + "/hosting/discovery"));
            // Cleared so an earlier failure no longer holds back future re-reads.
            lastFailure = 0;
            logInfo("WOPI discovery read from " + url + ": " + filesActions.size() + " extensions");
        } catch (Exception e) {
            filesActions = null;
            lastFailure = System.currentTimeMillis();
            logWarning("Unable to read WOPI discovery from " + url + ": " + e);
        }
    }

    private static Map<String, Map<String, DiscoveryItem>> load(String discoveryUrl)
        throws Exception
    {
        URLConnection con = new URL(discoveryUrl).openConnection();
        con.setConnectTimeout(TIMEOUT_MS);
        con.setReadTimeout(TIMEOUT_MS);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Refusing a DOCTYPE makes the parser reject entity declarations in the discovery answer.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        Document doc;
        try (InputStream in = con.getInputStream()) {
            doc = factory.newDocumentBuilder().parse(in);
        }
        Map<String, Map<String, DiscoveryItem>> map = new HashMap<>();
        // Finds every action element at any depth, in document order.
        NodeList actions = doc.getElementsByTagName("action");
        for (int i = 0; i < actions.getLength(); i++) {
            Element action = (Element) actions.item(i);
            String name = action.getAttribute("name");
            String ext = action.getAttribute("ext");
            String urlsrc = action.getAttribute("urlsrc");
            // getAttribute returns "" for a missing attribute, so an action that lacks a name, ext
            // or urlsrc is skipped.
            if (name.isEmpty() || ext.isEmpty() || urlsrc.isEmpty()) {
                continue;
            }
            // The first entry wins: if the discovery lists "edit" twice for "docx", the urlsrc
            // that comes first in the document is kept.
            map.computeIfAbsent(ext, e -> new HashMap<>())
                .putIfAbsent(name, new DiscoveryItem(name, ext, urlsrc));
        }
        return map;
    }
}
