/*
 * Common base for all messages: serializable, and printed by default as the bare simple class
 * name, which subclasses such as Problem override.
 */
package de.prinonor.powerfolder.message;

import java.io.Serializable;

/**
 * Base of the messages nodes exchange over their connections. Messages are serialized.
 */
public abstract class Message implements Serializable {

    private static final long serialVersionUID = 100L;

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
