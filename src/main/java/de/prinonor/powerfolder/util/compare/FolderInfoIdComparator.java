/*
 * Compares folders only by getId, so two instances that describe the same folder compare as 0 and
 * a TreeSet or TreeMap keeps only one of them. The comparator is stateless and shared as INSTANCE.
 */
package de.prinonor.powerfolder.util.compare;

import de.prinonor.powerfolder.light.FolderInfo;

import java.util.Comparator;

/**
 * Orders folders by their id, so that a sorted set holds each folder once, whatever instance of
 * it was added.
 */
public final class FolderInfoIdComparator implements Comparator<FolderInfo> {

    public static final FolderInfoIdComparator INSTANCE = new FolderInfoIdComparator();

    private FolderInfoIdComparator() {
    }

    @Override
    public int compare(FolderInfo a, FolderInfo b) {
        return a.getId().compareTo(b.getId());
    }
}
