/*
 * Runs once after start to mount top-level folders that the folder settings table lists but the
 * repository lacks. The other FolderAccountListener methods do nothing and return false or zero,
 * so this listener never mounts on demand. Mounting itself is delegated to a FolderMounter built
 * from the same server, DAO provider and balancer.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.server.dao.DAOProvider;

import java.util.Collection;

/**
 * Mounts the top folders which are in the database but not yet mounted, e.g.
 * because they are missing from the config.
 */
public class FolderTakeover extends PFComponent implements FolderAccountListener {

    private final ServerInfo                 serverInfo;
    private final DAOProvider                daoProvider;
    /**
     * Used for the cluster size check and handed to FolderMounter.
     */
    private final ServerBalancer             clusterInfo;

    FolderTakeover(Controller controller, ServerInfo serverInfo,
        DAOProvider daoProvider,
        ServerBalancer clusterInfo) {
        super(controller);
        this.serverInfo = serverInfo;
        this.daoProvider = daoProvider;
        this.clusterInfo = clusterInfo;
    }

    @Override
    public void keepMounted(FolderInfo foInfo) {
    }

    @Override
    public void releaseForUnmount(FolderInfo folderInfo) {
    }

    @Override
    public boolean unmountFolderTree(Folder folder) {
        return false;
    }

    @Override
    public int mountFolders(Account account) {
        return 0;
    }

    @Override
    public int mountFolderList(FolderList fl, Member node) {
        return 0;
    }

    @Override
    public boolean mountFolder(FolderInfo foInfo) {
        return false;
    }

    @Override
    public void start() {
        // start only hands the scan to the IO provider.
        getController().getIOProvider().startIO(this::takeOverMissingFolders);
    }

    private void takeOverMissingFolders() {
        // With two or more servers in the cluster nothing is taken over; a single server
        // continues.
        if (clusterInfo.getServers().size() > 1) {
            logFine("Cluster with " + clusterInfo.getServers().size() + " servers: not taking over folders missing from the config");
            return;
        }
        // Also skipped unless FOLDER_CREATE_USE_EXISTING is enabled, with a warning naming the
        // key.
        if (!ConfigurationEntry.FOLDER_CREATE_USE_EXISTING.getValueBoolean(getController())) {
            logWarning("Not taking over folders missing from the config: " + ConfigurationEntry.FOLDER_CREATE_USE_EXISTING.getConfigKey() + "=false");
            return;
        }

        FolderSettingsFilterModel filterModel = FolderSettingsFilterModel
            .all(0);
        filterModel.setTopFoldersOnly(true);
        // Top-level folder settings from the database are the candidates; subfolders are not
        // considered.
        Collection<FolderSettings> orphans = this.daoProvider.getFolderSettingsDao()
            .findByFilter(filterModel);
        FolderRepository folderRepository = getController().getFolderRepository();
        FolderMounter folderMounter = new FolderMounter(getController(), serverInfo,
            daoProvider, clusterInfo);
        int nMounted = 0;
        folderRepository.setSuspendConfigSave(true); // Save once at the end
        // The finally block turns config saving back on even if a mount throws, so an exception
        // does not leave saving suspended.
        try {
            for (FolderSettings orphan : orphans) {
                FolderInfo fi = orphan.getFolder();
                if (fi != null && folderRepository.getFolder(fi) == null) { // not yet mounted
                    // Entries without a FolderInfo or already in the repository are skipped; only
                    // successful mounts are counted.
                    if (folderMounter.mountFolder(fi)) {
                        nMounted++;
                    }
                }
            }
        } finally {
            folderRepository.setSuspendConfigSave(false);
        }

        // E.g. 10 database entries, 3 of them unmounted and 2 of those mounted, log "Mounted 2 ...
        // (of 10 ...)"; with no successful mount, all 10 are reported as mounted at fine level.
        if (nMounted > 0) {
            logInfo("Mounted " + nMounted + " folders missing from the config (of " + orphans.size() + " in the database), e.g. after running with "
                    + ConfigurationServerEntry.FOLDERS_MOUNT_DYNAMICALLY.getConfigKey() + "=true");
        } else {
            logFine("All " + orphans.size() + " folders of the database are mounted");
        }
    }
}
