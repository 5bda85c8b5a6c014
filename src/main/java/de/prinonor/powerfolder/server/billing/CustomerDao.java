/*
 * Looks up an account's billing customer by querying Stripe's customer list for its e-mail address
 * through the shared StripeConfig client, and wraps the first hit's id in a Customer. Every
 * failure, including an account without a usable address, yields null, which hasCustomer turns
 * into false.
 */
package de.prinonor.powerfolder.server.billing;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.stripe.StripeConfig;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the billing customer of an account at Stripe, by the account's
 * e-mail address.
 */
public class CustomerDao {

    private static final Logger LOG = Logger.getLogger(CustomerDao.class.getName());

    private final StripeConfig stripe;

    public CustomerDao(StripeConfig stripe) {
        Reject.ifNull(stripe, "Stripe config is null");
        this.stripe = stripe;
    }

    /**
     * @return true if the billing service knows a customer of the account.
     */
    public boolean hasCustomer(Account account) {
        return getCustomer(account) != null;
    }

    /**
     * @return the customer of the account's e-mail address (the first
     *         address, else a username that is one), null if there is none or
     *         Stripe could not be asked.
     */
    public Customer getCustomer(Account account) {
        Reject.ifNull(account, "Account is null");
        // The first stored address wins; only an account with no addresses falls back to its
        // username, which is used only if it contains an @.
        String email = !account.getEmails().isEmpty() ? account.getEmails().get(0)
            : account.getUsername();
        if (StringUtils.isBlank(email) || !email.contains("@")) {
            return null;
        }
        try {
            // The address is trimmed and limit 1 asks for at most one match, so when several
            // customers share an address only the one Stripe lists first is returned.
            JSONObject answer = stripe.get("/v1/customers",
                Map.of("email", email.trim(), "limit", "1"));
            JSONArray data = answer.optJSONArray("data");
            if (data == null || data.isEmpty()) {
                return null;
            }
            // The Customer keeps the address as read, before trimming.
            return new Customer(data.getJSONObject(0).getString("id"), email);
        } catch (IOException | RuntimeException e) {
            // Catching RuntimeException covers JSON errors such as an entry without id, so those
            // also log and return null.
            LOG.warning("Unable to look up billing customer of " + account.getUsername()
                + ": " + e);
            return null;
        }
    }
}
