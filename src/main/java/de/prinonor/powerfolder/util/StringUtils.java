/*
 * Null-tolerant checks and transformations of strings: every method accepts null input without
 * throwing. The blank and empty checks are the ones other helpers of the package, such as Reject
 * and TagUtil, rely on.
 */
package de.prinonor.powerfolder.util;

import java.util.Collection;
import java.util.Iterator;

/**
 * Small helpers around strings.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true if the string is null, empty or only whitespace.
     */
    public static boolean isBlank(String str) {
        // String.isBlank counts whitespace as Character.isWhitespace defines it, so "\t\n" is
        // blank.
        return str == null || str.isBlank();
    }

    /**
     * @return true if the string holds at least one non-whitespace character.
     */
    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * @return true if the string is null or has length 0.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * @return true if the string is not null and has at least one character.
     */
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Replaces every occurrence of {@code search} by {@code replacement}, creating a new string
     * only if the search string occurs at all.
     *
     * @return the string with the replacements, the same instance if nothing was replaced, null
     *         if str is null.
     */
    public static String replaceIfNecessary(String str, String search, String replacement) {
        // An empty search string is returned unchanged, because String.replace with "" would
        // insert the replacement between every character; testing contains first keeps the
        // original instance when nothing matches.
        if (str == null || isEmpty(search) || !str.contains(search)) {
            return str;
        }
        // A null replacement deletes the matches: replaceIfNecessary("a-b", "-", null) gives "ab".
        return str.replace(search, replacement == null ? "" : replacement);
    }

    /**
     * Joins the elements' string forms with the separator. Null elements become "".
     */
    public static String join(String separator, Collection<?> elements) {
        if (elements == null || elements.isEmpty()) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        Iterator<?> it = elements.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            b.append(o == null ? "" : o);
            // The separator goes only between elements and is skipped when null: join(",", [a,
            // null, b]) gives "a,,b", and join(null, [a, b]) gives "ab".
            if (it.hasNext() && separator != null) {
                b.append(separator);
            }
        }
        return b.toString();
    }
}
