package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.security.HtmlEscapeHandler;
import de.prinonor.powerfolder.server.web.velocity.AccountContextFiller;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Each constant names a Velocity template file. Rendering prefers an installed custom copy over
 * the default one. Only customizable templates are installed by installCustomizable.
 */
public enum EmailTemplate {

    /**
     * Email to recover the password
     */
    PASSWORD_RECOVER("password_recovery.vm", true),

    /**
     * Folder invitation
     */
    FOLDER_INVITATION("folder_invitation.vm", true),

    /**
     * Invitation response, user accepted/not accepted the invitation.
     */
    INVITATION_RESPONSE("invitation_response.vm", true),

    /**
     * Folder join request to join a certain folder.
     */
    FOLDER_JOIN_REQUEST("folder_join_request.vm", true),

    /**
     * Folder join request was accepted.
     */
    FOLDER_JOIN_REQUEST_APPROVED("folder_join_request_approved.vm", true),

    /**
     * Folder join request was DECLINED.
     */
    FOLDER_JOIN_REQUEST_DECLINED("folder_join_request_declined.vm", true),

    /**
     * File link invitation
     */
    FILE_LINK_INVITATION("file_link_invitation.vm", true),

    /**
     * Tell a friend
     */
    TELL_FRIEND("tell_friend.vm"),

    /**
     * Registration successful.
     */
    REGISTRATION("registration.vm", true),

    /**
     * Send when the account has been closed.
     */
    CLOSE_ACCOUNT("close_account.vm", true),

	/**
	 * Adds a email address to a account.
	 */
	ADD_EMAIL_ADDRESS("add_email_address.vm", true),

    /**
     * First follow-up after registration
     *
     * @deprecated
     */
    @Deprecated
    REGISTATION_FOLLOWUP1("registration_followup1.vm"),

    /**
     * Second follow-up after registration
     *
     * @deprecated
     */
    @Deprecated
    REGISTATION_FOLLOWUP2("registration_followup2.vm"),

    /**
     * Send after trial has been elapsed.
     */
    TRIAL_END("trial_end.vm", true),

    /**
     * usage warning on cloud service.
     */
    CLOUD_USAGE_WARNING("cloud_usage_warning.vm", true),

    /**
     * usage exceeded on cloud service.
     */
    CLOUD_USAGE_EXCEEDED("cloud_usage_exceeded.vm", true),
    /**
     * usage exceeded on cloud service. to members
     */
    CLOUD_USAGE_EXCEEDED_MEMBER("cloud_usage_exceeded_member.vm", true),

    /**
     * Products expiration is near
     */
    PRODUCTS_EXPIRATION_NEAR("products_expiration_near.vm", true),

    /**
     * Stripe invoice overdue warning
     */
    OVERDUE_INVOICE_WARNING("stripe_invoice_overdue_warning.vm"),

    /**
     * Email to notify that the invoice was paid and organizations unblocked
     */
    INVOICE_PAID_ORGANIZATIONS_UNBLOCKED("invoice_paid_organizations_unblocked.vm"),

    /**
     * Mail when the products expired.
     */
    PRODUCTS_EXPIRED("products_expired.vm", true),

    /**
     * Purchase completed, invoice key.
     */
    PURCHASE_COMPLETED_INVOICE_KEY("purchase_competed_invoice_key.vm"),

    /**
     * Server trial prepared
     */
    TRIAL_SERVER("trial_server.vm"),

    /**
     * Report of a folder.
     */
    REPORT_FOLDER("report_folder.vm", true),

    /**
     * Email to alert that an account has remained offline.
     */
    ALERT_ACCOUNT_OFFLINE("alert_account_offline.vm", true),

    /**
     * Conversion of FreeFIBU to EDI.
     */
    FREEFIBU_EDI("freefibu_edi.vm"),

    NOTIFY_ON_FILE_CONFLICT("notify_on_file_conflict.vm", true),

    CLOUD_MALWARE_PROTECT_NOTIFICATION("cmp_notification.vm"),

    PREPARE_FILE_LINK("prepare_file_link_mail.vm", true),

    ORGANIZATION_CHANGED("organization_changed.vm"),

    MERGE("merge.vm", true),

    CHANGE_OWNERSHIP("change_ownership.vm", true),

    SERVICE_MIGRATION("service_migration.vm"),

    /**
     * Email to the user of a migrated account.
     */
    ACCOUNT_MIGRATION("account_migration.vm", true),

    SHOP_ORDER_FAILED("shop_order_failed.vm"),

	INACTIVE_DEVICE_REMOVAL("inactive_device_removal.vm", true),

    ;

    /**
     * List of include templates, that this app needs.
     */
    public static final List<String> includeTemplates = Arrays.asList("include_header.vm", "include_footer.vm", "include_macros.vm");
    private static final Logger LOG = Logger.getLogger(EmailTemplate.class
        .getName());

    /**
     * The templates the defaults are taken from
     */
    public static String defaultTemplateDir =
        "emailtemplates/default";
    /**
     * The template the customized from the User are located in
     */
    public static String customTemplateDir = "emailtemplates";

    private String fileName;
    private boolean customizable;

    /**
     * Install the {@link #includeTemplates} to the customTemplateDir,
     * only copied if it does not yet exist!
     *
     * @param customTemplateDir the target directory
     */
    public static void installIncludes(Path customTemplateDir) {
        for (String templateName : includeTemplates) {
            installIfMissing(customTemplateDir, templateName);
        }
    }

    /**
     * Install all the customizable templates into the customTemplateDir,
     * only if they do not yet exist.
     *
     * @param customTemplateDir the target directory
     */
    public static void installCustomizable(Path customTemplateDir) {
        for (EmailTemplate emailTemplate : values()) {
            if (emailTemplate.isCustomizable()) {
                installIfMissing(customTemplateDir, emailTemplate.getFileName());
            }
        }
    }

    /**
     * Installs the given template 'templateName' to the customTemplateDir,
     * only if it does not yet exist.
     *
     * @param customTemplateDir the target directory
     * @param templateName      the file name of the template
     */
    public static void installIfMissing(Path customTemplateDir,
        String templateName)
    {
        // An existing file is never overwritten, so edits to an installed template survive
        // repeated installs.
        if (Files.exists(customTemplateDir.resolve(templateName))) {
            // Skip if exists
            return;
        }
        copyTemplate(customTemplateDir, templateName);
    }

    /**
     * Reinstall a template without checking if it already exists.
     * Reinstalls a single template.
     *
     * @param customTemplateDir the target directory
     * @param templateName      the file name of the template
     */
    public static void reinstall(Path customTemplateDir, String templateName) {
        Path target = customTemplateDir.resolve(templateName);
        try {
            Files.deleteIfExists(target);
        } catch (IOException e) {
            // A failed delete is only logged, and the copy is still tried.
            LOG.log(Level.WARNING, "Unable to delete " + target, e);
        }
        copyTemplate(customTemplateDir, templateName);
    }

    private static void copyTemplate(Path customTemplateDir, String templateName) {
        Path target = customTemplateDir.resolve(templateName);
        String resourcePath = defaultTemplateDir + '/' + templateName;
        try {
            // Classpath resource names always use '/', never the platform separator.
            try (InputStream source = Thread.currentThread()
                .getContextClassLoader().getResourceAsStream(resourcePath))
            {
                // A missing resource returns before the target directory is created.
                if (source == null) {
                    LOG.warning("Template not found in classpath: " +
                        resourcePath);
                    return;
                }
                Files.createDirectories(customTemplateDir);
                PathUtils.copyFromStreamToFile(source, target);
            }
        } catch (IOException e) {
            // Errors are only logged, never thrown. Callers get no sign that the copy failed.
            LOG.log(Level.WARNING, "Unable to copy template '" + templateName
                + "' to " + target, e);
        }
    }

    EmailTemplate(String fileName) {
        this(fileName, false);
    }

    EmailTemplate(String fileName, boolean customizable) {
        // A blank file name is rejected when the enum constants are initialised.
        Reject.ifBlank(fileName, "TemplateFilename is blank");
        this.fileName = fileName;
        this.customizable = customizable;
    }

    /**
     * @return The filename of this template, file is located in default or customized dir.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return true if the template can be customized by the user.
     */
    public boolean isCustomizable() {
        return customizable;
    }

    /**
     * Checks if a custom template is installed.
     *
     * @param templateName the file name of the template
     * @return true if the template exists in the custom template dir
     */
    public boolean hasCustomTemplate(String templateName) {
        String path = customTemplateDir + '/' + templateName;
        // This asks Velocity's configured resource loaders, not the file system path used by the
        // install methods.
        return Velocity.resourceExists(path);
    }

    /**
     * Render this email template
     *
     * @param context
     * @return the rendered email text or null if template could not be rendered
     */
    public String render(VelocityContext context) {
        // Without a controller no URLs or defaults are filled in; only "vt" is added. Values are
        // still HTML escaped (HtmlEscapeHandler needs no controller).
        return render(null, context);
    }

    /**
     * Render this email template
     *
     * @param controller
     * @param context
     * @return the rendered email text or null if template could not be rendered
     */
    public String render(Controller controller, VelocityContext context) {
        return render(controller, context, null);
    }

    /**
     * Render this email template
     *
     * @param controller
     * @param context
     * @param account
     * @return the rendered email text or null if template could not be rendered
     */
    public String render(Controller controller, VelocityContext context,
        Account account)
    {
        // Prepare and decorate Velocity context
        context.put("vt", VelocityTools.getInstance());
        // This fills the caller's context in place. With a null controller, references to the URL
        // and default variables stay unresolved. Velocity then renders them literally.
        if (controller != null) {
            final AccountContextFiller contextFiller =
                new AccountContextFiller(controller);
            // account may be null here, as passed by render(controller, context).
            String rootURL = contextFiller.getRootURL(account);
            contextFiller.fillRootURL(context, rootURL);
            contextFiller.fillURLs(context, rootURL);
            contextFiller.fillDefaults(context);
        }

        // Render email
        try ( StringWriter writer = new StringWriter() ) {
            String name;
            // The custom copy wins. The default is checked for existence only when no custom copy
            // exists.
            if (hasCustomTemplate(fileName)) {
                name = customTemplateDir + '/' + fileName;
                LOG.fine("Rendering customized email template '" + name + "'");
            } else {
                name = defaultTemplateDir + '/' + fileName;
                if (!Velocity.resourceExists(name)) {
                    LOG.warning("Email template not found: " + name);
                    return null;
                }
                LOG.fine("Rendering default email template '" + name + "'");
            }
            // Install the html escaping event handler.
            HtmlEscapeHandler.install(controller, context);

            Velocity.mergeTemplate(name, "UTF-8", context, writer);
            return writer.getBuffer().toString();
        } catch (Exception e) {
            LOG.log(Level.SEVERE,
                "Unable to render email template " + fileName + ": "
                    + e.toString(), e);
            return null;
        }
    }
}
