/*
 * Runtime on/off switches kept inside the enum constants. Each constant computes its state once,
 * when the enum class is initialized, so the system property must be set before the first use of
 * Feature. After that, enable and disable change the state for the whole JVM.
 */
package de.prinonor.powerfolder;

/**
 * Switches for program features that are not settings of the config file. Each starts in its
 * default state, which the system property <code>feature.&lt;name in lower case&gt;</code>
 * (true/false) can override, and can be switched at run time.
 */
public enum Feature {

    /** Connect the servers of a cluster with each other. */
    CLUSTER_NODES_CONNECT(true),

    /** Sub folders may stop inheriting the permissions of their parent folder. */
    FOLDER_PERMISSION_INHERITANCE_INTERRUPTION(true),

    /** Distribution for internal use by the operator. */
    INTERNAL_USE(false),

    /** Log remote service methods that lack their authorization companion. */
    LOG_MISSING_AUTHORIZATION_COMPANION(true),

    /** Keep the NTFS owner of a file when it is archived or replaced. */
    NTFS_PRESERVE_FILE_OWNER(false),

    /** Newly registered accounts stay inactive until activated. */
    REGISTER_DONT_ACTIVATE_ACCOUNTS(false);

    /**
     * Volatile, so a switch made on one thread is seen by readers on other threads.
     */
    private volatile boolean enabled;

    Feature(boolean defaultEnabled) {
        String property = System.getProperty("feature." + name().toLowerCase());
        // Boolean.parseBoolean ignores case, so "-Dfeature.internal_use=TRUE" enables
        // INTERNAL_USE, while any other non-blank value such as "yes" disables the feature. A
        // missing or blank property keeps the default.
        enabled = property == null || property.isBlank()
            ? defaultEnabled
            : Boolean.parseBoolean(property.trim());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDisabled() {
        return !enabled;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }
}
