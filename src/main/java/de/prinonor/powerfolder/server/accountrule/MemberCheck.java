/*
 * Removes from an account the devices whose session now names a different account. needsAction and
 * apply each call findForeignDevices, which asks the session store for the account OID of every
 * device of the account. apply then removes those devices, stores the account once and logs them.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices of the account: a device that is now logged in with another account no longer
 * belongs to this one and is removed from its device list.
 */
public class MemberCheck extends AccountChecker {

    public MemberCheck(Controller controller) {
        super(controller);
    }

    @Override
    protected boolean needsAction(Account acc) {
        return !findForeignDevices(acc).isEmpty();
    }

    @Override
    protected void apply(Account acc) {
        List<MemberInfo> foreign = findForeignDevices(acc);
        for (MemberInfo device : foreign) {
            acc.removeDevice(device);
        }
        storeAccount(acc);
        logInfo(acc + ": Removed devices now used by other accounts: " + foreign);
    }

    @Override
    protected boolean isApplicable(Account acc) {
        return false;
    }

    @Override
    protected void cleanUp(Account acc) {
    }

    /**
     * A device without a session (OID null) stays on the account. Only a session of another OID
     * counts: for example, a device of account A whose session names B. The devices are collected
     * into a new list, so the removals in apply never run while acc.getDevices() is being
     * iterated.
     */
    private List<MemberInfo> findForeignDevices(Account acc) {
        List<MemberInfo> foreign = new ArrayList<>();
        for (MemberInfo device : acc.getDevices()) {
            String oid = DAOProvider.getInstance(getController()).getSessionStore()
                .findAccountOid(device);
            if (oid != null && !oid.equals(acc.getOID())) {
                foreign.add(device);
            }
        }
        return foreign;
    }
}
