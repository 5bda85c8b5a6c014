package de.prinonor.powerfolder.server.web.editor;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.security.CaptchaUtil;
import de.prinonor.powerfolder.server.web.security.LocalCaptcha;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the locally rendered captcha image for the {@code local} captcha
 * provider.
 * <p>
 * If the local provider is not the configured one it 404s, and if this server
 * cannot render the image it returns 503.
 */
public class CaptchaServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(CaptchaServlet.class.getName());
    private final transient Controller controller;

    public CaptchaServlet(Controller controller) {
        this.controller = controller;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Checked on every request, so a provider change takes effect without a restart.
        if (!"local".equals(CaptchaUtil.getCaptchaProvider(controller))) {
            // Only served for the local provider.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // 503 instead of 500 marks the renderer as unavailable rather than a single render as
        // failed.
        if (!LocalCaptcha.isAvailable()) {
            LOGGER.warning("Local CAPTCHA image requested from " + req.getRemoteAddr()
                    + " but this server cannot render it; returning 503 (the CAPTCHA is failing open, logins are not blocked).");
            resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return;
        }

        // Difficulty is read from the configuration on every request.
        LocalCaptcha.CaptchaDifficulty difficulty = LocalCaptcha
                .CaptchaDifficulty.fromString(ConfigurationServerEntry.SERVER_CAPTCHA_IMAGE_DIFFICULTY.getValue(controller));

        // Generate the image into a buffer first; only set headers once we know it
        // could be produced, so a rendering failure becomes a clean error response.
        byte[] png;
        try {
            // 4096 is only the starting capacity; the buffer grows for larger images.
            ByteArrayOutputStream buf = new ByteArrayOutputStream(4096);
            LocalCaptcha.writeChallenge(req, buf, difficulty);
            png = buf.toByteArray();
        } catch (Throwable t) {
            // Throwable, not Exception: rendering may also fail with JVM error types.
            LOGGER.log(Level.WARNING, "Failed to render local CAPTCHA image for " + req.getRemoteAddr(), t);
            // No headers or body have been written yet, so sendError can still replace the
            // response.
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        resp.setContentType("image/png");
        // Never cache the image.
        resp.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
        resp.setHeader("Pragma", "no-cache");
        resp.setDateHeader("Expires", 0L);
        // Exact length, known because the whole image is already buffered.
        resp.setContentLength(png.length);
        try (OutputStream out = resp.getOutputStream()) {
            out.write(png);
            out.flush();
        }
    }
}
