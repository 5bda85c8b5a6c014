/*
 * Applies an incoming auto-replicate-folders flag to the stored configuration and keeps the
 * server-connect setting consistent with it. A save parses the boolean, returns early when nothing
 * changes, stores the flag, then recomputes server connect: in the cloud it depends on the flag
 * and the network ID, and outside the cloud it is forced on. The result is CREATED when server
 * connect flipped and OK otherwise.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoReplicateConfigHandler extends PFComponent implements ConfigHandler {

    public AutoReplicateConfigHandler(Controller controller) {
        super(controller);
    }

    @Override
    public StatusCode saveFromJson(JSONObject o) {

        boolean value;
        try {
            // A missing or non-boolean value throws JSONException and yields BAD_REQUEST before
            // anything is written.
            value = o.getBoolean(ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getConfigKey());
        } catch (JSONException e) {
            logWarning("Failed to parse JSON file while saving auto replicate folders configuration: " + e.getMessage());
            return StatusCode.BAD_REQUEST;
        }

        // An unchanged flag leaves server connect untouched as well.
        if (value == ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.getValueBoolean(getController())) {
            return StatusCode.OK;
        }

        ConfigurationServerEntry.AUTO_REPLICATE_FOLDERS.setValue(getController(), value);

        // Captured before server connect is rewritten, so the return can tell whether it flipped.
        boolean connectBefore = ConfigurationEntry.SERVER_CONNECT.getValueBoolean(getController());
        String networkId = ConfigurationEntry.NETWORK_ID.getValue(getController());
        if (getController().getOSClient().isPowerFolderCloud()) {
            // Connect when replication is on or the network ID is the default or ANY. For example,
            // flag false with any other ID gives false, and flag true with such an ID gives true
            // plus the severe log below.
            boolean connect = value || ConfigurationEntry.NETWORK_ID.getDefaultValue().equals(networkId) || "ANY".equals(networkId);
            ConfigurationEntry.SERVER_CONNECT.setValue(getController(), connect);

            boolean networkIdNotOk = !ConfigurationEntry.NETWORK_ID.getDefaultValue().equals(networkId) && !"ANY".equals(networkId);
            if (connect && networkIdNotOk) {
                logSevere("Unable backup/sync new folders to cloud. My network ID is set to: "
                        + networkId + ". Please reset/remove the network ID to be able to connect to the cloud");
            }
        } else {
            // Outside the cloud, server connect is always switched on
            ConfigurationEntry.SERVER_CONNECT.setValue(getController(), true);
        }

        return connectBefore != ConfigurationEntry.SERVER_CONNECT.getValueBoolean(getController()) ? StatusCode.CREATED : StatusCode.OK;
    }

    @Override
    public JSONObject loadToJson(JSONObject o) {
        return null;
    }
}
