package de.prinonor.powerfolder.server.web.intern2;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.DocumentType;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for maintaining a list of inline viewer supported file types
 */
public class InlineViewSettings extends PFComponent {

    /**
     * Each provider's currently handled extensions. assignViewProvider edits it and
     * saveExtensionConfig writes it back.
     */
    private Map<InlineViewProvider, Set<String>> extensionsByProvider =
            new HashMap<>();
    private Controller controller;

    public InlineViewSettings(Controller controller) {
        this.controller = controller;
        initExtensionMap();
    }

    /**
     * The initial state is each provider's current handlesExtension answer for every extension of
     * every document type.
     */
    private void initExtensionMap() {
        for (InlineViewProvider provider : InlineViewProvider.values()) {
            HashSet<String> set = getSupportedExtensions(provider);
            extensionsByProvider.put(provider, set);
        }
    }

    private HashSet<String> getSupportedExtensions(InlineViewProvider provider)
    {
        HashSet<String> set = new HashSet<>();
        for (DocumentType docType : DocumentType.values()) {
            for (String extensions : docType.getExtensions()) {
                if (provider.handlesExtension(extensions, controller)) {
                    set.add(extensions);
                }
            }
        }
        return set;
    }

    /**
     * Returns a map of all document types by the associated provider, a type
     * handled by more than one provider is mapped to MULTIPLE, document
     * types that are not supported are not in the map.
     *
     * @return a map of all document types and associated providers
     */
    public Map<DocumentType, InlineViewProvider> getProvidersByType() {

        HashMap<DocumentType, InlineViewProvider> map = new HashMap<>();

        for (DocumentType docType : DocumentType.values()) {
            // A type handled by two different providers, across any of its extensions, becomes
            // MULTIPLE, and its remaining extensions are skipped. Types no provider handles stay
            // out of the map.
            extensionLoop:
            for (String extensions : docType.getExtensions()) {
                for (InlineViewProvider provider : InlineViewProvider.values()) {
                    if (provider.handlesExtension(extensions, controller)) {
                        //allow multiple providers per file type
                        InlineViewProvider prev = map.get(docType);
                        if (prev != null && prev != provider) {
                            map.put(docType, InlineViewProvider.MULTIPLE);
                            break extensionLoop;
                        } else {
                            map.put(docType, provider);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Assign a document type to a provider, this will remove the document
     * type from all other providers.
     *
     * @param docType   the document type / file type group
     * @param provider  the provider to be associated with, if null
     *                  this just removes the type
     */
    public void assignViewProvider(DocumentType docType,
                                   InlineViewProvider provider)
    {
        // MULTIPLE is only a summary value, not a real target, so the call does nothing and
        // removes nothing.
        if (provider == InlineViewProvider.MULTIPLE) return;

        // remove this documenttype from all providers
        for (Set<String> supportedExtensions : extensionsByProvider.values()) {
            for (String ext : docType.getExtensions()) {
                supportedExtensions.remove(ext);
            }
        }

        // add to the selected provider, if any
        if (provider != null) {
            // initExtensionMap put an entry for every provider, so this lookup never returns null.
            extensionsByProvider.get(provider).addAll(docType.getExtensions());
        }
    }

    /**
     * Joins each provider's extensions with "|", e.g. {pdf, txt} becomes "pdf|txt" in hash set
     * order.
     */
    public void saveExtensionConfig() {
        for (InlineViewProvider provider : InlineViewProvider.values()) {
            String extensions = StringUtils
                    .join("|", extensionsByProvider.get(provider));
            provider.setConfigValue(controller,
                    InlineViewProvider.ConfigEntryType.EXTENSIONS,
                    extensions);
        }
    }
}
