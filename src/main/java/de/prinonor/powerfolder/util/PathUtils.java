/*
 * Groups static file helpers of three kinds: checks and cleanup of file names and relative path
 * strings; tree operations built on Files.walkFileTree that delete, copy, move entry by entry and
 * zip; and creation of fresh, non-clashing directories and paths by appending "-2", "-3" and so
 * on. The name helpers share isInvalidChar, so containsInvalidChar and both
 * removeInvalidFilenameChars variants agree on one set of forbidden characters. The tree walkers
 * resolve each target entry from the relativized string of its source entry, which lets source and
 * target lie on different file systems. No state is kept between calls.
 */
package de.prinonor.powerfolder.util;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers for files and directories.
 */
public final class PathUtils {

    /** Characters not allowed in a file name on any of the supported systems. */
    private static final String INVALID_CHARS = "/\\:*?\"<>|";

    private PathUtils() {
    }

    // Names ******************************************************************

    /**
     * @return true if the name holds a character that is not allowed in a file name
     *         ({@code / \ : * ? " < > |} or a control character)
     */
    public static boolean containsInvalidChar(String name) {
        // Null counts as free of invalid characters, as does the empty name.
        if (name == null) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            if (isInvalidChar(name.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the name without the characters not allowed in a file name; null for null.
     *         Example: "a/b:c" becomes "abc".
     */
    public static String removeInvalidFilenameChars(String name) {
        if (name == null) {
            return null;
        }
        // The input length suffices as capacity since characters are only dropped, never added.
        StringBuilder b = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!isInvalidChar(c)) {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Strips the characters not allowed in a file name from each element of the path; the root
     * (e.g. "/" or "C:\") stays as it is.
     */
    public static Path removeInvalidFilenameChars(Path path) {
        if (path == null) {
            return null;
        }
        // The result starts at the root, or null for a relative path; iterating a Path yields only
        // name elements, never the root, so the root is kept once and unchanged.
        Path result = path.getRoot();
        for (Path element : path) {
            String name = removeInvalidFilenameChars(element.toString());
            if (name.isEmpty()) {
                continue;
            }
            // The first kept element of a relative path starts a new path on the input's own file
            // system, so the result stays with that provider.
            result = result == null ? path.getFileSystem().getPath(name) : result.resolve(name);
        }
        // A relative path whose elements were all removed yields the empty path rather than null.
        return result == null ? path.getFileSystem().getPath("") : result;
    }

    private static boolean isInvalidChar(char c) {
        // Codes below 32 are the control characters and 127 is DEL; the rest are the characters
        // listed in INVALID_CHARS.
        return c < 32 || c == 127 || INVALID_CHARS.indexOf(c) >= 0;
    }

    /**
     * Tells whether two names are the same name apart from a trailing " (...)" suffix, ignoring
     * case. Example: "Docs" and "docs (2)" are the same name.
     */
    public static boolean isSameName(String name1, String name2) {
        if (name1 == null || name2 == null) {
            // Two nulls count as the same name; a null and a non-null never do.
            return name1 == name2;
        }
        // Both names lose their suffix before the comparison, so "docs (2)" and "Docs (3)" match
        // as well.
        return stripBracketSuffix(name1).equalsIgnoreCase(stripBracketSuffix(name2));
    }

    private static String stripBracketSuffix(String name) {
        String n = name.trim();
        // Only a name ending in ")" loses anything, and the cut is at the last "(", so "a (b) (2)"
        // becomes "a (b)".
        if (n.endsWith(")")) {
            int open = n.lastIndexOf('(');
            // Requiring open > 0 keeps a name that starts with "(" whole, so "(2)" stays "(2)" and
            // is not reduced to "".
            if (open > 0) {
                n = n.substring(0, open).trim();
            }
        }
        return n;
    }

    /**
     * @return true if the file is a Windows folder settings file "desktop.ini"
     */
    public static boolean isDesktopIni(Path file) {
        // A root path has no file name and yields false rather than throwing.
        return file != null && file.getFileName() != null
            && "desktop.ini".equalsIgnoreCase(file.getFileName().toString());
    }

    /**
     * Resolves "." and ".." in a relative path with '/' (or '\') separators.
     *
     * @return the normalized relative path without leading or trailing slash ("" for the base
     *         itself), or null if the path leaves its base. Example: "a/./b/../c" gives "a/c",
     *         "a/../../x" gives null.
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        Deque<String> parts = new ArrayDeque<>();
        // Both separators are accepted; empty parts from leading, trailing or doubled slashes are
        // dropped along with "." parts, so "/a//b/" gives "a/b".
        for (String part : path.split("[/\\\\]")) {
            if (part.isEmpty() || ".".equals(part)) {
                continue;
            }
            if ("..".equals(part)) {
                // A ".." with nothing left to remove would climb above the base, which is reported
                // as null rather than clamped.
                if (parts.isEmpty()) {
                    return null;
                }
                parts.removeLast();
            } else {
                parts.addLast(part);
            }
        }
        // An input of only separators and dots gives "", meaning the base itself.
        return String.join("/", parts);
    }

    // Directories ************************************************************

    /**
     * @return true if the path is a directory without any entry
     */
    public static boolean isEmptyDir(Path dir) {
        if (dir == null || !Files.isDirectory(dir)) {
            return false;
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            // Only the first entry is fetched, so a large directory is not listed in full.
            return !stream.iterator().hasNext();
        } catch (IOException e) {
            // An unreadable directory counts as not empty, so createEmptyDirectory then uses a new
            // sibling instead.
            return false;
        }
    }

    /**
     * Returns an empty directory at the path: the path itself if it is an empty directory or
     * does not exist yet (then it is created), else a new sibling "name-2", "name-3", ...
     *
     * @return the empty directory
     */
    public static Path createEmptyDirectory(Path dir) {
        // A missing path also fails this check and is then created by the two-argument method on
        // its first try.
        if (isEmptyDir(dir)) {
            return dir;
        }
        // Going through the absolute path gives a parent even for a single relative name such as
        // "out".
        Path parent = dir.toAbsolutePath().getParent();
        return createEmptyDirectory(parent, dir.getFileName().toString());
    }

    /**
     * Creates a new directory below the parent named {@code name}, or "name-2", "name-3", ...
     * if that already exists.
     *
     * @return the created directory
     */
    public static Path createEmptyDirectory(Path parent, String name) {
        Reject.ifNull(parent, "Parent is null");
        Reject.ifBlank(name, "Name is blank");
        try {
            Files.createDirectories(parent);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to create directory " + parent + ". " + e, e);
        }
        // The first try uses the plain name and later tries use "name-2", "name-3" and so on.
        // createDirectory fails when the entry exists, so concurrent callers never get the same
        // directory, and a file of that name also moves on to the next index.
        for (int i = 1;; i++) {
            Path candidate = parent.resolve(i == 1 ? name : name + "-" + i);
            try {
                return Files.createDirectory(candidate);
            } catch (FileAlreadyExistsException e) {
                // Next index.
            } catch (IOException e) {
                // Any other I/O failure, such as missing permission, ends the loop with an
                // unchecked exception instead of trying further names.
                throw new IllegalStateException("Unable to create directory " + candidate + ". "
                    + e, e);
            }
        }
    }

    /**
     * @return the path itself if nothing exists there, else the first "name-2", "name-3", ...
     *         beside it that does not exist
     */
    public static Path findNonExistingPath(Path path) {
        // With NOFOLLOW_LINKS a dangling symbolic link counts as taken, and so does a path whose
        // existence cannot be determined.
        if (Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
            return path;
        }
        String name = path.getFileName().toString();
        for (int i = 2;; i++) {
            // The suffix goes after the whole name, extension included: "report.txt" becomes
            // "report.txt-2", then "report.txt-3".
            Path candidate = path.resolveSibling(name + "-" + i);
            if (Files.notExists(candidate, LinkOption.NOFOLLOW_LINKS)) {
                return candidate;
            }
        }
    }

    /**
     * Deletes the file or the directory with everything in it. A missing path is no error.
     */
    public static void recursiveDelete(Path path) throws IOException {
        // NOFOLLOW_LINKS lets a dangling link at the path still be deleted.
        if (path == null || Files.notExists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // The walk does not follow symbolic links, so a link is deleted as an entry and its target
        // is left alone; a single file is handled by visitFile alone.
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException
            {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                throws IOException
            {
                if (exc != null) {
                    // An error while listing the directory is rethrown and ends the walk, leaving
                    // deleted what was already deleted.
                    throw exc;
                }
                // Directories are deleted only here, after their contents, when they are already
                // empty.
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Copies the file or directory tree to the target, keeping the modification dates.
     * Existing files in the target are replaced.
     */
    public static void recursiveCopy(Path source, Path target) throws IOException {
        if (!Files.isDirectory(source)) {
            // A target without a parent, a bare relative name, needs no directory creation.
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
            return;
        }
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                throws IOException
            {
                // Resolving the relativized entry as a string keeps it valid when source and
                // target use different file system providers; the source root relativizes to ""
                // and so maps to the target itself.
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException
            {
                // Existing files are overwritten; COPY_ATTRIBUTES carries over the modification
                // time among other attributes.
                Files.copy(file, target.resolve(source.relativize(file).toString()),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                throws IOException
            {
                if (exc != null) {
                    throw exc;
                }
                // Directory times are set only after their contents are copied, since creating
                // entries inside a directory changes its modification time.
                Files.setLastModifiedTime(target.resolve(source.relativize(dir).toString()),
                    Files.getLastModifiedTime(dir));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Moves the file or directory tree to the target entry by entry (for moves across file
     * systems where an atomic move fails). Directories are created at the target, files moved
     * and the emptied source directories deleted.
     */
    public static void recursiveMoveVisitor(Path source, Path target) throws IOException {
        if (!Files.isDirectory(source)) {
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            // For a single file one move replaces any existing target; no atomic move is
            // requested.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        Files.walkFileTree(source, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                throws IOException
            {
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException
            {
                // Files move one at a time, so a failure midway leaves the tree split between
                // source and target.
                Files.move(file, target.resolve(source.relativize(file).toString()),
                    StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc)
                throws IOException
            {
                if (exc != null) {
                    throw exc;
                }
                // The source directory's time is read before it is deleted and applied to its
                // target once all its children have arrived.
                Files.setLastModifiedTime(target.resolve(source.relativize(dir).toString()),
                    Files.getLastModifiedTime(dir));
                // The directory is empty here: its files were moved, and its subdirectories were
                // deleted in their own postVisitDirectory.
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    // Files ******************************************************************

    /**
     * Writes the stream to the file, replacing it, and closes the stream. Missing parent
     * directories are created.
     */
    public static void copyFromStreamToFile(InputStream in, Path file) throws IOException {
        // Binding the stream to the try block closes it even when directory creation or the copy
        // fails.
        try (InputStream src = in) {
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.copy(src, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Writes the file or directory tree into a new zip file. Entry names are relative to the
     * source's parent, so the zip holds the source's own name as its top entry.
     */
    public static void zipFile(Path source, Path zipFile) throws IOException {
        // Entries are named relative to this parent, which is null only for a root path; each
        // entry then uses just its file name.
        Path base = source.toAbsolutePath().getParent();
        // newOutputStream creates or truncates the zip file; the resources close in reverse order,
        // so the ZipOutputStream finishes the archive before the file stream closes.
        try (OutputStream out = Files.newOutputStream(zipFile);
            ZipOutputStream zip = new ZipOutputStream(out))
        {
            Files.walkFileTree(source, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                    throws IOException
                {
                    // Only files are visited, so empty directories produce no entry.
                    Path rel = base == null ? file.getFileName()
                        : base.relativize(file.toAbsolutePath());
                    // Zip entry names use '/', so Windows separators are converted.
                    zip.putNextEntry(new ZipEntry(rel.toString().replace('\\', '/')));
                    Files.copy(file, zip);
                    zip.closeEntry();
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Opens the file with the program the desktop associates with it (executables are run).
     *
     * @return true if it was handed to the desktop
     */
    public static boolean openFile(Path file) {
        // Nothing is launched for a null path or one that does not exist.
        if (file == null || !Files.exists(file)) {
            return false;
        }
        try {
            if (Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
            {
                Desktop.getDesktop().open(file.toFile());
                return true;
            }
            // Without desktop support the file itself is started as a program, which works for
            // executables.
            new ProcessBuilder(file.toAbsolutePath().toString()).start();
            return true;
        } catch (IOException | RuntimeException e) {
            java.util.logging.Logger.getLogger(PathUtils.class.getName())
                .warning("Unable to open " + file + ". " + e);
            return false;
        }
    }
}
