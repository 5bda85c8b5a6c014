package de.prinonor.powerfolder.server.analysis;

import de.prinonor.powerfolder.server.migration.report.MigrationReport;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Progress and status of a running analysis.
 *
 * {@link #getStatus()} returns one of:
 * <ul>
 *   <li>{@code RUNNING} - analysis in progress (endDate is null)</li>
 *   <li>{@code CANCELLED} - set via {@link #setCancelled(boolean)}</li>
 *   <li>{@code FAILED} - error recorded via
 *       {@link #setErrorMessage(String)}</li>
 *   <li>{@code FINISHED} - normal completion (endDate is set, no
 *       cancellation, no error)</li>
 * </ul>
 */
public class AnalysisReport implements Serializable {

    /**
     * Minimum progress once the groups, tags or summary step is running.
     */
    private static final int SUMMARY_MIN_PROGRESS = 85;

    /** Share of the progress bar for processed users. */
    private static final int USERS_WEIGHT = 25;

    /** Share of the progress bar for processed sites. */
    private static final int SITES_WEIGHT = 60;

    /** Maximum value returned by {@link #getProgress()}. */
    private static final long MAX_PROGRESS = 100L;

    /**
     * Volatile and atomic fields let other threads read status and progress while the analysis
     * thread updates them without locking.
     */
    private final Date startDate;
    private volatile Date endDate;

    private volatile boolean cancelled = false;

    /** Whether document details are included in the analysis. */
    private final boolean includeDocumentDetails;

    // ---- Sites (0-60 %) -------------------------------------------------

    private final AtomicInteger sitesProcessed = new AtomicInteger();
    private final AtomicInteger sitesTotal = new AtomicInteger();

    // ---- Users (0-25 %) -------------------------------------------------

    private final AtomicInteger usersProcessed = new AtomicInteger();
    private final AtomicInteger usersTotal = new AtomicInteger();

    private volatile String currentStep = "Initializing";
    private volatile MigrationReport result;
    private volatile String errorMessage;

    public AnalysisReport(boolean includeDocumentDetails) {
        this.includeDocumentDetails = includeDocumentDetails;
        this.startDate = new Date();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isIncludeDocumentDetails() {
        return includeDocumentDetails;
    }

    public int getSitesProcessed() {
        return sitesProcessed.get();
    }

    public void incrementSitesProcessed() {
        sitesProcessed.incrementAndGet();
    }

    public int getSitesTotal() {
        return sitesTotal.get();
    }

    public void setSitesTotal(int total) {
        sitesTotal.set(total);
    }

    public int getUsersProcessed() {
        return usersProcessed.get();
    }

    public void incrementUsersProcessed() {
        usersProcessed.incrementAndGet();
    }

    /**
     * Unlike the site counter, the user count can be overwritten as well as incremented.
     */
    public void setUsersProcessed(int count) {
        usersProcessed.set(count);
    }

    public int getUsersTotal() {
        return usersTotal.get();
    }

    public void setUsersTotal(int total) {
        usersTotal.set(total);
    }

    public String getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(String step) {
        this.currentStep = step;
    }

    public MigrationReport getResult() {
        return result;
    }

    public void setResult(MigrationReport result) {
        this.result = result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Records a fatal error. Once set, {@link #getStatus()}
     * starts returning {@code FAILED}.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Progress-bar value in the range {@code 0..100}:
     * <ul>
     *   <li>up to 60 % for processed sites</li>
     *   <li>up to 25 % for processed users</li>
     *   <li>at least 85 % once the groups, tags or summary step runs,
     *       100 % when complete</li>
     * </ul>
     */
    public int getProgress() {
        // Example: 30 of 60 sites gives 30*60/60 = 30, and 10 of 40 users gives 10*25/40 = 6 (6.25
        // truncated), for 36 in total. A total of 0 contributes nothing instead of dividing by
        // zero.
        int progress = 0;
        int st = sitesTotal.get();
        if (st > 0) {
            // Integer division rounds each share down, so a share reaches its full weight only
            // when processed equals total. A processed count above total can push the sum past
            // 100, which the final min caps.
            progress += (sitesProcessed.get() * SITES_WEIGHT) / st;
        }
        int ut = usersTotal.get();
        if (ut > 0) {
            progress += (usersProcessed.get() * USERS_WEIGHT) / ut;
        }

        // step-boost so the tail (share groups / tags) is visible
        String step = currentStep;
        // The step is read once into a local so both checks see the same text while another thread
        // may change it. It must never be null. The matching is case-sensitive substring matching,
        // so step names need these lowercase words.
        if (step.contains("groups") || step.contains("tags") || step.contains("summary")) {
            progress = Math.max(progress, SUMMARY_MIN_PROGRESS);
        }

        // Final step reserves 100 %
        if (step.contains("complete")) {
            // "complete" overrides everything else, including the 85 floor.
            progress = (int) MAX_PROGRESS;
        }

        return Math.min(progress, (int) MAX_PROGRESS);
    }

    /**
     * Returns the current status. See class javadoc for the mapping.
     */
    public String getStatus() {
        // Cancellation wins over an error, and an error wins over endDate. A cancelled run that
        // also set an error reports CANCELLED.
        if (cancelled) {
            return "CANCELLED";
        }
        if (errorMessage != null) {
            return "FAILED";
        }
        return endDate == null ? "RUNNING" : "FINISHED";
    }

    @Override
    public String toString() {
        // Status, progress and the counters are read one after another. Under concurrent updates
        // they may come from slightly different moments.
        return "AnalysisReport{"
            + "status=" + getStatus()
            + ", currentStep='" + currentStep + '\''
            + ", progress=" + getProgress() + "%"
            + ", sitesProcessed=" + sitesProcessed + "/" + sitesTotal
            + ", usersProcessed=" + usersProcessed + "/" + usersTotal
            + ", includeDocumentDetails=" + includeDocumentDetails
            + '}';
    }
}
