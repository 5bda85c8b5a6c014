/*
 * Cleans HTML with jsoup's basic-with-images safelist, keeping only listed tags and attributes.
 */
package de.prinonor.powerfolder.server.web.security;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Allowlist-based HTML sanitizer; drops script/style/event-handlers/javascript: URIs.
 */
public final class HtmlSanitizer {
    private HtmlSanitizer() {
    }

    public static String sanitize(String html) {
        // Null passes through as null, not as an empty string.
        if (html == null) {
            return null;
        }
        return Jsoup.clean(html, Safelist.basicWithImages());
    }
}
