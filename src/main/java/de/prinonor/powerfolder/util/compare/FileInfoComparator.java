/*
 * Compares files by one chosen key and falls back to a name comparison when the key is equal,
 * which gives a total order for listings. getComparator maps the public type constants to three
 * shared instances, and compare dispatches on the stored type; BY_NAME uses only the fallback. The
 * instances hold nothing but the immutable type, so they can be shared.
 */
package de.prinonor.powerfolder.util.compare;

import de.prinonor.powerfolder.light.FileInfo;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders files for listings. Equal keys are ordered by name.
 */
public final class FileInfoComparator implements Comparator<FileInfo> {

    /** By file name, ignoring case. */
    public static final int BY_NAME = 1;
    /** By size, smallest first. */
    public static final int BY_SIZE = 3;
    /** By modification date, oldest first. */
    public static final int BY_MODIFIED_DATE = 5;

    private static final FileInfoComparator NAME = new FileInfoComparator(BY_NAME);
    private static final FileInfoComparator SIZE = new FileInfoComparator(BY_SIZE);
    private static final FileInfoComparator DATE = new FileInfoComparator(BY_MODIFIED_DATE);

    private final int type;

    private FileInfoComparator(int type) {
        this.type = type;
    }

    /**
     * @param type
     *            {@link #BY_NAME} (1), {@link #BY_SIZE} (3) or {@link #BY_MODIFIED_DATE} (5)
     * @return the comparator of that order
     * @throws IllegalArgumentException
     *             for another type
     */
    public static Comparator<FileInfo> getComparator(int type) {
        switch (type) {
            case BY_NAME:
                return NAME;
            case BY_SIZE:
                return SIZE;
            case BY_MODIFIED_DATE:
                return DATE;
            default:
                throw new IllegalArgumentException("Unknown sort type: " + type);
        }
    }

    @Override
    public int compare(FileInfo a, FileInfo b) {
        int result = 0;
        // For BY_NAME neither branch runs, result stays 0 and the name comparison decides. Example
        // with BY_SIZE: two 10-byte files "b.txt" and "a.txt" tie on size, so "a.txt" comes first.
        if (type == BY_SIZE) {
            result = Long.compare(a.getSize(), b.getSize());
        } else if (type == BY_MODIFIED_DATE) {
            result = compareDates(a.getModifiedDate(), b.getModifiedDate());
        }
        return result != 0 ? result : compareNames(a, b);
    }

    private static int compareDates(Date a, Date b) {
        if (a == null || b == null) {
            // A missing date sorts before any real date, and two missing dates are equal.
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    private static int compareNames(FileInfo a, FileInfo b) {
        // Null names count as "", so they sort first instead of throwing.
        String na = a.getFilenameOnly() == null ? "" : a.getFilenameOnly();
        String nb = b.getFilenameOnly() == null ? "" : b.getFilenameOnly();
        int result = na.compareToIgnoreCase(nb);
        // Names that differ only in case, such as "Readme" and "README", are ordered by the
        // case-sensitive relative path. Distinct files therefore compare as 0 only when both names
        // are the same.
        if (result == 0) {
            String ra = a.getRelativeName() == null ? "" : a.getRelativeName();
            String rb = b.getRelativeName() == null ? "" : b.getRelativeName();
            result = ra.compareTo(rb);
        }
        return result;
    }
}
