/*
 * Provides empty connect and disconnect callbacks to override selectively.
 * fireInEventDispatchThread is left to subclasses.
 */
package de.prinonor.powerfolder.event;

/**
 * A {@link NodeManagerListener} that ignores every event; subclasses override what they need.
 */
public abstract class NodeManagerAdapter implements NodeManagerListener {

    @Override
    public void nodeConnected(NodeManagerEvent e) {
    }

    @Override
    public void nodeDisconnected(NodeManagerEvent e) {
    }
}
