/*
 * Works out which permissions in a migrated site's folder tree can be dropped and, when asked,
 * drops them. A request resolves the top folder, mounting it from its stored folder info if
 * needed. It keeps the folder mounted while the tree is collected into a FolderState, then runs
 * three passes in a fixed order: per-principal grant analysis, role group checks and the unrelated
 * group count. The passes share one list of RevocationTask entries, and later passes treat the
 * entries already in it as gone. Preview and revoke differ only in the apply flag: with it set and
 * any task planned, snapshots of the affected folders are stored first, then each task is revoked
 * against a freshly loaded account or group.
 */
package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.cluster.FolderAccountListener;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.migration.report.JobInfo;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.migration.report.MigrationReport2;
import de.prinonor.powerfolder.server.migration.report.Pair;
import de.prinonor.powerfolder.server.migration.report.ReportSummary;
import de.prinonor.powerfolder.server.servlet.FolderPermissionSnapshot;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analyzes the permissions of a migrated site folder tree: finds account and
 * group permissions that are covered by a permission with the same or a
 * stronger access mode on a non-inheriting descendant folder, checks whether
 * the directly assigned role groups can be dropped without stranding members,
 * counts other groups with permissions on the top folder and, only when
 * requested, revokes the redundant permissions.
 */
public class RedundantGrantCleaner extends PFComponent {

    /**
     * Hard cap of account names per role group in the report.
     */
    private static final int MAX_ACCOUNT_NAMES = 25;

    /**
     * Hard cap of unrelated Group identifiers in the report.
     */
    private static final int MAX_GROUP_NAMES = 25;

    /**
     * Values of PrincipalGrants.kind; revokeGrant treats any kind other than GROUP_TYPE as an
     * account.
     */
    private static final String ACCOUNT_TYPE = "account";
    private static final String GROUP_TYPE = "group";

    /**
     * Codes of {@link JobInfo} skipReason values
     */
    static final String REASON_DEEPEST = "deepest";
    /**
     * The first three keep reasons are returned by describeGrant and checked in this order, so an
     * OWNER or ADMIN grant held by the folder owner reports owner_or_admin.
     */
    static final String REASON_OWNER_OR_ADMIN = "owner_or_admin";
    static final String REASON_FOLDER_OWNER = "folder_owner";
    static final String REASON_MANAGER_ROLE = "manager_role";
    /**
     * Set by describeShadowing when the only grants below are weaker ones on non-inheriting
     * folders that are still kept.
     */
    static final String REASON_STRONGER_BELOW = "stronger_than_below";
    /**
     * Used only on role group summaries, never on grant rows.
     */
    static final String REASON_STRANDED_MEMBERS = "stranded_members";

    /**
     * Source of the account, group and folder info DAOs used for every read and write in this
     * class.
     */
    private final DAOProvider serverServices;

    public RedundantGrantCleaner(Controller controller) {
        super(controller);
        this.serverServices = DAOProvider.getInstance(controller);
    }

    /**
     * @param record
     *            the fixed folder
     * @return the analysis, nothing is written to the database
     */
    public MigrationReport2 previewRedundantGrants(MigrationRecord record) {
        // Runs the full analysis, including the role group checks, but with apply false, so no
        // snapshot is stored and nothing is revoked.
        return processRequest(record, false);
    }

    /**
     * Removes the truly redundant permissions from accounts and groups.
     * Other active Groups are only counted. Stores a permission snapshot
     * before anything is written.
     *
     * @param record
     *            the fixed folder
     * @return the prepared or applied actions
     */
    public MigrationReport2 revokeRedundantGrants(MigrationRecord record) {
        // Snapshots are taken only when at least one task is planned; an empty plan writes
        // nothing.
        return processRequest(record, true);
    }

    // ////////////////
    // Processing //
    // ////////////////

    private MigrationReport2 processRequest(MigrationRecord record, boolean apply)
    {
        MigrationReport2 report
                = new MigrationReport2(record.getName(), record.getDisplayName());
        // The flag is set before the folder lookup, so even a NOT_MIGRATED report shows whether a
        // revoke was requested.
        report.setApplied(apply);
        Folder folder = findOrMigrateFolder(record);
        if (folder == null) {
            report.setStatus("NOT_MIGRATED");
            return report;
        }
        // keepMounted here and releaseForUnmount in the finally block bracket the whole analysis.
        // The folder stays mounted while its tree is read and is released even if the analysis
        // throws.
        FolderAccountListener listener = ServerContext.getInstance(getController())
                .getFolderMounter();
        listener.keepMounted(folder.getInfo());
        try {
            return analyzeFolder(record, apply, folder, report);
        } finally {
            listener.releaseForUnmount(folder.getInfo());
        }
    }

    /**
     * Resolves the local folder. If it is not known yet, the stored folder
     * info is handed to the folder account listener and the lookup repeated.
     */
    private Folder findOrMigrateFolder(MigrationRecord record) {
        // The repository lookup uses the same M_ plus record name OID as the DAO fallback below.
        Folder folder = FolderSupport.findFolder(getController(), record);
        if (folder != null) {
            return folder;
        }
        FolderInfo permissionFolder = serverServices.getFolderInfoDAO()
                .findByID(FolderSupport.permissionOidFor(record));
        if (permissionFolder == null) {
            return null;
        }
        // After mounting, the repository is asked again. If the mount registered no folder, this
        // still returns null and the record is reported NOT_MIGRATED.
        ServerContext.getInstance(getController()).getFolderMounter()
                .mountFolder(permissionFolder);
        return FolderSupport.findFolder(getController(), record);
    }

    private MigrationReport2 analyzeFolder(MigrationRecord record, boolean apply,
            Folder folder, MigrationReport2 report) {
        // A tree with no non-inheriting subfolder cannot contain a covering grant, so all passes
        // are skipped and only the status is set.
        FolderState folderState = collectState(folder);
        report.setNonInheritingCount(folderState.nonInheritingFolders.size());
        if (folderState.nonInheritingFolders.isEmpty()) {
            report.setStatus("NO_INTERRUPTIONS");
            return report;
        }
        List<RevocationTask> revocations = new ArrayList<>();
        // Order matters: collectGroupGrants treats the tasks planned here as already revoked, and
        // countUnrelatedGroups leaves out groups planned on the top folder by either pass.
        collectGrants(folderState, report, revocations);
        collectGroupGrants(record.getName(), folderState, report, revocations);
        countUnrelatedGroups(record.getName(), folderState, report, revocations);
        if (apply && !revocations.isEmpty()) {
            // Snapshots of every affected folder are stored before the first revocation; a failed
            // snapshot is only logged, and the revocations still run.
            saveSnapshots(revocations);
            for (RevocationTask revocation : revocations) {
                revokeGrant(revocation);
            }
            logInfo("%s: %d redundant grant(s) revoked, %d role group(s) simplified",
                    record.getName(), report.getRevokedCount(),
                    report.getSimplifiedCount());
        }
        return report;
    }

    /**
     * Collects the current local folder tree and the top folder owner.
     */
    private FolderState collectState(Folder folder) {
        FolderState state = new FolderState();
        state.folder = folder.getInfo();
        // The top folder maps to an empty relative name, which gives depth 0 and makes it the
        // ancestor of every subfolder in isSubPath. It is never put into nonInheritingFolders, so
        // it can never cover another grant.
        state.subFolderNames.put(state.folder, "");
        for (Map.Entry<DirectoryInfo, Folder> entry : getController()
                .getFolderRepository().getSubFolders(folder).entrySet()) {
            FolderInfo subFolder = entry.getValue().getInfo();
            state.subFolderNames.put(subFolder,
                    entry.getKey().getRelativeName());
            // Only non-inheriting subfolders can hold a covering grant. Inheriting ones still
            // appear in subFolderNames and are analyzed as places where grants sit.
            if (!subFolder.inheritsPermissions()) {
                state.nonInheritingFolders.add(subFolder);
            }
        }
        // May be null when no owner is found; describeGrant checks for that.
        state.folderOwner = serverServices.getAccountDAO()
                .findOwner(state.folder);
        return state;
    }

    /**
     * Evaluates the account and group permissions. A redundant permission
     * matches one permission on a non-inheriting descendant folder with the
     * same or a stronger access mode.
     */
    private void collectGrants(FolderState state, MigrationReport2 report,
            List<RevocationTask> revocations) {
        for (PrincipalGrants principalGrants : groupByPrincipal(state)) {
            List<GrantEntry> grants = new ArrayList<>(principalGrants.grants);
            // Deepest grants are decided first, so when a shallower grant is checked, the outcome
            // of every grant below it for this principal is already known. List.sort is stable, so
            // equal depths keep the order in which groupByPrincipal found them.
            grants.sort(Comparator
                    .comparingInt(
                            (GrantEntry grant) -> countPathDepth(
                                    grant.relativeName))
                    .reversed());
            // Holds the folders whose grant for this principal is already planned for revocation;
            // such grants cannot cover a shallower one. Example with all modes READ_WRITE on "",
            // "a" and "a/b", both subfolders non-inheriting: "a/b" has nothing below it and is
            // kept as deepest. "a" is covered by "a/b" and revoked. Then "" skips "a" but is
            // covered by "a/b" and is revoked too.
            Set<FolderInfo> revokedFolders = new HashSet<>();
            for (GrantEntry grant : grants) {
                String skipReason = describeGrant(state, principalGrants, grant);
                // A grant that already has a keep reason is never checked for cover.
                GrantEntry descendant = skipReason != null ? null
                        : findStrongerGrant(state, grants, revokedFolders, grant);
                if (descendant == null) {
                    String reason = skipReason != null ? skipReason
                            : describeShadowing(state, grants, revokedFolders,
                                    grant);
                    report.getGrantRows()
                            .add(new JobInfo(principalGrants.kind,
                                    principalGrants.displayName,
                                    principalGrants.oid,
                                    grant.relativeName, grant.mode.name(), false,
                                    reason, null));
                } else {
                    // The folder is recorded before the next, shallower grant is examined, so this
                    // grant can no longer serve as cover.
                    revokedFolders.add(grant.folder);
                    report.getGrantRows()
                            .add(new JobInfo(principalGrants.kind,
                                    principalGrants.displayName,
                                    principalGrants.oid,
                                    grant.relativeName, grant.mode.name(), true,
                                    null, descendant.relativeName));
                    revocations.add(new RevocationTask(principalGrants, grant));
                }
            }
        }
    }

    /**
     * Returns why the permission must be kept regardless of descendant
     * permissions, null if there is no such reason.
     */
    private String describeGrant(FolderState state,
            PrincipalGrants principalGrants, GrantEntry grant) {
        // The mode is checked first, so an OWNER or ADMIN grant is always kept, even for a
        // principal that is neither owner nor manager.
        if (grant.mode == AccessMode.OWNER || grant.mode == AccessMode.ADMIN) {
            return REASON_OWNER_OR_ADMIN;
        }
        // Matches by OID, so every grant of the owning principal on any folder of the tree is
        // kept.
        if (state.folderOwner != null
                && state.folderOwner.getOID().equals(principalGrants.oid)) {
            return REASON_FOLDER_OWNER;
        }
        // Set only for groups whose OID looks like any site's Manager role group (see
        // isManagerRole); account principals always carry false.
        if (principalGrants.manager) {
            return REASON_MANAGER_ROLE;
        }
        return null;
    }

    /**
     * Explains why a permission without a covering descendant is kept: either
     * there is only a weaker permission below it or none at all.
     */
    private String describeShadowing(FolderState state, List<GrantEntry> grants,
            Set<FolderInfo> revokedFolders, GrantEntry grant) {
        // Runs only after findStrongerGrant found nothing, so a descendant that passes these tests
        // has a lower mode ordinal than the grant.
        for (GrantEntry descendant : grants) {
            if (descendant != grant
                    && !revokedFolders.contains(descendant.folder)
                    && isSubPath(descendant.relativeName, grant.relativeName)
                    && state.nonInheritingFolders.contains(descendant.folder)) {
                return REASON_STRONGER_BELOW;
            }
        }
        return REASON_DEEPEST;
    }

    /**
     * Finds a remaining permission on an active descendant folder with the
     * same or a stronger access mode.
     */
    private GrantEntry findStrongerGrant(FolderState state,
            List<GrantEntry> grants, Set<FolderInfo> revokedFolders,
            GrantEntry grant) {
        for (GrantEntry descendant : grants) {
            if (descendant != grant
                    && !revokedFolders.contains(descendant.folder)
                    && isSubPath(descendant.relativeName, grant.relativeName)
                    && state.nonInheritingFolders.contains(descendant.folder)
                    && descendant.mode.ordinal() >= grant.mode.ordinal()) {
                return descendant;
            }
        }
        return null;
    }

    private void collectGroupGrants(String siteId, FolderState state, MigrationReport2 report,
            List<RevocationTask> revocations) {
        GroupDAO groupDao = serverServices.getGroupDAO();
        AccountStore accountStore = serverServices.getAccountDAO();
        Map<SiteRole, Group> roleGroups = new LinkedHashMap<>();
        // The Manager role is never a candidate for removal, and neither is a role group whose
        // top-folder grant is ADMIN or OWNER.
        for (SiteRole role : SiteRole.values()) {
            if (role.isManager()) {
                continue;
            }
            Group roleGroup = groupDao.findByID(role.groupOidFor(siteId));
            if (roleGroup == null) {
                continue;
            }
            FolderPermission permission = roleGroup.getDirectPermissionFor(state.folder);
            if (permission != null && permission.getMode() != AccessMode.ADMIN
                    && permission.getMode() != AccessMode.OWNER) {
                roleGroups.put(role, roleGroup);
            }
        }
        if (roleGroups.isEmpty()) {
            return;
        }
        // The planned set is built before any member is checked and includes the top-folder grant
        // of every candidate role group. A member therefore counts as covered only through grants
        // that remain even if all candidate role groups lose theirs.
        Set<String> plannedRevocations = grantKeys(revocations);
        for (Group roleGroup : roleGroups.values()) {
            plannedRevocations.add(grantKey(roleGroup.getOID(), state.folder));
        }
        for (Map.Entry<SiteRole, Group> entry : roleGroups.entrySet()) {
            Group roleGroup = entry.getValue();
            FolderPermission permission = roleGroup.getDirectPermissionFor(state.folder);
            int covered = 0;
            int viaSubfolders = 0;
            int stranded = 0;
            List<Pair> strandedMembers = new ArrayList<>();
            Collection<Account> members = accountStore.findByGroup(roleGroup);
            // Each member lands in exactly one bucket, checked in this order: a remaining grant on
            // the top folder, else a remaining grant on any subfolder, else stranded.
            for (Account member : members) {
                if (hasDirectGrant(member, state, plannedRevocations)) {
                    covered++;
                } else if (hasSubfolderGrant(member, state, plannedRevocations)) {
                    viaSubfolders++;
                } else {
                    stranded++;
                    // Only the list of names is capped; the stranded count includes every member.
                    if (strandedMembers.size() < MAX_ACCOUNT_NAMES) {
                        strandedMembers.add(new Pair(displayNameOf(member),
                                member.getUsername()));
                    }
                }
            }
            // A role group with no members has zero stranded and is therefore marked safe, so its
            // grant is planned for removal.
            boolean safe = stranded == 0;
            report.getRoleGroups().add(new ReportSummary(entry.getKey().name(),
                    roleGroup.getName(), roleGroup.getOID(),
                    permission.getMode().name(), members.size(), covered,
                    viaSubfolders, stranded, strandedMembers, safe,
                    safe ? null : REASON_STRANDED_MEMBERS));
            if (safe) {
                PrincipalGrants principalGrants = new PrincipalGrants(GROUP_TYPE,
                        roleGroup.getOID(), roleGroup.getName(), false);
                // Reuses the mode read above with relative name "", so the task is keyed like a
                // collectGrants task on the top folder.
                revocations.add(new RevocationTask(principalGrants,
                        new GrantEntry(state.folder, "", permission.getMode())));
            }
        }
    }

    private boolean hasDirectGrant(Account account, FolderState state,
            Set<String> plannedRevocations) {
        // && binds tighter than ||. The result is true when the account's own top-folder grant
        // survives, or when any of its groups or their ancestors has a surviving top-folder grant.
        return account.getDirectPermissionFor(state.folder) != null
                && !plannedRevocations.contains(grantKey(account.getOID(), state.folder))
                || collectGroups(account).stream().anyMatch(group ->
                        group.getDirectPermissionFor(state.folder) != null
                        && !plannedRevocations.contains(grantKey(group.getOID(), state.folder)));
    }

    private boolean hasSubfolderGrant(Account account, FolderState state,
            Set<String> plannedRevocations) {
        Set<Group> groups = collectGroups(account);
        // Any subfolder counts, inheriting or not, and the first surviving own or group grant ends
        // the search; the top folder is left to hasDirectGrant.
        for (FolderInfo folder : state.subFolderNames.keySet()) {
            if (folder.equals(state.folder)) {
                continue;
            }
            if (account.getDirectPermissionFor(folder) != null
                    && !plannedRevocations.contains(grantKey(account.getOID(), folder))) {
                return true;
            }
            if (groups.stream().anyMatch(group -> group.getDirectPermissionFor(folder) != null
                    && !plannedRevocations.contains(grantKey(group.getOID(), folder)))) {
                return true;
            }
        }
        return false;
    }

    private Set<Group> collectGroups(Account account) {
        LinkedHashSet<Group> result = new LinkedHashSet<>();
        account.getGroups().forEach(group -> addGroupWithParents(group, result));
        return result;
    }

    private void addGroupWithParents(Group group, Set<Group> result) {
        // Set.add returns false for a group already collected, which stops the recursion on
        // repeated parents and on cycles in the parent chain.
        if (group == null || !result.add(group)) {
            return;
        }
        group.getParents().forEach(parent -> addGroupWithParents(parent, result));
    }

    /**
     * Counts other Groups with a permission on the top folder that are neither
     * role groups of the site nor planned for revocation.
     */
    private void countUnrelatedGroups(String siteId, FolderState state, MigrationReport2 report,
            List<RevocationTask> revocations) {
        // OIDs of principals with a planned revocation on the top folder, from both earlier
        // passes.
        Set<String> revoked = new HashSet<>();
        for (RevocationTask task : revocations) {
            if (state.folder.equals(task.grant.folder)) {
                revoked.add(task.principal.oid);
            }
        }
        int unrelated = 0;
        for (Group group : serverServices.getGroupDAO().findWithFolderPermission(state.folder)) {
            // isRoleGroupFor also matches this site's Manager role group, so that group is never
            // counted as unrelated.
            if (!isRoleGroupFor(group, siteId) && !revoked.contains(group.getOID())) {
                unrelated++;
                // Names are capped at MAX_GROUP_NAMES, while the count covers every group.
                if (report.getUnrelatedNames().size() < MAX_GROUP_NAMES) {
                    report.getUnrelatedNames().add(group.getName());
                }
            }
        }
        report.setUnrelatedCount(unrelated);
    }

    private void saveSnapshots(List<RevocationTask> revocations) {
        // The LinkedHashSet yields one snapshot per folder, in first-planned order, even when
        // several principals lose a grant there.
        Set<FolderInfo> folders = new LinkedHashSet<>();
        for (RevocationTask revocation : revocations) {
            folders.add(revocation.grant.folder);
        }
        for (FolderInfo folder : folders) {
            if (!new FolderPermissionSnapshot(folder).store(getController())) {
                logWarning(folder.getName()
                        + ": permission snapshot could not be written");
            }
        }
    }

    /**
     * Removes a single permission from the current state of the account or
     * group. Does nothing if the assignment no longer exists.
     */
    private void revokeGrant(RevocationTask task) {
        PrincipalGrants principalGrants = task.principal;
        // Builds the permission value from the folder and the planned mode; a null result skips
        // the task.
        FolderPermission permission = FolderPermission.get(task.grant.folder,
                task.grant.mode);
        if (permission == null) {
            return;
        }
        // The principal is reloaded under the lock object KeyedLocks gives for its OID. The task
        // is dropped if the principal no longer has a direct permission on the folder, for example
        // when a role group grant was planned by both collectGrants and collectGroupGrants and the
        // first task already removed it.
        synchronized (KeyedLocks.lockFor(principalGrants.oid)) {
            if (GROUP_TYPE.equals(principalGrants.kind)) {
                GroupDAO groupDao = serverServices.getGroupDAO();
                Group group = groupDao.findByID(principalGrants.oid);
                if (group == null || null == group
                        .getDirectPermissionFor(task.grant.folder)) {
                    return;
                }
                group.revoke(permission);
                groupDao.store(group);
            } else {
                AccountStore accountStore = serverServices.getAccountDAO();
                Account account = accountStore.findByID(principalGrants.oid);
                if (account == null || null == account
                        .getDirectPermissionFor(task.grant.folder)) {
                    return;
                }
                account.revoke(permission);
                accountStore.store(account);
            }
            logFine("Revoked %s on %s from %s", task.grant.mode,
                    task.grant.folder.getName(), principalGrants.displayName);
        }
    }

    // //////////////////////
    // Group filtering //
    // //////////////////////

    /**
     * Groups the account and group permissions found on any folder in the
     * hierarchy by the granted principal.
     */
    private Collection<PrincipalGrants> groupByPrincipal(FolderState state) {
        // Keyed by principal OID in first-seen order, walking the top folder first and then the
        // subfolders, so each principal gathers its grants across the whole tree.
        Map<String, PrincipalGrants> map = new LinkedHashMap<>();
        for (Map.Entry<FolderInfo, String> entry : state.subFolderNames
                .entrySet()) {
            FolderInfo folder = entry.getKey();
            String relativeName = entry.getValue();
            for (Account account : serverServices.getAccountDAO()
                    .findByFolderPermission(folder)) {
                FolderPermission permission = account
                        .getDirectPermissionFor(folder);
                // Only direct permissions count; a principal returned by the finder without one on
                // this folder is skipped.
                if (permission == null) {
                    continue;
                }
                PrincipalGrants principalGrants = map.computeIfAbsent(
                        account.getOID(),
                        oid -> new PrincipalGrants(ACCOUNT_TYPE, oid,
                                displayNameOf(account), false));
                principalGrants.grants.add(new GrantEntry(folder, relativeName,
                        permission.getMode()));
            }
            for (Group group : serverServices.getGroupDAO()
                    .findWithFolderPermission(folder)) {
                FolderPermission permission = group
                        .getDirectPermissionFor(folder);
                if (permission == null) {
                    continue;
                }
                PrincipalGrants principalGrants = map.computeIfAbsent(
                        group.getOID(),
                        oid -> new PrincipalGrants(GROUP_TYPE, oid,
                                group.getName(), isManagerRole(group)));
                principalGrants.grants.add(new GrantEntry(folder, relativeName,
                        permission.getMode()));
            }
        }
        return map.values();
    }

    private static boolean isManagerRole(Group group) {
        String oid = group.getOID();
        // Matches the Manager role group of any site, not only this one; for example,
        // M_ROLE_other_SiteManager is also flagged.
        return oid != null && oid.startsWith(SiteRole.ROLE_PREFIX)
                && oid.endsWith(SiteRole.MANAGER.getRoleName());
    }

    private static boolean isRoleGroupFor(Group group, String siteId) {
        String oid = group.getOID();
        if (oid == null) {
            return false;
        }
        for (SiteRole role : SiteRole.values()) {
            if (oid.equals(role.groupOidFor(siteId))) {
                return true;
            }
        }
        return false;
    }

    private static String displayNameOf(Account account) {
        String nick = account.getDisplayName();
        return StringUtils.isBlank(nick) ? account.getUsername() : nick;
    }

    private static Set<String> grantKeys(List<RevocationTask> revocations) {
        Set<String> keys = new HashSet<>();
        for (RevocationTask revocation : revocations) {
            keys.add(grantKey(revocation.principal.oid, revocation.grant.folder));
        }
        return keys;
    }

    private static String grantKey(String principalOid, FolderInfo folder) {
        // Example: principal OID u1 and folder id f9 give u1@f9; used to match planned revocations
        // against current grants.
        return principalOid + '@' + folder.getId();
    }

    /**
     * Counts the path segments of the relative name; more segments means a
     * deeper folder. The top folder ("") has depth 0.
     */
    private static int countPathDepth(String relativeName) {
        // Blank names, including the top folder's "", have depth 0. Otherwise the depth is the
        // number of slashes plus one, so "a" gives 1 and "a/b" gives 2.
        if (StringUtils.isBlank(relativeName)) {
            return 0;
        }
        int depth = 1;
        for (int i = 0; i < relativeName.length(); i++) {
            if ('/' == relativeName.charAt(i)) {
                depth++;
            }
        }
        return depth;
    }

    /**
     * @param ancestor
     *            the folder relative name to check
     * @param descendant
     *            the potentially deeper folder relative name
     * @return true if descendant is a subfolder of ancestor ("" is the top
     *         folder and is an ancestor of every subfolder)
     */
    private static boolean isSubPath(String descendant, String ancestor) {
        // The descendant comes first in the argument order, and a name is never a subpath of
        // itself.
        if (descendant == null || ancestor == null || descendant.equals(ancestor)) {
            return false;
        }
        if (ancestor.isEmpty()) {
            return !descendant.isEmpty();
        }
        // The trailing slash keeps sibling prefixes apart: "ab/c" is not below "a", while "a/c"
        // is.
        return descendant.startsWith(ancestor + '/');
    }

    /**
     * One account or group permission on one folder.
     */
    private static final class GrantEntry {
        private final FolderInfo folder;
        private final String relativeName;
        private final AccessMode mode;

        private GrantEntry(FolderInfo folder, String relativeName, AccessMode mode) {
            this.folder = folder;
            this.relativeName = relativeName;
            this.mode = mode;
        }
    }

    /**
     * Raw permissions of one account or group in one folder hierarchy.
     */
    private static final class PrincipalGrants {
        /**
         * ACCOUNT_TYPE or GROUP_TYPE; decides which DAO revokeGrant loads the principal from.
         */
        private final String kind;
        private final String oid;
        private final String displayName;
        /**
         * True only for groups that isManagerRole flags; role group tasks built in
         * collectGroupGrants always pass false.
         */
        private final boolean manager;
        /**
         * Filled by groupByPrincipal with an entry for each direct permission found on a folder of
         * the tree.
         */
        private final List<GrantEntry> grants = new ArrayList<>();

        private PrincipalGrants(String kind, String oid, String displayName,
                boolean manager) {
            this.kind = kind;
            this.oid = oid;
            this.displayName = displayName;
            this.manager = manager;
        }
    }

    /**
     * A planned permission deletion on an account or group.
     */
    private static final class RevocationTask {
        private final PrincipalGrants principal;
        private final GrantEntry grant;

        private RevocationTask(PrincipalGrants principal, GrantEntry grant) {
            this.principal = principal;
            this.grant = grant;
        }
    }

    /**
     * All lists and permissions collected for the local folder tree.
     */
    private static final class FolderState {
        /**
         * Null when the account DAO finds no owner for the top folder.
         */
        private Account folderOwner;
        private FolderInfo folder;
        /**
         * Subfolders only; the top folder is never added.
         */
        private final Set<FolderInfo> nonInheritingFolders = new HashSet<>();
        /**
         * The top folder is mapped to "", then each subfolder to its relative name, in the order
         * the repository returns them.
         */
        private final Map<FolderInfo, String> subFolderNames = new LinkedHashMap<>();
    }

}
