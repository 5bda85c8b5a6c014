package de.prinonor.powerfolder.server.web.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.util.Reject;

import java.util.logging.Logger;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.owasp.encoder.Encode;

/**
 * <P>
 * You can use this handler to all references added to the context. It must be
 * initialized with the context.
 * </P>
 * <P>
 * Normal String values will be HTML escaped. If a complete html block of Text
 * should be inserted, this can do this by using a {@link NullableText} object.
 * This object will be inserted unmodified into the context, i.e. unescaped.
 * </P>
 * IMPORTANT: Only use {@link NullableText} for completely static HTML and never
 * use free user input as value.
 */
public class HtmlEscapeHandler implements ReferenceInsertionEventHandler {

    private static final Logger LOGGER = Logger.getLogger(HtmlEscapeHandler.class.getName());
    /**
     * References named here are inserted without HTML escaping. Each entry matches bare, as
     * "$name", "$!name" or "${name}". Adding a name turns off escaping for it in every template.
     */
    private static final String[] SAFE_REFERENCE_NAMES = {
            "baseURL",
            "loginURL",
            "logoURL",
            "idpSelect",
            "resetURL",
            "loginUsernameURL",
            "registerInviteURL",
            "closeAccountURL",
            "ooUrl",
            "ooBackendUrl",
            "openURL",
            "ooRecent",
            "ooCurrentVersion",
            "downloadURL",
            "actionUrl",
            "access_token",
            "orgName",
            "permission",
            "maximum_exceeded.exception_max_users_reached",
            "maximum_exceeded.exception_max_users_reached_with_size",
            "maximum_exceeded.exception_max_folders_reached",
            "provider_buy_url",
            "provider_url_contact",
            "provider_url_wiki",
            "provider_accessibility_report_problem_url",
            "web_login_url",
            "web_imprint_url",
            "web_privacy_policy_url",
            "web_download_client_url",
            "web_download_client_x64_msi_url",
            "web_mac_client_url",
            "web_linux_client_url",
            "web_linux_client_deb32_url",
            "web_linux_client_deb64_url",
            "web_linux_client_rpm32_url",
            "web_linux_client_rpm64_url",
            "web_android_client_url",
            "web_ios_client_url",
            "web_thunderbird_addon_url",
            "web_outlook_addin_url",
            "messageLogin",
            "messageRegister",
            "messageLoginPopup",
            "messageLoginResellerPopup",
            "uploadFormDescription",
            "tos",
            "inlineUrl",
            "klass",
            "usernameText",
            "$t.get(\"mail.folder_invitation.folderstable\", $folderstableURL)",
            "$t.get(\"mail.folder_invitation.folderstable\", $folderURL)",
            "$t.get(\"mail.invitation.change_ownership.message\", $loginURL)",
            "customerLink",
            "invoiceLink",
            "emailStyles",
            "resetToken",
            "inviteToken",
            "processURL",
            "folderURL"
    };

    private HtmlEscapeHandler() {
    }

    /**
     * Attaches a new handler to the given context and always returns true. A null context is
     * rejected; the controller is not needed and may be null (EmailTemplate.render(context)).
     */
    public static boolean install(Controller controller, VelocityContext context) {
        Reject.ifNull(context, "Context");
        final EventCartridge ec = new EventCartridge();
        ec.addEventHandler(new HtmlEscapeHandler());
        ec.attachToContext(context);
        return true;
    }

    private static boolean isSafeReference(String referenceName) {
        if (referenceName == null) {
            return false;
        }
        // Provider URL references are considered safe
        if (referenceName.startsWith("$!provider_url_")) {
            return true;
        }

        for (String safe : SAFE_REFERENCE_NAMES) {
            if (safe.equals(referenceName) || ("$" + safe).equals(referenceName) || ("$!" + safe).equals(referenceName) || ("${" + safe + '}').equals(referenceName)) {
                return true;
            }
        }
        // A translation call passes unescaped only when it has no comma and no "$" after the
        // leading "$t". Example: "$t.get(\"x\", $y)" is escaped unless it is listed above.
        if (referenceName.startsWith("$t.get(")) {
            // e.g. $t.get("msg_custom_account_info_region_label")
            // Means: It's a translation call. No injections possible.
            return !(referenceName.contains(",") || referenceName.substring(2).contains("$"));
        }
        return false;
    }

    @Override
    public Object referenceInsert(String reference, Object value) {
        // These checks run in order. Null values, NullableText and listed references all return
        // before the type check, so non-String values under listed names also pass unchanged.
        if (value == null) {
            return null;
        }

        if (value instanceof NullableText) {
            return value;
        }

        if (isSafeReference(reference)) {
            return value;
        }

        if (!(value instanceof String)) {
            // value is no string
            // Most likely instance != text
            return value;
        }

        // Blank strings are returned unchanged.
        if (((String) value).isBlank()) {
            return value;
        }

        String result = Encode.forHtml((String) value);

        boolean messageLocalization = reference.startsWith("$t.get(\"mail.");
        // Mail translations keep line breaks: only the exact lowercase encoded "&lt;br&gt;" is
        // turned back into "<br>".
        if (messageLocalization) {
            result = result.replaceAll("&lt;br&gt;", "<br>");
        }
        if (reference.endsWith("originalURI")) {
            if (!result.toLowerCase().startsWith("http")) { // Potential URL should not be escaped again
                result = result.replaceAll("\\/", "/"); // Unwrap
            }
        }
        // Logging happens only when encoding changed the value. References containing "Password"
        // are masked, mail translations log at fine level, and everything else logs at info.
        if (!result.equals(value)) {
            if (reference != null && reference.contains("Password")) {
                LOGGER.fine("XSS escaped: " + reference + "=***");
            } else if (messageLocalization) {
                LOGGER.fine("XSS escaped: " + reference + "=" + result);
            } else {
                LOGGER.info("XSS escaped: " + reference + "=" + result);
            }
        }
        return result;
    }

}
