/*
 * Exposes the email preview API as one servlet. The constructor registers one action per
 * operation: rendering, checking customization, restoring one or all templates, reading and saving
 * source and styles, and sending a test mail. GET and POST are both handed to the inherited
 * callAction. The rendering and test-mail actions share a single EmailPreviewHelper.
 */
package de.prinonor.powerfolder.server.web.intern2;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.api.AbstractAPIServlet;
import de.prinonor.powerfolder.server.web.api.emailpreview.EmailPreviewHelper;
import de.prinonor.powerfolder.server.web.api.emailpreview.GetSourceAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.GetStylesAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.IsCustomizedAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.RenderAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.RestoreAllAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.RestoreDefaultAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.SaveSourceAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.SaveStylesAction;
import de.prinonor.powerfolder.server.web.api.emailpreview.SendTestEmailAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EmailPreviewServlet extends AbstractAPIServlet {

    public EmailPreviewServlet(Controller controller) {
        super(controller);
        // Created once per servlet and passed to the two actions that take it, so they work on the
        // same helper instance.
        EmailPreviewHelper helper = new EmailPreviewHelper(controller);

        addAction(new RenderAction(controller, helper));
        addAction(new IsCustomizedAction(controller));
        addAction(new RestoreDefaultAction(controller));
        addAction(new RestoreAllAction(controller));
        addAction(new GetSourceAction(controller));
        addAction(new SaveSourceAction(controller));
        addAction(new GetStylesAction(controller));
        addAction(new SaveStylesAction(controller));
        addAction(new SendTestEmailAction(controller, helper));
    }

    @Override
    protected void doGet(
        HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException, IOException
    {
        // GET and POST are routed identically; the action chosen by callAction decides what the
        // request does.
        callAction(request, response);
    }

    @Override
    protected void doPost(
            HttpServletRequest request,
            HttpServletResponse response)
            throws ServletException, IOException
    {
        callAction(request, response);
    }
}
