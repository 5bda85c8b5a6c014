/*
 * An event whose source is the changed Folder. getFolder() casts the source back, which holds
 * because the constructor accepts only a Folder.
 */
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.disk.Folder;

import java.util.EventObject;

/**
 * A change of one folder (settings, archive, statistics).
 */
public class FolderEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public FolderEvent(Folder source) {
        super(source);
    }

    /**
     * @return the folder that changed
     */
    public Folder getFolder() {
        return (Folder) getSource();
    }
}
