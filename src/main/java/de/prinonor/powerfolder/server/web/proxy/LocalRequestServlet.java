/*
 * Forwards a web request to another server and streams its answer back. service reads the target
 * from the request attribute and builds the address with buildTargetUrl. createProxyRequest makes
 * an HttpClient request that keeps the original method and body, and copyRequestHeaders fills in
 * its headers. copyResponse then copies status, headers and body into the servlet response. One
 * pooled HttpClient, built in the constructor and closed in destroy, is shared by all requests on
 * this servlet instance; the static helpers keep no state.
 */
package de.prinonor.powerfolder.server.web.proxy;

import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reverse proxy to another server of the cluster (or a federated service). The
 * {@link ReverseProxyFilter} puts the target {@link ServerInfo} in the request attribute
 * {@link #TARGET_SERVER_ATTRIBUTE} and hands the request to {@link #service}; the request is
 * sent to the same path on the target's web URL and the answer is copied back unchanged.
 * <p>
 * A proxied request carries the header {@link #PROXIED_HEADER}, so the receiving server serves
 * it locally instead of passing it on again.
 */
@SuppressWarnings("serial")
public class LocalRequestServlet extends HttpServlet {

    private static final Logger LOG = Logger.getLogger(LocalRequestServlet.class.getName());

    /**
     * Request attribute with the target {@link ServerInfo}.
     */
    public static final String TARGET_SERVER_ATTRIBUTE = "TARGET_SERVER";

    /**
     * Request attribute with the web URL of the server that issued a federated token; sent on
     * as header of the same name.
     */
    private static final String SERVICE_URL_ATTRIBUTE = "serviceURL";

    /**
     * Header that marks a request as proxied by a server of this program.
     */
    public static final String PROXIED_HEADER = "X-PF-Proxied";

    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * The socket timeout limits the wait between packets, not the whole transfer, so a long answer
     * keeps flowing as long as data arrives within ten minutes.
     */
    private static final int SOCKET_TIMEOUT_MS = 10 * 60_000;

    /**
     * Headers that belong to one connection and are not passed on (RFC 7230 6.1), plus those
     * the client library sets itself.
     */
    private static final Set<String> HOP_BY_HOP_HEADERS = Set.of("connection", "keep-alive",
        "proxy-authenticate", "proxy-authorization", "proxy-connection", "te", "trailer",
        "transfer-encoding", "upgrade", "host", "content-length");

    private final CloseableHttpClient httpClient;

    public LocalRequestServlet() {
        PoolingHttpClientConnectionManager connectionManager =
            new PoolingHttpClientConnectionManager();
        // At most 200 connections in all and 50 to one route, so one slow target cannot hold every
        // pooled connection.
        connectionManager.setMaxTotal(200);
        connectionManager.setDefaultMaxPerRoute(50);
        // The connection request timeout bounds the wait for a free pooled connection, so a full
        // pool fails after ten seconds instead of blocking.
        RequestConfig config = RequestConfig.custom()
            .setConnectTimeout(CONNECT_TIMEOUT_MS)
            .setConnectionRequestTimeout(CONNECT_TIMEOUT_MS)
            .setSocketTimeout(SOCKET_TIMEOUT_MS)
            .build();
        // Redirects, cookies and compression go to the browser as the target sent them.
        httpClient = HttpClientBuilder.create()
            .setConnectionManager(connectionManager)
            .setDefaultRequestConfig(config)
            .disableRedirectHandling()
            .disableCookieManagement()
            .disableContentCompression()
            .disableAutomaticRetries()
            .build();
    }

    /**
     * @param request
     * @return true if the request was sent by another server of this program (or by this one to
     *         itself).
     */
    public static boolean isAlreadyProxied(HttpServletRequest request) {
        return request.getHeader(PROXIED_HEADER) != null;
    }

    /**
     * Sends the request to the server in the request attribute {@link #TARGET_SERVER_ATTRIBUTE}
     * and copies its answer into the response.
     *
     * @throws ClientProtocolException
     *             if the target's answer violates HTTP
     * @throws IOException
     *             if the target cannot be reached or the answer cannot be copied
     */
    @Override
    public void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        Object attribute = request.getAttribute(TARGET_SERVER_ATTRIBUTE);
        // A missing attribute (null) fails this test too, so the servlet refuses any request that
        // came without a target.
        if (!(attribute instanceof ServerInfo)) {
            throw new ServletException("No target server on request " + request.getRequestURI());
        }
        ServerInfo target = (ServerInfo) attribute;
        String targetUrl = buildTargetUrl(request, target);
        // buildTargetUrl returns null when neither the web URL nor getURL gives an http(s)
        // address; the client then gets 502 Bad Gateway.
        if (targetUrl == null) {
            LOG.warning("Unable to proxy " + request.getRequestURI() + ": " + target
                + " has no web URL");
            response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
            return;
        }
        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine("Proxying " + request.getMethod() + " " + request.getRequestURI() + " to "
                + targetUrl);
        }

        HttpRequestBase proxyRequest = createProxyRequest(request, targetUrl);
        copyRequestHeaders(request, proxyRequest);
        // Closing the response in try-with-resources returns its connection to the pool.
        // ClientProtocolException extends IOException, so its catch must stay first. It is
        // rethrown even after the 502 is sent, whereas other I/O failures before the response is
        // committed end with the 502 alone.
        try (CloseableHttpResponse proxyResponse = httpClient.execute(proxyRequest)) {
            copyResponse(proxyResponse, response);
        } catch (ClientProtocolException e) {
            LOG.log(Level.WARNING, "Invalid answer of " + targetUrl + ": " + e);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
            }
            throw e;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unable to proxy to " + targetUrl + ": " + e);
            // Once headers have been sent the status cannot change, so rethrowing is the only
            // signal left.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
                return;
            }
            throw e;
        }
    }

    @Override
    public void destroy() {
        try {
            // Closing the client also shuts down its connection pool.
            httpClient.close();
        } catch (IOException e) {
            LOG.log(Level.FINE, "Unable to close proxy client: " + e);
        }
        super.destroy();
    }

    /**
     * The same path and query on the target's web URL. A federated target also gets the
     * account's token for it as parameter "federatedToken".
     */
    private static String buildTargetUrl(HttpServletRequest request, ServerInfo target) {
        String uri = request.getRequestURI();
        String url;
        String webUrl = target.getWebUrl();
        // Trailing slashes are stripped because getRequestURI starts with a slash: a web URL
        // ending in "/" and the URI "/app/x" are joined with a single slash.
        if (StringUtils.isNotBlank(webUrl)) {
            webUrl = webUrl.trim();
            while (webUrl.endsWith("/")) {
                webUrl = webUrl.substring(0, webUrl.length() - 1);
            }
            url = webUrl + uri;
        } else {
            // Without a web URL the target's own getURL builds the address; its result is still
            // checked below.
            url = target.getURL(uri);
        }
        // The prefix test accepts both http and https; anything else, including a null from
        // getURL, counts as no address.
        if (StringUtils.isBlank(url) || !url.toLowerCase(Locale.ROOT).startsWith("http")) {
            // Without a web URL of the target there is no address to send to.
            return null;
        }
        String query = request.getQueryString();
        if (target.isFederatedService()) {
            Account account = WebAuth.getAccount();
            // With no account or no token for this target, the request is sent without the
            // parameter.
            String token = account != null ? account.getToken(target) : null;
            if (StringUtils.isNotBlank(token)) {
                // The token is URL-encoded and appended after any existing query, so the query
                // "a=1" becomes "a=1&federatedToken=...".
                String tokenParam = "federatedToken="
                    + URLEncoder.encode(token, StandardCharsets.UTF_8);
                query = StringUtils.isBlank(query) ? tokenParam : query + "&" + tokenParam;
            }
        }
        return StringUtils.isBlank(query) ? url : url + "?" + query;
    }

    private static HttpRequestBase createProxyRequest(HttpServletRequest request,
        String targetUrl) throws IOException
    {
        URI uri = URI.create(targetUrl);
        // getContentLengthLong is -1 when the length is unknown, so a chunked body is detected by
        // its Transfer-Encoding header. A body of length 0 is sent as a request without body.
        boolean hasBody = request.getContentLengthLong() > 0
            || request.getHeader("Transfer-Encoding") != null;
        if (!hasBody) {
            return new ProxyRequest(request.getMethod(), uri);
        }
        ProxyRequestWithBody withBody = new ProxyRequestWithBody(request.getMethod(), uri);
        // The re-encoded body can differ in length from the original, which is why Content-Length
        // is never copied from the client.
        if (isFormRequest(request)) {
            // The form body was already read as parameters (e.g. by the authentication), so
            // it is written again from the parameters that did not come with the URL.
            withBody.setEntity(new UrlEncodedFormEntity(bodyParameters(request),
                StandardCharsets.UTF_8));
            return withBody;
        }
        ContentType contentType = null;
        if (request.getContentType() != null) {
            try {
                // An unparsable Content-Type leaves the entity without a type; the original header
                // is still copied by copyRequestHeaders.
                contentType = ContentType.parse(request.getContentType());
            } catch (RuntimeException e) {
                contentType = null;
            }
        }
        // The client's input stream is passed on unbuffered with the declared length; when that
        // length is -1, HttpClient sends the body chunked.
        withBody.setEntity(new InputStreamEntity(request.getInputStream(),
            request.getContentLengthLong(), contentType));
        return withBody;
    }

    private static boolean isFormRequest(HttpServletRequest request) {
        String contentType = request.getContentType();
        return contentType != null && contentType.toLowerCase(Locale.ROOT)
            .startsWith("application/x-www-form-urlencoded");
    }

    /**
     * @return the request parameters without those of the query string.
     */
    private static List<NameValuePair> bodyParameters(HttpServletRequest request) {
        // Pairs of the query string are collected first, so each one can cancel one equal pair of
        // the parameter map.
        List<NameValuePair> queryParameters = new ArrayList<>();
        if (request.getQueryString() != null) {
            queryParameters.addAll(
                URLEncodedUtils.parse(request.getQueryString(), StandardCharsets.UTF_8));
        }
        List<NameValuePair> body = new ArrayList<>();
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            for (String value : e.getValue()) {
                NameValuePair pair = new BasicNameValuePair(e.getKey(), value);
                // remove takes out one match per call, so duplicates are counted. For example,
                // query "a=1" and body "a=1&b=2" give the map a=[1,1], b=[2], and the body written
                // again is a=1&b=2.
                if (!queryParameters.remove(pair)) {
                    body.add(pair);
                }
            }
        }
        return body;
    }

    /**
     * A request without body and with the method of the original request.
     */
    private static final class ProxyRequest extends HttpRequestBase {
        private final String method;

        private ProxyRequest(String method, URI uri) {
            this.method = method;
            setURI(uri);
        }

        /**
         * Returning the stored name lets any method pass through, including ones HttpClient has no
         * class for.
         */
        @Override
        public String getMethod() {
            return method;
        }
    }

    /**
     * A request with body and with the method of the original request.
     */
    private static final class ProxyRequestWithBody extends HttpEntityEnclosingRequestBase {
        private final String method;

        private ProxyRequestWithBody(String method, URI uri) {
            this.method = method;
            setURI(uri);
        }

        @Override
        public String getMethod() {
            return method;
        }
    }

    private static void copyRequestHeaders(HttpServletRequest request,
        HttpRequestBase proxyRequest)
    {
        Enumeration<String> names = request.getHeaderNames();
        // The null check covers containers that do not give access to headers, where
        // getHeaderNames returns null.
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            // Host and Content-Length are dropped along with the hop-by-hop headers because
            // HttpClient sets them from the target URI and the outgoing entity.
            if (HOP_BY_HOP_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
                continue;
            }
            // Every value of a repeated header is added separately, keeping their order.
            Enumeration<String> values = request.getHeaders(name);
            while (values.hasMoreElements()) {
                proxyRequest.addHeader(name, values.nextElement());
            }
        }
        String forwardedFor = request.getHeader("X-Forwarded-For");
        String remoteAddr = request.getRemoteAddr();
        // Any copied X-Forwarded-For is replaced by the extended chain: incoming "A" from remote
        // address B becomes "A, B".
        proxyRequest.setHeader("X-Forwarded-For", StringUtils.isBlank(forwardedFor)
            ? remoteAddr
            : forwardedFor + ", " + remoteAddr);
        // An existing X-Forwarded-Host or X-Forwarded-Proto was already copied above and is kept,
        // so the values of the first proxy reach the target.
        if (request.getHeader("X-Forwarded-Host") == null && request.getHeader("Host") != null) {
            proxyRequest.setHeader("X-Forwarded-Host", request.getHeader("Host"));
        }
        if (request.getHeader("X-Forwarded-Proto") == null) {
            proxyRequest.setHeader("X-Forwarded-Proto", request.getScheme());
        }
        Object serviceURL = request.getAttribute(SERVICE_URL_ATTRIBUTE);
        if (serviceURL != null) {
            proxyRequest.setHeader(SERVICE_URL_ATTRIBUTE, serviceURL.toString());
        }
        // This header is set last and with setHeader, so a client-supplied value is overwritten
        // with "true"; the receiving server checks it through isAlreadyProxied.
        proxyRequest.setHeader(PROXIED_HEADER, "true");
    }

    private static void copyResponse(HttpResponse proxyResponse, HttpServletResponse response)
        throws IOException
    {
        // Error statuses of the target are copied as they are, not turned into sendError pages.
        response.setStatus(proxyResponse.getStatusLine().getStatusCode());
        for (Header header : proxyResponse.getAllHeaders()) {
            // The same set filters the answer; its Content-Length is set again from the entity
            // below.
            if (HOP_BY_HOP_HEADERS.contains(header.getName().toLowerCase(Locale.ROOT))) {
                continue;
            }
            response.addHeader(header.getName(), header.getValue());
        }
        HttpEntity entity = proxyResponse.getEntity();
        // flushBuffer commits status and headers when the target sent no body.
        if (entity == null) {
            response.flushBuffer();
            return;
        }
        // A negative length means unknown; the servlet container then chooses how to frame the
        // body.
        if (entity.getContentLength() >= 0) {
            response.setContentLengthLong(entity.getContentLength());
        }
        // Closing the entity stream consumes it, so the connection can be reused.
        try (InputStream in = entity.getContent()) {
            OutputStream out = response.getOutputStream();
            in.transferTo(out);
            out.flush();
        }
    }
}
