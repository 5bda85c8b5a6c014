/*
 * Verifies a migrated site by walking its target folder on disk and comparing documents, folders,
 * accounts, groups and tagged objects with the expected figures held on the record. verifyNode
 * first resolves the folder, and verifyMigration then counts, writes the target figures back onto
 * the record, adds a note for each mismatch, logs one arithmetic line and sets VERIFIED only when
 * no note was added. A scan error leaves the record MIGRATED. Group OIDs come from
 * GroupMigrator.toMigrationId plus one OID per SiteRole, and both the account and the group checks
 * use them.
 */
package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.DirectoryInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.migration.report.TreeNode;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks a finished migration of a site. Walks the target folder, compares it
 * with the source numbers and sets the record to VERIFIED or
 * VERIFICATION_FAILED.
 */
public class MigrationVerifier extends Loggable {

    private final Controller controller;

    public MigrationVerifier(Controller controller) {
        this.controller = controller;
    }

    /**
     * Verifies the migration of a record, looking up its target folder.
     *
     * @return true when the target matches the source numbers.
     */
    public boolean verifyNode(MigrationRecord record) {
        // null means there is no target folder to verify.
        Folder folder = FolderSupport.findFolder(controller, record);
        if (folder == null) {
            // Only a record already flagged as migrated is reset. A record never migrated just
            // yields false.
            if (record.isMigrated()) {
                logWarning(record.getLabel() + ": Marked migrated but target folder not found — resetting status");
                record.reset();
            }
            return false;
        }
        return verifyMigration(record, folder);
    }

    /**
     * Verifies the migrated target folder and keeps the result and the target
     * statistics on the record: VERIFIED or VERIFICATION_FAILED.
     *
     * @return true when the target matches the source numbers.
     */
    public boolean verifyMigration(MigrationRecord record, Folder folder) {
        TargetCounts target;
        try {
            // Any IOException from the walk ends verification before any figure is stored on the
            // record.
            target = scanTarget(folder.getLocalBase());
        } catch (IOException e) {
            logWarning(record.getLabel() + ": Verification failed to scan target "
                + folder.getLocalBase() + ": " + e);
            // The result cannot be proven, the record stays MIGRATED.
            record.setState(SiteState.MIGRATED);
            return false;
        }
        // The target document and folder counts are kept on the record through these two setters.
        record.setStartMillis(target.documents);
        record.setQueuedAt(target.folders);

        // A negative getVerifyStart counts as unset and falls back to the size of the source tree,
        // or 0 without one.
        long memberCount = record.getVerifyStart() >= 0
            ? record.getVerifyStart()
            : record.getSourceTree() != null ? record.getSourceTree().size() : 0;
        long expectedAccounts;
        // Example: getLastUpdated()=10 with 2 skipped paths expects 12. Otherwise memberCount 15
        // minus 3 shared identities also expects 12, clamped at 0 if the identities outnumber the
        // members.
        if (record.getLastUpdated() >= 0) {
            expectedAccounts = record.getLastUpdated() + countExtraAccounts(record);
        } else {
            // Shared identities do not get an account of their own.
            expectedAccounts = Math.max(0, memberCount - record.getEstimatedTotal());
        }
        // Accounts are counted by membership in the site's group OIDs, so an account outside those
        // groups does not count.
        long actualAccounts = countAccounts(record);
        record.setScanStart(actualAccounts);

        // The groups of the target tree and the site role groups.
        List<String> groupNames = collectGroupNames(record);
        // A name listed twice in the tree is listed and counted twice, so it adds to both sides
        // equally.
        long actualGroups = countExistingGroups(groupNames);
        record.setCopyEnd(groupNames.size());
        record.setScanEnd(actualGroups);

        long actualTagged = countTaggedObjects(folder);
        record.setCopyStart(actualTagged);

        // Example: processed 100 with 5 attachments expects 95. A negative getPercent falls back
        // to getMigratedFiles().
        long processed = record.getPercent() >= 0 ? record.getPercent() : record.getMigratedFiles();
        long expectedDocuments = Math.max(0, processed - record.getCopiedFiles());
        List<String> notes = new ArrayList<>();
        // The document count must match exactly, and a surplus fails like a shortfall. The note
        // reads "documents 95 -> 93".
        if (target.documents != expectedDocuments) {
            notes.add("documents " + expectedDocuments + " -> " + target.documents);
        }

        // Source folders minus the attachment folders, unless a verified total is known.
        long expectedTotalFolders = Math.max(0, record.getVerifiedTotal() >= 0
            ? record.getVerifiedTotal()
            : record.getTotalFiles() - record.getAttachmentFolders());
        if (target.folders != expectedTotalFolders) {
            notes.add("folders " + expectedTotalFolders + " -> " + target.folders);
        }

        // Account counts must also match exactly.
        if (actualAccounts != expectedAccounts) {
            notes.add("accounts " + expectedAccounts + " -> " + actualAccounts);
        }
        // The note appears when any listed group OID is missing from the group DAO.
        if (actualGroups != groupNames.size()) {
            notes.add("groups " + groupNames.size() + " -> " + actualGroups);
        }
        boolean sourceGroupsUnknown = record.getWarnings() != null
            && record.getWarnings().contains("groups_fetch_failed");
        // This note alone makes the record VERIFICATION_FAILED, even when every count matches.
        if (sourceGroupsUnknown) {
            notes.add("group analysis incomplete — source groups could not be fully read,"
                + " re-run the analysis for this site");
        }
        // Nodes the tag pre-scan missed are only tagged when a complete walk covered them.
        if (record.getProgressBytes() > record.getRetries() && !record.isDryRun()) {
            notes.add("tag pre-scan incomplete — the source reported "
                + record.getProgressBytes() + " node(s), the pre-scan enumerated "
                + record.getRetries() + " and no complete walk made up for it:"
                + " the keywords of the difference never reached the target");
        }
        // More tagged objects on the target than expected is no loss.
        long expectedTagged = record.getVerifyEnd() >= 0 ? record.getVerifyEnd() : record.getFailedFiles();
        if (actualTagged < expectedTagged) {
            notes.add("tags " + expectedTagged + " -> " + actualTagged);
        } else if (actualTagged > expectedTagged) {
            logInfo(record.getLabel() + ": " + (actualTagged - expectedTagged)
                + " more tagged object(s) on the target than this run wrote"
                + " (" + expectedTagged + " -> " + actualTagged + ")"
                + " — tags of an earlier run and/or an incomplete tag pre-scan;"
                + " not a loss");
        }

        // Logged on every run, pass or fail. It includes figures used by no check, such as
        // getProcessedBytes and the tag-source breakdown, so the log shows how each expected value
        // was derived.
        logInfo(record.getLabel() + ": Verification arithmetic —" +
            " documents: source=" + record.getMigratedFiles()
            + ", enumerated=" + processed
            + " (unreachable=" + (record.getMigratedFiles() - processed) + ")"
            + " - attachments=" + record.getCopiedFiles()
            + " (content unavailable in source=" + record.getProcessedBytes()
            + ", counted as missing, not deducted)"
            + " => expected=" + expectedDocuments + ", target=" + target.documents
            + " (" + describeDelta(expectedDocuments, target.documents) + ")" +
            " | folders: source=" + record.getTotalFiles()
            + " - attachment folders=" + record.getAttachmentFolders()
            + " => expected=" + expectedTotalFolders + ", target=" + target.folders
            + " (" + describeDelta(expectedTotalFolders, target.folders) + ")" +
            " | accounts: expected=" + expectedAccounts
            + " (members per analysis=" + memberCount
            + ", shared identities=" + record.getEstimatedTotal() + "), target=" + actualAccounts
            + " (" + describeDelta(expectedAccounts, actualAccounts) + ")" +
            " | groups: expected=" + groupNames.size()
            + ", target=" + actualGroups + " (" + describeDelta(groupNames.size(), actualGroups) + ")" +
            " | tagged: source=" + record.getFailedFiles()
            + ", pre-scan reported=" + record.getProgressBytes()
            + ", enumerated=" + record.getRetries()
            + " (from the walk=" + record.getPendingFiles()
            + ", walk covered=" + record.isDryRun() + ")"
            + ", tagged in run=" + record.getVerifyEnd()
            + " => expected=" + expectedTagged + ", target=" + actualTagged
            + " (" + describeDelta(expectedTagged, actualTagged) + ")"
            + " [tags from tags=" + record.getVerifiedFiles()
            + ", title=" + record.getFailedBytes()
            + ", description=" + record.getSkippedFiles()
            + ", dropped=" + record.getPendingBytes() + "]" +
            " | files not migrated and logged=" + record.getFailedPaths().size());

        // Success requires an empty notes list. No check is weighted above another.
        if (notes.isEmpty()) {
            record.setState(SiteState.VERIFIED);
            logInfo(record.getLabel() + ": Verified — " + target.documents
                + " documents, " + target.folders + " folders, "
                + actualAccounts + " accounts, " + actualGroups
                + " groups, " + actualTagged + " tagged items match the source");
            return true;
        }
        record.setState(SiteState.VERIFICATION_FAILED);
        logWarning(record.getLabel() + ": Verification FAILED (source -> target): "
            + String.join(", ", notes));
        // Name the first files recorded as not migrated.
        List<String> notMigrated = record.getFailedPaths();
        if (!notMigrated.isEmpty()) {
            // At most 25 paths are named, with " | ..." appended when the list is longer.
            List<String> shown = notMigrated.subList(0, Math.min(notMigrated.size(), 25));
            logWarning(record.getLabel() + ": Files recorded as not migrated ("
                + notMigrated.size() + "): " + String.join(" | ", shown)
                + (notMigrated.size() > 25 ? " | ..." : ""));
        }
        return false;
    }

    /** Number of additional accounts recorded on the record. */
    private static long countExtraAccounts(MigrationRecord record) {
        // Each skipped path counts as one extra expected account, and null counts as none.
        return record.getSkippedPaths() != null ? record.getSkippedPaths().size() : 0;
    }

    /** Difference of target minus expected — for the log line. */
    private static String describeDelta(long expected, long actual) {
        // Example: expected 10, actual 12 gives "+2"; actual 8 gives "-2"; equal gives "ok".
        long delta = actual - expected;
        return delta == 0 ? "ok" : (delta > 0 ? "+" + delta : String.valueOf(delta));
    }

    /** Counts the accounts belonging to the groups of the site. */
    private long countAccounts(MigrationRecord record) {
        // The group OID list is built again here instead of being passed in from verifyMigration.
        return DAOProvider.getInstance(controller).getAccountDAO()
            .countByGroupOIDs(collectGroupNames(record));
    }

    /** How many files and directories of the target and its folders carry tags. */
    private long countTaggedObjects(Folder site) {
        long count = 0;
        // Counts over each folder returned for the site by FolderSupport.foldersWithPermissions.
        // Each known file and each known directory with a non-empty tag list adds one.
        for (Folder folder : FolderSupport.foldersWithPermissions(controller, site)) {
            for (FileInfo file : folder.getKnownFiles()) {
                if (hasTags(file)) {
                    count++;
                }
            }
            // DirectoryInfo can go to hasTags(FileInfo) because it is a FileInfo type.
            for (DirectoryInfo dir : folder.getKnownDirectories()) {
                if (hasTags(dir)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static boolean hasTags(FileInfo fileInfo) {
        // A null entry, a null tag list and an empty tag list all count as untagged.
        return fileInfo != null && fileInfo.getTagsList() != null && !fileInfo.getTagsList().isEmpty();
    }

    /** All group OIDs of this site: the target tree and the site role groups. */
    private List<String> collectGroupNames(MigrationRecord record) {
        // Tree OIDs come first, then one OID per SiteRole, so the list is never shorter than the
        // number of roles, even without a target tree.
        List<String> groupNames = new ArrayList<>();
        collectGroupTree(record.getTargetTree(), groupNames);
        for (SiteRole role : SiteRole.values()) {
            groupNames.add(role.groupOidFor(record.getName()));
        }
        return groupNames;
    }

    private void collectGroupTree(List<TreeNode> nodes, List<String> groupNames) {
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            // A node with a blank name is skipped along with its whole subtree, just as
            // GroupMigrator.migrateGroupTree creates no group for it or its children.
            if (node != null && !StringUtils.isBlank(node.getName())) {
                // Same prefix rule as GroupMigrator, so the OIDs match the groups it stores.
                groupNames.add(GroupMigrator.toMigrationId(node.getName()));
                collectGroupTree(node.getChildren(), groupNames);
            }
        }
    }

    /** Counts the groups from the list that exist on the target. */
    private long countExistingGroups(List<String> groupNames) {
        long count = 0;
        for (String oid : groupNames) {
            // One DAO lookup per listed OID.
            if (DAOProvider.getInstance(controller).getGroupDAO().findByID(oid) != null) {
                count++;
            }
        }
        return count;
    }

    private TargetCounts scanTarget(Path local) throws IOException {
        TargetCounts counts = new TargetCounts();
        Files.walkFileTree(local, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // The system subdirectory is skipped at any depth, with everything below it.
                if (Constants.POWERFOLDER_SYSTEM_SUBDIR.equals(dir.getFileName().toString())) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // The migration report folder directly below the root is not migrated content.
                if (dir.getParent() != null && dir.getParent().equals(local)
                    && "!Migrationsreport 2026!".equals(dir.getFileName().toString())) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // The root itself is not counted.
                if (!dir.equals(local)) {
                    counts.folders++;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                // The report file in the root is not a migrated document.
                if (file.getParent().equals(local)
                    && "Migration-Report.html".equals(file.getFileName().toString())) {
                    return FileVisitResult.CONTINUE;
                }
                // Files accepted by PathUtils.isDesktopIni are not counted anywhere in the tree.
                if (PathUtils.isDesktopIni(file)) {
                    return FileVisitResult.CONTINUE;
                }
                counts.documents++;
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // Unreadable entries are skipped.
                return FileVisitResult.CONTINUE;
            }
        });
        return counts;
    }

    /**
     * A mutable holder is needed because the anonymous visitor cannot assign local variables of
     * the enclosing method.
     */
    private static final class TargetCounts {

        private long documents;
        private long folders;
    }
}
