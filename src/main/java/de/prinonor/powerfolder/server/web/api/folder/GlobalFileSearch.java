/*
 * Gathers files across every folder of an account that this server has joined. Each folder's DAO
 * is queried with criteria limited to that one folder, and the results are merged in memory.
 * hostedFolders supplies the folders and allFiles supplies every non-deleted entry. The public
 * methods filter, sort and trim the merged list with limit, so a result cap applies to the
 * combined list rather than to each folder. suggestValuesOfHostedFolders turns the same entries
 * into value counts for completing a search term.
 */
package de.prinonor.powerfolder.server.web.api.folder;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.dao.FileInfoCriteria;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.servlet.RequestUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Searches the files of all folders of an account that this server hosts (the folders it has
 * joined), in this server's view of each folder.
 */
public class GlobalFileSearch extends PFComponent {

    /** Fields {@link #suggestValuesOfHostedFolders} knows. */
    static final String FIELD_NAME = "name";
    /**
     * The field argument is trimmed and lower-cased before it is matched against these strings, so
     * " Tag " selects FIELD_TAG.
     */
    static final String FIELD_EXTENSION = "extension";
    static final String FIELD_TAG = "tag";

    public GlobalFileSearch(Controller controller) {
        super(controller);
    }

    /**
     * @param account
     * @param criteria
     *            directory, order and number of results; the domains are set here
     * @return the files (not deleted) matching the criteria in the account's folders hosted
     *         here, in the criteria's order (by name by default), at most
     *         criteria.getMaxResults() if that is above 0.
     */
    public List<FileInfo> searchHostedFiles(Account account, FileInfoCriteria criteria) {
        List<FileInfo> result = new ArrayList<>();
        for (Folder folder : hostedFolders(account)) {
            // This changes the caller's criteria object. Its domains are reset to each folder in
            // turn, so after the call it names only the last hosted folder.
            criteria.clearDomains();
            criteria.addMySelf(folder);
            for (FileInfo fileInfo : folder.getDAO().findFilesFast(criteria)) {
                if (!fileInfo.isDeleted()) {
                    result.add(fileInfo);
                }
            }
        }
        // Sorting runs once on the merged list, because each folder's query orders only its own
        // files.
        result.sort(RequestUtil.getFileInfoComparator(null, criteria));
        // The cap is applied last, so the top entries across all folders are kept, not a quota per
        // folder.
        return limit(result, criteria.getMaxResults());
    }

    /**
     * @param account
     * @param maxResults
     *            the most files wanted, 0 or less for all
     * @return the account's files (no directories, not deleted) in the folders hosted here,
     *         latest modification first.
     */
    public List<FileInfo> recentFiles(Account account, int maxResults) {
        List<FileInfo> result = new ArrayList<>();
        for (FileInfo fileInfo : allFiles(account)) {
            // Directories and files without a modification date are dropped, so the comparator
            // below only ever sees non-null dates.
            if (fileInfo.isFile() && fileInfo.getModifiedDate() != null) {
                result.add(fileInfo);
            }
        }
        // Newest first: modification times 10, 30 and 20 come out as 30, 20, 10.
        result.sort(Comparator.comparing(FileInfo::getModifiedDate,
            Comparator.nullsLast(Comparator.<Date>reverseOrder())));
        return limit(result, maxResults);
    }

    /**
     * Completes a search term: the values of a field that start with the term (any case), with
     * the number of files having each value, most frequent first.
     *
     * @param account
     * @param field
     *            "name" (file name), "extension" or "tag"
     * @param term
     *            the start of the value, blank for any
     * @param maxResults
     *            the most values wanted, 0 or less for all
     * @return value to number of files; empty for an unknown field.
     */
    public Map<String, Integer> suggestValuesOfHostedFolders(Account account, String field,
        String term, int maxResults)
    {
        if (field == null) {
            return new LinkedHashMap<>();
        }
        String f = field.trim().toLowerCase(Locale.ROOT);
        // A null or blank term becomes the empty prefix. Every value starts with it, so all values
        // are counted.
        String prefix = term != null ? term.trim().toLowerCase(Locale.ROOT) : "";
        Map<String, Integer> counts = new HashMap<>();
        for (FileInfo fileInfo : allFiles(account)) {
            if (!fileInfo.isFile()) {
                continue;
            }
            List<String> values = new ArrayList<>(1);
            // An unknown field makes the method return an empty map at the first entry. With no
            // entries the loop never runs, and the empty counts also give an empty map.
            switch (f) {
                case FIELD_NAME:
                    values.add(fileInfo.getFilenameOnly());
                    break;
                case FIELD_EXTENSION:
                    // Extensions are lower-cased before counting, so "PDF" and "pdf" merge into
                    // one key. Names and tags keep their case, so "Report" and "report" are
                    // counted separately.
                    values.add(fileInfo.getExtension().toLowerCase(Locale.ROOT));
                    break;
                case FIELD_TAG:
                    values.addAll(fileInfo.getTagsList());
                    break;
                default:
                    return new LinkedHashMap<>();
            }
            for (String value : values) {
                // Null and empty values are never suggested. The comparison is case-insensitive,
                // so the term "re" matches "Report".
                if (value != null && !value.isEmpty()
                    && value.toLowerCase(Locale.ROOT).startsWith(prefix))
                {
                    counts.merge(value, 1, Integer::sum);
                }
            }
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        // Highest count comes first and ties go by key in ascending order. For example {txt=1,
        // pdf=3, doc=3} becomes doc=3, pdf=3, txt=1, and the LinkedHashMap below keeps that order.
        entries.sort(Map.Entry.<String, Integer>comparingByValue().reversed()
            .thenComparing(Map.Entry.comparingByKey()));
        Map<String, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> e : limit(entries, maxResults)) {
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    /**
     * @return every entry (all directories) of the account's folders hosted here, not deleted.
     */
    private List<FileInfo> allFiles(Account account) {
        List<FileInfo> files = new ArrayList<>();
        for (Folder folder : hostedFolders(account)) {
            // Each folder gets a fresh criteria object naming only that folder, so no order or cap
            // applies and directories are included.
            FileInfoCriteria criteria = new FileInfoCriteria();
            criteria.addMySelf(folder);
            for (FileInfo fileInfo : folder.getDAO().findFilesFast(criteria)) {
                if (!fileInfo.isDeleted()) {
                    files.add(fileInfo);
                }
            }
        }
        return files;
    }

    /**
     * @return the account's folders this server has joined.
     */
    private List<Folder> hostedFolders(Account account) {
        List<Folder> folders = new ArrayList<>();
        if (account == null) {
            return folders;
        }
        Collection<FolderInfo> folderInfos = account.getFolders();
        for (FolderInfo folderInfo : folderInfos) {
            // getFolder gives null for a folder of the account that this server has not joined,
            // and such folders are skipped.
            Folder folder = getController().getFolderRepository().getFolder(folderInfo);
            if (folder != null) {
                folders.add(folder);
            }
        }
        return folders;
    }

    /**
     * When no cap applies (maxResults 0 or less, or the size within it), the list itself is
     * returned. Otherwise a copy of the first entries is returned: 10 entries with maxResults 3
     * give 3, and with 0 give all 10.
     */
    private static <T> List<T> limit(List<T> list, int maxResults) {
        return maxResults > 0 && list.size() > maxResults
            ? new ArrayList<>(list.subList(0, maxResults))
            : list;
    }
}
