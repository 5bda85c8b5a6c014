/*
 * Lets Velocity's template engine log through this component's logging by implementing both of its
 * logger interfaces. logVelocityMessage maps Velocity's numeric levels onto fine, finer and
 * severe, while the log methods treat the number as a java.util.logging level. Failures or unknown
 * levels fall back to a severe message that includes the raw level.
 */
package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.PFComponent;

import java.util.logging.Level;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;
import org.apache.velocity.runtime.log.LogSystem;

public class VelocityLogAdapter extends PFComponent implements LogSystem, LogChute {
    public VelocityLogAdapter() {
    }

    @Override
    public void init(RuntimeServices rs) {
    }

    @Override
    public void logVelocityMessage(int level, String message) {
        // 0 goes to fine, 1 to finer, and both 2 and 3 to severe; any other number is logged as
        // severe with the level in the text.
        switch (level) {
            case 0:
                this.logFine(message);
                break;
            case 1:
                this.logFiner(message);
                break;
            case 2:
                this.logSevere(message);
                break;
            case 3:
                this.logSevere(message);
                break;
            default:
                this.logSevere("invalid log level: " + level + ": " + message);
        }

    }

    @Override
    public boolean isLevelEnabled(int level) {
        return false;
    }

    @Override
    public void log(int level, String message) {
        try {
            // The number is passed to Level.parse as a string; if parsing or logging throws, a
            // severe message with the raw level is logged instead.
            this.logIt(Level.parse(String.valueOf(level)), message, null);
        } catch (Exception e) {
            this.logSevere("invalid log level: " + level + ": " + message);
        }

    }

    @Override
    public void log(int level, String message, Throwable t) {
        try {
            this.logIt(Level.parse(String.valueOf(level)), message, t);
        } catch (Exception e) {
            this.logSevere("invalid log level: " + level + ": " + message + ". " + t);
        }

    }
}
