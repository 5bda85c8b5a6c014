/*
 * Extracts an operating system version string for the login history. A client hint that is a bare
 * version number wins; otherwise the User-Agent is searched with a fixed list of platform
 * patterns. The class is stateless apart from its two static pattern fields, and resolve is its
 * only entry point.
 */
package de.prinonor.powerfolder.server.servlet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells the version of the operating system from a browser's client hint or User-Agent header
 * (used by {@link ParameterParser} for the login history).
 */
public final class FolderPaths {

    /**
     * Matches a whole trimmed hint made only of dot-separated digits, optionally in double quotes:
     * "\"15.0.0\"" gives 15.0.0, while a hint such as "Windows" fails and the User-Agent is used.
     */
    private static final Pattern HINT_VERSION = Pattern.compile("^\"?(\\d+(?:\\.\\d+)*)\"?$");

    /**
     * Version patterns of the User-Agent, in the order they are tried. iOS and Android come
     * before macOS and Linux, whose names their agents also contain.
     */
    private static final Pattern[] UA_VERSIONS = {
        Pattern.compile("(?:iPhone|CPU) OS (\\d+(?:_\\d+)*)"),
        Pattern.compile("Android (\\d+(?:\\.\\d+)*)"),
        Pattern.compile("Windows NT (\\d+(?:\\.\\d+)*)"),
        Pattern.compile("Mac OS X (\\d+(?:[_.]\\d+)*)"),
        Pattern.compile("CrOS \\S+ (\\d+(?:\\.\\d+)*)")};

    private FolderPaths() {
    }

    /**
     * @param clientHint
     *            a client hint header; used if it holds a plain version number (as
     *            Sec-CH-UA-Platform-Version does), may be null
     * @param userAgent
     *            the User-Agent header, may be null
     * @return the version, e.g. "10.0", "17.1", "10.15.7", or null if unknown.
     */
    public static String resolve(String clientHint, String userAgent) {
        if (clientHint != null) {
            Matcher m = HINT_VERSION.matcher(clientHint.trim());
            if (m.matches()) {
                return m.group(1);
            }
        }
        if (userAgent == null) {
            return null;
        }
        // The first pattern that finds a match wins, so a later pattern never overrides an earlier
        // one even if it would also match.
        for (Pattern p : UA_VERSIONS) {
            Matcher m = p.matcher(userAgent);
            if (m.find()) {
                // iOS and macOS agents write versions with underscores, so "CPU OS 17_1" becomes
                // "17.1"; dotted versions pass through unchanged.
                return m.group(1).replace('_', '.');
            }
        }
        // Also reached when the agent names none of the listed platforms, e.g. a Linux desktop
        // agent, which no pattern covers.
        return null;
    }
}
