package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.message.FolderList;
import de.prinonor.powerfolder.security.Account;

/**
 * Mounts folder trees on demand, keeps them mounted, releases them for unmounting and unmounts
 * them. start is called once to begin work.
 */
public interface FolderAccountListener {

    void start();

    boolean mountFolder(FolderInfo foInfo);

    int mountFolders(Account account);

    int mountFolderList(FolderList list, Member node);

    void keepMounted(FolderInfo foInfo);

    void releaseForUnmount(FolderInfo foInfo);

    boolean unmountFolderTree(Folder folder);
}
