/*
 * Answers the shared mail CSS with its customized flag. Unlike the other actions it reads no
 * parameters, since there is only one styles file.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.velocity.AccountContextFiller;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Answers the CSS of the mails (context key "emailStyles"): {"styles": text, "customized":
 * true|false}; "" if there are none.
 */
@SuppressWarnings("serial")
public class GetStylesAction extends AbstractEmailPreviewAction {

    /**
     * Shared with RestoreAllAction, which deletes this file to restore the default.
     */
    static final String STYLES_FILE = AccountContextFiller.EMAIL_STYLES_FILE;

    public GetStylesAction(Controller controller) {
        super(controller);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        // A missing copy and a missing default both give null, which is answered as "" instead of
        // 404.
        String styles = readCurrent(STYLES_FILE);
        boolean customized = isCustomized(STYLES_FILE);
        sendJson(request, response, new JSONObject()
            .put("styles", styles != null ? styles : "")
            .put("customized", customized));
    }
}
