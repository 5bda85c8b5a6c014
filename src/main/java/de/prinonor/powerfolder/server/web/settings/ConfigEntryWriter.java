/*
 * Exposes the save rules of AbstractSettingsHandler for single values to callers that have a key
 * or an entry rather than a JSON object.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;

/**
 * Writes single config values by key, with the rules of {@link AbstractSettingsHandler}: an
 * unchanged value stays as it is, a blank one is stored empty, and CREATED tells that the
 * change needs a restart.
 */
public class ConfigEntryWriter extends AbstractSettingsHandler {

    public ConfigEntryWriter(Controller controller) {
        super(controller);
    }

    /**
     * @param key
     *            a config key of a server or client entry
     * @param value
     * @return OK, CREATED (restart needed) or NOT_FOUND for an unknown key.
     */
    public StatusCode saveEntry(String key, String value) {
        // Resolves the key to a server or client entry in the base class; an unknown key gives
        // NOT_FOUND and nothing is written.
        return saveByKey(key, value);
    }

    /**
     * @param entry
     * @param value
     * @return OK or CREATED (restart needed).
     */
    public StatusCode writeEntry(ConfigurationServerEntry entry, String value) {
        // Unlike saveEntry, no key lookup happens, so NOT_FOUND can't occur.
        return saveServerEntry(entry, value);
    }
}
