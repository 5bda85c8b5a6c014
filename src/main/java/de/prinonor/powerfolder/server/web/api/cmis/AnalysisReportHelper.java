/*
 * Tracks one analysis report per controller in memory and mirrors it to a single file in the
 * misc-files location. startAnalysis opens a report; the running analysis calls checkpoint to save
 * progress and finishAnalysis to stamp the end date and save. getReport serves the live report or,
 * after a restart, the one read back from disk. A report counts as running while its end date is
 * null, and all map access locks on the map.
 */
package de.prinonor.powerfolder.server.web.api.cmis;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.server.analysis.AnalysisReport;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the report of the CMIS (Alfresco) analysis of a controller: at most one analysis runs
 * at a time; the report is kept in memory and written to
 * &lt;data folder&gt;/migration/analysis_report.ser, so the last result survives a restart.
 */
public final class AnalysisReportHelper {

    private static final Logger LOG = Logger.getLogger(AnalysisReportHelper.class.getName());

    static final String REPORT_FILE = "analysis_report.ser";

    /**
     * A WeakHashMap lets a discarded controller be collected along with its report. It is not
     * thread-safe by itself, hence every access locks on it.
     */
    private static final Map<Controller, AnalysisReport> REPORTS = new WeakHashMap<>();

    private AnalysisReportHelper() {
    }

    /**
     * Starts a new analysis with a fresh report, unless one is running.
     *
     * @param controller
     * @param includeDocumentDetails
     *            whether the analysis records the documents
     * @return false if another analysis is running.
     */
    public static boolean startAnalysis(Controller controller, boolean includeDocumentDetails) {
        synchronized (REPORTS) {
            AnalysisReport current = REPORTS.get(controller);
            // A report with an end date, or no report at all, lets a new analysis start and
            // replaces the report in memory. The file keeps the old report until the next write.
            if (current != null && current.getEndDate() == null) {
                return false;
            }
            REPORTS.put(controller, new AnalysisReport(includeDocumentDetails));
            return true;
        }
    }

    /**
     * @return the report of the running or last analysis (read from disk after a restart), null
     *         if there was none.
     */
    public static AnalysisReport getReport(Controller controller) {
        synchronized (REPORTS) {
            AnalysisReport report = REPORTS.get(controller);
            if (report == null) {
                // Disk is only consulted when memory holds nothing, e.g. after a restart. A report
                // read back is cached in the map, so later calls see the same object.
                report = readPersistedReport(controller);
                if (report != null) {
                    if (report.getEndDate() == null) {
                        // The analysis was interrupted by the restart and no longer runs
                        report.setEndDate(new java.util.Date());
                    }
                    REPORTS.put(controller, report);
                }
            }
            return report;
        }
    }

    /**
     * Ends the running analysis (sets its end date) and writes the report.
     */
    public static void finishAnalysis(Controller controller) {
        AnalysisReport report;
        synchronized (REPORTS) {
            // The lock covers only the lookup; the end date is set and the file written outside
            // it.
            report = REPORTS.get(controller);
        }
        if (report == null) {
            return;
        }
        // An end date that is already set is kept, so a second call does not move it.
        if (report.getEndDate() == null) {
            report.setEndDate(new java.util.Date());
        }
        persistReport(controller);
    }

    /**
     * Writes the report of the running analysis, so its progress survives a crash.
     */
    public static void checkpoint(Controller controller) {
        persistReport(controller);
    }

    /**
     * Writes the current report to disk. Does nothing if there is none; failures are logged.
     */
    public static void persistReport(Controller controller) {
        AnalysisReport report;
        synchronized (REPORTS) {
            report = REPORTS.get(controller);
        }
        if (report == null) {
            return;
        }
        Path file = reportFile();
        try {
            Files.createDirectories(file.getParent());
            // The temporary file sits in the target directory so the move can be atomic. Readers
            // of the report file then see either the old or the complete new report.
            Path temp = Files.createTempFile(file.getParent(), REPORT_FILE, ".tmp");
            try {
                // Serializes under the report's own monitor, so writing does not interleave with
                // code that synchronizes on the same report.
                synchronized (report) {
                    try (OutputStream out = Files.newOutputStream(temp);
                        ObjectOutputStream oout = new ObjectOutputStream(out))
                    {
                        oout.writeObject(report);
                    }
                }
                // If the file system cannot move atomically this throws, and the failure is logged
                // like any other write error.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            } finally {
                // After a successful move the temporary file is gone and this does nothing; after
                // a failure it removes the partial file.
                Files.deleteIfExists(temp);
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Unable to write analysis report to " + file + ": " + e, e);
        }
    }

    /**
     * @return the report last written to disk, null if there is none or it cannot be read.
     */
    public static AnalysisReport readPersistedReport(Controller controller) {
        Path file = reportFile();
        if (Files.notExists(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file);
            ObjectInputStream oin = new ObjectInputStream(in))
        {
            Object o = oin.readObject();
            // Anything other than an AnalysisReport in the file is treated as no report.
            return o instanceof AnalysisReport ? (AnalysisReport) o : null;
        } catch (IOException | ClassNotFoundException e) {
            LOG.log(Level.WARNING, "Unable to read analysis report " + file + ": " + e);
            return null;
        }
    }

    private static Path reportFile() {
        // The path is the same for every controller.
        return Controller.getMiscFilesLocation().resolve("migration").resolve(REPORT_FILE);
    }
}
