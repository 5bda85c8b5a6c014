/*
 * Deletes, after every test class, each account on the shared test server except the admin,
 * reading them all through the account DAO. It returns early when the server has not been started,
 * so nothing is looked up for classes that never used it.
 */
package de.prinonor.powerfolder.test;

import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.dao.DAOProvider;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * After each test class, deletes the accounts the tests made on the shared server (all but the
 * admin), so the suite stays within the account limit of the unlicensed server. Registered for
 * every test class through the JUnit extension auto-detection (junit-platform.properties).
 */
public class AccountCleanup implements AfterAllCallback {

    @Override
    public void afterAll(ExtensionContext context) {
        if (!TestServer.isStarted()) {
            return;
        }
        AccountStore accounts = DAOProvider.getInstance(TestServer.get().controller())
            .getAccountDAO();
        for (Account account : accounts.findAll()) {
            // Accounts are told apart by username; only the admin account is kept.
            if (!TestServer.ADMIN_USERNAME.equals(account.getUsername())) {
                accounts.delete(account);
            }
        }
    }
}
