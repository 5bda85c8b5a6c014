/*
 * Runs one device connection over an already connected socket. start opens the object output
 * stream, registers this handler as the node's peer and hands receive to an I/O provider thread.
 * receive reads serialized objects until closed, storing each Identity and passing every Message
 * to the node. A message before any identity, an unknown object or a read error ends the loop,
 * detaches the peer and closes the socket. Sends are also run on the I/O provider and pass through
 * one synchronized method, and shutdown closes the socket once for both sides.
 */
package de.prinonor.powerfolder.d2d;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.MessageSerialization;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.net.ConnectionHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * A device-to-device connection over a plain socket, as the mobile apps use it. Messages travel
 * as serialized objects; the first one the device sends is its {@link Identity}. Received
 * messages go to the node ({@link Member#messageReceived(Message)}).
 */
public class D2DSocketConnectionHandler extends PFComponent implements ConnectionHandler {

    private final Socket socket;
    private final Member member;
    /**
     * Created in start and null before it, which isConnected treats as not connected.
     */
    private ObjectOutputStream out;
    private volatile Identity identity;
    /**
     * Set once by shutdown; it stops the read loop and makes later sends be dropped.
     */
    private volatile boolean closed;

    /**
     * @param controller
     *            the controller
     * @param member
     *            the node at the other end
     * @param socket
     *            the connected socket
     */
    public D2DSocketConnectionHandler(Controller controller, Member member, Socket socket) {
        super(controller);
        // Checked here so a missing node or socket fails at construction, not later on an I/O
        // thread.
        if (member == null || socket == null) {
            throw new NullPointerException("Member or socket is null");
        }
        this.member = member;
        this.socket = socket;
    }

    /**
     * Opens the streams, makes this the connection of the node and starts to receive.
     *
     * @throws IOException
     *             if the streams cannot be opened
     */
    public void start() throws IOException {
        out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        // Flushing writes the stream header at once. The other side's ObjectInputStream blocks
        // until it has read that header, so without the flush both ends could wait on each other.
        out.flush();
        // The node gets this handler as its peer before the first object is read.
        member.setPeer(this);
        getController().getIOProvider().startIO(this::receive);
    }

    private void receive() {
        try (ObjectInputStream in = MessageSerialization.createInputStream(
            new BufferedInputStream(socket.getInputStream())))
        {
            // The flag is tested only between objects. A readObject that is blocking ends when
            // shutdown closes the socket, which surfaces as an IOException.
            while (!closed) {
                Object o = in.readObject();
                if (o instanceof Identity id) {
                    // A later Identity replaces the earlier one.
                    identity = id;
                } else if (o instanceof Message message) {
                    if (identity == null) {
                        logWarning("Message before identity from " + member + ": " + message);
                        break;
                    }
                    member.messageReceived(message);
                } else {
                    logWarning("Unknown object from " + member + ": " + o);
                    break;
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // After shutdown the exception is the expected result of closing the socket and is not
            // logged.
            if (!closed) {
                logFine("Connection to " + member + " lost: " + e);
            }
        } finally {
            // Runs on every way out of the loop, so the node never keeps a peer whose reader has
            // stopped.
            member.setPeer(null);
            shutdown();
        }
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        SocketAddress address = socket.getRemoteSocketAddress();
        // Null when the remote address is unknown or is not an internet socket address.
        return address instanceof InetSocketAddress inet ? inet : null;
    }

    @Override
    public Identity getIdentity() {
        return identity;
    }

    @Override
    public boolean isConnected() {
        return !closed && out != null && socket.isConnected() && !socket.isClosed();
    }

    @Override
    public void sendMessagesAsynchron(Message... messages) {
        // Messages are dropped, not queued, while not connected, and the caller gets no error.
        if (!isConnected()) {
            logFine("Not connected to " + member + ", dropping " + messages.length
                + " message(s)");
            return;
        }
        getController().getIOProvider().startIO(() -> send(messages));
    }

    /**
     * Synchronized so the messages of concurrent send tasks never interleave in the stream.
     */
    private synchronized void send(Message... messages) {
        try {
            for (Message message : messages) {
                out.writeObject(message);
                // reset clears the stream's table of written objects. An object sent again is then
                // written in its current state instead of as a back reference, and the table does
                // not grow with every message.
                out.reset();
            }
            out.flush();
        } catch (IOException e) {
            logFine("Unable to send to " + member + ": " + e);
            // A write failure closes the socket, which in turn ends the read loop.
            shutdown();
        }
    }

    @Override
    public void shutdown() {
        if (closed) {
            return;
        }
        // Set before closing, so the reader treats the resulting exception as expected and
        // repeated calls return at once.
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // Closed anyway
        }
    }

    @Override
    public String toString() {
        return "D2D connection to " + member;
    }
}
