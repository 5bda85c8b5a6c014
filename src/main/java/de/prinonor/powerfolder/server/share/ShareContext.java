/*
 * Device context of the SMB share; it adds nothing to DiskDeviceContext beyond taking the share
 * name.
 */
package de.prinonor.powerfolder.server.share;

import org.filesys.server.filesys.DiskDeviceContext;

/**
 * The device context of the SMB share that shows the folders of the
 * logged-in account, see {@link FolderDisk}.
 */
public class ShareContext extends DiskDeviceContext {

    public ShareContext(String shareName) {
        super(shareName);
    }
}
