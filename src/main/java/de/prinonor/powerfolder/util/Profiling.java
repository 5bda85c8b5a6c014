/*
 * Times named operations and keeps a count, total, minimum and maximum in nanoseconds for each
 * name. Callers bracket work with a start variant and end. Every start returns null while ENABLED
 * is false, and end returns early on null, so instrumented code needs no check of its own.
 * Statistics live in one static concurrent map shared by all threads, with one Stat per name, and
 * dumpStats renders them as CSV in milliseconds. shortenURI keeps the number of names for requests
 * small.
 */
package de.prinonor.powerfolder.util;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Collects timing statistics per operation name. Off by default: while {@link #ENABLED} is false,
 * {@code start} returns null and {@link #end(ProfilingEntry)} ignores null.
 */
public final class Profiling {

    /** Whether operations are timed. Set by the program's start. */
    public static volatile boolean ENABLED = false;

    /**
     * Holds one Stat per name for the life of the process; entries are never removed.
     */
    private static final Map<String, Stat> STATS = new ConcurrentHashMap<>();

    private Profiling() {
    }

    /**
     * @return true if operations are timed.
     */
    public static boolean isEnabled() {
        return ENABLED;
    }

    /**
     * Starts an entry named after the calling method ("Class.method").
     *
     * @return the entry or null if profiling is disabled
     */
    public static ProfilingEntry start() {
        if (!ENABLED) {
            return null;
        }
        // The walk starts at this method's own frame, so skip(1) lands on the caller of start();
        // "unknown" covers a stack with no such frame.
        String name = StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst()
            .map(f -> shortClassName(f.getClassName()) + "." + f.getMethodName())
            .orElse("unknown"));
        return new ProfilingEntry(name);
    }

    /**
     * @return the entry or null if profiling is disabled
     */
    public static ProfilingEntry start(String name) {
        return ENABLED ? new ProfilingEntry(name) : null;
    }

    /**
     * Starts an entry named "Class.method".
     *
     * @return the entry or null if profiling is disabled
     */
    public static ProfilingEntry start(Class<?> clazz, String method) {
        return ENABLED ? new ProfilingEntry(shortClassName(clazz.getName()) + "." + method) : null;
    }

    /**
     * Starts an entry named "Class.method:details".
     *
     * @return the entry or null if profiling is disabled
     */
    public static ProfilingEntry start(Class<?> clazz, String method, String details) {
        if (!ENABLED) {
            return null;
        }
        String name = shortClassName(clazz.getName()) + "." + method;
        // A blank details string leaves the plain "Class.method" name, which shares statistics
        // with the two-argument start.
        if (StringUtils.isNotBlank(details)) {
            name += ":" + details;
        }
        return new ProfilingEntry(name);
    }

    /**
     * Ends the entry and adds its duration to the statistics of its name. Null is ignored.
     */
    public static void end(ProfilingEntry entry) {
        if (entry == null) {
            return;
        }
        long nanos = entry.elapsedNanos();
        // computeIfAbsent creates the Stat atomically, so threads ending the same name at once add
        // to one Stat.
        STATS.computeIfAbsent(entry.getName(), k -> new Stat()).add(nanos);
    }

    /**
     * Reduces an URI to its first two path segments so that ids in the path do not make a new
     * entry per request. Example: "/files/abc/x.txt?a=1" becomes "/files/abc".
     */
    public static String shortenURI(String uri) {
        if (uri == null) {
            return "";
        }
        int q = uri.indexOf('?');
        if (q >= 0) {
            uri = uri.substring(0, q);
        }
        int slashes = 0;
        for (int i = 0; i < uri.length(); i++) {
            // A slash at index 0 is not counted, so the cut falls before the third segment: in
            // "/files/abc/x.txt" the slashes at 6 and 10 count, and the result ends at 10.
            if (uri.charAt(i) == '/' && i > 0 && ++slashes == 2) {
                return uri.substring(0, i);
            }
        }
        return uri;
    }

    /**
     * @return the statistics as CSV: one line per name with count, total, min, max and average
     *         milliseconds, sorted by name.
     */
    public static String dumpStats() {
        StringBuilder b = new StringBuilder("name;count;totalMs;minMs;maxMs;avgMs\n");
        // The TreeMap copy sorts by name and fixes the set of names, so concurrent calls to end do
        // not disturb the iteration.
        for (Map.Entry<String, Stat> e : new TreeMap<>(STATS).entrySet()) {
            Stat s = e.getValue();
            // Locking the Stat, the same monitor add uses, reads count, total, min and max from
            // one consistent state.
            synchronized (s) {
                // Semicolons in names become commas to keep the column count. The average is taken
                // in nanoseconds and then truncated to milliseconds, so a total of 10,000,000 ns
                // over 3 gives 3,333,333 ns, shown as 3.
                b.append(e.getKey().replace(';', ',')).append(';').append(s.count).append(';')
                    .append(ms(s.total)).append(';').append(ms(s.min)).append(';')
                    .append(ms(s.max)).append(';').append(ms(s.count == 0 ? 0 : s.total / s.count))
                    .append('\n');
            }
        }
        return b.toString();
    }

    private static long ms(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

    private static String shortClassName(String className) {
        // With no dot, lastIndexOf returns -1 and the whole name is kept; nested classes keep
        // their "Outer$Inner" form.
        return className.substring(className.lastIndexOf('.') + 1);
    }

    private static final class Stat {
        private long count;
        private long total;
        /**
         * Starting min at Long.MAX_VALUE makes the first add always replace it.
         */
        private long min = Long.MAX_VALUE;
        private long max;

        /**
         * Synchronized so the four fields change together when several threads end the same name.
         */
        synchronized void add(long nanos) {
            count++;
            total += nanos;
            min = Math.min(min, nanos);
            max = Math.max(max, nanos);
        }
    }
}
