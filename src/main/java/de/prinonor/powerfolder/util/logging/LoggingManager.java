/*
 * Keeps the process-wide debug directory and a single file handler in static fields, each read and
 * written under the class lock. setDebugDir only matters before the first successful
 * setBufferedLogging call, because that call fixes the file path. getLoggingFileName reports null
 * until a handler has been attached.
 */
package de.prinonor.powerfolder.util.logging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The program's log file and debug directory. The debug directory holds the log file (and
 * whatever else is written for debugging, e.g. thread dumps); it is "logs" below the working
 * directory unless the program's start sets another with {@link #setDebugDir(Path)}.
 */
public final class LoggingManager {

    private static final Logger LOG = Logger.getLogger(LoggingManager.class.getName());
    private static final String LOG_FILE_NAME = "server.log";

    /**
     * Made absolute when the class is initialised.
     */
    private static Path debugDir = Paths.get("logs").toAbsolutePath();
    private static Handler fileHandler;
    private static Path logFile;

    private LoggingManager() {
    }

    /**
     * @return the directory of the log file and other debug output (it may not exist yet)
     */
    public static synchronized Path getDebugDir() {
        return debugDir;
    }

    /**
     * Sets the debug directory. Takes effect for a log file opened later.
     */
    public static synchronized void setDebugDir(Path dir) {
        // A null dir throws a NullPointerException and leaves the old directory in place.
        debugDir = dir.toAbsolutePath();
    }

    /**
     * Writes the records of the given level and above, from all loggers, to the log file
     * "server.log" in the debug directory. The file is opened on the first call (and appended
     * to); later calls only change the level. If the file cannot be opened, a warning is logged
     * and the log stays off.
     */
    public static synchronized void setBufferedLogging(Level level) {
        if (fileHandler == null) {
            Path file = debugDir.resolve(LOG_FILE_NAME);
            try {
                // Creates any missing directories. The handler opens the file in append mode, so
                // each restart adds to the same file.
                Files.createDirectories(debugDir);
                FileHandler handler = new FileHandler(file.toString(), true);
                handler.setFormatter(new SimpleFormatter());
                handler.setEncoding("UTF-8");
                // Attached to the root logger, so records from every logger that passes records on
                // to its parents reach the file.
                Logger.getLogger("").addHandler(handler);
                fileHandler = handler;
                logFile = file;
            } catch (IOException | RuntimeException e) {
                LOG.warning("Unable to write the log to " + file + ". " + e);
                // fileHandler stays null, so the next call tries to open the file again.
                return;
            }
        }
        fileHandler.setLevel(level);
        Logger root = Logger.getLogger("");
        // The root level is lowered when needed but never raised, and the handler level does the
        // filtering. Example: with the root at INFO (800), a request for FINE (500) sets the root
        // to FINE. A later request for WARNING (900) leaves the root at FINE, and only the handler
        // drops records below WARNING.
        if (root.getLevel() == null || root.getLevel().intValue() > level.intValue()) {
            root.setLevel(level);
        }
    }

    /**
     * @return the path of the log file, or null while no log file is written
     */
    public static synchronized String getLoggingFileName() {
        return logFile == null ? null : logFile.toString();
    }
}
