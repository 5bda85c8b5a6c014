package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.event.CoreListener;

/**
 * Listens to account state changes of nodes.
 */
public interface SecurityManagerListener extends CoreListener {

    /**
     * The node logged in or out, or its account changed.
     */
    void nodeAccountStateChanged(SecurityManagerEvent event);
}
