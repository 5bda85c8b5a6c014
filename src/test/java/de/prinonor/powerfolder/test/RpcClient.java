/*
 * Speaks the server's /rpc protocol as a device would: every exchange posts one serialized batch
 * of messages and deserializes the batch the server answers with. connect must run first, sending
 * an Identity and requiring one back, after which the cookie store ties later posts to that
 * session. Stubs from service turn interface calls into RemoteMethodCallRequests and pick the
 * matching response out of an answer. All other pushed messages, apart from identities and call
 * responses, pile up in one list that received refreshes with an empty post.
 */
package de.prinonor.powerfolder.test;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.clientserver.MessageSerialization;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallRequest;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallResponse;
import de.prinonor.powerfolder.util.IdGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A client device talking to a server over its {@code /rpc} entry, as a desktop or app client
 * does: the first request carries its {@link Identity}, the HTTP session keeps the connection,
 * and {@link #service(Class)} gives stubs whose calls are sent as
 * {@link RemoteMethodCallRequest}s. The other messages the server sends to the device are kept
 * ({@link #received()}).
 */
public final class RpcClient {

    private final URI rpcUri;
    private final MemberInfo node;
    private final HttpClient http;
    /**
     * Filled only inside exchange and read in received; both hold this object's lock, so the list
     * never changes while it is being copied.
     */
    private final List<Message> received = new ArrayList<>();

    private RpcClient(String baseUrl, MemberInfo node) {
        this.rpcUri = URI.create(baseUrl + "/rpc");
        this.node = node;
        // The cookie handler keeps the session cookie from the identity exchange for later posts.
        // Redirects are not followed, so a redirect surfaces as a non-200 status in exchange.
        this.http = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NEVER).build();
    }

    /**
     * @return a client device with a new node id, connected to the test server
     */
    public static RpcClient connect(TestServer server) {
        return connect("http://localhost:" + server.port(), IdGenerator.makeId());
    }

    /**
     * @param nodeId
     *            the id of the device (iOS devices end with _HA, _SE or _FP)
     * @return a client device connected to the server at the base URL
     */
    public static RpcClient connect(String baseUrl, String nodeId) {
        RpcClient client = new RpcClient(baseUrl, new MemberInfo("device " + nodeId, nodeId,
            null));
        Message[] answer = client.exchange(new Identity(client.node, Controller.PROGRAM_VERSION,
            Controller.PROTOCOL_VERSION, "Test OS", null));
        // The server's reply must begin with its own Identity; an empty batch or any other first
        // message means the handshake did not take.
        if (answer.length == 0 || !(answer[0] instanceof Identity)) {
            throw new IllegalStateException("No identity from " + client.rpcUri);
        }
        return client;
    }

    public MemberInfo node() {
        return node;
    }

    /**
     * @return a stub of the server's service; a call throws what the service threw
     */
    public <T> T service(Class<T> serviceInterface) {
        return serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(),
            new Class<?>[] {serviceInterface}, (proxy, method, args) -> {
                // Object methods are answered locally without a post: toString names the
                // interface, hashCode is always 0 and equals is reference identity with its
                // argument.
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("toString") ? "Stub " + serviceInterface
                        : method.getName().equals("hashCode") ? 0 : proxy == args[0];
                }
                RemoteMethodCallRequest request = new RemoteMethodCallRequest(
                    serviceInterface.getName(), method, args);
                // The answer may bundle queued messages with the response; exchange has already
                // stored those, so only the response whose request id matches is picked here.
                for (Message message : exchange(request)) {
                    if (message instanceof RemoteMethodCallResponse && ((RemoteMethodCallResponse)
                        message).getRequestId().equals(request.getRequestId()))
                    {
                        RemoteMethodCallResponse response = (RemoteMethodCallResponse) message;
                        if (response.isException()) {
                            // If the interface method does not declare a checked exception thrown
                            // here, Proxy delivers it to the caller wrapped in
                            // UndeclaredThrowableException.
                            throw response.getException();
                        }
                        return response.getResult();
                    }
                }
                throw new IllegalStateException("No response to " + method.getName());
            }));
    }

    /**
     * Answers a call the server made to this node (when it plays a server).
     */
    public void answer(RemoteMethodCallRequest request, Object result) {
        exchange(new RemoteMethodCallResponse(request, result));
    }

    /**
     * Fetches the messages the server queued for this device.
     *
     * @return all messages received so far, other than call responses
     */
    public synchronized List<Message> received() {
        // An empty batch serves as a poll: the server's answer carries whatever it queued for this
        // node, and exchange appends it.
        exchange();
        return new ArrayList<>(received);
    }

    /**
     * Synchronized so batches go out one at a time and the received list has a single writer.
     */
    private synchronized Message[] exchange(Message... messages) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            MessageSerialization.writeMessages(body, messages);
            HttpResponse<byte[]> response = http.send(HttpRequest.newBuilder(rpcUri)
                .header("Content-Type", "application/x-java-serialized-object")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                throw new IllegalStateException(rpcUri + " answered " + response.statusCode());
            }
            Message[] answer = MessageSerialization.readMessages(new ByteArrayInputStream(
                response.body()));
            Arrays.stream(answer).filter(m -> !(m instanceof Identity)
                && !(m instanceof RemoteMethodCallResponse)).forEach(received::add);
            return answer;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("RPC to " + rpcUri + " failed: " + e, e);
        }
    }
}
