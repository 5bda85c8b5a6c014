package de.prinonor.powerfolder.event;

/**
 * Base of the listeners of the program's events.
 */
public interface CoreListener {

    /**
     * @return true if the listener wants to be called on the event dispatch thread of a user
     *         interface. The server has none; such listeners are called on the firing thread
     *         like all others.
     */
    boolean fireInEventDispatchThread();
}
