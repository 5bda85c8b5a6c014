/*
 * Runs work for an account in a single Hibernate transaction while that account is bound as the
 * current WebAuth account. run wraps a Runnable for the constructor's account and reaches the
 * database through DaoContext.controller, while execute runs a Supplier as the server's system
 * account. Both go through inTransaction: it saves the previous binding, binds the actor and opens
 * the transactional session. It then runs the work, commits or rolls back, and restores the
 * previous binding in every case.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.DaoContext;
import de.prinonor.powerfolder.server.dao.HibernateManager;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.Reject;

import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.Session;

/**
 * Runs work on behalf of an account inside one database transaction: while it runs, the account
 * is the current account of the thread ({@link WebAuth#getAccount()}), so the services check
 * their permissions against it; the DAO calls of the work join the transaction, which is
 * committed when the work ends normally and rolled back when it throws. The account bound
 * before is restored afterwards.
 */
public class AccountTransactions implements Runnable {

    private final Account account;
    private final Runnable work;

    /**
     * @param account
     *            the account the work acts for
     * @param work
     *            the work; runs in {@link #run()}, e.g. on the IO pool
     */
    public AccountTransactions(Account account, Runnable work) {
        Reject.ifNull(account, "Account");
        Reject.ifNull(work, "Work");
        this.account = account;
        this.work = work;
    }

    @Override
    public void run() {
        // The account carries no controller: the work runs against the opened database.
        Controller controller = DaoContext.controller;
        // DaoContext.controller is a static field, so run depends on the database having been
        // opened in this process.
        Reject.ifNull(controller, "Database not opened");
        HibernateManager hibernateManager = DAOProvider.getInstance(controller)
            .getHibernateManager();
        // The Runnable is adapted to a Supplier returning null, so both entry points share
        // inTransaction.
        inTransaction(hibernateManager, account, () -> {
            work.run();
            return null;
        });
    }

    /**
     * Runs the work as the system account of the server (which holds the admin permission) in
     * one transaction.
     *
     * @return what the work returns
     */
    public static <T> T execute(Controller controller, Supplier<T> work) {
        Reject.ifNull(controller, "Controller");
        Reject.ifNull(work, "Work");
        ServerSecurityManager securityManager = ServerSecurityManager
            .ofController(controller);
        Reject.ifNull(securityManager, "No server security manager");
        return inTransaction(DAOProvider.getInstance(controller)
            .getHibernateManager(), securityManager.getSystemAccount(), work);
    }

    private static <T> T inTransaction(HibernateManager hibernateManager,
        Account actor, Supplier<T> work)
    {
        Account previousAccount = WebAuth.getAccount();
        HttpServletRequest previousRequest = WebAuth.getRequest();
        // Cleared first: binding over another account is reported as an error by WebAuth.
        WebAuth.setSessionAccount(null, previousRequest);
        WebAuth.setSessionAccount(actor, previousRequest);
        Session session;
        try {
            session = hibernateManager.getTransactionalSession();
        } catch (RuntimeException | Error e) {
            WebAuth.setSessionAccount(null, previousRequest);
            WebAuth.setSessionAccount(previousAccount, previousRequest);
            throw e;
        }
        boolean ended = false;
        try {
            T result = work.get();
            // Set before commit: if commit itself throws, the catch skips rollback on that session
            // and only rethrows.
            ended = true;
            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException | Error e) {
            if (!ended) {
                hibernateManager.rollback(session);
            }
            throw e;
        } finally {
            // This runs on success and failure alike; a null previous account leaves the thread
            // unbound, as it was before the call.
            WebAuth.setSessionAccount(null, previousRequest);
            WebAuth.setSessionAccount(previousAccount, previousRequest);
        }
    }
}
