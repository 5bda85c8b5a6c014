/*
 * Announces that one node's account state changed, with a time-to-live counter that is its only
 * mutable part: isAlive reports whether the counter is above zero, and decreaseTTL lowers it on
 * the message object itself.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Message;

/**
 * Tells nodes that the account state of a node changed (login, logout, account change), so they
 * refresh it. Relayed while its TTL lasts.
 */
public class AccountStateChanged extends Message {

    private static final long serialVersionUID = 100L;

    private final MemberInfo node;
    /**
     * Not final because decreaseTTL changes it in place; a message created with 2 is still alive
     * after one decrease and no longer after the second.
     */
    private int ttl;

    /**
     * @param ttl
     *            how often the message may still be relayed
     */
    public AccountStateChanged(MemberInfo node, int ttl) {
        this.node = node;
        this.ttl = ttl;
    }

    /**
     * @return the node whose account state changed.
     */
    public MemberInfo getNode() {
        return node;
    }

    public int getTTL() {
        return ttl;
    }

    /**
     * @return true while the message may be relayed.
     */
    public boolean isAlive() {
        return ttl > 0;
    }

    public void decreaseTTL() {
        ttl--;
    }

    @Override
    public String toString() {
        return "AccountStateChanged of " + node + ", ttl " + ttl;
    }
}
