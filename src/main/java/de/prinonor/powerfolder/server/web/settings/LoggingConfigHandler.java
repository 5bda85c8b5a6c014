/*
 * Translates logging settings between the web settings JSON and the configuration entries. Saving
 * walks every key of the incoming object and matches it case-insensitively against the known log,
 * syslog, support-package and request-dump entries, plus a transfer-log mode. It writes changed
 * values and reports CREATED when a change needs a restart. Loading reads the same entries back
 * and presents each multiple-choice setting as a "select" object that maps every option to whether
 * it is the current one. The level names filled in by the constructor are the option list that
 * loading uses for the three log-level selects.
 */
package de.prinonor.powerfolder.server.web.settings;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationProEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.server.web.config.ConfigHandler;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggingConfigHandler extends PFComponent implements ConfigHandler {

    /**
     * Option names for the console, file and syslog level selects. The array is static but
     * assigned in the constructor, so loadToJson relies on an instance having been built.
     */
    private static String[] LOG_LEVEL_NAMES;
    /**
     * Pseudo-key for the transfer-log mode. It has no configuration entry of its own and maps onto
     * the SQL and CSV monitor flags.
     */
    public static final String LOG_TRANSFERS_KEY = "log.transfers";

    /**
     * Accepted transfer-log modes, matched case-insensitively on save and used as option keys on
     * load.
     */
    private static final String DATABASE_VALUE = "database";
    private static final String CSV_VALUE = "csv";
    private static final String DISABLED_VALUE = "disabled";

    public LoggingConfigHandler(Controller controller) {
        super(controller);

        // Reassigned on every construction. The six names double as the option keys the client
        // sees in each level select.
        LOG_LEVEL_NAMES = new String[6];
        LOG_LEVEL_NAMES[0] = "disabled";
        LOG_LEVEL_NAMES[1] = "finer";
        LOG_LEVEL_NAMES[2] = "fine";
        LOG_LEVEL_NAMES[3] = "info";
        LOG_LEVEL_NAMES[4] = "warning";
        LOG_LEVEL_NAMES[5] = "severe";
    }

    @Override
    public StatusCode saveFromJson(JSONObject o) {

        // Combined result. It stays OK unless some key yields another status, and then the last
        // such status wins.
        StatusCode statusCodeTotal = StatusCode.OK;

        Iterator keys = o.keys();
        while (keys.hasNext()) {
            StatusCode statusCode = StatusCode.OK;
            try {
                String key = (String) keys.next();
                // The value arrives as a string whatever its JSON type, so every comparison below
                // is a string comparison.
                String value = AbstractSettingsHandler.readJsonValue(o, key);

                // Each plain entry follows this rule: write only when the stored value is non-null
                // and differs ignoring case, then report CREATED if that entry needs a restart.
                // Example: with "INFO" stored, an incoming "info" writes nothing, while "fine" is
                // saved.
                if (key.equalsIgnoreCase(ConfigurationEntry.LOG_LEVEL_CONSOLE.getConfigKey())) {
                    if (ConfigurationEntry.LOG_LEVEL_CONSOLE.getValue(getController()) != null && !value.equalsIgnoreCase(ConfigurationEntry.LOG_LEVEL_CONSOLE.getValue(getController()))) {
                        ConfigurationEntry.LOG_LEVEL_CONSOLE.setValue(getController(), value);
                        statusCode = ConfigurationEntry.LOG_LEVEL_CONSOLE.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
                    }
                }

                if (key.equalsIgnoreCase(ConfigurationEntry.LOG_FILE_DELETE_DAYS.getConfigKey())) {
                    if (ConfigurationEntry.LOG_FILE_DELETE_DAYS.getValue(getController()) != null && !value.equalsIgnoreCase(ConfigurationEntry.LOG_FILE_DELETE_DAYS.getValue(getController()))) {
                        ConfigurationEntry.LOG_FILE_DELETE_DAYS.setValue(getController(), value);
                        statusCode = ConfigurationEntry.LOG_FILE_DELETE_DAYS.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
                    }
                }

                if (key.equalsIgnoreCase(ConfigurationEntry.THREAD_DUMP_INTERVAL_SECONDS.getConfigKey())) {
                    if (ConfigurationEntry.THREAD_DUMP_INTERVAL_SECONDS.getValue(getController()) != null && !value.equalsIgnoreCase(ConfigurationEntry.THREAD_DUMP_INTERVAL_SECONDS.getValue(getController()))) {
                        ConfigurationEntry.THREAD_DUMP_INTERVAL_SECONDS.setValue(getController(), value);
                        statusCode = ConfigurationEntry.THREAD_DUMP_INTERVAL_SECONDS.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
                    }
                }

                if (key.equalsIgnoreCase(ConfigurationEntry.LOG_FILE_ROTATE.getConfigKey())) {
                    if (ConfigurationEntry.LOG_FILE_ROTATE.getValue(getController()) != null && !value.equalsIgnoreCase(ConfigurationEntry.LOG_FILE_ROTATE.getValue(getController()))) {
                        ConfigurationEntry.LOG_FILE_ROTATE.setValue(getController(), value);
                        statusCode = ConfigurationEntry.LOG_FILE_ROTATE.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
                    }
                }

                if (key.equalsIgnoreCase(ConfigurationEntry.LOG_LEVEL_FILE.getConfigKey())) {
                    if (ConfigurationEntry.LOG_LEVEL_FILE.getValue(getController()) != null && !value.equalsIgnoreCase(ConfigurationEntry.LOG_LEVEL_FILE.getValue(getController()))) {
                        ConfigurationEntry.LOG_LEVEL_FILE.setValue(getController(), value);
                        statusCode = ConfigurationEntry.LOG_LEVEL_FILE.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
                    }
                }

                // The connection type is stored as sent. loadToJson later recognises UDP and TCP
                // only by exact match, and TLS by substring.
                if (key.equalsIgnoreCase(ConfigurationEntry.LOG_SYSLOG_CONNECTION.getConfigKey())) {
                    if (ConfigurationEntry.LOG_SYSLOG_CONNECTION.getValue(getController()) != null && !value.equalsIgnoreCase(ConfigurationEntry.LOG_SYSLOG_CONNECTION.getValue(getController()))) {
                        ConfigurationEntry.LOG_SYSLOG_CONNECTION.setValue(getController(), value);
                        statusCode = ConfigurationEntry.LOG_SYSLOG_CONNECTION.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
                    }
                }

                if (key.equalsIgnoreCase(ConfigurationEntry.LOG_SYSLOG_HOST.getConfigKey())) {
                    if (ConfigurationEntry.LOG_SYSLOG_HOST.getValue(getController()) != null && !value.equalsIgnoreCase(ConfigurationEntry.LOG_SYSLOG_HOST.getValue(getController()))) {
                        ConfigurationEntry.LOG_SYSLOG_HOST.setValue(getController(), value);
                        statusCode = ConfigurationEntry.LOG_SYSLOG_HOST.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
                    }
                }

                if (key.equalsIgnoreCase(ConfigurationEntry.LOG_LEVEL_SYSLOG.getConfigKey())) {
                    if (ConfigurationEntry.LOG_LEVEL_SYSLOG.getValue(getController()) != null && !value.equalsIgnoreCase(ConfigurationEntry.LOG_LEVEL_SYSLOG.getValue(getController()))) {
                        ConfigurationEntry.LOG_LEVEL_SYSLOG.setValue(getController(), value);
                        statusCode = ConfigurationEntry.LOG_LEVEL_SYSLOG.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
                    }
                }

                if (key.equalsIgnoreCase(ConfigurationEntry.LOG_SYSLOG_PORT.getConfigKey())) {
                    if (ConfigurationEntry.LOG_SYSLOG_PORT.getValue(getController()) != null && !value.equalsIgnoreCase(ConfigurationEntry.LOG_SYSLOG_PORT.getValue(getController()))) {
                        ConfigurationEntry.LOG_SYSLOG_PORT.setValue(getController(), value);
                        statusCode = ConfigurationEntry.LOG_SYSLOG_PORT.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
                    }
                }

                // The transfer-log mode is spread over two boolean entries kept mutually
                // exclusive, so choosing one mode turns the other flag off.
                if (key.equalsIgnoreCase(LOG_TRANSFERS_KEY)) {
                    if (value.equalsIgnoreCase(DATABASE_VALUE)) {
                        // Acts only when the SQL flag is currently off, so resending "database"
                        // changes nothing and keeps the status OK.
                        if (ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.getValue(getController()) != null && !ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.getValueBoolean(getController())) {
                            ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.setValue(getController(), Boolean.TRUE.toString());
                            ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.setValue(getController(), Boolean.FALSE.toString());
                            statusCode = ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
                        }
                    } else if (value.equalsIgnoreCase(CSV_VALUE)) {
                        // Mirrors the database case with the two flags swapped.
                        if (ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.getValue(getController()) != null && !ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.getValueBoolean(getController())) {
                            ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.setValue(getController(), Boolean.TRUE.toString());
                            ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.setValue(getController(), Boolean.FALSE.toString());
                            statusCode = ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
                        }
                    } else if (value.equalsIgnoreCase(DISABLED_VALUE)) {
                        ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.setValue(getController(), Boolean.FALSE.toString());
                        ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.setValue(getController(), Boolean.FALSE.toString());
                    }
                }
                // These server-level entries use the same compare-then-write rule as the log
                // entries above.
                if (key.equalsIgnoreCase(ConfigurationServerEntry.SUPPORT_PACKAGE_LIFETIME_DAYS.getConfigKey())) {
                    if (ConfigurationServerEntry.SUPPORT_PACKAGE_LIFETIME_DAYS.getValue(getController()) != null
                            && !value.equalsIgnoreCase(ConfigurationServerEntry.SUPPORT_PACKAGE_LIFETIME_DAYS.getValue(getController()))) {
                        ConfigurationServerEntry.SUPPORT_PACKAGE_LIFETIME_DAYS.setValue(getController(), value);
                        statusCode = ConfigurationServerEntry.SUPPORT_PACKAGE_LIFETIME_DAYS.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
                    }
                }
                if (key.equalsIgnoreCase(ConfigurationServerEntry.WEB_DUMP_REQUESTS.getConfigKey())) {
                    if (ConfigurationServerEntry.WEB_DUMP_REQUESTS.getValue(getController()) != null
                            && !value.equalsIgnoreCase(ConfigurationServerEntry.WEB_DUMP_REQUESTS.getValue(getController()))) {
                        ConfigurationServerEntry.WEB_DUMP_REQUESTS.setValue(getController(), value);
                        statusCode = ConfigurationServerEntry.WEB_DUMP_REQUESTS.isRestartRequired() ? StatusCode.CREATED : StatusCode.OK;
                    }
                }
                // Only non-OK results replace the total, so an unchanged key later in the loop
                // cannot lower an earlier CREATED.
                if (statusCode != StatusCode.OK) {
                    statusCodeTotal = statusCode;
                }
            } catch (JSONException e) {
                logWarning("Failed to parse JSON file while saving logging configuration: " + e.getMessage());
            }
        }
        return statusCodeTotal;
    }

    @Override
    public JSONObject loadToJson(JSONObject o) {
        try {
            String consoleValue = ConfigurationEntry.LOG_LEVEL_CONSOLE.getValue(getController());
            String consoleLevel;
            // A blank level is treated as disabled, which matches the "disabled" option because
            // the comparison ignores case.
            if (StringUtils.isBlank(consoleValue)) {
                consoleLevel = "DISABLED";
            } else {
                consoleLevel = consoleValue.toLowerCase().trim();
            }

            JSONObject consoleLoglevelsMatchingConfig = new JSONObject();
            // Every level name gets an entry, true only for the one equal to the stored level.
            // Example: stored " WARNING " becomes "warning" and marks only warning true. A stored
            // value outside the list leaves all six false.
            for (String loglevel : LOG_LEVEL_NAMES) {
                if (consoleLevel.equalsIgnoreCase(loglevel)) {
                    consoleLoglevelsMatchingConfig.put(loglevel, true);
                } else {
                    consoleLoglevelsMatchingConfig.put(loglevel, false);
                }
            }
            // Wrapped under a "select" key, so the client receives a map from each option to
            // whether it is selected.
            o.put(ConfigurationEntry.LOG_LEVEL_CONSOLE.getConfigKey(), new JSONObject().put("select", consoleLoglevelsMatchingConfig));

            String fileValue = ConfigurationEntry.LOG_LEVEL_FILE.getValue(getController());
            String fileLevel;
            if (StringUtils.isBlank(fileValue)) {
                fileLevel = "DISABLED";
            } else {
                fileLevel = fileValue.toLowerCase().trim();
            }

            JSONObject fileLoglevelsMatchingConfig = new JSONObject();
            for (String loglevel : LOG_LEVEL_NAMES) {
                if (fileLevel.equalsIgnoreCase(loglevel)) {
                    fileLoglevelsMatchingConfig.put(loglevel, true);
                } else {
                    fileLoglevelsMatchingConfig.put(loglevel, false);
                }
            }
            o.put(ConfigurationEntry.LOG_LEVEL_FILE.getConfigKey(), new JSONObject().put("select", fileLoglevelsMatchingConfig));

            // UDP and TCP must match exactly, including case. Any value containing TLS marks
            // TCP/TLS.
            JSONObject connectionTypesMatchingConfig = new JSONObject();
            connectionTypesMatchingConfig.put("UDP", "UDP".equals(ConfigurationEntry.LOG_SYSLOG_CONNECTION.getValue(getController())));
            connectionTypesMatchingConfig.put("TCP", "TCP".equals(ConfigurationEntry.LOG_SYSLOG_CONNECTION.getValue(getController())));

            connectionTypesMatchingConfig.put("TCP/TLS", ConfigurationEntry.LOG_SYSLOG_CONNECTION.getValue(getController()).contains("TLS"));

            o.put(ConfigurationEntry.LOG_SYSLOG_CONNECTION.getConfigKey(), new JSONObject().put("select", connectionTypesMatchingConfig));

            // The syslog level follows the same blank-as-disabled rule as the console and file
            // levels.
            String syslogValue = ConfigurationEntry.LOG_LEVEL_SYSLOG.getValue(getController());
            String syslogHostLevel;
            if (StringUtils.isBlank(syslogValue)) {
                syslogHostLevel = "DISABLED";
            } else {
                syslogHostLevel = syslogValue.toLowerCase().trim();
            }

            JSONObject loglevelsMatchingConfig = new JSONObject();
            for (String loglevel : LOG_LEVEL_NAMES) {
                if (syslogHostLevel.equalsIgnoreCase(loglevel)) {
                    loglevelsMatchingConfig.put(loglevel, true);
                } else {
                    loglevelsMatchingConfig.put(loglevel, false);
                }
            }
            o.put(ConfigurationEntry.LOG_LEVEL_SYSLOG.getConfigKey(), new JSONObject().put("select", loglevelsMatchingConfig));


            JSONObject monitoringModesMatchingConfig = new JSONObject();
            // Both flags are read directly as booleans, without the null checks used on save.
            boolean enumDatabase = ConfigurationProEntry.MONITOR_TRANSFER_USE_SQL.getValueBoolean(getController());
            boolean enumCSV = ConfigurationProEntry.MONITOR_TRANSFER_USE_CSV.getValueBoolean(getController());
            monitoringModesMatchingConfig.put(DATABASE_VALUE, enumDatabase);
            monitoringModesMatchingConfig.put(CSV_VALUE, enumCSV);
            // Disabled shows as selected only when neither flag is on. If both were on, database
            // and csv would both show true.
            monitoringModesMatchingConfig.put(DISABLED_VALUE, !(enumDatabase || enumCSV));

            o.put(LOG_TRANSFERS_KEY, new JSONObject().put("select", monitoringModesMatchingConfig));

        } catch (JSONException e) {
            logWarning("Failed to write JSON object while fetching logging. Reason: " + e.getMessage());
        }
        return o;
    }
}
