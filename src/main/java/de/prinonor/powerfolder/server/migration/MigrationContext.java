/*
 * Holds the mutable state of one job. Its fixed inputs come from the constructor, and its state
 * and end time are volatile. Thread-safe collections are filled by workers: each registers a
 * progress entry per key, adds folder bindings as results and marks its site done. isComplete
 * combines the state with the done set. The cancel token handed in here is the same object every
 * phase checks.
 */
package de.prinonor.powerfolder.server.migration;

import de.prinonor.powerfolder.server.migrationreport.MigrationJobStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One migration job (a site run or the account pre-migration): its sites, state, times, the
 * progress entry of each running site, the result of each finished site and its cancel token.
 * Site workers update it in parallel.
 */
public final class MigrationContext {

    private final String id;
    private final List<String> selectedSites;
    private final MigrationJobStore stats;
    private final ServerContext cancelToken;
    private final boolean accountsOnly;
    private final Date startedAt = new Date();
    /**
     * The LinkedHashMap keeps registration order. getEntryMap hands out this live map, so code
     * iterating it must hold synchronized on the map, or a worker registering meanwhile can cause
     * ConcurrentModificationException.
     */
    private final Map<String, MigrationEntry> entries = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Copy-on-write lets workers append without locks, and a reader iterating the list sees a
     * fixed snapshot.
     */
    private final List<FolderBinding> bindings = new CopyOnWriteArrayList<>();
    private final Set<String> doneSites = ConcurrentHashMap.newKeySet();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a state set by one thread is seen by others calling getState or isComplete.
     */
    private volatile MigrationState state = MigrationState.RUNNING;
    private volatile Date endedAt;

    public MigrationContext(String id, List<String> siteIds, MigrationJobStore stats,
        ServerContext cancelToken, boolean accountsOnly)
    {
        this.id = id;
        // Copied and wrapped, so later changes to the caller's list never alter the job; a null
        // list throws NullPointerException here.
        this.selectedSites = Collections.unmodifiableList(new ArrayList<>(siteIds));
        this.stats = stats;
        this.cancelToken = cancelToken;
        this.accountsOnly = accountsOnly;
    }

    public String getId() {
        return id;
    }

    /** @return the short names of the sites of this job; empty for the account pre-migration */
    public List<String> getSelectedSites() {
        return selectedSites;
    }

    /** @return the site of a one-site job, null otherwise */
    public String getSiteId() {
        // Example: ["a"] gives "a", while [] and ["a","b"] both give null.
        return selectedSites.size() == 1 ? selectedSites.get(0) : null;
    }

    public boolean isAccountsOnly() {
        return accountsOnly;
    }

    public ServerContext getCancelToken() {
        return cancelToken;
    }

    /** @return the migration statistics the phases of this job count into */
    public MigrationJobStore getStats() {
        return stats;
    }

    public MigrationState getState() {
        return state;
    }

    public void setState(MigrationState state) {
        this.state = state;
    }

    public Date getStartedAt() {
        return startedAt;
    }

    public Date getEndedAt() {
        return endedAt;
    }

    public void setEndedAt(Date endedAt) {
        this.endedAt = endedAt;
    }

    public void markSiteDone(String siteId) {
        // A set, so marking the same site twice counts once; ids outside the selection are stored
        // but never affect isComplete.
        doneSites.add(siteId);
    }

    /** @return true once the job left RUNNING or every selected site is done */
    public boolean isComplete() {
        // Here && binds tighter than ||, so any non-RUNNING state is complete. While RUNNING, a
        // selection [a,b] with done {a} gives false and {a,b} gives true. An empty selection stays
        // incomplete until the state changes.
        return state != MigrationState.RUNNING || doneSites.containsAll(selectedSites)
            && !selectedSites.isEmpty();
    }

    /** Adds the progress entry of a site (or of the account run) under its key. */
    public void register(String key, MigrationEntry entry) {
        entries.put(key, entry);
    }

    public void unregister(String key) {
        entries.remove(key);
    }

    /** @return the live map of progress entries (phases look up their site's entry in it) */
    public Map<String, MigrationEntry> getEntryMap() {
        return entries;
    }

    public void addResult(FolderBinding binding) {
        bindings.add(binding);
    }

    public List<FolderBinding> getFolderBindings() {
        return bindings;
    }

    /** @return the job's messages for the dashboard */
    public List<String> getMessages() {
        return messages;
    }
}
