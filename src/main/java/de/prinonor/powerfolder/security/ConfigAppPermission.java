/*
 * Defines the single shared permission that allows configuring the client application.
 */
package de.prinonor.powerfolder.security;

/**
 * Allows to configure the client application (configuration pages).
 */
public class ConfigAppPermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final ConfigAppPermission INSTANCE = new ConfigAppPermission();

    private ConfigAppPermission() {
    }
}
