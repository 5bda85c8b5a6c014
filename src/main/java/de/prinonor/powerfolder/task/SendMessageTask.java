/*
 * Holds one message for one node id until it can be sent. scheduleTask hands the task to the
 * controller's task manager. execute looks the node up, sends only if the node is connected, and
 * reports through its return value whether the task is finished.
 */
package de.prinonor.powerfolder.task;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.message.Message;

/**
 * Sends a message to a node once the node is connected. Handed to the
 * {@link TaskManager}, which runs it as soon as the node connects.
 */
public class SendMessageTask {

    private final Message message;
    private final String nodeId;

    /**
     * @param message
     *            the message to send
     * @param nodeId
     *            the id of the receiving node
     */
    public SendMessageTask(Message message, String nodeId) {
        // Rejects nulls at construction, so execute and toString never meet a missing message or
        // node id.
        if (message == null || nodeId == null) {
            throw new NullPointerException("Message or node id is null");
        }
        this.message = message;
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * Hands this task to the task manager of the controller.
     */
    public void scheduleTask(Controller controller) {
        controller.getTaskManager().scheduleTask(this);
    }

    /**
     * Sends the message if the node is connected now.
     *
     * @return true if the message was sent and the task is done
     */
    public boolean execute(Controller controller) {
        // The node is looked up by id on every run, so an unknown or disconnected node gives
        // false, meaning the task is not done.
        Member node = controller.getNodeManager().getNode(nodeId);
        if (node == null || !node.isConnected()) {
            return false;
        }
        node.sendMessagesAsynchron(message);
        return true;
    }

    @Override
    public String toString() {
        return "SendMessageTask " + message + " to " + nodeId;
    }
}
