/*
 * Defines the single shared permission that allows creating new folders.
 */
package de.prinonor.powerfolder.security;

/**
 * Allows to create new folders.
 */
public class FolderCreatePermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final FolderCreatePermission INSTANCE = new FolderCreatePermission();

    private FolderCreatePermission() {
    }
}
