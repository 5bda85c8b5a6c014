package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.dao.OrganizationDAO;
import de.prinonor.powerfolder.server.migration.access.AccessRegistry;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.migration.report.TreeNode;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AclEntry;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AlfrescoNode;
import de.prinonor.powerfolder.server.migrationreport.MigrationJobStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;

/**
 * Grants the folder permissions and organization admin the extracted access
 * data asks for. Group and account objects are re-read from the DAO right
 * before they are changed.
 */
public class PermissionMigrator extends PFComponent implements MigrationPhase {

    public static final String PERMISSIONS_KEY = "permissions";

    private static final Logger LOG = Logger.getLogger(PermissionMigrator.class.getName());
    /** Access status of the ACL entries which are applied. */
    private static final String ALLOWED_VALUE = "ALLOWED";
    /** Prefix of the OID of the organization created per site. */
    private static final String ORG_GROUP_PREFIX = "M_ORG_";

    private final MigrationJobStore statistics;
    private final GroupDAO groupDao;
    private final AccountStore accountStore;
    private final PermissionInheritanceMigrator folderAccess;
    private final InheritanceScanner permissionSets;
    private final AccountMigrator shareExclusions;
    private final AccessRegistry accessRegistry = new AccessRegistry();

    public PermissionMigrator(Controller controller,
                              MigrationJobStore statistics,
                              PermissionInheritanceMigrator folderAccess,
                              InheritanceScanner permissionSets,
                              AccountMigrator shareExclusions) {
        super(controller);
        this.statistics = statistics;
        this.folderAccess = folderAccess;
        this.permissionSets = permissionSets;
        this.shareExclusions = shareExclusions;
        this.groupDao = DAOProvider.getInstance(getController()).getGroupDAO();
        this.accountStore = DAOProvider
            .getInstance(getController()).getAccountDAO();
    }

    @Override
    public String getPhaseName() {
        return PERMISSIONS_KEY;
    }

    @Override
    public void migrate(MigrationRecord siteRecord, MigrationContext2 ctx) {
        var folderInfo = folderInfoOf(siteRecord);
        // A paused site passes its read-only flag to every role mode, both on the workspace and in
        // the comparison map for the additional grants.
        var asReadOnly = siteRecord.isPaused();

        // The site role groups and the site members both grant their mode on the
        // workspace.
        applyDefaultPermissions(siteRecord, folderInfo, asReadOnly);
        applyMemberPermissions(siteRecord, folderInfo, asReadOnly);
        // The ACLs below the workspace root.
        folderAccess.applyAcls(siteRecord, ctx);
        // The additional permissions of the subfolders, sharing an own folder
        // for each of them.
        applyFolderPermissions(siteRecord, ctx, asReadOnly);

        // The organization of the workspace: a site without manager groups
        // administers nothing, so it needs neither an organization nor a grant.
        var managerGroups = collectManagerGroups(siteRecord);
        // This return comes before ensureOrganization, so a site without managers gets no
        // organization and its groups are never assigned, even with the opt in set.
        if (managerGroups.isEmpty()) {
            return;
        }
        // A null result covers both the opt in being off and a failed setup. In either case no
        // admin is granted.
        var organization = ensureOrganization(siteRecord, collectAllGroups(siteRecord));
        if (organization == null) {
            logWarning(siteRecord.getLabel() + ": no organization, its site managers administer nothing");
            return;
        }
        grantAdminToAccounts(siteRecord.getName(), managerGroups, organization);
    }

    /**
     * One organization per migrated site, with an OID derived from the site
     * name. The site groups without an organization are assigned to it.
     * Returns null when the opt in is not set or the setup failed.
     */
    private Organization ensureOrganization(MigrationRecord siteRecord, List<Group> siteGroups) {
        if (!ConfigurationServerEntry.CMIS_MIGRATION_ORGANIZATION_PER_SITE.getValueBoolean(getController())) {
            return null;
        }
        Organization organization;
        try {
            organization = findOrCreateOrganization(getController(), siteRecord);
            if (organization == null) {
                return null;
            }
            int assigned = assignGroups(organization, siteGroups);
            logInfo(siteRecord.getLabel() + ": organization " + organization.getName()
                + " carries " + assigned + " group(s)");
            return organization;
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught. The workspace permissions granted earlier in
            // apply stay in effect.
            logWarning(siteRecord.getLabel() + ": could not set up the organization of the workspace. " + e);
            return null;
        }
    }

    /**
     * @return the deterministic OID of the organization the phase creates for
     *         the site.
     */
    public static String organizationIdOf(String siteName) {
        // For example, site "sales" gives "M_ORG_sales". A rerun computes the same OID and finds
        // the stored organization instead of creating another.
        return ORG_GROUP_PREFIX + siteName;
    }

    /**
     * Creates the organization of the site if the opt in is set and it does not
     * exist yet. The creation is locked per organization OID.
     */
    static Organization findOrCreateOrganization(Controller controller, MigrationRecord siteRecord) {
        // This checks the opt in again because this static method can be called without going
        // through ensureOrganization.
        if (!ConfigurationServerEntry.CMIS_MIGRATION_ORGANIZATION_PER_SITE.getValueBoolean(controller)) {
            return null;
        }
        String id = organizationIdOf(siteRecord.getName());
        OrganizationDAO organizationDao = DAOProvider.getInstance(controller).getOrganizationDAO();
        // Lookup and store share one lock per OID, so two callers for the same site name cannot
        // both see null and store two organizations.
        synchronized (KeyedLocks.lockFor(id)) {
            Organization organization = organizationDao.findByID(id);
            if (organization == null) {
                organization = new Organization(id);
                // A blank display name falls back to the site name.
                organization.setName(StringUtils.isNotBlank(siteRecord.getDisplayName())
                    ? siteRecord.getDisplayName() : siteRecord.getName());
                organizationDao.store(organization);
                LOG.info(siteRecord.getLabel() + ": created organization " + organization.getName());
            }
            return organization;
        }
    }

    /**
     * Puts the site groups into their organization.
     *
     * @return the number of groups which were just assigned, for the log.
     */
    private int assignGroups(Organization organization, List<Group> siteGroups) {
        int assigned = 0;
        for (var siteGroup : siteGroups) {
            // Any group that already carries an organization OID is skipped here, whether it is
            // this organization or another one. Only groups with a blank organization OID go on to
            // the locked re-read below.
            if (organization.getOID().equals(siteGroup.getOrganizationOID())
                || StringUtils.isNotBlank(siteGroup.getOrganizationOID())) {
                continue;
            }
            synchronized (KeyedLocks.lockFor(siteGroup.getOID())) {
                var group = groupDao.findByID(siteGroup.getOID());
                if (group == null) {
                    group = siteGroup;
                }
                // The stored group may already carry an organization.
                if (StringUtils.isNotBlank(group.getOrganizationOID())) {
                    continue;
                }
                group.setOrganizationOID(organization.getOID());
                groupDao.store(group);
                assigned++;
            }
        }
        return assigned;
    }

    /** Grants the role of the site as the default permission on the workspace. */
    private void applyDefaultPermissions(MigrationRecord siteRecord,
                                         FolderInfo folderInfo,
                                         boolean asReadOnly) {
        if (folderInfo == null) {
            return;
        }
        for (var role : SiteRole.values()) {
            var group = groupDao.findByID(role.groupOidFor(siteRecord.getName()));
            if (group == null) {
                continue;
            }
            grantPermission(group, folderInfo, role.accessModeFor(asReadOnly), siteRecord.getName());
        }
    }

    /**
     * Grants the role of each site member on the workspace through its
     * migrated group, unless the role group of the site exists.
     */
    private void applyMemberPermissions(MigrationRecord siteRecord,
                                        FolderInfo folderInfo,
                                        boolean asReadOnly) {
        if (folderInfo == null) {
            return;
        }
        for (var member : flattenMembers(siteRecord.getTargetTree())) {
            var role = SiteRole.fromRoleName(member.getType());
            if (role == null) {
                continue;
            }
            // The site role groups were already handled above.
            if (groupDao.findByID(role.groupOidFor(siteRecord.getName())) != null) {
                continue;
            }
            Group group = groupDao.findByID(GroupMigrator.toMigrationId(member.getName()));
            // No migrated group for the member.
            if (group == null) {
                continue;
            }
            grantPermission(group, folderInfo, role.accessModeFor(asReadOnly), siteRecord.getName());
        }
    }

    /**
     * Grants the folder permission of the effective mode to the group, if it
     * does not have it yet. It is synchronized with a per group lock.
     */
    private void grantPermission(Group migratedGroup, FolderInfo folderInfo,
                                 AccessMode mode, String siteName) {
        // The site-specific mode adjustment happens before the lookup. If FolderPermission.get
        // yields null for that mode, nothing is granted and nothing is logged.
        mode = SiteRole.effectiveMode(mode, migratedGroup.getOID(), siteName);
        var permission = FolderPermission.get(folderInfo, mode);
        if (permission == null) {
            return;
        }
        synchronized (KeyedLocks.lockFor(migratedGroup.getOID())) {
            // The group is re-read inside the lock and the stored copy is what gets changed. This
            // keeps a grant stored meanwhile by another holder of the same lock from being
            // overwritten by the caller's copy.
            var group = groupDao.findByID(migratedGroup.getOID());
            // Falls back to the given group when it is not stored.
            if (group == null) {
                group = migratedGroup;
            }
            if (group.hasPermission(permission)) {
                return;
            }
            group.grant(permission);
            groupDao.store(group);
        }
        // This is only reached when a new permission was stored, not when the group already had
        // it.
        logFine("Granted " + mode + " on " + folderInfo.getName() + " to group " + migratedGroup.getOID());
    }

    /**
     * Migrates the additional permissions of the subfolders of the site: one
     * folder is shared for each node with its own grants, inheritance intact,
     * and only the grants which are more permissive than what the site already
     * grants are applied. Nodes without such grants create no folder at all.
     */
    private void applyFolderPermissions(MigrationRecord siteRecord,
                                        MigrationContext2 ctx,
                                        boolean asReadOnly) {
        var result = permissionSets.scan(siteRecord.getName(), ctx);
        var permissionSet = result.getPermissionSets();
        if (permissionSet.isEmpty()) {
            return;
        }
        var topFolder = FolderSupport.findFolder(getController(), siteRecord);
        if (topFolder == null) {
            logWarning("%s: top folder gone - the additional permissions of %d folder(s) are not applied",
                siteRecord.getName(), permissionSet.size());
            return;
        }
        var account = folderAccess.findMigrationOwner();
        var uuidToLocalPath = SiteMigrator.getFolderIds(ctx, siteRecord.getName());
        var permissions = buildPermissionMap(siteRecord, asReadOnly);

        int shared = 0;
        int granted = 0;
        int unresolved = 0;
        // Config saves are suspended while the folders are shared.
        getController().getFolderRepository().setSuspendConfigSave(true);
        try {
        for (var node : permissionSet) {
            // Stop when the migration is canceled.
            if (ctx.getContext().isCancelled()) {
                // Cancel stops before the next node. Folders already shared and grants already
                // applied stay in place, and the counts logged below cover only that partial work.
                break;
            }
                var grants = collectAdditionalGrants(node, permissions, siteRecord.getName());
                // A permission set with only known grants does not need its
                // own folder.
                if (grants.isEmpty()) {
                    continue;
                }
                var folderInfo = shareAdditionalFolder(node, result.getTopPath(), topFolder, account, uuidToLocalPath);
                if (folderInfo == null) {
                    continue;
                }
                shared++;
                for (var grant : grants) {
                    // Skip grants for subjects excluded from the site.
                    if (shareExclusions.isLeftOutPerson(siteRecord.getName(), grant.getAuthority())) {
                        continue;
                    }
                    if (applyAdditionalGrant(grant, folderInfo, account, siteRecord.getName())) {
                        granted++;
                    } else {
                        unresolved++;
                    }
                }
        }
        } finally {
            getController().getFolderRepository().setSuspendConfigSave(false);
        }

        if (shared > 0) {
            logInfo("%s: %d folder(s) shared for their additional permissions, inheritance intact (%d grant(s) applied)",
                siteRecord.getName(), shared, granted);
        }
        if (unresolved > 0) {
            // Unresolved here means applyAdditionalGrant returned false for the grant.
            logWarning("%s: %d additional grant(s) dropped - their account or group does not exist", siteRecord.getName(), unresolved);
        }
    }

    /**
     * The ALLOWED grants of a permission set which are more permissive than
     * what is already granted for their subject on the site.
     */
    private List<AclEntry> collectAdditionalGrants(AlfrescoNode node,
                                                       Map<String, AccessMode> permissions,
                                                       String siteName) {
        var grants = new ArrayList<AclEntry>();
        if (node.getAcl() == null || node.getAcl().getEntries() == null) {
            return grants;
        }
        for (var grant : node.getAcl().getEntries()) {
            if (!ALLOWED_VALUE.equalsIgnoreCase(grant.getAccessStatus())) {
                continue;
            }
            var mode = accessRegistry.toAccessMode(grant.getPermission());
            var subject = accessRegistry.toSubject(grant.getAuthority());
            if (mode == null || subject == null) {
                continue;
            }
            mode = SiteRole.effectiveMode(mode, subject.getId(), siteName);
            var existing = permissions.get(subject.getId());
            // This compares by ordinal, so it relies on AccessMode being declared from weakest to
            // strongest. For example, an existing mode with ordinal 2 and a grant with ordinal 3
            // is kept, while an equal or lower ordinal is dropped.
            if (existing == null || mode.ordinal() > existing.ordinal()) {
                grants.add(grant);
            }
            // else the subject is already granted at least this mode.
        }
        return grants;
    }

    /**
     * The effective mode per subject on the workspace: the site role groups,
     * the site members as migrated groups and the source members by their
     * "M_" id.
     */
    private Map<String, AccessMode> buildPermissionMap(MigrationRecord siteRecord,
                                                       boolean asReadOnly) {
        Map<String, AccessMode> permissions = new HashMap<>();
        for (var role : SiteRole.values()) {
            String groupOid = role.groupOidFor(siteRecord.getName());
            // The role groups are entered even when no such group is stored. Their modes still
            // raise the bar that an additional grant must beat.
            permissions.put(groupOid,
                SiteRole.effectiveMode(role.accessModeFor(asReadOnly), groupOid, siteRecord.getName()));
        }
        // Strongest grant per subject wins, so a member below a site role
        // raises its grant.
        Function<String, String> asOid = GroupMigrator::toMigrationId;
        // Target members are flattened first, so children count too. Their names go through the
        // same id mapping that the groups were stored under.
        mergeModes(permissions, flattenMembers(siteRecord.getTargetTree()), asOid, asReadOnly, siteRecord.getName());
        // Source members are keyed as "M_" plus their name, so "alice" becomes "M_alice". Unlike
        // the target tree, only the top level list is merged, not the children.
        mergeModes(permissions, siteRecord.getSourceTree(), "M_"::concat, asReadOnly, siteRecord.getName());
        return permissions;
    }

    /** Merges the modes of the nodes into the permission map, the stronger wins. */
    private void mergeModes(Map<String, AccessMode> permissions,
                            List<TreeNode> nodes,
                            Function<String, String> asOid,
                            boolean asReadOnly,
                            String siteName) {
        if (nodes == null) {
            return;
        }
        for (var node : nodes) {
            // Null nodes and nodes without a known role are skipped.
            var role = node != null ? SiteRole.fromRoleName(node.getType()) : null;
            if (role == null || StringUtils.isBlank(node.getName())) {
                continue;
            }
            String groupId = asOid.apply(node.getName());
            permissions.merge(groupId,
                SiteRole.effectiveMode(role.accessModeFor(asReadOnly), groupId, siteName),
                (a, b) -> a.ordinal() >= b.ordinal() ? a : b);
        }
    }

    /**
     * Shares the folder of one additional permission set, resolving its path
     * by the UUID map, or below the base of the top folder as fallback.
     *
     * @return the info of the shared folder, or null if the folder is not
     *         there or could not be shared.
     */
    private FolderInfo shareAdditionalFolder(AlfrescoNode node,
                                             String topPath,
                                             Folder topFolder,
                                             Account account,
                                             Map<String, String> uuidToLocalPath) {
        String localPath = uuidToLocalPath.get(node.getId());
        // A blank entry in the UUID map is treated like a missing one and falls back to resolving
        // below the top folder base.
        if (StringUtils.isBlank(localPath)) {
            localPath = folderAccess.resolveLocalPath(node, topPath, topFolder.getLocalBase());
        }
        if (localPath == null) {
            statistics.add(PERMISSIONS_KEY, "unresolved", 1);
            logWarning("Could not resolve the local path of the folder with additional permissions %s (%s)",
                node.getName(), node.getId());
            return null;
        }
        try {
            var folderPath = topFolder.getLocalBase().resolve(localPath);
            // Creates the directory if it is missing.
            if (!Files.isDirectory(folderPath)) {
                Files.createDirectories(folderPath);
            }
            var folder = folderAccess.findOrCreateFolderInfo(topFolder, localPath, account);
            if (folder == null) {
                statistics.add(PERMISSIONS_KEY, "unresolved", 1);
                logWarning("Folder with additional permissions not found in target: %s", localPath);
                return null;
            }
            // If findOrCreateFolderInfo returns something that is not a DirectoryInfo, the cast
            // fails. The catch below then counts it as a failure.
            var folderJoined = topFolder.share((DirectoryInfo) folder);
            if (folderJoined == null) {
                statistics.markFailed(PERMISSIONS_KEY);
                logWarning("Could not share %s for its additional permissions", localPath);
                return null;
            }
            logFine("Shared " + localPath + " for its additional permissions, inheritance intact");
            return folderJoined.getInfo();
        } catch (Exception e) {
            statistics.markFailed(PERMISSIONS_KEY);
            statistics.recordError(node.getId(), PERMISSIONS_KEY, e.getMessage());
            logWarning("Failed to share " + localPath + " for its additional permissions: " + e.getMessage(), e);
            return null;
        }
    }

    /** Applies one additional grant on a freshly shared folder. */
    private boolean applyAdditionalGrant(AclEntry grant,
                                         FolderInfo folderInfo,
                                         Account account,
                                         String siteName) {
        // The subject and mode are not null-checked here. Every grant reaching this method passed
        // collectAdditionalGrants, which dropped entries whose subject or mode did not map.
        var subject = accessRegistry.toSubject(grant.getAuthority());
        var mode = SiteRole.effectiveMode(accessRegistry.toAccessMode(grant.getPermission()),
            subject.getId(), siteName);
        return subject.getType() == AccessRegistry.AccessSubjectType.GROUP
            ? folderAccess.grantGroupPermission(groupDao, subject.getId(), folderInfo, mode)
            : folderAccess.grantAccountAccess(subject.getId(), folderInfo, mode, account);
    }

    private FolderInfo folderInfoOf(MigrationRecord siteRecord) {
        var folder = FolderSupport.findFolder(getController(), siteRecord);
        return folder != null ? folder.getInfo() : null;
    }

    private List<Group> collectManagerGroups(MigrationRecord siteRecord) {
        var groups = new ArrayList<Group>();
        // The site manager role group is listed first, ahead of the member groups.
        var siteGroup = groupDao.findByID(SiteRole.MANAGER.groupOidFor(siteRecord.getName()));
        if (siteGroup != null) {
            groups.add(siteGroup);
        }
        for (var member : flattenMembers(siteRecord.getTargetTree())) {
            if (!isManagerMember(member)) {
                continue;
            }
            Group memberGroup = groupDao.findByID(GroupMigrator.toMigrationId(member.getName()));
            if (memberGroup != null) {
                groups.add(memberGroup);
            }
        }
        return groups;
    }

    /** Every group of the site, for its organization. */
    private List<Group> collectAllGroups(MigrationRecord siteRecord) {
        var groups = new ArrayList<Group>();
        for (var role : SiteRole.values()) {
            var siteGroup = groupDao.findByID(role.groupOidFor(siteRecord.getName()));
            if (siteGroup != null) {
                groups.add(siteGroup);
            }
        }
        for (var member : flattenMembers(siteRecord.getTargetTree())) {
            Group memberGroup = groupDao.findByID(GroupMigrator.toMigrationId(member.getName()));
            if (memberGroup != null) {
                groups.add(memberGroup);
            }
        }
        return groups;
    }

    /**
     * Flattens the site members, including the children of each member.
     * Duplicates by name are removed, first occurrence keeps its node.
     */
    static List<TreeNode> flattenMembers(List<TreeNode> tree) {
        var members = new ArrayList<TreeNode>();
        Set<String> seen = new HashSet<>();
        Deque<TreeNode> queue = new ArrayDeque<>();
        enqueueMembers(queue, tree);
        while (!queue.isEmpty()) {
            var node = queue.poll();
            // This is a breadth-first walk. A blank name or a name already seen drops the node and
            // also its children, so the first node of a name in breadth order wins and a cycle
            // cannot loop forever.
            if (StringUtils.isBlank(node.getName()) || !seen.add(node.getName())) {
                continue;
            }
            members.add(node);
            enqueueMembers(queue, node.getChildren());
        }
        return members;
    }

    private static void enqueueMembers(Deque<TreeNode> queue, List<TreeNode> nodes) {
        if (nodes == null) {
            return;
        }
        for (var node : nodes) {
            if (node != null) {
                queue.add(node);
            }
        }
    }

    private static boolean isManagerMember(TreeNode member) {
        var role = SiteRole.fromRoleName(member.getType());
        return role != null && role.isManager();
    }

    /**
     * Grants the admin of the organization to the members of the groups, each
     * account once.
     */
    private void grantAdminToAccounts(String siteName, List<Group> groups, Organization organization) {
        Set<String> settledAccounts = new HashSet<>();
        for (var group : groups) {
            for (var member : accountStore.findByGroup(group)) {
                // The set spans all groups, so an account that sits in several manager groups is
                // granted and counted once.
                if (member == null || !settledAccounts.add(member.getOID())) {
                    continue;
                }
                // The lock is per account OID, so the re-read and store in grantAdminTo do not
                // interleave with another holder of the same lock.
                synchronized (KeyedLocks.lockFor(member.getOID())) {
                    grantAdminTo(member, organization, siteName);
                }
            }
        }
    }

    /** Grants the admin of the organization to an account if not yet. */
    private void grantAdminTo(Account settledAccount, Organization organization, String siteName) {
        try {
            var account = accountStore.findByOID(settledAccount.getOID());
            if (account == null) {
                // If the account is not stored, the grant goes to the instance that findMembers
                // returned.
                account = settledAccount;
            }
            var permission = new OrganizationAdminPermission(organization.getOID());
            boolean granted = account.hasPermission(permission);
            if (!granted) {
                account.grant(permission);
                accountStore.store(account);
                logInfo("%s: Granted admin of organization %s of site %s", account.getUsername(), organization.getName(), siteName);
            }
            // Success is counted even when the account already held the permission.
            statistics.markDone(PERMISSIONS_KEY);
        } catch (Exception e) {
            statistics.markFailed(PERMISSIONS_KEY);
            statistics.recordError(settledAccount.getOID(), PERMISSIONS_KEY, e.getMessage());
            logWarning(settledAccount.getUsername() + ": Failed to grant organization admin in site "
                + siteName + ". " + e.getMessage(), e);
        }
    }

}
