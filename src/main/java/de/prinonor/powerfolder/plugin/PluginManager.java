/*
 * Keeps three things consistent: the known plugins, the running subset and the comma separated
 * list of enabled class names in the config. start reads the class names from the config, reuses a
 * known plugin of that exact class or creates one by reflection, and starts it; setEnabled starts
 * or stops one plugin and rewrites the config entry. startPlugin and stopPlugin change the enabled
 * set under its lock, then call the plugin outside the lock, and do nothing if the plugin is
 * already in the wanted state.
 */
package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Knows the plugins and which of them are enabled. The class names of the enabled plugins are
 * kept in the config under {@value #ENABLED_PLUGINS_KEY}; those plugins are created (through a
 * public constructor taking the controller) and started with the program.
 */
public class PluginManager extends PFComponent {

    /** Config key of the comma separated class names of the enabled plugins. */
    public static final String ENABLED_PLUGINS_KEY = "plugins.enabled";

    /**
     * Every plugin created here or passed to setEnabled; entries are never removed.
     */
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    /**
     * The running plugins in start order, guarded by synchronizing on the set itself because
     * LinkedHashSet is not thread safe.
     */
    private final Set<Plugin> enabled = new LinkedHashSet<>();

    public PluginManager(Controller controller) {
        super(controller);
    }

    /**
     * Creates and starts the plugins that are enabled in the config.
     */
    public void start() {
        for (String className : enabledClassNames()) {
            Plugin plugin = findPluginByName(className);
            if (plugin == null) {
                plugin = create(className);
            }
            if (plugin != null) {
                startPlugin(plugin);
            }
        }
    }

    /**
     * Stops all enabled plugins. They stay enabled in the config.
     */
    public void shutdown() {
        List<Plugin> running;
        synchronized (enabled) {
            // Copied under the lock because stopPlugin removes from this same set, which iterating
            // it directly would not allow.
            running = new ArrayList<>(enabled);
        }
        for (Plugin plugin : running) {
            stopPlugin(plugin);
        }
    }

    /**
     * @param pluginClass
     *            the class of the plugin
     * @return the known plugin of that class (or a subclass), or null
     */
    public Plugin findPluginByClass(Class<?> pluginClass) {
        for (Plugin plugin : plugins) {
            if (pluginClass.isInstance(plugin)) {
                return plugin;
            }
        }
        return null;
    }

    /**
     * @return true if the plugin is enabled (running)
     */
    public boolean isEnabled(Plugin plugin) {
        synchronized (enabled) {
            return plugin != null && enabled.contains(plugin);
        }
    }

    /**
     * Enables (starts) or disables (stops) the plugin and records that in the config. An unknown
     * plugin becomes known.
     */
    public void setEnabled(Plugin plugin, boolean enable) {
        if (plugin == null) {
            return;
        }
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
        }
        // Read back from the config on each call, so the stored list decides; e.g. "a.X,b.Y" with
        // b.Y disabled is written back as "a.X".
        Set<String> classNames = new LinkedHashSet<>(enabledClassNames());
        if (enable) {
            classNames.add(plugin.getClass().getName());
            startPlugin(plugin);
        } else {
            classNames.remove(plugin.getClass().getName());
            stopPlugin(plugin);
        }
        // An empty list removes the key instead of storing an empty value.
        if (classNames.isEmpty()) {
            getController().getConfig().remove(ENABLED_PLUGINS_KEY);
        } else {
            getController().getConfig().setProperty(ENABLED_PLUGINS_KEY,
                String.join(",", classNames));
        }
    }

    private void startPlugin(Plugin plugin) {
        synchronized (enabled) {
            // add returns false when the plugin is already running, so start is not called twice
            // in a row.
            if (!enabled.add(plugin)) {
                return;
            }
        }
        try {
            plugin.start();
            logInfo("Started plugin " + plugin);
        } catch (RuntimeException e) {
            logSevere("Unable to start plugin " + plugin + ": " + e, e);
        }
    }

    private void stopPlugin(Plugin plugin) {
        synchronized (enabled) {
            if (!enabled.remove(plugin)) {
                return;
            }
        }
        try {
            plugin.stop();
            logInfo("Stopped plugin " + plugin);
        } catch (RuntimeException e) {
            logSevere("Unable to stop plugin " + plugin + ": " + e, e);
        }
    }

    private Set<String> enabledClassNames() {
        Set<String> names = new LinkedHashSet<>();
        String value = getController().getConfig().getProperty(ENABLED_PLUGINS_KEY);
        if (value != null) {
            // Parts are trimmed and blank ones dropped, so " a.X, ,b.Y" yields a.X and b.Y;
            // duplicates collapse in the set.
            for (String name : value.split(",")) {
                if (!name.isBlank()) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }

    private Plugin findPluginByName(String className) {
        for (Plugin plugin : plugins) {
            if (plugin.getClass().getName().equals(className)) {
                return plugin;
            }
        }
        return null;
    }

    private Plugin create(String className) {
        try {
            // Loads through the class loader of PluginManager and initializes the class.
            Class<?> c = Class.forName(className);
            if (!Plugin.class.isAssignableFrom(c)) {
                logWarning("Not a plugin: " + className);
                return null;
            }
            // Needs a public constructor taking exactly a Controller; without one,
            // NoSuchMethodException is logged and null returned.
            Constructor<?> constructor = c.getConstructor(Controller.class);
            Plugin plugin = (Plugin) constructor.newInstance(getController());
            plugins.add(plugin);
            return plugin;
        } catch (ReflectiveOperationException | RuntimeException e) {
            logSevere("Unable to create plugin " + className + ": " + e, e);
            return null;
        }
    }
}
