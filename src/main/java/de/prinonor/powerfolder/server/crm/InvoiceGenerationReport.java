/*
 * Tracks the progress and outcome of one invoice run. It keeps atomic counters for generated,
 * skipped and amount-bearing invoices and for processed resellers, a running BigDecimal total, and
 * three organization lists; the remaining list starts with every organization it was given. As
 * organizations are handled they move from remaining to processed, or are added to blocked.
 * writeJson and toString read the same fields and report a status that depends on cancelled,
 * finished and what is left. The atomic counters and synchronized mutators keep concurrent updates
 * from several threads from losing increments or list changes.
 */
package de.prinonor.powerfolder.server.crm;

import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.util.Format;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONWriter;

public class InvoiceGenerationReport implements Serializable {

    /**
     * Multiplier that turns the fraction of processed resellers into a whole percentage in
     * writeJson and toString.
     */
    private static final long PERCENT = 100;

    /**
     * Checked first when reporting, so a cancelled run shows CANCELLED even after finished is set.
     */
    boolean cancelled = false;
    Date started;
    /**
     * Null while the run is going: writeJson reports RUNNING with a progress value until it is
     * set, and only after that does it list the remaining and blocked organizations.
     */
    Date finished;
    int month;
    int year;
    AtomicInteger invoicesGenerated = new AtomicInteger();
    AtomicInteger invoicesSkipped = new AtomicInteger();
    AtomicInteger invoicesWithAmount = new AtomicInteger();
    /**
     * Integer.MAX_VALUE means no limit; see isUnlimited.
     */
    int invoiceLimit;
    /**
     * Starts at zero and is replaced rather than changed by addTotalAmount, since BigDecimal
     * values are immutable.
     */
    BigDecimal totalAmount = BigDecimal.ZERO;
    AtomicInteger resellersProcessed = new AtomicInteger();
    /**
     * Divisor of the progress percentage; it starts at 1, so a fresh report divides by a nonzero
     * value.
     */
    int resellersTotal = 1;
    Collection<Organization> organizationsProcessed;
    Collection<Organization> organizationsRemaining;
    Collection<Organization> organizationsBlocked;

    /**
     * Copies the given organizations into a new list, so later changes to the caller's collection
     * do not change remaining. All three lists are wrapped as synchronized collections, and
     * started is the construction time.
     */
    public InvoiceGenerationReport(Collection<Organization> allOrganizations) {
        this.organizationsRemaining = Collections
            .synchronizedCollection(new LinkedList<>(allOrganizations));
        this.organizationsProcessed = Collections
            .synchronizedCollection(new LinkedList<Organization>());
        this.organizationsBlocked = Collections
            .synchronizedCollection(new LinkedList<Organization>());
        this.started = new Date();
    }

    /**
     * Reads the default fields from the stream, then puts an empty synchronized list in place of
     * each of the three organization collections that came back null.
     */
    private void restoreCollections(ObjectInputStream s) throws IOException,
        ClassNotFoundException
    {
        s.defaultReadObject();

        // Recreate missing collections
        if (organizationsProcessed == null) {
            organizationsProcessed = Collections
                .synchronizedCollection(new LinkedList<Organization>());

        }

        if (organizationsRemaining == null) {
            organizationsRemaining = Collections
                .synchronizedCollection(new LinkedList<Organization>());

        }
        if (organizationsBlocked == null) {
            organizationsBlocked = Collections
                .synchronizedCollection(new LinkedList<Organization>());
        }
    }

    boolean isUnlimited() {
        // toString uses this to leave out the limit part, e.g. 12 invoices instead of 12/50
        // invoices.
        return invoiceLimit == Integer.MAX_VALUE;
    }

    /**
     * Synchronized because read, add and assign on totalAmount are separate steps; two
     * unsynchronized calls could drop one amount.
     */
    synchronized void addTotalAmount(BigDecimal amount) {
        totalAmount = totalAmount.add(amount);
    }

    /**
     * Adds the organizations to processed and removes every equal element from remaining. Calling
     * it twice with the same organizations adds them to processed twice, which raises
     * getOrganizationCount.
     */
    synchronized void markOrganizationsProcessed(Collection<Organization> orgs) {
        organizationsProcessed.addAll(orgs);
        organizationsRemaining.removeAll(orgs);
    }

    synchronized void addBlockedOrganization(Organization org) {
        organizationsBlocked.add(org);
    }

    /**
     * Blocked organizations are not counted separately, so the total is processed plus remaining,
     * e.g. 7 + 3 = 10.
     */
    int getOrganizationCount() {
        return organizationsProcessed.size() + organizationsRemaining.size();
    }

    public void writeJson(JSONWriter writer) throws JSONException {

        writer.object();
        writer.key("object").value("InvoiceGenerationReport");
        // Status precedence is cancelled first, then still running, then finished with
        // organizations left (UNCHARGED_REMAINING), then finished with skipped invoices
        // (PARTIAL_FINISHED), and otherwise FINISHED.
        if (cancelled) {
            writer.key("status").value("CANCELLED");
        } else if (finished == null) {
            writer.key("status").value("RUNNING");
            // Integer division truncates: 3 of 8 resellers gives 300 / 8 = 37.
            int progress = resellersProcessed.intValue() * (int) PERCENT
                / resellersTotal;
            writer.key("progress").value(progress);
        } else if (!organizationsRemaining.isEmpty()) {
            writer.key("status").value("UNCHARGED_REMAINING");
        } else if (invoicesSkipped.intValue() > 0) {
            writer.key("status").value("PARTIAL_FINISHED");
        } else {
            writer.key("status").value("FINISHED");
        }
        writer.key("month").value(month);
        writer.key("year").value(year);
        writer.key("started").value(Format.formatDateShort(started, false));
        if (finished != null) {
            writer.key("finished").value(
                Format.formatDateShort(finished, false));
        }
        writer.key("invoicesGenerated").value(invoicesGenerated);
        writer.key("invoicesSkipped").value(invoicesSkipped);
        writer.key("invoicesWithAmount").value(invoicesWithAmount);
        writer.key("totalAmount").value(totalAmount);
        writer.key("resellersProcessed").value(resellersProcessed);
        writer.key("resellersTotal").value(resellersTotal);
        writer.key("organizationsProcessed").value(
            organizationsProcessed.size());
        writer.key("organizationsTotal").value(getOrganizationCount());
        writer.key("organizationsRemaining").value(
            organizationsRemaining.size());
        writer.key("organizationsBlocked").value(organizationsBlocked.size());
        // Each name list is written only once the run has finished and that list is not empty.
        if (!organizationsRemaining.isEmpty() && finished != null) {
            writer.key("organizationsRemainingList");
            writer.array();
            for (Organization organization : organizationsRemaining) {
                writer.object();
                writer.key("name").value(organization.getName());
                writer.endObject();
            }
            writer.endArray();
        }
        if (!organizationsBlocked.isEmpty() && finished != null) {
            writer.key("organizationsBlockedList");
            writer.array();
            for (Organization organization : organizationsBlocked) {
                writer.object();
                writer.key("name").value(organization.getName());
                writer.endObject();
            }
            writer.endArray();
        }
        writer.endObject();
    }

    @Override
    public String toString() {
        // Same truncated percentage as in writeJson, computed even when the run is finished or
        // cancelled.
        int progress = resellersProcessed.intValue() * (int) PERCENT
            / resellersTotal;
        return "InvoiceGenerationReport{" + "" +
            (cancelled ? "CANCELLED" : finished == null ? "RUNNING"
                : "FINISHED at " + Format.formatDateShort(finished)) +
            ", " + month + '-' + year + ", "
            + progress + "%, "
            + resellersProcessed + '/' + resellersTotal + " reseller, "
            + organizationsProcessed.size() + '/' + getOrganizationCount()
            + " organizations, "
            + invoicesGenerated
            + (isUnlimited() ? "" : ("/" + invoiceLimit))
            + " invoices, " + totalAmount + " EUR" + '}';
    }
}
