/*
 * Queues accounts whose stored JSON data marks a migration email as pending, then sends those
 * emails a few at a time on a repeating schedule. queueEmails fills a shared concurrent queue from
 * the account store, and the scheduled sendBatch drains it. For each account, sendEmail reloads it
 * by OID, sends through the account service inside an account transaction, and then writes the
 * pending flag as "false". A failed send leaves the flag unchanged, so the next queueEmails call
 * finds that account again once the queue has drained. Batch size and interval are system
 * properties read once when the class loads.
 */
package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.AccountService;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.account.AccountServiceImpl;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.accounts.AccountTransactions;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MigrationEmailSender extends PFComponent {

    /**
     * The default is 5, so at most 5 emails go out per scheduled run; with the default interval, a
     * queue of 40 drains in 8 runs, about 8 seconds.
     */
    private static final int batchSize= Integer.getInteger("powerfolder.cmis.migration.email_batch",5);
    private static final long intervalMs= Long.getLong("powerfolder.cmis.migration.email_interval_ms",1000L);

    /**
     * Holds AccountInfo snapshots rather than accounts, because sendEmail reloads each account by
     * OID when it is sent.
     */
    private final ConcurrentLinkedQueue<AccountInfo> pendingQueue = new ConcurrentLinkedQueue<>();
    private final AccountStore accountStore = DAOProvider.getInstance(getController()).getAccountDAO();

    public MigrationEmailSender(Controller controller) {
        super(controller);
        // The schedule starts here and uses the interval as both first delay and period; it keeps
        // running while the queue is empty, and sendBatch then returns at its first poll.
        controller.scheduleAndRepeat(
                this::sendBatch,
                intervalMs,
                intervalMs);
    }

    public int getPendingCount() {
        return pendingQueue.size();
    }

    /**
     * Will not refill while anything is still queued, because queued accounts still carry the flag
     * "true" and would be queued twice. It returns the number just queued, or the current queue
     * size when it refuses.
     */
    public synchronized int queueEmails() {
        if (!pendingQueue.isEmpty()) {
            logInfo("Migration email send already in progress, "
                    + pendingQueue.size() + " queued");
            return pendingQueue.size();
        }
        int count = 0;
        for (Account a : accountStore.findAllByJsonData(
                "\"cmisMigrationEmailPending\":\"true\"")) {
            // An account with no OID is skipped because sendEmail can only reload an account by
            // its OID.
            if (a != null && StringUtils.isNotBlank(a.getOID())) {
                pendingQueue.offer(a.createInfo());
                count++;
            }
        }
        logInfo("Queued " + count + " migration emails for sending");
        return count;
    }

    private void sendBatch() {
        // Sends up to batchSize emails and stops early once poll finds the queue empty.
        for (int i = 0; i < batchSize; i++) {
            AccountInfo next = pendingQueue.poll();
            if (next == null) {
                return;
            }
            sendEmail(next);
        }
    }

    /**
     * @param info account info of the pending account
     */
    private void sendEmail(AccountInfo info) {
        // Every exception is caught and logged here, so one failing account does not stop the rest
        // of the batch; that account is dropped from the queue with its flag still set.
        try {
            Account account = accountStore.findByOID(info.getOID());
            // An account deleted after it was queued is logged and dropped without retry.
            if (account == null) {
                logWarning("Account " + info + " not found, cannot send migration email");
                return;
            }
            // The registered service must be an AccountServiceImpl; otherwise the cast throws, and
            // the catch below logs it.
            AccountServiceImpl service = (AccountServiceImpl) RemoteServiceRegistry.getService(
                    getController(),
                    AccountService.class);
            AccountTransactions.execute(getController(), () -> {
                service.sendMigrationEmail(account);
                return null;
            });
            logFine("Sent migration set-password email to " + account.getUsername());
            // The flag is cleared only after the send has returned without throwing.
            clearPendingFlag(account);
        } catch (Exception ex) {
            logWarning("Failed to send migration email for " + info + ": " + ex.getMessage());
        }
    }

    private void clearPendingFlag(Account account) {
        // Re-reads the account under the per-OID lock so the flag is written onto the latest
        // stored copy. If that copy is gone, nothing is stored.
        synchronized (KeyedLocks.lockFor(account.getOID())) {
            Account fresh = accountStore.findByOID(account.getOID());
            if (fresh == null) {
                return;
            }
            // The flag is written as "false" rather than removed, so the pending-flag query in
            // queueEmails stops matching this account.
            fresh.put("cmisMigrationEmailPending", "false");
            accountStore.store(fresh);
        }
    }
}
