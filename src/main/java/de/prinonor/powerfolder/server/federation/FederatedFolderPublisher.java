/*
 * Sends a folder's id and current name to every federated service, where the publish action of
 * FederationServlet renames its known copy. The work runs on the controller's IO provider, so
 * publish returns at once. The services are posted to one after another, and a service that fails
 * is only logged: it is not retried and does not stop the others.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;

/**
 * Tells the services of the federation the current name of a folder hosted here, so their
 * members see it renamed.
 */
public class FederatedFolderPublisher extends PFComponent {

    public FederatedFolderPublisher(Controller controller) {
        super(controller);
    }

    /**
     * Publishes the folder (id and name) to every service of the federation, in the background.
     */
    public void publish(FolderInfo folder) {
        // Checked before the background task starts, so a null folder fails in the calling thread
        // rather than inside the IO task.
        Reject.ifNull(folder, "Folder");
        getController().getIOProvider().startIO(() -> {
            for (ServerInfo service : AccountMerger.federatedServices(getController())) {
                try {
                    AccountMerger.post(getController(), service, "publish",
                        "folderID", folder.getId(), "folderName", folder.getName());
                } catch (IOException e) {
                    logWarning("Unable to publish " + folder + " to " + service + ". " + e);
                }
            }
        });
    }
}
