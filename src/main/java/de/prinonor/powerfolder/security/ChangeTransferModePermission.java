/*
 * Defines the single shared permission that allows changing the client's transfer mode.
 */
package de.prinonor.powerfolder.security;

/**
 * Allows to change the transfer mode of the client.
 */
public class ChangeTransferModePermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final ChangeTransferModePermission INSTANCE = new ChangeTransferModePermission();

    private ChangeTransferModePermission() {
    }
}
