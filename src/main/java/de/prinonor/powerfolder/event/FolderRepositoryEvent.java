/*
 * An event raised by a FolderRepository, optionally naming one folder and, for moves, the folder
 * before the move. The three constructors chain into the last one, which fills oldFolder with the
 * folder itself when no old one is given. getOldFolder() is therefore non-null whenever
 * getFolder() is. Both folders are transient, so they come back null after serialization.
 */
package de.prinonor.powerfolder.event;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.light.FolderInfo;

import java.util.EventObject;

/**
 * A change in the folder repository: a folder created, removed, moved or unshared, or a
 * cleanup started or finished.
 */
public class FolderRepositoryEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Folder folder;
    private final transient Folder oldFolder;

    /**
     * An event about the repository as a whole (cleanup).
     */
    public FolderRepositoryEvent(FolderRepository source) {
        this(source, null, null);
    }

    /**
     * An event about one folder.
     */
    public FolderRepositoryEvent(FolderRepository source, Folder folder) {
        this(source, folder, null);
    }

    /**
     * A folder moved: the folder at the new place and the one at the old place.
     */
    public FolderRepositoryEvent(FolderRepository source, Folder folder, Folder oldFolder) {
        super(source);
        this.folder = folder;
        // For example, a folderCreated event built with folder F gives getOldFolder() == F, while
        // an event about the whole repository gives null for both.
        this.oldFolder = oldFolder != null ? oldFolder : folder;
    }

    /**
     * @return the folder, null for events about the whole repository
     */
    public Folder getFolder() {
        return folder;
    }

    /**
     * @return the folder before a move; the folder itself for other events
     */
    public Folder getOldFolder() {
        return oldFolder;
    }

    /**
     * @return the info of the folder, null for events about the whole repository
     */
    public FolderInfo getFolderInfo() {
        return folder != null ? folder.getInfo() : null;
    }
}
