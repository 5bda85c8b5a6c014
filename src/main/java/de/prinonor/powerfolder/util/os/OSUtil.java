/*
 * Reads the OS name and architecture from system properties and, on Windows, from process
 * environment variables. Nothing is cached, so every call reads them again.
 */
package de.prinonor.powerfolder.util.os;

import java.util.Locale;

/**
 * Facts about the operating system the program runs on.
 */
public final class OSUtil {

    private OSUtil() {
    }

    /**
     * @return true on Windows
     */
    public static boolean isWindowsSystem() {
        // Locale.ROOT keeps the lowercasing independent of the default locale, whose rules could
        // change the letter i.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /**
     * @return true if the operating system is 64 bit (also when this JVM is a 32 bit one on a
     *         64 bit Windows)
     */
    public static boolean is64BitPlatform() {
        if (isWindowsSystem()) {
            String arch = System.getenv("PROCESSOR_ARCHITECTURE");
            String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
            // A 32-bit process under WOW64 sees x86 in the first variable and the real 64-bit
            // architecture in the second, so either one ending in 64 counts.
            return (arch != null && arch.endsWith("64"))
                || (wow64Arch != null && wow64Arch.endsWith("64"));
        }
        // os.arch describes the JVM, so outside Windows a 32-bit JVM on a 64-bit system gives
        // false.
        return System.getProperty("os.arch", "").contains("64");
    }
}
