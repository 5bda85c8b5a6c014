/*
 * Walks a site's document-library folders breadth-first through the Alfresco REST API, asking for
 * each folder's permissions, and sorts every folder's access control into a ScanResult. scan
 * caches a finished result per site name in a concurrent map and runs the walk once per site under
 * a per-site lock. Cancelled, missing or failed walks are never cached and are retried on the next
 * call. A ScanResult is filled only by the walking thread and handed out afterwards, and its lists
 * and sets are returned as the live collections.
 */
package de.prinonor.powerfolder.server.migration;

import com.fasterxml.jackson.core.type.TypeReference;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.server.analysis.AlfrescoClient;
import de.prinonor.powerfolder.server.analysis.AlfrescoConnection;
import de.prinonor.powerfolder.server.analysis.SearchFilters;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AclEntry;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AclSpec;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AlfrescoNode;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeListResponse;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeResponse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Walks the folder tree of a site's document library with its permissions: the folders with
 * inheritance turned off, the folders with locally set grants, and who those grants name. The
 * result of a site is kept until {@link #clearProgress(String)}, so the inheritance, accounts
 * and permissions phases of a run share one walk.
 */
public class InheritanceScanner extends PFComponent {

    /**
     * Only allowing grants are collected; denying entries are ignored.
     */
    private static final String ALLOWED = "ALLOWED";
    /**
     * Permissions, path and aspect names are requested with each listed folder, for use by add and
     * the filters.
     */
    private static final String INCLUDE = "include=permissions,path,aspectNames";

    private final AlfrescoClient client;
    /**
     * Finished results by site name. The concurrent map lets scan check it without taking the
     * lock.
     */
    private final Map<String, ScanResult> results = new ConcurrentHashMap<>();

    public InheritanceScanner(Controller controller, AlfrescoConnection connection) {
        super(controller);
        this.client = new AlfrescoClient(connection);
    }

    /** Drops the kept result of a site. */
    public void clearProgress(String siteName) {
        results.remove(siteName);
    }

    /**
     * @return the permissions of the site's folders, walked once per run; a skipped result if
     *         the site has no document library, cannot be read or the run was cancelled.
     */
    public ScanResult scan(String siteName, MigrationContext2 context) {
        // Fast path without a lock. The second look inside the per-site lock keeps two concurrent
        // callers from walking the same site twice.
        ScanResult kept = results.get(siteName);
        if (kept != null) {
            return kept;
        }
        synchronized (KeyedLocks.lockFor("inheritance-scan:" + siteName)) {
            kept = results.get(siteName);
            if (kept != null) {
                return kept;
            }
            ScanResult result;
            try {
                result = walk(siteName, context);
            } catch (RuntimeException e) {
                logWarning(siteName + ": permissions of the document library cannot be read: "
                    + e.getMessage());
                return ScanResult.skipped();
            }
            // Skipped results are not kept, so a cancelled walk is repeated next time.
            if (!result.isSkipped()) {
                results.put(siteName, result);
            }
            return result;
        }
    }

    private ScanResult walk(String siteName, MigrationContext2 context) {
        NodeResponse<AlfrescoNode> docLib = client.get("/sites/" + siteName
            + "/containers/documentLibrary",
            new TypeReference<NodeResponse<AlfrescoNode>>() {});
        if (docLib == null || docLib.getEntry() == null) {
            return ScanResult.skipped();
        }
        // The container gives its id only; the node itself gives name and path.
        AlfrescoNode root = client.get("/nodes/" + docLib.getEntry().getId() + "?include=path",
            new TypeReference<NodeResponse<AlfrescoNode>>() {}).getEntry();
        String topPath = (root.getPath() != null ? root.getPath() : "") + "/" + root.getName();
        ScanResult result = new ScanResult(topPath);
        Deque<String> pending = new ArrayDeque<>();
        pending.add(root.getId());
        while (!pending.isEmpty()) {
            // The context may be null, and then the walk cannot be cancelled. A cancelled walk
            // discards what it has found so far.
            if (context != null && context.getContext().isCancelled()) {
                return ScanResult.skipped();
            }
            String parentId = pending.poll();
            // "%3D" is the encoded "=", so the server lists folders only.
            List<AlfrescoNode> children = client.getList("/nodes/" + parentId
                + "/children?where=(isFolder%3Dtrue)&" + INCLUDE,
                new TypeReference<NodeListResponse<AlfrescoNode>>() {});
            for (AlfrescoNode folder : children) {
                // Ignored folders and attachments folders are neither counted nor queued, so their
                // whole subtrees are left out.
                if (!folder.isFolder() || SearchFilters.isIgnoredNode(folder)
                    || SearchFilters.isAttachmentsFolder(folder.getName()))
                {
                    continue;
                }
                // Every walked folder counts, with or without an ACL.
                result.scannedCount++;
                result.add(folder);
                pending.add(folder.getId());
            }
        }
        return result;
    }

    /** The permissions found in one site's document library. */
    public static final class ScanResult {
        private final boolean skipped;
        private final String topPath;
        private int scannedCount;
        private final List<AlfrescoNode> interrupted = new ArrayList<>();
        private final List<AlfrescoNode> permissionSets = new ArrayList<>();
        private final Set<String> groupOids = new LinkedHashSet<>();
        private final Set<String> personIds = new LinkedHashSet<>();
        private final Map<String, List<String>> folders = new LinkedHashMap<>();

        private ScanResult(String topPath) {
            this.skipped = false;
            this.topPath = topPath;
        }

        private ScanResult() {
            this.skipped = true;
            this.topPath = null;
        }

        static ScanResult skipped() {
            return new ScanResult();
        }

        private void add(AlfrescoNode folder) {
            // A folder without ACL data adds nothing to the result.
            AclSpec acl = folder.getAcl();
            if (acl == null) {
                return;
            }
            // A folder with inheritance turned off goes into interrupted even if it has local
            // grants. permissionSets holds only inheriting folders, so no folder is in both lists.
            if (!acl.isInheritanceEnabled()) {
                interrupted.add(folder);
            } else if (!acl.getLocallySet().isEmpty()) {
                permissionSets.add(folder);
            }
            String path = relativePath(folder);
            for (AclEntry entry : acl.getLocallySet()) {
                String authority = entry.getAuthority();
                // Skipped entries: those with no authority, denials, ROLE_ authorities and
                // GROUP_EVERYONE.
                if (authority == null || !ALLOWED.equalsIgnoreCase(entry.getAccessStatus())
                    || authority.startsWith("ROLE_") || authority.equals("GROUP_EVERYONE"))
                {
                    continue;
                }
                if (authority.startsWith("GROUP_")) {
                    // Site role groups are not listed as groups, but their folders are still
                    // recorded below, so foldersOf answers for them too.
                    if (!authority.startsWith("GROUP_site_")) {
                        groupOids.add(authority);
                    }
                } else {
                    personIds.add(authority);
                }
                List<String> paths = folders.computeIfAbsent(authority, k -> new ArrayList<>());
                // A folder is listed once per authority, in walk order, even if several grants
                // name it.
                if (!paths.contains(path)) {
                    paths.add(path);
                }
            }
        }

        private String relativePath(AlfrescoNode folder) {
            String parent = folder.getPath() != null ? folder.getPath() : "";
            // With top path "/C/Sites/x/documentLibrary", a folder "B" whose path is
            // ".../documentLibrary/A" gives "A/B". A folder directly in the library gives "B", and
            // a path outside the top path is used whole without its leading "/".
            String rel = parent.startsWith(topPath) ? parent.substring(topPath.length()) : parent;
            return (rel.startsWith("/") ? rel.substring(1) + "/" : rel.isEmpty() ? "" : rel + "/")
                + folder.getName();
        }

        /** @return true if nothing was walked (no document library, unreadable, cancelled) */
        public boolean isSkipped() {
            return skipped;
        }

        /** @return the repository path of the document library, e.g. "/Company Home/Sites/x/documentLibrary" */
        public String getTopPath() {
            return topPath;
        }

        public int getScannedCount() {
            return scannedCount;
        }

        /** @return the folders with inheritance turned off */
        public List<AlfrescoNode> getInterrupted() {
            // Returns the live list, not a copy, so changes show in the kept result.
            return interrupted;
        }

        /** @return the inheriting folders with locally set grants */
        public List<AlfrescoNode> getPermissionSets() {
            return permissionSets;
        }

        /** @return the groups (Alfresco ids, no site role groups) named in local grants */
        public Set<String> getGroupOids() {
            return groupOids;
        }

        /** @return the persons (Alfresco user ids) named in local grants */
        public Set<String> getPersonIds() {
            return personIds;
        }

        /** @return the paths (relative to the document library) of the folders granting the authority */
        public List<String> foldersOf(String authority) {
            List<String> paths = folders.get(authority);
            // An authority that no grant names yields an empty list. Both forms are read-only.
            return paths != null ? Collections.unmodifiableList(paths) : Collections.emptyList();
        }
    }
}
