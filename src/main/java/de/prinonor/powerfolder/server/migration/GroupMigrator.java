package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.migration.report.TreeNode;
import de.prinonor.powerfolder.server.migrationreport.MigrationJobStore;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Migrates the groups of an Alfresco site to the target.
 */
public class GroupMigrator extends PFComponent implements MigrationPhase {

    public static final String GROUPS_KEY = "groups";
    /**
     * Prefix of the OIDs of migrated accounts and groups.
     */
    public static final String MEMBER_ACCOUNT_PREFIX = "M_";

    /** Context key of the group IDs processed so far. */
    private static final String PROCESSED_GROUPS_KEY = GROUPS_KEY + ".processedGroupIds";

    private final MigrationJobStore migrationLog;
    /**
     * Supplies permission-only groups and phantom group reasons; may be null.
     */
    private final AccountMigrator groupLookup;

    /**
     * @param migrationLog migration status bookkeeping
     */
    public GroupMigrator(Controller controller, MigrationJobStore migrationLog, AccountMigrator groupLookup) {
        super(controller);
        this.migrationLog = migrationLog;
        this.groupLookup = groupLookup;
    }

    @Override
    public String getPhaseName() {
        return GROUPS_KEY;
    }

    @Override
    public void migrate(MigrationRecord record, MigrationContext2 context) {
        // The tree is copied so that permission-only groups can be appended without changing the
        // record.
        List<TreeNode> rootNodes = new ArrayList<>();
        if (record.getTargetTree() != null) {
            rootNodes.addAll(record.getTargetTree());
        }
        List<TreeNode> extraGroups = groupLookup != null ? groupLookup.takePendingGroups(record.getName()) : null;
        if (extraGroups != null && !extraGroups.isEmpty()) {
            rootNodes.addAll(extraGroups);
            logInfo("%s: %d group(s) migrated for a folder permission without membership", record.getName(), extraGroups.size());
        }
        // When there are no nodes, no organization is looked up or created.
        if (rootNodes.isEmpty()) {
            return;
        }
        // One set per context, shared by every call with that context. A concurrent set is used
        // because it lives in the shared context.
        Set<String> processedGroupIds = context.getOrCreate(PROCESSED_GROUPS_KEY, ConcurrentHashMap::newKeySet);
        DAOProvider daos = DAOProvider.getInstance(getController());
        GroupDAO groupDAO = daos.getGroupDAO();
        AccountStore accountStore = daos.getAccountDAO();
        MigrationEntry entry = context.findEntry(record.getName());
        Organization organization = PermissionMigrator.findOrCreateOrganization(getController(), record);
        String organizationOid = organization != null ? organization.getOID() : null;
        for (TreeNode node : rootNodes) {
            // Stop is checked only between top-level nodes. A subtree in progress is finished.
            if (context.getContext().isCancelled()) {
                return;
            }
            // A top-level node gets the site role group of its type as parent. Without a matching
            // role it is null and no link is made.
            Group parentGroup = resolveGroup(node, record.getName(), groupDAO);
            migrateGroupTree(node, parentGroup, record.getName(), organizationOid, groupDAO, accountStore, processedGroupIds, entry);
        }
    }

    /**
     * The role group of the site for the role of the node, or null.
     */
    private Group resolveGroup(TreeNode node, String siteName, GroupDAO groupDAO) {
        SiteRole role = SiteRole.fromRoleName(node != null ? node.getType() : null);
        return role != null ? groupDAO.findByID(role.groupOidFor(siteName)) : null;
    }

    /**
     * Creates the target group for a tree node, links it to its parent group,
     * adds its members and continues with the child nodes.
     *
     * @param node The tree node.
     * @param parent  The parent group, may be null.
     * @param orgOid OID of the site organization (may be null).
     * @param groupDAO The group DAO.
     * @param accountStore The account store.
     */
    private void migrateGroupTree(TreeNode node, Group parent, String siteName, String orgOid, GroupDAO groupDAO,
                                  AccountStore accountStore, Set<String> processedGroupIds, MigrationEntry entry) {
        if (node == null || StringUtils.isBlank(node.getName())) {
            return;
        }
        if (entry != null) {
            // Counted before the attempt, so failed groups are included.
            entry.incrementCount();
        }
        String groupId = node.getName();
        Group group;
        try {
            group = migrateGroup(node, siteName, orgOid, groupDAO, processedGroupIds);
        } catch (Exception e) {
            migrationLog.markFailed(GROUPS_KEY);
            migrationLog.recordError(groupId, GROUPS_KEY, e.getMessage());
            logWarning("Failed to migrate group " + groupId + " for site " + siteName
                + ": " + e.getMessage(), e);
            // A failed group is not linked or filled, and its children are not migrated.
            return;
        }
        linkParentGroup(group, parent, groupId, groupDAO);
        addMembersToGroup(group, node, accountStore);
        // Children are processed only below a group that exists.
        if (group != null && node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                migrateGroupTree(child, group, siteName, orgOid, groupDAO, accountStore, processedGroupIds, entry);
            }
        }
    }

    /**
     * Adds the parent to the child group unless that would create a cycle.
     *
     * @param group          Child group
     * @param parent         the new parent group.
     * @param groupId        the original source ID of the child.
     * @param groupDAO       The group DAO.
     */
    private void linkParentGroup(Group group, Group parent, String groupId, GroupDAO groupDAO) {
        // The cycle check runs before the lock is taken.
        if (group == null || parent == null || parent.wouldCreateCycle(group)) {
            return;
        }
        // This is the same lock key as in migrateGroup, so creating and linking one group never
        // interleave.
        synchronized (KeyedLocks.lockFor(toMigrationId(groupId))) {
            // Use the stored copy when there is one.
            Group local = groupDAO.findByID(group.getOID());
            // The parent is added to the stored state, not to the instance returned earlier.
            if (local == null) {
                local = group;
            }
            if (!local.getParents().contains(parent)) {
                local.addParent(parent);
                groupDAO.store(local);
            }
        }
    }

    /**
     * Adds the accounts M_&lt;memberId&gt; of the members of the node to the group.
     *
     * @param group  The group where the users are added.
     * @param node the group node from which the membership originates.
     * @param accountStore The account store.
     */
    private void addMembersToGroup(Group group, TreeNode node, AccountStore accountStore) {
        // Tags hold the member IDs. Without any, there is nothing to add.
        if (group == null || node.getTags() == null || node.getTags().isEmpty()) {
            return;
        }
        for (String memberId : node.getTags()) {
            if (StringUtils.isBlank(memberId)) {
                continue;
            }
            String accountKey = MEMBER_ACCOUNT_PREFIX + memberId;
            synchronized (KeyedLocks.lockFor(accountKey)) {
                Account account = accountStore.findByOID(accountKey);
                if (account == null) {
                    // A missing account is counted as unresolved and skipped, never created.
                    migrationLog.add(GROUPS_KEY, "unresolved", 1);
                    logFine("Group member account not found for " + memberId
                        + " in group " + group.getOID());
                    continue;
                }
                // A group already held is not added again, and the account is stored only on a
                // change.
                if (!account.getGroups().contains(group)) {
                    account.addGroup(group);
                    accountStore.store(account);
                    logFine("Added account " + account.getUsername()
                        + " to group " + group.getName());
                }
            }
        }
    }

    /**
     * Finds or creates the PowerFolder group for an Alfresco source group. The
     * group OID is <code>M_</code> plus the source group ID. An existing group
     * gets the organization when it has none yet.
     *
     * @param node the source group node.
     * @param siteName Name of the site it belongs to.
     * @param orgOid OID of the site organization (or null).
     * @param groupDAO The group DAO.
     * @return Target group.
     */
    private Group migrateGroup(TreeNode node, String siteName, String orgOid, GroupDAO groupDAO, Set<String> processedGroupIds) {
        String groupId = node.getName();
        String role = node.getType();
        synchronized (KeyedLocks.lockFor(toMigrationId(groupId))) {
            Group group = groupDAO.findByID(toMigrationId(groupId));
            if (group != null) {
                // An existing group is counted both as processed and under "existing".
                migrationLog.markDone(GROUPS_KEY);
                migrationLog.add(GROUPS_KEY, "existing", 1);
                // Log an existing group only once per run.
                if (processedGroupIds.add(groupId)) {
                    // Set.add returns false for an ID already seen, so each existing group is
                    // logged only once per context.
                    logFine("Group already exists: " + groupId + " (site: " + siteName + ")");
                }
                // The organization is only set when none exists, never replaced.
                if (StringUtils.isNotBlank(orgOid) && !group.isMemberOfOrganization()) {
                    group.setOrganizationOID(orgOid);
                    groupDAO.store(group);
                    logInfo(group.getName() + ": now in organization " + orgOid);
                }
                return group;
            }
            // Marked here so that any later encounter finds the group stored and is not logged
            // again.
            processedGroupIds.add(groupId);
            // The node path is used as the display name, and the source ID when the path is blank.
            String groupName = StringUtils.isNotBlank(node.getPath()) ? node.getPath() : groupId;
            group = new Group(toMigrationId(groupId), groupName);
            StringBuilder groupRemark = new StringBuilder("Migrated from Alfresco site ")
                .append(siteName)
                .append(", group id: ")
                .append(groupId);
            if (StringUtils.isNotBlank(role)) {
                groupRemark.append(" (role: ").append(role).append(")");
            }
            String phantomReason = groupLookup != null
                ? groupLookup.getPhantomGroupReason(siteName, groupId) : null;
            if (StringUtils.isNotBlank(phantomReason)) {
                groupRemark.append(". ").append(phantomReason);
            }
            group.addNotesWithDate(groupRemark.toString());

            // orgOid may be null, and the new group then has no organization.
            group.setOrganizationOID(orgOid);

            groupDAO.store(group);
            migrationLog.markDone(GROUPS_KEY);
            logInfo("Created group '" + groupName + "' (OID: " + group.getOID() + ") from site " + siteName
                + (StringUtils.isNotBlank(role) ? " (role: " + role + ")" : ""));
            return group;
        }
    }

    /**
     * @param groupId the original source ID of the group.
     * @return the OID of the migrated group.
     */
    public static String toMigrationId(String groupId) {
        // For example, "abc" becomes "M_abc".
        return MEMBER_ACCOUNT_PREFIX + groupId;
    }
}
