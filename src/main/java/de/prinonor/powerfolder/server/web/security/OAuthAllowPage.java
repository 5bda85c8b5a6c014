/*
 * Serves the consent step of the OAuth authorization-code flow on a Velocity template. A first
 * request carrying an authorization request is validated. Its state and redirect_uri are saved in
 * the existing HTTP session, and the client's host is put into the template context for the user
 * to confirm. A later request carrying an allow parameter has OAuthService build the auth-code
 * redirect, which the browser is then sent to. A decline parameter ends the session and goes back
 * to the login page.
 */
package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.ldap.OAuthService;
import de.prinonor.powerfolder.server.web.core.VelocityPage;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.oltu.oauth2.common.exception.OAuthSystemException;

public class OAuthAllowPage extends VelocityPage {

    private static final String ERR_NOT_SUPPORTED = "api.oauth.not_supported";

    private static final String ERR_PARAMETER_INVALID = "api.oauth.parameter_missing_or_invalid";

    private static final String ERR_SESSION_EXPIRED = "api.oauth.session_expired";

    private static final String DECLINE_PARAM = "decline";

    private static final String LOGIN_PAGE = "login";

    private static final String WWW_PREFIX = "www.";

    private static final String ALLOW_PARAM = "allow";

    public OAuthAllowPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/oauth_allow.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        OAuthService oAuthService = new OAuthService(getController());

        // OAuth must be enabled
        if (!oAuthService.isEnabled()) {
            // Answers 503 before requiresLogin runs or any request parameter is looked at.
            sendError(request, response, t(request, ERR_NOT_SUPPORTED), 503);
            return;
        }
        requiresLogin();

        try {
            if (oAuthService.isAuthorizationRequest(request)) {
                String clientId = request.getParameter("client_id");
                String state = request.getParameter("state");
                String redirectUri = request.getParameter("redirect_uri");

                if (StringUtils.isBlank(clientId) || StringUtils.isBlank(state) || StringUtils.isBlank(redirectUri)) {
                    sendError(request, response, t(request, ERR_PARAMETER_INVALID), 401);
                    return;
                }
                if (!getDAOProvider().getOAuthClientDAO().exists(clientId)) {
                    sendError(request, response, t(request, ERR_PARAMETER_INVALID), 401);
                    return;
                }

                // getSession(false) never creates a session. Without one there is nowhere to keep
                // state and redirect_uri for the later allow step, so the request is refused.
                HttpSession session = request.getSession(false);
                if (Objects.isNull(session)) {
                    sendError(request, response, t(request, ERR_SESSION_EXPIRED), 401);
                    return;
                }

                session.setAttribute("state", state);
                session.setAttribute("redirect_uri", redirectUri);

                String clientHost = hostOf(redirectUri);
                getContext().put("OAuthClient", clientHost);

                logInfo("Incoming OAuth auth code request from "+clientHost+"/"+clientId+". Waiting for user " + getAccount() + " to allow/decline the request...");

            } else {
                if (request.getParameterMap().containsKey(ALLOW_PARAM)) {
                    String codeRedirectUrl = oAuthService.createAuthCodeRedirect(request, response);
                    // A blank URL means this method returns without writing anything itself;
                    // whatever createAuthCodeRedirect put on the response stands.
                    if (StringUtils.isBlank(codeRedirectUrl)) {
                        return;
                    }

                    logInfo("Sending auth code to OAuth client " + hostOf(codeRedirectUrl));

                    // Forward to resource server client
                    response.sendRedirect(codeRedirectUrl);

                } else if (request.getParameterMap().containsKey(DECLINE_PARAM)) {
                    request.getSession(false).invalidate();
                    response.sendRedirect(getURL(LOGIN_PAGE));
                }
            }
        } catch (OAuthSystemException | URISyntaxException | IOException e) {
            // URI parse errors from hostOf, OAuth system errors and I/O errors all end in a bare
            // 500.
            response.sendError(500);
        }
    }

    private static String hostOf(String url) throws URISyntaxException {
        String host = new URI(url).getHost();
        if (host != null && host.startsWith(WWW_PREFIX)) {
            host = host.substring(4);
        } else if (host == null) {
            host = url;
        }
        return host;
    }
}
