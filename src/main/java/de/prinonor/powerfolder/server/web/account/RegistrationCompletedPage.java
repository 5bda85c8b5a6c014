/*
 * Shows the page after registration, with a message key picking one of two texts: a mail
 * confirmation is pending, or approval is pending. The constructor is private, so instances come
 * only from the two factory methods, each fixing its key; doRequest just passes that key to the
 * template.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.web.core.VelocityPage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RegistrationCompletedPage extends VelocityPage {

	private String messageKey;

	private RegistrationCompletedPage(Controller controller, String messageKey) {
		super(controller);
		this.messageKey = messageKey;
	}

	public static RegistrationCompletedPage forMailConfirmation(Controller controller) {
		return new RegistrationCompletedPage(controller, "dialog_body_registration_mail_confirmation");
	}

	public static RegistrationCompletedPage forPendingApproval(Controller controller) {
		return new RegistrationCompletedPage(controller, "dialog_body_registration_pending_approval");
	}

	@Override
	public String getTemplateFilename() {
		return "picasso/pages/extern/register_completed.vm";
	}

	@Override
	public void doRequest(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
		getContext().put("messageKey", messageKey);
	}

}
