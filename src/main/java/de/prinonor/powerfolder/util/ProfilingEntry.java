/*
 * Stores a label and the System.nanoTime value taken at creation, so the elapsed time of one
 * operation can be read off later by the profiling code in this package.
 */
package de.prinonor.powerfolder.util;

/**
 * One timed operation, started by {@link Profiling#start} and closed by {@link Profiling#end}.
 */
public final class ProfilingEntry {

    private final String name;
    private final long startNanos;

    ProfilingEntry(String name) {
        this.name = name;
        this.startNanos = System.nanoTime();
    }

    /**
     * @return the label the operation is counted under
     */
    String getName() {
        return name;
    }

    /**
     * @return nanoseconds since the entry was started
     */
    long elapsedNanos() {
        // nanoTime values only mean something as differences, so the result is measured against
        // the constructor's reading and keeps growing until it is read.
        return System.nanoTime() - startNanos;
    }

    @Override
    public String toString() {
        return "ProfilingEntry[" + name + "]";
    }
}
