/*
 * A single static controller slot shared by every thread. volatile makes the last assignment
 * visible everywhere, and with several databases only the latest one is kept.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.Controller;

/**
 * The controller of the opened database, for persistent objects that need it
 * while Hibernate creates them. Set by {@link HibernateManager#initialize()}.
 */
public final class DaoContext {

    /** The controller whose database was opened last. */
    public static volatile Controller controller;

    private DaoContext() {
    }
}
