/*
 * The one permission to change server system settings. The private constructor leaves INSTANCE as
 * the only instance code can create, and its id is SystemSettingsPermission.
 */
package de.prinonor.powerfolder.security;

/**
 * Allows to change the system settings of the server.
 */
public class SystemSettingsPermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final SystemSettingsPermission INSTANCE = new SystemSettingsPermission();

    private SystemSettingsPermission() {
    }
}
