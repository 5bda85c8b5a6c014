/*
 * Reverses any comparator by passing it the arguments in swapped order.
 */
package de.prinonor.powerfolder.util.compare;

import java.util.Comparator;

/**
 * The reverse order of another comparator.
 *
 * @param <T> the compared type
 */
public class ReverseComparator<T> implements Comparator<T> {

    private final Comparator<T> comparator;

    /**
     * @param comparator
     *            the order to reverse
     */
    public ReverseComparator(Comparator<T> comparator) {
        this.comparator = comparator;
    }

    @Override
    public int compare(T a, T b) {
        // Swapping the arguments instead of negating the result avoids the overflow of
        // -Integer.MIN_VALUE, which would keep the sign.
        return comparator.compare(b, a);
    }
}
