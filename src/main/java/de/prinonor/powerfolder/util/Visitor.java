package de.prinonor.powerfolder.util;

/**
 * Visits elements one by one.
 *
 * @param <T> the type of the visited elements
 */
public interface Visitor<T> {

    /**
     * @param object
     *            the visited element
     * @return true if the visit handled the element (the meaning is up to the caller)
     */
    boolean visit(T object);
}
