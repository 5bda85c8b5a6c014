/*
 * Lets a subclass answer one request message type from any node. start registers the handler for
 * that type on all nodes, and stop removes it again. handleMessage drops other types, casts the
 * request and runs handle on the IO provider, away from the thread that delivered the message. If
 * handle throws a RuntimeException, the failure is logged and no answer is sent; a null result
 * also sends nothing.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.message.Message;
import de.prinonor.powerfolder.message.MessageListener;

/**
 * Answers the requests of one message type that nodes send: each request is handled on the IO
 * pool and the response, if any, is sent back to the node that asked.
 *
 * @param <Q>
 *            the type of the requests
 * @param <R>
 *            the type of the responses
 */
public abstract class RequestHandler<Q extends Message, R extends Message> extends PFComponent
    implements MessageListener
{
    protected RequestHandler(Controller controller) {
        super(controller);
    }

    /**
     * Starts to receive the requests of all nodes.
     */
    public void start() {
        // Registers this handler for the request type only, so handleMessage mostly sees matching
        // messages.
        getController().getNodeManager().addMessageListenerToAllNodes(getRequestType(), this);
    }

    public void stop() {
        // Removes this handler from every node it was registered on by start.
        getController().getNodeManager().removeMessageListener(this);
    }

    /**
     * @param source
     *            the node that sent the request
     * @return the response to send back, null for none
     */
    public abstract R handle(Member source, Q request);

    /**
     * @return the type of the requests this handler answers.
     */
    protected abstract Class<Q> getRequestType();

    @Override
    public boolean fireInEventDispatchThread() {
        // Handling is queued on the IO pool in handleMessage, so it never needs the event dispatch
        // thread.
        return false;
    }

    @Override
    public void handleMessage(Member source, Message message) {
        // Guards against a listener that is called with another message type; such messages are
        // ignored.
        if (!getRequestType().isInstance(message)) {
            return;
        }
        Q request = getRequestType().cast(message);
        // handle may be slow, so it runs as IO work; the response is sent from that same task.
        getController().getIOProvider().startIO(() -> {
            R response;
            try {
                response = handle(source, request);
            } catch (RuntimeException e) {
                logSevere("Unable to handle " + request + " from " + source + ". " + e, e);
                return;
            }
            // A null response means the request needs no answer.
            if (response != null) {
                source.sendMessagesAsynchron(response);
            }
        });
    }
}
