/*
 * Immutable value that holds a key, a MigrationState phase and an attempt count, all set once in
 * the constructor and only read afterwards.
 */
package de.prinonor.powerfolder.server.migration;

public final class MigrationItem {
    private final String key;
    private final MigrationState phase;
    private final int attempts;

    public MigrationItem(String key, MigrationState phase, int attempts) {
        this.key = key;
        this.phase = phase;
        this.attempts = attempts;
    }

    public String getKey() {
        return key;
    }

    public MigrationState getPhase() {
        return phase;
    }

    public int getAttempts() {
        return attempts;
    }
}
