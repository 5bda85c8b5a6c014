/*
 * Defines the single shared permission that allows changing the client's preferences.
 */
package de.prinonor.powerfolder.security;

/**
 * Allows to change the preferences of the client.
 */
public class ChangePreferencesPermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final ChangePreferencesPermission INSTANCE = new ChangePreferencesPermission();

    private ChangePreferencesPermission() {
    }
}
