/*
 * Keeps one service per Controller, created on first request under a lock on the shared map. The
 * service answers the pinned-folder question by asking the controller's ServerContext on every
 * call instead of holding a folder itself.
 */
package de.prinonor.powerfolder.server.pin;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.server.cluster.ServerContext;
import de.prinonor.powerfolder.util.Reject;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Knows the folder the server keeps mounted at all times, even when folders are mounted only
 * while used: the server's own folder ({@link ServerContext#getServerFolder()}).
 */
public class FolderPinService {

    private static final Map<Controller, FolderPinService> INSTANCES = new WeakHashMap<>();

    private final Controller controller;

    private FolderPinService(Controller controller) {
        this.controller = controller;
    }

    public static FolderPinService getInstance(Controller controller) {
        Reject.ifNull(controller, "Controller");
        // WeakHashMap is not thread-safe, so every lookup and insert goes through this lock.
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(controller, FolderPinService::new);
        }
    }

    /**
     * @return the pinned folder, null if the server has none (yet).
     */
    public Folder getPinnedFolder() {
        ServerContext context = ServerContext.getInstance(controller);
        return context != null ? context.getServerFolder() : null;
    }
}
