/*
 * Holds one site's report entry: analysis results, migration state, per-phase statuses,
 * twenty-nine long counters, four flags, nine string lists, four tree lists and two maps. Phases
 * write into a shared instance while they run, so the default collections are synchronized
 * wrappers. MigrationSummary reads only its state. reset rolls back the run state alone, and
 * collection setters swap null for a new synchronized wrapper. The class has no custom readObject,
 * so when Java serialization restores it, the field initializers do not run.
 */
package de.prinonor.powerfolder.server.migration.report;

import de.prinonor.powerfolder.server.migration.MigrationStatus;
import de.prinonor.powerfolder.server.migration.SiteState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One Alfresco site in the analysis report: what the analysis found, and the state, counters
 * and notes of its migration. Persisted with the report; its lists and maps are mutable (the
 * default ones synchronized; a setter keeps the list or map it is given).
 */
public class MigrationRecord implements Serializable {
    /**
     * Changing this id makes every report serialized before fail to deserialize. Fields added
     * later get Java defaults, not their initializers, when read from older data: a new -1 counter
     * reads 0 and a new list reads null.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The same value reset restores; MigrationSummary also counts a null state as NOT_MIGRATED.
     */
    private SiteState state = SiteState.NOT_MIGRATED;
    /**
     * Insertion order keeps phases in the order their first status was put. The wrapper makes each
     * put or get atomic, but iterating the map to display or copy it needs synchronized on the
     * map, or a phase writing meanwhile can throw ConcurrentModificationException.
     */
    private Map<String, MigrationStatus> details = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Both dates stay null until set and return to null on reset, so a record never run, or just
     * reset, reports no times.
     */
    private Date startedAt;
    private Date finishedAt;
    /** short name of the site */
    private String name;
    /** title of the site */
    private String displayName;
    /** description of the site */
    private String path;
    /** visibility: PUBLIC, MODERATED or PRIVATE */
    private String folderId;
    /** node id of the site */
    private String targetPath;
    /** last message of a migration */
    private String lastMessage;
    /** cluster node that migrated the site last */
    private String errorDetail;
    /** groups of the site's role-group tree, nested ones included */
    private long totalBytes = 0;
    /** folders of the document library */
    private long totalFiles = 0;
    /** documents of the document library */
    private long migratedFiles = 0;
    /** bytes of the document library */
    private long skippedBytes = 0;
    /** site members: user id, site role, display name */
    private long migratedBytes = 0;
    /** "-attachments" folders the sites phase left out */
    private long attachmentFolders = 0;
    /** attachments (documents in attachment folders) */
    private long copiedFiles = 0;
    /** documents whose content the source could not deliver */
    private long processedBytes = 0;
    /** documents the file phase enumerated, -1 unknown */
    private long percent = -1;
    /** folders the file phase expects, -1 unknown */
    private long verifiedTotal = -1;
    /** members a migration does not skip, -1 unknown */
    private long verifyStart = -1;
    /** documents tagged in the run, -1 unknown */
    private long verifyEnd = -1;
    /** tagged items of the source */
    private long failedFiles = 0;
    /** documents tagged from tags */
    private long verifiedFiles = 0;
    /** documents tagged from titles */
    private long failedBytes = 0;
    /** documents tagged from descriptions */
    private long skippedFiles = 0;
    /** tags dropped */
    private long pendingBytes = 0;
    /** tagged documents found by the walk */
    private long pendingFiles = 0;
    /** tagged nodes the tag pre-scan reported */
    private long progressBytes = 0;
    /** tagged nodes the tag pre-scan enumerated */
    private long retries = 0;
    /** folders whose inheritance the inheritance phase interrupted */
    private long processedFiles = 0;
    /** documents in the target folder (verifier) */
    private long startMillis = 0;
    /** folders in the target folder (verifier) */
    private long queuedAt = 0;
    /** accounts holding the site (verifier) */
    private long scanStart = 0;
    /** groups found in the target (verifier) */
    private long scanEnd = 0;
    /** tagged files in the target (verifier) */
    private long copyStart = 0;
    /** groups expected (verifier) */
    private long copyEnd = 0;
    /** members sharing an e-mail address with another member */
    private long estimatedTotal = 0;
    /** accounts the accounts phase assigned, -1 unknown */
    private long lastUpdated = -1;
    /** migrated into a local folder */
    private boolean migrated;
    /** the site is migrated read-only */
    private boolean paused;
    /** the file walk covered the whole library */
    private boolean dryRun;
    /** left out of migrations */
    private boolean ignored;
    /** analysis warnings, e.g. "groups_fetch_failed" */
    private List<String> warnings = Collections.synchronizedList(new ArrayList<>());
    /** members that failed to migrate */
    private List<String> skippedPaths = Collections.synchronizedList(new ArrayList<>());
    /** members left out, with their reason */
    private List<String> excludes = Collections.synchronizedList(new ArrayList<>());
    /** accounts left out */
    private List<String> ignoredFiles = Collections.synchronizedList(new ArrayList<>());
    /** notes on ACL holders that are no member */
    private List<String> aclNotes = Collections.synchronizedList(new ArrayList<>());
    /** folders whose grants conflict */
    private List<String> conflicts = Collections.synchronizedList(new ArrayList<>());
    /** documents not migrated */
    private List<String> failedPaths = Collections.synchronizedList(new ArrayList<>());
    /** issues of the last run */
    private List<String> issues = Collections.synchronizedList(new ArrayList<>());
    /** errors of the last run */
    private List<String> errors = Collections.synchronizedList(new ArrayList<>());
    /** site members: user id, site role, display name */
    private List<TreeNode> sourceTree = Collections.synchronizedList(new ArrayList<>());
    /** groups of the site roles, with their subgroups and members */
    private List<TreeNode> targetTree = Collections.synchronizedList(new ArrayList<>());
    /** nodes of the document library (detailed analysis) */
    private List<FileEntry> fileTree = Collections.synchronizedList(new ArrayList<>());
    /** tagged items of the document library */
    private List<FolderInfo2> folders = Collections.synchronizedList(new ArrayList<>());
    /** reasons members were skipped, with their count */
    private Map<String, Long> fileSizes = Collections.synchronizedMap(new HashMap<>());
    /** memberships per role group */
    private Map<String, Long> fileTimes = Collections.synchronizedMap(new HashMap<>());

    /** @return "title (name)" for log lines */
    public String getLabel() {
        // Examples: displayName Marketing and name mkt give "Marketing (mkt)"; a null, empty or
        // equal displayName gives just mkt. displayName X with a null name gives "X (null)", and
        // both null give "null" through String.valueOf.
        return displayName != null && !displayName.isEmpty() && !displayName.equals(name)
            ? displayName + " (" + name + ")" : String.valueOf(name);
    }

    /** Puts the site back to not migrated: state, phase details, times and message. */
    public void reset() {
        // Only the run state is rolled back. Counters, lists, trees, maps, errorDetail and the
        // paused, dryRun and ignored flags keep their values, so they still show the previous
        // run's data until overwritten.
        state = SiteState.NOT_MIGRATED;
        migrated = false;
        // Clears the existing map in place rather than replacing it, so anyone holding the map
        // from getDetails sees it emptied too.
        details.clear();
        startedAt = null;
        finishedAt = null;
        lastMessage = null;
    }

    /**
     * No check on the value: setState(null) is stored, and MigrationSummary then counts the site
     * as NOT_MIGRATED.
     */
    public SiteState getState() { return state; }
    public void setState(SiteState state) { this.state = state; }
    /** @return the status of each migration phase, by phase name */
    public Map<String, MigrationStatus> getDetails() { return details; }
    public Date getStartedAt() { return startedAt; }
    public void setStartedAt(Date startedAt) { this.startedAt = startedAt; }
    public Date getFinishedAt() { return finishedAt; }
    public void setFinishedAt(Date finishedAt) { this.finishedAt = finishedAt; }
    /**
     * name is the fallback label in getLabel, and it appears in parentheses when a distinct
     * displayName exists.
     */
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getFolderId() { return folderId; }
    public void setFolderId(String folderId) { this.folderId = folderId; }
    public String getTargetPath() { return targetPath; }
    public void setTargetPath(String targetPath) { this.targetPath = targetPath; }
    public String getLastMessage() { return lastMessage; }
    public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }
    public String getErrorDetail() { return errorDetail; }
    public void setErrorDetail(String errorDetail) { this.errorDetail = errorDetail; }
    /**
     * The long counter setters store any value as given, negatives included. Counters start at 0
     * except the five noted at getPercent, and reset leaves them all as they are.
     */
    public long getTotalBytes() { return totalBytes; }
    public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }
    public long getTotalFiles() { return totalFiles; }
    public void setTotalFiles(long totalFiles) { this.totalFiles = totalFiles; }
    public long getMigratedFiles() { return migratedFiles; }
    public void setMigratedFiles(long migratedFiles) { this.migratedFiles = migratedFiles; }
    public long getSkippedBytes() { return skippedBytes; }
    public void setSkippedBytes(long skippedBytes) { this.skippedBytes = skippedBytes; }
    public long getMigratedBytes() { return migratedBytes; }
    public void setMigratedBytes(long migratedBytes) { this.migratedBytes = migratedBytes; }
    public long getAttachmentFolders() { return attachmentFolders; }
    public void setAttachmentFolders(long attachmentFolders) { this.attachmentFolders = attachmentFolders; }
    public long getCopiedFiles() { return copiedFiles; }
    public void setCopiedFiles(long copiedFiles) { this.copiedFiles = copiedFiles; }
    public long getProcessedBytes() { return processedBytes; }
    public void setProcessedBytes(long processedBytes) { this.processedBytes = processedBytes; }
    /**
     * getPercent, getVerifiedTotal, getVerifyStart, getVerifyEnd and getLastUpdated return -1
     * until set, which keeps an unset value apart from a real 0. Adding them up without a check
     * lowers a total by 1 for each unset one.
     */
    public long getPercent() { return percent; }
    public void setPercent(long percent) { this.percent = percent; }
    public long getVerifiedTotal() { return verifiedTotal; }
    public void setVerifiedTotal(long verifiedTotal) { this.verifiedTotal = verifiedTotal; }
    public long getVerifyStart() { return verifyStart; }
    public void setVerifyStart(long verifyStart) { this.verifyStart = verifyStart; }
    public long getVerifyEnd() { return verifyEnd; }
    public void setVerifyEnd(long verifyEnd) { this.verifyEnd = verifyEnd; }
    public long getFailedFiles() { return failedFiles; }
    public void setFailedFiles(long failedFiles) { this.failedFiles = failedFiles; }
    public long getVerifiedFiles() { return verifiedFiles; }
    public void setVerifiedFiles(long verifiedFiles) { this.verifiedFiles = verifiedFiles; }
    public long getFailedBytes() { return failedBytes; }
    public void setFailedBytes(long failedBytes) { this.failedBytes = failedBytes; }
    public long getSkippedFiles() { return skippedFiles; }
    public void setSkippedFiles(long skippedFiles) { this.skippedFiles = skippedFiles; }
    public long getPendingBytes() { return pendingBytes; }
    public void setPendingBytes(long pendingBytes) { this.pendingBytes = pendingBytes; }
    public long getPendingFiles() { return pendingFiles; }
    public void setPendingFiles(long pendingFiles) { this.pendingFiles = pendingFiles; }
    public long getProgressBytes() { return progressBytes; }
    public void setProgressBytes(long progressBytes) { this.progressBytes = progressBytes; }
    public long getRetries() { return retries; }
    public void setRetries(long retries) { this.retries = retries; }
    public long getProcessedFiles() { return processedFiles; }
    public void setProcessedFiles(long processedFiles) { this.processedFiles = processedFiles; }
    /**
     * Like the counters, startMillis through copyEnd are raw longs with no unit or conversion in
     * this class; they default to 0, and reset keeps them.
     */
    public long getStartMillis() { return startMillis; }
    public void setStartMillis(long startMillis) { this.startMillis = startMillis; }
    public long getQueuedAt() { return queuedAt; }
    public void setQueuedAt(long queuedAt) { this.queuedAt = queuedAt; }
    public long getScanStart() { return scanStart; }
    public void setScanStart(long scanStart) { this.scanStart = scanStart; }
    public long getScanEnd() { return scanEnd; }
    public void setScanEnd(long scanEnd) { this.scanEnd = scanEnd; }
    public long getCopyStart() { return copyStart; }
    public void setCopyStart(long copyStart) { this.copyStart = copyStart; }
    public long getCopyEnd() { return copyEnd; }
    public void setCopyEnd(long copyEnd) { this.copyEnd = copyEnd; }
    public long getEstimatedTotal() { return estimatedTotal; }
    public void setEstimatedTotal(long estimatedTotal) { this.estimatedTotal = estimatedTotal; }
    public long getLastUpdated() { return lastUpdated; }
    public void setLastUpdated(long lastUpdated) { this.lastUpdated = lastUpdated; }
    /**
     * The four flags default to false; reset clears migrated only, so a paused, dryRun or ignored
     * site keeps that flag through a reset.
     */
    public boolean isMigrated() { return migrated; }
    public void setMigrated(boolean migrated) { this.migrated = migrated; }
    public boolean isPaused() { return paused; }
    public void setPaused(boolean paused) { this.paused = paused; }
    public boolean isDryRun() { return dryRun; }
    public void setDryRun(boolean dryRun) { this.dryRun = dryRun; }
    public boolean isIgnored() { return ignored; }
    public void setIgnored(boolean ignored) { this.ignored = ignored; }
    /**
     * Every collection getter returns the stored object itself, so callers add to it in place.
     * With the default synchronized wrapper, single adds are atomic. Iterating, streaming or
     * copying the list needs synchronized on the list while workers may still add.
     */
    public List<String> getWarnings() { return warnings; }
    /**
     * A null argument installs a fresh synchronized list. Any other list is stored as is, neither
     * copied nor wrapped, so a plain ArrayList set here has no locking and the caller's later
     * changes show in the record. The same holds for every list and map setter below.
     */
    public void setWarnings(List<String> warnings) { this.warnings = warnings != null ? warnings : Collections.synchronizedList(new ArrayList<>()); }
    public List<String> getSkippedPaths() { return skippedPaths; }
    public void setSkippedPaths(List<String> skippedPaths) { this.skippedPaths = skippedPaths != null ? skippedPaths : Collections.synchronizedList(new ArrayList<>()); }
    public List<String> getExcludes() { return excludes; }
    public void setExcludes(List<String> excludes) { this.excludes = excludes != null ? excludes : Collections.synchronizedList(new ArrayList<>()); }
    public List<String> getIgnoredFiles() { return ignoredFiles; }
    public void setIgnoredFiles(List<String> ignoredFiles) { this.ignoredFiles = ignoredFiles != null ? ignoredFiles : Collections.synchronizedList(new ArrayList<>()); }
    public List<String> getAclNotes() { return aclNotes; }
    public void setAclNotes(List<String> aclNotes) { this.aclNotes = aclNotes != null ? aclNotes : Collections.synchronizedList(new ArrayList<>()); }
    public List<String> getConflicts() { return conflicts; }
    public void setConflicts(List<String> conflicts) { this.conflicts = conflicts != null ? conflicts : Collections.synchronizedList(new ArrayList<>()); }
    public List<String> getFailedPaths() { return failedPaths; }
    public void setFailedPaths(List<String> failedPaths) { this.failedPaths = failedPaths != null ? failedPaths : Collections.synchronizedList(new ArrayList<>()); }
    public List<String> getIssues() { return issues; }
    public void setIssues(List<String> issues) { this.issues = issues != null ? issues : Collections.synchronizedList(new ArrayList<>()); }
    public List<String> getErrors() { return errors; }
    public void setErrors(List<String> errors) { this.errors = errors != null ? errors : Collections.synchronizedList(new ArrayList<>()); }
    /**
     * The wrapper covers only adds, removes and reads on this outer list, not changes made to the
     * nodes it holds.
     */
    public List<TreeNode> getSourceTree() { return sourceTree; }
    public void setSourceTree(List<TreeNode> sourceTree) { this.sourceTree = sourceTree != null ? sourceTree : Collections.synchronizedList(new ArrayList<>()); }
    public List<TreeNode> getTargetTree() { return targetTree; }
    public void setTargetTree(List<TreeNode> targetTree) { this.targetTree = targetTree != null ? targetTree : Collections.synchronizedList(new ArrayList<>()); }
    /**
     * FileEntry children lists are plain ArrayLists by default, so this wrapper locks only the top
     * level of the file tree.
     */
    public List<FileEntry> getFileTree() { return fileTree; }
    public void setFileTree(List<FileEntry> fileTree) { this.fileTree = fileTree != null ? fileTree : Collections.synchronizedList(new ArrayList<>()); }
    /**
     * FolderInfo2 path lists are plain ArrayLists by default, so as with the file tree only this
     * outer list is synchronized.
     */
    public List<FolderInfo2> getFolders() { return folders; }
    public void setFolders(List<FolderInfo2> folders) { this.folders = folders != null ? folders : Collections.synchronizedList(new ArrayList<>()); }
    /**
     * Both maps are HashMaps in synchronized wrappers, so their iteration order is unspecified.
     * For a count update, use merge or compute, which the wrapper runs under its lock, rather than
     * a get followed by a put.
     */
    public Map<String, Long> getFileSizes() { return fileSizes; }
    public void setFileSizes(Map<String, Long> fileSizes) { this.fileSizes = fileSizes != null ? fileSizes : Collections.synchronizedMap(new HashMap<>()); }
    public Map<String, Long> getFileTimes() { return fileTimes; }
    public void setFileTimes(Map<String, Long> fileTimes) { this.fileTimes = fileTimes != null ? fileTimes : Collections.synchronizedMap(new HashMap<>()); }
}
