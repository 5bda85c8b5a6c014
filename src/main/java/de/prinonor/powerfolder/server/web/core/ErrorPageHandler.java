/*
 * Replaces Jetty's default error output with a skinned Velocity error page, while some requests
 * receive plain text instead. generateAcceptableResponse sends JSON content types into
 * writeErrorPage rather than into Jetty's own JSON body. writeErrorPage then chooses by
 * precedence. Avatar URIs get an empty body, an errorMessage request attribute is written raw, and
 * JSON requests get only the message text. Everything else gets the rendered template with skin,
 * translations, tracking and error details. Server errors with a message are logged with a stack
 * trace along the way.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.velocity.AccountContextFiller;
import de.prinonor.powerfolder.server.web.security.ContentSecurityPolicyFilter;
import de.prinonor.powerfolder.server.web.security.HtmlEscapeHandler;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.AmplitudeTracker;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StackDump;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.VelocityTools;

import java.io.IOException;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;

public class ErrorPageHandler extends ErrorHandler {

    private static Logger logger = Logger.getLogger(ErrorPageHandler.class.getName());

    public static final String ERROR_MESSAGE_ATTRIBUTE = "errorMessage";

    private static final String ERROR_PAGE_TEMPLATE = "web-resources/templates/picasso/pages/extern/error.vm";

    private Controller controller;
    /**
     * Resolves and applies the skin and its title for every rendered page; created once per
     * handler.
     */
    private AccountContextFiller pageHelper;

    public ErrorPageHandler(final Controller controller) {
        super();
        // A null controller is rejected here, so later configuration lookups can rely on it.
        Reject.ifNull(controller, "Controller");
        this.controller = controller;
        this.pageHelper = new AccountContextFiller(controller);
    }

    /**
     * Jetty 9.4 writes its own JSON body for clients that accept JSON, bypassing
     * writeErrorPage; JSON error responses are written by writeErrorPage too, so they carry the
     * bare message (or the servlet's own body).
     */
    @Override
    protected void generateAcceptableResponse(Request baseRequest, HttpServletRequest request,
        HttpServletResponse response, int code, String message, String contentType)
        throws IOException
    {
        // Any other content type keeps Jetty's default handling.
        if (!"application/json".equals(contentType) && !"text/json".equals(contentType)) {
            super.generateAcceptableResponse(baseRequest, request, response, code, message,
                contentType);
            return;
        }
        baseRequest.setHandled(true);
        response.setContentType(contentType);
        // The writer may be null, in which case no body is written.
        Writer writer = getAcceptableWriter(baseRequest, request, response);
        if (writer != null) {
            writeErrorPage(request, writer, code, message, isShowStacks());
        }
    }

    @SuppressWarnings("resource")
    @Override
    protected void writeErrorPage(HttpServletRequest request,
                                  Writer writer, int code,
                                  String message,
                                  boolean showStacks)
            throws IOException {

        // A servlet-supplied message set under this attribute takes priority over the template and
        // the status message, except for avatar URIs, which return first.
        Object errorMessage = request.getAttribute(ERROR_MESSAGE_ATTRIBUTE);

        String uri = request.getRequestURI();
        // No error page for avatars
        if (uri.startsWith("/avatars")) {
            return;
        }

        if (errorMessage == null) {
            // Allow JSON status codes back to client instead of rendering error page
            if (!RequestUtil.isJsonRequest(request)) {
                // The skin is resolved from the request alone, with no explicit page name.
                String page = pageHelper.resolveSkin(request, null);

                VelocityContext context = new VelocityContext();
                String assetsPath = WebServer.getAssetsPath();
                context.put("assets", assetsPath);
                pageHelper.applySkin(context, page);
                ContentSecurityPolicyFilter.putCspNonce(context, request, true);
                context.put("title", pageHelper.getSkinTitle(page));
                context.put("skinTitle", pageHelper.getSkinTitle(page));
                context.put("requestURI", request.getRequestURI());
                context.put("showPoweredBy", ConfigurationServerEntry.WEB_SHOW_POWERED_BY.getValueBoolean(controller));
                // The tracking ID goes into the context only when it is configured with a
                // non-blank value.
                if (ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID.hasNonBlankValue(controller)) {
                    context.put("googleAdsConversionTrackingID", ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID.getValue(controller));
                }

                AmplitudeTracker.getInstance().populateContext(context, null);
                Account account = WebAuth.getAccount();
                // The translator is chosen from the request, the configured default language and
                // the current account, if any.
                Translator t = Translator.findOrCreate(request, ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(controller), account);
                context.put("t", t);

                String language = Translator.getLanguage(request);
                context.put("language", language);

                Throwable throwable = (Throwable) request.getAttribute("javax.servlet.error.exception");
                // When Jetty gave no status message, the exception's own message is shown instead.
                if (message == null && throwable != null) {
                    message = throwable.getMessage();
                }
                context.put("ErrorCode", code);
                context.put("ErrorMessage", message);
                context.put("showStacks", showStacks);
                context.put("ErrorThrowable", throwable);

                // Only 5xx errors that have a message are logged, and messages containing
                // 'insufficient content written' are skipped. When there is no exception, a new
                // StackDump is logged so the entry still records where the call came from.
                if (code >= 500 && message != null && !message.contains("insufficient content written")) {
                    if (throwable == null) {
                        throwable = new StackDump();
                    }
                    logger.log(Level.WARNING, "Error " + code + ": " + message + " on " + request.getRequestURI(), throwable);
                }

                // Rendering failures are logged and swallowed, so the response may hold partial
                // output or none.
                try {
                    context.put("vt", VelocityTools.getInstance());
                    HtmlEscapeHandler.install(controller, context);
                    Velocity.mergeTemplate(ERROR_PAGE_TEMPLATE, "UTF-8", context, writer);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Unable to render error page: " + e.getMessage(), e);
                }
            } else {
                // JSON requests get the bare status message, or an empty body when there is none.
                if (message != null) {
                    writer.write(message);
                }
            }
        } else {
            writer.write(errorMessage.toString());
        }
    }
}
