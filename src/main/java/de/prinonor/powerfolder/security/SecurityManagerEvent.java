/*
 * Event that carries the node whose login or account changed to the SecurityManagerListeners.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.Member;

import java.util.EventObject;

/**
 * The account state of a node changed: it logged in or out, or its account changed.
 */
public class SecurityManagerEvent extends EventObject {

    private static final long serialVersionUID = 100L;

    /**
     * Transient, so it is not written with the event, and getNode returns null on a deserialized
     * copy; EventObject's own source is transient as well.
     */
    private final transient Member node;

    public SecurityManagerEvent(Member node) {
        super(node);
        this.node = node;
    }

    /**
     * @return the node whose account state changed.
     */
    public Member getNode() {
        return node;
    }
}
