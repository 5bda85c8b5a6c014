/*
 * Reads back the Controller that SessionFilter stored as a request attribute, for code that has
 * only the request at hand.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;

import javax.servlet.ServletRequest;

/**
 * Finds the {@link Controller} that serves a web request. The {@link SessionFilter} stores it
 * on every request it passes.
 */
public final class ControllerLocator {

    private ControllerLocator() {
    }

    /**
     * @param request
     * @return the controller stored on the request by the {@link SessionFilter}, or null if the
     *         request did not pass it.
     */
    public static Controller getController(ServletRequest request) {
        if (request == null) {
            return null;
        }
        Object controller = request.getAttribute(SessionFilter.CONTROLLER_ATTRIBUTE_NAME);
        // A value of another type yields null rather than a ClassCastException.
        return controller instanceof Controller ? (Controller) controller : null;
    }
}
