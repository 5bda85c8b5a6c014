/*
 * Routes admin preference requests to one ServerConfigManager per servlet instance. GET picks what
 * to return by parameter precedence: a non-blank "key" first, then "category", then the whole
 * config. POST either runs a named action, answered with that action's status, or parses the whole
 * body as JSON and passes it with the "option" parameter to savePreferences. JSON errors, whether
 * from parsing or from the manager, become 400 with the exception message.
 */
package de.prinonor.powerfolder.server.web.config;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.security.ConfigAppPermission;
import de.prinonor.powerfolder.server.cluster.ServerContext;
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
 * <li>POST with "action" (form fields as parameters): restart, resetServices, testSmtp,
 * sendTestMail, validateShibboleth, validateLicense, validateWebUrl, osAccountUsage, testLdap;
 * answers {"message", "statusCode"} with the check's status. countLdap and importLdap (of the
 * saved LDAP configuration "ldapId") answer the JSON of their result.</li>
 * </ul>
 */
@SuppressWarnings("serial")
public class PreferencesServlet extends BaseWebServlet {

    private static final String OPTION_PARAM = "option";
    private static final String ACTION_PARAM = "action";

    /**
     * Created once in the constructor and shared by every request this servlet handles.
     */
    private final ServerConfigManager configManager;

    public PreferencesServlet(Controller controller) {
        super(controller);
        configManager = new ServerConfigManager(controller);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        // The permission check runs before any parameter is read or any config value is returned.
        requiresPermission(ConfigAppPermission.INSTANCE);
        String key = request.getParameter(ServerConfigManager.KEY_NAME);
        String category = request.getParameter(ServerConfigManager.CATEGORY_NAME);
        try {
            JSONObject json;
            // Key wins over category: key=a&category=b returns only entry a.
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
        String action = request.getParameter(ACTION_PARAM);
        // An "action" parameter takes precedence, and the body is then never parsed as JSON.
        if (StringUtils.isNotBlank(action)) {
            runAction(action, request, response);
            return;
        }
        JSONObject payload;
        try (Reader in = request.getReader()) {
            // The whole body is read into memory and must be a single JSON object. An empty body
            // or a JSON array fails here with 400.
            payload = new JSONObject(IOUtils.toString(in));
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, "Invalid JSON: " + e.getMessage(),
                StatusCode.BAD_REQUEST);
            return;
        }
        try {
            StatusCode code = configManager.savePreferences(
                request.getParameter(OPTION_PARAM), payload);
            // No JSON body is sent back; the manager's status code becomes the HTTP status.
            sendJSONObject(request, response, null, code.getCode());
        } catch (JSONException e) {
            sendMessageWithStatus(request, response, e.getMessage(), StatusCode.BAD_REQUEST);
        }
    }

    private void runAction(String action, HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // These fields are shared by several actions, so they are read once. An action ignores the
        // ones it does not use, and absent ones stay null.
        String host = request.getParameter("host");
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        // Boolean.parseBoolean yields true only for "true" in any case; an absent or other value
        // gives false.
        boolean plainDisabled = Boolean.parseBoolean(request.getParameter("plainDisabled"));
        switch (action) {
            case "restart":
                sendMessageWithStatus(request, response, action, configManager.restartServer());
                break;
            case "resetServices":
                sendMessageWithStatus(request, response, action, configManager.resetServices());
                break;
            case "testSmtp":
                sendMessageWithStatus(request, response, action,
                    configManager.testSmtpConnection(host, username, password, plainDisabled,
                        Boolean.parseBoolean(request.getParameter("ssl"))));
                break;
            case "sendTestMail":
                // A null error string means the mail went out. Otherwise the error text is sent as
                // the message with 500.
                String error = configManager.sendSmtpTestMail(host, username, password,
                    plainDisabled, request.getParameter("security"), request.getParameter("to"));
                sendMessageWithStatus(request, response, error == null ? action : error,
                    error == null ? StatusCode.OK : StatusCode.INTERNAL_SERVER_ERROR);
                break;
            case "validateShibboleth":
                sendMessageWithStatus(request, response, action,
                    configManager.validateShibbolethConfig(request.getParameter("feedUrl"),
                        request.getParameter("metadataUrl")));
                break;
            case "validateLicense":
                sendMessageWithStatus(request, response, action,
                    configManager.validateLicenseService(username, password));
                break;
            case "validateWebUrl":
                sendMessageWithStatus(request, response, action,
                    configManager.validateWebUrl(request.getParameter("hostname")));
                break;
            case "osAccountUsage":
                // Here the usage text itself is the message, and the status is always OK.
                sendMessageWithStatus(request, response, configManager.getOSAccountUsage(),
                    StatusCode.OK);
                break;
            // A blank "loginDn" is passed as the empty string, never null. The password comes from
            // the shared "password" field.
            case "testLdap":
                sendMessageWithStatus(request, response, action,
                    configManager.testLdapConnection(request.getParameter("url"),
                        request.getParameter("searchBase"), request.getParameter("userDN"),
                        password, StringUtils.isNotBlank(request.getParameter("loginDn"))
                            ? request.getParameter("loginDn") : "",
                        request.getParameter("ldapId"), getAccount(), getController()));
                break;
            case "countLdap":
                // Unlike the check actions, counting answers with the manager's JSON directly.
                sendJSONObject(request, response, configManager.countLdapAccounts(
                    request.getParameter("url"), request.getParameter("searchBase"),
                    request.getParameter("userDN"), password, request.getParameter("filter")));
                break;
            case "importLdap":
                LDAPConfiguration ldap = ServerContext.getInstance(getController())
                    .getLDAPConfiguration(Integer.parseInt(request.getParameter("ldapId")));
                // A configuration not found for the id and an import that returns null both end in
                // the same 500 message.
                JSONObject imported = ldap == null ? null : configManager.importLdapAccounts(ldap);
                if (imported == null) {
                    sendMessageWithStatus(request, response, "LDAP import failed",
                        StatusCode.INTERNAL_SERVER_ERROR);
                } else {
                    sendJSONObject(request, response, imported);
                }
                break;
            default:
                // Any other action name, including a misspelled one, gets 400 and nothing runs.
                sendMessageWithStatus(request, response, "Unknown action: " + action,
                    StatusCode.BAD_REQUEST);
        }
    }
}
