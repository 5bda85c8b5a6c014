/*
 * Holds message tasks whose node could not be reached and retries them when that node connects.
 * scheduleTask tries each task once right away, and only a task whose execute returns false goes
 * into the pending list. The listener registered in the constructor calls runPendingFor with the
 * id of every node that connects.
 */
package de.prinonor.powerfolder.task;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.event.NodeManagerAdapter;
import de.prinonor.powerfolder.event.NodeManagerEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the tasks that wait for a node: a task runs at once if its node is connected,
 * otherwise when the node connects. Pending tasks live as long as the program runs.
 */
public class TaskManager extends PFComponent {

    /**
     * Copy-on-write, so scheduleTask may add while runPendingFor iterates and removes, without a
     * ConcurrentModificationException.
     */
    private final List<SendMessageTask> pending = new CopyOnWriteArrayList<>();

    public TaskManager(Controller controller) {
        super(controller);
        controller.getNodeManager().addNodeManagerListener(new NodeManagerAdapter() {
            @Override
            public void nodeConnected(NodeManagerEvent e) {
                runPendingFor(e.getNode().getId());
            }

            @Override
            public boolean fireInEventDispatchThread() {
                return false;
            }
        });
    }

    /**
     * Runs the task now if its node is connected, or keeps it until the node connects.
     */
    public void scheduleTask(SendMessageTask task) {
        if (task == null) {
            return;
        }
        if (task.execute(getController())) {
            return;
        }
        pending.add(task);
        logFine("Node not connected, keeping " + task);
    }

    private void runPendingFor(String nodeId) {
        // Walks a snapshot, so tasks added meanwhile wait for a later connect. A task whose
        // execute fails again stays pending for the node's next connect, and tasks of other nodes
        // are untouched.
        for (SendMessageTask task : pending) {
            if (task.getNodeId().equals(nodeId) && task.execute(getController())) {
                pending.remove(task);
            }
        }
    }
}
