/*
 * Breaks permission inheritance on target subfolders whose inheritance was interrupted in
 * Alfresco, then grants them the Alfresco ACL entries in a second step. migrate scans a site,
 * resolves each interrupted node to a local path, shares that directory as its own folder with
 * inheritance off, and stores the results in interruptedFolders under the record name. applyAcls
 * must run afterwards for the same record: it consumes that entry and maps each ALLOWED ACL entry
 * to a group or account permission. Counters go to the shared job store under the inheritance key.
 * secureReportFolder applies the same detach to a report folder and grants it to the site manager
 * group.
 */
package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Feature;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.migration.access.AccessRegistry;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AclEntry;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AclSpec;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AlfrescoNode;
import de.prinonor.powerfolder.server.migrationreport.MigrationJobStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PermissionInheritanceMigrator extends PFComponent implements MigrationPhase {

    /**
     * Used as the phase name, as the key in the record details and as the counter group in the job
     * store.
     */
    public static final String INHERITANCE_KEY = "inheritance";

    private final MigrationJobStore stats;
    /**
     * Passes results from migrate to applyAcls, keyed by record name; applyAcls removes the entry,
     * so each recorded list is applied at most once.
     */
    private final ConcurrentMap<String, List<InterruptedFolder>> interruptedFolders = new ConcurrentHashMap<>();
    private final InheritanceScanner resolver;
    private final AccountMigrator accessChecker;
    private final AccessRegistry permissionMapper;

    /**
     * Compared case-insensitively with each ACL entry's access status; entries with any other
     * status are not translated at all.
     */
    private static final String ALLOWED_MODE = "ALLOWED";

    /**
     * Keeps the disabled-feature notice from being repeated for every record.
     */
    private volatile boolean skipLogged;

    public PermissionInheritanceMigrator(Controller controller, MigrationJobStore stats,
                                         InheritanceScanner resolver, AccountMigrator accessChecker) {
        super(controller);
        this.stats             = stats;
        this.resolver          = resolver;
        this.accessChecker     = accessChecker;
        this.permissionMapper  = new AccessRegistry();
    }

    @Override
    public String getPhaseName() {
        return INHERITANCE_KEY;
    }

    @Override
    public void migrate(MigrationRecord record, MigrationContext2 context) {
        // When disabled, nothing is put into interruptedFolders, and applyAcls stops at its own
        // feature check.
        if (Feature.FOLDER_PERMISSION_INHERITANCE_INTERRUPTION.isDisabled()) {
            if (!skipLogged) {
                skipLogged = true;
                logInfo("Skipping inheritance migration: feature %s is disabled (%s)",
                    Feature.FOLDER_PERMISSION_INHERITANCE_INTERRUPTION.name(),
                    ConfigurationEntry.FOLDER_PERMISSION_INHERITANCE_INTERRUPTION_ENABLED.getConfigKey());
            }
            record.getDetails().put(INHERITANCE_KEY, MigrationStatus.DISABLED);
            return;
        }

        // Registered before the scan so that a skipped scan, a missing top folder or an empty
        // result leaves an empty list, which applyAcls accepts quietly instead of warning about a
        // null one.
        List<InterruptedFolder> affected = Collections.synchronizedList(new ArrayList<>());
        interruptedFolders.put(record.getName(), affected);

        InheritanceScanner.ScanResult scan = resolver.scan(record.getName(), context);
        if (scan.isSkipped()) {
            record.getDetails().put(INHERITANCE_KEY, MigrationStatus.SKIPPED);
            return;
        }
        String topPath = scan.getTopPath();

        Folder topFolder = FolderSupport.findFolder(getController(), record);
        if (topFolder == null) {
            record.getDetails().put(INHERITANCE_KEY, MigrationStatus.SKIPPED);
            return;
        }

        List<AlfrescoNode> interrupted = scan.getInterrupted();
        logInfo("%s: %d folders scanned, %d with interrupted inheritance", record.getName(),
            scan.getScannedCount(), interrupted.size());
        // Runs even when nothing was found interrupted, so target subfolders that are already
        // interrupted are still listed for checking.
        reportMissingInterruptions(record, topFolder, topPath, interrupted);

        if (interrupted.isEmpty()) {
            return;
        }

        // May be null; folder infos built later then carry no owner account.
        Account migrationOwner = findMigrationOwner();
        List<FolderInfo> migrated = new ArrayList<>();
        long done = 0;

        // Config saves stay suspended while subfolders are shared. The finally block turns them
        // back on and grants the owner over all folders collected so far, even on cancellation or
        // an exception.
        getController().getFolderRepository().setSuspendConfigSave(true);
        try {
            // Maps Alfresco node ids to local paths; interruptFolder falls back to
            // resolveLocalPath when a node has no blank-free entry here.
            Map<String, String> idPaths = SiteMigrator.getFolderIds(context, record.getName());

            for (AlfrescoNode folder : sortByResolvedDepth(interrupted, idPaths)) {
                // Cancellation stores the progress and returns without a FAILED status; the
                // finally block still runs.
                if (context.getContext().isCancelled()) {
                    record.setProcessedFiles(done);
                    return;
                }
                FolderInfo folderInfo = interruptFolder(folder, topPath, topFolder, migrationOwner, idPaths);
                if (folderInfo != null) {
                    affected.add(new InterruptedFolder(folder, folderInfo));
                    migrated.add(folderInfo);
                    done++;
                }
            }
        } finally {
            getController().getFolderRepository().setSuspendConfigSave(false);
            grantOwnerAccess(migrated);
        }

        record.setProcessedFiles(done);

        // Example: 5 interrupted nodes with 3 separated gives FAILED and a warning about 2 of 5.
        if (done < interrupted.size()) {
            record.getDetails().put(INHERITANCE_KEY, MigrationStatus.FAILED);
            logWarning("%s: %d of %d interrupted folder(s) could NOT be separated - those subtrees stay readable through the top folder",
                record.getName(), interrupted.size() - done, interrupted.size());
        }
    }

    /**
     * Logs the subfolders of the target that do not inherit permissions but were not found
     * interrupted by this run's scan.
     */
    private void reportMissingInterruptions(MigrationRecord record, Folder topFolder, String topPath,
                                            List<AlfrescoNode> interrupted) {
        // Any RuntimeException, such as from the DAO listing, is only logged, so this report never
        // stops the migration.
        try {
            Set<String> targetPaths = new LinkedHashSet<>();
            for (AlfrescoNode folder : interrupted) {
                String localPath = resolveLocalPath(folder, topPath, topFolder.getLocalBase());
                if (localPath != null) {
                    targetPaths.add(localPath);
                }
            }

            List<String> irregular = new ArrayList<>();
            for (FolderInfo sub : DAOProvider.getInstance(getController()).getFolderInfoDAO().getSubFolders(topFolder.getInfo())) {
                if (sub.inheritsPermissions()) {
                    continue;
                }
                // Builds the same '/'-separated relative form that resolveLocalPath returns, so
                // the set lookup compares like with like.
                String path = StringUtils.isNotBlank(sub.getTopPath())
                    ? sub.getTopPath() + '/' + sub.getName() : sub.getName();
                if (!targetPaths.contains(path)) {
                    irregular.add(path);
                }
            }

            if (irregular.isEmpty()) {
                return;
            }
            // Sorted so the warnings come out in a stable, readable order.
            Collections.sort(irregular);
            logWarning("%s: %d subfolder(s) are interrupted in the target but did not come back in this run's scan - check these against Alfresco",
                record.getName(), irregular.size());
            for (String path : irregular) {
                logWarning("%s: to check: %s", record.getName(), path);
            }
        }
        catch (RuntimeException e) {
            logWarning("%s: unable to list the interruptions worth checking. %s", record.getName(), e);
        }
    }

    /**
     * With an empty map no path is known, so nodes are ordered purely by their ACL entry count.
     */
    static List<AlfrescoNode> sortDeepestFirst(List<AlfrescoNode> folders) {
        return sortByResolvedDepth(folders, Collections.emptyMap());
    }

    /**
     * Orders the folders deepest first, by their resolved path where one is known.
     */
    static List<AlfrescoNode> sortByResolvedDepth(List<AlfrescoNode> folders, Map<String, String> idPaths) {
        List<AlfrescoNode> ordered = new ArrayList<>(folders);
        // Comparing b before a gives descending depth; List.sort is stable, so nodes of equal
        // depth keep their input order.
        ordered.sort((a, b) -> Integer.compare(resolvedDepth(b, idPaths), resolvedDepth(a, idPaths)));
        return ordered;
    }

    /**
     * Counts path segments: "Projects/2020/Q1" has two separators and gives depth 3, and
     * backslashes count too. Without a known path the ACL entry count is used instead, on the same
     * scale as the segment counts.
     */
    private static int resolvedDepth(AlfrescoNode folder, Map<String, String> idPaths) {
        String path = idPaths.get(folder.getId());
        if (StringUtils.isNotBlank(path)) {
            int depth = 1;
            for (int i = 0; i < path.length(); i++) {
                char ch = path.charAt(i);
                if (ch == '/' || ch == '\\') {
                    depth++;
                }
            }
            return depth;
        }
        return aclEntryCount(folder);
    }

    private static int aclEntryCount(AlfrescoNode folder) {
        AclSpec acl = folder.getAcl();
        // A missing ACL or entry list counts as 0, which sorts such nodes last.
        return acl == null || acl.getEntries() == null ? 0 : acl.getEntries().size();
    }

    private FolderInfo interruptFolder(AlfrescoNode entry, String topPath, Folder topFolder,
                                       Account migrationOwner, Map<String, String> idPaths) {
        String localPath = idPaths.get(entry.getId());
        if (StringUtils.isBlank(localPath)) {
            localPath = resolveLocalPath(entry, topPath, topFolder.getLocalBase());
        }
        // Counted as unresolved rather than failed; the same counter covers a folder info that
        // cannot be found.
        if (localPath == null) {
            stats.add(INHERITANCE_KEY, "unresolved", 1);
            logWarning("Could not resolve local path for interrupted folder %s (%s)", entry.getName(), entry.getId());
            return null;
        }

        try {
            Path localFolder = topFolder.getLocalBase().resolve(localPath);
            // Creating a missing directory lets findOrCreateFolderInfo build the folder info from
            // disk instead of returning null.
            if (!Files.isDirectory(localFolder)) {
                Files.createDirectories(localFolder);
                logInfo("Created the target directory of an interrupted folder: %s", localPath);
            }

            FileInfo folderInfo = findOrCreateFolderInfo(topFolder, localPath, migrationOwner);
            if (folderInfo == null) {
                stats.add(INHERITANCE_KEY, "unresolved", 1);
                logWarning("Interrupted folder not found in target: %s", localPath);
                return null;
            }

            // share makes the directory a folder of its own; a null result is counted as a
            // failure, not as unresolved.
            Folder subFolder = topFolder.share((DirectoryInfo) folderInfo);
            if (subFolder == null) {
                stats.markFailed(INHERITANCE_KEY);
                logWarning("Could not share subfolder %s for inheritance interruption", localPath);
                return null;
            }

            // The returned info is what applyAcls later grants permissions on.
            FolderInfo folderInfoOut = detachInheritance(subFolder);
            stats.markDone(INHERITANCE_KEY);
            logInfo("Interrupted inheritance on %s (%s)", localPath, entry.getId());
            return folderInfoOut;
        }
        catch (Exception e) {
            stats.markFailed(INHERITANCE_KEY);
            stats.recordError(entry.getId(), INHERITANCE_KEY, e.getMessage());
            logWarning("Failed to interrupt inheritance on " + localPath + ": " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Applies the Alfresco ACL entries to the folders interrupted by migrate.
     */
    public void applyAcls(MigrationRecord record, MigrationContext2 context) {
        // Removed before the feature check, so the entry is consumed even if the feature has been
        // turned off since migrate ran.
        List<InterruptedFolder> affected = interruptedFolders.remove(record.getName());

        if (Feature.FOLDER_PERMISSION_INHERITANCE_INTERRUPTION.isDisabled()) {
            logFine("%s: inheritance interruption disabled - no subfolder ACL to apply", record.getName());
            return;
        }
        // Null means migrate did not record this record, or an earlier applyAcls already consumed
        // it.
        if (affected == null) {
            logWarning("%s: no interrupted folders recorded - the ACLs of the subfolders are NOT applied. The boundary step has to run before the permissions",
                record.getName());
            return;
        }
        if (affected.isEmpty()) {
            return;
        }
        if (FolderSupport.findFolder(getController(), record) == null) {
            logWarning("%s: top folder gone - the ACLs of %d interrupted folder(s) are not applied",
                record.getName(), affected.size());
            return;
        }

        Account migrationOwner = findMigrationOwner();
        int applied = 0;
        // Insertion-ordered set: each holder is reported once across all folders, in the order
        // first met.
        Set<String> idlessHolders = new LinkedHashSet<>();
        for (InterruptedFolder item : affected) {
            // On cancellation the summary below still logs how many of the total were applied.
            if (context.getContext().isCancelled()) {
                break;
            }

            try {
                applyAclGrants(item.entry, item.info, migrationOwner, record, idlessHolders);

                applied++;
            }
            catch (RuntimeException t) {
                stats.markFailed(INHERITANCE_KEY);
                logWarning("Failed to apply the ACL of " + item.info.getName() + ": " + t.getMessage(), t);
            }
        }

        logInfo("%s: ACL applied on %d of %d interrupted folder(s)", record.getName(), applied, affected.size());
        // A single dropped holder marks the phase FAILED even when all other grants succeeded.
        if (!idlessHolders.isEmpty()) {
            record.getDetails().put(INHERITANCE_KEY, MigrationStatus.FAILED);
            logWarning("%s: %d ACL grant(s) dropped - these holders have NO access to the folder they are permitted on in Alfresco: %s",
                record.getName(), idlessHolders.size(), String.join(", ", idlessHolders));
        }
    }

    /**
     * A blank configured OID skips the lookup; a missing or unknown owner logs a warning on every
     * call and returns null.
     */
    Account findMigrationOwner() {
        String ownerOid = ConfigurationServerEntry.CMIS_MIGRATION_OWNER_OID.getValue(getController());
        Account owner = StringUtils.isBlank(ownerOid) ? null
            : DAOProvider.getInstance(getController()).getAccountDAO().findByOID(ownerOid);
        if (owner == null) {
            logWarning("No migration owner (cmis.migration.owner.oid) - the interrupted subfolders stay without an owner");
        }
        return owner;
    }

    /**
     * Every exception is logged and swallowed, so a report folder that cannot be secured never
     * stops the caller.
     */
    public void secureReportFolder(Folder topFolder, Path filesDir, String folderName, String workspaceId) {
        if (Feature.FOLDER_PERMISSION_INHERITANCE_INTERRUPTION.isDisabled()) {
            logFine("Report folder: inheritance interruption disabled — keeping inherited permissions (" + workspaceId + ")");
            return;
        }
        try {
            Account migrationOwner = findMigrationOwner();
            AccountInfo migrationOwnerInfo = migrationOwner != null ? migrationOwner.createInfo() : null;

            // The report directory's own modification time is used for the folder info built for
            // it.
            Date modifiedDate = new Date(Files.getLastModifiedTime(filesDir).toMillis());
            FileInfo reportFolderInfo = FileInfoFactory.unmarshallExistingFile(topFolder.getInfo(), folderName,
                null, 0, getController().getMySelf().getInfo(), migrationOwnerInfo, modifiedDate, 0, null, true, null);
            // Scanning the directory into the top folder is what lets the getFileInfo lookup below
            // find it.
            topFolder.scanDirectory(reportFolderInfo, filesDir);

            FileInfo found = topFolder.getFileInfo(folderName);
            if (found == null || !found.isDiretory()) {
                logWarning("Report folder not found in target — cannot secure (" + workspaceId + ")");
                return;
            }

            Folder subFolder = topFolder.share((DirectoryInfo) found);
            if (subFolder == null) {
                logWarning("Could not share report folder for " + workspaceId);
                return;
            }

            FolderInfo folderInfo = detachInheritance(subFolder);

            // Does nothing if no owner OID is configured.
            grantOwnerAccess(Collections.singletonList(folderInfo));

            String managerOid = SiteRole.MANAGER.groupOidFor(workspaceId);
            GroupDAO groups = DAOProvider.getInstance(getController()).getGroupDAO();
            // Looked up first only to give a specific warning; grantGroupPermission looks the
            // group up again under its lock.
            Group managerGroup = groups.findByID(managerOid);
            if (managerGroup == null) {
                logWarning("Report folder: site manager group " + managerOid + " not found — inheritance broken but no manager access granted");
                return;
            }
            grantGroupPermission(groups, managerOid, folderInfo, SiteRole.MANAGER.getAccessMode());
            logInfo("Report folder secured for " + workspaceId + ": inheritance broken, " + managerOid + " granted " + SiteRole.MANAGER.getAccessMode());
        }
        catch (Exception t) {
            logWarning("Failed to secure report folder for " + workspaceId + ": " + t.getMessage(), t);
        }
    }

    private FolderInfo detachInheritance(Folder subFolder) {
        // The flag is only changed when inheritance is on, but the info is stored in both cases,
        // so a rerun stores it again.
        if (subFolder.getInfo().inheritsPermissions()) {
            subFolder.setInheritsPermissions(false);
        }
        FolderInfo folderInfo = subFolder.getInfo();
        DAOProvider.getInstance(getController()).getFolderInfoDAO().store(folderInfo);
        return folderInfo;
    }

    void applyAclGrants(AlfrescoNode folder, FolderInfo folderInfo, Account migrationOwner, MigrationRecord record,
                        Set<String> idlessHolders) {
        GroupDAO groups = DAOProvider.getInstance(getController()).getGroupDAO();
        // A node with no ACL entries gets its manager group granted ADMIN and is listed in the
        // record's conflicts.
        if (folder.getAcl() == null || folder.getAcl().getEntries() == null
                || folder.getAcl().getEntries().isEmpty()) {
            // Without any ACL entry the workspace managers get the folder
            grantManagerAccess(groups, folderInfo, record);
            return;
        }

        for (AclEntry grant : folder.getAcl().getEntries()) {
            if (!ALLOWED_MODE.equalsIgnoreCase(grant.getAccessStatus())) {
                continue;
            }
            // Unmapped permissions are counted as unresolved and skipped.
            AccessMode grantedMode = permissionMapper.toAccessMode(grant.getPermission());
            if (grantedMode == null) {
                stats.add(INHERITANCE_KEY, "unresolved", 1);
                logFine("Unmapped permission '%s' on %s", grant.getPermission(), folderInfo.getName());
                continue;
            }
            AccessRegistry.AccessSubject subject = permissionMapper.toSubject(grant.getAuthority());
            // Authorities the registry cannot map are skipped without being counted or reported.
            if (subject == null) {
                continue;
            }

            // The mapped mode may be adjusted for the subject and site before it is granted.
            AccessMode accessMode = SiteRole.effectiveMode(grantedMode, subject.getId(), record.getName());

            // Left-out persons are skipped deliberately and are not counted among the dropped
            // holders.
            if (accessChecker.isLeftOutPerson(record.getName(), grant.getAuthority())) {
                logFine("Phantom holder %s not granted on %s", grant.getAuthority(), folderInfo.getName());
                continue;
            }

            // A missing group always counts as dropped. A missing account counts only if the
            // record's excludes or skipped paths do not already list the holder, and the migration
            // owner always counts as granted.
            if (subject.getType() == AccessRegistry.AccessSubjectType.GROUP) {
                if (!grantGroupPermission(groups, subject.getId(), folderInfo, accessMode)) {
                    idlessHolders.add(grant.getAuthority());
                }
            }
            else if (!grantAccountAccess(subject.getId(), folderInfo, accessMode, migrationOwner)
                    && !hasReportEntry(record, grant.getAuthority())) {
                idlessHolders.add(grant.getAuthority());
            }
        }
    }

    private void grantManagerAccess(GroupDAO groups, FolderInfo folderInfo, MigrationRecord record) {
        String folderPath = folderInfo.locationPath();
        if (!grantGroupPermission(groups, SiteRole.MANAGER.groupOidFor(record.getName()),
                folderInfo, AccessMode.ADMIN)) {
            logWarning("%s: no manager group for %s - the folder is left with its owner alone",
                record.getName(), folderPath);
        }
        // The path is added to the conflicts even when no manager group was found.
        record.getConflicts().add(folderPath);
        logInfo("%s: %s carries no permission entry in Alfresco - granted to the workspace managers, listed in the report for review",
            record.getName(), folderPath);
    }

    /**
     * @return whether the excludes or skipped paths of the record already list the holder
     */
    private static boolean hasReportEntry(MigrationRecord record, String holder) {
        // A blank holder never matches. Otherwise an entry must start with the holder followed by
        // " (" or " —", so "user1 (disabled)" matches "user1" while "user10 (disabled)" does not.
        if (StringUtils.isBlank(holder)) {
            return false;
        }
        return listHasPrefix(record.getExcludes(), holder) || listHasPrefix(record.getSkippedPaths(), holder);
    }

    private static boolean listHasPrefix(List<String> list, String prefix) {
        if (list == null) {
            return false;
        }
        for (String entry : list) {
            if (entry != null && (entry.startsWith(prefix + " (") || entry.startsWith(prefix + " —"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the holder is the migration owner or its account was found and granted
     */
    boolean grantAccountAccess(String holderId, FolderInfo folderInfo, AccessMode mode,
                               Account migrationOwner) {
        // The owner short-circuits to true without any permission being stored for it.
        if (migrationOwner != null && holderId.equals(migrationOwner.getOID())) {
            return true;
        }
        return grantAccountPermission(holderId, folderInfo, mode);
    }

    private void grantOwnerAccess(List<FolderInfo> migrated) {
        String migrationOwnerOid = ConfigurationServerEntry.CMIS_MIGRATION_OWNER_OID.getValue(getController());
        // An empty list or a blank configured OID grants nothing; the result of grantOwnerships
        // only decides whether the fine log line is written.
        if (migrated.isEmpty() || StringUtils.isBlank(migrationOwnerOid)) {
            return;
        }
        if (MigrationOwnerGrants.grantOwnerships(getController(), migrated)) {
            logFine("Owner granted on %d interrupted folder(s) in one store", migrated.size());
        }
    }

    boolean grantAccountPermission(String holderId, FolderInfo folderInfo, AccessMode mode) {
        AccountStore accounts = DAOProvider.getInstance(getController()).getAccountDAO();
        // Synchronising on the per-holder lock keeps the find, grant and store steps from
        // interleaving with other callers using the same key.
        synchronized (KeyedLocks.lockFor(holderId)) {
            Account account = accounts.findByOID(holderId);
            if (account == null) {
                stats.add(INHERITANCE_KEY, "unresolved", 1);
                logFine("ACL account not migrated: %s on %s", holderId, folderInfo.getName());
                return false;
            }
            // A null permission grants nothing but still returns true; a permission the account
            // already holds is not stored again.
            FolderPermission permission = FolderPermission.get(folderInfo, mode);
            if (permission != null && !account.hasPermission(permission)) {
                account.grant(permission);
                accounts.store(account);
                logFine("Granted %s on %s to account %s", mode, folderInfo.getName(), account.getUsername());
            }
            return true;
        }
    }

    boolean grantGroupPermission(GroupDAO groups, String groupId, FolderInfo folderInfo, AccessMode mode) {
        synchronized (KeyedLocks.lockFor(groupId)) {
            Group group = groups.findByID(groupId);
            if (group == null) {
                stats.add(INHERITANCE_KEY, "unresolved", 1);
                logFine("ACL group not migrated: %s on %s", groupId, folderInfo.getName());
                return false;
            }
            FolderPermission permission = FolderPermission.get(folderInfo, mode);
            if (permission != null && !group.hasPermission(permission)) {
                group.grant(permission);
                groups.store(group);
                logFine("Granted %s on %s to group %s", mode, folderInfo.getName(), group.getName());
            }
            return true;
        }
    }

    /**
     * @return the folder's path relative to the local base, with '/' separators, or null
     *         if it cannot be resolved
     */
    String resolveLocalPath(AlfrescoNode folder, String topPath, Path localBase) {
        // Blank names and names the sanitiser rejects give null.
        String localName = resolveTargetPath(folder.getName());
        if (localName == null) {
            return null;
        }
        Path parent;
        try {
            // Any failure to resolve the parent is treated the same as an unresolvable path.
            parent = CmisFileMigrator.resolveDocumentPath(folder, topPath, localBase);
        }
        catch (RuntimeException e) {
            return null;
        }
        if (parent == null) {
            return null;
        }
        Path resolved = parent.resolve(localName);
        // Example: base /data/site and resolved /data/site/Docs/Plans give "Docs/Plans", with
        // platform separators replaced by '/'.
        return localBase.relativize(resolved).toString().replace(File.separatorChar, '/');
    }

    FileInfo findOrCreateFolderInfo(Folder topFolder, String localPath, Account migrationOwner)
            throws Exception {
        // Tries the top folder's own file info first, then an already shared subfolder with the
        // same relative name, and only then builds an info from disk; null only when the directory
        // does not exist on disk.
        FileInfo folderInfo = topFolder.getFileInfo(localPath);
        if (folderInfo != null && folderInfo.isDiretory()) {
            return folderInfo;
        }

        DirectoryInfo subFolder = findSubFolderInfo(topFolder, localPath);
        if (subFolder != null) {
            return subFolder;
        }

        Path localFolder = topFolder.getLocalBase().resolve(localPath);
        if (!Files.isDirectory(localFolder)) {
            return null;
        }
        AccountInfo migrationOwnerInfo = migrationOwner != null ? migrationOwner.createInfo() : null;
        Date modifiedDate = new Date(Files.getLastModifiedTime(localFolder).toMillis());
        return FileInfoFactory.unmarshallExistingFile(topFolder.getInfo(), localPath, null, 0,
            getController().getMySelf().getInfo(), migrationOwnerInfo, modifiedDate, 0, null, true, null);
    }

    private DirectoryInfo findSubFolderInfo(Folder topFolder, String localPath) {
        // Linear scan comparing each shared subfolder's relative name with the local path exactly.
        Map<DirectoryInfo, Folder> subFolders = getController().getFolderRepository().getSubFolders(topFolder);
        for (Map.Entry<DirectoryInfo, Folder> entry : subFolders.entrySet()) {
            if (localPath.equals(entry.getKey().getRelativeName())) {
                return entry.getKey();
            }
        }
        return null;
    }

    private String resolveTargetPath(String docName) {
        if (StringUtils.isBlank(docName)) {
            return null;
        }

        try {
            // Sanitising here matches how document names are turned into local names, so the
            // resolved path points at the same directory.
            return CmisFileMigrator.sanitizeFileName(docName);
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Pairs each Alfresco node with the folder info its subfolder got, so applyAcls can read the
     * node's ACL and grant on that info.
     */
    private static final class InterruptedFolder {

        private final AlfrescoNode entry;
        private final FolderInfo info;

        private InterruptedFolder(AlfrescoNode entry, FolderInfo info) {
            this.entry = entry;
            this.info  = info;
        }
    }

}
