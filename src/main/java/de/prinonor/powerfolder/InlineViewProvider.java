/*
 * Describes each way a file can be shown inline, derives its config keys and default extension
 * lists, and answers whether a provider handles an extension or is in use. The constructor fixes
 * which settings a provider has from its withUrl flag and joins the extensions of its default
 * document types into a "|" list. getConfigValue reads the stored value or falls back to that
 * list, and handlesExtension, isUsed and getConfigMap all build on it. Settings live in the
 * controller's config under keys from getConfigKey, so a provider's constant name is part of its
 * stored keys.
 */
package de.prinonor.powerfolder;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ways files are shown in the browser instead of being downloaded. Each provider handles
 * the file extensions configured for it (in the config, "|" separated); the providers that
 * embed a viewer or editor of another server also need its URL.
 */
public enum InlineViewProvider {

    /** The built-in audio and video player. */
    PLAYER(false, DocumentType.AUDIO, DocumentType.VIDEO),

    /** The built-in image gallery. */
    GALLERY(false, DocumentType.IMAGE),

    /** The browser itself (text, PDF). */
    BROWSER(false, DocumentType.TEXT, DocumentType.PDF),

    /** An ONLYOFFICE document server (viewing and editing). */
    ONLYOFFICE(true, DocumentType.DOCUMENT, DocumentType.SPREADSHEET,
        DocumentType.PRESENTATION),

    /** A WOPI host (viewing and editing of office documents). */
    WOPI(true),

    /** An online office viewer; its URL holds %URL% for the download link of the file. */
    MS_OFFICE(true),

    /** An online document viewer; its URL holds %URL% for the download link of the file. */
    GOOGLE_DOCS(true),

    /** Stands for "more than one provider" in summaries; handles nothing itself. */
    MULTIPLE(null),

    /** Stands for "no inline view, download the file" in the settings; handles nothing. */
    DOWNLOAD(null);

    /**
     * The settings of a provider.
     */
    public enum ConfigEntryType {
        /** Address of the server of the provider. */
        URL,
        /** The handled file extensions, "|" separated. */
        EXTENSIONS
    }

    /**
     * Fixed per constant by the constructor: empty for MULTIPLE and DOWNLOAD, EXTENSIONS alone for
     * the built-in viewers, and URL then EXTENSIONS for the external servers. Every get, set and
     * handles check consults this list first.
     */
    private final List<ConfigEntryType> configEntries;
    /**
     * Used as the EXTENSIONS setting when nothing is stored. It is empty for constants built
     * without document types, such as WOPI, MS_OFFICE and GOOGLE_DOCS, so those handle nothing
     * until extensions are configured.
     */
    private final String defaultExtensions;

    /**
     * @param withUrl
     *            true if the provider needs a URL, null for summary values without settings
     * @param defaultTypes
     *            the document types handled by default
     */
    InlineViewProvider(Boolean withUrl, DocumentType... defaultTypes) {
        // A null withUrl marks the summary values; with no settings, isUsed is false for them and
        // getConfigMap skips them.
        if (withUrl == null) {
            configEntries = Collections.emptyList();
        } else if (withUrl) {
            configEntries = List.of(ConfigEntryType.URL, ConfigEntryType.EXTENSIONS);
        } else {
            configEntries = List.of(ConfigEntryType.EXTENSIONS);
        }
        // Joins the extensions of all default types in declaration order, with '|' only between
        // entries, e.g. two types with extensions a, b and c yield "a|b|c".
        StringBuilder b = new StringBuilder();
        for (DocumentType type : defaultTypes) {
            for (String ext : type.getExtensions()) {
                if (b.length() > 0) {
                    b.append('|');
                }
                b.append(ext);
            }
        }
        defaultExtensions = b.toString();
    }

    /**
     * @return the settings this provider has
     */
    public List<ConfigEntryType> getConfigEntries() {
        return configEntries;
    }

    /**
     * @return the config key of the setting, e.g. web.inline_view.onlyoffice.url
     */
    public String getConfigKey(ConfigEntryType type) {
        // Both names are lower-cased, so ONLYOFFICE and URL give web.inline_view.onlyoffice.url;
        // renaming a constant changes the key it reads.
        return "web.inline_view." + name().toLowerCase() + "." + type.name().toLowerCase();
    }

    /**
     * @return the value of the setting: the stored one (also if blank), else the default; ""
     *         if there is neither or the provider has no such setting
     */
    public String getConfigValue(Controller controller, ConfigEntryType type) {
        // A setting the provider lacks reads as "" even if a key for it exists in the config.
        if (!configEntries.contains(type)) {
            return "";
        }
        String value = controller.getConfig().getProperty(getConfigKey(type));
        // A stored blank value wins over the default, so saving "" for EXTENSIONS turns the
        // provider off rather than restoring its defaults.
        if (value != null) {
            return value.trim();
        }
        return type == ConfigEntryType.EXTENSIONS ? defaultExtensions : "";
    }

    /**
     * Stores the setting. Ignored for settings the provider does not have.
     */
    public void setConfigValue(Controller controller, ConfigEntryType type, String value) {
        if (!configEntries.contains(type)) {
            return;
        }
        // Null is stored as "", which getConfigValue then returns instead of the default.
        controller.getConfig().setProperty(getConfigKey(type), value == null ? "" : value.trim());
    }

    /**
     * @param extension
     *            a file extension, with or without dot, any case
     * @return true if the extension is configured for this provider
     */
    public boolean handlesExtension(String extension, Controller controller) {
        if (extension == null) {
            return false;
        }
        // Normalizes ".PDF" and " pdf " alike to "pdf" before comparing.
        String ext = extension.trim().toLowerCase();
        if (ext.startsWith(".")) {
            ext = ext.substring(1);
        }
        // A bare "." or blank input becomes empty here and never matches, even if the configured
        // list holds an empty entry from a doubled "|".
        if (ext.isEmpty() || !configEntries.contains(ConfigEntryType.EXTENSIONS)) {
            return false;
        }
        // Each configured entry is trimmed and lower-cased too, so "Pdf | DOCX" matches both "pdf"
        // and ".docx".
        for (String handled : getConfigValue(controller, ConfigEntryType.EXTENSIONS)
            .split("\\|"))
        {
            if (ext.equals(handled.trim().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the provider is in use: it handles at least one extension and, if it needs
     *         one, has a URL
     */
    public boolean isUsed(Controller controller) {
        // MULTIPLE and DOWNLOAD are never in use.
        if (configEntries.isEmpty()) {
            return false;
        }
        // Only providers that have a URL setting need one; a blank URL leaves ONLYOFFICE, WOPI,
        // MS_OFFICE and GOOGLE_DOCS unused whatever their extensions.
        if (configEntries.contains(ConfigEntryType.URL)
            && getConfigValue(controller, ConfigEntryType.URL).isEmpty())
        {
            return false;
        }
        return !getConfigValue(controller, ConfigEntryType.EXTENSIONS).isEmpty();
    }

    /**
     * @return for each provider with settings (by name): its settings (by type name) and their
     *         values
     */
    public static Map<String, Map<String, String>> getConfigMap(Controller controller) {
        // LinkedHashMap keeps providers in enum order and settings in configEntries order, e.g.
        // ONLYOFFICE maps to URL then EXTENSIONS.
        Map<String, Map<String, String>> map = new LinkedHashMap<>();
        for (InlineViewProvider provider : values()) {
            if (provider.configEntries.isEmpty()) {
                continue;
            }
            Map<String, String> entries = new LinkedHashMap<>();
            for (ConfigEntryType type : provider.configEntries) {
                entries.put(type.name(), provider.getConfigValue(controller, type));
            }
            map.put(provider.name(), entries);
        }
        return map;
    }

    /**
     * @return for every document type the providers that can show it (possibly none)
     */
    public static Map<DocumentType, List<InlineViewProvider>> getSupportedDocTypeMap() {
        // A fixed mapping that ignores the config; each list is ordered, so for PDF BROWSER comes
        // before ONLYOFFICE.
        Map<DocumentType, List<InlineViewProvider>> map = new EnumMap<>(DocumentType.class);
        for (DocumentType type : DocumentType.values()) {
            switch (type) {
                case IMAGE:
                    map.put(type, List.of(GALLERY));
                    break;
                case AUDIO:
                case VIDEO:
                    map.put(type, List.of(PLAYER));
                    break;
                case TEXT:
                    map.put(type, List.of(BROWSER));
                    break;
                case PDF:
                    map.put(type, List.of(BROWSER, ONLYOFFICE));
                    break;
                case DOCUMENT:
                case SPREADSHEET:
                case PRESENTATION:
                    map.put(type, List.of(ONLYOFFICE, WOPI, MS_OFFICE, GOOGLE_DOCS));
                    break;
                // Types not named above get an empty list, so every DocumentType is a key of the
                // result.
                default:
                    map.put(type, Collections.emptyList());
            }
        }
        return map;
    }
}
