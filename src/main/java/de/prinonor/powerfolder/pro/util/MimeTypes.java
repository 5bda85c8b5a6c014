/*
 * Maps file extensions to MIME types through a static table that is filled once when the class
 * loads. getMimeType strips any query or fragment, then any directory part, and looks up the
 * lower-cased text after the last dot. The request and template variants reduce their input to a
 * name and then delegate to it. An unknown or missing extension gives null.
 */
package de.prinonor.powerfolder.pro.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The MIME types of files, by file extension.
 */
public final class MimeTypes {

    /**
     * Keys are lower-case extensions without the dot. Only the static initializer writes this map;
     * after class initialization it is only read.
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        // Web
        put("text/html", "html", "htm");
        put("text/css", "css");
        put("text/javascript", "js", "mjs");
        put("application/json", "json", "map");
        put("application/xml", "xml");
        put("application/wasm", "wasm");
        // Text
        put("text/plain", "txt", "log", "properties", "conf", "ini");
        put("text/csv", "csv");
        put("text/markdown", "md");
        put("text/calendar", "ics");
        put("text/vcard", "vcf");
        // Images
        put("image/png", "png");
        put("image/jpeg", "jpg", "jpeg", "jpe");
        put("image/gif", "gif");
        put("image/bmp", "bmp");
        put("image/webp", "webp");
        put("image/svg+xml", "svg");
        put("image/x-icon", "ico");
        put("image/tiff", "tif", "tiff");
        // Fonts
        put("font/woff", "woff");
        put("font/woff2", "woff2");
        put("font/ttf", "ttf");
        put("font/otf", "otf");
        put("application/vnd.ms-fontobject", "eot");
        // Audio and video
        put("audio/mpeg", "mp3");
        put("audio/ogg", "ogg", "oga");
        put("audio/wav", "wav");
        put("audio/mp4", "m4a");
        put("audio/aac", "aac");
        put("audio/flac", "flac");
        put("video/mp4", "mp4", "m4v");
        put("video/webm", "webm");
        put("video/ogg", "ogv");
        put("video/quicktime", "mov");
        put("video/x-msvideo", "avi");
        // Documents
        put("application/pdf", "pdf");
        put("application/rtf", "rtf");
        put("application/msword", "doc");
        put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        put("application/vnd.ms-excel", "xls");
        put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        put("application/vnd.ms-powerpoint", "ppt");
        put("application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "pptx");
        put("application/vnd.oasis.opendocument.text", "odt");
        put("application/vnd.oasis.opendocument.spreadsheet", "ods");
        put("application/vnd.oasis.opendocument.presentation", "odp");
        // Archives and binaries
        put("application/zip", "zip");
        put("application/gzip", "gz", "tgz");
        put("application/x-tar", "tar");
        put("application/x-7z-compressed", "7z");
        put("application/java-archive", "jar");
        put("application/octet-stream", "bin", "exe", "msi", "dmg");
        put("application/vnd.android.package-archive", "apk");
        put("message/rfc822", "eml");
    }

    private MimeTypes() {
    }

    /**
     * A later call overwrites an earlier one for the same extension, so an extension listed twice
     * ends up with the last type.
     */
    private static void put(String type, String... extensions) {
        for (String ext : extensions) {
            TYPES.put(ext, type);
        }
    }

    /**
     * @param name
     *            a file name, path, URI or bare extension (".zip")
     * @return the MIME type of its extension, or null if unknown
     */
    public static String getMimeType(String name) {
        if (name == null) {
            return null;
        }
        String n = name;
        // Cutting at the first '?' or '#' keeps a dot in a query from being taken as the
        // extension: "/a/report.pdf?v=1.2" becomes "/a/report.pdf".
        int cut = indexOfAny(n, '?', '#');
        if (cut >= 0) {
            n = n.substring(0, cut);
        }
        // Both separators are handled so Windows paths work too: "C:\docs\notes.txt" becomes
        // "notes.txt".
        int slash = Math.max(n.lastIndexOf('/'), n.lastIndexOf('\\'));
        if (slash >= 0) {
            n = n.substring(slash + 1);
        }
        int dot = n.lastIndexOf('.');
        // A name without a dot, or one ending in a dot such as "file.", has no extension. A bare
        // ".zip" has its dot at index 0 and still yields "zip".
        if (dot < 0 || dot == n.length() - 1) {
            return null;
        }
        // The root locale keeps lower-casing independent of the default locale, so "PNG" becomes
        // "png".
        return TYPES.get(n.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * @return the MIME type of the file the request URI names, or null if unknown
     */
    public static String getMimeType(HttpServletRequest request) {
        return request == null ? null : getMimeType(request.getRequestURI());
    }

    /**
     * @param templateFilename
     *            the file name of a template, e.g. "feed.xml.vm"
     * @return the MIME type of what the template renders (by the extension before ".vm"), or
     *         null if unknown
     */
    public static String getContentType(String templateFilename) {
        if (templateFilename == null) {
            return null;
        }
        String name = templateFilename;
        // The ".vm" suffix is removed without regard to case: "feed.xml.vm" becomes "feed.xml",
        // which maps to application/xml. A name without the suffix is looked up unchanged.
        if (name.toLowerCase(Locale.ROOT).endsWith(".vm")) {
            name = name.substring(0, name.length() - 3);
        }
        return getMimeType(name);
    }

    /**
     * Gives the earlier of the two positions, or -1 when neither character occurs. For example,
     * "a#b?c" gives 1.
     */
    private static int indexOfAny(String s, char a, char b) {
        int i = s.indexOf(a);
        int j = s.indexOf(b);
        if (i < 0) {
            return j;
        }
        return j < 0 ? i : Math.min(i, j);
    }
}
