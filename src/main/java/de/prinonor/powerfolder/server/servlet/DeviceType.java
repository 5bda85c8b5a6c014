/*
 * Classifies a login's device as mobile, tablet or desktop by case-insensitive substring tests on
 * the User-Agent header; a null or unmatched agent counts as desktop.
 */
package de.prinonor.powerfolder.server.servlet;

import java.util.Locale;

/**
 * The kind of device of a login, as recorded in the login history.
 */
public enum DeviceType {

    MOBILE,

    TABLET,

    DESKTOP;

    /**
     * Tells the device type from a browser's User-Agent header.
     *
     * @param userAgent
     *            the User-Agent header, may be null
     * @return TABLET for iPads and Android devices without "Mobile", MOBILE for phones,
     *         DESKTOP otherwise.
     */
    public static DeviceType parse(String userAgent) {
        if (userAgent == null) {
            return DESKTOP;
        }
        // Lower-casing with Locale.ROOT keeps the tests independent of the server's default
        // locale, so "iPhone" and "IPHONE" both match "iphone".
        String ua = userAgent.toLowerCase(Locale.ROOT);
        // The tablet test runs first, so an agent containing both "ipad" and "mobile" still yields
        // TABLET; an Android agent without "mobile" is a tablet, while one with it falls through
        // to the next test and becomes MOBILE.
        if (ua.contains("ipad") || ua.contains("tablet")
            || (ua.contains("android") && !ua.contains("mobile")))
        {
            return TABLET;
        }
        if (ua.contains("mobi") || ua.contains("iphone") || ua.contains("ipod")
            || ua.contains("android") || ua.contains("windows phone"))
        {
            return MOBILE;
        }
        return DESKTOP;
    }
}
