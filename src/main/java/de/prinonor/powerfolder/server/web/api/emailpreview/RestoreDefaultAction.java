/*
 * Restores one template or include to its default by reinstalling it into the custom directory,
 * after checking that a default exists.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Replaces the edited copy of a template or include with its default: {"restored": true}.
 */
@SuppressWarnings("serial")
public class RestoreDefaultAction extends AbstractEmailPreviewAction {

    public RestoreDefaultAction(Controller controller) {
        super(controller);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        // Null means 400 or 404 was already answered.
        String fileName = resolveFileName(request, response);
        if (fileName == null) {
            return;
        }
        // Checked before reinstalling, so a file without a default keeps its edited copy and is
        // answered 404.
        if (readDefault(fileName) == null) {
            notFound(request, response, "No default for " + fileName);
            return;
        }
        // Reinstalled into the same custom directory that readCurrent and isCustomized read.
        EmailTemplate.reinstall(getCustomTemplateDir(), fileName);
        logInfo("Email template " + fileName + " restored to default by "
            + getAccount().getUsername());
        sendJson(request, response, new JSONObject().put("restored", true));
    }
}
