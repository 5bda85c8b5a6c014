/*
 * Builds the admin page for previewing email templates. It lists the customizable templates and
 * the shared include templates that exist in either the default or the custom template directory.
 * Each appears as a name/filename map sorted by filename, and the page also adds the available
 * languages and the configured admin address for the template.
 */
package de.prinonor.powerfolder.server.web.intern2;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.web.core.VelocityPage;
import de.prinonor.powerfolder.util.Translator;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.app.Velocity;

public class EmailPreviewPage extends VelocityPage {

    /**
     * Orders entries by their "filename" value; every map built by createEntry has that key.
     */
    private static final Comparator<Map<String, String>> BY_FILENAME =
            Comparator.comparing(m -> m.get("filename"));

    public EmailPreviewPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/intern/email_preview.vm";
    }

    @Override
    public void doRequest(HttpServletRequest req, HttpServletResponse resp) {
        // Admins only, as the preview API the page drives (and it shows the admin address).
        requiredAdminPermission();

        // Templates that are not customizable, or whose file exists in neither directory, are left
        // out; the enum constant name becomes the entry's name.
        List<Map<String, String>> emailTemplates = Stream
            .of(EmailTemplate.values())
            .filter(EmailTemplate::isCustomizable)
            .filter(c -> templateExists(c.getFileName()))
            .map(c -> createEntry(c.name(), c.getFileName()))
            .sorted(BY_FILENAME)
            .collect(Collectors.toList());

        // Include templates have no separate name, so the filename serves as both name and
        // filename.
        List<Map<String, String>> emailIncludes = EmailTemplate.includeTemplates
            .stream()
            .filter(this::templateExists)
            .map(s -> createEntry(s, s))
            .sorted(BY_FILENAME)
            .collect(Collectors.toList());

        getContext().put("emailTemplates", emailTemplates);
        getContext().put("emailIncludes", emailIncludes);
        getContext().put("languages", Translator.getLanguagesList());
        getContext().put("adminEmail", ConfigurationServerEntry.MAIL_ADMIN_EMAIL.getValue(getController()));
    }

    /**
     * True if the file exists in the default directory or in the custom one, so a template present
     * only in the custom directory still counts.
     */
    private boolean templateExists(String templateFilename) {
        return Velocity.resourceExists(EmailTemplate.defaultTemplateDir + "/"
                + templateFilename) || Velocity
                .resourceExists(EmailTemplate.customTemplateDir + "/"
                        + templateFilename);
    }

    private static Map<String, String> createEntry(String name, String
            filename) {
        // A LinkedHashMap keeps "name" before "filename" when the template iterates the entry.
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("name", name);
        m.put("filename", filename);
        return m;
    }
}
