package de.prinonor.powerfolder.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of classes that log but belong to no controller. Logs through java.util.logging under the
 * name of the concrete class. The logger is not part of the state of a serialised subclass.
 */
public abstract class Loggable {

    private transient Logger logger;

    public Loggable() {
    }

    private Logger log() {
        if (logger == null) {
            logger = Logger.getLogger(getClass().getName());
        }
        return logger;
    }

    /**
     * @return true if messages of that level are logged
     */
    protected boolean isLog(Level level) {
        return log().isLoggable(level);
    }

    protected boolean isFine() {
        return isLog(Level.FINE);
    }

    protected boolean isFiner() {
        return isLog(Level.FINER);
    }

    protected boolean isInfo() {
        return isLog(Level.INFO);
    }

    protected boolean isWarning() {
        return isLog(Level.WARNING);
    }

    private void logIt(Level level, String message, Throwable t) {
        Logger l = log();
        if (!l.isLoggable(level)) {
            return;
        }
        if (t == null) {
            l.log(level, message);
        } else {
            l.log(level, message, t);
        }
    }

    protected void logSevere(String message) {
        logIt(Level.SEVERE, message, null);
    }

    protected void logSevere(String message, Throwable t) {
        logIt(Level.SEVERE, message, t);
    }

    protected void logWarning(String message) {
        logIt(Level.WARNING, message, null);
    }

    protected void logWarning(String message, Throwable t) {
        logIt(Level.WARNING, message, t);
    }

    protected void logWarning(Throwable t) {
        logIt(Level.WARNING, String.valueOf(t), t);
    }

    protected void logInfo(String message) {
        logIt(Level.INFO, message, null);
    }

    protected void logInfo(String message, Throwable t) {
        logIt(Level.INFO, message, t);
    }

    protected void logFine(String message) {
        logIt(Level.FINE, message, null);
    }

    protected void logFine(String message, Throwable t) {
        logIt(Level.FINE, message, t);
    }

    protected void logFine(Throwable t) {
        logIt(Level.FINE, String.valueOf(t), t);
    }

    protected void logFiner(String message) {
        logIt(Level.FINER, message, null);
    }

    protected void logFiner(String message, Throwable t) {
        logIt(Level.FINER, message, t);
    }
}
