package de.prinonor.powerfolder.server.account;

/**
 * How a subfolder gets its own permissions when it stops inheriting those of its parents.
 */
public enum InheritanceInterruptMode {

    /**
     * Start with the permissions it inherits right now.
     */
    ADOPT_SNAPSHOT,

    /**
     * Start with the permissions archived when it last began to inherit again; without archive
     * like {@link #ADOPT_SNAPSHOT}.
     */
    RESTORE_ARCHIVED
}
