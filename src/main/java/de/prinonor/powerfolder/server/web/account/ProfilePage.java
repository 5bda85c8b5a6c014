/*
 * Renders the logged-in user's profile page by putting flags into the template context, taken from
 * the account and from server configuration. requiresLogin supplies the account first; everything
 * after it only reads settings and the account's JSON data and changes nothing.
 */
package de.prinonor.powerfolder.server.web.account;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.web.core.VelocityPage;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ProfilePage extends VelocityPage {

	public ProfilePage(Controller controller) {
		super(controller);
	}

	@Override
	public String getTemplateFilename() {
		return "picasso/pages/intern/profile.vm";
	}

	@Override
	public void doRequest(HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		Account acc = requiresLogin();
		
		// The password form is offered only to accounts authenticated against the local database.
		getContext().put("isPasswordChangeAllowed", acc.authByDatabase());
		
		getContext().put("provider_buy_url", ConfigurationEntry.PROVIDER_BUY_URL.getValue(getController()));
		getContext().put("scu_enabled", ConfigurationEntry.SCU_ENABLED.getValueBoolean(getController()));

		getContext().put("registerEnabled", ConfigurationEntry.SERVER_REGISTER_ENABLED.getValueBoolean(getController()));
		Integer loginHistHours = ConfigurationServerEntry.LOGIN_HISTORY_KEEP_HOURS.getValueInt(getController());
		// An unset or non-positive value hides login history; for example 0 gives false and 24
		// gives true.
		getContext().put("loginHistoryEnabled", loginHistHours != null && loginHistHours > 0);
		Integer webdavHours = ConfigurationServerEntry.SECURITY_TOKENS_WEBDAV_VALID_TIME_SECONDS.getValueInt(getController());
		// Same rule for the WebDAV token validity setting: unset or non-positive means the feature
		// is shown as disabled.
		getContext().put("webdavTokensEnabled", webdavHours != null && webdavHours > 0);

		// Can we show address details?
		getContext().put("addressAvailable", hasAddress(acc));
	}

	/***********************************************************************************************
	 * See if this account has an address
	 *
	 * @param account
	 * @return
	 */
	private boolean hasAddress(Account account) {
		// True only when the account JSON holds a non-empty "address" object; a null JSON, a
		// missing key, a non-object value or {} all give false.
		JSONObject jsonObject = account.getJSONObject();
		JSONObject address = null;
		if (jsonObject != null) {
			address = jsonObject.optJSONObject("address");
		}
		return address != null && address.length() > 0;
	}

}
