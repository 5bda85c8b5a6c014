/*
 * Saves and reports per-document-type viewer choices for the web UI. Keys that name a
 * ConfigurationServerEntry are written through ConfigEntryWriter, and every other key is read as a
 * DocumentType name whose value names an InlineViewProvider. Those choices collect in an
 * InlineViewSettings that is saved once after the loop. loadToJson builds, for each document type
 * with supported providers, a select map that marks the assigned provider, or DOWNLOAD when none
 * is assigned, as true and the other options false, together with the type's extensions.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.DocumentType;
import de.prinonor.powerfolder.InlineViewProvider;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;
import de.prinonor.powerfolder.server.web.intern2.InlineViewSettings;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenFilesConfigSaver extends PFComponent implements ConfigHandler {

    private static final String EXTENSIONS_KEY = "extensions";
    /**
     * Option name in the select map for a type with no assigned provider.
     */
    private static final String DOWNLOAD_KEY = "DOWNLOAD";

    public OpenFilesConfigSaver(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject keyValues) {
        // Loaded fresh for each call; the choices collect here and are persisted only by
        // saveExtensionConfig after the loop.
        InlineViewSettings settings = new InlineViewSettings(getController());
        ConfigEntryWriter writer = new ConfigEntryWriter(getController());
        for (Iterator<?> iterator = keyValues.keys(); iterator.hasNext();) {
            try {
                String key = (String) iterator.next();
                ConfigurationServerEntry entry = ConfigurationServerEntry.getEnum(key);
                if (entry != null) {
                    // String.valueOf writes booleans and numbers as their text, e.g. true becomes
                    // "true".
                    writer.writeEntry(entry, String.valueOf(keyValues.get(key)));
                } else {
                    // Both names must match enum constants exactly (the value is trimmed, the key
                    // is not); otherwise valueOf throws IllegalArgumentException, which the
                    // JSONException handler below does not catch.
                    InlineViewProvider viewProvider =
                        InlineViewProvider.valueOf(keyValues.getString(key).trim());
                    DocumentType docType = DocumentType.valueOf(key);
                    Map<DocumentType, InlineViewProvider> byTypeMap = settings.getProvidersByType();
                    // A first assignment is made only when the provider is listed as supported for
                    // this type; an unsupported provider for an unassigned type is ignored.
                    if (!byTypeMap.containsKey(docType)) {
                        Map<DocumentType, List<InlineViewProvider>> typeMap =
                            InlineViewProvider.getSupportedDocTypeMap();
                        for (DocumentType type : typeMap.keySet()) {
                            if (type.equals(docType) && typeMap.get(type).contains(viewProvider)) {
                                settings.assignViewProvider(docType, viewProvider);
                            }
                        }
                    }
                    // A type that already has a provider is switched to the submitted one whenever
                    // it differs.
                    for (DocumentType type : byTypeMap.keySet()) {
                        if (type.equals(docType) && !byTypeMap.get(type).equals(viewProvider)) {
                            settings.assignViewProvider(docType, viewProvider);
                        }
                    }
                }
            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving open files in web configuration: "
                    + e.getMessage());
                // Returning here skips saveExtensionConfig, so view choices from earlier keys are
                // not persisted, while entries already passed to the writer stay written.
                return StatusCode.BAD_REQUEST;
            }
        }
        settings.saveExtensionConfig();
        return StatusCode.OK;
    }

    @Override
    public JSONObject loadToJson(JSONObject response) {
        InlineViewSettings settings = new InlineViewSettings(getController());
        try {
            for (DocumentType docType : DocumentType.values()) {
                List<InlineViewProvider> views =
                    InlineViewProvider.getSupportedDocTypeMap().get(docType);
                // Types with no supported provider are left out of the response.
                if (!views.isEmpty()) {
                    InlineViewProvider assignedProvider =
                        settings.getProvidersByType().get(docType);
                    JSONObject json = new JSONObject();
                    JSONObject selectJson = new JSONObject();
                    if (assignedProvider != null) {
                        selectJson.put(assignedProvider.name(), true);
                    } else {
                        selectJson.put(DOWNLOAD_KEY, true);
                    }
                    List<InlineViewProvider> supportedViews =
                        InlineViewProvider.getSupportedDocTypeMap().get(docType);
                    for (InlineViewProvider provider : supportedViews) {
                        if (!provider.equals(assignedProvider)) {
                            selectJson.put(provider.name(), false);
                        }
                    }
                    // DOWNLOAD is false whenever a provider is assigned; e.g. with supported [A,
                    // B] and B assigned, the map is {B: true, A: false, DOWNLOAD: false}.
                    if (!selectJson.has(DOWNLOAD_KEY)) {
                        selectJson.put(DOWNLOAD_KEY, false);
                    }
                    json.put("select", selectJson);
                    json.put(EXTENSIONS_KEY, docType.getExtensions());
                    response.put(docType.name(), json);
                }
            }
        } catch (JSONException e) {
            logWarning("Failed to write JSON object while fetching open.files.in.web.configurations. Reason: "
                + e.getMessage());
        }
        return response;
    }
}
