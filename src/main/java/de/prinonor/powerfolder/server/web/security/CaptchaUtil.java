package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.servlet.RequestUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Pluggable CAPTCHA support. The provider is server-configurable via
 * {@code server.captcha.provider}: {@code local} (built-in image challenge, no third party),
 * {@code recaptcha} (Google reCAPTCHA) or {@code none} (disabled; the default). Scope
 * ({@code server.captcha.scope}) is either {@code register_recovery_login} (the default) or
 * {@code register_recovery}; any other value resolves to {@code register_recovery_login}.
 */
public final class CaptchaUtil {

    private static final Logger LOGGER = Logger.getLogger(CaptchaUtil.class.getName());
    /**
     * Static, so the unavailable-local warning is logged at most once per JVM.
     */
    private static final AtomicBoolean localWarningLogged = new AtomicBoolean(false);

    // Provider identifiers
    public static final String PROVIDER_RECAPTCHA = "recaptcha";
    public static final String PROVIDER_LOCAL = "local";
    public static final String PROVIDER_NONE = "none";

    // Scope identifiers
    public static final String SCOPE_REGISTER_RECOVERY = "register_recovery";
    public static final String SCOPE_REGISTER_RECOVERY_LOGIN = "register_recovery_login";

    /** Maximum number of wrong local CAPTCHA answers within the failure window. */
    private static final int MAX_FAILED_ATTEMPTS = 15;

    /** Window for counting wrong local CAPTCHA answers, in milliseconds. */
    private static final long FAILURE_WINDOW_MILLIS = 300_000L;

    private CaptchaUtil() {
    }

    /**
     * Logs a one-time warning that the local CAPTCHA is configured but cannot be rendered on this
     * server. Runs at most once.
     */
    private static void warnLocalCaptchaUnavailable() {
        // compareAndSet lets exactly one caller log, even under concurrent requests.
        if (localWarningLogged.compareAndSet(false, true)) {
            LOGGER.warning("server.captcha.provider=local but the CAPTCHA image cannot be rendered on this server - "
                    + "failing open: the local CAPTCHA is treated as disabled and logins are NOT blocked. "
                    + "Fix by deploying a build with the bundled font (see LocalCaptcha) or set a different server.captcha.provider.");
        }
    }

    public static String getCaptchaProvider(Controller controller) {
        String provider = ConfigurationServerEntry.SERVER_CAPTCHA_PROVIDER.getValue(controller);
        // A missing or blank value means no CAPTCHA. Values are trimmed and lowercased, so " Local
        // " selects local.
        if (provider == null || provider.trim().isEmpty()) {
            return PROVIDER_NONE;
        }
        return provider.trim().toLowerCase();
    }

    public static String getCaptchaScope(Controller controller) {
        String scope = ConfigurationServerEntry.SERVER_CAPTCHA_SCOPE.getValue(controller);
        if (scope == null || scope.trim().isEmpty()) {
            return SCOPE_REGISTER_RECOVERY_LOGIN;
        }
        String normalized = scope.trim().toLowerCase();
        // Only two scopes are accepted; anything else resolves to the default.
        return SCOPE_REGISTER_RECOVERY.equals(normalized) ? SCOPE_REGISTER_RECOVERY : SCOPE_REGISTER_RECOVERY_LOGIN;
    }

    /**
     * True if a CAPTCHA is enabled (see {@link #isCaptchaEnabled}) and the configured scope
     * includes login.
     */
    public static boolean isCaptchaOnLogin(Controller controller) {
        // Login is covered only with scope register_recovery_login; register_recovery leaves login
        // out.
        return isCaptchaEnabled(controller) && SCOPE_REGISTER_RECOVERY_LOGIN.equals(getCaptchaScope(controller));
    }

    /** True if the configured CAPTCHA provider is operative on this server. */
    public static boolean isCaptchaEnabled(Controller controller) {
        // Unknown provider values fall to the default branch and are treated like recaptcha.
        switch (getCaptchaProvider(controller)) {
            case PROVIDER_LOCAL:
                // Fail open: an unrenderable local CAPTCHA is treated as disabled and a warning is
                // logged once.
                if (!LocalCaptcha.isAvailable()) {
                    warnLocalCaptchaUnavailable();
                    return false;
                }
                return true;
            case PROVIDER_NONE:
                return false;
            case PROVIDER_RECAPTCHA:
            default:
                return RecaptchaVerifier.isConfigured(controller);
        }
    }

    /** The site key to expose to the client for the active provider, or "". */
    public static String getCaptchaSiteKey(Controller controller) {
        // Unknown provider values also return the reCAPTCHA site key.
        switch (getCaptchaProvider(controller)) {
            case PROVIDER_LOCAL:
            case PROVIDER_NONE:
                return "";
            case PROVIDER_RECAPTCHA:
            default:
                return RecaptchaVerifier.siteKey(controller);
        }
    }

    /** True when reCAPTCHA is selected and a score threshold above 0 is configured (v3). */
    public static boolean isRecaptchaV3Enabled(Controller controller) {
        // Example: a threshold of 0.5 selects v3, while 0.0 keeps v2.
        return PROVIDER_RECAPTCHA.equals(getCaptchaProvider(controller))
                && RecaptchaVerifier.scoreThreshold(controller) > 0.0;
    }

    /**
     * Verify a CAPTCHA response from the request, dispatching on the active provider.
     * <p>
     * reCAPTCHA reads {@code g-recaptcha-v3-token} (v3) or {@code g-recaptcha-response} (v2).
     * local reads {@code captcha-answer} and checks it via {@link LocalCaptcha}; a wrong answer is
     * counted against a rate limit keyed {@code "captcha-local-fail"} via {@link RequestUtil}.
     * none always passes.
     */
    public static boolean verifyCaptcha(Controller controller, HttpServletRequest request) {
        // Unknown provider values are verified as reCAPTCHA.
        switch (getCaptchaProvider(controller)) {
            case PROVIDER_LOCAL:
                // Fail open if the local CAPTCHA cannot be rendered: login is never blocked.
                if (!LocalCaptcha.isAvailable()) {
                    warnLocalCaptchaUnavailable();
                    return true;
                }
                boolean localOk = LocalCaptcha.verifyAnswer(request, request.getParameter("captcha-answer"));
                // A wrong answer counts toward the failure limit.
                if (!localOk) {
                    // Only wrong answers are counted, up to 15 within 300_000 ms (five minutes),
                    // under the key "captcha-local-fail".
                    RequestUtil.checkRateLimit(request, "captcha-local-fail", MAX_FAILED_ATTEMPTS, FAILURE_WINDOW_MILLIS);
                }
                return localOk;
            case PROVIDER_NONE:
                return true;
            case PROVIDER_RECAPTCHA:
            default:
                String secret = RecaptchaVerifier.secretKey(controller);
                String v3Token = request.getParameter("g-recaptcha-v3-token");
                String v2Response = request.getParameter("g-recaptcha-response");
                // A non-empty v3 token takes precedence, and the v2 response is checked only
                // without one. With neither present, verification fails.
                if (v3Token != null && !v3Token.isEmpty()) {
                    return RecaptchaVerifier.verifyWithScore(v3Token, secret, RecaptchaVerifier.scoreThreshold(controller));
                }
                if (v2Response != null && !v2Response.isEmpty()) {
                    return RecaptchaVerifier.verify(v2Response, secret);
                }
                return false;
        }
    }
}
