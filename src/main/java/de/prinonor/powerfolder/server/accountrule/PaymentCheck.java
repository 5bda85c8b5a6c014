/*
 * Mails reminders about overdue invoices while Stripe billing is enabled. findOverdueInvoices
 * supplies the invoice list to the other checks. needsAction wants a reminder when some invoice is
 * overdue and the last reminder, kept under OVERDUE_REMINDED in the account's JSON data, is at
 * least REMIND_DAYS old. apply sends the mail and records the time, and isApplicable and cleanUp
 * drop the record once nothing is overdue.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.billing.CustomerDao;
import de.prinonor.powerfolder.server.billing.InvoiceDao;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.stripe.util.StripeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unpaid invoices (shop with billing enabled): an account whose invoices are overdue for
 * {@value #OVERDUE_DAYS} days is reminded by mail, at most once every {@value #REMIND_DAYS}
 * days, until they are paid.
 */
public class PaymentCheck extends AccountChecker {

    private static final int OVERDUE_DAYS = 7;
    private static final int REMIND_DAYS = 7;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /** Key in the account's JSON data: when the last reminder was sent (epoch millis). */
    static final String OVERDUE_REMINDED = "invoiceOverdueReminded";

    public PaymentCheck(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean needsAction(Account acc) {
        List<?> due = findOverdueInvoices(acc);
        if (due == null || due.isEmpty()) {
            return false;
        }
        long reminded = acc.getJSONObject().optLong(OVERDUE_REMINDED, 0L);
        // Without a stored reminder the default 0 makes the gap huge, so the first reminder goes
        // out at once. After a reminder at day 0, a check at day 6.9 waits, and from day 7
        // (604,800,000 ms) it mails again; the int times long product is computed in long.
        return System.currentTimeMillis() - reminded >= REMIND_DAYS * DAY_MILLIS;
    }

    @Override
    protected void apply(Account acc) {
        List<?> due = findOverdueInvoices(acc);
        Map<String, Object> values = new HashMap<>();
        values.put("invoices", due);
        values.put("invoiceCount", due != null ? due.size() : 0);
        // The time is stored only when sendMail reports success, so a failed mail is tried again
        // on the next check.
        if (sendMail(acc, EmailTemplate.OVERDUE_INVOICE_WARNING,
            "mail.subject.invoice_overdue", values))
        {
            acc.put(OVERDUE_REMINDED, String.valueOf(System.currentTimeMillis()));
            storeAccount(acc);
            logInfo(acc + ": Reminded of " + values.get("invoiceCount") + " overdue invoices");
        }
    }

    @Override
    protected boolean isApplicable(Account acc) {
        if (!acc.getJSONObject().has(OVERDUE_REMINDED)) {
            return false;
        }
        List<?> due = findOverdueInvoices(acc);
        // Null (billing off or no customer) is not taken as paid: the reminder mark stays until an
        // empty list shows that nothing is overdue.
        return due != null && due.isEmpty();
    }

    @Override
    protected void cleanUp(Account acc) {
        // Paid: the next overdue invoice is reminded at once.
        acc.put(OVERDUE_REMINDED, null);
        storeAccount(acc);
    }

    /**
     * @return the invoices of the account overdue for the grace days; null if billing is off
     *         or the account is no customer.
     */
    private List<?> findOverdueInvoices(Account acc) {
        if (!StripeUtils.isEnabled(getController())) {
            return null;
        }
        DAOProvider daos = DAOProvider.getInstance(getController());
        CustomerDao customerDao = daos.getCustomerDao();
        InvoiceDao invoiceDao = daos.getInvoiceDao();
        if (customerDao == null || invoiceDao == null || !customerDao.hasCustomer(acc)) {
            return null;
        }
        return invoiceDao.findDueInvoices(customerDao.getCustomer(acc).getId(), OVERDUE_DAYS);
    }
}
