/*
 * Saves the mail style sheet. The request must pass a permission check, and any text containing
 * '<' is refused. The sheet is written as GetStylesAction.STYLES_FILE into the custom template
 * directory through a temporary file and an atomic move. The change is then logged with the
 * account and answered with JSON. A rejected request returns before the directory is created or
 * touched.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Stores the CSS of the mails (parameter "styles"): {"saved": true}. A style sheet must not
 * contain "&lt;" (it is put into the mails unescaped).
 */
@SuppressWarnings("serial")
public class SaveStylesAction extends AbstractEmailPreviewAction {

    static final String STYLES_PARAM = "styles";

    public SaveStylesAction(Controller controller) {
        super(controller);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        String styles = request.getParameter(STYLES_PARAM);
        if (styles == null) {
            missingParameters(request, response, STYLES_PARAM);
            return;
        }
        // Any '<' at all is refused, not only tags. For example "a{} </style>" gets 400 and
        // nothing is stored.
        if (styles.contains("<")) {
            sendMessageWithStatus(request, response, "Styles must not contain '<'",
                HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        Path dir = getCustomTemplateDir();
        Files.createDirectories(dir);
        // This follows the same write-then-rename steps as SaveSourceAction.writeCustom. A failed
        // write leaves the previous style sheet in place, and the finally block drops the leftover
        // temporary file.
        Path temp = Files.createTempFile(dir, GetStylesAction.STYLES_FILE, ".tmp");
        try {
            Files.writeString(temp, styles, StandardCharsets.UTF_8);
            Files.move(temp, dir.resolve(GetStylesAction.STYLES_FILE),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
        logInfo("Email styles changed by " + getAccount().getUsername());
        sendJson(request, response, new JSONObject().put("saved", true));
    }
}
