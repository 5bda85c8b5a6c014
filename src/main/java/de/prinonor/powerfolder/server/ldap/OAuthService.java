/*
 * Serves the authorization step of OAuth 2: isAuthorizationRequest recognizes a client's code
 * request, and createAuthCodeRedirect issues the code once the user is logged in. The redirect URI
 * and state must already be in the HTTP session; they are read from there, not from the current
 * request, and are removed once a code is issued. The code is a Token stored through the token
 * DAO, and only its secret goes back to the client in the redirect.
 */
package de.prinonor.powerfolder.server.ldap;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;
import org.apache.oltu.oauth2.common.message.types.ResponseType;

/**
 * The authorization step of OAuth 2 (authorization code grant): a registered client sends the
 * logged-in user here; once the user allows it, the client receives an authorization code at
 * its redirect URI. The code is a short-lived access token of the user's account, so the client
 * logs in with it like with any token.
 */
public class OAuthService extends PFComponent {

    /** How long the authorization code is valid. */
    private static final long CODE_VALID_MILLIS = 10 * 60 * 1000L;

    public OAuthService(Controller controller) {
        super(controller);
    }

    /**
     * @return true if the server offers OAuth authorization
     *         ({@link ConfigurationServerEntry#OAUTH_ENABLED}).
     */
    public boolean isEnabled() {
        return ConfigurationServerEntry.OAUTH_ENABLED.getValueBoolean(getController());
    }

    /**
     * @return true if the request asks for an authorization code (response_type=code).
     */
    public boolean isAuthorizationRequest(HttpServletRequest request) {
        // Both parts are required: response_type exactly "code" and a non-blank client_id. The
        // client id isn't checked against any registration here.
        return ResponseType.CODE.toString().equals(request.getParameter(OAuth.OAUTH_RESPONSE_TYPE))
            && StringUtils.isNotBlank(request.getParameter(OAuth.OAUTH_CLIENT_ID));
    }

    /**
     * Issues the authorization code for the logged-in account to the client whose request was
     * stored in the session (redirect_uri and state).
     *
     * @return the redirect URI with code and state; null if the session or the login is gone,
     *         in which case 401 was sent.
     */
    public String createAuthCodeRedirect(HttpServletRequest request,
        HttpServletResponse response) throws OAuthSystemException, IOException
    {
        // Passing false means a missing session isn't created, so a request without one ends in
        // 401.
        HttpSession session = request.getSession(false);
        Account account = WebAuth.getAccount();
        String redirectUri = session != null ? (String) session.getAttribute("redirect_uri")
            : null;
        String state = session != null ? (String) session.getAttribute("state") : null;
        // Sends 401 when nobody is logged in or no redirect URI waits in the session. Past this
        // point the session is non-null, because redirectUri could only come from it.
        if (account == null || StringUtils.isBlank(redirectUri)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return null;
        }
        // The code is valid for 10 minutes (600000 ms) and belongs to the logged-in account.
        Token code = Token.newAccessToken(CODE_VALID_MILLIS, account.createInfo(), null);
        // The secret is generated before the token is stored, and it is the value sent to the
        // client as code.
        String secret = code.generateSecret();
        DAOProvider.getInstance(getController()).getTokenDAO().store(code);
        // One code per authorization request.
        session.removeAttribute("redirect_uri");
        session.removeAttribute("state");
        logInfo(account + ": Allowed OAuth client at " + redirectUri);
        // Builds a 302 response only to take its location: redirectUri with code and state as
        // query parameters. The caller must send the redirect itself.
        return OAuthResponse.status(HttpServletResponse.SC_FOUND).location(redirectUri)
            .setParam(OAuth.OAUTH_CODE, secret).setParam(OAuth.OAUTH_STATE, state)
            .buildQueryMessage().getLocationUri();
    }
}
