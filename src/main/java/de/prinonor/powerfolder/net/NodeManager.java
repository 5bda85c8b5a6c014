/*
 * Holds the registry of remote nodes keyed by id, plus this server's own node, and routes incoming
 * messages to listeners by message type. Nodes report connects and disconnects through
 * nodeConnected and nodeDisconnected, which are forwarded as events, and hand received messages to
 * messageReceived, which calls every listener whose registered type matches. The node map and
 * listener list are concurrent collections, so registration, lookup and dispatch can run on
 * different threads without a lock. start and shutdown flip the started flag, and shutdown also
 * shuts each known node down.
 */
package de.prinonor.powerfolder.net;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.event.NodeManagerEvent;
import de.prinonor.powerfolder.event.NodeManagerListener;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Knows the nodes (devices and other servers) this server has met, and this server's own node.
 * Passes the messages the nodes send to the listeners registered for their type, and tells
 * {@link NodeManagerListener}s when nodes connect and disconnect.
 */
public class NodeManager extends PFComponent {

    private final Member mySelf;
    /**
     * Keyed by node id; it never holds mySelf, because addNode returns mySelf for its id before
     * inserting anything.
     */
    private final Map<String, Member> nodes = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so messageReceived iterates a fixed snapshot while listeners are added or
     * removed on other threads.
     */
    private final List<MessageListenerEntry> messageListeners = new CopyOnWriteArrayList<>();
    private final NodeManagerListener listenerSupport = ListenerSupportFactory
        .createListenerSupport(NodeManagerListener.class);
    /**
     * Volatile so that isStarted sees the latest start or shutdown from any thread.
     */
    private volatile boolean started;

    /**
     * @param controller
     *            the controller
     * @param myId
     *            the node id of this server
     * @param myNick
     *            the name of this server
     */
    public NodeManager(Controller controller, String myId, String myNick) {
        super(controller);
        // The own node gets the network id from the config together with the given nick and id.
        String networkId = ConfigurationEntry.NETWORK_ID.getValue(controller);
        mySelf = new Member(controller, new MemberInfo(myNick, myId, networkId));
    }

    /**
     * Starts to accept nodes.
     */
    public void start() {
        started = true;
    }

    /**
     * Disconnects all nodes.
     */
    public void shutdown() {
        started = false;
        // Nodes stay in the map after shutdown, so getNode still finds them.
        for (Member node : nodes.values()) {
            node.shutdown();
        }
    }

    /**
     * @return true between start and shutdown
     */
    public boolean isStarted() {
        return started;
    }

    // Nodes ******************************************************************

    /**
     * @return this server's own node
     */
    public Member getMySelf() {
        return mySelf;
    }

    /**
     * @param id
     *            a node id
     * @return the node with that id (this server's own node included), or null if unknown
     */
    public Member getNode(String id) {
        if (id == null) {
            return null;
        }
        // Checked first so the own node's id resolves without being in the map.
        if (id.equals(mySelf.getId())) {
            return mySelf;
        }
        return nodes.get(id);
    }

    /**
     * Registers a node, or returns the known node with the same id.
     *
     * @param info
     *            the info of the node
     * @return the node
     */
    public Member addNode(MemberInfo info) {
        if (info == null) {
            throw new NullPointerException("Member info is null");
        }
        // Also covers this server's own id, which therefore never gets a second Member.
        Member known = getNode(info.getId());
        if (known != null) {
            return known;
        }
        // computeIfAbsent keeps two concurrent calls for the same new id from storing two Members:
        // both get the one stored first.
        return nodes.computeIfAbsent(info.getId(), id -> new Member(getController(), info));
    }

    /**
     * @return all known nodes except this server's own node
     */
    public Collection<Member> getNodesAsCollection() {
        // A copy, so callers may change it and it does not follow later adds.
        return new ArrayList<>(nodes.values());
    }

    /**
     * @return the nodes that are connected to this server now
     */
    public Collection<Member> getConnectedNodes() {
        List<Member> connected = new ArrayList<>();
        for (Member node : nodes.values()) {
            if (node.isConnected()) {
                connected.add(node);
            }
        }
        return connected;
    }

    // Events *****************************************************************

    public void addNodeManagerListener(NodeManagerListener listener) {
        ListenerSupportFactory.addListener(listenerSupport, listener);
    }

    public void removeNodeManagerListener(NodeManagerListener listener) {
        ListenerSupportFactory.removeListener(listenerSupport, listener);
    }

    /**
     * Called by a node when it got connected.
     */
    public void nodeConnected(Member node) {
        logFine("Connected: " + node);
        listenerSupport.nodeConnected(new NodeManagerEvent(this, node));
    }

    /**
     * Called by a node when it lost its connection.
     */
    public void nodeDisconnected(Member node) {
        logFine("Disconnected: " + node);
        listenerSupport.nodeDisconnected(new NodeManagerEvent(this, node));
    }

    /**
     * Lets the listener receive the messages of the given type (and its subtypes) from all
     * nodes.
     */
    public void addMessageListenerToAllNodes(Class<? extends Message> messageType,
        MessageListener listener)
    {
        if (messageType == null || listener == null) {
            throw new NullPointerException("Message type or listener is null");
        }
        messageListeners.add(new MessageListenerEntry(messageType, listener));
    }

    /**
     * Removes the listener for all message types.
     */
    public void removeMessageListener(MessageListener listener) {
        // Matches by identity and removes every entry of the listener, whatever type it was
        // registered for.
        messageListeners.removeIf(entry -> entry.listener == listener);
    }

    /**
     * Sends the message to all connected nodes.
     */
    public void broadcastMessage(Message message) {
        for (Member node : getConnectedNodes()) {
            node.sendMessagesAsynchron(message);
        }
    }

    /**
     * Passes a message a node sent to the listeners registered for its type. A listener that
     * throws is logged; the others still get the message.
     *
     * @param from
     *            the node that sent the message
     * @param message
     *            the message
     */
    public void messageReceived(Member from, Message message) {
        if (message == null) {
            return;
        }
        for (MessageListenerEntry entry : messageListeners) {
            // isInstance matches subtypes: a listener registered for Message receives every
            // message, one registered for Problem only Problems. Listeners are called in
            // registration order, and a listener registered for two matching types gets the
            // message twice.
            if (!entry.messageType.isInstance(message)) {
                continue;
            }
            try {
                entry.listener.handleMessage(from, message);
            } catch (RuntimeException e) {
                logSevere("Message listener " + entry.listener + " failed on " + message
                    + " from " + from + ": " + e, e);
            }
        }
    }

    private static final class MessageListenerEntry {
        private final Class<? extends Message> messageType;
        private final MessageListener listener;

        MessageListenerEntry(Class<? extends Message> messageType, MessageListener listener) {
            this.messageType = messageType;
            this.listener = listener;
        }
    }
}
