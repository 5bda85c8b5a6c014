/*
 * Holds the shared UTF-8 Charset constant; the class cannot be instantiated.
 */
package de.prinonor.powerfolder.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Conversion constants.
 */
public final class Convert {

    /** The UTF-8 charset; {@code UTF8.toString()} is "UTF-8". */
    public static final Charset UTF8 = StandardCharsets.UTF_8;

    private Convert() {
    }
}
