/*
 * Computes an absolute deadline once, at construction. isTimeout compares the clock with that
 * deadline, and waitABit sleeps for at most one 50 ms step or the time left, so a polling loop
 * stops within one step of the deadline.
 */
package de.prinonor.powerfolder.util;

/**
 * Waits in small steps until a timeout. Usage:
 * {@code Waiter w = new Waiter(5000); while (!w.isTimeout() && !done()) { w.waitABit(); }}
 */
public class Waiter {

    /** Length of one {@link #waitABit()} step in milliseconds. */
    private static final long STEP_MILLIS = 50;

    private final long timeoutAt;

    /**
     * @param timeoutMillis
     *            how long from now the waiter times out
     */
    public Waiter(long timeoutMillis) {
        // A zero or negative timeout makes the waiter time out at once. A value near
        // Long.MAX_VALUE wraps around to a time in the past, with the same effect.
        this.timeoutAt = System.currentTimeMillis() + timeoutMillis;
    }

    /**
     * @return true once the timeout has passed
     */
    public boolean isTimeout() {
        return System.currentTimeMillis() >= timeoutAt;
    }

    /**
     * Sleeps a short while (at most until the timeout). An interrupt ends the wait and keeps
     * the thread's interrupt flag set.
     */
    public void waitABit() {
        long remaining = timeoutAt - System.currentTimeMillis();
        if (remaining <= 0) {
            return;
        }
        try {
            // Example: with 120 ms left it sleeps 50 ms; with 30 ms left it sleeps 30 ms.
            Thread.sleep(Math.min(STEP_MILLIS, remaining));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
