/*
 * Store contract for the per-folder settings rows, which tie a folder to its server, storage path,
 * organization, sync profile and statistics. Besides lookups and counts, it has bulk operations
 * that act on every folder of a server or sync profile except one folder id, given as foidExcept.
 * Some methods report failure through their return value instead of an exception:
 * unsetServerExcept gives -1 and getTotalStorage gives {-1, -1}. Callers must check for those
 * values before using them as counts or sizes.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.disk.FolderStatistic;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stored settings of the folders: the server a folder is mounted on, its
 * storage location, organization and statistics.
 */
public interface FolderSettingsDao extends GenericDAO<FolderSettings> {

    /**
     * @return the settings of all folders.
     */
    Collection<FolderSettings> findAll();

    /**
     * @param server
     *            the server, null for the folders on no server.
     */
    Collection<FolderSettings> findByServer(ServerInfo server);

    /**
     * @return the settings of the account's folders on the server (null: on
     *         no server).
     */
    Collection<FolderSettings> findByAccount(Account account, ServerInfo server);

    /**
     * Answers per folder from its stored settings.
     */
    boolean isStoredInCloud(FolderInfo foInfo);

    boolean isStoredInFederation(FolderInfo foInfo);

    /**
     * Takes any number of folder ids in one call; the result is a Collection of the settings found
     * for them.
     */
    Collection<FolderSettings> findByIds(String... foids);

    /**
     * @return the number of stored folder settings.
     */
    int count();

    /**
     * @return the number of folders on the server, without the one of id
     *         foidExcept (null: all of them).
     */
    int countOnServerExcept(ServerInfo server, String foidExcept);

    /**
     * Counts by a StoragePath, the same type the settings use for their storage location.
     */
    int countByBasePathPrefix(StoragePath sp);

    int countByOrganization(Organization org);

    Collection<FolderSettings> findByFilter(FolderSettingsFilterModel filter);

    boolean hasFolderUnderPath(String path);

    /**
     * Takes the folders off the server, except the one of id foidExcept.
     *
     * @return the number of folders changed, -1 on failure.
     */
    int unsetServerExcept(ServerInfo server, String foidExcept);

    /**
     * Follows the same except pattern as unsetServerExcept and countOnServerExcept: the folder of
     * id foidExcept is left out.
     */
    int updateSyncProfileExcept(SyncProfile sp, String foidExcept);

    boolean hasBlocks(String foid);

    /**
     * @return the server the folder (or its top folder) is mounted on, null if
     *         none.
     */
    ServerInfo findServerOfFolder(FolderInfo fi);

    /**
     * Bulk delete keyed by server; the int result is for the caller to read.
     */
    int deleteByServer(ServerInfo serverInfo);

    FolderSettings findByBasePath(String basePath);

    /**
     * Resolves a whole batch of folders in one call, returning their statistics keyed by
     * FolderInfo.
     */
    Map<FolderInfo, FolderStatisticInfo> getStatistics(Collection<FolderInfo> foInfos);

    /**
     * @return used and archived storage of the folders: {used, archived};
     *         {-1, -1} on failure.
     */
    long[] getTotalStorage(String... foids);

    /**
     * @return true if the statistics in the database were changed.
     */
    boolean updateStatistics(FolderStatistic folderStatistic);

    /**
     * Returns a List of whole settings rows, selected by the state of their statistics.
     */
    List<FolderSettings> findEmptyStatistics();
}
