/*
 * Static helpers that escape text for HTML pages and mails, percent-encode and decode URL parts,
 * and wrap Base64 for URL segments. The single stateless instance exists only so that templates
 * can reach the static methods through a context entry. The escaping methods return NullableText
 * so that the escaped text is not escaped a second time when it is inserted, and emailComment
 * builds on escapeXSite. For null input the encoders give "" and the decoders give null.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.server.web.security.NullableText;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.owasp.encoder.Encode;

/**
 * Helpers for Velocity templates, put into contexts as "vt" ({@link #getInstance()}), and for
 * building URLs and mail texts in code.
 */
public final class VelocityTools {

    /**
     * Holds no state, so one shared instance serves every template context.
     */
    private static final VelocityTools INSTANCE = new VelocityTools();

    private VelocityTools() {
    }

    /**
     * @return the instance for Velocity contexts
     */
    public static VelocityTools getInstance() {
        return INSTANCE;
    }

    /**
     * @return the text escaped for HTML (element content and quoted attribute values); "" for
     *         null. Example: {@code <b>} becomes {@code &lt;b&gt;}. Wrapped as
     *         {@link NullableText}, so that a page's HtmlEscapeHandler inserts it as it is
     *         (escaped once, here); its toString() is the escaped text.
     */
    public static NullableText escapeXSite(String text) {
        return NullableText.of(text == null ? "" : Encode.forHtml(text));
    }

    /**
     * @return a user's comment for an HTML mail: escaped, line breaks as {@code <br/>}; "" for
     *         null. Wrapped as {@link NullableText}, so that the mail's HtmlEscapeHandler inserts
     *         it as it is (it is escaped once, here).
     */
    public static NullableText emailComment(String comment) {
        if (comment == null) {
            return NullableText.of("");
        }
        // CRLF and lone CR both become LF first. The text is then escaped, and only after that is
        // each LF turned into a break tag, so the inserted tags are not escaped themselves.
        // Example: "x<y\r\nz" gives "x&lt;y<br/>\nz".
        return NullableText.of(escapeXSite(comment.replace("\r\n", "\n").replace('\r', '\n'))
            .toString().replace("\n", "<br/>\n"));
    }

    /**
     * Percent-encodes the text (UTF-8) for an URL path or query value. Slashes stay as they are
     * and a space becomes %20. Example: "a b/c&d" becomes "a%20b/c%26d". "" for null.
     */
    public static String URLEncode(String text) {
        if (text == null) {
            return "";
        }
        // URLEncoder does form encoding: it writes a space as '+' and a literal '+' as %2B, so
        // every '+' in its output stands for a space and can be swapped for %20. Trace for "a
        // b/c&d": first "a+b%2Fc%26d", then "a%20b%2Fc%26d", then "a%20b/c%26d".
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20")
            .replace("%2F", "/");
    }

    /**
     * @return the decoded text (UTF-8; a '+' becomes a space); null for null
     */
    public static String URLDecode(String text) {
        if (text == null) {
            return null;
        }
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /**
     * @return the text Base64 encoded for use in an URL path (URL-safe alphabet, no padding);
     *         "" for null
     */
    public static String base64Encode(String text) {
        return text == null ? "" : Base64.encodeString(text);
    }

    /**
     * @return the decoded text, or null if it is null or not Base64
     */
    public static String base64Decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            return Base64.decodeString(encoded);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * @return the folder id of an URL segment made by {@link #base64Encode(String)}, or null if
     *         the segment is not Base64 or gives a blank id
     */
    public static String base64DecodeFolderId(String encoded) {
        String id = base64Decode(encoded);
        // A decoded id that StringUtils.isBlank judges blank becomes null, so callers need only
        // one check for a missing folder.
        return StringUtils.isBlank(id) ? null : id;
    }
}
