/*
 * An exception that is created to be logged rather than thrown, capturing the call stack at
 * construction together with the time it was taken.
 */
package de.prinonor.powerfolder.util;

import java.util.Date;

/**
 * Not an error: records the call stack (and when it was taken) so that it can be logged.
 */
public class StackDump extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Date created = new Date();

    public StackDump() {
        super("Stack dump");
    }

    /**
     * @param message
     *            what the dump is about
     */
    public StackDump(String message) {
        super(message);
    }

    /**
     * @return when the stack was recorded
     */
    public Date getCreated() {
        // Returns a copy so callers cannot change the recorded time.
        return new Date(created.getTime());
    }
}
