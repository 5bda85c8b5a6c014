/*
 * Maps a storage directory as a persisted row keyed by its path string, optionally linked to a
 * server row. Disk facts are not stored but read live from the file system on each call.
 * isConnected checks the directory itself. getUsedSpace and getFreeSpace ask the file store that
 * holds it and return 0 on any failure. A result of 0 can mean either a real value or an
 * unreadable path.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.light.ServerInfo;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * A directory the server keeps folders in (the start records the folders
 * base directory as one), with the server it belongs to (null: this server).
 */
@Entity
@Table(name = "StoragePath")
public class StoragePath implements Serializable {

    private static final long serialVersionUID = 100L;

    private static final Logger LOG = Logger.getLogger(StoragePath.class
        .getName());

    /**
     * The string as given is the key. Two spellings of one directory, such as with and without a
     * trailing separator, are different rows and unequal objects.
     */
    @Id
    @Column(length = 1024)
    private String path;

    /**
     * Many paths may share one server row, joined through the server_id column.
     */
    @ManyToOne
    @JoinColumn(name = "server_id")
    private ServerInfo server;

    protected StoragePath() {
        // For Hibernate
    }

    /**
     * @param path
     *            the directory.
     * @param server
     *            the server the directory belongs to, null for this server.
     */
    public StoragePath(String path, ServerInfo server) {
        this.path = path;
        this.server = server;
    }

    /**
     * @return the directory as configured.
     */
    public String getPath() {
        return path;
    }

    public Path getPathObject() {
        // Paths.get throws InvalidPathException for a string the platform cannot parse.
        // isConnected lets that through, while both space methods catch it as a RuntimeException.
        return Paths.get(path);
    }

    /**
     * @return true if the directory exists and can be written.
     */
    public boolean isConnected() {
        Path dir = getPathObject();
        return Files.isDirectory(dir) && Files.isWritable(dir);
    }

    /**
     * @return the bytes used on the file system of the directory, 0 if
     *         unknown.
     */
    public long getUsedSpace() {
        try {
            FileStore store = Files.getFileStore(getPathObject());
            // Counts the whole file system, not just this directory: total minus unallocated. For
            // example, 500 GB total with 120 GB unallocated gives 380 GB.
            return store.getTotalSpace() - store.getUnallocatedSpace();
        } catch (IOException | RuntimeException e) {
            // Logged only at FINE, so a missing or unreadable path stays quiet at default log
            // levels.
            LOG.log(Level.FINE, "Unable to read used space of " + path, e);
            return 0L;
        }
    }

    /**
     * @return the bytes still usable on the file system of the directory, 0
     *         if unknown.
     */
    public long getFreeSpace() {
        try {
            // Usable space can be lower than unallocated space. Used space plus free space
            // therefore need not add up to the total.
            return Files.getFileStore(getPathObject()).getUsableSpace();
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.FINE, "Unable to read free space of " + path, e);
            return 0L;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StoragePath && path != null
            && path.equals(((StoragePath) obj).path);
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "StoragePath " + path + (server != null ? " on " + server : "");
    }
}
