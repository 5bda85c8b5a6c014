package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Tells whether a template or include has an edited copy: {"customized": true|false}.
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
        String fileName = resolveFileName(request, response);
        if (fileName == null) {
            return;
        }
        boolean customized = Files.isRegularFile(getCustomTemplateDir().resolve(fileName));
        sendJson(request, response, new JSONObject().put("customized", customized));
    }
}
