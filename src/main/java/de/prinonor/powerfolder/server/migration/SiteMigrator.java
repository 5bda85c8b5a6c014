/*
 * Migrates one Alfresco site per call into a server folder owned by a shared migration service
 * account, then recreates the site's Document Library folder tree under that folder's local base.
 * migrate sets a cancel check on the client, suspends folder-repository config saving and hands
 * off to migrateSite. migrateSite finds or creates the folder under a static lock, either marks it
 * moderated or updates its tags, publishes it and calls mirrorSubdirectories. Mirroring prefers
 * one paginated /search query placed through cm:path and falls back to a recursive /children walk.
 * Both paths record created relative paths and folder-id mappings in per-site entries of the
 * migration context, reachable through the static getters; release clears the cancel check again.
 */
package de.prinonor.powerfolder.server.migration;

import com.fasterxml.jackson.core.type.TypeReference;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.disk.FolderSettings;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AccountFactory;
import de.prinonor.powerfolder.security.FolderCreatePermission;
import de.prinonor.powerfolder.security.FolderRemovePermission;
import de.prinonor.powerfolder.server.accounts.AccountStore;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.analysis.AlfrescoClient;
import de.prinonor.powerfolder.server.analysis.AlfrescoSiteMigrator;
import de.prinonor.powerfolder.server.analysis.AlfrescoConnection;
import de.prinonor.powerfolder.server.analysis.SearchFilters;
import de.prinonor.powerfolder.server.migration.report.MigrationRecord;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AlfrescoNode;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeListResponse;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeQuery;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeQuery.QueryPaging;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeQuery.QueryText;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeQueryResponse;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeQueryResponse.NodePage;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeQueryResponse.NodeWrapper;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeResponse;
import de.prinonor.powerfolder.server.migrationreport.MigrationJobStore;
import de.prinonor.powerfolder.server.account.ServerFolderService;
import de.prinonor.powerfolder.server.federation.FederatedFolderPublisher;
import de.prinonor.powerfolder.server.web.api.JSONUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.TagUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Migrates an Alfresco site into a PowerFolder folder and recreates the site's
 * folder structure on disk.
 * <p>
 * The folder is created for the system account {@value #MIGRATION_OWNER_NAME}.
 */
public class SiteMigrator extends PFComponent implements MigrationPhase {

    /**
     * Used both as the phase name and as the key under which the tracker records done, failed and
     * error entries for this phase.
     */
    public static final String SITES_KEY = "sites";

    /**
     * Username that getMigrationOwner looks up when no stored account OID resolves, and that it
     * assigns when it creates the account.
     */
    private static final String MIGRATION_OWNER_NAME = "migrationowner";
    /** Serializes find-or-create of migrationowner + site folder across threads. */
    private static final Object lock = new Object();

    /**
     * Job-level status store that receives the phase's done or failed mark and the error message
     * for each failed site.
     */
    private final MigrationJobStore tracker;
    /**
     * REST client used for all Alfresco calls of this instance; its cancel check is replaced on
     * every migrate call and set to null by release.
     */
    private final AlfrescoClient client;

    public SiteMigrator(Controller controller, AlfrescoConnection connection,
            MigrationJobStore tracker) {
        // Builds a new client around the given connection and delegates to the package-level
        // constructor.
        this(controller, new AlfrescoClient(connection), tracker);
    }

    /**
     * Lets code in this package supply an existing client instead of a connection.
     */
    SiteMigrator(Controller controller, AlfrescoClient client, MigrationJobStore tracker) {
        super(controller);
        this.tracker = tracker;
        this.client = client;
    }

    @Override
    public String getPhaseName() {
        return SITES_KEY;
    }

    @Override
    public void release() {
        // Undoes the cancel check installed by migrate, so the client no longer holds a reference
        // to that run's context.
        client.setCancelCheck(null);
    }

    @Override
    public void migrate(MigrationRecord record, MigrationContext2 context)
            throws Exception {
        // The supplier reads the cancel state of this run's context each time it is called. release
        // sets it back to null.
        client.setCancelCheck(() -> context.getContext().isCancelled());

        // Config saving on the folder repository stays suspended while the folder is created and
        // mirrored, and the finally block turns it back on whether migrateSite returns or throws.
        getController().getFolderRepository().setSuspendConfigSave(true);
        try {
            migrateSite(record, context);
            // Only reached when migrateSite did not throw, so a failed site is never flagged as
            // migrated or counted as done.
            record.setMigrated(true);
            tracker.markDone(SITES_KEY);

            // Add the site's file count to its file phase entry, if any.
            MigrationEntry filePhase = context.findEntry(record.getName());
            // findEntry returns null when the context has no file-phase entry for this site name;
            // the count is then simply not added anywhere.
            if (filePhase != null) {
                filePhase.addCount(record.getTotalFiles());
            }
        } catch (Exception e) {
            // The error is stored under the site name and phase key before the exception is
            // rethrown, so the caller still sees the failure while the tracker keeps the message.
            tracker.markFailed(SITES_KEY);
            tracker.recordError(record.getName(), SITES_KEY,
                    e.getMessage());
            logWarning(record.getLabel() + ": " +
                            "Failed to migrate site: " + e.getMessage(), e);
            throw e;
        } finally {
            getController().getFolderRepository().setSuspendConfigSave(false);
        }
    }

    // -- Site migration -------------------------------------------------------

    private void migrateSite(MigrationRecord record, MigrationContext2 context)
            throws Exception {
        String siteName = record.getName();
        String siteDisplayName = FolderSupport.groupLabelOf(record);
        // The OID doubles as the folder ID: it is used for the repository lookup, for the DAO
        // lookup and as the ID of a newly created top folder.
        String oid = FolderSupport.permissionOidFor(record);

        // Look up an existing folder by OID first
        FolderRepository folderRepository = getController().getFolderRepository();
        List<String> tags = FolderSupport.tagsOf(record);
        // A null tagsJson means the record carries no tags; neither the new-folder path nor
        // applyFolderTags then changes any tags.
        String tagsJson = tags.isEmpty() ? null : TagUtil.toJson(tags);

        Folder folder;
        boolean alreadyExists;
        // The lock is static, so across all instances only one thread at a time checks for a
        // folder and creates it. Without it, two runs for the same OID could both see no folder
        // and both create one.
        synchronized (lock) {
            folder = folderRepository.getFolder(FolderInfoFactory.lookupInstance(oid));
            alreadyExists = folder != null;

            if (!alreadyExists) {
                Account migrationOwner = getMigrationOwner();

                // A FolderInfo already stored under this OID is reused and only renamed to the
                // site label; otherwise a new top-level folder info is built from the OID and
                // label.
                FolderInfo folderInfo = DAOProvider.getInstance(
                        getController()).getFolderInfoDAO().findByID(oid);
                if (folderInfo != null) {
                    folderInfo = FolderInfoFactory.rename(folderInfo,
                            siteDisplayName);
                } else {
                    folderInfo = FolderInfoFactory.newTopFolder(oid,
                            siteDisplayName);
                }
                if (tagsJson != null) {
                    folderInfo = FolderInfoFactory.changeTags(folderInfo, tagsJson);
                }

                // The path is derived for the migration owner and created before FolderSettings is
                // built, so the folder's local base exists on disk when createFolder runs.
                Path localBase = ServerFolderService.createFolderPath(
                        getController(), migrationOwner, folderInfo, false);
                Files.createDirectories(localBase);

                // New folders get the default sync profile and the configured default number of
                // archive versions.
                FolderSettings fs = new FolderSettings(localBase,
                        SyncProfile.getDefault(getController()),
                        ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS
                                .getValueInt(getController()));

                // After creation the default excludes are added and ownership is granted through
                // MigrationOwnerGrants, all still inside the lock.
                folder = folderRepository.createFolder(folderInfo, fs, true);
                folder.addDefaultExcludes();
                MigrationOwnerGrants.grantOwnership(getController(), folderInfo);
            }
        }

        // An existing folder only gets its tags refreshed and keeps its moderated flag;
        // markModerated runs for newly created folders only.
        if (alreadyExists) {
            // Re-run on an existing folder: only update its tags.
            applyFolderTags(folder, tagsJson);
        } else {
            markModerated(record, folder.getInfo());
        }

        // Publish the folder.
        new FederatedFolderPublisher(getController())
                .publish(folder.getInfo());

        // The base is read from the folder itself, so on a re-run the mirror goes into the
        // existing folder's actual location rather than a freshly computed path.
        Path localBase = folder.getLocalBase();

        // Recreate the site folder structure on disk
        int dirCount = mirrorSubdirectories(record, localBase, context);

        // Both branches log the directory count, which for an existing folder includes directories
        // that were already present.
        if (alreadyExists) {
            logInfo("Folder already exists for site " +
                    siteName + ": " + folder.getName() +
                    " (mirrored " + dirCount + " dirs, " +
                    "idempotent on existing)");
        } else {
            logInfo("Migrated site " + siteName + " -> folder " +
                    folder.getName() + " at " + localBase +
                    " (dirs: " + dirCount + ")");
        }
    }

    /**
     * Marks a folder moderated when its Alfresco site is public or moderated.
     */
    private void markModerated(MigrationRecord record, FolderInfo folderInfo) {
        // Sites that are neither public nor moderated return here, leaving the folder's persisted
        // settings untouched.
        if (!FolderSupport.isPublicOrModerated(record)) {
            return;
        }
        DAOProvider daoProvider = DAOProvider.getInstance(getController());
        // This is the persisted domain FolderSettings, not the on-disk FolderSettings used at
        // folder creation; the full name avoids the name clash.
        de.prinonor.powerfolder.domain.FolderSettings folderSettings = daoProvider.getFolderSettingsDao()
                .findByID(folderInfo.getId());
        // When no settings are stored yet, fresh settings are built from the folder info, and the
        // folder info is stored before the settings.
        if (folderSettings == null) {
            folderSettings = new de.prinonor.powerfolder.domain.FolderSettings(folderInfo);
            // No settings yet: store the folder info as well.
            daoProvider.getFolderInfoDAO().store(folderInfo);
        }
        // The moderated flag is set on either the loaded or the new settings, and the result is
        // stored again.
        folderSettings.setModerated(true);
        daoProvider.getFolderSettingsDao().store(folderSettings);
        logInfo(folderInfo.getName() + ": Migrated as moderated folder, site " + record.getName()
                + " has visibility " + record.getFolderId());
    }

    /**
     * Applies the Alfresco title/description tags to an already existing
     * PowerFolder folder.
     */
    private void applyFolderTags(Folder folder, String tagsJson) {
        // With no tags from Alfresco the folder's current tags are kept as they are.
        if (tagsJson == null) {
            return;
        }

        FolderSupport.applyTags(getController(), folder, tagsJson);
        logInfo(folder.getName()
                + ": Updated folder tags from Alfresco title/description: "
                + tagsJson);
    }

    // -- Migration service account -------------------------------------------

    /**
     * Returns the migration owner Account, creating it if needed.
     */
    private synchronized Account getMigrationOwner() {
        // Resolution order is: configured OID, then the username, then a new account. Example: the
        // stored OID points to a deleted account, so a warning is logged, and an account named
        // migrationowner is found by username and its OID is written back to config.
        AccountStore accountStore = DAOProvider.getInstance(
                getController()).getAccountDAO();

        // Try by stored OID in config
        String storedOid = ConfigurationServerEntry.CMIS_MIGRATION_OWNER_OID.getValue(
                getController());
        // A blank or unset config value skips straight to the username lookup.
        if (StringUtils.isNotBlank(storedOid)) {
            Account account = accountStore.findByID(storedOid);
            if (account != null) {
                return account;
            }
            logWarning("Stored migrationOwner OID " + storedOid + " not found in DB. Recreating.");
        }

        // Try by username fallback
        Account account = accountStore.findByUsername(MIGRATION_OWNER_NAME);
        if (account != null) {
            // Writing the found OID back lets the next call resolve the account by OID without the
            // username lookup.
            storeMigrationOwnerOid(account.getOID());
            return account;
        }

        // Create new migration service account
        account = AccountFactory.createAccountWithDefaults(getController());
        // The new account gets both dates set to now, folder create and remove permissions and
        // unlimited storage before it is stored.
        account.setUsername(MIGRATION_OWNER_NAME);
        account.setRegisterDate(new Date());
        account.setActivationDate(new Date());
        account.grant(FolderCreatePermission.INSTANCE);
        account.grant(FolderRemovePermission.INSTANCE);
        account.getOSSubscription().setStorageSizeUnlimited();
        accountStore.store(account);

        // The OID is saved only after the account is stored, so the config never points at an
        // account that was not written.
        storeMigrationOwnerOid(account.getOID());
        logInfo("Created migrationOwner Account " +
                "(OID: " + account.getOID() + ")");
        return account;
    }

    private void storeMigrationOwnerOid(String oid) {
        // Sets the config entry and saves the whole controller config at once, so the OID survives
        // a restart.
        ConfigurationServerEntry.CMIS_MIGRATION_OWNER_OID.setValue(
                getController(), oid);
        getController().saveConfig();
    }

    // -- Subdirectory mirror -------------------------------------------------

    /**
     * Recreates the site's folder structure on disk: the folders are fetched
     * through a paginated {@code /search} query and placed via
     * {@link #resolveFolderPath}. Falls back to the per-folder tree walk if the
     * search is disabled, finds no folders or fails. Returns the number of
     * directories created.
     */
    private int mirrorSubdirectories(MigrationRecord record,
            Path localBase, MigrationContext2 context) {
        // Without a Document Library node nothing is mirrored and 0 is returned; migrate still
        // marks the site migrated.
        String docLibId = findDocumentLibrary(record.getName());
        if (docLibId == null) {
            logFine("No documentLibrary for site " +
                    record.getName() + "; skipping subdirectories");
            return 0;
        }

        // Reset this site's counter and warnings before mirroring; the analysis' fetch markers stay.
        record.setAttachmentFolders(0);
        // Only the two fetch-failure markers survive; duplicate-folder warnings from an earlier
        // run are dropped so a re-run doesn't pile them up. Example: [PEOPLE_FETCH_FAILED, "a/»
        // …"] becomes [PEOPLE_FETCH_FAILED].
        List<String> fetchMarkers = new ArrayList<>(record.getWarnings());
        fetchMarkers.retainAll(List.of(AlfrescoSiteMigrator.PEOPLE_FETCH_FAILED,
                AlfrescoSiteMigrator.GROUPS_FETCH_FAILED));
        record.setWarnings(fetchMarkers);

        // The config switch chooses whether the search path is tried at all; when it is off, only
        // the per-folder walk runs.
        if (ConfigurationServerEntry.CMIS_MIGRATION_STRUCTURE_VIA_SEARCH.getValueBoolean(getController())) {
            try {
                int searched = searchFolders(docLibId, localBase, record,
                        context);
                // topUpFolders always returns 0, so the value returned here equals the search
                // count; the top-up adds directories on disk and in the context sets only.
                if (searched > 0) {
                    // Create folders the search may have missed through the
                    // per-folder walk.
                    return searched + topUpFolders(docLibId, localBase, record, searched, context);
                }
                // A zero from searchFolders covers both an empty result and an unresolvable
                // hierarchy, and both fall through to the per-folder walk.
                logInfo("Structure search returned no folders for site " + record.getName()
                        + "; falling back to per-folder listing");
            } catch (Exception e) {
                logWarning("Structure search failed for site " + record.getName()
                        + " (" + e.getMessage() + "); falling back to per-folder listing", e);
            }
        }

        try {
            // The walk starts at the Document Library node, with localBase serving both as the
            // first parent directory and as the base for relative paths. It fills the same context
            // set and map as the search path.
            return createChildDirectories(docLibId, localBase, localBase,
                    getCreatedFolders(context, record), getFolderIds(context, record.getName()));
        } catch (Exception e) {
            logWarning("Subdirectory creation failed for site " +
                    record.getName() + ": " + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Runs the per-folder walk when the structure search created fewer folders
     * than expected. Always returns 0.
     */
    private int topUpFolders(String docLibId, Path localBase,
            MigrationRecord record, int mirrored, MigrationContext2 context) {
        // The expected count is getTotalFiles minus the attachment folders, floored at 0. Example:
        // 120 and 20 give 100; with 90 mirrored the walk runs, with 100 it returns at once.
        long expected = Math.max(0, record.getTotalFiles() - record.getAttachmentFolders());
        if (expected <= 0 || mirrored >= expected) {
            return 0;
        }

        logInfo(record.getLabel() + ": Structure search created only " + mirrored
                + " of " + expected + " folder(s) — running authoritative per-folder top-up");
        try {
            // The walk revisits the whole tree. Existing directories are accepted by
            // createDirectories, and the set and map receive the same paths again, so folders that
            // were already there are not duplicated; the count is only logged.
            int verified = createChildDirectories(docLibId, localBase, localBase,
                    getCreatedFolders(context, record), getFolderIds(context, record.getName()));
            logInfo(record.getLabel() + ": Folder top-up finished — " + verified
                    + " folder(s) verified or created via per-folder walk");
            return 0;
        } catch (Exception e) {
            logWarning(record.getLabel() + ": Folder top-up failed: " + e.getMessage(), e);
            return 0;
        }
    }

    /**
     * Fetches all {@code cm:folder}s beneath the site's Document Library in one
     * paginated {@code /search} run and creates them on disk. E-mail
     * forum/topic/post folders, links, hidden nodes, renditions and working
     * copies are excluded by the query. Returns {@code 0} when nothing was found
     * or no hierarchy can be resolved, signalling the caller to use the fallback.
     */
    private int searchFolders(String docLibId, Path localBase,
            MigrationRecord record, MigrationContext2 context) {
        // ANCESTOR matches all descendants of the Document Library at any depth, not just its
        // direct children.
        String query = "ANCESTOR:\"workspace://SpacesStore/" + docLibId + "\""
                + " AND TYPE:\"cm:folder\""
                + " AND NOT TYPE:\"fm:forums\" AND NOT TYPE:\"fm:forum\""
                + " AND NOT TYPE:\"fm:topic\" AND NOT TYPE:\"fm:post\""
                + " AND NOT TYPE:\"cm:link\" AND NOT TYPE:\"app:filelink\""
                + " AND NOT TYPE:\"app:folderlink\""
                + " AND NOT ASPECT:\"cm:hidden\""
                + " AND NOT ASPECT:\"rn:rendition\""
                + " AND NOT ASPECT:\"cm:workingcopy\"";

        // Keyed by node ID in arrival order, so a node returned on two pages is kept once and
        // folders are created in result order.
        Map<String, AlfrescoNode> byId = new LinkedHashMap<>();
        // E-mail attachment folders are not created and are counted separately.
        Set<String> attachmentIds = new HashSet<>();
        // indexed is the skip count and advances by PAGE_SIZE per page, not by the number of
        // entries actually kept.
        int indexed = 0;
        long total = 0;
        int page = 0;
        do {
            NodeQuery request = new NodeQuery();
            QueryText qt = new QueryText();
            qt.setQuery(query);
            request.setQuery(qt);

            QueryPaging paging = new QueryPaging();
            paging.setMaxItems(AlfrescoClient.PAGE_SIZE);
            paging.setSkipCount(indexed);
            request.setPaging(paging);

            // Only the fields needed here are requested, and path is included because
            // resolveFolderPath places each folder through its cm:path.
            request.setFields(Arrays.asList("id", "name", "isFolder", "parentId"));
            request.setInclude(Arrays.asList("path"));

            NodeQueryResponse response = client.search(JSONUtil.toJSON(request),
                    new TypeReference<NodeQueryResponse>() {});
            page++;
            NodePage result = response != null ? response.getList() : null;
            // A null response, a missing list or an empty page ends paging early, even when
            // totalItems promises more.
            if (result == null || result.getEntries() == null || result.getEntries().isEmpty()) {
                break;
            }
            for (NodeWrapper wrapper : result.getEntries()) {
                AlfrescoNode node = wrapper.getEntry();
                // Null, non-folder or ID-less entries are dropped without being counted anywhere.
                if (node == null || !node.isFolder() || node.getId() == null) {
                    continue;
                }
                if (SearchFilters.hasAttachments(node)) {
                    // The set's add result keeps each attachment folder logged once even if it
                    // appears on several pages.
                    if (attachmentIds.add(node.getId())) {
                        logFine(record.getLabel() + ": " + node.getName()
                                + ": skipped extracted e-mail attachment folder, not created");
                    }
                    continue;
                }
                byId.put(node.getId(), node);
            }

            // Without pagination info the total becomes the number of kept folders. Example: with
            // totalItems 250 and a page size of 100, skip counts 0, 100 and 200 are requested,
            // giving three pages.
            total = result.getPagination() != null ? result.getPagination().getTotalItems() : byId.size();
            indexed += AlfrescoClient.PAGE_SIZE;
        } while (indexed < total);

        if (byId.isEmpty()) {
            return 0;
        }

        // Fall back when a larger result contains no folder whose parent is
        // also part of the result.
        boolean hierarchyResolvable = byId.values().stream().anyMatch(
                n -> n.getParentId() != null && byId.containsKey(n.getParentId()));
        // Up to five folders are accepted even if none has its parent in the result, since a
        // shallow tree of direct Document Library children has no such pair. Above five, at least
        // one parent-child pair must be present, or 0 is returned to force the fallback.
        if (byId.size() > 5 && !hierarchyResolvable) {
            logWarning("Structure search returned " + byId.size()
                    + " folders without resolvable hierarchy; falling back");
            return 0;
        }

        // Resolved directory per node id.
        Map<String, Path> resolved = new HashMap<>();
        // Lower-cased path of every directory mapped to the first folder name,
        // to detect folders that differ only in case.
        Map<String, String> seenKeys = new HashMap<>();
        int created = 0;
        int unresolved = 0;
        // Nodes that fail to resolve are counted as unresolved and reported in the accounting log
        // line.
        for (AlfrescoNode node : byId.values()) {
            Path dir = resolveFolderPath(node, docLibId, localBase, resolved);
            if (dir == null) {
                unresolved++;
                continue;
            }
            // The key is the lower-cased full target path, mapped to the first name seen. Example:
            // "Reports" then "reports" under one parent share a key and trigger a warning, while
            // the exact same name twice does not.
            String existingName = seenKeys.putIfAbsent(dir.toString().toLowerCase(Locale.ROOT), node.getName());
            if (existingName != null && !existingName.equals(node.getName())) {
                warnDuplicateFolder(record, localBase, dir, existingName, node.getName());
            }
            try {
                // created is incremented per node even when the directory already existed, so two
                // nodes mapped to one path are counted twice.
                Files.createDirectories(dir);
                created++;
                String relativePath = localBase.relativize(dir).toString();
                // The relative path goes into the site's created set, and the node ID is mapped to
                // that path in the context registry.
                getCreatedFolders(context, record).add(relativePath);
                getFolderIds(context, record.getName()).put(node.getId(), relativePath);
            } catch (Exception e) {
                // A failed directory is logged and neither counted nor registered in the context.
                logWarning("Could not create directory " + dir + ": " + e.getMessage());
            }
        }

        // The attachment count stored here is what topUpFolders subtracts from getTotalFiles.
        record.setAttachmentFolders(attachmentIds.size());
        // Example: getTotalFiles 50 with 5 attachment folders gives an expected target count of
        // 45.
        long expectedOnTarget = Math.max(0, record.getTotalFiles() - attachmentIds.size());

        // One line tying source, search and target counts together.
        logInfo(record.getLabel() + ": Folder accounting — source (Alfresco search)=" + record.getTotalFiles()
                + ", enumerated=" + (byId.size() + attachmentIds.size())
                + " in " + page + " page(s), created=" + created
                + ", attachment folders excluded=" + attachmentIds.size()
                + ", skipped (unresolved cm:path)=" + unresolved
                + " => expected on target=" + expectedOnTarget);
        if (unresolved > 0) {
            logWarning(record.getLabel() + ": Folder accounting: " + unresolved
                    + " folder(s) had an unresolved cm:path and were NOT created "
                    + "— the target is missing them (see the per-folder warnings above)");
        }
        // Only successfully created or existing directories are counted; unresolved and failed
        // folders are left out.
        return created;
    }

    /**
     * Relative paths of every directory created for the site, kept in the
     * migration context.
     */
    static Set<String> getCreatedFolders(MigrationContext2 context,
            MigrationRecord record) {
        // The entry key combines a fixed prefix with the site name, and the set is created on
        // first access as a concurrent key set, so several threads can add to it.
        return context.getOrCreate("folders.created:" + record.getName(),
                ConcurrentHashMap::newKeySet);
    }

    /**
     * Site-local registry {@code cm:folder uuid -> relative path}, kept in the
     * migration context.
     */
    static Map<String, String> getFolderIds(MigrationContext2 context,
            String siteName) {
        // Keyed by site name alone, so the search path and the per-folder walk for one site write
        // into the same map.
        return context.getOrCreate("folders.ids:" + siteName,
                ConcurrentHashMap::new);
    }

    // -- Folder resolution ---------------------------------------------------

    /**
     * Records a pair of folders that differ only in spacing or case in the
     * site's warnings and logs it.
     */
    private void warnDuplicateFolder(MigrationRecord record, Path root,
            Path dir, String firstName, String secondName) {
        // The parent label is the parent's path relative to the root, or empty when the parent is
        // missing or lies outside the root.
        Path parent = dir.getParent();
        String parentLabel = parent != null && parent.startsWith(root)
                ? root.relativize(parent).toString() : "";
        String entry = (parentLabel.isEmpty() ? "" : parentLabel + "/")
                + "» \"" + firstName + "\" und \"" + secondName + "\"";
        List<String> warnings = record.getWarnings();
        synchronized (warnings) {
            // The list itself is locked so the size check, the duplicate check and the add happen
            // as one step; warnings are capped at 200 entries and each entry is kept once.
            if (warnings.size() < 200 && !warnings.contains(entry)) {
                warnings.add(entry);
            }
        }
        logWarning(record.getLabel() + ": folders \"" + firstName + "\" and \""
                + secondName + "\" differ only in spacing or case and share one target folder "
                + dir.getFileName() + " — please clean up the duplicate in Alfresco");
    }

    /**
     * Resolves the on-disk directory of an Alfresco folder from its
     * {@code cm:path}, memoised in {@code resolved}. Returns {@code null} if the
     * name is empty after sanitizing or the path can't be resolved.
     */
    private Path resolveFolderPath(AlfrescoNode node, String docLibId,
            Path docLibPath, Map<String, Path> resolved) {
        // The memo is keyed by the node's own ID, so a node that was already resolved is returned
        // without sanitizing or path lookup.
        Path cached = resolved.get(node.getId());
        if (cached != null) return cached;

        // A name that sanitizes to blank yields null, which the caller counts as unresolved.
        String name = CmisFileMigrator.sanitizeFileName(node.getName());
        if (StringUtils.isBlank(name)) {
            logWarning("Folder " + node.getId() + ": name '" + node.getName()
                    + "' is empty after sanitizing; folder skipped");
            return null;
        }

        // A null parent means the Document Library was not found in the node's path chain; the
        // folder is then skipped.
        Path parentDir = CmisFileMigrator.resolveDocumentPath(node, docLibId, docLibPath);
        if (parentDir == null) {
            logWarning("Folder '" + node.getName() + "' (" + node.getId()
                    + "): unresolved cm:path (documentLibrary not in path chain); folder skipped, not created");
            return null;
        }
        Path target = parentDir.resolve(name);
        // Only successfully resolved targets are memoised, so a failed node is resolved again if
        // it is asked for a second time.
        resolved.put(node.getId(), target);
        logFine("Folder resolved via cm:path: " + node.getName() + " -> "
                + docLibPath.relativize(target));
        return target;
    }

    private String findDocumentLibrary(String siteName) {
        try {
            // Looks up the site's documentLibrary container; any exception or missing entry yields
            // null, logged only at fine level, and the caller then skips mirroring.
            String path = "/sites/" + siteName + "/containers/documentLibrary";
            NodeResponse<AlfrescoNode> resp = client.get(path,
                    new TypeReference<NodeResponse<AlfrescoNode>>() {});
            if (resp != null && resp.getEntry() != null) {
                return resp.getEntry().getId();
            }
        } catch (Exception e) {
            logFine("Document library not found for site " +
                    siteName + " (" + e.getMessage() + ")");
        }
        return null;
    }

    /**
     * Walks the Alfresco {@code /children} tree and creates matching on disk
     * directories (recursive). Every successfully created directory is reported
     * into {@code created}. Returns the number of directories created.
     */
    private int createChildDirectories(String parentId, Path parentPath,
            Path localBase, Set<String> created, Map<String, String> folderIds) {
        // Aspect names are requested with each child, alongside the child listing of the given
        // node.
        String path = "/nodes/" + parentId + "/children" +
                "?include=aspectNames";
        List<AlfrescoNode> children = client.getList(
                path, new TypeReference<NodeListResponse<AlfrescoNode>>() {});

        int count = 0;
        // Non-folders, nameless nodes, ignored nodes, attachment folders and names that sanitize
        // to blank are all skipped before any directory is made.
        for (AlfrescoNode child : children) {
            if (child == null || !child.isFolder()) continue;
            if (child.getName() == null) continue;
            if (SearchFilters.isIgnoredNode(child)) continue;
            // The attachments folder is not mirrored.
            if (SearchFilters.isAttachmentsFolder(child.getName())) continue;

            String safeName = CmisFileMigrator.sanitizeFileName(
                    child.getName());
            if (StringUtils.isBlank(safeName)) continue;

            Path dir = parentPath.resolve(safeName);
            try {
                // An exception from the recursive call is caught here as well: the child's own
                // count stays, its subtree's count is lost and the loop moves on to the next
                // sibling.
                Files.createDirectories(dir);
                count++;
                String relPath = localBase.relativize(dir).toString();
                created.add(relPath);
                folderIds.put(child.getId(), relPath);

                // Recursion goes depth-first, with the child's directory as the new parent and
                // localBase kept as the base for relative paths.
                count += createChildDirectories(
                        child.getId(), dir, localBase, created, folderIds);
            } catch (Exception e) {
                logWarning("Could not create directory " + dir + ": " + e.getMessage());
            }
        }
        // The total counts every directory in this subtree that was created or already existed,
        // including those added by nested calls.
        return count;
    }
}
