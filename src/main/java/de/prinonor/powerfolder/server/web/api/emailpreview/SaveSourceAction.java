/*
 * Saves a user-edited email template. The request must pass the permission check and the file name
 * must resolve. The source is then parsed with Velocity purely as a syntax check. Only a source
 * that parses is written to the custom template directory through writeCustom, logged with the
 * acting account and answered with JSON. Each failing step answers the request itself and stops,
 * so a rejected request never touches the disk.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.runtime.RuntimeSingleton;
import org.apache.velocity.runtime.parser.ParseException;
import org.json.JSONObject;

/**
 * Stores an edited copy of a template or include (parameters "template", "source"). A source
 * with a Velocity syntax error is refused with 400: {"saved": true}.
 */
@SuppressWarnings("serial")
public class SaveSourceAction extends AbstractEmailPreviewAction {

    static final String SOURCE_PARAM = "source";

    public SaveSourceAction(Controller controller) {
        super(controller);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        // A null name means resolveFileName has already answered the request, so the only thing
        // left is to return.
        String fileName = resolveFileName(request, response);
        if (fileName == null) {
            return;
        }
        String source = request.getParameter(SOURCE_PARAM);
        if (source == null) {
            missingParameters(request, response, SOURCE_PARAM);
            return;
        }
        try {
            // The parse result is thrown away. Parsing only makes a malformed source fail before
            // anything on disk changes, and the parser's message goes back with 400.
            RuntimeSingleton.parse(new StringReader(source), fileName);
        } catch (ParseException e) {
            sendMessageWithStatus(request, response, "Template syntax error: " + e.getMessage(),
                HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        writeCustom(fileName, source);
        logInfo("Email template " + fileName + " changed by " + getAccount().getUsername());
        sendJson(request, response, new JSONObject().put("saved", true));
    }

    /**
     * Writes the file in the custom template directory through a temporary file.
     */
    void writeCustom(String fileName, String content) throws IOException {
        Path dir = getCustomTemplateDir();
        Files.createDirectories(dir);
        // The temporary file lives in the target directory, so the move stays on one file system
        // and can be atomic. Readers see either the old file or the complete new one.
        Path temp = Files.createTempFile(dir, fileName, ".tmp");
        try {
            Files.writeString(temp, content, StandardCharsets.UTF_8);
            Files.move(temp, dir.resolve(fileName), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary path no longer exists and this does nothing.
            // After a failed write or move it removes the partial file.
            Files.deleteIfExists(temp);
        }
    }
}
