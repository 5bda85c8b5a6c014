/*
 * Signs ONLYOFFICE request JSON as a compact HS256 JWS, using the secret stored under the server
 * configuration entry for the ONLYOFFICE JWT. isJwtConfigured only reports whether that secret is
 * non-blank. signRequest copies the request, drops any "token" field and signs the rest. Every
 * failure, including a missing or too-short secret, becomes a RuntimeException.
 */
package de.prinonor.powerfolder.server.servlet;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.MACSigner;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class OnlyOfficeJwtSigner extends PFComponent {
    public static final String JWT_TYPE = "JWT";

    public OnlyOfficeJwtSigner(Controller controller) {
        super(controller);
    }

    public boolean isJwtConfigured() {
        return ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.hasNonBlankValue(getController());
    }

    public String signRequest(JSONObject oRequest) {
        try {
            // The string round-trip makes a separate copy, so removing "token" leaves the caller's
            // object unchanged and no existing token is signed into the payload.
            JSONObject oPayload = new JSONObject(oRequest.toString());
            if (oPayload.has("token")) {
                oPayload.remove("token");
            }

            JWSHeader jwsHeader = new JWSHeader.Builder(JWSAlgorithm.HS256).type(new JOSEObjectType(JWT_TYPE)).build();
            Payload requestBodyPayload = new Payload(oPayload.toString());
            JWSObject jwsObject = new JWSObject(jwsHeader, requestBodyPayload);

            String jwt = ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getValue(getController());
            // For HS256 the signer needs at least 32 bytes of UTF-8 key, so a shorter secret
            // throws here. A null value throws too, and the catch below handles both.
            MACSigner signer = new MACSigner(jwt.getBytes(StandardCharsets.UTF_8));
            jwsObject.sign(signer);
            return jwsObject.serialize();
        } catch (Exception e) {
            // The message names the configuration key so the missing or invalid secret can be
            // traced to its setting.
            throw new RuntimeException("Failed to sign ONLYOFFICE request. Make sure to configure JWT. " + ConfigurationServerEntry.WEB_INLINE_VIEW_ONLYOFFICE_JWT.getConfigKey(), e);
        }
    }
}
