/*
 * Persistent per-folder record, keyed by the folder's id, which the constructor copies once; the
 * folder reference itself can be replaced later. Mount state is just the server reference, from
 * which isStoredInCloud and isStoredInFederation are derived. The setters for base path, sync
 * profile and archive versions return whether they stored a new value, so callers can tell when
 * anything changed. Storage statistics are nullable columns that the getters report as 0 and
 * loadStatistic reports as -1, and blocks is a counter that never drops below zero.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * The stored settings of a folder on the server side: the server it is
 * mounted on (null: none), where it is stored, its organization, sync
 * profile, archive versions, moderation, storage statistics and the blocks
 * that keep it from being moved. The id is the folder's id.
 */
@Entity
@Table(name = "FolderSettings")
public class FolderSettings implements Serializable {

    private static final long serialVersionUID = 100L;

    /**
     * Taken from the folder at construction; setFolder does not update it.
     */
    @Id
    @Column(length = 255)
    private String id;

    @ManyToOne
    @JoinColumn(name = "folder_id")
    private FolderInfo folder;

    @ManyToOne
    @JoinColumn(name = "server_id")
    private ServerInfo server;

    @Column(length = 2048)
    private String basePath;

    @Column(length = 255)
    private String organizationOID;

    private boolean moderated;

    @Column(length = 1024)
    private String syncProfile;

    private int archiveVersions;

    /**
     * Stays null until first set; the getter turns a null into 0, while loadStatistic turns it
     * into -1.
     */
    private Long usedStorage;

    private Long archivedStorage;

    private Long itemsCount;

    /**
     * Number of ongoing operations holding the folder in place; it changes only through block and
     * unblock.
     */
    private int blocks;

    protected FolderSettings() {
        // For Hibernate
    }

    /**
     * New settings of the folder, on no server.
     */
    public FolderSettings(FolderInfo folder) {
        // The key is copied once, so the record keeps it even if another folder object is set
        // later.
        this.id = folder.getId();
        this.folder = folder;
    }

    /**
     * @return the id of the folder.
     */
    public String getId() {
        return id;
    }

    public FolderInfo getFolder() {
        return folder;
    }

    public void setFolder(FolderInfo folder) {
        this.folder = folder;
    }

    /**
     * @return the server the folder is mounted on, null if none.
     */
    public ServerInfo getServer() {
        return server;
    }

    /**
     * @param server
     *            the server the folder is mounted on, null to unmount.
     */
    public void setServer(ServerInfo server) {
        this.server = server;
    }

    /**
     * @return true if the folder is mounted on a server (own cluster or
     *         federated service).
     */
    public boolean isStoredInCloud() {
        // Any server counts here, whether it belongs to the own cluster or is a federated service.
        return server != null;
    }

    /**
     * @return true if the folder is mounted on a federated service.
     */
    public boolean isStoredInFederation() {
        // Storage in the federation implies storage in the cloud, but not the other way round.
        return server != null && server.isFederatedService();
    }

    /**
     * @return the directory the folder is stored in, null if unknown.
     */
    public Path getBasePath() {
        // A blank string also counts as unknown, so "" and " " give null rather than an empty
        // relative path.
        return StringUtils.isBlank(basePath) ? null : Paths.get(basePath);
    }

    /**
     * @return the directory the folder is stored in as written, null if
     *         unknown.
     */
    public String getStoragePathAsString() {
        return basePath;
    }

    /**
     * @param basePath
     *            the directory the folder is stored in, null if unknown.
     * @return true if it changed.
     */
    public boolean setBasePath(String basePath) {
        // Null-aware comparison: setting null over null, or the same string again, reports no
        // change.
        if (Objects.equals(this.basePath, basePath)) {
            return false;
        }
        this.basePath = basePath;
        return true;
    }

    public String getOrganizationOID() {
        return organizationOID;
    }

    public void setOrganizationOID(String organizationOID) {
        this.organizationOID = organizationOID;
    }

    public boolean isModerated() {
        return moderated;
    }

    public void setModerated(boolean moderated) {
        this.moderated = moderated;
    }

    /**
     * @return the sync profile as field list, null if none stored.
     */
    public String getSyncProfile() {
        return syncProfile;
    }

    /**
     * @param syncProfile
     *            the sync profile as field list.
     * @return true if it changed.
     */
    public boolean setSyncProfile(String syncProfile) {
        if (Objects.equals(this.syncProfile, syncProfile)) {
            return false;
        }
        this.syncProfile = syncProfile;
        return true;
    }

    /**
     * @return the number of versions the archive keeps per file.
     */
    public int getArchiveVersions() {
        return archiveVersions;
    }

    /**
     * @return true if it changed.
     */
    public boolean setArchiveVersions(int archiveVersions) {
        // New settings start at 0, so setting 0 on them reports no change.
        if (this.archiveVersions == archiveVersions) {
            return false;
        }
        this.archiveVersions = archiveVersions;
        return true;
    }

    /**
     * @return the bytes the folder's files take, 0 if unknown. Never null.
     */
    public Long getUsedStorage() {
        // A null column is reported as 0, so this getter cannot tell unknown from empty, but
        // loadStatistic can.
        return usedStorage != null ? usedStorage : 0L;
    }

    public void setUsedStorage(long usedStorage) {
        this.usedStorage = usedStorage;
    }

    /**
     * @return the bytes the folder's archive takes, 0 if unknown. Never null.
     */
    public Long getArchivedStorage() {
        return archivedStorage != null ? archivedStorage : 0L;
    }

    public void setArchivedStorage(long archivedStorage) {
        this.archivedStorage = archivedStorage;
    }

    /**
     * @return the number of files in the folder, null if unknown.
     */
    public Long getItemsCount() {
        // Unlike the storage getters, this one passes a null through.
        return itemsCount;
    }

    public void setItemsCount(long itemsCount) {
        this.itemsCount = itemsCount;
    }

    /**
     * @return the stored statistics, null if none were stored yet.
     */
    public FolderStatisticInfo loadStatistic() {
        // If nothing was ever stored, the result is null; if any value is set, each missing one
        // becomes -1.
        if (usedStorage == null && archivedStorage == null && itemsCount == null) {
            return null;
        }
        FolderStatisticInfo stat = new FolderStatisticInfo(folder);
        stat.setTotalSize(usedStorage != null ? usedStorage : -1L);
        stat.setArchiveSize(archivedStorage != null ? archivedStorage : -1L);
        // intValue keeps only the low 32 bits, so counts up to 2147483647 pass through unchanged.
        stat.setTotalFilesCount(itemsCount != null ? itemsCount.intValue() : -1);
        // Copied whatever its value, since the counter is a plain int and never null.
        stat.setBlocks(blocks);
        return stat;
    }

    /**
     * @return the number of operations that currently keep the folder from
     *         being moved.
     */
    public int getBlocks() {
        return blocks;
    }

    public boolean isBlocked() {
        return blocks > 0;
    }

    /**
     * Adds a block: an operation that keeps the folder from being moved.
     */
    public void block() {
        // Each block needs its own unblock: two blocks followed by one unblock leave the folder
        // blocked.
        blocks++;
    }

    /**
     * Removes a block, if any.
     */
    public void unblock() {
        // Extra unblock calls stop at 0 instead of going negative, so the next block blocks the
        // folder right away.
        if (blocks > 0) {
            blocks--;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equal by id only, and only when the id is set; folder, server and statistics are
        // ignored.
        return obj instanceof FolderSettings && id != null
            && id.equals(((FolderSettings) obj).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Blocks are shown only when positive.
        return "FolderSettings [" + (folder != null ? folder.getName() : "")
            + "/" + id + ", server=" + (server != null ? server.getName() : null)
            + ", basePath=" + basePath + ", organizationOID=" + organizationOID
            + (blocks > 0 ? ", blocks=" + blocks : "") + "]";
    }
}
