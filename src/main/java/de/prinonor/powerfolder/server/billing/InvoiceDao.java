/*
 * Queries Stripe, through the shared StripeConfig client, for a customer's open invoices and keeps
 * the ids of those whose due date lies at least a given number of days in the past. A failed
 * request is rethrown as UncheckedIOException instead of becoming an empty result.
 */
package de.prinonor.powerfolder.server.billing;

import de.prinonor.powerfolder.server.stripe.StripeConfig;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The invoices of billing customers at Stripe.
 */
public class InvoiceDao {

    private final StripeConfig stripe;

    public InvoiceDao(StripeConfig stripe) {
        Reject.ifNull(stripe, "Stripe config is null");
        this.stripe = stripe;
    }

    /**
     * @param customerId
     *            the billing service's id of the customer.
     * @param days
     *            how many days past its due date an invoice must be.
     * @return the ids of the customer's open (unpaid) invoices due at least
     *         that many days ago.
     * @throws UncheckedIOException
     *             if Stripe could not be asked.
     */
    public List<String> findDueInvoices(String customerId, int days) {
        Reject.ifBlank(customerId, "Customer id is blank");
        JSONObject answer;
        try {
            // Only one request is made with limit 100, so at most the first 100 open invoices
            // returned are considered.
            answer = stripe.get("/v1/invoices",
                Map.of("customer", customerId, "status", "open", "limit", "100"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JSONArray data = answer.optJSONArray("data");
        List<String> due = new ArrayList<>();
        if (data == null) {
            return due;
        }
        // Stripe timestamps are Unix seconds, hence the division by 1000. With now = 1,000,000 s
        // and days = 2, the cutoff is 1,000,000 − 172,800 = 827,200, and an invoice due at 827,200
        // or earlier is kept; days = 0 keeps everything due up to now.
        long latestDue = System.currentTimeMillis() / 1000L - TimeUnit.DAYS.toSeconds(days);
        for (int i = 0; i < data.length(); i++) {
            JSONObject invoice = data.getJSONObject(i);
            // An open invoice without due date is charged automatically and due now.
            long dueDate = invoice.optLong("due_date", invoice.optLong("created", 0L));
            if (dueDate <= latestDue) {
                // An invoice without id throws a JSONException, which is not caught here.
                due.add(invoice.getString("id"));
            }
        }
        return due;
    }
}
