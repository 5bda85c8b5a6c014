/*
 * Gives subclasses level checks and logging methods at five levels, all routed to one
 * java.util.logging Logger named after the runtime class. The plain-message and throwable variants
 * go straight to logIt. The format variants go through logFormat, which formats only when the
 * level is enabled and then calls logIt as well. log() creates the logger on first use, so the
 * constructor does no logging work.
 */
package de.prinonor.powerfolder.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of classes that log but belong to no controller. Logs through java.util.logging under the
 * name of the concrete class. The logger is not part of the state of a serialised subclass.
 */
public abstract class Loggable {

    /**
     * Transient, so the field is null after deserialisation and log() fetches the logger again.
     */
    private transient Logger logger;

    public Loggable() {
    }

    private Logger log() {
        if (logger == null) {
            // getClass() is the concrete subclass, so each subclass logs under its own name.
            // Logger.getLogger returns the same logger for the same name, so creating it twice
            // gives the same logger.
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

    protected boolean isSevere() {
        return isLog(Level.SEVERE);
    }

    protected boolean isWarning() {
        return isLog(Level.WARNING);
    }

    protected boolean isInfo() {
        return isLog(Level.INFO);
    }

    protected boolean isFine() {
        return isLog(Level.FINE);
    }

    protected boolean isFiner() {
        return isLog(Level.FINER);
    }

    /**
     * Logs a message and an optional throwable at the given level.
     */
    protected void logIt(Level level, String message, Throwable t) {
        Logger l = log();
        if (!l.isLoggable(level)) {
            return;
        }
        // logp names the source class explicitly, so the record's source does not depend on the
        // framework inferring the caller from the stack.
        l.logp(level, getClass().getName(), null, message, t);
    }

    private void logFormat(Level level, String format, Object... args) {
        if (!isLog(level)) {
            return;
        }
        String message;
        // Formatting is skipped when there are no arguments, so a message with a literal '%' is
        // logged unchanged. A format that String.format rejects also falls back to the raw format
        // text instead of failing the caller.
        try {
            message = args == null || args.length == 0
                ? format
                : String.format(format, args);
        } catch (RuntimeException e) {
            message = format;
        }
        Throwable t = null;
        // A trailing Throwable is both a format argument and the attached throwable. String.format
        // ignores surplus arguments, so logWarning("Copy of %s failed", name, e) with name "x"
        // logs "Copy of x failed" together with the stack trace of e.
        if (args != null && args.length > 0
            && args[args.length - 1] instanceof Throwable last)
        {
            t = last;
        }
        logIt(level, message, t);
    }

    private static String messageOf(Throwable t) {
        // Used as the message of the throwable-only variants; a null throwable logs the text
        // "null".
        return t == null ? "null" : t.toString();
    }

    protected void logSevere(String message) {
        logIt(Level.SEVERE, message, null);
    }

    protected void logSevere(String message, Throwable t) {
        logIt(Level.SEVERE, message, t);
    }

    protected void logSevere(Throwable t) {
        logIt(Level.SEVERE, messageOf(t), t);
    }

    /**
     * A call with a message and a single Throwable selects the (String, Throwable) overload,
     * because Java prefers a fixed-arity match over varargs.
     */
    protected void logSevere(String format, Object... args) {
        logFormat(Level.SEVERE, format, args);
    }

    protected void logWarning(String message) {
        logIt(Level.WARNING, message, null);
    }

    protected void logWarning(String message, Throwable t) {
        logIt(Level.WARNING, message, t);
    }

    protected void logWarning(Throwable t) {
        logIt(Level.WARNING, messageOf(t), t);
    }

    protected void logWarning(String format, Object... args) {
        logFormat(Level.WARNING, format, args);
    }

    protected void logInfo(String message) {
        logIt(Level.INFO, message, null);
    }

    protected void logInfo(String message, Throwable t) {
        logIt(Level.INFO, message, t);
    }

    protected void logInfo(Throwable t) {
        logIt(Level.INFO, messageOf(t), t);
    }

    protected void logInfo(String format, Object... args) {
        logFormat(Level.INFO, format, args);
    }

    protected void logFine(String message) {
        logIt(Level.FINE, message, null);
    }

    protected void logFine(String message, Throwable t) {
        logIt(Level.FINE, message, t);
    }

    protected void logFine(Throwable t) {
        logIt(Level.FINE, messageOf(t), t);
    }

    protected void logFine(String format, Object... args) {
        logFormat(Level.FINE, format, args);
    }

    protected void logFiner(String message) {
        logIt(Level.FINER, message, null);
    }

    protected void logFiner(String message, Throwable t) {
        logIt(Level.FINER, message, t);
    }

    protected void logFiner(Throwable t) {
        logIt(Level.FINER, messageOf(t), t);
    }

    protected void logFiner(String format, Object... args) {
        logFormat(Level.FINER, format, args);
    }
}
