/*
 * Checked exception that carries the Account a request failed for, in three fixed kinds: missing,
 * over a limit, or denied. Because the constructors are private, instances only come from the
 * static create methods and only the nested final classes can extend the base. Callers can catch
 * AccountException for all three or a nested type for one.
 */
package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.security.Account;

public abstract class AccountException extends Exception {
    private static final long serialVersionUID = 6905123551604836865L;
    
    private Account account;
    
    /**
     * Private, so the three nested classes are the only subclasses; the account is kept as given
     * and handed back by getAccount.
     */
    private AccountException(Account account) {
        this.account = account;
    }
    
    public Account getAccount() {
        return account;
    }
    
    public static AccountException.AccountDeniedException createDenied(Account account) {
        return new AccountException.AccountDeniedException(account);
    }
    
    public static AccountException.AccountLimitException createLimit(Account account) {
        return new AccountException.AccountLimitException(account);
    }
    
    public static AccountException.AccountMissingException createMissing(Account account) {
        return new AccountException.AccountMissingException(account);
    }
    
    public static final class AccountMissingException extends AccountException {
        private static final long serialVersionUID = -3122550946070817356L;
        
        private AccountMissingException(Account account) {
            super(account);
        }
    }
    
    public static final class AccountLimitException extends AccountException {
        private static final long serialVersionUID = -6757202909450663026L;
        
        private AccountLimitException(Account account) {
            super(account);
        }
    }
    
    public static final class AccountDeniedException extends AccountException {
        private static final long serialVersionUID = -6760595342091672621L;
        
        private AccountDeniedException(Account account) {
            super(account);
        }
    }
}
