package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.security.TooManyRequestException;
import de.prinonor.powerfolder.server.web.core.WebUrls;
import de.prinonor.powerfolder.server.web.security.ControllerLocator;
import de.prinonor.powerfolder.util.Base64;
import de.prinonor.powerfolder.util.Convert;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;
import de.prinonor.powerfolder.util.compare.FileInfoComparator;
import de.prinonor.powerfolder.util.compare.ReverseComparator;
import de.prinonor.powerfolder.util.net.AddressRange;
import de.prinonor.powerfolder.util.net.NetworkUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servlet utils.
 *
 */
public class RequestUtil {

    private static final Logger LOG = Logger.getLogger(RequestUtil.class.getName());

    private static final String JSON_CONTENT_TYPE = "application/json";
    public static final String JSON_FORMAT = "json";

    public static final String HOST_HEADER = "Host";
    public static final String FORWARDED_HOST_HEADER = "X-Forwarded-Host";
    public static final String ALLOW_HEADERS_HEADER = "Access-Control-Allow-Headers";

    public static final long MILLIS_PER_SECOND = 1000L;

    /**
     * These are keyed by the direct peer address and used only by throttleRequest. Entries are
     * removed after a 30 s gap from one address or after 60 s of inactivity.
     */
    private static final Map<String, Date> LAST_REQUEST_TIMES = new ConcurrentHashMap<>();
    private static final Map<String, Integer> FAILED_ATTEMPTS = new ConcurrentHashMap<>();
    // Per-window request counters used by checkRateLimit(). Keyed by
    // "bucket|ip" so a per-route bucket name lets call sites choose their own
    // thresholds and time windows. Values are a small two-element long array
    // {windowStart, count} updated via ConcurrentHashMap.compute.
    private static final Map<String, long[]> REQUEST_WINDOWS = new ConcurrentHashMap<>();

    /**
     * Headers from proxy reveal original client address. First entry is the
     * client.
     */
    public static final String[] CLIENT_IP_HEADERS = {"X-Forwarded-For",
        "X-Originating-IP", "X-Remote-IP", "X-Remote-Addr"};

    private static final String MASK = "***";

    // Substrings (lower-case, alnum only) that mark a header or parameter as
    // sensitive. Both the header name and parameter name are normalized to
    // lower-case alnum and matched as contained substrings, so a name such as
    // "X-Auth-Token" or "loginPassword" is caught even if not listed exactly.
    private static final String[] SENSITIVE_KEYWORDS = {"password", "passwd",
        "pwd", "token", "bearer", "totp", "mfacode", "cookie", "session",
        "authorization", "credential", "secret", "signature", "apikey",
        "licensecode", "recoveryphrase", "captcha", "samlresponse"};

    private RequestUtil() {
        // No instantiation
    }

    public static String getCookieValue(HttpServletRequest request, String name)
    {
        Reject.ifBlank(name, "Cookie name");
        Cookie[] cookies = request.getCookies();
        if (cookies == null) {
            return null;
        }
        // The first cookie with this name wins if the client sends duplicates.
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(name)) {
                return cookie.getValue();
            }
        }
        return null;
    }

    public static Cookie createCookie(Controller controller, String name,
        String value)
    {
        Reject.ifNull(controller, "Controller");
        Cookie c = new Cookie(name, value);

        // Not readable from client-side script.
        c.setHttpOnly(true);

        // Secure is set only when the configured web URL starts with "https" in any case, so
        // plain-http setups still receive the cookie.
        String httpURL = WebUrls.buildUrl(controller, "");
        if (StringUtils.isNotBlank(httpURL)
            && httpURL.toLowerCase().startsWith("https"))
        {
            c.setSecure(true);
        }

        if (ConfigurationServerEntry.WEB_COOKIE_DOMAIN
            .hasNonBlankValue(controller))
        {
            String domain = ConfigurationServerEntry.WEB_COOKIE_DOMAIN
                .getValue(controller).trim();
            c.setDomain(domain);
        }

        // The root path sends the cookie with every request to this host or domain.
        c.setPath("/");

        return c;
    }

    public static boolean isLoopbackList(String addressList) {
        if (StringUtils.isBlank(addressList)) {
            return false;
        }
        String[] addresses = addressList.split(",");
        for (String address : addresses) {
            if (NetworkUtil.isLoopbackAddress(address)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFromLoopbackProxy(HttpServletRequest req) {

        // This is true if any listed entry in any of these headers is a loopback address, not just
        // the first entry.
        for (String headerName : CLIENT_IP_HEADERS) {
            String headerValue = req.getHeader(headerName);
            if (isLoopbackList(headerValue)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the client address as forwarded by a proxy (the first entry of
     * {@code X-Forwarded-For}), or {@code null} when the request was not
     * relayed by a proxy on the loopback interface, the header is absent or
     * the first entry is a loopback address.
     *
     * @param req
     *            the request
     * @return the trimmed first forwarded address, {@code null} otherwise
     */
    public static String getForwardedFor(HttpServletRequest req) {
        Reject.ifNull(req, "Request is null");
        // Only a proxy running on this host may report the client address.
        String peer = req.getRemoteAddr();
        // Forwarded headers are honoured only when the direct peer is a loopback address. Any
        // other peer gets null here, so getClientAddress falls back to getRemoteAddr().
        if (peer == null || !NetworkUtil.isLoopbackAddress(peer)) {
            return null;
        }
        String forwardedFor = req.getHeader("X-Forwarded-For");
        if (StringUtils.isBlank(forwardedFor)) {
            return null;
        }
        int comma = forwardedFor.indexOf(',');
        String firstHop = comma > 0 ? forwardedFor.substring(0, comma)
            : forwardedFor;
        firstHop = firstHop.trim();
        // A loopback hop is not a real upstream client.
        if (NetworkUtil.isLoopbackAddress(firstHop)) {
            return null;
        }
        return firstHop;
    }

    /**
     * Returns the client address: the forwarded client IP when present,
     * otherwise the direct peer address.
     *
     * @param req
     *            the request
     * @return the forwarded client IP, else {@code req.getRemoteAddr()}
     */
    public static String getClientAddress(HttpServletRequest req) {
        String forwarded = getForwardedFor(req);
        return forwarded != null ? forwarded : req.getRemoteAddr();
    }

    /**
     * @param request
     *            the request
     * @return the client browser identification (user-agent)
     */
    public static String getUserAgent(HttpServletRequest request) {
        return request.getHeader("User-Agent");
    }

    public static boolean isMobileBrowser(HttpServletRequest request) {
        String userAgent = getUserAgent(request);
        try {
            if (userAgent == null) {
                return false;
            }
            if (userAgent.contains("Android")) {
                return true;
            }
            if (userAgent.contains("iPhone")) {
                return true;
            }
            if (userAgent.contains("iPad")) {
                return true;
            }
            if (userAgent.contains("BlackBerry")) {
                return true;
            }
            if (userAgent.contains("Windows Phone")) {
                return true;
            }
            // m=1 forces the mobile view, but only when a User-Agent header is present, because a
            // null agent returns false above.
            if ("1".equals(request.getParameter("m"))) {
                return true;
            }
        } catch (Exception e) {
            LOG.warning(
                "Unknown browser agent rom " + request.getRemoteAddr()
                    + ". User-Agent: " + userAgent);
        }
        return false;
    }

    public static boolean isIosBrowser(HttpServletRequest request) {
        String userAgent = getUserAgent(request);
        try {
            if (userAgent == null) {
                return false;
            }
            if (userAgent.contains("iPhone")) {
                return true;
            }
            if (userAgent.contains("iPad")) {
                return true;
            }
        } catch (Exception e) {
            LOG.warning(
                "Unknown browser agent rom " + request.getRemoteAddr()
                    + ". User-Agent: " + userAgent);
        }
        return false;
    }

    public static boolean isAndroidBrowser(HttpServletRequest request) {
        String userAgent = getUserAgent(request);
        try {
            if (userAgent == null) {
                return false;
            }
            if (userAgent.contains("Android")) {
                return true;
            }
        } catch (Exception e) {
            LOG.warning(
                "Unknown browser agent rom " + request.getRemoteAddr()
                    + ". User-Agent: " + userAgent);
        }
        return false;
    }
    
    public static boolean isAndroidApp(HttpServletRequest request) {
        // Both an Android user agent and a non-blank App-Version header are required.
        if (!isAndroidBrowser(request)) {
            return false;
        }
        String appVersion = request.getHeader("App-Version");
        return StringUtils.isNotBlank(appVersion);
    }
    
    /**
     * Extracts an Android-version part from user agent.
     * 
     * @param request
     *            the request
     * @return the part from the character before "ndroid" up to the next
     *         semicolon, or null
     */
    public static String getAndroidUserAgentPart(HttpServletRequest request) {
        String userAgent = getUserAgent(request);
        try {
            if (userAgent == null) {
                return null;
            }
            int pos = userAgent.indexOf("ndroid");
            if (pos < 0) {
                return null;
            }
            int pos2 = userAgent.indexOf(";", pos);
            if (pos2 < 0) {
                return null;
            }
            // pos - 1 includes the leading "A", so "Linux; Android 12; Pixel" gives "Android 12".
            // A match at index 0 makes the start -1, which throws and returns null.
            return userAgent.substring(pos - 1, pos2);
        } catch (Exception e) {
           LOG.warning(
               "Unknown browser agent from " + request.getRemoteAddr() + ". User-Agent: " + userAgent);
           return null;
        }
    }

    /**
     * Extracts the verbatim Android release that follows the {@code "Android"}
     * token in a {@code User-Agent} header (e.g. {@code "12"} for
     * {@code "Android 12; Pixel 6 Build/...}).
     *
     * @param request
     *            the request
     * @return the Android release string, or {@code null} when absent or the
     *         header is not a well-formed user agent
     */
    public static String getAndroidVersion(HttpServletRequest request) {
        String userAgent = getUserAgent(request);
        if (userAgent == null) {
            return null;
        }
        try {
            int pos = userAgent.indexOf("Android");
            if (pos < 0) {
                return null;
            }
            int start = pos + "Android".length();
            while (start < userAgent.length()
                && userAgent.charAt(start) == ' ')
            {
                start++;
            }
            int end = userAgent.indexOf(";", start);
            if (end < 0) {
                end = userAgent.length();
            }
            String version = userAgent.substring(start, end).trim();
            // Without a semicolon the rest of the header is used. A release that does not start
            // with a digit, as in "Android; ...", yields null.
            if (version.isEmpty() || !Character.isDigit(version.charAt(0))) {
                return null;
            }
            return version;
        } catch (Exception e) {
            LOG.warning("Cannot parse Android version from "
                + request.getRemoteAddr() + ". User-Agent: " + userAgent);
            return null;
        }
    }
    
    /**
     * @param request
     *            the request
     * @return the android App-Version header (or null).
     */
    public static final String getAppVersion(HttpServletRequest request) {
        return request.getHeader("App-Version");
    }

    /**
     * @param request
     *            the request
     * @return true if the request should response with a json answer
     */
    public static boolean isJsonRequest(ServletRequest request) {
        Reject.ifNull(request, "request");
        if (!(request instanceof HttpServletRequest)) {
            return false;
        }
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // This is checked first so that response=redirect overrides every JSON hint below,
        // including the content type and an /api path.
        if ("redirect".equalsIgnoreCase(httpRequest.getParameter("response"))) {
            // Explicit response=redirect wins over any other hint.
            return false;
        }
        // The content type is lower-cased and checked for "json" anywhere, so
        // "application/vnd.api+json" also counts. The Accept check below is case-sensitive and
        // needs the full "application/json".
        if (httpRequest.getContentType() != null
            && httpRequest.getContentType().toLowerCase().contains(JSON_FORMAT))
        {
            // Request is JSON
            return true;
        }
        if (httpRequest.getHeader("Accept") != null
            && httpRequest.getHeader("Accept").contains(JSON_CONTENT_TYPE))
        {
            // Request accepts JSON.
            return true;
        }
        if (JSON_FORMAT.equalsIgnoreCase(httpRequest.getParameter("response")))
        {
            return true;
        }
        // This is a substring match, so any URI containing "/api" at any position counts.
        if (httpRequest.getRequestURI().contains("/api")) {
            // JSON caller via API
            return true;
        }
        if ("1".equalsIgnoreCase(httpRequest.getParameter("ajax"))
            || "true".equalsIgnoreCase(httpRequest.getParameter("ajax")))
        {
            // Caller is "ajax"
            return true;
        }
        if ("1".equalsIgnoreCase(httpRequest.getParameter("json"))
            || "true".equalsIgnoreCase(httpRequest.getParameter("json")))
        {
            return true;
        }
        if (Boolean.TRUE.equals(httpRequest.getAttribute("json"))) {
            return true;
        }
        return false;
    }

    /**
     * @param request
     *            the request
     * @return true if the request was performed with the Android-App
     */
    public static boolean isRequestedWithAndroidApp(HttpServletRequest request)
    {
        Reject.ifNull(request, "request");
        // This is a case-insensitive exact match on the whole header value.
        if ("de.goddchen.android.powerfolder.A"
            .equalsIgnoreCase(request.getHeader("X-Requested-With")))
        {
            return true;
        }
        return false;
    }

    /**
     * @param response
     *            the response
     * @return true if the response is JSON.
     */
    public static boolean isJsonResponse(ServletResponse response) {
        Reject.ifNull(response, "response");
        if (!(response instanceof HttpServletResponse)) {
            return false;
        }
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String contentType = httpResponse.getContentType();
        if (StringUtils.isBlank(contentType)) {
            return false;
        }
        // This is a substring match, so "application/json;charset=UTF-8" also counts.
        if (contentType.contains(JSON_CONTENT_TYPE)) {
            return true;
        }
        return false;
    }

    /**
     * Configures/prepares the response as a JSON response.
     *
     * @param response
     *            the response to prepare
     */
    public static void setJsonResponseHeaders(HttpServletResponse response) {
        Reject.ifNull(response, "Response");
        response.setContentType(JSON_CONTENT_TYPE);
        response.setCharacterEncoding(Convert.UTF8.toString());
        response.setHeader("pragma", "no-cache");
        response.setHeader("cache-control",
            "no-store, no-cache, must-revalidate, max-age=-1");
        response.setDateHeader("expires", -1);
    }

    /**
     * @param request
     *            the request
     * @return true if the client is an Internet Explorer 6
     */
    public static boolean isInternetExplorer6(HttpServletRequest request) {
        String userAgent = getUserAgent(request);
        try {
            int foundPos = -1;
            if (userAgent != null) {
                foundPos = userAgent.indexOf("MSIE");
            }
            // The version digit is expected one character after "MSIE ", as in "MSIE 6.0". A
            // header ending right after "MSIE" makes charAt throw, which is logged and yields
            // false.
            return foundPos >= 0 && userAgent.charAt(foundPos + 5) == '6';
        } catch (Exception e) {
            LOG.warning("Unknown browser agent rom "
                + request.getRemoteAddr() + ". User-Agent: " + userAgent);
        }
        return false;
    }

    public static boolean isWebDavClient(HttpServletRequest request) {
        String userAgent = getUserAgent(request);
        // Both substrings are matched case-insensitively and may appear anywhere in the agent
        // string.
        return StringUtils.isNotBlank(userAgent)
            && userAgent.toLowerCase().contains("microsoft")
            && userAgent.toLowerCase().contains("dav");
    }

    /**
     * Checks whether a name (header key or parameter key) looks sensitive and
     * therefore its value must be masked when dumping the request.
     *
     * @param name
     *            the header or parameter name
     * @return {@code true} when the value should be masked
     */
    private static boolean containsSensitiveKeyword(String name) {
        if (name == null) {
            return false;
        }
        // Normalizing to lower-case letters and digits turns "X-Auth-Token" into "xauthtoken",
        // which contains "token". Any name merely containing a keyword, such as one with "pwd"
        // inside, is masked too.
        String normalized = name.toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]", "");
        for (String keyword : SENSITIVE_KEYWORDS) {
            if (normalized.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param req
     *            the request to dump
     * @return an debugging print of headers and parameters in request.
     */
    public static String dumpRequest(HttpServletRequest req) {
        Reject.ifNull(req, "Request is null");

        StringBuilder result = new StringBuilder();
        Enumeration<?> names = req.getHeaderNames();
        List<String> list = new ArrayList<>();
        int sz = 0;
        // Header names are collected first so the count can be printed before the values.
        while (names.hasMoreElements()) {
            list.add((String) names.nextElement());
            sz++;
        }
        LOG.fine("Headers (" + sz + ") of request " + req.getMethod()
            + " to " + req.getRequestURL() + " from " + req.getRemoteAddr()
            + ":");
        result.append("Headers (").append(sz).append(") of request ")
            .append(req.getMethod()).append(" to ").append(req.getRequestURL())
            .append(" from ").append(req.getRemoteAddr()).append(":");
        for (String key : list) {
            // Mask sensitive headers (auth/cookie/token/...) so a debug dump
            // never leaks credentials into server logs.
            String value = containsSensitiveKeyword(key) ? MASK : req.getHeader(key);
            LOG.fine(" " + key + ": " + value);
            result.append("\n ").append(key).append(": ").append(value);
        }
        LOG.fine("\n\n");
        result.append("\n\n");

        if (req.getParameterMap().isEmpty()) {
            LOG.fine("NO Parameters on request to " + req.getRequestURL()
                + "\n\n");
            result.append("NO Parameters on request to ")
                .append(req.getRequestURL()).append("\n\n");
        } else {
            LOG.fine("Parameters (" + req.getParameterMap().size()
                + ") of request to " + req.getRequestURL() + ":");
            result.append("Parameters (").append(req.getParameterMap().size())
                .append(") of request to ").append(req.getRequestURL())
                .append(":");
            Enumeration<?> en = req.getParameterNames();

            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                // Multiple values are joined by the list's toString() with the brackets removed,
                // so ["a","b"] prints as "a, b".
                String value = " " + VelocityTools.escapeXSite(key) + "="
                    + (containsSensitiveKeyword(key) ? MASK
                        : VelocityTools.escapeXSite(
                            Arrays.asList(req.getParameterValues(key))
                                .toString().replace("[", "").replace("]", "")));
                LOG.fine(value);
                result.append("\n").append(value);
            }
        }
        return result.toString();
    }

    public static Map<String, String> getFormFields(List<FileItem> items,
        String encoding)
    {
        Reject.ifNull(items, "Items are null");
        Map<String, String> result = new HashMap<>();
        for (FileItem item : items) {
            if (!item.isFormField()) {
                continue;
            }
            try {
                // Duplicate field names keep the last value. A null encoding falls back to UTF-8.
                result.put(item.getFieldName(),
                    item.getString(encoding != null ? encoding : "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("Encoding '" + encoding
                    + "' not found");
            }
        }
        return result;
    }

    public static List<FileItem> getFileItems(List<FileItem> items) {
        List<FileItem> result = new ArrayList<>();
        for (FileItem item : items) {
            if (!item.isFormField()) {
                result.add(item);
            }
        }
        return result;
    }
    
    public static ServletFileUpload createFileUpload(FileItemFactory itemFactory) {
        ServletFileUpload fileUpload = new ServletFileUpload(itemFactory);
        // Caps the number of parts per request at 1000. Parsing a request with more parts fails
        // instead of creating further items.
        fileUpload.setFileCountMax(1000);
        return fileUpload;
    }

    /**
     * @param req
     *            the request
     * @return a basic auth username or null
     */
    public static String getBasicAuthUser(HttpServletRequest req) {
        String headerToken = req.getHeader("Authorization");
        if (StringUtils.isBlank(headerToken)) {
            return null;
        }
        try {
            // substring(6) skips the six characters of "Basic ". The decoded text has the form
            // "user:secret" and everything before the first colon is returned. A missing colon, a
            // short header or bad Base64 throws, which is logged and ends in null.
            String cleartext = new String(Base64.decode(headerToken.substring(6)),
                StandardCharsets.UTF_8);
            return cleartext.substring(0, cleartext.indexOf(':'));
        } catch (Exception e) {
            LOG.fine("Unable to check basic authorization header: "
                + e.toString() + '\n' + dumpRequest(req));
        }

        return null;
    }

    public static String urlEncodeMessage(String s) {
        // Newlines become "<br/>" before encoding, so "a\nb" encodes to "a%3Cbr%2F%3Eb".
        String replace = s.replace("\n", "<br/>");
        return URLEncoder.encode(replace, StandardCharsets.UTF_8);
    }

    public static String urlEncode(String original) {
        return URLEncoder.encode(original, StandardCharsets.UTF_8);
    }

    /**
     * Get the first segment of the request path.
     *
     * @param request
     *            The request.
     * @return The first segment of the path.
     *
     */
    public static String getFirstPathSegment(HttpServletRequest request) {

        String uri = request.getRequestURI();
        if (uri.startsWith("/")) {
            uri = uri.substring(1);
        }
        // endIndex > 0 leaves an empty first segment intact: "/a/b" gives "a", while "//x" gives
        // "/x".
        int endIndex = uri.indexOf('/');
        if (endIndex > 0) {
            uri = uri.substring(0, endIndex);
        }
        return uri;
    }
    
    /**
     * Replaces the &lt;x&gt; in /&lt;x&gt;/something/else by newFirstPart.
     * Returns newFirstPart/something/else.
     * 
     * @param request
     *            the request
     * @param newFirstPart
     *            the new first path segment
     * @return the modified URI.
     */
    public static String replaceFirstPathSegment(HttpServletRequest request,
        String newFirstPart)
    {
        Reject.ifNull(request, "Request");
        Reject.ifNull(newFirstPart, "newFirstPart");
        String rest = request.getRequestURI();
        // Searching from index 1 skips the leading slash. "/files/x/y" with "dl" gives "/dl/x/y",
        // and "/files" alone gives "/dl".
        int pos = rest.indexOf('/', 1);
        if (pos < 0) {
            pos = rest.length();
        }
        rest = rest.substring(pos);
        // A leading slash is added only when missing, so "dl" and "/dl" give the same result.
        if (newFirstPart.indexOf('/') != 0) {
            newFirstPart = "/" + newFirstPart;
        }
        return newFirstPart + rest;
    }

    /**
     * @param req
     *            the request
     * @param uri
     *            the uri from the request
     * @return true if the request-host is allowed
     */
    public static boolean isAllowedHost(HttpServletRequest req, String uri)
    {
        if (StringUtils.isBlank(uri)) {
            return true;
        }
        String path = stripPort(uri);
        boolean hostMatch = false;
        boolean allHostsBlank = true;

        String hostHeader = toExternalHost(req.getHeader(HOST_HEADER));
        allHostsBlank &= StringUtils.isBlank(hostHeader);
        hostMatch |= StringUtils.isNotBlank(hostHeader)
            && path.endsWith(hostHeader);

        if (StringUtils.isNotBlank(req.getHeader(FORWARDED_HOST_HEADER))) {
            String[] forwardedHosts = req.getHeader(FORWARDED_HOST_HEADER)
                .split(",");
            for (String forwardedHost : forwardedHosts) {
                String externalHost = toExternalHost(forwardedHost);
                allHostsBlank &= StringUtils.isBlank(externalHost);
                hostMatch |= StringUtils.isNotBlank(externalHost)
                    && path.endsWith(externalHost);
            }
        }

        return hostMatch || allHostsBlank;
    }

    private static String toExternalHost(String header) {
        String host = stripPort(header);
        if (StringUtils.isBlank(host)) {
            return host;
        }
        // Local host names map to null, so they are treated like an absent header rather than as a
        // host to match.
        if (host.endsWith("localhost")) {
            return null;
        }
        if (host.endsWith("127.0.0.1")) {
            return null;
        }
        return host;
    }

    /**
     * @param original
     *            the uri or host value
     * @return the given value cut at the first colon from index 7 on, trimmed
     */
    private static String stripPort(String original) {
        if (StringUtils.isBlank(original)) {
            return original;
        }
        // Skip the first 7 characters, the length of an "http://" prefix
        int index = original.indexOf(':', 7);
        if (index < 0) {
            return original.trim();
        }
        return original.substring(0, index).trim();
    }

    /**
     * @param original
     *            the string to trim
     * @return a trimed String where slashes at the beginning or end are removed
     */
    public static String trimSlashes(String original) {
        if (original == null) {
            return null;
        }
        String result = original.trim();
        // At most one slash is removed at each end after trimming, so "//a//" becomes "/a/".
        if (result.startsWith("/")) {
            result = result.substring(1);
        }
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * @param req
     *            the request
     * @return the parsed json body object or null.
     * @throws IOException
     * @throws JSONException
     */
    public static JSONObject getJsonBody(HttpServletRequest req)
        throws IOException, JSONException
    {
        String requestBody = RequestUtil.getRequestBody(req);
        if (StringUtils.isBlank(requestBody)) {
            return null;
        }
        return new JSONObject(requestBody);
    }

    public static String getRequestBody(HttpServletRequest req)
        throws IOException
    {
        // Non-JSON requests yield null without touching the input stream. This is why getJsonBody
        // returns null for them.
        if (!RequestUtil.isJsonRequest(req)) {
            return null;
        }
        // The body is always decoded as UTF-8, whatever charset the request declares. It consumes
        // the input stream, so it can be read only once per request.
        return IOUtils.toString(req.getInputStream(), "UTF-8");
    }

    /**
     * Whether the address is on the configured DoS white list. Whitelisted
     * addresses are exempt from throttling and IP-based rate limiting.
     *
     * @param remoteAddr
     *            the address to check
     * @param c
     *            the controller
     * @return {@code true} when the address is whitelisted
     */
    private static boolean isWhitelistedAddress(String remoteAddr,
        Controller c)
    {
        if (!ConfigurationServerEntry.SECURITY_DOS_WHILTELIST
            .hasNonBlankValue(c))
        {
            return false;
        }
        String whiteList = ConfigurationServerEntry.SECURITY_DOS_WHILTELIST
            .getValue(c);
        if (StringUtils.isBlank(whiteList)) {
            return false;
        }
        for (String whiteRange : whiteList.split(",")) {
            try {
                AddressRange range = AddressRange.parseRange(whiteRange);
                // getByName on a numeric address parses it directly, while a host name may trigger
                // a DNS lookup.
                if (range.contains(InetAddress.getByName(remoteAddr))) {
                    return true;
                }
            } catch (ParseException e) {
                LOG.warning(whiteRange
                    + ": Unable to parse dos whitelist entry: " + whiteList);
            } catch (UnknownHostException e) {
                // Unresolvable address: not whitelisted.
                return false;
            }
        }
        return false;
    }

    /**
     * Per-IP fixed-window rate limit for a request "bucket" (a route group).
     * Allows at most {@code maxRequests} requests for the same bucket within
     * {@code windowMillis} milliseconds; once the budget is exhausted it
     * rejects the request via {@link TooManyRequestException}.
     *
     * <p>Whitelisted addresses are exempt. A null {@code remoteAddr} is
     * allowed.
     *
     * <p>The counter is reset lazily once the window elapses, and stale
     * entries are pruned via a size-triggered sweep (>50,000 entries). The
     * counters live in memory per node.
     *
     * @param request
     *            the incoming request
     * @param bucket
     *            the per-route bucket name
     * @param maxRequests
     *            maximum allowed requests per window
     * @param windowMillis
     *            window length in milliseconds
     */
    public static void checkRateLimit(
        HttpServletRequest request, String bucket, int maxRequests,
        long windowMillis) {
        // The key uses the direct peer address, not any forwarded header, so all clients behind
        // one proxy share a budget.
        String remoteAddr = request.getRemoteAddr();
        if (remoteAddr == null) {
            return;
        }
        // Exempt whitelisted addresses.
        Controller c = ControllerLocator.getController(request);
        if (c != null && isWhitelistedAddress(remoteAddr, c)) {
            return;
        }

        long now = System.currentTimeMillis();
        // compute runs atomically per key, so concurrent requests from one address cannot lose
        // increments. A window of windowMillis or older restarts at count 1. For example, with
        // maxRequests 10 and windowMillis 60000, the 11th request inside the same 60 s throws. The
        // first request after the window restarts the count.
        long[] window = REQUEST_WINDOWS.compute(bucket + "|" + remoteAddr,
            (k, w) -> w == null || now - w[0] >= windowMillis
                ? new long[]{now, 1L} : new long[]{w[0], w[1] + 1L});

        // Bound memory: drop expired windows when the map grows large.
        if (REQUEST_WINDOWS.size() > 50000) {
            // The sweep uses the current caller's windowMillis for every bucket. It only runs once
            // the map holds more than 50000 keys.
            REQUEST_WINDOWS.entrySet().removeIf(e -> now - e.getValue()[0] > windowMillis);
        }

        // The counter is raised before this check, so rejected requests still count against the
        // current window.
        if (window[1] > maxRequests) {
            throw new TooManyRequestException(remoteAddr);
        }
    }

    public static void throttleRequest(HttpServletRequest request) {

        String remoteAddr = request.getRemoteAddr();
        Controller c = ControllerLocator.getController(request);
        if (remoteAddr != null && c != null
            && isWhitelistedAddress(remoteAddr, c))
        {
            // Whitelisted address, do not track it.
            return;
        }

        // Both values are read before the current time is stored, so the comparison below measures
        // the gap to the previous request. The first request from an address only records its time
        // and returns.
        Date lastRequested = LAST_REQUEST_TIMES.get(remoteAddr);
        Integer attempts = FAILED_ATTEMPTS.get(remoteAddr);
        LAST_REQUEST_TIMES.put(remoteAddr, new Date());
        if (lastRequested == null) {
            return;
        }

        // Counting starts at 1, so the n-th request in a run of requests each under 30 s apart
        // carries attempts = n. The sixth one is the first to be delayed.
        if (attempts == null || attempts < 1) {
            attempts = 1;
        }
        if (System.currentTimeMillis() - lastRequested.getTime() < 30
            * MILLIS_PER_SECOND)
        {
            attempts++;
            FAILED_ATTEMPTS.put(remoteAddr, attempts);
            if (attempts > 5) {
                try {
                    // Delay grows as 2^attempts ms: attempts 6 sleeps 64 ms and attempts 15 sleeps
                    // 32768 ms. Attempts 16 would be 65536 ms, which exceeds 60000, so it throws
                    // instead of sleeping. The sleep holds the calling request thread.
                    long delay = (long) Math.pow(2, attempts);
                    if (delay > 60 * MILLIS_PER_SECOND) {
                        throw new TooManyRequestException(remoteAddr);
                    }
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // Ignore.
                }
            }
        } else {
            // A gap of 30 s or more drops both entries, including the time just stored, so the
            // next request from this address again counts as a first request.
            LAST_REQUEST_TIMES.remove(remoteAddr);
            FAILED_ATTEMPTS.remove(remoteAddr);
        }

        // Clear old entries.
        for (String remote : LAST_REQUEST_TIMES.keySet()) {
            // A key removed by another thread between keySet() and get() yields null and ends this
            // sweep early. Older entries are then left for a later call.
            lastRequested = LAST_REQUEST_TIMES.get(remote);
            if (lastRequested == null) {
                return;
            }
            // Entries whose last request is more than 60 s old are removed from both maps, which
            // keeps them bounded by recent traffic.
            if (System.currentTimeMillis() - lastRequested.getTime() > 60
                * MILLIS_PER_SECOND)
            {
                LAST_REQUEST_TIMES.remove(remote);
                FAILED_ATTEMPTS.remove(remote);
            }
        }
    }

    /**
     * Removes all attributes from a session.
     *
     * @param session
     *            the session to clear
     * @return the number of attributes removed
     */
    public static int clearSessionAttributes(HttpSession session) {
        Reject.ifNull(session, "Session");
        Enumeration<String> names = session.getAttributeNames();
        int removed = 0;
        while (names.hasMoreElements()) {
            session.removeAttribute(names.nextElement());
            removed++;
        }
        return removed;
    }

    /**
     * Returns the "password" parameter when set, otherwise the
     * "fileLinkToken" parameter.
     */
    public static String getAccessToken(HttpServletRequest request) {
        String password = request.getParameter("password");
        // A blank password falls through to fileLinkToken.
        if (StringUtils.isNotBlank(password)) {
            return password;
        }
        return request.getParameter("fileLinkToken");
    }

    public static Comparator<FileInfo> getFileInfoComparator(
        HttpServletRequest request, FileInfoCriteria criteria)
    {
        // The criteria's sort field takes priority over request parameters. Without a request, the
        // order is name ascending.
        if (criteria != null && criteria.getSortField() != null) {
            return createSortComparator(
                criteria.getSortField(), criteria.isSortDescending());
        }
        if (request == null) {
            return createSortComparator(
                FileInfoCriteria.SortField.NAME, false);
        }
        return getSortComparatorFromRequest(request);
    }

    /**
     * Whether the request carries a recognized sort parameter.
     */
    public static boolean hasSortParameter(HttpServletRequest request) {
        return request != null
            && FileInfoCriteria.SortField.parse(request.getParameter(
                "sortname")) != null;
    }

    public static Comparator<FileInfo> getSortComparatorFromRequest(
        HttpServletRequest request)
    {
        FileInfoCriteria.SortField field = FileInfoCriteria.SortField.parse(
            request.getParameter("sortname"));
        String order = request.getParameter("sortorder");
        // An absent sortorder sorts ascending, and any value other than "asc" sorts descending. An
        // unknown sortname falls back to NAME.
        boolean descending = order != null && !order.equalsIgnoreCase("asc");
        return createSortComparator(
            field != null ? field : FileInfoCriteria.SortField.NAME,
            descending);
    }

    private static Comparator<FileInfo> createSortComparator(
        FileInfoCriteria.SortField field, boolean descending)
    {
        Comparator<FileInfo> c;
        switch (field) {
            case SIZE:
                c = FileInfoComparator.getComparator(3);
                break;
            case DATE:
                c = FileInfoComparator.getComparator(5);
                break;
            // NAME and any field not listed above share this comparator.
            default:
                c = FileInfoComparator.getComparator(1);
        }
        if (descending) {
            c = new ReverseComparator<>(c);
        }
        return c;
    }
}
