/*
 * Emails a rendered preview of an email template to the address in the "email" parameter. It
 * checks permissions, resolves the template, validates the address, renders the body via the
 * helper for the request language and account, then sends it through the mail service and writes a
 * JSON result. Each failed step returns early.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.servlet.MailService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a test email with the rendered template to the specified address.
 */
public class SendTestEmailAction extends AbstractEmailPreviewAction {

    private final EmailPreviewHelper helper;

    public SendTestEmailAction(Controller controller,
                               EmailPreviewHelper helper) {
        super(controller);
        this.helper = helper;
    }

    @Override
    public void execute(HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        if (!checkPermissions(req, res)) {
            return;
        }

        EmailTemplate template = resolveTemplate(req, res);
        if (template == null) {
            return;
        }

        String email = req.getParameter("email");
        // Whitespace-only addresses count as missing; the trimmed value is mailed, while the log
        // shows the raw parameter.
        if (email == null || email.trim().isEmpty()) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Missing email parameter");
            return;
        }

        String lang = getLanguage(req);
        String body = helper.renderTemplate(template, lang, getAccount());
        if (body == null) {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Error rendering template");
            return;
        }

        // For a template file named "welcome.html" the subject becomes "[Preview] welcome.html".
        String subject = "[Preview] " + template.getFileName();
        boolean sent = MailService.getInstance(getController())
                .sendMail(email.trim(), subject, body);

        if (sent) {
            logInfo("Sent test email '%s' to %s", subject, email);
            res.getWriter().write("{\"sent\":true}");
        } else {
            // A failed send does not call sendError, so the failure shows only in the JSON body.
            res.getWriter().write(
                    "{\"sent\":false,\"reason\":"
                            + "\"Failed to send. Check mail server"
                            + " configuration.\"}");
        }
    }
}
