/*
 * Serves the files API, whose only registered action is rename. GET and POST both go to
 * callAction, so the action may be sent either way.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.api.file.RenameAction;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The files API (web starter: "/api/files/*"): the file is named by the path after the prefix,
 * "/api/files/&lt;base64 folder id&gt;/&lt;relative path&gt;" (WebRequestContext), the action by
 * the parameter "action" (action=rename&amp;oldName=..&amp;newName=..).
 */
@SuppressWarnings("serial")
public class FilesAPIServlet extends AbstractAPIServlet {

    public FilesAPIServlet(Controller controller) {
        super(controller);
        // Registered under its derived name, "rename".
        addAction(new RenameAction(controller));
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        callAction(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        callAction(request, response);
    }
}
