/*
 * Static wrappers over InputStream.transferTo and Files.copy for reading a stream completely or
 * copying it to an output; only readIntoByteArray closes what it is given.
 */
package de.prinonor.powerfolder.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Helpers for streams.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Reads the stream to its end and closes it.
     *
     * @return all bytes read
     */
    public static byte[] readIntoByteArray(InputStream in) throws IOException {
        // try-with-resources closes the caller's stream even when reading fails.
        try (InputStream src = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            src.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * Copies the stream to the output stream. Neither stream is closed.
     *
     * @return the number of bytes copied
     */
    public static long copyToStream(InputStream in, OutputStream out) throws IOException {
        // Reads until the end of the input; the count returned is the one transferTo reports.
        return in.transferTo(out);
    }

    /**
     * Copies the file's content to the output stream, which is not closed.
     *
     * @return the number of bytes copied
     */
    public static long copyToStream(Path file, OutputStream out) throws IOException {
        return Files.copy(file, out);
    }
}
