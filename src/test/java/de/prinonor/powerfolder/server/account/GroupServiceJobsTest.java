/*
 * Checks, over the same /rpc path a client device uses, that only an admin can delete a group and
 * that a deleted group disappears from its members. Each login opens its own RpcClient against the
 * shared TestServer. The group and account DAOs set up and read back the server's stored state
 * directly, around the remote calls.
 */
package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.clientserver.GroupService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.test.RpcClient;
import de.prinonor.powerfolder.test.TestServer;

import org.junit.jupiter.api.Test;

/**
 * The group service (GroupService), called as a client device does over /rpc.
 */
class GroupServiceJobsTest {

    private static final String PASSWORD = "Group-Secret-1";

    private final TestServer server = TestServer.get();
    private final AccountStore accounts = DAOProvider.getInstance(server.controller())
        .getAccountDAO();
    private final GroupDAO groups = DAOProvider.getInstance(server.controller()).getGroupDAO();

    /**
     * Every call opens a new device connection. The assertTrue stops the test at a failed login,
     * so the failure does not show up later as a refused call.
     */
    private GroupService login(String username, String password) {
        RpcClient device = RpcClient.connect(server);
        assertTrue(device.service(SecurityService.class).login(username,
            password.toCharArray()));
        return device.service(GroupService.class);
    }

    /** P7: an admin deletes a group over /rpc, which its members leave; a plain member can't. */
    @Test
    void deleteGroupOverRpc() {
        Group group = new Group("p7-rpc-group");
        groups.store(group);
        Account member = server.createAccount("p7-rpc-member@jobs.test", PASSWORD);
        member.addGroup(group);
        accounts.store(member);

        GroupService plain = login("p7-rpc-member@jobs.test", PASSWORD);
        // The plain member's refused delete must leave the stored group in place, which the next
        // line checks.
        assertThrows(SecurityException.class, () -> plain.deleteGroup(group));
        assertNotNull(groups.findByID(group.getOID()));

        login(TestServer.ADMIN_USERNAME, TestServer.ADMIN_PASSWORD).deleteGroup(group);
        assertNull(groups.findByID(group.getOID()));
        // The member is read back from the store, so this checks the persisted group list and not
        // the account object that was set up above.
        assertFalse(accounts.findByOID(member.getOID()).getGroups().contains(group));
    }
}
