/*
 * Turns stored JSON text into a JSONObject without failing: blank or unparseable text yields an
 * empty object, and unparseable text also logs a warning.
 */
package de.prinonor.powerfolder.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the free JSON data stored with accounts and organizations.
 */
final class JsonData {

    private static final Logger LOG = Logger.getLogger(JsonData.class.getName());

    private JsonData() {
    }

    /**
     * @return the parsed object, an empty one for blank or unreadable data.
     */
    static JSONObject parse(String jsonData) {
        if (jsonData == null || jsonData.trim().isEmpty()) {
            return new JSONObject();
        }
        try {
            // Each call builds a new object, so callers must write any changes back themselves.
            return new JSONObject(jsonData);
        } catch (JSONException e) {
            LOG.log(Level.WARNING, "Unreadable JSON data ignored: " + e);
            return new JSONObject();
        }
    }
}
