package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.event.CoreListener;

/**
 * Receives messages from nodes.
 */
public interface MessageListener extends CoreListener {

    /**
     * @param source
     *            the node that sent the message
     */
    void handleMessage(Member source, Message message);
}
