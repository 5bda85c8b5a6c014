package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;

import java.net.InetSocketAddress;

/**
 * A connection to another node, through which messages are sent and received.
 */
public interface ConnectionHandler {

    /**
     * @return the address of the other end, or null if unknown
     */
    InetSocketAddress getRemoteAddress();

    /**
     * @return the identity the other node sent, or null before it arrived
     */
    Identity getIdentity();

    /**
     * @return true while the connection works
     */
    boolean isConnected();

    /**
     * Sends the messages without waiting for them to be delivered.
     */
    void sendMessagesAsynchron(Message... messages);

    /**
     * Closes the connection.
     */
    void shutdown();
}
