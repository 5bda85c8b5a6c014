/*
 * Derives the thread dump directory from the debug directory that LoggingManager reports; it only
 * computes a path and creates nothing.
 */
package de.prinonor.powerfolder.util;

import de.prinonor.powerfolder.util.logging.LoggingManager;

import java.nio.file.Path;

/**
 * Where recorded thread dumps are kept: the directory "threaddumps" below the debug directory
 * of {@link LoggingManager}.
 */
public final class ThreadDumpRecorder {

    private static final String DUMP_DIR_NAME = "threaddumps";

    private ThreadDumpRecorder() {
    }

    /**
     * @return the directory of the recorded thread dumps (it may not exist yet); null if there
     *         is no debug directory
     */
    public static Path getDumpDir() {
        Path debugDir = LoggingManager.getDebugDir();
        // With no debug directory there is no place for dumps, so null is passed on instead of a
        // path.
        return debugDir == null ? null : debugDir.resolve(DUMP_DIR_NAME);
    }
}
