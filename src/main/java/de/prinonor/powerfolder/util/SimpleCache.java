/*
 * Keeps values in a concurrent map under a normalized form of the caller's key, each wrapped with
 * the absolute time at which it stops being valid. Reads drop an expired entry they meet, and
 * writes now and then sweep the whole map, so an expired value is never returned but may stay in
 * memory until the next sweep or read. Every lookup, put and removal first passes the key through
 * keyOf, which handles null and array keys.
 */
package de.prinonor.powerfolder.util;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * A map whose entries expire a fixed time after they were put. Thread-safe. Array keys are
 * compared by their content.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class SimpleCache<K, V> {

    private final long ttlMillis;
    private final Map<Object, Entry<V>> entries = new ConcurrentHashMap<>();
    /**
     * Time of the last full sweep in put; volatile so all threads see the latest sweep time.
     */
    private volatile long lastPurge = System.currentTimeMillis();

    /**
     * @param ttl
     *            how long an entry stays valid after it was put
     * @param unit
     *            the unit of ttl
     */
    public SimpleCache(long ttl, TimeUnit unit) {
        // Converted once to milliseconds; a ttl of 0 makes every entry expire at once, because
        // isExpired tests now >= put time + 0.
        this.ttlMillis = unit.toMillis(ttl);
    }

    /**
     * @return the value put for the key, or null if there is none or it has expired
     */
    public V getValidEntry(K key) {
        Object k = keyOf(key);
        Entry<V> e = entries.get(k);
        if (e == null) {
            return null;
        }
        if (e.isExpired(System.currentTimeMillis())) {
            // The two-argument remove deletes only while the key still maps to this expired entry,
            // so a fresh value put meanwhile by another thread is kept.
            entries.remove(k, e);
            return null;
        }
        return e.value;
    }

    /**
     * Puts the value for the key, valid from now for the cache's time to live. A null value
     * removes the entry.
     */
    public void put(K key, V value) {
        if (value == null) {
            invalidate(key);
            return;
        }
        long now = System.currentTimeMillis();
        entries.put(keyOf(key), new Entry<>(value, now + ttlMillis));
        // Sweeps at most once per time to live and never more than once a second: with a 5 minute
        // ttl, a put 6 minutes after the last sweep removes every expired entry, while the puts in
        // between only add.
        if (now - lastPurge > Math.max(ttlMillis, 1000L)) {
            lastPurge = now;
            entries.values().removeIf(e -> e.isExpired(now));
        }
    }

    /**
     * Removes the entry of the key.
     */
    public void invalidate(K key) {
        entries.remove(keyOf(key));
    }

    /**
     * Removes all entries.
     */
    public void invalidateAll() {
        entries.clear();
    }

    /**
     * Removes every entry whose value matches the predicate.
     */
    public void invalidateEntry(Predicate<V> valueMatcher) {
        entries.values().removeIf(e -> valueMatcher.test(e.value));
    }

    /**
     * ConcurrentHashMap rejects null keys, so null maps to the shared NULL_KEY; arrays are wrapped
     * because their own equals compares identity, not content.
     */
    private static Object keyOf(Object key) {
        if (key != null && key.getClass().isArray()) {
            return new ArrayKey(key);
        }
        return key == null ? NULL_KEY : key;
    }

    private static final Object NULL_KEY = new Object();

    private static final class Entry<V> {
        private final V value;
        private final long expires;

        Entry(V value, long expires) {
            this.value = value;
            this.expires = expires;
        }

        boolean isExpired(long now) {
            return now >= expires;
        }
    }

    /** Wraps an array so that equal contents make equal keys. */
    private static final class ArrayKey {
        private final Object[] wrapped;

        ArrayKey(Object array) {
            // Putting the array into a one-element Object[] lets deepEquals and deepHashCode treat
            // primitive and object arrays alike, so two int arrays {1, 2} give equal keys.
            this.wrapped = new Object[] {array};
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ArrayKey other && Arrays.deepEquals(wrapped, other.wrapped);
        }

        @Override
        public int hashCode() {
            return Arrays.deepHashCode(wrapped);
        }
    }
}
