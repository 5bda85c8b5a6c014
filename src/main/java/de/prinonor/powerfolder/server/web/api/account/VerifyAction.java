/*
 * Handles the link from the address-verification mails: it reads name, token and e-mail, and asks
 * the account service to verify them for the named account. It stores the outcome in the session
 * and then redirects to /verify_email. The permission check always passes because the token itself
 * is checked by verifyEmail.
 */
package de.prinonor.powerfolder.server.web.api.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.account.AccountServiceImpl;
import de.prinonor.powerfolder.server.web.account.VerifyEmailPage;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The link of the "add e-mail address" and "merge accounts" mails
 * (wapi/accounts?action=verify&amp;name=&amp;token=&amp;email=): adds the address to the named
 * account or merges the account holding it, and shows the result on /verify_email. The token
 * is the proof, so no login is needed.
 */
@SuppressWarnings("serial")
public class VerifyAction extends AbstractAPIAction {

    public VerifyAction(Controller controller) {
        super(controller);
    }

    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return true;
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        String name = request.getParameter("name");
        String token = request.getParameter("token");
        String email = request.getParameter("email");
        // All three parameters are required, and any blank one gives a 400 before any lookup.
        if (StringUtils.isBlank(name) || StringUtils.isBlank(token)
            || StringUtils.isBlank(email))
        {
            missingParameters(request, response, "name, token, email");
            return;
        }
        Account account = getDAOProvider().getAccountDAO().findByUsername(name);
        // An unknown username short-circuits to false without calling the service, so it ends in
        // the same failed message as a wrong token. The cast requires the registered
        // AccountService to be an AccountServiceImpl.
        boolean verified = account != null && ((AccountServiceImpl) getService(
            AccountService.class)).verifyEmail(account, token, email);
        logInfo(name + ": E-mail " + email + (verified ? " verified" : " not verified"));
        // The result travels in the session because the redirect starts a new request, and it is
        // stored under VerifyEmailPage's keys.
        HttpSession session = request.getSession();
        session.setAttribute(VerifyEmailPage.VERIFY_MESSAGE_KEY, verified
            ? t(request, "verify_email.successful", email)
            : t(request, "verify_email.failed"));
        session.setAttribute(VerifyEmailPage.VERIFY_SUCCESS_KEY, verified);
        response.sendRedirect(getURL("/verify_email"));
    }
}
