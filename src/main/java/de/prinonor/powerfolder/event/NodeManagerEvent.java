/*
 * An event from the NodeManager carrying the Member it concerns. The node field is transient, so
 * it reads null in a serialized copy.
 */
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.net.NodeManager;

import java.util.EventObject;

/**
 * A change of a node known to the node manager.
 */
public class NodeManagerEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Member node;

    public NodeManagerEvent(NodeManager source, Member node) {
        super(source);
        this.node = node;
    }

    /**
     * @return the node the event is about
     */
    public Member getNode() {
        return node;
    }
}
