/*
 * Holds AccessMode constants with a fixed meaning on this server. The nested Federation class
 * groups those for folders shared in from another federation service; the sharing account gets
 * READ_WRITE here.
 */
package de.prinonor.powerfolder.server;

import de.prinonor.powerfolder.security.AccessMode;

/**
 * Access modes with a fixed meaning on this server.
 */
public final class PermissionConstants {

    /**
     * Holder of constants only, so it cannot be instantiated.
     */
    private PermissionConstants() {
    }

    /**
     * Folders shared with this server by another service of the federation.
     */
    public static final class Federation {

        /**
         * The access the account that shared a federated folder holds on it here (the folder's
         * owner is on the other service).
         */
        public static final AccessMode SENDER = AccessMode.READ_WRITE;

        private Federation() {
        }
    }
}
