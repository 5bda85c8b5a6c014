/*
 * Turns a service interface into a local proxy that sends every call to another node and blocks
 * until that node answers. Each call becomes a RemoteMethodCallRequest, and a PendingCalls
 * registry keyed by node id and request id parks the caller on a CompletableFuture. The registry's
 * message listener completes the future when the matching RemoteMethodCallResponse arrives; a
 * disconnect of the node fails it, and so does the five-minute timeout. There is one registry per
 * controller, kept in a static map and shared by all stubs of that controller. The stub then
 * returns the remote result or rethrows the remote exception under Java's rules for checked
 * exceptions.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.event.NodeManagerAdapter;
import de.prinonor.powerfolder.event.NodeManagerEvent;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallRequest;
import de.prinonor.powerfolder.message.clientserver.RemoteMethodCallResponse;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Creates stubs of the services of another node: a call of a stub method is
 * sent to the node as {@link RemoteMethodCallRequest}, the stub waits for the
 * {@link RemoteMethodCallResponse} and returns its result or throws its
 * exception. The other node answers with its service registry.
 */
public final class RemoteServiceStubFactory {

    /** How long a call waits for its response. */
    static final long CALL_TIMEOUT_MILLIS = 5 * 60 * 1000L;

    /** The pending calls of each controller. */
    private static final Map<Controller, PendingCalls> PENDING = new ConcurrentHashMap<>();

    private RemoteServiceStubFactory() {
    }

    /**
     * @param controller
     *            the controller of this node
     * @param serviceInterface
     *            the interface of the service
     * @param node
     *            the node that runs the service
     * @return a stub whose calls run on the node.
     */
    public static <T> T createRemoteStub(Controller controller, Class<T> serviceInterface,
        Member node)
    {
        Reject.ifNull(controller, "Controller is null");
        Reject.ifNull(serviceInterface, "Service interface is null");
        Reject.ifNull(node, "Node is null");
        Reject.ifFalse(serviceInterface.isInterface(), "Not an interface: " + serviceInterface);
        // The first stub for a controller creates its PendingCalls and registers that registry's
        // listeners. Later stubs reuse it, so the listeners are added once per controller, and the
        // static map holds the controller from then on.
        PendingCalls pending = PENDING.computeIfAbsent(controller, PendingCalls::new);
        InvocationHandler handler = new StubHandler(pending, serviceInterface, node);
        return serviceInterface.cast(Proxy.newProxyInstance(serviceInterface.getClassLoader(),
            new Class<?>[] {serviceInterface}, handler));
    }

    /** Sends the calls of one stub. */
    private static final class StubHandler implements InvocationHandler {

        private final PendingCalls pending;
        private final Class<?> serviceInterface;
        private final Member node;

        StubHandler(PendingCalls pending, Class<?> serviceInterface, Member node) {
            this.pending = pending;
            this.serviceInterface = serviceInterface;
            this.node = node;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Proxy routes the equals, hashCode and toString declared by Object to the handler as
            // well. They are answered locally without a round trip, and equality means the same
            // proxy instance.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "Stub of " + serviceInterface.getName() + " on " + node;
                }
            }
            // Fails at once when the node is offline instead of waiting out the call timeout.
            if (!node.isConnected()) {
                throw new RemoteCallException("Unable to call " + serviceInterface.getSimpleName()
                    + '.' + method.getName() + ". Not connected to " + node);
            }
            RemoteMethodCallRequest request;
            try {
                request = new RemoteMethodCallRequest(serviceInterface.getName(), method, args);
            } catch (IOException e) {
                // Building the request can fail with an IOException, which is wrapped because the
                // caller's method need not declare it.
                throw new RemoteCallException(e);
            }
            RemoteMethodCallResponse response = pending.call(node, request);
            if (!response.isException()) {
                return response.getResult();
            }
            Throwable cause = response.getException();
            // Unchecked exceptions can always be rethrown as they are.
            if (cause instanceof RuntimeException || cause instanceof Error) {
                throw cause;
            }
            // A checked exception is rethrown only when the method declares a compatible type,
            // such as RegisterFailedException from AccountService.register. Otherwise Proxy would
            // wrap it in an UndeclaredThrowableException, so it is wrapped in RemoteCallException
            // instead.
            for (Class<?> declared : method.getExceptionTypes()) {
                if (declared.isInstance(cause)) {
                    throw cause;
                }
            }
            throw new RemoteCallException(cause);
        }
    }

    /** The calls of a controller waiting for their response. */
    private static final class PendingCalls implements MessageListener {

        private final Map<String, CompletableFuture<RemoteMethodCallResponse>> calls =
            new ConcurrentHashMap<>();

        PendingCalls(Controller controller) {
            // Listens for responses from every node and for disconnects. Both listeners run
            // outside the event dispatch thread, so callers blocked on their futures never wait
            // for that thread.
            controller.getNodeManager().addMessageListenerToAllNodes(
                RemoteMethodCallResponse.class, this);
            controller.getNodeManager().addNodeManagerListener(new NodeManagerAdapter() {
                @Override
                public void nodeDisconnected(NodeManagerEvent e) {
                    failCallsOf(e.getNode());
                }

                @Override
                public boolean fireInEventDispatchThread() {
                    return false;
                }
            });
        }

        /** The calls to a node that lost its connection get no response. */
        private void failCallsOf(Member node) {
            // The trailing slash keeps node n1 from matching calls keyed n10/..., which a bare
            // prefix would also catch.
            String prefix = node.getId() + '/';
            for (Map.Entry<String, CompletableFuture<RemoteMethodCallResponse>> call : calls
                .entrySet())
            {
                if (call.getKey().startsWith(prefix)) {
                    call.getValue().completeExceptionally(new RemoteCallException(
                        "Connection to " + node + " lost"));
                }
            }
        }

        RemoteMethodCallResponse call(Member node, RemoteMethodCallRequest request) {
            String key = keyOf(node, request.getRequestId());
            CompletableFuture<RemoteMethodCallResponse> future = new CompletableFuture<>();
            // The future is registered before the request is sent, so a response that arrives
            // before get starts still finds it.
            calls.put(key, future);
            try {
                node.sendMessagesAsynchron(request);
                // Blocks the calling thread for up to 300000 ms, which the message reports as 300
                // s.
                return future.get(CALL_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw new RemoteCallException("No response from " + node + " to " + request
                    + " within " + CALL_TIMEOUT_MILLIS / 1000 + " s");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RemoteCallException(e);
            } catch (ExecutionException e) {
                // The RemoteCallException that failCallsOf sets passes through without another
                // wrapper.
                if (e.getCause() instanceof RemoteCallException) {
                    throw (RemoteCallException) e.getCause();
                }
                throw new RemoteCallException(e.getCause());
            } finally {
                // Removing the entry in all cases keeps the map from growing; a response that
                // arrives after a timeout then finds nothing and is ignored.
                calls.remove(key);
            }
        }

        @Override
        public void handleMessage(Member source, Message message) {
            // The cast relies on the listener being registered only for RemoteMethodCallResponse.
            RemoteMethodCallResponse response = (RemoteMethodCallResponse) message;
            // The key includes the sender, so a response with the same request id from a different
            // node completes nothing.
            CompletableFuture<RemoteMethodCallResponse> future = calls.get(keyOf(source,
                response.getRequestId()));
            if (future != null) {
                future.complete(response);
            }
        }

        @Override
        public boolean fireInEventDispatchThread() {
            return false;
        }

        private static String keyOf(Member node, String requestId) {
            // For example, node id n1 and request id 42 give the key n1/42.
            return node.getId() + '/' + requestId;
        }
    }
}
