/*
 * Declares the account persistence interface on top of GenericDAO: lookups by many keys,
 * per-folder owner queries, counters, per-server bulk deletes and listener registration.
 * Everything is left to implementations except two default methods that build only on abstract
 * lookups. findByNameOrEmail resolves a login through findByUsername and findByEmail, and
 * describeMembers formats findByFolderPermission for log messages. Those defaults therefore behave
 * the same for every store and follow whatever matching rules the implementation's lookups apply.
 */
package de.prinonor.powerfolder.server.accounts;

import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stores the accounts. {@link #findByID(String)} may answer from a short-lived cache,
 * {@link #findByOID(String)} always reads the database.
 */
public interface AccountStore extends GenericDAO<Account> {

    /**
     * Moves the invitations and file links of the given accounts to account0, stores it and
     * deletes the given accounts.
     */
    void mergeInto(Account account0, Account... accounts);

    void storeAll(Account... accounts);

    /**
     * Writes only the last login date and device of the account.
     */
    void updateLastLogin(Account account);

    /**
     * Writes only the one-time password of the account.
     */
    void updateOTP(Account account);

    /**
     * @return the number of deleted accounts hosted on that server, -1 on failure.
     */
    int deleteByServer(ServerInfo serverInfo);

    /**
     * Deletes the access tokens the accounts hold for that (federated) server.
     *
     * @return the number of deleted tokens, -1 on failure.
     */
    int deleteTokensByServer(ServerInfo serverInfo);

    Account findByOID(String oid);

    /**
     * findByNameOrEmail calls this up to twice per login, first with the text exactly as typed.
     */
    Account findByUsername(String username);

    Account findByOTP(String otp);

    Account findByLdapDN(String dn);

    Collection<Account> findByOIDPrefix(String prefix, int maxResults);

    List<Account> findByLdapDNPart(String dnPart);

    Account findByShibbolethID(String persistentId);

    /**
     * Used by findByNameOrEmail only as a fallback, after no username matched.
     */
    Account findByEmail(String email);

    Collection<Account> findByOrganizationOID(String organizationOID);

    boolean hasAccountWithEmail(String email);

    /**
     * @return the accounts holding any permission on the folder.
     */
    Collection<Account> findByFolderPermission(FolderInfo folder);

    int countByFolderPermission(FolderInfo folder);

    Map<FolderInfo, Integer> countFolderPermissions(Collection<FolderInfo> folderInfos);

    Map<FolderInfo, Account> findOwnersByFolders(Collection<FolderInfo> folderInfos);

    int countByPermission(Permission permission);

    Collection<Account> findByPermission(Permission permission);

    /**
     * @return the members of the group.
     */
    Collection<Account> findByGroup(Group group);

    Collection<Account> findByGroupLimited(Group group, int limit);

    int countByGroupOIDs(Collection<String> groupOIDs);

    int deleteGroupReferences(Group group);

    Collection<Account> findGroupAdmins(Group group);

    Collection<Account> findOrganizationAdmins(Organization organization);

    Collection<Account> findOrganizationCreators(Organization organization);

    /**
     * @return the owner of the folder (of its top folder for a subfolder that inherits), or null.
     */
    Account findOwner(FolderInfo folderInfo);

    AccountInfo findOwnerInfo(FolderInfo folderInfo);

    String findOwnerOrganizationOID(FolderInfo folder);

    String findOwnerUsername(FolderInfo folderInfo);

    String findOwnerDisplayName(FolderInfo fInfo);

    String findOwnerJsonData(FolderInfo fInfo);

    Collection<Account> findAll();

    Collection<Account> findWithoutBasePath();

    int countOrganizationMembers(Organization organization);

    int countByJsonDataPart(String jsonDataPart);

    int countAll();

    int countProUsers();

    int countRegisteredBetween(Date from, Date to, boolean proUsersOnly);

    int countActiveByServer(ServerInfo serverInfo);

    int countLoggedInBetween(Date from, Date to, boolean proUsersOnly);

    int countGroupMembers(Group group);

    int countByServer(ServerInfo serverInfo);

    int countByBasePath(StoragePath path);

    /**
     * @return the accounts the filter selects, one page of them if the filter asks for a page.
     */
    List<Account> findByFilter(AccountFilterModel filterModel);

    /**
     * @param serverOid
     *            the id of the hosting server, null for accounts hosted by no server
     * @param page
     *            the row offset of the first account to return
     * @param pageSize
     *            the maximum number of accounts, -1 for all
     */
    Collection<Account> findByServerPaged(String serverOid, int page, int pageSize);

    Account findByJsonData(String idFromJsonData);

    Collection<Account> findAllByJsonData(String idFromJsonData);

    int countByJsonData(String idFromJsonData);

    Collection<String> findAllLicenseKeys();

    void addListener(AccountListener listener);

    void removeListener(AccountListener listener);

    /**
     * Finds the account a user logs in with: by username, else by one of its e-mail addresses.
     * Usernames are stored trimmed and in lower case, so the trimmed lower-case form is tried
     * too.
     *
     * @param login
     *            a username or an e-mail address
     * @return the account or null
     */
    default Account findByNameOrEmail(String login) {
        // Blank input returns null without touching the store.
        if (StringUtils.isBlank(login)) {
            return null;
        }
        // The normalized form is computed once and compared with login to decide whether a second
        // username lookup could find anything new.
        String normalized = login.trim().toLowerCase();
        // The text as typed is tried first, so an exact username wins. For example, " Alice "
        // misses here and then matches as "alice". When login is already trimmed and lower case,
        // the second lookup is skipped.
        Account account = findByUsername(login);
        if (account == null && !normalized.equals(login)) {
            account = findByUsername(normalized);
        }
        // A username match always wins over an e-mail match, even when the text equals another
        // account's address.
        if (account == null) {
            // Compares the trimmed lower-case address.
            account = findByEmail(login);
        }
        return account;
    }

    /**
     * @return the members of the folder with their access, for log messages, e.g.
     *         "alice (ADMIN), bob (READ)"; "none" if nobody has access.
     */
    default String describeMembers(FolderInfo folderInfo) {
        // Testing the builder's length puts the separator only between entries, never before the
        // first.
        StringBuilder b = new StringBuilder();
        for (Account member : findByFolderPermission(folderInfo)) {
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append(member.getUsername());
            FolderPermission permission = member.getPermissionFor(folderInfo);
            // A member without a permission object for this folder is listed by name alone, for
            // example "alice (ADMIN), bob".
            if (permission != null) {
                b.append(" (").append(permission.getMode()).append(')');
            }
        }
        // The order follows the collection returned by findByFolderPermission.
        return b.length() > 0 ? b.toString() : "none";
    }
}
