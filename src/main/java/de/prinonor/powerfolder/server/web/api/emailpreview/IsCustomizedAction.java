/*
 * Answers only whether the resolved template or include has a copy that differs from its default,
 * without sending its text.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Tells whether a template or include was edited (its copy differs from the default):
 * {"customized": true|false}.
 */
@SuppressWarnings("serial")
public class IsCustomizedAction extends AbstractEmailPreviewAction {

    public IsCustomizedAction(Controller controller) {
        super(controller);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        // Null means the request was already answered 400 or 404.
        String fileName = resolveFileName(request, response);
        if (fileName == null) {
            return;
        }
        // With no copy this is false even when no default exists either.
        boolean customized = isCustomized(fileName);
        sendJson(request, response, new JSONObject().put("customized", customized));
    }
}
