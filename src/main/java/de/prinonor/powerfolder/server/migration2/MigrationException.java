/*
 * Checked exception carrying a message and, when given, the underlying cause.
 */
package de.prinonor.powerfolder.server.migration2;

public class MigrationException extends Exception {

    public MigrationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MigrationException(String msg) {
        super(msg);
    }
}
