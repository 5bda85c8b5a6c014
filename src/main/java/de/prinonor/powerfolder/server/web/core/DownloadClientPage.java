/*
 * Binds a Velocity page to the client download template; its request hook adds nothing, so no
 * request-specific values are set before rendering.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadClientPage extends VelocityPage {

    public DownloadClientPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/download_client.vm";
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

    }

}
