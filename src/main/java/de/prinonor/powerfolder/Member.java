/*
 * Represents one node on the network and tracks its live connection, its identification and the
 * last folder list and problem it reported. setPeer is the single place where the connection
 * changes: it swaps the handler under the object's lock, shuts down a replaced connection and
 * reports connect or disconnect to the node manager. Incoming messages pass through
 * messageReceived, which caches some kinds before forwarding, and synchronizeFolderMemberships
 * replays the cached folder list. Methods read the volatile peer once into a local so that a
 * concurrent setPeer cannot change the handler between a check and its use.
 */
package de.prinonor.powerfolder;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.security.SecurityManager;
import de.prinonor.powerfolder.server.dao.DAOProvider;

import java.net.InetSocketAddress;

/**
 * A node: this server itself, another server or a device of a user. Known to the
 * {@link de.prinonor.powerfolder.net.NodeManager}; connected while it has a working connection
 * ({@link ConnectionHandler}). Messages to a node that is not connected are dropped.
 */
public class Member extends PFComponent {

    /**
     * Never null, as the constructor rejects null; updateInfo changes it in place, and its id
     * drives equals and hashCode.
     */
    private final MemberInfo info;
    private volatile boolean server;
    private volatile ConnectionHandler peer;
    private volatile FolderList lastFolderList;
    private volatile Problem lastProblem;
    /**
     * 0 means no pending request; set by markForImmediateConnect and reset when a connection is
     * set.
     */
    private volatile long connectRequestedAt;

    /**
     * @param controller
     *            the controller
     * @param info
     *            the identification of the node
     */
    public Member(Controller controller, MemberInfo info) {
        super(controller);
        if (info == null) {
            throw new NullPointerException("Member info is null");
        }
        this.info = info;
    }

    // Identity ***************************************************************

    public MemberInfo getInfo() {
        return info;
    }

    public String getId() {
        return info.getId();
    }

    public String getNick() {
        return info.getNick();
    }

    /**
     * @return true if this is the node of this server
     */
    public boolean isMySelf() {
        // Compares object identity with the controller's own node, not ids.
        return this == getController().getMySelf();
    }

    /**
     * @return true if the node is a server
     */
    public boolean isServer() {
        return server;
    }

    public void setServer(boolean server) {
        this.server = server;
    }

    /**
     * @return true if the node helps other nodes to find each other; servers do
     */
    public boolean isSupernode() {
        return server;
    }

    /**
     * @return true if the node is a server of the cluster this server belongs to (the servers
     *         that share its database)
     */
    public boolean isServerOfOwnCluster(Controller controller) {
        // This server counts as part of its own cluster without a database lookup.
        if (isMySelf()) {
            return true;
        }
        if (!isServer()) {
            return false;
        }
        // Other servers are looked up by node id; an unknown id or a server outside the cluster
        // gives false.
        ServerInfo serverInfo = DAOProvider.getInstance(controller).getServerDAO()
            .findByID(getId());
        return serverInfo != null && serverInfo.isClusterServer();
    }

    /**
     * @return true if the node is an iOS device (app, shell extension or file provider)
     */
    public boolean isIOS() {
        return info.isIOS();
    }

    /**
     * @return the account logged in on this node, or null
     */
    public AccountInfo getAccountInfo() {
        SecurityManager securityManager = getController().getSecurityManager();
        return securityManager != null ? securityManager.getAccountInfo(this) : null;
    }

    /**
     * Takes over what another info of the same node knows: its name, and its connect address
     * and last connect time if this node has none yet or force is set.
     *
     * @param newInfo
     *            an info of this node, e.g. from the database
     * @param force
     *            true to replace known values too
     */
    public void updateInfo(MemberInfo newInfo, boolean force) {
        // Ignores infos of other nodes and the same object, so the id never changes and copying
        // onto itself is skipped.
        if (newInfo == null || newInfo == info || !getId().equals(newInfo.getId())) {
            return;
        }
        // A blank name never replaces the known one; a non-blank name is taken whether or not
        // force is set.
        if (newInfo.getNick() != null && !newInfo.getNick().isBlank()) {
            info.nick = newInfo.getNick();
        }
        InetSocketAddress address = newInfo.getConnectAddress();
        // Without force only gaps are filled: a known address or connect time is kept.
        if (address != null && (force || info.getConnectAddress() == null)) {
            info.setConnectAddress(address);
        }
        if (newInfo.getLastConnectTime() != null
            && (force || info.getLastConnectTime() == null))
        {
            info.setLastConnectTime(newInfo.getLastConnectTime());
        }
    }

    /**
     * @return the address the node accepts connections on, or null if unknown
     */
    public InetSocketAddress getReconnectAddress() {
        return info.getConnectAddress();
    }

    // Connection *************************************************************

    /**
     * @return the connection to the node, or null if it is not connected
     */
    public ConnectionHandler getPeer() {
        return peer;
    }

    /**
     * Sets the connection to the node (null when it is gone) and tells the node manager.
     */
    public void setPeer(ConnectionHandler newPeer) {
        ConnectionHandler old;
        // Swapping under the lock lets exactly one caller see each old value, so with concurrent
        // calls a given connection is shut down and reported by only one of them.
        synchronized (this) {
            old = peer;
            peer = newPeer;
        }
        // Setting the same value again does nothing, e.g. shutdown on a node already without a
        // connection sends no disconnect event.
        if (old == newPeer) {
            return;
        }
        // The replaced connection is closed only while still working; a closed one is just
        // dropped.
        if (old != null && old.isConnected()) {
            old.shutdown();
        }
        // A new connection clears any pending connect request before the manager is told;
        // replacing one connection with another reports a connect but no disconnect.
        if (newPeer != null) {
            connectRequestedAt = 0;
            getController().getNodeManager().nodeConnected(this);
        } else if (old != null) {
            getController().getNodeManager().nodeDisconnected(this);
        }
    }

    /**
     * @return the identity the node sent when it connected, or null
     */
    public Identity getIdentity() {
        // Reads peer once so that a concurrent setPeer(null) cannot empty it between the null
        // check and the call.
        ConnectionHandler p = peer;
        return p != null ? p.getIdentity() : null;
    }

    /**
     * @return true if there is a working connection to the node
     */
    public boolean isConnected() {
        ConnectionHandler p = peer;
        return p != null && p.isConnected();
    }

    /**
     * @return true if connected and the node has identified itself
     */
    public boolean isCompletelyConnected() {
        return isConnected() && getIdentity() != null;
    }

    /**
     * Asks for a connection to the node as soon as possible. Connections are made by the
     * transport; without one the request stays pending.
     */
    public void markForImmediateConnect() {
        if (isMySelf() || isConnected()) {
            return;
        }
        // Only records the time; it is what isMarkedForImmediateConnect reports until a connection
        // is set.
        connectRequestedAt = System.currentTimeMillis();
        logFine("Connect requested to " + this + " at " + getReconnectAddress());
    }

    /**
     * @return true if a connection was requested and is not made yet
     */
    public boolean isMarkedForImmediateConnect() {
        // Also false as soon as a working connection exists, even before setPeer resets the time.
        return connectRequestedAt > 0 && !isConnected();
    }

    /**
     * Closes the connection to the node.
     */
    public void shutdown() {
        // Goes through setPeer so that the connection is closed and the node manager is told of
        // the disconnect.
        setPeer(null);
    }

    // Messages ***************************************************************

    /**
     * Sends the messages to the node without waiting. They are dropped if the node is not
     * connected.
     */
    public void sendMessagesAsynchron(Message... messages) {
        // Empty or null input is ignored, and messages for an unconnected node are only logged at
        // fine level; the caller gets no error either way.
        if (messages == null || messages.length == 0) {
            return;
        }
        ConnectionHandler p = peer;
        if (p == null || !p.isConnected()) {
            logFine("Not connected to " + this + ", dropping " + messages.length
                + " message(s): " + messages[0]);
            return;
        }
        p.sendMessagesAsynchron(messages);
    }

    /**
     * Called by the connection for each message the node sent. Remembers folder lists and
     * problems and passes the message to the node manager's listeners.
     */
    public void messageReceived(Message message) {
        // Cached before forwarding, so listeners already see the new value through
        // getLastFolderList and getLastProblem.
        if (message instanceof FolderList folderList) {
            lastFolderList = folderList;
        } else if (message instanceof Problem problem) {
            lastProblem = problem;
        }
        getController().getNodeManager().messageReceived(this, message);
    }

    /**
     * @return the last list of folders the node sent, or null
     */
    public FolderList getLastFolderList() {
        return lastFolderList;
    }

    /**
     * @return the last problem the node reported, or null
     */
    public Problem getLastProblem() {
        return lastProblem;
    }

    /**
     * Applies the node's last folder list again, so that its folder memberships follow the
     * current permissions. Does nothing while the node is not completely connected.
     */
    public void synchronizeFolderMemberships() {
        if (isMySelf()) {
            return;
        }
        if (!isCompletelyConnected()) {
            logFine("Not synchronizing folder memberships of " + this + ", not connected");
            return;
        }
        // Passes the cached list to the node manager as if the node had just sent it; without a
        // cached list nothing happens.
        FolderList list = lastFolderList;
        if (list != null) {
            getController().getNodeManager().messageReceived(this, list);
        }
    }

    // General ****************************************************************

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Member other)) {
            return false;
        }
        // Equal by node id only, matching hashCode, so two objects for the same id are equal.
        return getId().equals(other.getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return "Member '" + getNick() + "'";
    }
}
