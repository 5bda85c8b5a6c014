package de.prinonor.powerfolder.server.migration;

import com.fasterxml.jackson.core.type.TypeReference;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.Config;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.analysis.AlfrescoApiException;
import de.prinonor.powerfolder.server.analysis.AlfrescoClient;
import de.prinonor.powerfolder.server.analysis.AlfrescoConnection;
import de.prinonor.powerfolder.server.analysis.AlfrescoSiteMigrator;
import de.prinonor.powerfolder.server.analysis.SearchFilters;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.migration.report.TreeNode;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AlfrescoPerson;
import de.prinonor.powerfolder.server.analysis.report.alfresco.ContactInfo;
import de.prinonor.powerfolder.server.analysis.report.alfresco.GroupData;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeListResponse;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeResponse;
import de.prinonor.powerfolder.server.migrationreport.MigrationJobStore;
import de.prinonor.powerfolder.server.dao.ConfigService;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.ImageManager;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

/// Migrates Alfresco (CMIS) users as PowerFolder accounts – from site
/// memberships, from groups and persons named in folder ACLs and from the
/// people directory. Users disabled in Alfresco are created as **disabled**
/// accounts, enabled users are activated and marked for the migration e-mail.
// CHECKSTYLE.OFF: ClassDataAbstractionCoupling
public class AccountMigrator extends PFComponent implements MigrationPhase {

    /// Name of this phase, also used as the statistics category.
    public static final String ACCOUNTS_KEY = "accounts";

    /// Account extra key marking an account as awaiting the migration e-mail.
    public static final String EMAIL_PENDING_KEY = "cmisMigrationEmailPending";
    /// The JSON entry written into such an account.
    public static final String EMAIL_PENDING_JSON = "\"" + EMAIL_PENDING_KEY + "\":\"true\"";

    /// Prefix of migrated account OIDs (`M_<user>`).
    public static final String ACCOUNT_ID_PREFIX = "M_";

    /**
     * Key of the address object inside the account's JSON.
     */
    private static final String ADDRESS_KEY = "address";

    /// Context key of the map linking the Alfresco id of an account with its
    /// [AccountInfo].
    public static final String INFO_BY_ALFRESCO_ID_KEY = "accounts.infoByAlfrescoId";

    /// Synchronized set of lower-case usernames assigned during this migration.
    private static final String PROCESSED_USERNAMES_KEY = "accounts.processedUsernames";

    /// Per-username locks to make concurrent migrations of same e-mail address atomic.
    private static final String USERNAME_LOCKS_KEY = "accounts.usernameLocks";

    /// Prefix used to identify CMIS-migrated accounts in notes and to produce an
    /// idempotent “add note if absent” behavior when re-migrating another site.
    private static final String CMIS_USER_NOTE_PREFIX = "CMIS user: ";

    /// Bulk task id whose total is the number of user profiles in Alfresco.
    private static final String ALL_ACCOUNTS_ID = "__all_accounts__";

    /// Number of scheduled worker tasks after which they are awaited before
    /// scheduling more.
    private static final int MIGRATION_BATCH_SIZE = 2000;

    private final MigrationJobStore statistics;
    private final AlfrescoClient alfrescoClient;
    private final Function<String, Account> accountFactory;
    private final AccountStore accountStore;
    private final ConfigService configService;
    private final GroupDAO groupStore;
    /**
     * Volatile for the double-checked initialisation in getWorkerSemaphore.
     */
    private volatile Semaphore workerSemaphore;

    /// Scans a site's folder ACLs for the groups and persons permitted there;
    /// `null` when ACL holders are not resolved.
    private final InheritanceScanner permissionsResolver;

    /// Reads the Alfresco groups named in folder ACLs; `null` when ACL holders
    /// are not resolved.
    private final AlfrescoSiteMigrator groupLookup;

    /// Per site, the groups permitted on its folders that are none of the
    /// workspace's groups – handed over once by [#takePendingGroups].
    private final ConcurrentMap<String, List<TreeNode>> pendingGroups = new ConcurrentHashMap<>();

    /// Per site, the persons and groups named in its ACLs that are no member of
    /// the workspace – see [#isLeftOutPerson].
    private final ConcurrentMap<String, Set<String>> leftOutPersons = new ConcurrentHashMap<>();
    /**
     * Number of folders listed in a phantom group's reason.
     */
    private static final int LOG_SAMPLE_LIMIT = 8;

    /// Per site, why each phantom group was migrated without permissions –
    /// read back by [#getPhantomGroupReason].
    private final ConcurrentMap<String, Map<String, String>> phantomGroupReasons = new ConcurrentHashMap<>();

    public AccountMigrator(Controller controller,
            AlfrescoConnection connection, MigrationJobStore statistics,
            InheritanceScanner permissionsResolver) {
        // The public constructor resolves ACL holders. Client and group lookup share the one
        // connection.
        this(controller, new AlfrescoClient(connection), oid -> AccountFactory
                .createAccountWithDefaults(controller, oid),
                statistics, permissionsResolver,
                new AlfrescoSiteMigrator(controller, connection));
    }

    /// Package-private constructor without ACL resolution: groups and persons
    /// named in folder ACLs are not resolved.
    ///
    /// @param accountFactory
    ///            creates a new, default-initialised Account for the given OID.
    AccountMigrator(Controller controller, AlfrescoClient alfrescoClient,
            Function<String, Account> accountFactory, MigrationJobStore statistics) {
        // Without resolver and lookup, migrateSiteAcl returns at once.
        this(controller, alfrescoClient, accountFactory, statistics, null, null);
    }

    AccountMigrator(Controller controller, AlfrescoClient alfrescoClient,
            Function<String, Account> accountFactory, MigrationJobStore statistics,
            InheritanceScanner permissionsResolver, AlfrescoSiteMigrator groupLookup) {
        super(controller);
        this.statistics = statistics;
        this.alfrescoClient = alfrescoClient;
        this.accountFactory = accountFactory;
        this.permissionsResolver = permissionsResolver;
        this.groupLookup = groupLookup;
        this.accountStore = DAOProvider.getInstance(getController()).getAccountDAO();
        this.configService = DAOProvider.getInstance(getController()).getConfigService();
        this.groupStore = DAOProvider.getInstance(getController()).getGroupDAO();
    }

    @Override
    public String getPhaseName() {
        return "accounts";
    }

    @Override
    public void release() {
        alfrescoClient.setCancelCheck(null);
    }

    /// Migrates the accounts of a site's members and assigns them to the site's
    /// role groups.
    ///
    /// @param site the site being migrated.
    /// @param context migration context for tracking purposes.
    @Override
    public void migrate(MigrationRecord site, MigrationContext2 context) {
        // The cancel check is installed per run; shutdown removes it.
        alfrescoClient.setCancelCheck(() -> context.getContext().isCancelled());
        Set<String> processedUsernames = context.getOrCreate(PROCESSED_USERNAMES_KEY, ConcurrentHashMap::newKeySet);
        Map<String, AccountInfo> infoByAlfrescoId = context.getOrCreate(INFO_BY_ALFRESCO_ID_KEY,
                ConcurrentHashMap::new);
        String siteName = site.getName();
        MigrationEntry entry = context.findEntry(siteName);
        site.setSkippedPaths(new ArrayList<>());
        // In this phase fileSizes holds counts of skipped members per skip reason, and fileTimes
        // holds counts of memberships per role group.
        site.setFileSizes(new HashMap<>());
        site.setFileTimes(new HashMap<>());
        site.setExcludes(new ArrayList<>());
        site.setIgnoredFiles(new ArrayList<>());
        site.setEstimatedTotal(0);
        // -1 until all member tasks have finished. It is then set to the number of accounts
        // assigned to the site's role groups.
        site.setLastUpdated(-1);
        // Sites matching the read-only patterns are marked paused.
        site.setPaused(isReadOnlySite(siteName, site.getDisplayName()));

        // target username -> first member of this site that claimed it; a second
        // member with the same address shares that account and is reported
        Map<String, String> addressOwners = new ConcurrentHashMap<>();
        // accounts assigned to this site's role groups – rebuilt on every run
        Set<String> assignedAccounts = getAssignedAccounts(context, site);
        // The set lives in the context under a per-site key and would survive a rerun of the site.
        // It is cleared here so the count reflects this run only.
        assignedAccounts.clear();
        // role memberships are counted once per account
        Set<String> countedRoles = ConcurrentHashMap.newKeySet();
        Set<String> memberIds = ConcurrentHashMap.newKeySet();

        Map<String, SiteRole> siteRoles = collectSiteRoles(site);

        FolderInfo folder = getSiteFolderInfo(site);
        // All role groups are created up front, even for roles no member holds. This is skipped
        // when no local folder exists for the site.
        assignRoles(siteName, folder, context);

        Semaphore workerSemaphore = getWorkerSemaphore();
        List<Future<?>> futures = new ArrayList<>();
        for (GroupData member : alfrescoClient.fetchList("/sites/" + siteName + "/members",
                new TypeReference<NodeListResponse<GroupData>>() {
                }, AlfrescoClient.PAGE_SIZE)) {
            // Cancellation stops scheduling. Tasks already started check it again before doing any
            // work.
            if (context.getContext().isCancelled()) {
                break;
            }
            // Blank entries are skipped before migrateSiteMember, so they do not advance the
            // site's progress count.
            if (member == null || StringUtils.isBlank(member.getId())) {
                continue;
            }
            memberIds.add(member.getId());
            try {
                // A permit is taken before the task is started, so at most the configured number
                // of workers run at once. The finally block returns it even when the task throws
                // or is cancelled.
                workerSemaphore.acquire();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            futures.add(getController().getIOProvider().startIO(() -> {
                try {
                    if (!context.getContext().isCancelled()) {
                        migrateSiteMember(member, site, folder, processedUsernames, infoByAlfrescoId, addressOwners,
                                countedRoles, siteRoles, entry, context);
                    }
                } finally {
                    workerSemaphore.release();
                }
            }));
        }
        // All member tasks must be finished before the assigned count is read and before the ACL
        // step. That step needs memberIds to be complete.
        awaitTasks(futures);

        // number of accounts assigned to the site
        site.setLastUpdated(getAssignedAccounts(context, site).size());

        // memberIds includes members whose migration failed or was skipped. They still count as
        // workspace members when ACL holders are judged.
        migrateSiteAcl(site, context, processedUsernames, memberIds);
    }

    /// Logs who holds permissions in a site – members of the workspace, members
    /// of its groups and those named in folder ACLs – and which groups came back
    /// without a member list.
    private void logAclHolders(MigrationRecord site, Set<String> holders, Set<String> members,
            int memberGroups, List<String> withoutMemberList, Set<String> folderGroups,
            Set<String> folderPersons) {
        logInfo(site.getLabel() + ": ACL holders — entitled=" + holders.size()
                + " (members of the workspace=" + members.size() + ", through "
                + memberGroups + " group(s), " + withoutMemberList.size()
                + " of them without a member list), named in folder ACLs: "
                + folderGroups.size() + " group(s) and " + folderPersons.size() + " person(s)");
        if (withoutMemberList.isEmpty()) {
            return;
        }
        // At most 40 group names are logged, followed by the remainder count.
        int shown = Math.min(40, withoutMemberList.size());
        logInfo(site.getLabel() + ": groups that came back without a member list: "
                + String.join(", ", withoutMemberList.subList(0, shown))
                + (withoutMemberList.size() > shown
                        ? " (+" + (withoutMemberList.size() - shown) + " more)" : ""));
    }

    /// Whether the site's groups were read without a fetch failure – only then
    /// can it be judged whether a person is no member of the workspace.
    private static boolean isGroupListComplete(MigrationRecord site) {
        // No recorded failures (null) also counts as complete.
        return site.getWarnings() == null
                || !site.getWarnings().contains("groups_fetch_failed");
    }

    /// Handles the groups and persons named in a site's folder ACLs.
    ///
    /// Persons that are no member of the workspace and groups that belong to none
    /// of its groups are noted in the report and left out when the site's groups
    /// were read completely; such groups are recorded as phantom groups without
    /// permissions. Otherwise the members of such groups get accounts.
    private void migrateSiteAcl(MigrationRecord site, MigrationContext2 context,
            Set<String> processedUsernames, Set<String> workspaceMembers) {
        if (permissionsResolver == null || groupLookup == null) {
            return;
        }
        InheritanceScanner.ScanResult scan =
                permissionsResolver.scan(site.getName(), context);
        Set<String> groups = scan.getGroupOids();
        Set<String> people = scan.getPersonIds();
        if (groups.isEmpty() && people.isEmpty()) {
            return;
        }

        // names of the workspace's own groups
        Set<String> groupNames = new HashSet<>();
        // everyone entitled through the workspace: its members plus the members of its groups
        Set<String> inGroups = new HashSet<>(workspaceMembers);
        int memberGroups = 0;
        List<String> withoutMemberList = new ArrayList<>();
        // The tags of each flattened group hold the person ids of its members. A group without
        // tags is listed as having no member list, and its members cannot be counted as entitled.
        for (TreeNode m : PermissionMigrator.flattenMembers(site.getTargetTree())) {
            memberGroups++;
            if (StringUtils.isNotBlank(m.getName())) {
                groupNames.add(m.getName());
            }
            if (m.getTags() != null && !m.getTags().isEmpty()) {
                inGroups.addAll(m.getTags());
                continue;
            }
            withoutMemberList.add(StringUtils.isNotBlank(m.getName())
                    ? m.getName() : String.valueOf(m.getPath()));
        }
        logAclHolders(site, inGroups, workspaceMembers, memberGroups,
                withoutMemberList, groups, people);

        boolean listComplete = isGroupListComplete(site);

        Set<String> leftOut = new HashSet<>();
        List<TreeNode> phantoms = new ArrayList<>();
        // Persons are judged only when the group list is complete. Otherwise an incomplete member
        // set could leave out people who are entitled through an unread group, so persons named in
        // ACLs are then not checked here at all.
        if (listComplete) {
            for (String personId : people) {
                if (!inGroups.contains(personId)) {
                    leftOut.add(personId);
                    site.getAclNotes().add("Person " + personId + " — kein Mitglied des Arbeitsbereichs;"
                            + " in Alfresco berechtigt auf: " + describeFolders(scan, personId));
                }
            }
            if (!leftOut.isEmpty()) {
                logInfo("%s: %d person(s) named in a folder ACL are no member of the workspace"
                        + " and are left out - Alfresco shows them nothing of it either",
                        site.getName(), leftOut.size());
            }
        }

        int phantomCount = 0;
        for (String groupId : groups) {
            if (context.getContext().isCancelled()) {
                break;
            }
            // The ACL group id is compared with the names of the workspace's group nodes. A match
            // means the group already takes part through the workspace's own groups.
            if (groupNames.contains(groupId)) {
                continue; // one of the workspace's own groups
            }
            TreeNode m = groupLookup.fetchGroupPermissions(groupId);
            // A group that cannot be read is counted as unresolved and is neither migrated nor
            // recorded.
            if (m == null) {
                statistics.add("accounts", "unresolved", 1);
                continue;
            }
            // With a complete list, such a group is recorded without migrating its members. With
            // an incomplete list, its members get accounts. In both cases it is kept for
            // takePendingGroups.
            if (listComplete) {
                phantomCount++;
                leftOut.add(groupId);
                site.getAclNotes().add("Gruppe \"" + m.getPath() + "\" (" + groupId
                        + ") — keiner der vier Standardgruppen des Arbeitsbereichs zugeordnet; in Alfresco"
                        + " berechtigt auf: " + describeFolders(scan, groupId));
                phantomGroupReasons
                        .computeIfAbsent(site.getName(), key -> new ConcurrentHashMap<>())
                        .put(groupId, describeUnmigratedGroup(groupId, scan, m));
                phantoms.add(m);
                continue;
            }
            phantoms.add(m);
            migrateGroupMembers(m, site, context, processedUsernames);
        }
        if (phantomCount > 0) {
            logInfo("%s: %d phantom group(s) migrated WITHOUT permissions - they belong to no"
                    + " role group of the workspace, so Alfresco shows their people nothing of it"
                    + " either", site.getName(), phantomCount);
        }

        if (!leftOut.isEmpty()) {
            // Stored only when something was left out; isLeftOutPerson reads it later.
            leftOutPersons.put(site.getName(), leftOut);
        }

        if (!phantoms.isEmpty()) {
            // Replaces any earlier list for the site. takePendingGroups removes it, so each list
            // is handed over once.
            pendingGroups.put(site.getName(), phantoms);
            logInfo("%s: %d group(s) permitted on a folder without being a member of the workspace,"
                    + " their accounts are migrated", site.getName(), phantoms.size());
        }
    }

    /// Migrates the members of a group and of its subgroups.
    private void migrateGroupMembers(TreeNode m, MigrationRecord site,
            MigrationContext2 context, Set<String> processedUsernames) {
        if (m.getTags() != null) {
            for (String personId : m.getTags()) {
                if (context.getContext().isCancelled()) {
                    return;
                }
                migrateGroupPerson(personId, m.getName(), site, context, processedUsernames);
            }
        }
        if (m.getChildren() != null) {
            for (TreeNode child : m.getChildren()) {
                migrateGroupMembers(child, site, context, processedUsernames);
            }
        }
    }

    /// Migrates one member of a group permitted in a site, reusing an existing
    /// account when there is one.
    private void migrateGroupPerson(String personId, String groupId, MigrationRecord site,
            MigrationContext2 context, Set<String> processedUsernames) {
        if (StringUtils.isBlank(personId)) {
            return;
        }
        // Looking up the migrated OID first avoids fetching the profile for people already
        // migrated from another site.
        Account migrated = findMigratedAccount(personId);
        if (migrated != null) {
            // already here, from a site read before
            updateExistingAccount(migrated, personId, false);
            return;
        }
        AlfrescoPerson profile = fetchPerson(personId);
        // Without a profile no account can be created, so the person is counted as unresolved.
        if (profile == null) {
            statistics.add("accounts", "unresolved", 1);
            logWarning("%s: person %s of group %s could not be read, no account created",
                    site.getName(), personId, groupId);
            return;
        }
        String email = StringUtils.isNotBlank(profile.getEmail())
                ? profile.getEmail().toLowerCase().trim() : null;
        String username = email != null ? email : personId.toLowerCase().trim();

        // The same per-username lock as for site members. A member of another site with the same
        // address, read at the same moment, ends up in one account.
        synchronized (getUsernameLock(context, username)) {
            Account existing = accountStore.findByUsername(username);
            if (existing != null) {
                // a site member with the same address read at the same time
                updateExistingAccount(existing, personId, false);
                return;
            }
            // Claimed so the directory phase skips this person.
            processedUsernames.add(username);
            boolean enabled = profile.isEnabled();
            createAccount(profile, username, enabled, personId,
                    "Source: group " + groupId + " permitted in site " + site.getName(),
                    "from group " + groupId + " permitted in site " + site.getName());
            statistics.markDone("accounts");
        }
    }

    /// Hands over the phantom groups a site left behind, once.
    List<TreeNode> takePendingGroups(String siteName) {
        return pendingGroups.remove(siteName);
    }

    /// Why a phantom group was migrated without permissions: the folders it is
    /// permitted on in Alfresco and its number of members.
    private static String describeUnmigratedGroup(String groupId,
            InheritanceScanner.ScanResult scan, TreeNode m) {
        StringBuilder builder = new StringBuilder(
                "No permissions taken over - this group belongs to none of the four Alfresco"
                + " role groups of the site.");
        builder.append(" Permitted in Alfresco on: ")
                .append(describeFoldersLimited(scan, groupId, LOG_SAMPLE_LIMIT));
        int members = countGroupMembers(m);
        if (members > 0) {
            builder.append(". Members in Alfresco: ").append(members);
        }
        return builder.toString();
    }

    /**
     * Counts the tags of the group and all nested groups. A person listed on two levels is counted
     * twice. Example: 3 direct members and a child with 2 give 5.
     */
    private static int countGroupMembers(TreeNode m) {
        int members = m.getTags() != null ? m.getTags().size() : 0;
        if (m.getChildren() != null) {
            for (TreeNode child : m.getChildren()) {
                members += countGroupMembers(child);
            }
        }
        return members;
    }

    /// Why a phantom group was migrated without permissions, or `null` when no
    /// reason was recorded.
    String getPhantomGroupReason(String siteName, String groupId) {
        Map<String, String> reasons = phantomGroupReasons.get(siteName);
        return reasons != null ? reasons.get(groupId) : null;
    }

    /// The folders a principal is permitted on in Alfresco, as a list for the report.
    private static String describeFolders(InheritanceScanner.ScanResult scan, String oid) {
        return describeFoldersLimited(scan, oid, Integer.MAX_VALUE);
    }

    private static String describeFoldersLimited(InheritanceScanner.ScanResult scan,
            String oid, int limit) {
        List<String> paths = scan.foldersOf(oid);
        if (paths.isEmpty()) {
            return "(kein Ordner)";
        }
        if (paths.size() <= limit) {
            return String.join(", ", paths);
        }
        // Example: 10 folders with limit 8 give the first 8 followed by " (+2 weitere)".
        return String.join(", ", paths.subList(0, limit)) + " (+" + (paths.size() - limit)
                + " weitere)";
    }

    /// Whether a person or group named in the ACLs of `site` was left out as no
    /// member of the workspace.
    boolean isLeftOutPerson(String siteName, String personId) {
        Set<String> leftOut = leftOutPersons.get(siteName);
        return leftOut != null && leftOut.contains(personId);
    }

    private void awaitTasks(List<Future<?>> futures) {
        for (Future<?> future : futures) {
            try {
                // A failed task is logged and the rest are still awaited. On interrupt the
                // remaining futures are left unawaited and the flag is restored.
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                logWarning("Account task failed: " + e.getCause(), e.getCause());
            }
        }
    }

    /// Migrates every profile of the Alfresco people directory as an account,
    /// skipping excluded users, and reports the progress as a bulk task.
    public void migrateAccounts(MigrationContext2 context, MigrationContext migrationContext) {
        alfrescoClient.setCancelCheck(() -> context.getContext().isCancelled());
        Map<String, AccountInfo> infoByAlfrescoId = context.getOrCreate(INFO_BY_ALFRESCO_ID_KEY,
                ConcurrentHashMap::new);
        Set<String> processedUsernames = context.getOrCreate(PROCESSED_USERNAMES_KEY, ConcurrentHashMap::newKeySet);
        MigrationEntry entry = new MigrationEntry(ALL_ACCOUNTS_ID, "All accounts");
        entry.setState("accounts");
        // A total of 0 when the count query fails or returns no pagination.
        entry.setTotal(countItems("/people"));
        migrationContext.register(ALL_ACCOUNTS_ID, entry);

        var excludedUsers = SearchFilters
                .parsePatterns(ConfigurationServerEntry.CMIS_MIGRATION_EXCLUDED_USERS.getValue(getController()));
        Semaphore workerSemaphore = getWorkerSemaphore();
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (AlfrescoPerson person : alfrescoClient.fetchAll("/people",
                    new TypeReference<NodeListResponse<AlfrescoPerson>>() {
                    })) {
                if (context.getContext().isCancelled()) {
                    break;
                }
                if (person == null || StringUtils.isBlank(person.getId())) {
                    // Unusable and excluded entries still advance progress, so the count can reach
                    // the total.
                    entry.incrementCount();
                    continue;
                }
                String skipReason = SearchFilters.profileExclusionReason(person, excludedUsers);
                if (skipReason != null) {
                    logFine(person.getId() + ": account skipped (" + skipReason + ")");
                    statistics.add("accounts", "skipped", 1);
                    entry.incrementCount();
                    continue;
                }
                try {
                    workerSemaphore.acquire();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                futures.add(getController().getIOProvider().startIO(() -> {
                    try {
                        if (!context.getContext().isCancelled()) {
                            migrateDirectoryPerson(person, processedUsernames, infoByAlfrescoId);
                        }
                    } finally {
                        // Progress advances in finally, so cancelled and failing tasks also count
                        // toward the total.
                        entry.incrementCount();
                        workerSemaphore.release();
                    }
                }));
                // Awaits every 2000 scheduled tasks, which keeps the list of futures from growing
                // with the whole directory.
                if (futures.size() >= MIGRATION_BATCH_SIZE) {
                    awaitTasks(futures);
                    futures.clear();
                }
            }
            awaitTasks(futures);
        } finally {
            // The bulk task is removed even when listing or a task throws.
            migrationContext.unregister(ALL_ACCOUNTS_ID);
        }
    }

    /// Cheap list size query (maxItems=1) for the bulk task total.
    private long countItems(String path) {
        try {
            // maxItems=1 keeps the response small; only the pagination's totalItems is read.
            NodeListResponse<Object> response = alfrescoClient.get(path + "?maxItems=1",
                    new TypeReference<NodeListResponse<Object>>() {
                    });
            return response == null || response.getList() == null || response.getList().getPagination() == null
                    ? 0
                    : response.getList().getPagination().getTotalItems();
        } catch (Exception e) {
            logFine("Could not count items for " + path + ": " + e.getMessage());
            return 0;
        }
    }

    /// Migrates one profile of the people directory, reusing an existing account
    /// when there is one.
    private void migrateDirectoryPerson(AlfrescoPerson person, Set<String> processedUsernames,
            Map<String, AccountInfo> infoByAlfrescoId) {
        String alfrescoId = person.getId();
        String lowerEmail = StringUtils.isNotBlank(person.getEmail()) ? person.getEmail().toLowerCase().trim() : null;
        // A missing e-mail is counted as unresolved. The account is still created, with the
        // lower-cased Alfresco id as username.
        if (lowerEmail == null) {
            statistics.add("accounts", "unresolved", 1);
        }
        String username = lowerEmail != null ? lowerEmail : alfrescoId.toLowerCase().trim();
        // already handled during this migration, e.g. as a site member
        if (!processedUsernames.add(username)) {
            statistics.markDone("accounts");
            statistics.add("accounts", "existing", 1);
            return;
        }
        boolean enabled = person.isEnabled();
        try {
            Account migratedAccount = findMigratedAccount(alfrescoId);
            // The migrated OID wins over the username. This way an account is found even when its
            // username no longer matches the current address.
            Account account = migratedAccount != null ? migratedAccount : accountStore.findByUsername(username);
            if (account != null) {
                account = updateExistingAccount(account, alfrescoId, enabled);
                statistics.markDone("accounts");
                statistics.add("accounts", "existing", 1);
            } else {
                account = createAccount(person, username, enabled, alfrescoId, "Source: people directory",
                        "from people directory");
                statistics.markDone("accounts");
            }
            // Published in the context under INFO_BY_ALFRESCO_ID_KEY, for both new and reused
            // accounts.
            infoByAlfrescoId.put(alfrescoId, account.createInfo());
        } catch (Exception e) {
            statistics.markFailed("accounts");
            statistics.recordError(alfrescoId, "accounts", e.getMessage());
            logWarning("Failed to migrate account %s: %s", alfrescoId, e.getMessage());
        }
    }

    private void migrateSiteMember(GroupData member, MigrationRecord site, FolderInfo folder,
            Set<String> processedUsernames, Map<String, AccountInfo> infoByAlfrescoId,
            Map<String, String> addressOwners, Set<String> countedRoles,
            Map<String, SiteRole> existingRoles, MigrationEntry entry, MigrationContext2 context) {
        String siteName = site.getName();
        // Every member with an id advances progress, including failed and skipped ones.
        if (entry != null) {
            entry.incrementCount();
        }
        String alfrescoId = member.getId();
        // the member entry may carry the profile; otherwise it is fetched
        AlfrescoPerson person = member.getPerson();
        // The profile is fetched only when the member entry does not carry one.
        if (person == null) {
            person = fetchPerson(alfrescoId);
        }
        if (person == null) {
            Account existing = findMigratedAccount(alfrescoId);
            if (existing != null) {
                logWarning(alfrescoId + ": Alfresco returned no person profile (see the fetch error above)"
                        + " — using the already migrated account " + existing.getUsername() + " for site "
                        + describeSite(context, siteName));
                infoByAlfrescoId.put(alfrescoId, existing.createInfo());
                // Registers the reused account's username so a later member with the same address
                // is reported as sharing it.
                addressOwners.putIfAbsent(existing.getUsername(), alfrescoId);
                assignRoleGroup(existing, folder, member.getRole(), site, countedRoles,
                        existingRoles.get(alfrescoId), context);
                statistics.markDone("accounts");
                statistics.add("accounts", "existing", 1);
                return;
            }
            logWarning(alfrescoId + ": Alfresco returned no person profile and no migrated account exists "
                    + "— member NOT added to site " + describeSite(context, siteName));
            recordFailure(site, alfrescoId, "Profil in Alfresco nicht lesbar (HTTP 500)");
            return;
        }
        String exclude = SearchFilters.profileExclusionReason(person,
                SearchFilters.parsePatterns(
                        ConfigurationServerEntry.CMIS_MIGRATION_EXCLUDED_USERS.getValue(getController())));
        if (exclude != null) {
            logFine(alfrescoId + ": member skipped (" + exclude + ") for site " + describeSite(context, siteName));
            statistics.add("accounts", "skipped", 1);
            // Counts this member under its skip reason in the site's per-reason counters.
            incrementCounter(site.getFileSizes(), exclude);
            recordSkippedMember(site, alfrescoId, person.getEmail(), exclude);
            return;
        }
        String rawEmail = person.getEmail();
        String lowerEmail = StringUtils.isNotBlank(rawEmail) ? rawEmail.toLowerCase().trim() : null;
        if (lowerEmail == null) {
            statistics.add("accounts", "unresolved", 1);
        }
        String username = lowerEmail != null ? lowerEmail : alfrescoId.toLowerCase().trim();

        // members sharing an address end up in one shared account – reported
        String existingOwner = addressOwners.putIfAbsent(username, alfrescoId);
        if (existingOwner != null && !existingOwner.equals(alfrescoId)) {
            // In this phase estimatedTotal counts members that share an address with an earlier
            // member. Workers run in parallel, so the read-add-write is done under the site's
            // monitor.
            synchronized (site) {
                site.setEstimatedTotal(site.getEstimatedTotal() + 1);
            }
            logWarning(describeSite(context, siteName) + ": members " + existingOwner + " and " + alfrescoId
                    + " share the address " + username + " — one shared target account");
            addReportLine(site,
                    alfrescoId + " und " + existingOwner + " teilen " + username + " — ein gemeinsames Zielkonto");
        }
        boolean memberEnabled = person.isEnabled();

        synchronized (getUsernameLock(context, username)) {
            // mark as processed so the standalone account phase skips this user
            processedUsernames.add(username);
            try {
                Account account = findOrCreateSiteAccount(alfrescoId, username, lowerEmail, person, memberEnabled,
                        siteName);
                infoByAlfrescoId.put(alfrescoId, account.createInfo());
                assignRoleGroup(account, folder, member.getRole(), site, countedRoles,
                        existingRoles.get(alfrescoId), context);
            } catch (Exception e) {
                recordFailure(site, alfrescoId, e.getMessage());
                logWarning("Failed to migrate account " + alfrescoId + " for site "
                        + describeSite(context, siteName) + ": " + e.getMessage(), e);
            }
        }
    }

    /// Notes a skipped member and the reason in the site's report
    /// ([MigrationRecord#getExcludes]).
    private void recordSkippedMember(MigrationRecord site, String alfrescoId, String email, String reason) {
        String who = alfrescoId + (StringUtils.isNotBlank(email) ? " (" + email + ")" : "");
        addReportLine(site, who + " — " + describeSkipReason(reason));
    }

    /// The report text for a skip reason.
    private static String describeSkipReason(String reason) {
        // reason must be non-null; switching on null throws. The only caller passes a checked
        // non-null value. Unknown reasons are shown as they are.
        switch (reason) {
            case "excluded by config":
                return "Funktions-/Servicekonto (per Konfiguration ausgeschlossen)";
            case "disabled":
                return "in Alfresco deaktiviert";
            case "no e-mail":
                return "ohne E-Mail-Adresse";
            case "no profile":
                return "ohne lesbares Profil in Alfresco";
            default:
                return reason;
        }
    }

    private static void addReportLine(MigrationRecord site, String line) {
        List<String> report = site.getExcludes();
        synchronized (report) {
            // The report keeps at most 200 lines; later lines are dropped.
            if (report.size() < 200) {
                report.add(line);
            }
        }
    }

    /// Whether the site's name or title matches the configured read-only sites.
    boolean isReadOnlySite(String siteName, String siteTitle) {
        return SearchFilters.matchesEitherPattern(siteName, siteTitle,
                SearchFilters.parsePatterns(
                        ConfigurationServerEntry.CMIS_MIGRATION_READONLY_SITES.getValue(getController())));
    }

    /// OIDs of the accounts assigned to a site's role groups during this migration.
    private static Set<String> getAssignedAccounts(MigrationContext2 context, MigrationRecord site) {
        return context.getOrCreate("accounts.assigned." + site.getName(), ConcurrentHashMap::newKeySet);
    }

    /// Counts a membership once per key, even when a site migration is retried.
    private static void countOncePerSet(Map<String, Long> counters, String group, Set<String> counted, String key) {
        // Set.add returns false for a key seen before, so each role group/username pair is counted
        // once per set.
        if (counted.add(key)) {
            incrementCounter(counters, group);
        }
    }

    private static void incrementCounter(Map<String, Long> counters, String group) {
        synchronized (counters) {
            counters.merge(group, 1L, Long::sum);
        }
    }

    private void recordFailure(MigrationRecord site, String alfrescoId, String message) {
        statistics.markFailed("accounts");
        statistics.recordError(site.getName() + ":" + alfrescoId, "accounts", message);
        List<String> report = site.getSkippedPaths();
        synchronized (report) {
            // Failure lines are capped at 200 as well. The error record itself is keyed
            // "site:alfrescoId".
            if (report.size() < 200) {
                report.add(alfrescoId + " — " + message);
            }
        }
    }

    /// Lock shared by all sites, so one user's membership in two sites resolves to
    /// one and the same account.
    private Object getUsernameLock(MigrationContext2 context, String username) {
        // One lock object per distinct username for the lifetime of the context. The map never
        // removes entries.
        return context.getOrCreate(USERNAME_LOCKS_KEY, ConcurrentHashMap::new)
                .computeIfAbsent(username, k -> new Object());
    }

    private Account findOrCreateSiteAccount(String alfrescoId, String username, String lowerEmail,
            AlfrescoPerson person, boolean enabled, String siteName) {
        Account account = findMigratedAccount(alfrescoId);
        if (account == null) {
            account = accountStore.findByUsername(username);
        }
        if (account != null) {
            account = updateExistingAccount(account, alfrescoId, enabled);
            statistics.markDone("accounts");
            statistics.add("accounts", "existing", 1);
            logFine("Account already exists for member " + alfrescoId + " (" + username + "); reusing");
            return account;
        }
        account = createAccount(person, username, enabled, alfrescoId, "Source site: " + siteName,
                "from site " + siteName);
        statistics.markDone("accounts");
        return account;
    }

    private Account updateExistingAccount(Account account, String alfrescoId, boolean enabled) {
        // account is locked on OID so concurrent site migrations do not overwrite each other.
        synchronized (KeyedLocks.lockFor(account.getOID())) {
            // fresh copy under lock – a stale copy would overwrite newer changes
            Account fresh = accountStore.findByOID(account.getOID());
            Account target = fresh != null ? fresh : account;
            // `|=` is not short-circuiting, so addCmisNote runs even when the e-mail mark already
            // changed the account. Both edits are then stored in one write.
            boolean changed = markEmailPending(target, enabled);
            changed |= addCmisNote(target, alfrescoId);
            if (changed) {
                accountStore.store(target);
            }
            return target;
        }
    }

    /// Marks an enabled account without a password as awaiting the migration
    /// e-mail. Accounts that already have a password or the mark are left alone.
    private boolean markEmailPending(Account account, boolean enabled) {
        // An account with a password has already been set up by its user, so it gets no migration
        // e-mail. The existing mark is not written again.
        if (enabled && StringUtils.isBlank(account.getPassword())
                && !account.getJSONObject().has(EMAIL_PENDING_KEY)) {
            account.put(EMAIL_PENDING_KEY, "true");
            return true;
        }
        return false;
    }

    /// Lazily-initialised semaphore capping concurrent account workers to
    /// [ConfigurationServerEntry#CMIS_MIGRATION_ACCOUNT_WORKERS].
    private Semaphore getWorkerSemaphore() {
        // Double-checked initialisation over the volatile field. The semaphore is created once per
        // migrator and shared by the site and directory phases. The worker setting is therefore
        // read only on first use.
        Semaphore semaphore = workerSemaphore;
        if (semaphore == null) {
            synchronized (this) {
                semaphore = workerSemaphore;
                if (semaphore == null) {
                    // A setting of zero or less still allows one worker.
                    int threads = Math.max(1,
                            ConfigurationServerEntry.CMIS_MIGRATION_ACCOUNT_WORKERS.getValueInt(getController()));
                    logInfo("Starting account migration with " + threads + " parallel workers");
                    semaphore = new Semaphore(threads);
                    workerSemaphore = semaphore;
                }
            }
        }
        return semaphore;
    }

    private AlfrescoPerson fetchPerson(String alfrescoUserId) {
        try {
            NodeResponse<AlfrescoPerson> response = alfrescoClient.get("/people/" + alfrescoUserId,
                    new TypeReference<NodeResponse<AlfrescoPerson>>() {
                    });
            return response != null ? response.getEntry() : null;
        } catch (Exception e) {
            logWarning("Could not fetch person " + alfrescoUserId + ": " + e.getMessage());
            return null;
        }
    }

    private boolean addCmisNote(Account account, String alfrescoId) {
        if (account == null || StringUtils.isBlank(alfrescoId)) {
            return false;
        }
        String notes = account.getNotes();
        if (notes != null && notes.contains(CMIS_USER_NOTE_PREFIX + alfrescoId)) {
            return false;
        }
        account.addNotesWithDate(CMIS_USER_NOTE_PREFIX + alfrescoId);
        return true;
    }

    private Account findMigratedAccount(String alfrescoUserId) {
        return accountStore.findByOID(ACCOUNT_ID_PREFIX + alfrescoUserId);
    }

    private Account createAccount(AlfrescoPerson person, String username, boolean enabled, String alfrescoId,
            String sourceLabel, String logSuffix) {
        // OID is ACCOUNT_ID_PREFIX + Alfresco id, e.g. "M_jdoe". findMigratedAccount looks
        // accounts up this way on later runs.
        Account account = accountFactory.apply(ACCOUNT_ID_PREFIX + alfrescoId);
        account.setUsername(username);
        account.setRegisterDate(new Date());
        // The note ends with CMIS_USER_NOTE_PREFIX + id, so addCmisNote later finds it and adds no
        // duplicate.
        account.addNotesWithDate("Migrated from Alfresco via CMIS. " + sourceLabel + ". " + CMIS_USER_NOTE_PREFIX
                + alfrescoId);
        applyProfile(account, person);
        Config config = configService.getConfig();
        // Server defaults are applied only when a configuration exists.
        if (config != null) {
            config.apply(getController(), account, true);
        }
        // Disabled users get neither an activation date nor the e-mail mark.
        if (enabled) {
            account.setActivationDate(new Date());
            account.put(EMAIL_PENDING_KEY, "true");
        }
        accountStore.store(account);
        logInfo("Created account '" + username + "' (OID: " + account.getOID() + ") " + logSuffix
                + (enabled ? " (activated)" : " (disabled)"));
        if (!enabled) {
            logFine("Alfresco user " + username + " is disabled; created disabled, no migration email");
        }
        return account;
    }

    private FolderInfo getSiteFolderInfo(MigrationRecord site) {
        Folder siteFolder = FolderSupport.findFolder(getController(), site);
        return siteFolder != null ? siteFolder.getInfo() : null;
    }

    /// Ensures each role group of the given site exists.
    private void assignRoles(String siteName, FolderInfo folderInfo, MigrationContext2 context) {
        if (folderInfo == null) {
            return;
        }
        for (SiteRole role : SiteRole.values()) {
            getOrCreateRoleGroup(siteName, folderInfo, role, context);
        }
    }

    /// Adds the account to the site's role group of the given role, unless a group
    /// already carries it into the workspace with at least that role.
    private void assignRoleGroup(Account account, FolderInfo folderInfo, String roleName,
            MigrationRecord site, Set<String> countedRoles, SiteRole carried, MigrationContext2 context) {
        if (account == null || folderInfo == null) {
            return;
        }
        String siteName = site.getName();
        // Roles with no mapping are counted as unresolved, and the account gets no role group.
        SiteRole role = SiteRole.fromRoleName(roleName);
        if (role == null) {
            warnUnknownRole(roleName, account, describeSite(context, siteName));
            return;
        }
        Group siteGroup = getOrCreateRoleGroup(siteName, folderInfo, role, context);
        // When a group already carries the person into the workspace with an equal or higher role,
        // no direct membership is added. The account is still counted as assigned below.
        if (isAtLeastRole(carried, role)) {
            logFine("%s: carried into the workspace by a group with role %s - no direct membership"
                    + " in %s", account.getUsername(), carried, siteGroup != null ? siteGroup.getName() : "");
        } else {
            // the account is locked on OID so concurrent site migrations do not overwrite each other.
            synchronized (KeyedLocks.lockFor(account.getOID())) {
                // fresh copy under lock
                Account fresh = accountStore.findByOID(account.getOID());
                Account target = fresh != null ? fresh : account;
                if (addToRoleGroup(target, siteGroup)) {
                    accountStore.store(target);
                }
            }
        }
        if (siteGroup != null) {
            getAssignedAccounts(context, site).add(account.getOID());
            countOncePerSet(site.getFileTimes(), siteGroup.getName(), countedRoles,
                    siteGroup.getName() + "|" + account.getUsername());
        }
    }

    /// The highest role each person holds through the site's role groups,
    /// including their nested groups.
    private static Map<String, SiteRole> collectSiteRoles(MigrationRecord site) {
        Map<String, SiteRole> roles = new HashMap<>();
        if (site.getTargetTree() == null) {
            return roles;
        }
        for (TreeNode m : site.getTargetTree()) {
            // Only tree entries whose type names a known role contribute; null entries are
            // skipped.
            SiteRole role = SiteRole.fromRoleName(m != null ? m.getType() : null);
            if (role != null) {
                collectRoles(m, role, roles);
            }
        }
        return roles;
    }

    private static void collectRoles(TreeNode m, SiteRole group, Map<String, SiteRole> roles) {
        if (m.getTags() != null) {
            for (String personId : m.getTags()) {
                if (StringUtils.isNotBlank(personId)) {
                    // A person in several role groups, or nested deeper, keeps the highest role.
                    roles.merge(personId, group, AccountMigrator::higherRole);
                }
            }
        }
        if (m.getChildren() != null) {
            for (TreeNode child : m.getChildren()) {
                if (child != null) {
                    collectRoles(child, group, roles);
                }
            }
        }
    }

    private static SiteRole higherRole(SiteRole a, SiteRole b) {
        // The role with the higher AccessMode ordinal wins. On a tie the role already in the map
        // is kept.
        return a.getAccessMode().ordinal() >= b.getAccessMode().ordinal() ? a : b;
    }

    private static boolean isAtLeastRole(SiteRole a, SiteRole b) {
        // False when either role is null, so a person without a carried role always gets a direct
        // membership.
        return a != null && b != null && a.getAccessMode().ordinal() >= b.getAccessMode().ordinal();
    }

    /// Reports an Alfresco role that maps to no role group.
    private void warnUnknownRole(String alfrescoRole, Account account, String siteTitle) {
        statistics.add("accounts", "unresolved", 1);
        logWarning("Unknown Alfresco role '%s' for account %s in site %s; no role group assigned", alfrescoRole,
                account.getUsername(), siteTitle);
    }

    private static String getSiteTitle(MigrationContext2 context, String siteName) {
        MigrationEntry siteEntry = context != null ? context.findEntry(siteName) : null;
        return siteEntry != null ? siteEntry.getLabel() : null;
    }

    /// For logging when context may be missing.
    private static String describeSite(MigrationContext2 context, String siteName) {
        MigrationEntry siteEntry = context != null ? context.findEntry(siteName) : null;
        String title = siteEntry != null ? siteEntry.getLabel() : null;
        // Example: label "Marketing" for name "marketing" gives "Marketing (marketing)". A blank
        // or identical label gives the name alone.
        return StringUtils.isNotBlank(title) && !title.equals(siteName) ? title + " (" + siteName + ")" : siteName;
    }

    /// Adds the already-persisted role group – the account is stored by the caller.
    private boolean addToRoleGroup(Account account, Group roleGroup) {
        // The contains check keeps a group from being added twice. The return value tells the
        // caller whether to store.
        if (roleGroup != null && !account.getGroups().contains(roleGroup)) {
            account.addGroup(roleGroup);
            logFine("Added account %s to role group %s", account.getUsername(), roleGroup.getName());
            return true;
        }
        return false;
    }

    private Group getOrCreateRoleGroup(String siteName, FolderInfo siteFolder, SiteRole role, MigrationContext2 context) {
        String groupName = role.groupOidFor(siteName);
        // role group is locked on OID - site migrations may run concurrently and must not create the same role group twice
        synchronized (KeyedLocks.lockFor(groupName)) {
            Group existing = groupStore.findByID(groupName);
            if (existing != null) {
                return existing;
            }
            Group roleGroup = new Group(groupName, role.getLabel());
            roleGroup.addNotesWithDate(
                    "Migrated from Alfresco site " + siteName + " (role group: " + role.getRoleName() + ")");
            groupStore.store(roleGroup);
            logInfo("Created role group '%s' (OID: %s) for site %s", roleGroup.getName(), groupName, describeSite(context, siteName));
            return roleGroup;
        }
    }

    private void applyProfile(Account account, AlfrescoPerson person) {
        if (person == null) {
            return;
        }
        if (StringUtils.isNotBlank(person.getFirstName())) {
            account.setFirstname(person.getFirstName());
        }
        if (StringUtils.isNotBlank(person.getLastName())) {
            account.setSurname(person.getLastName());
        }
        ContactInfo contact = person.getContactInfo();
        // The profile's own phone wins over the contact phone.
        String phone = StringUtils.isNotBlank(person.getPhone()) ? person.getPhone()
                : (contact != null ? contact.getPhone() : null);
        if (StringUtils.isNotBlank(phone)) {
            account.setTelephone(phone);
        }
        applyContactDetails(account, person, contact);
        migrateAvatar(account, person);
    }

    /// Downloads the person's avatar and stores it for the account, unless the
    /// account has one already. Best effort: failures are only logged.
    private void migrateAvatar(Account account, AlfrescoPerson person) {
        if (StringUtils.isBlank(person.getAvatarUrl()) || StringUtils.isBlank(person.getId())) {
            return;
        }
        ImageManager avatarStore = ImageManager.getInstance(getController());
        // An existing avatar is kept and not overwritten by the Alfresco one.
        if (avatarStore.hasAvatar(account.getOID())) {
            return;
        }
        Path tempfile = null;
        try {
            tempfile = Files.createTempFile("pf-migration-avatar-", null);
            String url = "/people/" + person.getId() + "/avatar";
            // Zero bytes downloaded means no avatar; the empty file is not saved.
            if (alfrescoClient.downloadTo(url, tempfile) <= 0) {
                logFine("No avatar content for " + person.getId());
                return;
            }
            avatarStore.storeAvatar(tempfile, account.getOID());
        } catch (AlfrescoApiException e) {
            // 404 means the person has no avatar, which is not worth a warning.
            if (e.getStatusCode() == 404) {
                logFine("Alfresco has no avatar (404) for " + person.getId());
            } else {
                logWarning("Failed to migrate the avatar of " + person.getId() + ": " + e.getMessage());
            }
        } catch (IOException | RuntimeException e) {
            logWarning("Failed to migrate the avatar of " + person.getId() + ": " + e.getMessage());
        } finally {
            // The temp file is deleted on every path, including the early return above.
            if (tempfile != null) {
                try {
                    Files.deleteIfExists(tempfile);
                } catch (IOException e) {
                    logFine("Could not delete the temporary avatar " + tempfile + ": " + e);
                }
            }
        }
    }

    /// Stores department, street, postal code, location, job title, fax and
    /// company e-mail in the account's address JSON, keeping existing entries.
    private void applyContactDetails(Account account, AlfrescoPerson person, ContactInfo contact) {
        String department = contact != null ? contact.getDepartment() : null;
        String fax = contact != null ? contact.getFax() : null;
        String companyEmail = contact != null ? contact.getCompanyEmail() : null;
        String jobTitle = person.getJobTitle();
        // postal code and city may share one line, e.g. "1010 Wien"
        String postalCode = contact != null ? contact.getPostalLine() : null;
        String city = null;
        // When the postal line matches, it is split, e.g. "1010 Wien" gives postalCode "1010" and
        // city "Wien". A line that does not match is stored whole as the postal code, with no
        // city.
        String areaFromLine = extractLocation(postalCode);
        if (areaFromLine != null) {
            city = areaFromLine;
            postalCode = extractPostalCode(postalCode);
        }
        // address lines: a postal code/city line fills the gaps, the others form the street
        List<String> streetParts = new ArrayList<>();
        if (contact != null) {
            // Lines that look like "postal code + city" only fill a missing city or postal code.
            // All other non-blank lines are trimmed and joined with single spaces into the street.
            for (String line : new String[] { contact.getLine1(), contact.getLine2(), contact.getLine3() }) {
                String area = extractLocation(line);
                if (area != null) {
                    if (city == null) {
                        city = area;
                    }
                    // a postal code already found is kept
                    if (StringUtils.isBlank(postalCode)) {
                        postalCode = extractPostalCode(line);
                    }
                } else if (StringUtils.isNotBlank(line)) {
                    streetParts.add(line.trim());
                }
            }
        }
        String street = String.join(" ", streetParts);
        // fall back to the profile's location
        if (StringUtils.isBlank(city)) {
            city = person.getLocation();
        }
        try {
            JSONObject accountJson = account.getJSONObject();
            // An existing address object is extended. Only non-blank new values overwrite its
            // entries.
            JSONObject address = accountJson.optJSONObject(ADDRESS_KEY);
            if (address == null) {
                address = new JSONObject();
            }
            putIfNotBlank(address, "department", department);
            putIfNotBlank(address, "street", street);
            putIfNotBlank(address, "postalCode", postalCode);
            putIfNotBlank(address, "location", city);
            putIfNotBlank(address, "jobTitle", jobTitle);
            putIfNotBlank(address, "fax", fax);
            putIfNotBlank(address, "companyEmail", companyEmail);
            accountJson.put(ADDRESS_KEY, address);
            account.setJSONObject(accountJson);
        } catch (JSONException e) {
            logWarning("Failed to store address for %s: %s", account.getUsername(), e.getMessage());
        }
    }

    private static String extractPostalCode(String postalLine) {
        String normalized = postalLine.trim();
        // Precondition: extractLocation returned non-null for this same line, so a space sits at
        // index 4 to 6. Without that, indexOf gives -1 and substring throws. Example: "1010 Wien"
        // gives "1010".
        return normalized.substring(0, normalized.indexOf(' '));
    }

    /// The city from a line like "1010 Wien", or `null` when there is none.
    ///
    /// Only lines that start with four to six digits followed by a space count, so
    /// street entries ("123 Main Street", "4th Floor") are not taken for cities.
    private static String extractLocation(String line) {
        if (StringUtils.isBlank(line)) {
            return null;
        }
        String normalized = line.trim();
        int space = normalized.indexOf(' ');
        // Only a leading token of four to six characters counts. "1010 Wien" has its space at 4
        // and passes. "123 Main Street" and "4th Floor" have it at 3 and return null.
        if (space < 4 || space > 6) {
            return null;
        }
        // Every character before the space must be a digit, so "ABCD Town" is not taken for a
        // postal line.
        for (int i = 0; i < space; i++) {
            if (!Character.isDigit(normalized.charAt(i))) {
                return null;
            }
        }
        String area = normalized.substring(space + 1).trim();
        return area.isEmpty() ? null : area;
    }

    private static void putIfNotBlank(JSONObject target, String attribute, String value)
            throws JSONException {
        if (StringUtils.isNotBlank(value)) {
            // Values are stored trimmed.
            target.put(attribute, value.trim());
        }
    }
}
// CHECKSTYLE.ON: ClassDataAbstractionCoupling
