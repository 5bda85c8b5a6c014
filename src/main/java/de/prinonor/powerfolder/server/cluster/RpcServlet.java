/*
 * Handles a POST by reading a Message array and resolving the sending Member. The member comes
 * either from a leading Identity, which creates a new HttpTunnelPeer stored in the HTTP session
 * and set as the member's peer, or from the peer already in the session. The servlet then delivers
 * the remaining messages to the member and answers with what the peer collected, waiting for the
 * response to the request's last remote call if there was one. The session attribute and the
 * member's peer must be the same object, so a session whose peer was replaced or went idle is
 * refused until the node sends its Identity again.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.HttpTunnelConnection;
import de.prinonor.powerfolder.clientserver.MessageSerialization;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallRequest;
import de.prinonor.powerfolder.net.NodeManager;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The {@code /rpc} entry: other nodes (clients, servers of the cluster or a
 * server that migrates from this one) send their messages here over HTTP.
 * <p>
 * A POST carries the serialized {@code Message[]} of the node; the first
 * request of an HTTP session starts with the node's {@link Identity}, which
 * binds the node to the session. The messages go to the node
 * ({@link Member#messageReceived(Message)}), so a
 * {@link RemoteMethodCallRequest} reaches the {@link RemoteServiceRegistry}.
 * The answer is the serialized {@code Message[]} this server sends to the
 * node: its own Identity after the node's, then the queued messages, up to the
 * response to the last call of the request.
 */
public class RpcServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(RpcServlet.class.getName());

    /** The path of the servlet. */
    public static final String PATH = "/rpc";

    private static final String CONTENT_TYPE = "application/x-java-serialized-object";
    /**
     * Session attribute key, prefixed with the class name to keep it apart from other attributes.
     */
    private static final String SESSION_PEER = RpcServlet.class.getName() + ".peer";

    /**
     * transient keeps the Controller out of the servlet's Java serialization, which HttpServlet
     * supports.
     */
    private final transient Controller controller;

    public RpcServlet(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        this.controller = controller;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Message[] received;
        try {
            received = MessageSerialization.readMessages(req.getInputStream());
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            LOG.fine("Unreadable RPC request from " + req.getRemoteAddr() + ": " + e);
            // A body that is not a readable Message[] gets 400 before any session is created.
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Expected serialized Message[]");
            return;
        }

        // The session is created on the first request, so the node must send the session id back
        // to be recognized on later requests.
        HttpSession session = req.getSession(true);
        // Only an Identity in first position counts; an Identity anywhere else is skipped below
        // and binds nothing.
        Identity identity = received.length > 0 && received[0] instanceof Identity
            ? (Identity) received[0] : null;
        HttpTunnelPeer peer = (HttpTunnelPeer) session.getAttribute(SESSION_PEER);
        Member member;
        if (identity != null) {
            // bind returns null for a missing id, for this server itself, for a server without the
            // cluster secret and for a node connected through another peer, and each of these is
            // answered with 409.
            member = bind(identity, peer, req);
            if (member == null) {
                resp.sendError(HttpServletResponse.SC_CONFLICT, "Node is connected otherwise");
                return;
            }
            // Every Identity creates a new peer with an empty queue, even within the same session.
            peer = new HttpTunnelPeer(member, identity, new InetSocketAddress(
                req.getRemoteAddr(), req.getRemotePort()));
            session.setAttribute(SESSION_PEER, peer);
            // Setting the member's peer lets later requests of this session pass the
            // member.getPeer() == peer check below.
            member.setPeer(peer);
        } else if (peer == null || !peer.isConnected()) {
            resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,
                "Identity expected first");
            return;
        } else {
            // The member is looked up again by the id kept in the peer's identity.
            member = controller.getNodeManager().getNode(peer.getIdentity().getMemberInfo()
                .getId());
            // A member whose peer is no longer this session's peer, for example after the node
            // identified in another session, is refused, so requests of a replaced session are
            // rejected.
            if (member == null || member.getPeer() != peer) {
                resp.sendError(HttpServletResponse.SC_PRECONDITION_FAILED,
                    "Identity expected first");
                return;
            }
        }
        // Touching before delivery keeps the peer connected while the messages are processed.
        peer.touch();

        List<Message> answer = new ArrayList<>();
        if (identity != null) {
            // The own Identity answers the node's Identity and comes first in the answer.
            answer.add(ownIdentity());
        }
        String lastCall = null;
        // Messages are delivered in array order, and only the request id of the last
        // RemoteMethodCallRequest is waited for; responses to earlier calls come along if they are
        // queued by then, otherwise with a later request.
        for (Message message : received) {
            if (message instanceof Identity) {
                continue;
            }
            if (message instanceof RemoteMethodCallRequest) {
                lastCall = ((RemoteMethodCallRequest) message).getRequestId();
            }
            member.messageReceived(message);
        }
        try {
            // With a call, the request blocks for up to the ten-minute idle timeout; without one,
            // it returns at once with whatever is queued.
            answer.addAll(lastCall != null ? peer.awaitResponse(lastCall,
                HttpTunnelPeer.IDLE_TIMEOUT_MILLIS) : peer.drain());
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the answer then holds only the own Identity, if
            // one was added.
            Thread.currentThread().interrupt();
        }

        resp.setContentType(CONTENT_TYPE);
        try (OutputStream out = resp.getOutputStream()) {
            // The answer is always an array, possibly empty, written in the same serialization the
            // request used.
            MessageSerialization.writeMessages(out, answer.toArray(new Message[0]));
        }
    }

    /**
     * @return the node of the identity, null if it is this server or is
     *         connected through another session.
     */
    private Member bind(Identity identity, HttpTunnelPeer sessionPeer, HttpServletRequest req) {
        MemberInfo info = identity.getMemberInfo();
        // An identity without member info or id cannot be bound.
        if (info == null || info.getId() == null) {
            return null;
        }
        NodeManager nodeManager = controller.getNodeManager();
        Member member = nodeManager.getNode(info.getId());
        if (member == null) {
            // An unknown node is registered from its identity.
            member = nodeManager.addNode(info);
        }
        if (member.isMySelf()) {
            return null;
        }
        // A node counts as a cluster server if it is marked as a server or is listed by the
        // balancer, and in either case it must present the secret header.
        if ((member.isServer() || isClusterServer(info)) && !hasClusterSecret(req)) {
            LOG.warning("Refused RPC identity of cluster server " + info + " from "
                + req.getRemoteAddr() + ": no valid " + HttpTunnelConnection.CLUSTER_SECRET_HEADER);
            return null;
        }
        // A node connected through a peer other than this session's is refused; a node that
        // identifies again in its own session passes, because sessionPeer is its current peer.
        if (member.isConnected() && member.getPeer() != sessionPeer) {
            LOG.warning("Refused RPC identity of " + info + " from " + req.getRemoteAddr()
                + ": connected otherwise");
            return null;
        }
        member.updateInfo(info, false);
        return member;
    }

    /** @return true if the node is one of the servers of the cluster. */
    private boolean isClusterServer(MemberInfo info) {
        ServerBalancer balancer = ServerContext.getInstance(controller).getClusterManager();
        if (balancer == null) {
            return false;
        }
        for (ServerInfo server : balancer.getServers()) {
            // Servers without a node are skipped, and matching is by node id.
            if (server.getNode() != null && info.getId().equals(server.getNode().getId())) {
                return true;
            }
        }
        return false;
    }

    /** @return true if the request carries the configured secret of the cluster. */
    private boolean hasClusterSecret(HttpServletRequest req) {
        String secret = ConfigurationServerEntry.CLUSTER_SECRET.getValue(controller);
        String given = req.getHeader(HttpTunnelConnection.CLUSTER_SECRET_HEADER);
        // With no secret configured, no cluster server is accepted; otherwise the UTF-8 bytes of
        // both values are compared with MessageDigest.isEqual.
        return StringUtils.isNotBlank(secret) && given != null && MessageDigest.isEqual(
            secret.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
    }

    private Identity ownIdentity() {
        // Built anew for every answer from this server's member info, the program and protocol
        // versions and the os.name system property.
        return new Identity(controller.getMySelf().getInfo(), Controller.PROGRAM_VERSION,
            Controller.PROTOCOL_VERSION, System.getProperty("os.name"), null);
    }
}
