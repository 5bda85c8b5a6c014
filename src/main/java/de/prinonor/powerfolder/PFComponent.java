/*
 * Base class for parts of the server that are bound to one Controller; it holds that controller
 * and inherits its logging from Loggable. Subclasses reach shared services through
 * getController(). getMySelf() forwards to the controller, so it needs a component built with the
 * one-argument constructor.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.util.logging.Loggable;

/**
 * Base of the components that belong to a {@link Controller}. Gives access to the controller
 * and logs through java.util.logging under the name of the concrete class.
 */
public abstract class PFComponent extends Loggable {

    private Controller controller;

    /**
     * A component without a controller (e.g. created by a library); {@link #getController()}
     * answers null.
     */
    protected PFComponent() {
    }

    /**
     * @param controller
     *            the controller this component belongs to
     */
    protected PFComponent(Controller controller) {
        // A missing controller is rejected here so the error shows at construction and not later,
        // on the first use of getController() or getMySelf().
        if (controller == null) {
            throw new NullPointerException("Controller is null");
        }
        this.controller = controller;
    }

    /**
     * @return the controller this component belongs to
     */
    public Controller getController() {
        return controller;
    }

    /**
     * @return the node of this server
     */
    protected Member getMySelf() {
        return controller.getMySelf();
    }
}
