/*
 * Builds the new value of a notes text by adding one time-stamped line; callers store the returned
 * string themselves, as Organization.addNotesWithDate does.
 */
package de.prinonor.powerfolder.security;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends dated lines to the free-text notes of accounts, groups and organizations.
 */
final class Notes {

    private Notes() {
    }

    /**
     * @return the notes with a new line "yyyy-MM-dd HH:mm: text" appended.
     */
    static String append(String notes, String text) {
        // Blank text leaves the notes as they were, even when they are null.
        if (text == null || text.trim().isEmpty()) {
            return notes;
        }
        // A fresh SimpleDateFormat is made per call because instances are not thread-safe; the
        // time is in the JVM's default zone.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())
            + ": " + text.trim();
        if (notes == null || notes.isEmpty()) {
            return line;
        }
        return notes + '\n' + line;
    }
}
