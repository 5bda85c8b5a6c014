/*
 * Carries a problem text and a fatal flag from one node to the other; both fields are public and
 * mutable, and toString prints e.g. "Problem (fatal): text".
 */
package de.prinonor.powerfolder.message;

/**
 * A problem a node reports to the other side of a connection, e.g. why it refuses the
 * connection.
 */
public class Problem extends Message {

    private static final long serialVersionUID = 100L;

    /** Describes the problem. */
    public String message;

    /** True if the connection is closed because of the problem. */
    public boolean fatal;

    public Problem(String message, boolean fatal) {
        this.message = message;
        this.fatal = fatal;
    }

    @Override
    public String toString() {
        return "Problem" + (fatal ? " (fatal)" : "") + ": " + message;
    }
}
