/*
 * Bundles an account with its storage figures and terms-of-service flag as one immutable
 * serializable value. Unknown sizes are any negative number, and an unknown terms flag is null.
 * The getters turn these into plain answers: isUnknown judges only the used space, and
 * needsToAgreeToS treats null like false.
 */
package de.prinonor.powerfolder.message.clientserver;

import de.prinonor.powerfolder.security.Account;

import java.io.Serializable;

/**
 * An account with the storage it uses: total used space (folders and their archives) and the
 * part of it used by archives. Negative values mean "unknown".
 */
public class AccountDetails implements Serializable {

    private static final long serialVersionUID = 100L;

    private final Account account;
    private final long spaceUsed;
    private final long archiveSize;
    /**
     * Boxed so that null can stand for unknown, which a primitive boolean cannot express.
     */
    private final Boolean needsToAgreeToS;

    /**
     * @param spaceUsed
     *            bytes used including archives, negative if unknown
     * @param archiveSize
     *            bytes used by archives, negative if unknown
     * @param needsToAgreeToS
     *            true if the account has to agree to the current terms of service, null if
     *            unknown
     */
    public AccountDetails(Account account, long spaceUsed, long archiveSize,
        Boolean needsToAgreeToS)
    {
        this.account = account;
        this.spaceUsed = spaceUsed;
        this.archiveSize = archiveSize;
        this.needsToAgreeToS = needsToAgreeToS;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * @return bytes used including archives, negative if unknown.
     */
    public long getSpaceUsed() {
        return spaceUsed;
    }

    /**
     * @return bytes used by archives, negative if unknown.
     */
    public long getArchiveSize() {
        return archiveSize;
    }

    /**
     * @return true if the used space is not known.
     */
    public boolean isUnknown() {
        // Only spaceUsed is checked, so details with spaceUsed 0 and archiveSize -1 count as
        // known.
        return spaceUsed < 0;
    }

    /**
     * @return true if the account has to agree to the current terms of service.
     */
    public boolean needsToAgreeToS() {
        // Boolean.TRUE.equals avoids unboxing, so null (unknown) yields false instead of throwing.
        return Boolean.TRUE.equals(needsToAgreeToS);
    }

    @Override
    public String toString() {
        // The terms-of-service flag is left out of this text.
        return "AccountDetails " + account + ": used " + spaceUsed + ", archive "
            + archiveSize;
    }
}
