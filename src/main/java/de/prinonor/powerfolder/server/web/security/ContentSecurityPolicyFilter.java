/*
 * Servlet filter that, when CSP is enabled in server configuration, gives each request a fresh
 * nonce, stores it as a request attribute and sends a Content-Security-Policy header or its
 * Report-Only form. Policies are built per variant with a $cspNonce placeholder, cached for a
 * minute and filled in per request. The static putCspNonce methods copy the nonce into a Velocity
 * context, so this filter must run before rendering.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.server.stripe.util.StripeUtils;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.OnlyOfficeUtils;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.UtmTrackingUtil;
import de.prinonor.powerfolder.util.WOPIUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

public class ContentSecurityPolicyFilter implements Filter {
    /**
     * Request attribute and Velocity context key for the nonce; doFilter writes it and putCspNonce
     * reads it, so both must use the same name.
     */
    private static final String NONCE_ATTRIBUTE = "cspNonce";
    private static final boolean CSP_ENABLED_DEFAULT = true;
    private static final boolean CSP_DISABLED_DEFAULT = false;
    private static final String CSP_REPORT_PATH = "/csp-report";
    private static final String GOOGLE_ORIGIN = "https://www.google.com";
    private static final String GOOGLE_DE_ORIGIN = "https://www.google.de";
    private static final String GOOGLE_TAG_MANAGER_ORIGIN = "https://www.googletagmanager.com";
    private static final String GOOGLE_ADS_ORIGIN = "https://www.googleadservices.com";
    private static final String DOUBLECLICK_ORIGIN = "https://googleads.g.doubleclick.net";

    /** path prefixes which require 'unsafe-eval' to work (OnlyOffice) */
    private static final String[] PUBLIC_PATH_PREFIXES = {"/open", "/onlyoffice", "/wopi/files"};

    private final Controller controller;
    /**
     * Holds the built policies under two keys, "policies" and "policies_oo", with a one-minute
     * lifetime; getValidEntry returning null triggers a rebuild.
     */
    private final SimpleCache<String, String> policyCache = new SimpleCache<>(1L, TimeUnit.MINUTES);
    /**
     * Static handle to the most recently constructed filter; if several are created, only the last
     * one is reachable from the static methods.
     */
    private static ContentSecurityPolicyFilter instance;

    public ContentSecurityPolicyFilter(Controller controller) {
        this.controller = controller;
        instance = this;
    }

    /**
     * Invalidates the cached CSP policies so they are rebuilt on the next request.
     */
    public static void invalidatePolicyCache() {
        if (instance != null) {
            instance.policyCache.invalidateAll();
        }
    }

    /**
     * Adds the CSP nonce to the Velocity Context
     *
     * @param context the context to add the nonce to
     * @param req     request possibly containing the nonce
     * @return true if the nonce was present
     */
    public static boolean putCspNonce(VelocityContext context, ServletRequest req) {
        return putCspNonce(context, req, false);
    }

    /**
     * With silent set, a missing nonce returns false without logging; otherwise a warning with a
     * stack trace is logged when CSP is enabled.
     */
    public static boolean putCspNonce(VelocityContext context, ServletRequest req, boolean silent) {
        String nonce = (String) req.getAttribute(NONCE_ATTRIBUTE);
        // A null or blank attribute counts as missing, e.g. when the request did not pass through
        // doFilter or CSP was disabled there.
        if (StringUtils.isNotBlank(nonce)) {
            context.put(NONCE_ATTRIBUTE, nonce);
            return true;
        } else {
            // If CSP is enabled, this is likely a bug
            if (!silent && isCspEnabled()) {
                Logger.getLogger(ContentSecurityPolicyFilter.class.getName()).log(Level.WARNING,
                        "CSP nonce missing for " + req, new StackDump());
            }
            return false;
        }
    }

    private static boolean isCspEnabled() {
        // With no instance yet, CSP counts as enabled, so missing nonces are still reported.
        return instance == null || ConfigurationServerEntry.WEB_CSP_ENABLE.getValueBoolean(instance.controller);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletResponse resp = (HttpServletResponse) servletResponse;

        // Configuration is read on every request; when disabled, no nonce attribute is set and no
        // header is sent, but the chain still runs.
        if (ConfigurationServerEntry.WEB_CSP_ENABLE.getValueBoolean(controller)) {
            boolean requiresUnsafeEval = isExemptRequest(servletRequest);

            // A new id per request, set as an attribute before the chain runs so templates
            // rendered downstream can embed it.
            String nonce = IdGenerator.makeId();
            servletRequest.setAttribute(NONCE_ATTRIBUTE, nonce);
            String policy = buildPolicy(nonce, requiresUnsafeEval);

            // Report-only mode sends the same policy under the header that browsers report on
            // rather than enforce.
            if (ConfigurationServerEntry.WEB_CSP_REPORT_ONLY.getValueBoolean(controller)) {
                resp.setHeader("Content-Security-Policy-Report-Only", policy);
            } else {
                resp.setHeader("Content-Security-Policy", policy);
            }
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

    private String buildPolicy(String nonce, boolean requiresUnsafeEval) {
        // Two variants are cached: requests under the exempt prefixes get the policy with eval
        // allowed, all others get the plain one.
        String policyKey = requiresUnsafeEval ? "policies_oo" : "policies";
        String policy = policyCache.getValidEntry(policyKey);
        if (policy == null) {
            policy = buildCspPolicy(requiresUnsafeEval);
            policyCache.put(policyKey, policy);
        }
        // The cached text holds the literal $cspNonce placeholder; e.g. nonce "abc" turns
        // 'nonce-$cspNonce' into 'nonce-abc', so one cached policy serves all requests.
        return policy.replace("$cspNonce", nonce);
    }

    /**
     * Each added origin is prefixed with a space, so the result is either empty or starts with a
     * space, which callers rely on when appending it.
     */
    private String buildAllowedOrigins() {
        String allowed = "";
        if ("recaptcha".equals(CaptchaUtil.getCaptchaProvider(controller)) && RecaptchaVerifier.isConfigured(controller)) {
            allowed += " " + GOOGLE_ORIGIN + " https://www.gstatic.com";
        }

        if (UtmTrackingUtil.isGoogleAdsConversionTrackingEnabled(controller)) {
            // The captcha branch may already have added GOOGLE_ORIGIN; this avoids listing it
            // twice.
            if (!allowed.contains(GOOGLE_ORIGIN)) {
                allowed += " " + GOOGLE_ORIGIN;
            }
            allowed += " " + GOOGLE_DE_ORIGIN + " " + GOOGLE_TAG_MANAGER_ORIGIN + " "
                    + GOOGLE_ADS_ORIGIN + " " + DOUBLECLICK_ORIGIN;
        }

        if (AmplitudeTracker.getInstance().isEnabled()) {
            allowed += " https://*.amplitude.com";
        }

        if (OnlyOfficeUtils.isEnabled(controller)) {
            allowed += " " + OnlyOfficeUtils.getURL(controller);
        }

        if (WOPIUtils.isEnabled(controller)) {
            allowed += " " + WOPIUtils.getURL(controller);
        }

        if (StripeUtils.isEnabled(controller)) {
            allowed += " https://files.stripe.com";
        }

        if (ConfigurationServerEntry.REGISTER_ACCOUNT_SHOW_ADDRESS_FIELDS.getValueBoolean(controller)) {
            allowed += " " + OPEN_PLZ_ORIGIN;
        }
        return allowed;
    }

    private static final String OPEN_PLZ_ORIGIN = "https://openplzapi.org";

    private String buildCspPolicy(boolean requiresUnsafeEval) {

        List<String> cspConfig = new ArrayList<>();
        // script-src
        String self = "'self'";
        // The nonce is left as the $cspNonce placeholder here and substituted per request in
        // buildPolicy.
        String scriptSrcOption = self + " 'nonce-$cspNonce' " + buildAllowedOrigins();
        if (requiresUnsafeEval) {
            // Check and add 'unsafe-eval' - required by OnlyOffice
            scriptSrcOption += " 'unsafe-eval' 'wasm-unsafe-eval'";
        }
        cspConfig.add("script-src " + scriptSrcOption);
        // object-src
        cspConfig.add("object-src " + self);
        // img-src
        String imgSrcOption = self + " " + buildAllowedOrigins();
        cspConfig.add("img-src " + imgSrcOption + " data:");
        // font-src
        cspConfig.add("font-src " + self + " data:");
        // connect-src
        String connetSrcOption = self + buildAllowedOrigins();
        // No space after 'self' is needed because the origin list already begins with one when it
        // is non-empty.
        cspConfig.add("connect-src " + connetSrcOption);

        if (AmplitudeTracker.getInstance().isEnabled()) {
            // Allow workers from blob for Amplitude
            cspConfig.add("worker-src " + self + " blob:");
        }

        // form-action
        // Allow posting back to other WEB servers in cluster as well.
        String formActionOption = self + buildAllowedOrigins() + " " + getServerWebOrigins();
        // Also lists every server's web URL from the server DAO so forms can post to other cluster
        // nodes; an empty server list leaves just a trailing space.
        cspConfig.add("form-action " + formActionOption);

        // report-uri
        if (StringUtils.isNotBlank(CSP_REPORT_PATH)) {
            cspConfig.add("report-uri " + CSP_REPORT_PATH);
        }

        return String.join("; ", cspConfig);
    }

    private String getServerWebOrigins() {
        return DAOProvider.getInstance(controller).getServerDAO().getAllServers().stream()
                .map(ServerInfo::getWebUrl)
                .collect(Collectors.joining(" "));
    }

    private static boolean isExemptRequest(ServletRequest servletRequest) {
        boolean requiresUnsafeEval = false;

        if (servletRequest instanceof HttpServletRequest) {
            HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
            // Matches on the full request URI by plain prefix, so "/open" also matches "/openfoo",
            // and a context path in front would prevent a match.
            String pathInfo = httpServletRequest.getRequestURI();
            if (pathInfo != null) {
                for (String prefix : PUBLIC_PATH_PREFIXES) {
                    if (pathInfo.startsWith(prefix)) {
                        return true;
                    }
                }
            }
        }
        return requiresUnsafeEval;
    }

    @Override
    public void destroy() {
    }
}
