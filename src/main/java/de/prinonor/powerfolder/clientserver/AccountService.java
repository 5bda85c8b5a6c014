/*
 * Declares the account operations a node asks of a server, with the account, group and
 * organization listings driven by the filter model classes of this package. Failed registration is
 * reported in two ways: the self-registration variant throws a checked exception with a reason,
 * while the two server-targeted variants return null. Because the first register declares
 * RegisterFailedException, a stub from RemoteServiceStubFactory rethrows that exception unchanged.
 * The same stub turns other remote checked failures into RemoteCallException.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.clientserver.AccountDetails;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.Token;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Remote service for accounts: registration, details, e-mails, merging,
 * listings and removal.
 */
public interface AccountService {

    /** Self-registration of a new account. */
    Account register(String username, String password, boolean pro,
        String inviteToken) throws RegisterFailedException;

    /** Registers a new account on the given server, or null if not possible. */
    Account register(String username, String password, boolean pro,
        ServerInfo serverInfo, String inviteToken, boolean sendWelcomeMail);

    /** Registers an invited account, or null if not possible. */
    Account registerInvitee(String username, String password, boolean pro,
        ServerInfo serverInfo, String inviteToken, boolean sendWelcomeMail);

    AccountDetails getAccountDetails();

    void removeComputer(MemberInfo memberInfo);

    /** @deprecated sends a recommendation mail */
    @Deprecated
    boolean tellFriend(Collection<String> emails, String comment);

    /** Runs the periodic checks on the accounts (admin only). */
    void checkAccounts(Collection<Account> accounts);

    void enableAccount(AccountDetails accountDetails);

    boolean mergeAccounts(Account intoMe, Account mergeAccount);

    UpdateEmailResponse updateEmails(Account account, String[] newEmails);

    /**
     * The three getAll overloads differ only in the filter type, so the filter's compile-time type
     * picks the method and a null argument needs a cast to compile. The group and organization
     * filters start with maxResults -1, which asks for all matches.
     */
    List<Account> getAll(AccountFilterModel filterModel);

    List<Group> getAll(GroupFilterModel filterModel);

    List<Organization> getAll(OrganizationFilterModel filterModel);

    Collection<Invitation> getInvitationsFor(AccountInfo ai);

    Collection<Token> getTokensFor(AccountInfo ai);

    void setOrganizationValidTill(String id, Date validTill);

    void deleteOrganization(String id);

    void closeAccount(Account account);

    void deleteAccount(Account account);

    List<String> getLicenseKeyContents();

    /** @deprecated */
    @Deprecated
    String getClientSkinName(AccountInfo ai);

    void requestToCloseOwnAccount();
}
