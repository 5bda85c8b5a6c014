package de.prinonor.powerfolder.event;

/**
 * Listens to the nodes of the node manager.
 */
public interface NodeManagerListener extends CoreListener {

    /**
     * A node has connected to this server.
     */
    void nodeConnected(NodeManagerEvent e);

    /**
     * A node has lost its connection to this server.
     */
    void nodeDisconnected(NodeManagerEvent e);
}
