/*
 * Copies the campaign parameters of a sign-up request into the account's JSON data and reports
 * whether conversion tracking is configured. storeUtmTrackingData changes only the account object
 * in memory, so it has to run before the account is saved.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Campaign tracking of registrations: the UTM parameters of the sign-up request and the Google
 * Ads conversion tracking switch.
 */
public final class UtmTrackingUtil {

    /** Key in the account's JSON data under which the UTM parameters are kept. */
    private static final String UTM_JSON_KEY = "utm";

    /**
     * gclid is read along with the UTM parameters and stored in the same object.
     */
    private static final String[] PARAMETERS = {"utm_source", "utm_medium", "utm_campaign",
        "utm_term", "utm_content", "gclid"};

    private UtmTrackingUtil() {
    }

    /**
     * @return true if a Google Ads conversion tracking id is configured
     *         ({@link ConfigurationServerEntry#WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID})
     */
    public static boolean isGoogleAdsConversionTrackingEnabled(Controller controller) {
        return ConfigurationServerEntry.WEB_GOOGLE_ADS_CONVERSION_TRACKING_ID
            .hasNonBlankValue(controller);
    }

    /**
     * Stores the request's non-blank UTM parameters (utm_source, utm_medium, utm_campaign,
     * utm_term, utm_content, gclid) in the account's JSON data as object "utm". Nothing is
     * changed if the request has none. The caller stores the account.
     */
    public static void storeUtmTrackingData(Account account, HttpServletRequest request) {
        Reject.ifNull(account, "Account is null");
        Reject.ifNull(request, "Request is null");
        JSONObject utm = new JSONObject();
        for (String name : PARAMETERS) {
            String value = request.getParameter(name);
            // Blank values are skipped and the rest trimmed: utm_source=" news " with an empty
            // utm_medium stores only {"utm_source":"news"}.
            if (StringUtils.isNotBlank(value)) {
                utm.put(name, value.trim());
            }
        }
        // Returning here leaves any "utm" object stored earlier in place.
        if (utm.isEmpty()) {
            return;
        }
        JSONObject json = account.getJSONObject();
        // put replaces an earlier "utm" object as a whole rather than merging with it.
        json.put(UTM_JSON_KEY, utm);
        // Written back so the account holds the changed JSON data.
        account.setJSONObject(json);
    }
}
