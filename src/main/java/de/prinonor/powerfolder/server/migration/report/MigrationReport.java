/*
 * Holds one analysis result as a serializable bean. The folder and file lists have no setters, so
 * callers fill them in place through their getters. The job and detail lists, the server info and
 * the counters are replaced through setters. Every getter returns the live list, so a caller's
 * changes show in the report.
 */
package de.prinonor.powerfolder.server.migration.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The result of an Alfresco analysis: repository info, sites (folders), users (files), groups
 * (jobs), tags (details) and the statistics over them.
 */
public class MigrationReport implements Serializable {
    private static final long serialVersionUID = 1L;

    private ServerInfo2 serverInfo;
    /**
     * Synchronized, unlike the job and detail lists, so concurrent adds through getFolders or
     * getFiles are serialized; iterating still needs a lock on the list itself.
     */
    private List<MigrationRecord> folders = Collections.synchronizedList(new ArrayList<>());
    private List<FileRecord> files = Collections.synchronizedList(new ArrayList<>());
    private List<TreeNode> jobs = new ArrayList<>();
    private List<Detail> details = new ArrayList<>();
    private Counters stats;

    public ServerInfo2 getServerInfo() { return serverInfo; }
    public void setServerInfo(ServerInfo2 serverInfo) { this.serverInfo = serverInfo; }
    /** @return the analysed sites */
    public List<MigrationRecord> getFolders() { return folders; }
    /** @return the repository's users */
    public List<FileRecord> getFiles() { return files; }
    /** @return the repository's groups as trees */
    public List<TreeNode> getJobs() { return jobs; }
    /**
     * A null argument becomes a fresh empty list, so getJobs never returns null; the same holds
     * for setDetails.
     */
    public void setJobs(List<TreeNode> jobs) { this.jobs = jobs != null ? jobs : new ArrayList<>(); }
    /** @return the repository's tags */
    public List<Detail> getDetails() { return details; }
    public void setDetails(List<Detail> details) { this.details = details != null ? details : new ArrayList<>(); }
    public Counters getStats() { return stats; }
    public void setStats(Counters stats) { this.stats = stats; }
}
