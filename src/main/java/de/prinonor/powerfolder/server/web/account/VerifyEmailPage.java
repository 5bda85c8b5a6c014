/*
 * Shows, once, the result of an email verification that earlier code left in the session. The
 * message and success flag are read and then removed, so a reload, or a visit without them,
 * redirects to the login page.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.core.VelocityPage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Page for email address verification.
 */
public class VerifyEmailPage extends VelocityPage {

    public static final String VERIFY_MESSAGE_KEY = "verifyEmail.message";
    public static final String VERIFY_SUCCESS_KEY = "verifyEmail.successful";

    public VerifyEmailPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/verify_email.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // getSession(false) creates no session. With none, message stays null and the request
        // redirects below, so later session use is always on a non-null session.
        HttpSession session = request.getSession(false);
        String message = session != null
                ? (String) session.getAttribute(VERIFY_MESSAGE_KEY)
                : null;
        // Only Boolean.TRUE counts as success; a missing attribute or one of another type means
        // failure.
        boolean successful = session != null
                && Boolean.TRUE.equals(
                        session.getAttribute(VERIFY_SUCCESS_KEY));

        if (message == null) {
            response.sendRedirect("/login");
            return;
        }

        // clear session attributes
        session.removeAttribute(VERIFY_MESSAGE_KEY);
        session.removeAttribute(VERIFY_SUCCESS_KEY);

        getContext().put("verificationSuccessful", successful);
        getContext().put("message", message);
        // Success leads to /myaccount with the label_my_account button; failure leads to /login
        // with action_log_in.
        getContext().put("targetURI", successful ? "/myaccount" : "/login");
        getContext().put("buttonKey",
                successful ? "label_my_account" : "action_log_in");
    }
}
