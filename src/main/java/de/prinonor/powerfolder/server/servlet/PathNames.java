/*
 * Maps a User-Agent to an operating system name by lower-casing it and testing substrings in a
 * fixed order. The first match wins, so the order of the checks decides agents that name several
 * systems.
 */
package de.prinonor.powerfolder.server.servlet;

import java.util.Locale;

/**
 * Tells the operating system from a browser's User-Agent header (used by
 * {@link ParameterParser} for the login history).
 */
public final class PathNames {

    private PathNames() {
    }

    /**
     * @param userAgent
     *            the User-Agent header
     * @return the name of the operating system ("Windows", "macOS", "iOS", "Android",
     *         "Chrome OS", "Linux") or null if unknown.
     */
    public static String extract(String userAgent) {
        if (userAgent == null) {
            return null;
        }
        // Locale.ROOT keeps the lower-casing independent of the server's default locale.
        String ua = userAgent.toLowerCase(Locale.ROOT);
        // iOS and Android before macOS and Linux: their agents also name those.
        if (ua.contains("iphone") || ua.contains("ipad") || ua.contains("ipod")) {
            return "iOS";
        }
        if (ua.contains("android")) {
            return "Android";
        }
        if (ua.contains("windows")) {
            return "Windows";
        }
        // Must stay ahead of the Linux test: an agent naming both CrOS and X11 would otherwise be
        // reported as Linux.
        if (ua.contains("cros")) {
            return "Chrome OS";
        }
        if (ua.contains("mac os x") || ua.contains("macintosh")) {
            return "macOS";
        }
        if (ua.contains("linux") || ua.contains("x11")) {
            return "Linux";
        }
        // Null when no pattern matches, for example an empty agent string.
        return null;
    }
}
