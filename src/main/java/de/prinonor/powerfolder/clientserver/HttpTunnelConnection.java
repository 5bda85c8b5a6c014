/*
 * Carries one node's message traffic to a server over HTTP POST instead of a socket. connect must
 * run first: it sends this node's Identity, expects the server's Identity as the first answer, and
 * only then marks the connection live and attaches it to the server node as its peer. Afterwards
 * each sendMessagesAsynchron batch becomes one POST, run on the controller's IO provider. The
 * answers of that POST go to the server node, except Identity messages, which replace the stored
 * identity. The HttpClient is shared by all requests, and its cookie store ties the requests into
 * one server session. An IO failure detaches the connection.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.net.ConnectionHandler;
import de.prinonor.powerfolder.util.Reject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * The connection to another server through HTTP requests to its
 * {@code /rpc} entry: each batch of messages is one POST of a serialized
 * {@code Message[]}, the answer carries the messages the server sends back,
 * which go to the server's node ({@link Member#messageReceived(Message)}).
 * The HTTP session (cookie) binds this node to the connection; the first
 * request carries the {@link Identity} of this node.
 */
public class HttpTunnelConnection extends PFComponent implements ConnectionHandler {

    /** Header with the shared secret of the cluster servers. */
    public static final String CLUSTER_SECRET_HEADER = "X-Cluster-Secret";

    /**
     * Marks the body as the Java-serialized Message[] that MessageSerialization writes and reads.
     */
    private static final String CONTENT_TYPE = "application/x-java-serialized-object";
    /**
     * Bounds only the setup of the connection, at 10 seconds; the client sets no timeout for the
     * request itself.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

    private final Member server;
    private final URI rpcUri;
    private final String clusterSecret;
    private final HttpClient httpClient;
    /**
     * Volatile because IO-provider threads write these fields while other threads read them
     * through getIdentity and isConnected.
     */
    private volatile Identity identity;
    private volatile boolean connected;

    /**
     * @param controller
     *            the controller of this node
     * @param server
     *            the node of the server
     * @param rpcUri
     *            the URL of the server's {@code /rpc} entry
     * @param clusterSecret
     *            the shared secret of the cluster, null for a plain client
     */
    public HttpTunnelConnection(Controller controller, Member server, URI rpcUri,
        String clusterSecret)
    {
        super(controller);
        Reject.ifNull(server, "Server node is null");
        Reject.ifNull(rpcUri, "RPC URL is null");
        this.server = server;
        this.rpcUri = rpcUri;
        this.clusterSecret = clusterSecret;
        // The CookieManager keeps the session cookie set on the first exchange and sends it with
        // every later POST. Redirect.NEVER turns any redirect into a non-200 status and thus an
        // IOException, so bodies and the secret header go only to rpcUri.
        this.httpClient = HttpClient.newBuilder()
            .cookieHandler(new CookieManager())
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    }

    /**
     * Sends the identity of this node and becomes the connection of the
     * server's node when the server answers with its identity.
     *
     * @throws IOException
     *             if the server cannot be reached or refuses
     */
    public void connect() throws IOException {
        // The handshake is a POST of this node's identity alone; a reply whose first element is
        // not an Identity, or an empty reply, aborts with an IOException.
        Message[] answer = exchange(ownIdentity());
        if (answer.length == 0 || !(answer[0] instanceof Identity)) {
            throw new IOException("No identity from " + rpcUri);
        }
        identity = (Identity) answer[0];
        // connected is set before setPeer, because sendMessagesAsynchron drops batches while
        // connected is false, including any sent as soon as the node sees its new peer.
        connected = true;
        server.updateInfo(identity.getMemberInfo(), false);
        server.setPeer(this);
        // Index 0 held the handshake identity, so only the messages after it are delivered.
        deliver(answer, 1);
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        int port = rpcUri.getPort() > 0 ? rpcUri.getPort()
            : "https".equalsIgnoreCase(rpcUri.getScheme()) ? 443 : 80;
        return InetSocketAddress.createUnresolved(rpcUri.getHost(), port);
    }

    @Override
    public Identity getIdentity() {
        return identity;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void sendMessagesAsynchron(Message... messages) {
        // Batches sent before connect or after shutdown are dropped without an error.
        if (!connected || messages == null) {
            return;
        }
        getController().getIOProvider().startIO(() -> {
            try {
                // Answers of a normal batch contain no handshake slot, so delivery starts at index
                // 0.
                deliver(exchange(messages), 0);
            } catch (IOException e) {
                logWarning("Connection to " + server + " at " + rpcUri + " lost: " + e);
                // Marks the connection closed and detaches it from the node, so later sends are
                // dropped until a new connection is made.
                shutdown();
                server.setPeer(null);
            }
        });
    }

    @Override
    public void shutdown() {
        connected = false;
    }

    /** @return the URL of the server's {@code /rpc} entry. */
    public URI getRpcUri() {
        return rpcUri;
    }

    private Message[] exchange(Message... messages) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        MessageSerialization.writeMessages(body, messages);
        HttpRequest.Builder request = HttpRequest.newBuilder(rpcUri)
            .header("Content-Type", CONTENT_TYPE)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
        // A null secret, as used by a plain client, sends no header at all.
        if (clusterSecret != null) {
            request.header(CLUSTER_SECRET_HEADER, clusterSecret);
        }
        HttpResponse<byte[]> response;
        try {
            response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, then reports the interruption as
            // an IOException like other transport failures.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted", e);
        }
        // Only status 200 is accepted; redirects and errors all become IOException.
        if (response.statusCode() != 200) {
            throw new IOException(rpcUri + " answered " + response.statusCode());
        }
        try {
            return MessageSerialization.readMessages(new ByteArrayInputStream(response.body()));
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Unreadable answer from " + rpcUri + ": " + e, e);
        }
    }

    private void deliver(Message[] messages, int from) {
        for (int i = from; i < messages.length; i++) {
            // An Identity in a later answer replaces the stored one instead of reaching the node,
            // and null slots are skipped.
            if (messages[i] instanceof Identity) {
                identity = (Identity) messages[i];
            } else if (messages[i] != null) {
                server.messageReceived(messages[i]);
            }
        }
    }

    private Identity ownIdentity() {
        return new Identity(getController().getMySelf().getInfo(), Controller.PROGRAM_VERSION,
            Controller.PROTOCOL_VERSION, System.getProperty("os.name"), null);
    }

    @Override
    public String toString() {
        return "HTTP tunnel to " + server + " at " + rpcUri;
    }
}
