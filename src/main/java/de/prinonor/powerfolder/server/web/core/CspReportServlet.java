package de.prinonor.powerfolder.server.web.core;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Endpoint that accepts CSP violation reports posted by the browser.
 *
 * Pretty-prints the JSON body and logs it. Suppresses known-noise violations
 * from browser extensions and similar (see {@link #isIgnoredViolation}).
 */
public class CspReportServlet extends BaseWebServlet {
    /**
     * Caps the body at the first 10,000 lines. The lines are joined without separators, so a
     * pretty-printed report still parses as JSON.
     */
    private static final int MAX_REQUEST_BODY_CHARS = 10_000;
    /**
     * Longer reports are cut to 50,000 characters before logging, and "... (truncated)" is
     * appended.
     */
    private static final int MAX_LOGGED_REPORT_LENGTH = 50_000;

    private static final String MOZ_EXTENSION_SCHEME = "moz-extension";
    private static final String CHROME_EXTENSION_SCHEME = "chrome-extension";
    private static final String SAFARI_EXTENSION_SCHEME = "safari-extension";

    public CspReportServlet(Controller controller) {
        super(controller);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        // With CSP disabled, reports are acknowledged with 204 and the body is never read.
        if (!Boolean.TRUE.equals(ConfigurationServerEntry.WEB_CSP_ENABLE.getValueBoolean(getController()))) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }

        String body = req.getReader()
            .lines()
            .limit(MAX_REQUEST_BODY_CHARS)
            .collect(Collectors.joining());

        if (body.isBlank()) {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            return;
        }

        // A body that is valid JSON but not an object makes getAsJsonObject throw
        // IllegalStateException. That case is also logged as raw text.
        try {
            // Reports may be wrapped in "csp-report" or be the inner object directly.
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            JsonObject report = root.has("csp-report") ? root.getAsJsonObject("csp-report") : root;
            String blockedUri = report.has("blocked-uri") ? report.get("blocked-uri").getAsString() : "";
            String sourceFile = report.has("source-file") ? report.get("source-file").getAsString() : "";
            String violatedDirective = report.has("violated-directive") ? report.get("violated-directive").getAsString() : "";
            if (isIgnoredViolation(blockedUri, sourceFile, violatedDirective)) {
                // known-harmless noise
                logFine("CSP violation suppressed (browser/extension noise): " + blockedUri + " / " + sourceFile);
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                return;
            }
            String pretty = new GsonBuilder().setPrettyPrinting().create().toJson(root);
            if (pretty.length() > MAX_LOGGED_REPORT_LENGTH) {
                pretty = pretty.substring(0, MAX_LOGGED_REPORT_LENGTH) + "... (truncated)";
            }
            // In report-only mode the browser did not block anything, so the violation is logged
            // as a warning. In enforcing mode the content was already blocked, so it is logged at
            // info.
            if (Boolean.TRUE.equals(ConfigurationServerEntry.WEB_CSP_REPORT_ONLY.getValueBoolean(getController()))) {
                logWarning("CSP violation report received:\n" + pretty);
            } else {
                logInfo("CSP violation prevented and reported:\n" + pretty);
            }
   
        } catch (JsonSyntaxException | IllegalStateException e) {
            // Fall back to logging the raw body so we don't lose the report.
            logWarning("CSP Violation Report Received (invalid JSON): " + body);
        }
        // Every path answers 204, whether the report was logged, suppressed or unparseable.
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }

    /**
     * Return true for CSP violations we believe are browser-extension noise or other browser quirks, or
     * false if the violation is likely to reflect a real issue with PowerFolder (in that case
     * the violation will be logged, pretty-printed, by {@link #doPost}).
     */
    private boolean isIgnoredViolation(String blockedUri, String sourceFile, String violatedDirective) {
        if (sourceFile == null) {
            sourceFile = "";
        }
        if (blockedUri == null) {
            blockedUri = "";
        }
        if (violatedDirective == null) {
            violatedDirective = "";
        }
        String sourceLower = sourceFile.toLowerCase();

        // --- Browser extensions --------------

        if (sourceLower.startsWith(MOZ_EXTENSION_SCHEME) ||
            sourceLower.startsWith(CHROME_EXTENSION_SCHEME) ||
            sourceLower.startsWith(SAFARI_EXTENSION_SCHEME)) {
            return true;
        }

         // --- "Sandbox eval code" pseudo-violations --------------

        if ("inline".equalsIgnoreCase(blockedUri) &&
                ("sandbox eval code".equalsIgnoreCase(sourceFile) ||
                        violatedDirective.startsWith("script-src"))) {
            return true;
        }

         // --- Perplexity -------------------
        if (blockedUri.toLowerCase().contains("perplexity") || sourceLower.contains("perplexity")) {
            return true;
        }
        return false;
    }
}
