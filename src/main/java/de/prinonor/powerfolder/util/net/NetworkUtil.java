/*
 * Splits "host:port" text into host and port and recognises loopback addresses without resolving
 * names. isLoopbackAddress goes through hostOf and then parseLiteral, which passes only text
 * shaped like a literal to InetAddress.getByName. AddressRange uses parseLiteral as its parser for
 * range bounds.
 */
package de.prinonor.powerfolder.util.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * Helpers for network addresses given as text. No name is looked up in DNS.
 */
public final class NetworkUtil {

    /**
     * Checks only the dotted shape of four groups of one to three digits; whether each number is
     * in range is left to getByName.
     */
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private NetworkUtil() {
    }

    /**
     * @param address
     *            an IP address or "localhost", optionally with port ("127.0.0.1:8080",
     *            "[::1]:8080")
     * @return true if it is a loopback address (127.0.0.0/8, ::1, "localhost"); false for
     *         anything else, including other host names
     */
    public static boolean isLoopbackAddress(String address) {
        String host = hostOf(address);
        if (host == null) {
            return false;
        }
        // localhost is the only host name accepted, in any case, so "LOCALHOST:8080" gives true.
        if ("localhost".equalsIgnoreCase(host)) {
            return true;
        }
        InetAddress ip = parseLiteral(host);
        return ip != null && ip.isLoopbackAddress();
    }

    /**
     * @param address
     *            "host:port", "[ipv6]:port", or an address without port
     * @return the port, or -1 if the text has none (a bare IPv6 address has none)
     */
    public static int portOf(String address) {
        if (address == null) {
            return -1;
        }
        String a = address.trim();
        String port = null;
        if (a.startsWith("[")) {
            // Example: "[::1]:8080" finds "]:" at index 4 and takes "8080". "[::1]" on its own has
            // no port.
            int close = a.indexOf("]:");
            if (close > 0) {
                port = a.substring(close + 2);
            }
        } else if (a.indexOf(':') > 0 && a.indexOf(':') == a.lastIndexOf(':')) {
            port = a.substring(a.indexOf(':') + 1);
        }
        if (port == null) {
            return -1;
        }
        try {
            int p = Integer.parseInt(port.trim());
            // An empty or non-numeric port, or one above 65535 such as 70000, gives -1.
            return p >= 0 && p <= 65535 ? p : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * @return the address without port and brackets, trimmed; null for blank
     */
    private static String hostOf(String address) {
        if (address == null || address.isBlank()) {
            return null;
        }
        String a = address.trim();
        if (a.startsWith("[")) {
            int close = a.indexOf(']');
            // An unclosed bracket yields everything after it.
            return close > 0 ? a.substring(1, close) : a.substring(1);
        }
        int colon = a.indexOf(':');
        if (colon > 0 && colon == a.lastIndexOf(':')) {
            return a.substring(0, colon);
        }
        return a;
    }

    /**
     * @return the address of an IPv4 or IPv6 literal; null for anything else (no DNS look-up)
     */
    static InetAddress parseLiteral(String host) {
        // Text with no colon that is not dotted IPv4 is treated as a host name and returns null
        // here, so it never reaches getByName.
        if (!IPV4.matcher(host).matches() && host.indexOf(':') < 0) {
            return null;
        }
        if (host.indexOf(':') >= 0 && !host.matches("[0-9a-fA-F:.%\\w]+")) {
            return null;
        }
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException | SecurityException e) {
            return null;
        }
    }
}
