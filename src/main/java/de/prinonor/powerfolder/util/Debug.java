/*
 * Builds a text dump of all JVM threads from one Thread.getAllStackTraces snapshot, for logs or
 * support output.
 */
package de.prinonor.powerfolder.util;

import java.util.Map;

/**
 * Debugging helpers.
 */
public final class Debug {

    private Debug() {
    }

    /**
     * @param onlyActive
     *            if true only threads in state RUNNABLE are listed
     * @return the names, states and stack traces of the JVM's threads as text
     */
    public static String dumpCurrentStacktraces(boolean onlyActive) {
        StringBuilder b = new StringBuilder();
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
        int listed = 0;
        for (Map.Entry<Thread, StackTraceElement[]> e : traces.entrySet()) {
            Thread t = e.getKey();
            // With onlyActive, threads in any other state, such as waiting or blocked, are left
            // out of the listing but still counted in the total.
            if (onlyActive && t.getState() != Thread.State.RUNNABLE) {
                continue;
            }
            listed++;
            b.append('"').append(t.getName()).append('"')
                .append(t.isDaemon() ? " daemon" : "")
                .append(" prio=").append(t.getPriority())
                .append(" state=").append(t.getState()).append('\n');
            for (StackTraceElement el : e.getValue()) {
                b.append("    at ").append(el).append('\n');
            }
            b.append('\n');
        }
        // The header is inserted at the front only after the loop, since the listed count is known
        // only then, e.g. "Threads: 3 active of 20".
        b.insert(0, "Threads: " + listed + (onlyActive ? " active" : "") + " of "
            + traces.size() + "\n\n");
        return b.toString();
    }
}
