/*
 * Renders one template with sample values through the shared helper and answers raw HTML, not
 * JSON. Rendering errors are answered with 500.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a template with sample values and answers the HTML (parameters "template",
 * "language").
 */
@SuppressWarnings("serial")
public class RenderAction extends AbstractEmailPreviewAction {

    /**
     * Passed in by the constructor, so one helper can serve several actions.
     */
    private final EmailPreviewHelper helper;

    public RenderAction(Controller controller, EmailPreviewHelper helper) {
        super(controller);
        this.helper = helper;
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        // Only templates are accepted here; an include name is answered 404, since resolveTemplate
        // does not look at includes.
        EmailTemplate template = resolveTemplate(request, response);
        if (template == null) {
            return;
        }
        // Rendered for the requesting admin's account, in the requested or detected language.
        String body = helper.renderTemplate(template, getLanguage(request), getAccount());
        if (body == null) {
            sendMessageWithStatus(request, response, "Error rendering template "
                + template.getFileName(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        // Content type and encoding are set before the writer is taken, so the UTF-8 encoding
        // applies to the body.
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(body);
        response.flushBuffer();
    }
}
