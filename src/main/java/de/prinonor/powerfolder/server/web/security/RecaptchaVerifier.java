/*
 * Asks a reCAPTCHA verification service whether a browser's answer is valid. The setting readers
 * supply the keys and the score threshold. verify and verifyWithScore both go through
 * callVerifyService, which posts the form, parses the JSON reply and returns null on any failure,
 * so both end in false rather than an exception. The service URL comes from the controller found
 * on the current request, so the request that WebAuth holds decides which setting applies.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server-side check of Google reCAPTCHA answers (v2 checkbox and v3 score). The keys and the v3
 * score threshold are settings (SERVER_REGISTER_RECAPTCHA_*), and so is the verification URL
 * (SERVER_REGISTER_RECAPTCHA_VERIFY_URL), which a test can point at a local server.
 */
public final class RecaptchaVerifier {

    private static final Logger LOG = Logger.getLogger(RecaptchaVerifier.class.getName());

    /**
     * Used when the URL setting is blank or no controller is at hand.
     */
    static final String DEFAULT_VERIFY_URL = "https://www.google.com/recaptcha/api/siteverify";

    /**
     * The timeout applies to connecting and to each read, so an unresponsive service makes a check
     * fail after about ten seconds per phase.
     */
    private static final int TIMEOUT_MS = 10_000;

    private RecaptchaVerifier() {
    }

    /**
     * @return true if both the site key and the secret key are set.
     */
    public static boolean isConfigured(Controller controller) {
        // Both keys are trimmed before the blank test, so a key made only of spaces counts as not
        // set.
        return StringUtils.isNotBlank(siteKey(controller))
            && StringUtils.isNotBlank(secretKey(controller));
    }

    /**
     * @return the site key shown to the browser, or "" if not set.
     */
    public static String siteKey(Controller controller) {
        return trimmed(ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SITE_KEY.getValue(controller));
    }

    /**
     * @return the secret key used for the server-side check, or "" if not set.
     */
    public static String secretKey(Controller controller) {
        return trimmed(ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SECRET_KEY.getValue(controller));
    }

    /**
     * @return the minimum v3 score (0.0 - 1.0). 0.0 (the default, also for an unparsable value)
     *         means reCAPTCHA v2.
     */
    public static double scoreThreshold(Controller controller) {
        String value = ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_SCORE_THRESHOLD.getValue(controller);
        if (StringUtils.isBlank(value)) {
            return 0.0;
        }
        try {
            double threshold = Double.parseDouble(value.trim());
            // "NaN" parses without error but compares false with every score, so it is turned into
            // 0.0; other values are returned as parsed.
            return Double.isNaN(threshold) ? 0.0 : threshold;
        } catch (NumberFormatException e) {
            LOG.warning("Invalid reCAPTCHA score threshold '" + value + "', using 0.0");
            return 0.0;
        }
    }

    /**
     * Verifies a reCAPTCHA v2 answer.
     *
     * @param response
     *            the g-recaptcha-response sent by the browser
     * @param secret
     *            the secret key
     * @return true if the verification service accepted the answer.
     */
    public static boolean verify(String response, String secret) {
        JSONObject result = callVerifyService(response, secret);
        // A missing success field counts as false.
        return result != null && result.optBoolean("success", false);
    }

    /**
     * Verifies a reCAPTCHA v3 token and its score.
     *
     * @param token
     *            the g-recaptcha-v3-token sent by the browser
     * @param secret
     *            the secret key
     * @param threshold
     *            the minimum score
     * @return true if the token is valid and its score is at least the threshold.
     */
    public static boolean verifyWithScore(String token, String secret, double threshold) {
        JSONObject result = callVerifyService(token, secret);
        if (result == null || !result.optBoolean("success", false)) {
            return false;
        }
        // A reply without a score counts as 0.0, so it passes only a threshold of 0.0. With a
        // threshold of 0.5, a score of 0.3 fails and 0.5 passes.
        double score = result.optDouble("score", 0.0);
        if (score < threshold) {
            LOG.fine("reCAPTCHA score " + score + " below threshold " + threshold);
            return false;
        }
        return true;
    }

    /**
     * Posts secret and answer to the verification service.
     *
     * @return the JSON answer or null if the answer is blank or the service failed.
     */
    private static JSONObject callVerifyService(String response, String secret) {
        // A blank answer or secret returns null before any network call, which verify and
        // verifyWithScore read as a failed check.
        if (StringUtils.isBlank(response) || StringUtils.isBlank(secret)) {
            return null;
        }
        String verifyUrl = verifyUrl();
        HttpURLConnection con = null;
        try {
            // Both values are URL-encoded because they go into an
            // application/x-www-form-urlencoded body.
            String body = "secret=" + URLEncoder.encode(secret, StandardCharsets.UTF_8)
                + "&response=" + URLEncoder.encode(response, StandardCharsets.UTF_8);
            HttpServletRequest request = WebAuth.getRequest();
            // remoteip is added only when WebAuth has a current request with a remote address.
            if (request != null && request.getRemoteAddr() != null) {
                body += "&remoteip=" + URLEncoder.encode(request.getRemoteAddr(), StandardCharsets.UTF_8);
            }
            con = (HttpURLConnection) new URL(verifyUrl).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body must be written and closed before getResponseCode, which waits for the
            // reply.
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = con.getResponseCode();
            // Any status other than 200 counts as a failed check, and the body is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                LOG.warning("reCAPTCHA verification at " + verifyUrl + " answered HTTP " + status);
                return null;
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                in.transferTo(buf);
                // A reply that is not a JSON object throws JSONException, which is caught below
                // like an I/O error.
                return new JSONObject(buf.toString(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            LOG.log(Level.WARNING, "reCAPTCHA verification at " + verifyUrl + " failed: " + e);
            return null;
        } finally {
            // disconnect in finally runs on every path, including the early return for a status
            // other than 200.
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * The verification URL setting of the controller that serves the current request, or the
     * public service.
     */
    private static String verifyUrl() {
        // If WebAuth.getRequest gives null, getController returns null and the default URL is
        // used.
        Controller controller = ControllerLocator.getController(WebAuth.getRequest());
        if (controller != null) {
            String url = ConfigurationServerEntry.SERVER_REGISTER_RECAPTCHA_VERIFY_URL.getValue(controller);
            if (StringUtils.isNotBlank(url)) {
                return url.trim();
            }
        }
        return DEFAULT_VERIFY_URL;
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }
}
