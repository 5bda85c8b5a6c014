/*
 * Cleans tag lists and turns them into the JSON array text they are stored as. toJson runs every
 * list through normalize first, so its output is always trimmed and free of repeats.
 */
package de.prinonor.powerfolder.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

/**
 * Helpers for the tags of files and folders. Tags are stored as a JSON array of strings.
 */
public final class TagUtil {

    private TagUtil() {
    }

    /**
     * @return the tags trimmed, without blank ones and without repeats (ignoring case; the first
     *         spelling is kept), in their order
     */
    public static List<String> normalize(List<String> tags) {
        List<String> result = new ArrayList<>();
        if (tags == null) {
            return result;
        }
        Set<String> seen = new HashSet<>();
        for (String tag : tags) {
            if (StringUtils.isBlank(tag)) {
                continue;
            }
            String t = tag.trim();
            // Repeats are detected on the lowercase form with Locale.ROOT, independent of the
            // server locale, and the first spelling wins: [" Work", "work ", "", "Home"] gives
            // ["Work", "Home"].
            if (seen.add(t.toLowerCase(Locale.ROOT))) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * @return the normalized tags as JSON array, e.g. ["a","b"]; null if there are none
     */
    public static String toJson(List<String> tags) {
        List<String> normalized = normalize(tags);
        if (normalized.isEmpty()) {
            // An empty result yields null rather than "[]", so callers store no value at all.
            return null;
        }
        return new JSONArray(normalized).toString();
    }
}
