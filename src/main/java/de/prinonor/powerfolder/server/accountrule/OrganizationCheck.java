/*
 * Detaches an account from an organization that can no longer be found: needsAction looks the
 * stored organization OID up in the organization DAO, and apply clears it, adds a dated note,
 * stores the account and logs the change.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.StringUtils;

/**
 * The organization of the account: an account that names an organization which no longer
 * exists leaves it.
 */
public class OrganizationCheck extends AccountChecker {

    public OrganizationCheck(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean needsAction(Account acc) {
        String oid = acc.getOrganizationOID();
        return StringUtils.isNotBlank(oid)
            && DAOProvider.getInstance(getController()).getOrganizationDAO().findByID(oid) == null;
    }

    @Override
    protected void apply(Account acc) {
        // The OID is read before it is cleared, so the note and the log line can still name the
        // organization.
        String oid = acc.getOrganizationOID();
        acc.setOrganizationOID(null);
        acc.addNotesWithDate("Removed from deleted organization " + oid);
        storeAccount(acc);
        logInfo(acc + ": Removed from deleted organization " + oid);
    }

    @Override
    protected boolean isApplicable(Account acc) {
        return false;
    }

    @Override
    protected void cleanUp(Account acc) {
    }
}
