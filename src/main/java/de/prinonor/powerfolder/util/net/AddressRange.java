/*
 * Holds a range as two unsigned BigInteger bounds plus the byte length of its addresses, 4 for
 * IPv4 and 16 for IPv6. parseRange turns each text form into these bounds with the package's
 * literal parser. contains converts the tested address in the same way and checks it against both
 * bounds, inclusively.
 */
package de.prinonor.powerfolder.util.net;

import java.math.BigInteger;
import java.net.InetAddress;
import java.text.ParseException;

/**
 * A range of IP addresses (IPv4 or IPv6).
 */
public final class AddressRange {

    private final BigInteger start;
    private final BigInteger end;
    private final int addressLength;

    private AddressRange(BigInteger start, BigInteger end, int addressLength) {
        this.start = start;
        this.end = end;
        this.addressLength = addressLength;
    }

    /**
     * Reads a range in one of the forms "10.0.0.0/8" (CIDR), "10.0.0.1-10.0.0.99" (first and
     * last address) or "10.0.0.1" (one address). IPv6 addresses work the same way.
     *
     * @throws ParseException
     *             if the text is none of these
     */
    public static AddressRange parseRange(String text) throws ParseException {
        // Null, empty and whitespace-only text are rejected before any parsing.
        if (text == null || text.isBlank()) {
            throw new ParseException("Empty address range", 0);
        }
        String s = text.trim();
        int slash = s.indexOf('/');
        if (slash >= 0) {
            // The slash is checked before the dash, so a prefix form is never read as a dash
            // range.
            byte[] base = parse(s.substring(0, slash), text);
            int bits;
            try {
                bits = Integer.parseInt(s.substring(slash + 1).trim());
            } catch (NumberFormatException e) {
                throw new ParseException("Invalid prefix length: " + text, slash + 1);
            }
            int total = base.length * 8;
            if (bits < 0 || bits > total) {
                throw new ParseException("Invalid prefix length: " + text, slash + 1);
            }
            BigInteger hostMask = BigInteger.ONE.shiftLeft(total - bits).subtract(BigInteger.ONE);
            BigInteger first = new BigInteger(1, base).andNot(hostMask);
            return new AddressRange(first, first.or(hostMask), base.length);
        }
        int dash = s.indexOf('-');
        if (dash >= 0) {
            byte[] from = parse(s.substring(0, dash), text);
            byte[] to = parse(s.substring(dash + 1), text);
            if (from.length != to.length) {
                throw new ParseException("Mixed IPv4 and IPv6: " + text, dash);
            }
            BigInteger a = new BigInteger(1, from);
            BigInteger b = new BigInteger(1, to);
            return new AddressRange(a.min(b), a.max(b), from.length);
        }
        byte[] single = parse(s, text);
        BigInteger v = new BigInteger(1, single);
        return new AddressRange(v, v, single.length);
    }

    private static byte[] parse(String address, String text) throws ParseException {
        InetAddress ip = NetworkUtil.parseLiteral(address.trim());
        if (ip == null) {
            throw new ParseException("Not an IP address: " + address + " in " + text, 0);
        }
        return ip.getAddress();
    }

    /**
     * @return true if the address lies in the range (an IPv6 address never lies in an IPv4
     *         range and vice versa)
     */
    public boolean contains(InetAddress address) {
        if (address == null) {
            return false;
        }
        byte[] bytes = address.getAddress();
        // Comparing byte lengths first stops a 4-byte value and a 16-byte value from being
        // compared as plain numbers, where small IPv6 values would fall inside IPv4 ranges.
        if (bytes.length != addressLength) {
            return false;
        }
        BigInteger v = new BigInteger(1, bytes);
        return v.compareTo(start) >= 0 && v.compareTo(end) <= 0;
    }

    @Override
    public String toString() {
        return "AddressRange[" + start + "-" + end + "]";
    }
}
