package de.prinonor.powerfolder.plugin;

/**
 * An optional part of the program that can be switched on and off at run time (see
 * {@link PluginManager}).
 */
public interface Plugin {

    /**
     * @return the name shown to admins
     */
    String getName();

    /**
     * @return a short description shown to admins
     */
    String getDescription();

    /**
     * Switches the plugin on.
     */
    void start();

    /**
     * Switches the plugin off.
     */
    void stop();
}
