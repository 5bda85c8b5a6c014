/*
 * Ties a Plugin to a controller through PFComponent; subclasses supply name, description, start
 * and stop, and print as their simple class name.
 */
package de.prinonor.powerfolder.plugin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

/**
 * Base of the plugins of the program: a {@link Plugin} that belongs to a controller.
 */
public abstract class AbstractPFPlugin extends PFComponent implements Plugin {

    protected AbstractPFPlugin(Controller controller) {
        super(controller);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
