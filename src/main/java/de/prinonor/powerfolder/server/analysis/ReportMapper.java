/*
 * Converts Alfresco and CMIS objects into the report entry types field by field, and condenses a
 * collected MigrationReport into one Counters object. All methods are static and keep no state, so
 * they can be called in any order. Each mapper returns null for a null input. Most of them replace
 * a null string with "", but toRepositoryInfoDto copies its values as they are. toStatistics
 * counts the report's lists, sums per-folder values, and passes the content sum to formatBytes for
 * a readable size label.
 */
package de.prinonor.powerfolder.server.analysis;

import de.prinonor.powerfolder.server.migration.report.Counters;
import de.prinonor.powerfolder.server.migration.report.Detail;
import de.prinonor.powerfolder.server.migration.report.FileEntry;
import de.prinonor.powerfolder.server.migration.report.FileRecord;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.migration.report.MigrationReport;
import de.prinonor.powerfolder.server.migration.report.ServerInfo2;
import de.prinonor.powerfolder.server.migration.report.TreeNode;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AlfrescoNode;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AlfrescoPerson;
import de.prinonor.powerfolder.server.analysis.report.alfresco.GroupData;
import de.prinonor.powerfolder.server.analysis.report.alfresco.MemberData;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeSource;
import de.prinonor.powerfolder.server.analysis.report.alfresco.RepositoryData;

import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;

/**
 * Maps Alfresco DTOs / runtime state to the report entries the UI expects.
 * Null inputs map to {@code null}; null string values become empty strings.
 */
public class ReportMapper {

    // ================================================================
    // Alfresco DTO to MigrationReport entry
    // ================================================================

    /** Person to {@link FileRecord}. */
    public static FileRecord toPersonDto(AlfrescoPerson person) {
        // Callers that collect mapped entries can receive null here and must handle it, because
        // nothing is substituted for a missing person.
        if (person == null) {
            return null;
        }
        FileRecord dto = new FileRecord();
        // Each nullable getter is read twice and replaced by "" when null, so the entry never
        // holds a null string. The enabled flag is copied directly.
        dto.setUsername(person.getId() != null ? person.getId() : "");
        dto.setFirstName(person.getFirstName() != null ? person.getFirstName() : "");
        dto.setLastName(person.getLastName() != null ? person.getLastName() : "");
        dto.setEmail(person.getEmail() != null ? person.getEmail() : "");
        dto.setEnabled(person.isEnabled());
        return dto;
    }

    /** NodeSource to {@link MigrationRecord}. */
    public static MigrationRecord toNodeSourceDto(NodeSource site) {
        if (site == null) {
            return null;
        }
        MigrationRecord dto = new MigrationRecord();
        // The site id becomes the entry name. All five strings fall back to "" on their own, so
        // one missing field does not blank the others.
        dto.setName(site.getId() != null ? site.getId() : "");
        dto.setDisplayName(site.getDisplayName() != null ? site.getDisplayName() : "");
        dto.setPath(site.getPath() != null ? site.getPath() : "");
        dto.setFolderId(site.getFolderId() != null ? site.getFolderId() : "");
        dto.setTargetPath(site.getTargetPath() != null ? site.getTargetPath() : "");
        return dto;
    }

    /** Group to {@link TreeNode}. */
    public static TreeNode toGroupDto(MemberData group) {
        if (group == null) {
            return null;
        }
        TreeNode dto = new TreeNode();
        dto.setName(group.getName() != null ? group.getName() : "");
        dto.setType(group.getType() != null ? group.getType() : "");
        return dto;
    }

    /** Site member to {@link TreeNode}: user id as name, site role as type, display name as path. */
    public static TreeNode toMemberDto(GroupData member) {
        if (member == null) {
            return null;
        }
        TreeNode dto = new TreeNode();
        // The nested person may be absent. Its display name is stored in the path slot and becomes
        // "" when either the person or its name is missing.
        String displayName = member.getPerson() != null ? member.getPerson().getDisplayName() : null;
        dto.setName(member.getId() != null ? member.getId() : "");
        dto.setType(member.getRole() != null ? member.getRole() : "");
        dto.setPath(displayName != null ? displayName : "");
        return dto;
    }

    /** RepositoryData to {@link Detail}. */
    public static Detail toRepositoryDto(RepositoryData data) {
        if (data == null) {
            return null;
        }
        Detail dto = new Detail();
        dto.setLabel(data.getId() != null ? data.getId() : "");
        dto.setDetail(data.getTag() != null ? data.getTag() : "");
        return dto;
    }

    /** AlfrescoNode (folder) to {@link FileEntry}. */
    public static FileEntry toFolderDto(AlfrescoNode folder) {
        if (folder == null) {
            return null;
        }
        FileEntry dto = new FileEntry();
        dto.setName("folder");
        dto.setPath(folder.getPath() != null ? folder.getPath() : "");
        dto.setHash(folder.getName() != null ? folder.getName() : "");
        return dto;
    }

    /** AlfrescoNode (document) to {@link FileEntry}. */
    public static FileEntry toDocumentDto(AlfrescoNode doc) {
        if (doc == null) {
            return null;
        }
        FileEntry dto = new FileEntry();
        dto.setName("document");
        dto.setPath(doc.getPath() != null ? doc.getPath() : "");
        dto.setHash(doc.getName() != null ? doc.getName() : "");

        // Size and MIME type both come from the content data. The size is stored in startedAt and
        // the MIME type in status. Without content data they become 0 and "".
        if (doc.getContentData() != null) {
            dto.setStartedAt(doc.getContentData().getSize());
            dto.setStatus(doc.getContentData().getMimeType() != null ? doc.getContentData().getMimeType() : "");
        } else {
            dto.setStartedAt(0L);
            dto.setStatus("");
        }

        // The owner's user name goes to owner. It becomes "" when the owner object or its user
        // name is null.
        if (doc.getOwner() != null) {
            dto.setOwner(doc.getOwner().getUserName() != null ? doc.getOwner().getUserName() : "");
        } else {
            dto.setOwner("");
        }

        dto.setRemark(doc.getDescription() != null ? doc.getDescription() : "");
        return dto;
    }

    /** CMIS RepositoryInfo to {@link ServerInfo2}. */
    public static ServerInfo2 toRepositoryInfoDto(RepositoryInfo repoInfo) {
        if (repoInfo == null) {
            return null;
        }
        ServerInfo2 dto = new ServerInfo2();
        // Values are copied with no "" substitution, so nulls from the repository info reach the
        // entry unchanged.
        dto.setHostName(repoInfo.getName());
        dto.setAddress(repoInfo.getId());
        dto.setVersion(repoInfo.getProductName());
        dto.setPlatform(repoInfo.getProductVersion());
        dto.setUser(repoInfo.getVendorName());
        dto.setBuildNumber(repoInfo.getCmisVersionSupported());
        return dto;
    }

    // ================================================================
    // Migration report statistics from collected state
    // ================================================================

    /**
     * Builds aggregate statistics from the collected report: entry counts,
     * summed per-folder values and a human-readable size label.
     */
    public static Counters toStatistics(MigrationReport report) {
        if (report == null) {
            return null;
        }
        Counters dto = new Counters();

        // The four counts are list sizes. The exception is failedCount: it takes the
        // persisted-group count computed from the report's jobs, narrowed to int by the cast.
        dto.setTotalCount(report.getFolders().size());
        dto.setMigratedCount(report.getFiles().size());
        dto.setFailedCount((int) AlfrescoSiteMigrator.countPersistedGroups(report.getJobs()));
        dto.setSkippedCount(report.getDetails().size());

        // The three per-folder values are summed in long accumulators. For example, two sites with
        // skipped bytes 1000 and 2000 give contentBytes 3000, which formatBytes renders as "2.9
        // KB".
        long totalBytes = 0;
        long transferredBytes = 0;
        long contentBytes = 0;
        for (MigrationRecord site : report.getFolders()) {
            transferredBytes += site.getTotalFiles();
            totalBytes += site.getMigratedFiles();
            contentBytes += site.getSkippedBytes();
        }

        // Pending is fixed at 0 here, and the summed content bytes are stored in lastUpdated.
        dto.setPendingCount(0);
        dto.setTotalBytes(totalBytes);
        dto.setTransferredBytes(transferredBytes);
        dto.setLastUpdated(contentBytes);

        dto.setLabel(formatBytes(contentBytes));

        return dto;
    }

    /**
     * Thresholds are powers of 1024 (1024, 1024², 1024³). Values below 1024, including negative
     * ones, print as plain integers, such as "512 B". 1536 gives "1.5 KB", and 3221225472 gives
     * "3.00 GB" with two decimals. String.format uses the default locale, so the decimal separator
     * can be a comma.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1048576) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1073741824) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }
}
