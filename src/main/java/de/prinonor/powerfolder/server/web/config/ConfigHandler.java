package de.prinonor.powerfolder.server.web.config;

import de.prinonor.powerfolder.StatusCode;

import org.json.JSONObject;

/**
 * Saves and loads the settings of one section or config key of the admin preferences
 * ({@link ServerConfigManager}) as JSON.
 */
public interface ConfigHandler {

    /**
     * Saves the values of the JSON object.
     *
     * @param object
     *            config keys (or the handler's own keys) to values
     * @return OK, CREATED if a restart is needed, or an error status.
     */
    StatusCode saveFromJson(JSONObject object);

    /**
     * Puts the current values into the JSON object.
     *
     * @param object
     *            receives the values
     * @return the object with the values (the same object or, for handlers that build their own
     *         structure, a new one).
     */
    JSONObject loadToJson(JSONObject object);
}
