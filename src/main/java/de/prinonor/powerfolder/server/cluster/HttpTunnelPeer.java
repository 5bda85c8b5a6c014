/*
 * Holds the outbound side of a node connected through HTTP. Server code calls
 * sendMessagesAsynchron to queue messages, and on the node's next POST, RpcServlet takes them out
 * with awaitResponse or drain and returns them in the HTTP answer. The blocking queue joins the
 * threads that produce messages with the request thread that consumes them. lastRequest and closed
 * are volatile so that every thread sees their latest values.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallResponse;
import de.prinonor.powerfolder.net.ConnectionHandler;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The connection of a node that talks to this server through HTTP requests
 * to {@code /rpc} (see {@link RpcServlet}): the messages the server sends to
 * the node wait here until they go back with the answer to a request of the
 * node. The connection counts as lost after {@link #IDLE_TIMEOUT_MILLIS}
 * without a request.
 */
class HttpTunnelPeer implements ConnectionHandler {

    /** A node that sends no request for this long is no longer connected. */
    static final long IDLE_TIMEOUT_MILLIS = 10 * 60 * 1000L;

    private final Member member;
    private final Identity identity;
    private final InetSocketAddress remoteAddress;
    private final LinkedBlockingQueue<Message> outgoing = new LinkedBlockingQueue<>();
    /**
     * Starts at creation time, so a new peer counts as connected for its first ten minutes even
     * before touch is called.
     */
    private volatile long lastRequest = System.currentTimeMillis();
    private volatile boolean closed;

    HttpTunnelPeer(Member member, Identity identity, InetSocketAddress remoteAddress) {
        this.member = member;
        this.identity = identity;
        this.remoteAddress = remoteAddress;
    }

    /** A request of the node arrived. */
    void touch() {
        lastRequest = System.currentTimeMillis();
    }

    /**
     * Waits for the response to the node's call and takes it together with
     * the messages queued before it.
     *
     * @return the messages for the node; without the response if it did not
     *         arrive in time.
     */
    List<Message> awaitResponse(String requestId, long timeoutMillis)
        throws InterruptedException
    {
        List<Message> messages = new ArrayList<>();
        // The deadline is absolute, so the total wait stays near timeoutMillis however many polls
        // occur.
        long until = System.currentTimeMillis() + timeoutMillis;
        // Checking closed on each round ends the wait within about a second after shutdown.
        while (!closed) {
            long left = until - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            // Each poll waits at most one second so the closed flag and the deadline are checked
            // often; with 2500 ms left the polls wait 1000, 1000 and then 500 ms.
            Message message = outgoing.poll(Math.min(left, 1000), TimeUnit.MILLISECONDS);
            // Touching on every poll keeps the peer connected while a request waits, since the
            // wait may last as long as the idle timeout itself.
            touch();
            if (message == null) {
                continue;
            }
            messages.add(message);
            // Only the response carrying this call's request id ends the wait; responses to other
            // calls are gathered and passed on like any other message.
            if (message instanceof RemoteMethodCallResponse
                && requestId.equals(((RemoteMethodCallResponse) message).getRequestId()))
            {
                break;
            }
        }
        // Messages queued after the response, or everything left after a timeout, go out in the
        // same answer instead of waiting for the next request.
        outgoing.drainTo(messages);
        return messages;
    }

    /** @return the messages queued for the node. */
    List<Message> drain() {
        List<Message> messages = new ArrayList<>();
        outgoing.drainTo(messages);
        return messages;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public Identity getIdentity() {
        return identity;
    }

    @Override
    public boolean isConnected() {
        // With the last request nine minutes ago the peer is still connected; at ten minutes it is
        // not.
        return !closed && System.currentTimeMillis() - lastRequest < IDLE_TIMEOUT_MILLIS;
    }

    @Override
    public void sendMessagesAsynchron(Message... messages) {
        // After shutdown, new messages are dropped rather than queued.
        if (closed) {
            return;
        }
        for (Message message : messages) {
            // Null entries of the varargs array are skipped, because LinkedBlockingQueue.add
            // throws on null.
            if (message != null) {
                outgoing.add(message);
            }
        }
    }

    @Override
    public void shutdown() {
        // The flag is set before clearing, so sendMessagesAsynchron stops queuing and a running
        // awaitResponse ends its loop.
        closed = true;
        outgoing.clear();
    }

    @Override
    public String toString() {
        return "HTTP tunnel of " + member;
    }
}
