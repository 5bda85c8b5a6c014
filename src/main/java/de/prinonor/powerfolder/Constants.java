/*
 * Holds the name of the hidden system subdirectory as one shared constant; its private constructor
 * keeps the class from being instantiated.
 */
package de.prinonor.powerfolder;

/**
 * Constants shared across the program.
 */
public final class Constants {

    /**
     * Name of the hidden system directory that the program keeps inside folders and storage
     * directories (archives, statistics, permission snapshots, temporary uploads).
     */
    public static final String POWERFOLDER_SYSTEM_SUBDIR = ".powerfolder";

    private Constants() {
    }
}
