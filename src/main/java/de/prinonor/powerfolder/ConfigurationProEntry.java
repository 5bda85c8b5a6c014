/*
 * Lists the config entries of the optional parts as enum constants with the same key, default and
 * restart-flag layout as ConfigurationEntry. It relies wholly on the ConfigEntry defaults for
 * reading and writing. Unlike the other two enums it has no getEnum lookup, so its entries are
 * reached only through the constants themselves.
 */
package de.prinonor.powerfolder;

/**
 * The entries of the program's config file (see {@link Controller#getConfig()}) that belong to
 * the optional (pro) parts. Each entry has its key in the file, a default that applies while no
 * (or a blank) value is stored, and says whether a change needs a restart.
 */
public enum ConfigurationProEntry implements ConfigEntry {

    /** Mail domain appended to file-system user names (mode fs_user) to reach their owners. */
    CONFLICT_NOTIFIER_EXTENSION("plugin.pro.conflict_notifier.extension", null),

    /**
     * Whom the file-conflict notifier mails: the account that wrote the overwritten version
     * (pf) or the file-system owner of it (fs_user); blank for nobody.
     */
    CONFLICT_NOTIFIER_TYPE("plugin.pro.conflict_notifier.type", null),

    /** Obfuscated password at the licence service. */
    LICENSE_SERVICE_PASSWORD_OBF("license.service.password.obf", null),

    /** User name at the licence service. */
    LICENSE_SERVICE_USERNAME("license.service.username", null),

    /** Record file transfers in a CSV file. */
    MONITOR_TRANSFER_USE_CSV("monitor.transfer.use_csv", "false", true),

    /** Record file transfers in the database. */
    MONITOR_TRANSFER_USE_SQL("monitor.transfer.use_sql", "false", true);

    /**
     * Key in the controller's Properties. Four of the six constants have a null default, so reads
     * of those give null until a value is stored.
     */
    private final String configKey;
    private final String defaultValue;
    private final boolean restartRequired;

    /**
     * Leaves restartRequired false; only the two MONITOR_TRANSFER constants pass true.
     */
    ConfigurationProEntry(String configKey, String defaultValue) {
        this(configKey, defaultValue, false);
    }

    ConfigurationProEntry(String configKey, String defaultValue, boolean restartRequired) {
        this.configKey = configKey;
        this.defaultValue = defaultValue;
        this.restartRequired = restartRequired;
    }

    /**
     * @return the key of this entry in the config file
     */
    @Override
    public String getConfigKey() {
        return configKey;
    }

    /**
     * @return the value that applies while none is stored, or null
     */
    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return true if a change takes effect only after a restart
     */
    @Override
    public boolean isRestartRequired() {
        return restartRequired;
    }
}
