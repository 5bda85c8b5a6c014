/*
 * Reads and writes the comma-separated AUTHENTICATOR_CHAIN setting for the settings UI. On save, a
 * JSON array or plain text is normalised to trimmed, lower-case, duplicate-free names. Every name
 * is checked against SOURCE_NAME before anything is written, then the joined list goes through
 * saveServerEntry. On load, the stored text is split back into a JSON array.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order in which the authentication sources are asked (section "authentication_order"):
 * AUTHENTICATOR_CHAIN, a comma separated list such as "database,ldap,shib". The UI gets and
 * sends it as JSON array or as text; blank means the built-in order.
 */
public class AuthOrderHandler extends AbstractSettingsHandler implements ConfigHandler {

    /**
     * A source name starts with a lower-case letter, followed by lower-case letters, digits or
     * underscores. Input is lower-cased before it is matched.
     */
    private static final Pattern SOURCE_NAME = Pattern.compile("[a-z][a-z0-9_]*");

    public AuthOrderHandler(Controller controller) {
        super(controller);
    }

    /**
     * @return OK or CREATED (restart needed), BAD_REQUEST for an invalid source name.
     */
    @Override
    public StatusCode saveFromJson(JSONObject object) {
        String key = ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getConfigKey();
        // A request without this key leaves the stored order untouched.
        if (!object.has(key)) {
            return StatusCode.OK;
        }
        try {
            Object value = object.get(key);
            // Insertion order is the asking order, and a repeated name keeps its first place.
            // Example: "LDAP, database,ldap" becomes "ldap,database".
            Set<String> sources = new LinkedHashSet<>();
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    // Array elements are not filtered for blanks, so an empty element fails the
                    // pattern and the whole save is refused. An element that can't be read as a
                    // string throws JSONException and gives BAD_REQUEST.
                    sources.add(array.getString(i).trim().toLowerCase(Locale.ROOT));
                }
            } else {
                for (String s : String.valueOf(value).split(",")) {
                    if (!s.isBlank()) {
                        sources.add(s.trim().toLowerCase(Locale.ROOT));
                    }
                }
            }
            // All names are validated first, so one bad name leaves the stored order unchanged.
            for (String source : sources) {
                if (!SOURCE_NAME.matcher(source).matches()) {
                    logWarning("Invalid authentication source: " + source);
                    return StatusCode.BAD_REQUEST;
                }
            }
            // An empty array or blank text joins to "", which is stored as an empty value.
            return saveServerEntry(ConfigurationServerEntry.AUTHENTICATOR_CHAIN,
                String.join(",", sources));
        } catch (JSONException e) {
            logWarning("Failed to read authentication order: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }
    }

    /**
     * Puts the sources in order as JSON array.
     */
    @Override
    public JSONObject loadToJson(JSONObject object) {
        JSONArray sources = new JSONArray();
        // A null value yields an empty array. Stored names are trimmed but not lower-cased here.
        String chain = ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getValue(getController());
        if (chain != null) {
            for (String s : chain.split(",")) {
                if (!s.isBlank()) {
                    sources.put(s.trim());
                }
            }
        }
        object.put(ConfigurationServerEntry.AUTHENTICATOR_CHAIN.getConfigKey(), sources);
        return object;
    }
}
