/*
 * Lets a user who can no longer complete multi-factor login turn MFA off with a recovery phrase.
 * doRequest sends POST requests to recoverAccount and every other method, compared
 * case-insensitively, to showRecoverPage, which only fills the form's template context. A
 * successful recovery clears both the account's two-factor token and its stored recovery phrase in
 * one store call, then answers with a translated OK message; failures answer with plain HTTP
 * errors.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.web.core.VelocityPage;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;

/**
 * Page to recover account with MFA if things fail
 */
public class MfaRecoveryPage extends VelocityPage {

    public MfaRecoveryPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/account_recover.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {

        if ("POST".equalsIgnoreCase(request.getMethod())) {
            recoverAccount(request, resp);
        } else {
            showRecoverPage(request, resp);
        }
    }

    /***********************************************************************************************
     * Show the recover page, prefilled with the given username.
     *
     * @param request
     * @param resp
     * @throws IOException
     */
    private void showRecoverPage(HttpServletRequest request, HttpServletResponse resp) throws IOException {
        VelocityContext context = getContext();

        String username = request.getParameter("Username");

        // Only a missing parameter redirects; an empty Username still renders the page with an
        // empty prefill.
        if (username == null) {
            logInfo("MFA recovery page accessed without username. Redirecting to login.");
            resp.sendRedirect("/login");
            return;
        }
        logInfo(username + ": MFA recovery page accessed.");
        // Escaped because the value comes straight from the query string and is written into the
        // template.
        context.put("prefillUsername", VelocityTools.escapeXSite(username));
    }

    /***********************************************************************************************
     * Recover account
     *
     * @param request
     * @param resp
     */
    private void recoverAccount(HttpServletRequest request, HttpServletResponse resp) throws IOException {
        // Runs before any parameter checks or account lookup, so every POST, including wrong
        // phrases and unknown names, counts toward the limit of 5 per 60,000 ms under the
        // "mfa-recover" key.
        RequestUtil.checkRateLimit(request, "mfa-recover", 5, 60000L);

        String username = request.getParameter("username");
        String recoveryPhrase = request.getParameter("recoveryPhrase");
        if (!StringUtils.isBlank(username) && !StringUtils.isBlank(recoveryPhrase)) {
            // The name is lowercased and trimmed only for the lookup, so " Alice " finds the
            // account stored as "alice"; the log lines below still show the raw input.
            Account acc = getDAOProvider().getAccountDAO().findByUsername(username.toLowerCase().trim());
            if (acc == null) {
                logWarning(username + ": MFA recovery failed. Account not found.");
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            if (!acc.recoveryPhraseMatches(recoveryPhrase.toCharArray())) {
                logWarning(username + ": MFA recovery failed. Invalid recovery phrase.");
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }

            // Both values are cleared before the single store call, so the account is persisted
            // with neither a two-factor token nor a recovery phrase.
            acc.setTwoFactorAuthenticationToken(null);
            acc.setEncodedRecoveryPhrase(null);
            getDAOProvider().getAccountDAO().store(acc);
            logInfo(username + ": MFA recovery successful. MFA disabled for account.");
            sendMessageWithStatus(request, resp, t(request, "api.data_updated"), StatusCode.OK);

        } else {
            // Reached when either parameter is null, empty or only whitespace.
            logWarning("Invalid MFA recovery request. Missing username or recovery phrase.");
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
    }
}
