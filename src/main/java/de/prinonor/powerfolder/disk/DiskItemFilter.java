/*
 * Keeps exclude patterns as text and as compiled regular expressions in two lists of equal length,
 * where index i of one belongs to index i of the other; addPattern appends to both. isExcluded
 * first excludes any name that has a segment equal to the system subdirectory. It then tests each
 * pattern against the whole relative name if the pattern contains '/', or else against the last
 * segment only. Matching covers the whole string and ignores case.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.light.FileInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * The name patterns of the files a folder leaves out of its index and
 * listings. A pattern uses {@code *} and {@code ?} and is matched case
 * insensitive against the file name, or against the relative name if it holds
 * a '/'. The system subdirectories (of the folder and of subfolders inside it)
 * are always excluded.
 */
public class DiskItemFilter {

    /** Patterns of files that editors and operating systems leave behind. */
    static final List<String> DEFAULT_EXCLUDES = List.of("Thumbs.db", "desktop.ini",
        ".DS_Store", "~$*", "*.tmp", "*.part", "._*");

    private final List<String> patterns = new CopyOnWriteArrayList<>();
    private final List<Pattern> compiled = new CopyOnWriteArrayList<>();

    /** Adds an exclude pattern, if not yet there. */
    public void addPattern(String pattern) {
        // Patterns are stored and compared trimmed, so " *.tmp" and "*.tmp" count as the same;
        // null and blank input is ignored.
        if (pattern == null || pattern.isBlank() || patterns.contains(pattern.trim())) {
            return;
        }
        patterns.add(pattern.trim());
        compiled.add(toRegex(pattern.trim()));
    }

    /** Adds each pattern of the collection. */
    public void addPatterns(Collection<String> toAdd) {
        for (String pattern : toAdd) {
            addPattern(pattern);
        }
    }

    /** @return the exclude patterns. */
    public List<String> getPatterns() {
        return Collections.unmodifiableList(patterns);
    }

    /**
     * @param relativeName
     *            a file name or a name relative to the folder base
     * @return true if the file is left out.
     */
    public boolean isExcluded(String relativeName) {
        // Null and empty names are never excluded.
        if (relativeName == null || relativeName.isEmpty()) {
            return false;
        }
        // Backslashes become '/' so that Windows-style names split and match like the others.
        String normalized = relativeName.replace('\\', '/');
        // The system subdirectories of the folder and of its subfolders.
        for (String segment : normalized.split("/")) {
            if (segment.equals(Constants.POWERFOLDER_SYSTEM_SUBDIR)) {
                return true;
            }
        }
        int slash = normalized.lastIndexOf('/');
        String fileName = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        for (int i = 0; i < compiled.size(); i++) {
            String target = patterns.get(i).indexOf('/') >= 0 ? normalized : fileName;
            if (compiled.get(i).matcher(target).matches()) {
                return true;
            }
        }
        return false;
    }

    /** @return true if the file is left out. */
    public boolean isExcluded(FileInfo fileInfo) {
        // A null FileInfo is never excluded.
        return fileInfo != null && isExcluded(fileInfo.getRelativeName());
    }

    private static Pattern toRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                // Every other character is quoted, so a '.' or '+' in a pattern matches only
                // itself.
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }

    @Override
    public String toString() {
        return "DiskItemFilter " + patterns;
    }
}
