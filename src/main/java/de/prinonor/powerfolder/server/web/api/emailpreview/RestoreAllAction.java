/*
 * Restores every editable mail file in one request. Templates and includes with a classpath
 * default are reinstalled into the custom directory, and the styles copy is deleted. The answer
 * counts the files touched.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Replaces all edited copies (customizable templates, includes, mail styles) with their
 * defaults: {"restored": &lt;number of files&gt;}.
 */
@SuppressWarnings("serial")
public class RestoreAllAction extends AbstractEmailPreviewAction {

    public RestoreAllAction(Controller controller) {
        super(controller);
    }

    @Override
    public void execute(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        if (!checkPermissions(request, response)) {
            return;
        }
        Path dir = getCustomTemplateDir();
        int restored = 0;
        // Only customizable templates with a default are reinstalled; the rest are skipped and not
        // counted.
        for (EmailTemplate template : EmailTemplate.values()) {
            if (template.isCustomizable() && readDefault(template.getFileName()) != null) {
                EmailTemplate.reinstall(dir, template.getFileName());
                restored++;
            }
        }
        // Includes are restored under the same rule: only those with a default.
        for (String include : EmailTemplate.includeTemplates) {
            if (readDefault(include) != null) {
                EmailTemplate.reinstall(dir, include);
                restored++;
            }
        }
        // The styles file is deleted, not reinstalled, so readCurrent then falls back to the
        // default. It counts only if a copy existed; e.g. three templates, two includes and an
        // existing styles copy give 6.
        if (Files.deleteIfExists(dir.resolve(GetStylesAction.STYLES_FILE))) {
            restored++;
        }
        // Logged with the acting admin's username.
        logInfo("All email templates restored to default by " + getAccount().getUsername());
        sendJson(request, response, new JSONObject().put("restored", restored));
    }
}
