package de.prinonor.powerfolder.server.web.config;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.ConfigAppPermission;
import de.prinonor.powerfolder.server.web.core.BaseWebServlet;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.Reader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The admin preferences API (web starter: "/admin/preferences") over
 * {@link ServerConfigManager}; needs the permission to configure the server.
 * <ul>
 * <li>GET: with "key" the one entry, with "category" (a section name) that section, else the
 * whole config, as JSON.</li>
 * <li>POST: the body is a JSON object of config keys (or, with option=category, of sections),
 * saved and applied; answers with the resulting status (200/201, else the error status).</li>
 * </ul>
 */
@SuppressWarnings("serial")
public class PreferencesServlet extends BaseWebServlet {

    private static final String OPTION_PARAM = "option";

    private final ServerConfigManager configManager;

    public PreferencesServlet(Controller controller) {
        super(controller);
        configManager = new ServerConfigManager(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        requiresPermission(ConfigAppPermission.INSTANCE);
        String key = request.getParameter(ServerConfigManager.KEY_NAME);
        String category = request.getParameter(ServerConfigManager.CATEGORY_NAME);
        try {
            JSONObject json;
            if (StringUtils.isNotBlank(key)) {
                json = configManager.getConfigEntry(key);
            } else if (StringUtils.isNotBlank(category)) {
                json = configManager.getConfigCategory(category);
            } else {
                json = configManager.getAllConfig();
            }
            sendJSONObject(request, response, json);
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, e.getMessage(), StatusCode.BAD_REQUEST);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        requiresPermission(ConfigAppPermission.INSTANCE);
        JSONObject payload;
        try (Reader in = request.getReader()) {
            payload = new JSONObject(IOUtils.toString(in));
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, "Invalid JSON: " + e.getMessage(),
                StatusCode.BAD_REQUEST);
            return;
        }
        try {
            StatusCode code = configManager.savePreferences(
                request.getParameter(OPTION_PARAM), payload);
            sendJSONObject(request, response, null, code.getCode());
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, e.getMessage(), StatusCode.BAD_REQUEST);
        }
    }
}
