/*
 * Drives the security and folder services in two ways: over /rpc as a logged-in device, and
 * directly through the services registered in the server, run as a web account via WebAuth. Every
 * account comes from create(), shares one password and is deleted after each test. Config keys go
 * through setConfig(), which records their first value so that cleanUp() can restore it. Mail
 * checks open TestMail and wait up to ten seconds for each expected mail. Checks on stored state
 * always reload the account by OID, because the local Account objects do not see changes the
 * server made.
 */
package de.prinonor.powerfolder.server.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.SecurityService;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.clientserver.AccountStateChanged;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallRequest;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.NotAuthorizedException;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.cluster.RemoteServiceRegistry;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.test.RpcClient;
import de.prinonor.powerfolder.test.TestMail;
import de.prinonor.powerfolder.test.TestServer;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the security service (SecurityService) and the folder invitation, called as a
 * client device does over /rpc and as the server's own code does (the registered services).
 */
class SecurityServiceJobsTest {

    private static final String PASSWORD = "Jobs-Secret-1";

    private final TestServer server = TestServer.get();
    /**
     * These are the server-side service instances, not /rpc proxies; they act as whichever account
     * as() has put into WebAuth.
     */
    private final SecurityService security = RemoteServiceRegistry.getService(
        server.controller(), SecurityService.class);
    private final FolderService folders = RemoteServiceRegistry.getService(
        server.controller(), FolderService.class);
    /**
     * Holds the original value of each key that a test changed. A LinkedHashMap keeps the keys in
     * the order they were first set.
     */
    private final Map<String, String> savedConfig = new LinkedHashMap<>();
    /**
     * Holds every account a test made, including ones the server created during a test, so that
     * cleanUp() can delete them.
     */
    private final List<Account> created = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        // Writes back the values that setConfig() recorded before the test first changed each key.
        savedConfig.forEach(server::setConfig);
        for (Account account : created) {
            // The account is reloaded by OID, and the null check skips any account that is no
            // longer stored.
            Account stored = store().findByOID(account.getOID());
            if (stored != null) {
                store().delete(stored);
            }
        }
    }

    /** R8: a client logs in with password or token and gets tokens of each kind, or an OTP. */
    @Test
    void clientLoginAndTokens() {
        Account account = create("r8-user@jobs.test");
        setConfig("security.tokens.webdav.valid_time_seconds", "3600");
        RpcClient device = RpcClient.connect(server);
        SecurityService rpc = device.service(SecurityService.class);
        assertFalse(rpc.isLoggedIn());
        // The wrong password must give false rather than an exception.
        assertFalse(rpc.login("r8-user@jobs.test", "Wrong-Secret-1".toCharArray()));
        // The username differs from the stored one only in case, and the login must still succeed.
        assertTrue(rpc.login("R8-User@jobs.test", PASSWORD.toCharArray()));
        assertTrue(rpc.isLoggedIn());

        String clientToken = rpc.requestToken();
        // A device token must be valid for 2592000 seconds (30 days). The WebDAV lifetime comes
        // from the config set above, 3600 seconds.
        assertValidFor(clientToken, 2592000);
        assertValidFor(rpc.requestWebDAVToken(), 3600);
        assertTrue(LoginUtil.isOTPValid(rpc.requestOTP()));
        rpc.logout();
        assertFalse(rpc.isLoggedIn());
        // The device token from before the logout must still log the same device back in.
        assertTrue(rpc.login(clientToken));
        assertTrue(rpc.isLoggedIn());
        // A web login asks without device: the web lifetime; from a mobile browser the apps'.
        as(account, () -> assertValidFor(security.requestToken(), 604800));
        // The Android User-Agent is what makes this web request count as a mobile browser.
        WebAuth.setSessionAccount(account, browserRequest("Mozilla/5.0 (Linux; Android 14)"));
        try {
            assertValidFor(security.requestToken(), 7776000);
        } finally {
            WebAuth.clearAccount();
        }

        // The host app of an iOS device gets the tokens of its companions too; others none.
        String iosId = IdGenerator.makeId();
        // The device id gets the suffix _HA. The server's answer must then hold tokens for the
        // _HA, _SE and _FP ids that share the same base id.
        RpcClient ios = RpcClient.connect("http://localhost:" + server.port(), iosId + "_HA");
        SecurityService iosRpc = ios.service(SecurityService.class);
        assertTrue(iosRpc.login("r8-user@jobs.test", PASSWORD.toCharArray()));
        assertEquals(Set.of(iosId + "_HA", iosId + "_SE", iosId + "_FP"),
            iosRpc.requestTokensIOS().keySet());
        // The first device's id carries no such suffix, so it must be refused.
        assertThrows(SecurityException.class, rpc::requestTokensIOS);
    }

    /** R11: permission queries of accounts and of folder members. */
    @Test
    void permissionChecks() {
        Account owner = create("r11-owner@jobs.test");
        Account reader = create("r11-reader@jobs.test");
        Account stranger = create("r11-stranger@jobs.test");
        // The owner creates the folder, and the reader then gets read access as that owner through
        // the registered service.
        FolderInfo folder = createFolder(owner, "r11 folder");
        as(owner, () -> security.setFolderPermission(reader.createInfo(), folder,
            FolderPermission.read(folder)));

        SecurityService rpc = login(owner).service(SecurityService.class);
        assertTrue(rpc.hasPermission(owner.createInfo(), FolderPermission.owner(folder)));
        // The answers come back in the order of the queries: the reader holds READ but not
        // READ_WRITE.
        assertEquals(Arrays.asList(true, false), rpc.hasPermissions(reader.createInfo(),
            Arrays.asList(FolderPermission.read(folder), FolderPermission.readWrite(folder))));
        Map<String, AccessMode> modes = new HashMap<>();
        // The result is reduced to account OID and mode, so the comparison does not depend on the
        // Account info objects or on the permission instances.
        rpc.getFolderPermissions(folder).forEach((a, p) -> modes.put(a.getOID(), p.getMode()));
        assertEquals(Map.of(owner.getOID(), AccessMode.OWNER, reader.getOID(), AccessMode.READ),
            modes);
        // Only the owner and the reader hold access, so exactly two entries are expected.
        assertEquals(2, rpc.getAllFolderPermissions(folder).size());

        SecurityService strangers = login(stranger).service(SecurityService.class);
        assertFalse(strangers.hasPermission(stranger.createInfo(), FolderPermission.read(folder)));
        // A stranger may ask about their own permission, which is false, but may not list the
        // folder's members.
        assertThrows(NotAuthorizedException.class, () -> strangers.getFolderPermissions(folder));
    }

    /**
     * R12: invitations to agree on: listed, accepted (access or ownership, sender mailed) or
     * declined; only the recipient may answer.
     */
    @Test
    void invitations() {
        Account owner = create("r12-owner@jobs.test");
        Account guest = create("r12-guest@jobs.test");
        Account heir = create("r12-heir@jobs.test");
        FolderInfo folder = createFolder(owner, "r12 folder");
        // With this key on, sendInvitation leaves a pending invitation that the recipient must
        // accept, instead of granting access at once.
        setConfig("folder.agree_invitation.enabled", "true");
        try (TestMail mail = TestMail.start(server)) {
            invite(owner, guest, FolderPermission.readWrite(folder));
            SecurityService guests = login(guest).service(SecurityService.class);
            assertEquals(Collections.singletonList(FolderPermission.readWrite(folder)),
                new ArrayList<>(guests.getInvitations()));
            // Access must not exist before the invitation is accepted.
            assertNull(store().findByOID(guest.getOID()).getPermissionFor(folder));
            Invitation invitation = invitationTo(guest);
            SecurityService heirs = login(heir).service(SecurityService.class);
            // The invitation belongs to the guest, so another logged-in account may not accept it.
            assertThrows(SecurityException.class, () -> heirs.acceptInvitation(invitation));

            guests.acceptInvitation(invitation);
            assertEquals(AccessMode.READ_WRITE, store().findByOID(guest.getOID())
                .getPermissionFor(folder).getMode());
            // The mail to the sender must name the guest who accepted.
            assertTrue(TestMail.text(mail.awaitMail("r12-owner@jobs.test", 10000))
                .contains("r12-guest@jobs.test"));

            // An accepted owner invitation moves the ownership; the old owner stays admin.
            invite(owner, heir, FolderPermission.owner(folder));
            heirs.acceptInvitation(invitationTo(heir));
            assertTrue(store().findByOID(heir.getOID()).hasOwnerPermission(folder));
            // After the hand-over, the former owner holds ADMIN rather than losing access.
            assertEquals(AccessMode.ADMIN, store().findByOID(owner.getOID())
                .getPermissionFor(folder).getMode());

            // This is reloaded because the heir now owns the folder, and the invitation below is
            // sent as that stored account.
            Account newOwner = store().findByOID(heir.getOID());
            // The former owner gets a read invitation to a new folder of the heir. invitationTo()
            // then expects it to be the only one pending for them.
            invite(newOwner, store().findByOID(owner.getOID()), FolderPermission.read(
                createFolder(newOwner, "r12 other folder")));
            Invitation declined = invitationTo(owner);
            login(owner).service(SecurityService.class).declineInvitation(declined);
            // A declined invitation is removed from the invitation store and grants nothing.
            assertNull(DAOProvider.getInstance(server.controller()).getInvitationDAO()
                .findByID(declined.getOID()));
            assertNull(store().findByOID(owner.getOID()).getPermissionFor(declined.folder));
        }
    }

    /** R12: the invitations to a folder are listed to its members only. */
    @Test
    void folderInvitationsForMembersOnly() {
        Account owner = create("r12-lister@jobs.test");
        Account guest = create("r12-invitee@jobs.test");
        Account stranger = create("r12-stranger@jobs.test");
        FolderInfo folder = createFolder(owner, "r12 listed folder");
        setConfig("folder.agree_invitation.enabled", "true");
        // Only one invitation is sent, so the owner must see exactly one entry for the folder.
        invite(owner, guest, FolderPermission.read(folder));
        assertEquals(1, login(owner).service(SecurityService.class).getInvitations(folder)
            .size());
        assertThrows(NotAuthorizedException.class,
            () -> login(stranger).service(SecurityService.class).getInvitations(folder));
    }

    /** R13: a join request to a moderated folder, mailed to its admins, approved or declined. */
    @Test
    void joinRequests() {
        Account owner = create("r13-owner@jobs.test");
        Account requester = create("r13-requester@jobs.test");
        Account declinee = create("r13-declinee@jobs.test");
        FolderInfo folder = createFolder(owner, "r13 folder");
        // Moderation is a per-folder setting, keyed by the folder id. It is stored before the
        // requests, so they are treated as join requests to a moderated folder.
        FolderSettings settings = DAOProvider.getInstance(server.controller())
            .getFolderSettingsDao().findByID(folder.getId());
        settings.setModerated(true);
        DAOProvider.getInstance(server.controller()).getFolderSettingsDao().store(settings);

        try (TestMail mail = TestMail.start(server)) {
            SecurityService requesters = login(requester).service(SecurityService.class);
            Invitation request = joinRequest(folder, requester);
            requesters.requestJoin(request);
            String text = TestMail.text(mail.awaitMail("r13-owner@jobs.test", 10000));
            // The admin's mail must carry the request's OID as joinRequestID and the requester's
            // text. The text is passed as the assertion message to help diagnose a failure.
            assertTrue(text.contains("joinRequestID=" + request.getOID()), text);
            assertTrue(text.contains("Please let me in"), text);
            // A second request from the same requester is refused while the first is still open.
            assertThrows(SecurityException.class,
                () -> requesters.requestJoin(joinRequest(folder, requester)));
            // The requester may not approve their own request.
            assertThrows(SecurityException.class,
                () -> requesters.approveJoinRequest(request, null, null, true));

            // The approval refers to the request by OID and carries the permission to grant. Here
            // that is READ_WRITE, although the request asked for read, and the mode check below
            // proves the approval's permission is the one applied.
            Invitation approval = new Invitation(FolderPermission.readWrite(folder),
                request.getOID());
            SecurityService owners = login(owner).service(SecurityService.class);
            // The approval's text "Welcome" must reach the requester's mail.
            assertTrue(owners.approveJoinRequest(approval, null, "Welcome", true));
            assertEquals(AccessMode.READ_WRITE, store().findByOID(requester.getOID())
                .getPermissionFor(folder).getMode());
            assertTrue(TestMail.text(mail.awaitMail("r13-requester@jobs.test", 10000))
                .contains("Welcome"));

            Invitation second = joinRequest(folder, declinee);
            login(declinee).service(SecurityService.class).requestJoin(second);
            // A declined request grants nothing, and the decline text is mailed to the requester.
            assertTrue(owners.declineJoinRequest(second, "Not now"));
            assertNull(store().findByOID(declinee.getOID()).getPermissionFor(folder));
            assertTrue(TestMail.text(mail.awaitMail("r13-declinee@jobs.test", 10000))
                .contains("Not now"));
        }
    }

    /**
     * R14: a folder admin sets and revokes access; the owner is not removed; ownership from a
     * non-admin owner becomes an invitation; revoking all access keeps the accounts.
     */
    @Test
    void setOrRevokeFolderPermissions() {
        Account owner = create("r14-owner@jobs.test");
        Account member = create("r14-member@jobs.test");
        Account other = create("r14-other@jobs.test");
        FolderInfo folder = createFolder(owner, "r14 folder");
        as(owner, () -> security.setFolderPermission(member.createInfo(), folder,
            FolderPermission.readWrite(folder)));
        // The mode() helper reloads the account, so this reflects what the server stored.
        assertEquals(AccessMode.READ_WRITE, mode(member, folder));

        SecurityService owners = login(owner).service(SecurityService.class);
        owners.setFolderPermission(member.createInfo(), folder, FolderPermission.read(folder));
        assertEquals(AccessMode.READ, mode(member, folder));
        SecurityService members = login(member).service(SecurityService.class);
        // A READ member is not a folder admin and may not grant access to others.
        assertThrows(NotAuthorizedException.class, () -> members.setFolderPermission(
            other.createInfo(), folder, FolderPermission.read(folder)));
        // Passing null as the permission removes access. The owner may not remove their own, so
        // this must fail.
        assertThrows(SecurityException.class,
            () -> owners.setFolderPermission(owner.createInfo(), folder, null));

        // Granting ownership this way does not move it. It leaves a pending owner invitation for
        // the other account, checked by username, while the current owner keeps the folder and the
        // other account gets no access yet.
        owners.setFolderPermission(other.createInfo(), folder, FolderPermission.owner(folder));
        assertTrue(DAOProvider.getInstance(server.controller()).getInvitationDAO()
            .hasPendingOwnerInvitation(folder, "r14-other@jobs.test"));
        assertTrue(store().findByOID(owner.getOID()).hasOwnerPermission(folder));
        assertNull(mode(other, folder));

        // Passing null removes the member's access.
        owners.setFolderPermission(member.createInfo(), folder, null);
        assertNull(mode(member, folder));

        as(owner, () -> security.setFolderPermission(member.createInfo(), folder,
            FolderPermission.read(folder)));
        // Revoking all access returns the accounts that lost it: the owner and the re-added
        // member, so 2. The other account holds only a pending invitation, so it is not counted.
        // The accounts themselves must remain stored.
        Collection<Account> revoked = ServerSecurityService.revokeFolderAccess(
            DAOProvider.getInstance(server.controller()), folder);
        assertEquals(2, revoked.size());
        assertNotNull(store().findByOID(member.getOID()));
        assertNotNull(store().findByOID(owner.getOID()));
        assertNull(mode(member, folder));
        assertNull(mode(owner, folder));
    }

    /** R15: a subfolder stops inheriting (seeded with the inherited access) and resumes. */
    @Test
    void subfolderPermissionInheritance() throws Exception {
        Account owner = create("r15-owner@jobs.test");
        Account reader = create("r15-reader@jobs.test");
        Account late = create("r15-late@jobs.test");
        FolderInfo top = createFolder(owner, "r15 folder");
        as(owner, () -> security.setFolderPermission(reader.createInfo(), top,
            FolderPermission.read(top)));
        Folder topFolder = top.getFolder(server.controller());
        // The subfolder needs a real directory under the folder's local base before share() can
        // turn it into a folder of its own.
        Files.createDirectories(topFolder.getLocalBase().resolve("docs"));
        Folder sub = topFolder.share(FileInfoFactory.lookupDirectory(top, "docs"));
        // The subfolder's info is stored so that the server keeps a record of it.
        DAOProvider.getInstance(server.controller()).getFolderInfoDAO().store(sub.getInfo());
        // A freshly shared subfolder inherits, so the top folder's reader already has read on it.
        assertTrue(store().findByOID(reader.getOID()).hasPermission(
            FolderPermission.read(sub.getInfo())));

        // A plain reader may not interrupt inheritance.
        as(reader, () -> assertThrows(NotAuthorizedException.class,
            () -> security.interruptInheritance(sub.getInfo(),
                InheritanceInterruptMode.ADOPT_SNAPSHOT)));
        login(owner).service(SecurityService.class).interruptInheritance(sub.getInfo(),
            InheritanceInterruptMode.ADOPT_SNAPSHOT);
        // The info is fetched again after the call, so the check sees the flag the server set.
        FolderInfo interrupted = sub.getInfo();
        assertFalse(interrupted.inheritsPermissions());
        // ADOPT_SNAPSHOT copies the access inherited at that moment into direct permissions, so
        // the reader keeps READ as a direct entry.
        assertEquals(AccessMode.READ, store().findByOID(reader.getOID())
            .getDirectPermissionFor(interrupted).getMode());
        assertTrue(store().findByOID(owner.getOID()).hasOwnerPermission(interrupted));
        // Access granted on the top folder after the interruption must not reach the subfolder.
        as(owner, () -> security.setFolderPermission(late.createInfo(), top,
            FolderPermission.read(top)));
        assertFalse(store().findByOID(late.getOID()).hasPermission(
            FolderPermission.read(interrupted)));

        // The owner is reloaded, so the restore runs with the permissions as now stored.
        as(store().findByOID(owner.getOID()), () -> security.restoreInheritance(interrupted));
        FolderInfo restored = sub.getInfo();
        assertTrue(restored.inheritsPermissions());
        // Restoring drops the snapshot's direct entry. After that, only inherited access applies,
        // and it now reaches the late reader too.
        assertNull(store().findByOID(reader.getOID()).getDirectPermissionFor(restored));
        assertTrue(store().findByOID(late.getOID()).hasPermission(
            FolderPermission.read(restored)));
    }

    /**
     * R15 rule: the server's record of a subfolder decides its inheritance, whatever flag the
     * client's info carries: a reader of the top folder is refused the interrupted subfolder
     * with an info that claims "inherits", and a restore sent with that stale info restores.
     */
    @Test
    void inheritanceFromServerRecord() throws Exception {
        Account owner = create("r15-stale-owner@jobs.test");
        Account reader = create("r15-stale-reader@jobs.test");
        FolderInfo top = createFolder(owner, "r15 stale folder");
        Folder topFolder = top.getFolder(server.controller());
        Files.createDirectories(topFolder.getLocalBase().resolve("private"));
        Folder sub = topFolder.share(FileInfoFactory.lookupDirectory(top, "private"));
        // The info is captured before the interruption, so it still claims to inherit after the
        // server's record stops doing so.
        FolderInfo stale = sub.getInfo();
        DAOProvider.getInstance(server.controller()).getFolderInfoDAO().store(stale);
        SecurityService ownerRpc = login(owner).service(SecurityService.class);
        ownerRpc.interruptInheritance(stale, InheritanceInterruptMode.ADOPT_SNAPSHOT);
        // Read access on the top folder is granted only after the interruption, so the reader
        // holds nothing on the subfolder.
        as(owner, () -> security.setFolderPermission(reader.createInfo(), top,
            FolderPermission.read(top)));

        SecurityService readerRpc = login(reader).service(SecurityService.class);
        assertThrows(NotAuthorizedException.class,
            () -> readerRpc.getFolderPermissions(sub.getInfo()));
        // The stale info still says the folder inherits, yet the next call is refused, because the
        // server's record decides.
        assertTrue(stale.inheritsPermissions());
        assertThrows(NotAuthorizedException.class, () -> readerRpc.getFolderPermissions(stale));

        // The restore is sent with the stale info, which claims to inherit already, and it still
        // takes effect.
        ownerRpc.restoreInheritance(stale);
        assertTrue(sub.getInfo().inheritsPermissions());
        // After the restore, the reader's top-folder access reaches the subfolder, so listing its
        // permissions is allowed.
        assertNotNull(readerRpc.getFolderPermissions(sub.getInfo()));
    }

    /** R18: inviting a known address grants access; an unknown address gets an account. */
    @Test
    void inviteUserToFolder() throws Exception {
        Account owner = create("r18-inviter@jobs.test");
        Account known = create("r18-known@jobs.test");
        FolderInfo folder = createFolder(owner, "r18 folder");
        try (TestMail mail = TestMail.start(server)) {
            FolderService rpc = login(owner).service(FolderService.class);
            // The recipient is written with different case and must still resolve to the known
            // account, which gets access at once.
            rpc.sendInvitation(invitation(folder, "R18-Known@jobs.test", AccessMode.READ), true);
            assertEquals(AccessMode.READ, mode(known, folder));
            assertTrue(mail.awaitMail("r18-known@jobs.test", 10000).getSubject()
                .contains("r18 folder"));

            as(store().findByOID(owner.getOID()), () -> folders.sendInvitation(invitation(
                folder, "r18-new@jobs.test", AccessMode.READ_WRITE), true));
            // An unknown address leads to a new account, which is added to created so that
            // cleanUp() deletes it.
            Account invitee = store().findByUsername("r18-new@jobs.test");
            assertNotNull(invitee);
            created.add(invitee);
            // The new account has no password. It is set through the reset link in the welcome
            // mail, which the loop below waits for.
            assertNull(invitee.getPassword());
            assertEquals(AccessMode.READ_WRITE, mode(invitee, folder));
            // The invitation and the welcome mail with the link to set a password.
            long end = System.currentTimeMillis() + 10000;
            // The two mails may arrive in either order, so the loop polls every 100 ms until both
            // are present or the ten seconds run out.
            while (!(hasMail(mail, "r18-new@jobs.test", "/changepassword?resetToken=")
                && hasMail(mail, "r18-new@jobs.test", "r18 folder")))
            {
                assertTrue(System.currentTimeMillis() < end, "mails missing");
                Thread.sleep(100);
            }

            // An invitation without permission (as a client may send it) grants read access.
            FolderInfo second = createFolder(owner, "r18 second folder");
            Invitation bare = invitation(second, "r18-known@jobs.test", AccessMode.READ);
            // The mode field is cleared through reflection to build an invitation with no
            // permission, as a client may send one.
            Field modeField = Invitation.class.getDeclaredField("permissionMode");
            modeField.setAccessible(true);
            modeField.set(bare, null);
            as(owner, () -> folders.sendInvitation(bare, true));
            assertEquals(AccessMode.READ, mode(known, second));

            // Only folder admins invite.
            as(known, () -> assertThrows(NotAuthorizedException.class,
                () -> folders.sendInvitation(invitation(folder, "r18-x@jobs.test",
                    AccessMode.READ), true)));
        }
    }

    /** R18: a recipient homed on a federated service that got no remote invite gets the mail. */
    @Test
    void inviteFederatedRecipientByMail() throws Exception {
        Account owner = create("r18-fed-inviter@jobs.test");
        // The server record gets no node, only a URL, and the recipient is bound to it below.
        ServerInfo service = new ServerInfo(null, "http://localhost:3");
        DAOProvider.getInstance(server.controller()).getServerDAO().store(service);
        Account recipient = create("r18-fed@jobs.test");
        recipient.setServer(service);
        store().store(recipient);
        FolderInfo folder = createFolder(owner, "r18 fed folder");
        try (TestMail mail = TestMail.start(server)) {
            login(owner).service(FolderService.class).sendInvitation(invitation(folder,
                "r18-fed@jobs.test", AccessMode.READ), true);
            assertTrue(mail.awaitMail("r18-fed@jobs.test", 10000).getSubject()
                .contains("r18 fed folder"));
        } finally {
            // The server record is deleted even if the mail never arrives. The recipient account
            // itself is removed by cleanUp().
            DAOProvider.getInstance(server.controller()).getServerDAO().delete(service);
        }
    }

    /**
     * C1: a changed account is pushed to its logged in devices and, through the security
     * service, to the cluster server that hosts it (played here by a node that answers the call).
     */
    @Test
    void accountStatePushed() throws Exception {
        Account account = create("c1-user@jobs.test");
        RpcClient device = login(account);
        // The messages received since login are read before the account changes, so that the loop
        // below waits for an AccountStateChanged caused by the change.
        device.received();

        Account changed = store().findByOID(account.getOID());
        changed.setFirstname("C1");
        store().store(changed);
        long told = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to ten seconds until the device has been told of the change.
        while (device.received().stream().noneMatch(m -> m instanceof AccountStateChanged)) {
            assertTrue(System.currentTimeMillis() < told, "device not told");
            Thread.sleep(100);
        }

        // Another server of the cluster hosts the account: its security service is called.
        RpcClient otherServer = RpcClient.connect("http://localhost:" + server.port(),
            IdGenerator.makeId());
        ServerInfo otherInfo = new ServerInfo(otherServer.node(), "http://localhost:1");
        DAOProvider.getInstance(server.controller()).getServerDAO().store(otherInfo);
        try {
            Account hosted = store().findByOID(account.getOID());
            hosted.setServer(otherInfo);
            // The store waits for the other server's answer.
            Thread storing = new Thread(() -> store().store(hosted));
            storing.start();
            List<Message> calls = new ArrayList<>();
            long end = System.currentTimeMillis() + 10000;
            while (calls.isEmpty() && System.currentTimeMillis() < end) {
                otherServer.received().stream().filter(m -> m instanceof RemoteMethodCallRequest
                    && ((RemoteMethodCallRequest) m).getMethodName().equals(
                        "notifyAccountStateChanged")).forEach(calls::add);
                Thread.sleep(100);
            }
            // Exactly one such call is expected for the single store.
            assertEquals(1, calls.size());
            // Answering with null lets the blocked store finish. The join below waits at most ten
            // seconds, and the assertion after it fails if the store never ended.
            otherServer.answer((RemoteMethodCallRequest) calls.get(0), null);
            storing.join(10000);
            assertFalse(storing.isAlive());
        } finally {
            // Unbinds the account from the other server before that server's record is deleted, so
            // that cleanUp() and later tests see an account hosted here.
            Account hosted = store().findByOID(account.getOID());
            hosted.setServer(null);
            store().store(hosted);
            DAOProvider.getInstance(server.controller()).getServerDAO().delete(otherInfo);
        }
    }

    // Helpers ****************************************************************

    private static void assertValidFor(String token, long seconds) {
        assertNotNull(token);
        // The part of the token after the first "-" is read as a base-36 expiry time in
        // milliseconds. For example, for 3600 seconds the expected value is now plus 3,600,000 ms,
        // and the token passes if its expiry lies within 60,000 ms of that.
        long validTill = Long.parseLong(token.split("-")[1], 36);
        long expected = System.currentTimeMillis() + seconds * 1000;
        assertTrue(Math.abs(validTill - expected) < 60_000, token + " not valid for " + seconds);
    }

    /** @return a request of a browser with that User-Agent */
    private static HttpServletRequest browserRequest(String userAgent) {
        // A dynamic proxy stands in for the servlet request. Only a getHeader call for User-Agent,
        // matched in any case, gives the browser string.
        return (HttpServletRequest) Proxy.newProxyInstance(
            HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> {
                if (method.getName().equals("getHeader")
                    && "User-Agent".equalsIgnoreCase((String) args[0]))
                {
                    return userAgent;
                }
                // Every other method returns a default: false for boolean, 0 for int, 0L for long,
                // and null otherwise.
                Class<?> type = method.getReturnType();
                return type == boolean.class ? false : type == int.class ? 0
                    : type == long.class ? 0L : null;
            });
    }

    private static boolean hasMail(TestMail mail, String address, String text) {
        // Looks only at mails already received. It does not wait, so callers poll it.
        return mail.mailsTo(address).stream().anyMatch(m -> TestMail.text(m).contains(text));
    }

    private AccessMode mode(Account account, FolderInfo folder) {
        FolderPermission permission = store().findByOID(account.getOID()).getPermissionFor(
            folder);
        // Gives null when the account holds no permission on the folder.
        return permission != null ? permission.getMode() : null;
    }

    private FolderInfo createFolder(Account owner, String name) {
        // A new random id keeps each created folder apart from those of other tests, even when
        // names repeat. The folder is created as the owner, through the registered service.
        FolderInfo folder = new FolderInfo(name, IdGenerator.makeId());
        as(owner, () -> folders.createFolder(folder));
        return folder;
    }

    private static Invitation invitation(FolderInfo folder, String recipient, AccessMode mode) {
        // The permission is built from the given mode. The sendInvitation calls below pass true as
        // the second argument.
        Invitation invitation = new Invitation(FolderPermission.get(folder, mode));
        invitation.setRecipient(recipient);
        return invitation;
    }

    private void invite(Account sender, Account recipient, FolderPermission permission) {
        Invitation invitation = new Invitation(permission);
        invitation.setRecipient(recipient.getUsername());
        // The sender is reloaded so the invitation is sent with the sender's current permissions,
        // for example after an ownership hand-over.
        as(store().findByOID(sender.getOID()), () -> folders.sendInvitation(invitation, true));
    }

    private Invitation invitationTo(Account recipient) {
        Collection<Invitation> invitations = DAOProvider.getInstance(server.controller())
            .getInvitationDAO().findByRecipient(store().findByOID(recipient.getOID()));
        // Exactly one invitation must be stored for the recipient. A test must therefore answer
        // one before sending the next to the same account.
        assertEquals(1, invitations.size());
        return invitations.iterator().next();
    }

    private static Invitation joinRequest(FolderInfo folder, Account requester) {
        Invitation request = new Invitation(FolderPermission.read(folder));
        // Marks the invitation as a join request and names the requester as its recipient.
        request.setJoinRequest(true);
        request.setRecipient(requester.getUsername());
        request.setInvitationText("Please let me in");
        return request;
    }

    private RpcClient login(Account account) {
        RpcClient device = RpcClient.connect(server);
        // Works only for accounts made by create(), because it always sends the shared password.
        assertTrue(device.service(SecurityService.class).login(account.getUsername(),
            PASSWORD.toCharArray()));
        return device;
    }

    /** Runs the work as the account as stored (as the next web request of it would). */
    private void as(Account account, Runnable work) {
        // WebAuth is cleared in finally, so that an account never stays set for later code, even
        // when the work throws.
        WebAuth.setAccount(store().findByOID(account.getOID()));
        try {
            work.run();
        } finally {
            WebAuth.clearAccount();
        }
    }

    private Account create(String username) {
        // The account is registered for deletion right after it is created, so cleanUp() removes
        // it even if the test fails later.
        Account account = server.createAccount(username, PASSWORD);
        created.add(account);
        return account;
    }

    private void setConfig(String key, String value) {
        // Only the first original value is kept. A key set twice in one test is still restored to
        // the value it had before the test.
        if (!savedConfig.containsKey(key)) {
            savedConfig.put(key, server.controller().getConfig().getProperty(key));
        }
        server.setConfig(key, value);
    }

    private AccountStore store() {
        return DAOProvider.getInstance(server.controller()).getAccountDAO();
    }
}
