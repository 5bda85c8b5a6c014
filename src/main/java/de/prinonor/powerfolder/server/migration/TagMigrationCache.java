/*
 * Caches each Alfresco node's tag names, title and description, and on request turns the title and
 * description into extra tags for that node. load searches below a document library, first with a
 * combined tag/title/description query retried with backoff and then with a tags-only query if
 * that fails. It resolves each node's cm:taggable references to names through a tag dictionary
 * fetched once, and keeps only nodes that have at least one tag, title or description. mergeTags
 * joins a node's cached tags with its title and description values into a JSON array, skipping
 * values that match the file name or are already present, and adds to the statistics counters only
 * the first time each node is merged. registerTag fills a separate case-insensitive map from tag
 * value to id.
 */
package de.prinonor.powerfolder.server.migration;

import com.fasterxml.jackson.core.type.TypeReference;

import de.prinonor.powerfolder.server.analysis.AlfrescoClient;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AlfrescoNode;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeListResponse;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeQuery;
import de.prinonor.powerfolder.server.analysis.report.alfresco.NodeQueryResponse;
import de.prinonor.powerfolder.server.analysis.report.alfresco.Pagination;
import de.prinonor.powerfolder.server.analysis.report.alfresco.RepositoryData;
import de.prinonor.powerfolder.server.web.api.JSONUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.TagUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TagMigrationCache {
    private static final Logger LOGGER = Logger.getLogger(TagMigrationCache.class.getName());
    private static final int DEFAULT_ATTEMPTS = 3;
    /**
     * Matches nodes that have a tag or a title or description property; load combines it with the
     * ANCESTOR constraint and the type and aspect exclusions.
     */
    private static final String TAGGED_QUERY = "(=cm:taggable:* OR EXISTS:\"cm:title\" OR EXISTS:\"cm:description\")";

    private final AlfrescoClient restClient;
    /**
     * Keyed by node id; a node with no tags and a blank title and description is never stored.
     */
    private final ConcurrentMap<String, CachedEntry> entries;
    /**
     * Both counts stay -1 unless load sets them, so isIncomplete is false for a cache made by
     * create or createEmpty.
     */
    private volatile long reportedTotal = -1;
    private volatile long loadedCount = -1;
    private final AtomicLong updatedCount = new AtomicLong();
    private final boolean splitMultiValue;
    /**
     * Stays null until the first resolveTagNames call, then holds the fetched map for the life of
     * this instance.
     */
    private volatile Map<String, String> tagDictionary;
    /**
     * Records the node ids already merged, so a second mergeTags call for the same node does not
     * add to the counters again.
     */
    private final Set<String> processedIds = ConcurrentHashMap.newKeySet();
    /**
     * Keys are tag values lower-cased with Locale.ROOT, and values are tag ids, with "" standing
     * for a null id.
     */
    private final ConcurrentMap<String, String> tagLookup = new ConcurrentHashMap<>();
    private final AtomicLong totalDocs = new AtomicLong();
    private final AtomicLong addedFromTitle = new AtomicLong();
    private final AtomicLong addedFromDescription = new AtomicLong();
    private final AtomicLong skippedDuplicates = new AtomicLong();

    private static final int MAX_ATTEMPTS = 3;

    private TagMigrationCache(AlfrescoClient restClient,
                              Map<String, CachedEntry> entries,
                              boolean splitMultiValue) {
        this.restClient = Objects.requireNonNull(restClient, "restClient");
        this.entries = new ConcurrentHashMap<>(entries);
        this.splitMultiValue = splitMultiValue;
    }

    public static TagMigrationCache create(AlfrescoClient restClient) {
        return new TagMigrationCache(restClient, Collections.emptyMap(), false);
    }

    /**
     * Runs the combined tag/title/description query, retrying up to three times on failure.
     *
     * @param restClient  Alfresco REST client
     * @param docLibId    document library ID backing the ANCESTOR constraint
     * @return enumeration result with nodes from the combined query
     */
    private static EnumerationResult queryWithRetry(AlfrescoClient restClient, String docLibId) {
        // A RestClientException is rethrown at once without retry. Any other runtime failure waits
        // 2000 ms times the attempt number, so 2 s after the first and 4 s after the second. After
        // the third failure there is no wait, and the last exception is thrown.
        RuntimeException lastEx = null;
        for (int attempt = 1; attempt <= DEFAULT_ATTEMPTS; attempt++) {
            try {
                return enumerateTaggedNodes(
                        restClient,
                        docLibId,
                        TAGGED_QUERY,
                        " AND NOT TYPE:\"fm:forums\" AND NOT TYPE:\"fm:forum\" AND NOT TYPE:\"fm:topic\" AND NOT TYPE:\"fm:post\" AND NOT TYPE:\"cm:link\" AND NOT TYPE:\"app:filelink\" AND NOT TYPE:\"app:folderlink\" AND NOT ASPECT:\"cm:hidden\" AND NOT ASPECT:\"rn:rendition\" AND NOT ASPECT:\"cm:workingcopy\""
                );
            }  catch (AlfrescoClient.RestClientException e) {
                throw e;
            } catch (RuntimeException e) {
                lastEx = e;
                LOGGER.warning(String.format(
                        "TAGMIG combined tag/title/description query for %s failed on attempt %d/%d: %s",
                        docLibId, attempt, DEFAULT_ATTEMPTS, e.getMessage()));
                if (attempt < DEFAULT_ATTEMPTS) {
                    try {
                        Thread.sleep(2000L * attempt);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored, and the current failure is thrown
                        // instead of retrying.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                }
            }
        }
        throw lastEx;
    }

    static TagMigrationCache load(AlfrescoClient restClient, String docLibId,
                                  boolean splitMultiValue) {
        Objects.requireNonNull(docLibId, "docLibId");
        // This helper exists only to resolve tag names while building entries; its fetched
        // dictionary is not passed on, so the returned cache fetches its own if resolveTagNames is
        // called on it later.
        TagMigrationCache helper = createEmpty(restClient);
        Map<String, CachedEntry> built = new HashMap<>();
        EnumerationResult enumeration;
        try {
            enumeration = queryWithRetry(restClient, docLibId);
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "TAGMIG combined tag/title/description query failed for " + docLibId + " — falling back to tags only", e);
            // The tags-only fallback runs outside any try block, so its failure propagates to the
            // caller of load.
            enumeration = enumerateTaggedNodes(restClient, docLibId, "=cm:taggable:*",
                    " AND NOT TYPE:\"fm:forums\" AND NOT TYPE:\"fm:forum\" AND NOT TYPE:\"fm:topic\" AND NOT TYPE:\"fm:post\" AND NOT TYPE:\"cm:link\" AND NOT TYPE:\"app:filelink\" AND NOT TYPE:\"app:folderlink\" AND NOT ASPECT:\"cm:hidden\" AND NOT ASPECT:\"rn:rendition\" AND NOT ASPECT:\"cm:workingcopy\"");
        }
        for (AlfrescoNode node : enumeration.nodes) {
            CachedEntry entry = new CachedEntry(
                    helper.resolveTagNames(node),
                    getProperty(node,"cm:title"),
                    getProperty(node,"cm:description"));
            if (!entry.isEmpty()) {
                built.put(node.getId(), entry);
            }
        }
        TagMigrationCache cache = new TagMigrationCache(restClient, built,
                splitMultiValue);
        // These two counts let isIncomplete compare the search's reported total with the number of
        // unique nodes kept; for example, 250 reported and 248 loaded gives true.
        cache.reportedTotal = enumeration.reportedTotal;
        cache.loadedCount = enumeration.nodes.size();
        return cache;
    }

    /**
     * Creates an empty cache; the tag dictionary is loaded lazily through the client.
     *
     * @param restClient Alfresco REST client (used lazily for the tag dictionary)
     * @return an empty tag cache sharing the supplied client
     */
    public static TagMigrationCache createEmpty(AlfrescoClient restClient) {
        return new TagMigrationCache(restClient, Collections.emptyMap(), false);
    }

    int getEntryCount() {
        return entries.size();
    }

    long getTagCount() {
        return tagLookup.size();
    }

    /**
     * A null value is ignored. Values differing only in case share one key, and the later id
     * replaces the earlier one.
     */
    void registerTag(String tagValue, String tagId) {
        if (tagValue != null) {
            tagLookup.put(tagValue.toLowerCase(Locale.ROOT),
                    tagId != null ? tagId : "");
        }
    }

    Set<String> getTagNames() {
        return Collections.unmodifiableSet(tagLookup.keySet());
    }

    /**
     * @param tag Alfresco tag value
     * @return the value id, or null when unknown
     */
    String getTagValue(String tag) {
        // The lookup ignores case. It returns "" for a tag registered with a null id and null for
        // a tag never registered.
        return tag == null ? null : tagLookup.get(tag.toLowerCase(Locale.ROOT));
    }

    long getTotalDocs() {
        return totalDocs.get();
    }

    long getAddedFromTitle() {
        return addedFromTitle.get();
    }

    long getAddedFromDescription() {
        return addedFromDescription.get();
    }

    long getSkippedDuplicates() {
        return skippedDuplicates.get();
    }

    /**
     * @param nodeId    Alfresco node ID
     * @param fileName value whose normalized forms are excluded from the added tags
     * @return the merged JSON array, or null when the node is not cached
     */
    String mergeTags(String nodeId, String fileName) {
        // Returns null for a null id or an uncached node, and in that case the counters are not
        // touched.
        CachedEntry entry = nodeId == null ? null : entries.get(nodeId);
        if (entry == null) {
            return null;
        }
        // Cached tags are kept as they are, including any that repeat or match the file name; only
        // title and description values are filtered.
        List<String> tagList = new ArrayList<>(entry.tags);
        Set<String> existing = new HashSet<>();
        for (String tag : tagList) {
            existing.add(normalizeTag(tag));
        }

        int fromTitle = 0;
        int fromDescription = 0;
        int duplicates = 0;

        // Example: tags ["Invoice"], title "invoice", description "Report", fileName
        // "report.pdf". The title is skipped as a duplicate of the tag, and the description
        // because it equals the variant "report".
        Set<String> assetVariants = tagVariants(fileName);
        // The title goes first, so a value present in both title and description counts once as
        // added from the title and once as a duplicate for the description. Because isDuplicateTag
        // adds each accepted value to existing, a split title of "a; b; a" adds a and b and counts
        // one duplicate.
        for (String title : splitTags(entry.title)) {
            if (isDuplicateTag(title, assetVariants, existing)) {
                duplicates++;
            } else {
                tagList.add(title);
                fromTitle++;
            }
        }
        for (String description : splitTags(entry.description)) {
            if (isDuplicateTag(description, assetVariants, existing)) {
                duplicates++;
            } else {
                tagList.add(description);
                fromDescription++;
            }
        }

        String merged = TagUtil.toJson(tagList);
        // Counters change only when the JSON is non-null and this node id has not been merged
        // before; totalDocs grows by the number of cached tags, not by one.
        if (merged != null && processedIds.add(nodeId)) {
            totalDocs.addAndGet(entry.tags.size());
            addedFromTitle.addAndGet(fromTitle);
            addedFromDescription.addAndGet(fromDescription);
            skippedDuplicates.addAndGet(duplicates);
        }
        return merged;
    }

    public List<String> resolveTagNames(AlfrescoNode node) {
        if (node == null || node.getProperties() == null) {
            return List.of();
        }
        Object raw = node.getProperties().get("cm:taggable");
        // Anything other than a list under cm:taggable, including a missing property, yields no
        // names.
        if (!(raw instanceof List<?> refs)) {
            return List.of();
        }
        Map<String, String> dict = getTagDictionary();
        List<String> out = new ArrayList<>();
        for (Object ref : refs) {
            if (ref == null) {
                continue;
            }
            String s = ref.toString();
            int slash = s.lastIndexOf('/');
            String id = slash >= 0 ? s.substring(slash + 1) : s;
            String name = dict.get(id);
            if (name != null) {
                out.add(name);
            }
        }
        return out;
    }

    /**
     * Fetched lazily and only when needed
     *
     * @return a map of the tag ids to the tag names
     */
    private Map<String, String> getTagDictionary() {
        // Double-checked locking on the volatile field fetches the dictionary once per instance.
        // The map is kept even when the fetch failed and returned it empty, and it is not fetched
        // again.
        Map<String, String> dict = tagDictionary;
        if (dict == null) {
            synchronized (this) {
                dict = tagDictionary;
                if (dict == null) {
                    dict = fetchTagDictionary(restClient);
                    tagDictionary = dict;
                }
            }
        }
        return dict;
    }

    private static Map<String, String> fetchTagDictionary(AlfrescoClient restClient) {
        Map<String, String> map = new HashMap<>();
        try {
            List<RepositoryData> tags =
                    restClient.getList("/tags", new TypeReference<NodeListResponse<RepositoryData>>() {
                    });
            if (tags != null) {
                for (RepositoryData t : tags) {
                    // Tags without an id or a name are skipped, and a repeated id keeps the last
                    // name read.
                    if (t != null && t.getId() != null && t.getTag() != null) {
                        map.put(t.getId(), t.getTag());
                    }
                }
            }
            LOGGER.info("TAGMIG tag dictionary loaded: " + map.size() + " tag(s)");
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "TAGMIG tag dictionary load FAILED", e);
        }
        return map;
    }

    /**
     * @param restClient Alfresco REST client
     * @param docLibId   document library ID backing the ANCESTOR constraint
     * @param filter     extra AFTS filter appended to the default tagged query, or null
     * @return the deduplicated tagged nodes under the document library
     */
    public static List<AlfrescoNode> findTaggedNodes(AlfrescoClient restClient,
                                                     String docLibId, String filter) {
        // The filter is appended with no separator, so it must begin with its own operator, as in
        // " AND NOT ...".
        return enumerateTaggedNodes(restClient, docLibId, "=cm:taggable:*", filter).nodes;
    }

    boolean addNode(AlfrescoNode node) {
        if (node == null || node.getId() == null || node.getProperties() == null) {
            return false;
        }
        CachedEntry entry = new CachedEntry(
                resolveTagNames(node),
                getProperty(node, "cm:title"),
                getProperty(node, "cm:description"));
        if (entry.isEmpty()) {
            return false;
        }
        // An existing entry is never replaced, and only new inserts raise updatedCount; the loaded
        // and reported counts stay unchanged.
        if (entries.putIfAbsent(node.getId(), entry) == null) {
            updatedCount.incrementAndGet();
            return true;
        }
        return false;
    }

    long getReportedTotal() {
        return reportedTotal;
    }

    long getLoadedCount() {
        return loadedCount;
    }

    long getUpdatedCount() {
        return updatedCount.get();
    }

    boolean isIncomplete() {
        return reportedTotal > loadedCount;
    }

    private static final class CachedEntry {
        private final List<String> tags;
        private final String title;
        private final String description;

        private CachedEntry(List<String> tags, String title, String description) {
            this.tags = tags;
            this.title = title;
            this.description = description;
        }

        /**
         * An entry counts as empty only if it has no tags and both title and description are
         * blank.
         */
        private boolean isEmpty() {
            return tags.isEmpty() && StringUtils.isBlank(title)
                    && StringUtils.isBlank(description);
        }
    }

    private static final class EnumerationResult {
        private final List<AlfrescoNode> nodes;
        private final long reportedTotal;

        private EnumerationResult(List<AlfrescoNode> nodes, long reportedTotal) {
            this.nodes = nodes;
            this.reportedTotal = reportedTotal;
        }
    }

    /**
     * Pages through the search results; repeats the enumeration while fewer unique nodes
     * than reported were found and keeps the largest result.
     */
    private static EnumerationResult enumerateTaggedNodes(AlfrescoClient restClient,
                                                          String docLibId, String criterion,
                                                          String filter) {
        // The filter is concatenated straight after the criterion, and a null filter adds nothing.
        String query = "ANCESTOR:\"workspace://SpacesStore/" + docLibId + "\" AND "
                + criterion + (filter == null ? "" : filter);
        Map<String, AlfrescoNode> best = new HashMap<>();
        long bestReported = -1;
        // Each attempt pages the full result again from skip 0. For example, with 250 reported, an
        // attempt that finds 240 unique ids is retried, and a later one that finds 250 replaces it
        // and ends the loop. If all three attempts stay short, the largest set found is returned
        // anyway.
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            Map<String, AlfrescoNode> found = new HashMap<>();
            long reported = -1;
            int skipCount = 0;
            while (true) {
                NodeQueryResponse.NodePage page = fetchNodePage(restClient, query, skipCount);
                // A null or empty page ends paging, which also covers a null search response.
                if (page == null || page.getEntries() == null || page.getEntries().isEmpty()) {
                    break;
                }
                for (NodeQueryResponse.NodeWrapper wrapper : page.getEntries()) {
                    AlfrescoNode node = wrapper.getEntry();
                    if (node != null && node.getId() != null) {
                        // Ids seen on an earlier page keep their first node, so results that
                        // repeat across pages are counted once.
                        found.putIfAbsent(node.getId(), node);
                    }
                }
                Pagination pagination = page.getPagination();
                // The total is taken from the first page that has pagination, and later pages do
                // not change it.
                if (pagination != null && reported < 0) {
                    reported = pagination.getTotalItems();
                }
                if (pagination == null || !pagination.hasMoreItems()) {
                    break;
                }
                // skipCount moves forward by a fixed PAGE_SIZE, which matches the maxItems that
                // fetchNodePage requests.
                skipCount += AlfrescoClient.PAGE_SIZE;
            }
            // The highest total reported across attempts is kept, even if it came from an attempt
            // whose nodes were not kept.
            bestReported = Math.max(bestReported, reported);
            if (found.size() > best.size()) {
                best = found;
            }
            if (reported >= 0 && best.size() < reported) {
                LOGGER.info(String.format("TAGMIG tagged-node enumeration incomplete for %s: %d of %d unique, attempt %d/%d",
                        docLibId, best.size(), reported, attempt, MAX_ATTEMPTS));
            } else {
                // When this branch is reached the result is complete or no total was reported, so
                // the finish is logged only when more than one attempt was needed.
                if (attempt > 1 || reported >= 0 && best.size() < reported) {
                    LOGGER.info(String.format("TAGMIG node enumeration for %s finished with %d of %d reported item(s) after %d attempt(s)",
                            docLibId, best.size(), reported, attempt));
                }
                break;
            }
        }
        return new EnumerationResult(new ArrayList<>(best.values()), bestReported);
    }

    public static NodeQueryResponse.NodePage fetchNodePage(AlfrescoClient restClient,
                                                           String query, int skipCount) {
        NodeQuery nodeQuery = new NodeQuery();
        NodeQuery.QueryText queryText = new NodeQuery.QueryText();
        queryText.setQuery(query);
        nodeQuery.setQuery(queryText);
        NodeQuery.QueryPaging paging = new NodeQuery.QueryPaging();
        paging.setMaxItems(AlfrescoClient.PAGE_SIZE);
        paging.setSkipCount(skipCount);
        nodeQuery.setPaging(paging);
        // Properties are requested because resolveTagNames and getProperty read cm:taggable,
        // cm:title and cm:description from them.
        nodeQuery.setInclude(Collections.singletonList("properties"));
        nodeQuery.setFields(Arrays.asList("id", "name"));
        NodeQueryResponse response = restClient.search(JSONUtil.toJSON(nodeQuery),
                new TypeReference<NodeQueryResponse>() {
                });
        return response != null ? response.getList() : null;
    }

    /**
     * @param node Alfresco node
     * @param key  property key
     * @return property value as string, or null
     */
    private static String getProperty(AlfrescoNode node, String key) {
        if (node == null || node.getProperties() == null) {
            return null;
        }
        Object value = node.getProperties().get(key);
        // Non-string values come back in their toString form; for example, a list value becomes
        // the list's text.
        return value == null ? null : value.toString();
    }

    /**
     * @param value raw metadata value
     * @return trimmed tag values
     */
    private List<String> splitTags(String value) {
        if (StringUtils.isBlank(value)) {
            return Collections.emptyList();
        }
        // Splitting happens only when the cache was loaded with splitMultiValue, since create and
        // createEmpty pass false. For example, "A; ;B" gives [A, B], and without splitting it
        // stays a single trimmed value.
        if (splitMultiValue && value.indexOf(';') >= 0) {
            List<String> tags = new ArrayList<>();
            for (String part : value.split(";")) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    tags.add(trimmed);
                }
            }
            return tags;
        }
        return Collections.singletonList(value.trim());
    }

    /**
     * @param candidate     tag from the metadata
     * @param alsoExcluded  additional normalized tags to exclude
     * @param seen          normalized tags already accepted
     * @return true when the tag should not be added
     */
    private static boolean isDuplicateTag(String candidate, Set<String> alsoExcluded,
                                          Set<String> seen) {
        String normalized = normalizeTag(candidate);
        // A blank value or one equal to a file-name variant is reported as a duplicate. Otherwise
        // the value is added to seen, so an accepted value blocks the same value later in the
        // merge.
        if (normalized.isEmpty() || alsoExcluded.contains(normalized)) {
            return true;
        }
        return !seen.add(normalized);
    }

    /**
     * @param fileName value to derive the variants from
     * @return its variants: the trimmed form and the form before its last '.'
     */
    private static Set<String> tagVariants(String fileName) {
        Set<String> variants = new HashSet<>();
        if (StringUtils.isBlank(fileName)) {
            return variants;
        }
        String trimmed = fileName.trim();
        variants.add(normalizeTag(trimmed));
        int dot = trimmed.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".bashrc" whole, and "report.final.pdf" gives
        // both "report.final.pdf" and "report.final".
        if (dot > 0) {
            variants.add(normalizeTag(trimmed.substring(0, dot)));
        }
        return variants;
    }

    private static String normalizeTag(String tag) {
        // Null becomes "", which isDuplicateTag treats as a duplicate.
        return tag == null ? "" : tag.trim().toLowerCase(Locale.ROOT);
    }
}
