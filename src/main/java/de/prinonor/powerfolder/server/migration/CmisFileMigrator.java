/*
 * Runs one site's file phase. migrate resolves the site's document library and walks its folders
 * breadth-first on the calling thread, creating the directories locally. It hands each document to
 * a fixed pool of workers running migrateDocument. The workers share one Run, whose atomic
 * counters and expected-path set the walking thread reads after all downloads are joined. Tags
 * come from a TagMigrationCache loaded once per site before the walk, and only a walk that ends
 * without cancellation may prune local files that the library no longer has.
 */
package de.prinonor.powerfolder.server.migration;

import com.fasterxml.jackson.core.type.TypeReference;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Constants;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.server.analysis.AlfrescoApiException;
import de.prinonor.powerfolder.server.analysis.AlfrescoClient;
import de.prinonor.powerfolder.server.analysis.AlfrescoConnection;
import de.prinonor.powerfolder.server.analysis.SearchFilters;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AlfrescoNode;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeListResponse;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeResponse;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.migrationreport.MigrationJobStore;
import de.prinonor.powerfolder.util.PathUtils;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * The files phase: walks a site's document library and downloads every document into the
 * site's folder (skipping documents already there with the same size), then indexes them with
 * the tags, title and description of the Alfresco node as file tags. Documents in
 * "-attachments" folders are left out and counted as attachments.
 */
public class CmisFileMigrator extends PFComponent implements MigrationPhase {

    /**
     * Phase name, key of the record's detail status, and the group under which every counter of
     * this phase is added to the job store.
     */
    public static final String FILES_KEY = "files";

    /**
     * Top-level directory of the target that pruning leaves alone.
     */
    private static final String REPORT_DIR = "!Migrationsreport 2026!";

    private final AlfrescoClient client;
    private final MigrationJobStore stats;

    public CmisFileMigrator(Controller controller, AlfrescoConnection connection,
        MigrationJobStore stats)
    {
        super(controller);
        this.client = new AlfrescoClient(connection);
        this.stats = stats;
    }

    @Override
    public String getPhaseName() {
        return FILES_KEY;
    }

    @Override
    public void release() {
        // Drops the cancel check installed by migrate, so the client no longer refers to the
        // finished run's context.
        client.setCancelCheck(null);
    }

    @Override
    public void migrate(MigrationRecord record, MigrationContext2 context) throws Exception {
        // Lets the client consult the run's cancel flag while it talks to the server.
        client.setCancelCheck(() -> context.getContext().isCancelled());
        Folder topFolder = FolderSupport.findFolder(getController(), record);
        if (topFolder == null) {
            throw new IllegalStateException("Target folder of " + record.getLabel() + " not found");
        }
        NodeResponse<AlfrescoNode> docLib = client.get("/sites/" + record.getName()
            + "/containers/documentLibrary",
            new TypeReference<NodeResponse<AlfrescoNode>>() {});
        // A site without a readable document library is marked SKIPPED for this phase. Nothing is
        // then downloaded or pruned.
        if (docLib == null || docLib.getEntry() == null) {
            record.getDetails().put(FILES_KEY, MigrationStatus.SKIPPED);
            return;
        }
        String docLibId = docLib.getEntry().getId();
        // The container gives its id only; the node itself gives name and path.
        AlfrescoNode root = client.get("/nodes/" + docLibId + "?include=path",
            new TypeReference<NodeResponse<AlfrescoNode>>() {}).getEntry();
        String topPath = (root.getPath() != null ? root.getPath() : "") + "/" + root.getName();
        Path base = topFolder.getLocalBase();

        TagMigrationCache tags = loadTags(record, docLibId);
        Run run = new Run(record, context, topFolder, tags);
        // At least one worker, even when the setting is zero or negative.
        int workers = Math.max(1,
            ConfigurationServerEntry.CMIS_MIGRATION_FILE_WORKERS.getValueInt(getController()));
        ExecutorService pool = Executors.newFixedThreadPool(workers, r -> {
            Thread t = new Thread(r, "cmis-file-worker");
            // Daemon threads do not keep the JVM running if the pool is left behind.
            t.setDaemon(true);
            return t;
        });
        List<Future<?>> downloads = new ArrayList<>();
        boolean complete = true;
        try {
            // Each entry holds a node id and its path relative to the library ("" for the library
            // itself), so a child's local path is built without asking the server.
            Deque<String[]> pending = new ArrayDeque<>();
            pending.add(new String[] { docLibId, "" });
            while (!pending.isEmpty()) {
                // Cancellation is checked once per listed folder. A cancelled walk counts as
                // incomplete, which blocks pruning below, but downloads already submitted are
                // still waited for.
                if (context.getContext().isCancelled()) {
                    complete = false;
                    break;
                }
                String[] parent = pending.poll();
                List<AlfrescoNode> children = client.getList("/nodes/" + parent[0]
                    + "/children?include=path,properties,aspectNames",
                    new TypeReference<NodeListResponse<AlfrescoNode>>() {});
                for (AlfrescoNode node : children) {
                    if (SearchFilters.isIgnoredNode(node)) {
                        continue;
                    }
                    // A name that sanitizes to nothing, such as "." or "..", is dropped together
                    // with everything beneath it.
                    String name = sanitizeFileName(node.getName());
                    if (StringUtils.isBlank(name)) {
                        continue;
                    }
                    // Paths use "/" on every platform, the form that prune compares against.
                    // Parent "Reports" and name "Q1.pdf" give "Reports/Q1.pdf".
                    String relative = parent[1].isEmpty() ? name : parent[1] + "/" + name;
                    if (node.isFolder()) {
                        if (SearchFilters.isAttachmentsFolder(node.getName())) {
                            // Documents of an attachments folder are counted through its whole
                            // subtree. They are neither downloaded nor created locally, and the
                            // folder is not queued.
                            run.attachments.addAndGet(countDocuments(node.getId()));
                            continue;
                        }
                        run.folders.incrementAndGet();
                        // The directory must exist before any worker writes into it, because
                        // migrateDocument creates its temp file in the target's parent.
                        Files.createDirectories(base.resolve(relative));
                        pending.add(new String[] { node.getId(), relative });
                    } else if (node.isFile()) {
                        run.enumerated.incrementAndGet();
                        // Recorded before the download, so a document whose download fails is
                        // still not pruned.
                        run.expected.add(relative);
                        downloads.add(pool.submit(() -> migrateDocument(run, node, relative)));
                    }
                }
            }
            for (Future<?> f : downloads) {
                // Joins every download. migrateDocument catches IOException and RuntimeException
                // itself, so one failed document does not abort the phase.
                f.get();
            }
        } finally {
            // Interrupts workers still running when the walk or a join threw.
            pool.shutdownNow();
        }
        if (complete && ConfigurationServerEntry.CMIS_MIGRATION_PRUNE_TARGET
            .getValueBoolean(getController()))
        {
            prune(base, run.expected);
        }
        record.setPercent(run.enumerated.get() + run.attachments.get());
        record.setCopiedFiles(run.attachments.get());
        record.setProcessedBytes(run.unavailable.get());
        record.setVerifiedTotal(complete ? run.folders.get() : -1);
        record.setVerifyEnd(run.tagged.get());
        record.setPendingFiles(run.tagged.get());
        record.setDryRun(complete);
        record.setVerifiedFiles(tags.getTotalDocs());
        record.setFailedBytes(tags.getAddedFromTitle());
        record.setSkippedFiles(tags.getAddedFromDescription());
        record.setPendingBytes(tags.getSkippedDuplicates());
        stats.add(FILES_KEY, "directories", run.folders.get());
        stats.add(FILES_KEY, "tags", run.tagged.get());
        // The files were written straight to disk, so the folder is asked to scan them in its next
        // maintenance.
        topFolder.recommendScanOnNextMaintenance(true);
        logInfo(record.getLabel() + ": " + run.enumerated.get() + " document(s), "
            + run.folders.get() + " folder(s), " + run.attachments.get() + " attachment(s) left out, "
            + run.unavailable.get() + " without content, " + run.tagged.get() + " tagged");
        // Only failures other than missing content (404) make the phase FAILED; documents without
        // content are just counted.
        if (run.failed.get() > 0) {
            record.getDetails().put(FILES_KEY, MigrationStatus.FAILED);
        }
    }

    private TagMigrationCache loadTags(MigrationRecord record, String docLibId) {
        // Tags are split for a site only when its name, lower-cased with the root locale, is in
        // the configured list.
        boolean split = SearchFilters.parseLowercaseSet(ConfigurationServerEntry
            .CMIS_MIGRATION_TAG_SPLIT_SITES.getValue(getController()))
            .contains(record.getName().toLowerCase(Locale.ROOT));
        try {
            TagMigrationCache cache = TagMigrationCache.load(client, docLibId, split);
            // Negative counts from the cache are stored as 0.
            record.setProgressBytes(Math.max(0, cache.getReportedTotal()));
            record.setRetries(Math.max(0, cache.getLoadedCount()));
            return cache;
        } catch (RuntimeException e) {
            logWarning(record.getLabel() + ": tags cannot be read, files are migrated without: "
                + e.getMessage());
            // If the tags cannot be read, an empty cache is used, so documents are still migrated,
            // only without tags.
            return TagMigrationCache.createEmpty(client);
        }
    }

    private void migrateDocument(Run run, AlfrescoNode node, String relative) {
        Path base = run.topFolder.getLocalBase();
        Path target = base.resolve(relative);
        // The value -1 for a node without content data never equals a file size, so such a
        // document is always downloaded.
        long size = node.getContentData() != null ? node.getContentData().getSize() : -1;
        try {
            // An existing file of equal size counts as migrated; its content is not compared.
            if (Files.isRegularFile(target) && Files.size(target) == size) {
                stats.add(FILES_KEY, "existing", 1);
            } else {
                // The download goes into a temp file in the same directory and is then moved over
                // the target, so a broken download never replaces it. The finally block removes
                // the temp file when the move did not happen.
                Path temp = Files.createTempFile(target.getParent(), ".cmis-", ".tmp");
                try {
                    long bytes = client.downloadTo("/nodes/" + node.getId() + "/content", temp);
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                    stats.add(FILES_KEY, "downloaded", 1);
                    stats.add(FILES_KEY, "bytes", bytes);
                } finally {
                    Files.deleteIfExists(temp);
                }
            }
            // Tags are merged and the file is scanned even when the download was skipped, so an
            // existing copy still gets its tags.
            String tagJson = run.tags.mergeTags(node.getId(), node.getName());
            Folder folder = folderOf(run.topFolder, target);
            // Gives the path inside the folder that owns the file. With base /d/site, sub-folder
            // /d/site/Reports and target /d/site/Reports/Q1.pdf, the result is "Q1.pdf" in the
            // sub-folder.
            String inFolder = folder.getLocalBase().relativize(target).toString()
                .replace('\\', '/');
            FileInfo scanned = folder.scanChangedFile(FileInfoFactory.unmarshallExistingFile(
                folder.getInfo(), inFolder, null, 0, getController().getMySelf().getInfo(),
                null, new Date(), 0, null, false, tagJson));
            // A document counts as tagged only if the scan returned file info carrying at least
            // one tag.
            if (scanned != null && !scanned.getTagsList().isEmpty()) {
                run.tagged.incrementAndGet();
            }
            stats.markDone(FILES_KEY);
        } catch (AlfrescoApiException e) {
            // A 404 means the node has no content to fetch. It is counted as unavailable, yet
            // still recorded as an error through fail.
            if (e.getStatusCode() == 404) {
                run.unavailable.incrementAndGet();
            } else {
                run.failed.incrementAndGet();
            }
            fail(run, relative, e);
        } catch (IOException | RuntimeException e) {
            run.failed.incrementAndGet();
            fail(run, relative, e);
        }
        // The site's entry in the context is advanced for every document, whether it was migrated
        // or not.
        MigrationEntry entry = run.context.findEntry(run.record.getName());
        if (entry != null) {
            entry.incrementCount();
        }
    }

    /** @return the shared sub-folder of the top folder that holds the file, else the top folder */
    private Folder folderOf(Folder topFolder, Path file) {
        // Path.startsWith matches whole name elements, so /d/Rep does not hold /d/Reports/x. Among
        // nested sub-folders, the one with the most name elements (the deepest) wins.
        Folder holder = topFolder;
        for (Folder sub : getController().getFolderRepository().getSubFolders(topFolder).values()) {
            Path subBase = sub.getLocalBase();
            if (file.startsWith(subBase) && subBase.getNameCount() > holder.getLocalBase().getNameCount()) {
                holder = sub;
            }
        }
        return holder;
    }

    private void fail(Run run, String relative, Exception e) {
        // Marks the failure in the job store, adds the path to the record's failed paths and logs
        // it. It is called from the worker threads.
        stats.markFailed(FILES_KEY);
        stats.recordError(run.record.getName() + "/" + relative, FILES_KEY, e.getMessage());
        run.record.getFailedPaths().add(relative + " — " + e.getMessage());
        logWarning(run.record.getLabel() + ": " + relative + " not migrated: " + e.getMessage());
    }

    private long countDocuments(String folderId) {
        // Counts every file below the folder at any depth, iteratively, without the name filters
        // that the main walk applies.
        long count = 0;
        Deque<String> pending = new ArrayDeque<>();
        pending.add(folderId);
        while (!pending.isEmpty()) {
            for (AlfrescoNode n : client.getList("/nodes/" + pending.poll() + "/children",
                new TypeReference<NodeListResponse<AlfrescoNode>>() {}))
            {
                if (n.isFolder()) {
                    pending.add(n.getId());
                } else if (n.isFile()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Deletes the files of the target that the document library does not have (any more). */
    private void prune(Path base, Set<String> expected) throws IOException {
        // Stale files are gathered first and deleted only after the walk stream is closed. Only
        // regular files are removed; directories stay.
        List<Path> stale = new ArrayList<>();
        try (Stream<Path> files = Files.walk(base)) {
            files.filter(Files::isRegularFile).forEach(p -> {
                String rel = base.relativize(p).toString().replace('\\', '/');
                // Files under the system sub-directory or REPORT_DIR, and desktop.ini files, are
                // kept even though the library has no such documents.
                if (!expected.contains(rel) && !rel.startsWith(Constants.POWERFOLDER_SYSTEM_SUBDIR)
                    && !rel.startsWith(REPORT_DIR) && !PathUtils.isDesktopIni(p))
                {
                    stale.add(p);
                }
            });
        }
        for (Path p : stale) {
            Files.deleteIfExists(p);
        }
        stats.add(FILES_KEY, "deleted", stale.size());
    }

    /**
     * @return the name with the characters a file name cannot hold removed, trimmed; "" if
     *         nothing usable is left (also for "." and "..").
     */
    public static String sanitizeFileName(String name) {
        // A null result from the helper yields "".
        String clean = PathUtils.removeInvalidFilenameChars(name);
        if (clean == null) {
            return "";
        }
        clean = clean.trim();
        // Trailing dots and spaces are cut after trimming: "report. " becomes "report", and "." or
        // ".." become "".
        while (clean.endsWith(".") || clean.endsWith(" ")) {
            clean = clean.substring(0, clean.length() - 1);
        }
        return clean;
    }

    /**
     * @param node
     *            a node with its repository path (include=path)
     * @param docLibIdOrTopPath
     *            the document library's repository path ("/Company Home/Sites/x/documentLibrary"),
     *            or its node id: then the path's "documentLibrary" element marks the library
     * @param base
     *            the local directory of the document library
     * @return the local directory of the node's parent, null if the node's path does not lie
     *         in the document library
     */
    public static Path resolveDocumentPath(AlfrescoNode node, String docLibIdOrTopPath,
        Path base)
    {
        String path = node != null ? node.getPath() : null;
        if (path == null) {
            return null;
        }
        String rest;
        // The top-path form applies only to paths equal to it or continuing with "/". So
        // "/S/x/documentLibrary2" is not taken as lying inside "/S/x/documentLibrary".
        if (docLibIdOrTopPath != null && docLibIdOrTopPath.startsWith("/")
            && (path.equals(docLibIdOrTopPath) || path.startsWith(docLibIdOrTopPath + "/")))
        {
            rest = path.substring(docLibIdOrTopPath.length());
        } else {
            // Otherwise the first "/documentLibrary" element marks the library, and it must either
            // end the path or be followed by "/".
            int i = path.indexOf("/documentLibrary");
            int end = i + "/documentLibrary".length();
            if (i < 0 || end < path.length() && path.charAt(end) != '/') {
                return null;
            }
            rest = path.substring(end);
        }
        // For the path "/C/Sites/x/documentLibrary/A/B", the rest is "/A/B" and the result is
        // base/A/B. Empty pieces from leading or doubled slashes are skipped.
        Path dir = base;
        for (String element : rest.split("/")) {
            if (element.isEmpty()) {
                continue;
            }
            String name = sanitizeFileName(element);
            if (name.isEmpty()) {
                // An element that sanitizes to nothing makes the whole path unresolvable, rather
                // than merging its children into the level above.
                return null;
            }
            dir = dir.resolve(name);
        }
        return dir;
    }

    /** State of one site's file run, shared by its download workers. */
    private static final class Run {
        final MigrationRecord record;
        final MigrationContext2 context;
        final Folder topFolder;
        final TagMigrationCache tags;
        /**
         * The counters are atomic because download workers update them concurrently with the
         * walking thread.
         */
        final AtomicLong folders = new AtomicLong();
        final AtomicLong enumerated = new AtomicLong();
        final AtomicLong attachments = new AtomicLong();
        final AtomicLong unavailable = new AtomicLong();
        final AtomicLong failed = new AtomicLong();
        final AtomicLong tagged = new AtomicLong();
        /**
         * Holds the relative paths of all enumerated documents, which prune reads after the walk.
         */
        final Set<String> expected = ConcurrentHashMap.newKeySet();

        Run(MigrationRecord record, MigrationContext2 context, Folder topFolder,
            TagMigrationCache tags)
        {
            this.record = record;
            this.context = context;
            this.topFolder = topFolder;
            this.tags = tags;
        }
    }
}
