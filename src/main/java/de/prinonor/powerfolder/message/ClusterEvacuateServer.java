/*
 * Carries the source and target servers, a relay counter and a creation time. ttl is the only
 * mutable field: isAlive reports whether it is still positive, and decreaseTTL lowers it by one. A
 * message made with ttl 2 therefore stays alive through one decrement and turns dead after the
 * second. isTimeout measures age from the creation time.
 */
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.light.ServerInfo;

/**
 * Tells the servers of the cluster that the source server takes over (evacuates) the target
 * server. Relayed while its TTL lasts; it times out after a while so another server may take
 * over.
 */
public class ClusterEvacuateServer extends Message {

    private static final long serialVersionUID = 100L;

    private final ServerInfo source;
    private final ServerInfo target;
    private int ttl;
    private final long created;

    /**
     * @param ttl
     *            how often the message may still be relayed
     */
    public ClusterEvacuateServer(ServerInfo source, ServerInfo target, int ttl) {
        this.source = source;
        this.target = target;
        this.ttl = ttl;
        // Taken from the sender's clock and serialized with the message, so isTimeout on another
        // server compares it with that server's clock, and clock differences shift the timeout.
        this.created = System.currentTimeMillis();
    }

    /**
     * @return the server that evacuates.
     */
    public ServerInfo getSource() {
        return source;
    }

    /**
     * @return the server being evacuated.
     */
    public ServerInfo getTarget() {
        return target;
    }

    /**
     * @return true while the message may be relayed.
     */
    public boolean isAlive() {
        return ttl > 0;
    }

    public void decreaseTTL() {
        // Has no lower bound; further calls drive ttl below zero, and isAlive stays false.
        ttl--;
    }

    /**
     * @return true if the message was created more than the given milliseconds ago.
     */
    public boolean isTimeout(long timeoutMillis) {
        return System.currentTimeMillis() - created > timeoutMillis;
    }

    @Override
    public String toString() {
        return "ClusterEvacuateServer " + target + " by " + source + ", ttl " + ttl;
    }
}
