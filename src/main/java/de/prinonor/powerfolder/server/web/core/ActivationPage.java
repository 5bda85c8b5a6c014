/*
 * Serves the external activation page: doRequest throttles each request, then fills the page's
 * Velocity context with captcha settings read from the controller, for the template named by
 * getTemplateFilename to render.
 */
package de.prinonor.powerfolder.server.web.core;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.servlet.RequestUtil;
import de.prinonor.powerfolder.server.web.security.CaptchaUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ActivationPage extends VelocityPage {
    public ActivationPage(Controller controller) {
        super(controller);
    }

    @Override
    public String getTemplateFilename() {
        return "picasso/pages/extern/activation.vm";
    }

    @Override
    public void doRequest(HttpServletRequest request,
                          HttpServletResponse response)
            throws IOException {

        RequestUtil.throttleRequest(request);

        // Add Captcha info to context for Velocity template
        getContext().put("isCaptchaEnabled", CaptchaUtil.isCaptchaEnabled(getController()));
        // Provider and site key are put even when captcha is disabled, so the template must check
        // isCaptchaEnabled before using them.
        getContext().put("captchaProvider", CaptchaUtil.getCaptchaProvider(getController()));
        getContext().put("captchaSiteKey", CaptchaUtil.getCaptchaSiteKey(getController()));
        // Stored as its own flag, apart from captchaProvider.
        getContext().put("recaptchaV3", CaptchaUtil.isRecaptchaV3Enabled(getController()));
    }
}
