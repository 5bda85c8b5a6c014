/*
 * Renders a mail template for the preview. It builds a fresh Velocity context from the account
 * context filler, a translator for the chosen language and fixed sample values, then lets the
 * template render itself. Later puts replace earlier ones with the same key, so the samples
 * override what the filler set under those keys.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.web.velocity.AccountContextFiller;
import de.prinonor.powerfolder.util.Translator;

import java.util.Collections;
import java.util.Date;

import org.apache.velocity.VelocityContext;

/**
 * Renders mail templates for the preview with sample values, so an admin sees a template as a
 * recipient would.
 */
public class EmailPreviewHelper extends PFComponent {

    public EmailPreviewHelper(Controller controller) {
        super(controller);
    }

    /**
     * @param template
     * @param language
     *            the language of the texts
     * @param account
     *            the account shown as sender and recipient, may be null
     * @return the rendered mail (the edited copy if there is one), null if rendering failed.
     */
    public String renderTemplate(EmailTemplate template, String language, Account account) {
        VelocityContext context = new VelocityContext();
        // Must run before putSampleValues, which reads "rootURL" from what the filler put into the
        // context.
        new AccountContextFiller(getController()).fill(context, account);
        // Exposed to templates as "t", next to the chosen language.
        Translator translator = Translator.findOrCreate(null, language, account);
        context.put("t", translator);
        context.put("language", language);
        putSampleValues(context, account);
        // Null return is passed on to RenderAction, which answers 500.
        return template.render(getController(), context, account);
    }

    /**
     * Values the templates commonly use, filled from the account or with samples.
     */
    private void putSampleValues(VelocityContext context, Account account) {
        // With a null account, fixed sample values stand in for the user. Otherwise the account's
        // username is used, and its display name when it has one.
        String username = account != null ? account.getUsername() : "user@example.com";
        String name = account != null && account.getDisplayName() != null
            ? account.getDisplayName()
            : "Sample User";
        String rootURL = String.valueOf(context.get("rootURL"));
        context.put("account", account);
        context.put("title", ConfigurationServerEntry.WEB_TITLE.getValue(getController()));
        context.put("username", username);
        context.put("name", name);
        // One person fills every role (target, sender, recipient, requester), so the preview shows
        // the same name everywhere.
        context.put("target", username);
        context.put("targetName", name);
        context.put("sender", username);
        context.put("senderName", name);
        context.put("recipientName", name);
        context.put("requesterName", name);
        context.put("folderName", "Sample folder");
        context.put("fileName", "Sample document.docx");
        context.put("message", "This is a preview.");
        context.put("daysLeft", 14);
        context.put("date", new Date());
        context.put("devices", Collections.emptyList());
        context.put("deviceCount", 0);
        // Links are built on the context's root URL, e.g. rootURL + "/files".
        context.put("folderURL", rootURL + "/files");
        context.put("resetURL", rootURL + "/changepassword?resetToken=preview");
        context.put("downloadLink", rootURL + "/files");
    }
}
