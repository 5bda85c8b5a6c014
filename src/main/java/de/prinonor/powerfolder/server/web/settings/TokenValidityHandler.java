/*
 * Saves the validity periods of web, client, app and WebDAV security tokens. The form sends hours
 * under each entry's key, and each value is converted to seconds before it is stored. The entries
 * are handled in that fixed order, each in its own try block, and loadToJson supplies no data.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenValidityHandler extends PFComponent implements ConfigHandler {
    public TokenValidityHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject object) {
        try {
            // The posted number is in hours, even though the key names seconds.
            final int restHours = object.getInt(ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS.getConfigKey());
            // Hours become seconds by way of milliseconds: 24 hours gives 86,400,000 ms, then
            // 86,400 seconds.
            final long restSeconds = TimeUnit.HOURS.toMillis(restHours) / 1000L;
            // Math.toIntExact throws ArithmeticException once the seconds pass the int range,
            // which happens above 596,523 hours.
            ConfigurationServerEntry.SECURITY_TOKENS_WEB_VALID_TIME_SECONDS.setValue(getController(), Math.toIntExact(restSeconds));
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving configuration: " + e.getMessage());
            // A missing or non-numeric value returns here after earlier entries are already
            // stored, leaving later ones unchanged.
            return StatusCode.BAD_REQUEST;
        }

        try {
            final int clientHours = object.getInt(ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS.getConfigKey());
            final long clientSeconds = TimeUnit.HOURS.toMillis(clientHours) / 1000L;
            ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS.setValue(getController(), Math.toIntExact(clientSeconds));
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }

        try {
            final int appsHours = object.getInt(ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS.getConfigKey());
            final long appsSeconds = TimeUnit.HOURS.toMillis(appsHours) / 1000L;
            ConfigurationServerEntry.SECURITY_TOKENS_APPS_VALID_TIME_SECONDS.setValue(getController(), Math.toIntExact(appsSeconds));
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }

        try {
            final int webdavHours = object.getInt(ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS.getConfigKey());
            // toSeconds gives the same result as the millisecond route above, e.g. 2 hours gives
            // 7,200 seconds.
            final long webdavSeconds = TimeUnit.HOURS.toSeconds(webdavHours);
            ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS.setValue(getController(), Math.toIntExact(webdavSeconds));
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }

        // OK means all four entries were stored.
        return StatusCode.OK;
    }

    @Override
    public JSONObject loadToJson(JSONObject object) {
        return null;
    }
}
