/*
 * Shared base of the mail template editor actions. It turns the "template" parameter into an
 * EmailTemplate or a file name, answering 400 or 404 itself and returning null on failure. It
 * reads a template's text from the custom directory first and from the classpath second. It tells
 * a real edit from an installed copy by comparing the copy with the default. Subclasses call
 * checkPermissions, then a resolve method, then these readers, and stop on null.
 */
package de.prinonor.powerfolder.server.web.api.emailpreview;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.web.api.AbstractAPIAction;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Base of the actions of the mail template editor (admins only). A template is named by the
 * request parameter "template": the name of an {@link EmailTemplate} constant (e.g.
 * "PASSWORD_RECOVER") or its file name; the source actions also take the file name of an
 * include template. Edited copies live in the custom template directory
 * (&lt;data folder&gt;/emailtemplates), the defaults on the classpath.
 */
@SuppressWarnings("serial")
public abstract class AbstractEmailPreviewAction extends AbstractAPIAction {

    protected static final String TEMPLATE_PARAM = "template";
    protected static final String LANGUAGE_PARAM = "language";

    protected AbstractEmailPreviewAction(Controller controller) {
        super(controller);
    }

    /**
     * @return true for server admins.
     */
    @Override
    public boolean checkPermissions(HttpServletRequest request, HttpServletResponse response) {
        return hasServerAdminPermission();
    }

    /**
     * @return the template the request names, or null after answering 400 (no name) or 404
     *         (unknown).
     */
    protected EmailTemplate resolveTemplate(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        // Only null or blank names get 400. Any other name goes on to the lookup, trimmed.
        String name = request.getParameter(TEMPLATE_PARAM);
        if (StringUtils.isBlank(name)) {
            missingParameters(request, response, TEMPLATE_PARAM);
            return null;
        }
        EmailTemplate template = findTemplate(name.trim());
        if (template == null) {
            // Answers 404 and still returns the null template, so callers stop on null either way.
            notFound(request, response, "Unknown email template: " + name);
        }
        return template;
    }

    /**
     * @return the file name of the template or include the request names, or null after
     *         answering 400 or 404.
     */
    protected String resolveFileName(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        String name = request.getParameter(TEMPLATE_PARAM);
        // Include names are checked first, trimmed but case-sensitive. A name that is both an
        // include and a template therefore resolves to the include.
        if (name != null && EmailTemplate.includeTemplates.contains(name.trim())) {
            return name.trim();
        }
        // Not an include: falls back to the template lookup, which answers 400 or 404 itself.
        EmailTemplate template = resolveTemplate(request, response);
        return template != null ? template.getFileName() : null;
    }

    /**
     * @return the language of the parameter "language", else the one of the request.
     */
    protected String getLanguage(HttpServletRequest request) {
        String language = request.getParameter(LANGUAGE_PARAM);
        // An explicit non-blank language wins. Otherwise the Translator picks it from the request.
        if (StringUtils.isNotBlank(language)) {
            return language.trim();
        }
        return Translator.getLanguage(request);
    }

    /**
     * @return the directory of the edited copies.
     */
    protected Path getCustomTemplateDir() {
        return Controller.getMiscFilesLocation().resolve(EmailTemplate.customTemplateDir);
    }

    /**
     * @return the default content of a template or include, null if there is none.
     */
    protected static String readDefault(String fileName) throws IOException {
        // Default files are classpath resources, e.g. "<defaultTemplateDir>/<fileName>", always
        // read as UTF-8.
        String resource = EmailTemplate.defaultTemplateDir + '/' + fileName;
        try (InputStream in = AbstractEmailPreviewAction.class.getClassLoader()
            .getResourceAsStream(resource))
        {
            // A missing resource gives null rather than an exception.
            return in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : null;
        }
    }

    /**
     * @return the edited copy if there is one, else the default; null if neither exists.
     */
    protected String readCurrent(String fileName) throws IOException {
        Path custom = getCustomTemplateDir().resolve(fileName);
        // Only a regular file counts, so a directory of that name falls through to the default.
        if (Files.isRegularFile(custom)) {
            return Files.readString(custom, StandardCharsets.UTF_8);
        }
        return readDefault(fileName);
    }

    /**
     * The start installs a copy of every customizable template, so an installed copy alone is
     * no edit.
     *
     * @return true if the template or include has a copy that differs from its default.
     */
    protected boolean isCustomized(String fileName) throws IOException {
        Path custom = getCustomTemplateDir().resolve(fileName);
        if (!Files.isRegularFile(custom)) {
            return false;
        }
        // Compares the whole text exactly, so even a changed line ending counts as an edit. When
        // there is a copy but no default, equals(null) is false and the file counts as customized.
        return !Files.readString(custom, StandardCharsets.UTF_8).equals(readDefault(fileName));
    }

    /**
     * Writes a JSON object with status 200.
     */
    protected void sendJson(HttpServletRequest request, HttpServletResponse response,
        JSONObject json) throws IOException
    {
        sendJSONObject(request, response, json);
    }

    private static EmailTemplate findTemplate(String name) {
        // Case-insensitive match on the constant name or the file name, in declaration order, so
        // the first matching constant wins.
        for (EmailTemplate template : EmailTemplate.values()) {
            if (template.name().equalsIgnoreCase(name)
                || template.getFileName().equalsIgnoreCase(name))
            {
                return template;
            }
        }
        try {
            return EmailTemplate.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
