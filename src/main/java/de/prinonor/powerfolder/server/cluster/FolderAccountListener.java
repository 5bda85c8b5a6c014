package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.security.Account;

/**
 * Callbacks a cluster component uses for folder admission, per-account limits, folder counts and
 * mount state. start is called once to begin work.
 */
public interface FolderAccountListener {

    void start();

    boolean isFolderAllowed(FolderInfo foInfo);

    int getAccountLimit(Account account);

    int countFolders(FolderList statsMsg, Member fromNode);

    void folderAdded(FolderInfo foInfo);

    void folderRemoved2(FolderInfo foInfo);

    boolean isFolderMounted(Folder folder);
}
