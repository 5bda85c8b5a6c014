/*
 * Maps each string key to one lock object, created once through computeIfAbsent and kept in a
 * static map; callers synchronize on whatever lockFor returns.
 */
package de.prinonor.powerfolder.server.migration;

import java.util.concurrent.ConcurrentHashMap;

/**
 * JVM-wide monitors per key (account, group or folder OID): every read-modify-write of a
 * migrated object synchronizes on the monitor of its OID. One namespace for all keys.
 */
final class KeyedLocks {

    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();

    private KeyedLocks() {
    }

    /**
     * @return the same monitor for equal keys, for the life of the JVM
     */
    static Object lockFor(String key) {
        // A null key is turned into "null" here and so shares the monitor of that literal key.
        return LOCKS.computeIfAbsent(String.valueOf(key), k -> new Object());
    }
}
