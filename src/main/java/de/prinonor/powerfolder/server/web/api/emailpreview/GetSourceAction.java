/*
 * Answers the current Velocity text of one template or include: the resolved file name is read
 * from the custom copy or the default, then compared with the default to set the customized flag.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Answers the Velocity source of a template or include (the edited copy if there is one):
 * {"template": file name, "source": text, "customized": true|false}.
 */
@SuppressWarnings("serial")
public class GetSourceAction extends AbstractEmailPreviewAction {

    public GetSourceAction(Controller controller) {
        super(controller);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        // Null means a 400 or 404 has already been sent.
        String fileName = resolveFileName(request, response);
        if (fileName == null) {
            return;
        }
        String source = readCurrent(fileName);
        // Null means neither an edited copy nor a classpath default exists for this file name.
        if (source == null) {
            notFound(request, response, "No source for " + fileName);
            return;
        }
        // Reads the copy and the default a second time to compare them.
        boolean customized = isCustomized(fileName);
        sendJson(request, response, new JSONObject()
            .put("template", fileName)
            .put("source", source)
            .put("customized", customized));
    }
}
