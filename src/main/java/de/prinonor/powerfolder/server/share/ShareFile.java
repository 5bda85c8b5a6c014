/*
 * Wraps one open SMB handle over a local file using a lazily opened FileChannel. Every read and
 * write carries its own offset, so there is no file pointer. The channel opens read-only first and
 * is reopened read-write the first time a write needs it. Folder, relative path, account, dirty
 * flag and open size are plain holders filled by the code that opens the handle. The I/O methods
 * synchronize on the handle, so reopening the channel cannot race a read or write.
 */
package de.prinonor.powerfolder.server.share;

import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.security.Account;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.filesys.server.filesys.FileAttribute;
import org.filesys.server.filesys.NetworkFile;

/**
 * A file or directory of a folder opened through the SMB share. Reads and
 * writes go to the file on disk at the given offsets; {@link FolderDisk}
 * tells the folder about a changed file when it is closed.
 */
public class ShareFile extends NetworkFile {

    private Path localPath;
    private Folder folder;
    private String relativePath;
    private Account account;
    /**
     * volatile so a flag set by one thread is seen by another; the setter takes no lock.
     */
    private volatile boolean dirty;
    private long openSize;
    private FileChannel channel;
    /**
     * True when channel was opened with WRITE, so later writes reuse it instead of reopening.
     */
    private boolean channelWritable;

    public ShareFile(String name) {
        super(name);
    }

    /** @return the file on disk, null for the share root. */
    public Path getLocalPath() {
        return localPath;
    }

    public void setLocalPath(Path localPath) {
        this.localPath = localPath;
    }

    /** @return the folder of the file, null for the share root. */
    public Folder getFolder() {
        return folder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    /** @return the path of the file relative to the folder base. */
    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    /** @return the account that opened the file. */
    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /** @return true if the file was written since it was opened. */
    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** @return the size of the file when it was opened, 0 for a new one. */
    public long getOpenSize() {
        return openSize;
    }

    public void setOpenSize(long openSize) {
        this.openSize = openSize;
    }

    /** Marks the handle as directory or file. */
    public void setDirectory(boolean directory) {
        int attributes = getFileAttributes();
        // Only the Directory bit is set or cleared; all other attribute bits keep their value.
        setAttributes(directory ? attributes | FileAttribute.Directory
            : attributes & ~FileAttribute.Directory);
    }

    /**
     * Reads from the file at the offset.
     *
     * @return the number of bytes read, 0 at the end of the file.
     */
    public synchronized int readAt(byte[] buf, int bufPos, int len, long fileOffset)
        throws IOException
    {
        if (isDirectory()) {
            throw new IOException("Unable to read directory " + getFullName());
        }
        int read = channel(false).read(ByteBuffer.wrap(buf, bufPos, len), fileOffset);
        incrementReadCount();
        // FileChannel.read returns -1 at end of file, which becomes 0 here.
        return Math.max(read, 0);
    }

    /** Writes to the file at the offset. */
    public synchronized void writeAt(byte[] buf, int bufOffset, int len, long fileOffset)
        throws IOException
    {
        if (isDirectory()) {
            throw new IOException("Unable to write directory " + getFullName());
        }
        // A handle granted read-only access is refused even when its channel is already writable.
        if (getGrantedAccess() == Access.READ_ONLY) {
            throw new IOException("File " + getFullName() + " is open read-only");
        }
        ByteBuffer buffer = ByteBuffer.wrap(buf, bufOffset, len);
        FileChannel writeChannel = channel(true);
        long position = fileOffset;
        // A positional write may write fewer bytes than remain, so it loops and advances position
        // by what each call wrote.
        while (buffer.hasRemaining()) {
            position += writeChannel.write(buffer, position);
        }
        // The size comes from the channel: a write ending inside the file leaves it unchanged, and
        // one past the end grows it.
        setFileSize(writeChannel.size());
        incrementWriteCount();
    }

    @Override
    public synchronized void openFile(boolean createFlag) throws IOException {
        // A write open uses CREATE, so creating or writable access makes the file if it is
        // missing; a read-only open of an absent file throws.
        channel(createFlag || getGrantedAccess() != Access.READ_ONLY);
    }

    @Override
    public int readFile(byte[] buf, int len, int pos, long fileOffset) throws IOException {
        return readAt(buf, pos, len, fileOffset);
    }

    @Override
    public void writeFile(byte[] buf, int len, int pos, long fileOffset) throws IOException {
        writeAt(buf, pos, len, fileOffset);
    }

    @Override
    public long seekFile(long pos, int typ) {
        // Reads and writes carry their offsets.
        return pos;
    }

    @Override
    public synchronized void flushFile() throws IOException {
        if (channel != null && channel.isOpen()) {
            // false forces only the content to disk, not the metadata.
            channel.force(false);
        }
    }

    @Override
    public synchronized void truncateFile(long size) throws IOException {
        FileChannel writeChannel = channel(true);
        if (size < writeChannel.size()) {
            writeChannel.truncate(size);
        } else if (size > writeChannel.size()) {
            // Grows the file by writing a single byte at the last position; a 10-byte file asked
            // to become 100 gets one byte at offset 99, so the channel size is 100.
            writeChannel.write(ByteBuffer.wrap(new byte[1]), size - 1);
        }
        setFileSize(size);
    }

    @Override
    public synchronized void closeFile() throws IOException {
        if (channel != null) {
            try {
                channel.close();
            } finally {
                // Cleared even when close throws, so the next access opens a fresh channel.
                channel = null;
            }
        }
        setClosed(true);
    }

    @Override
    public void close() throws IOException {
        closeFile();
    }

    /** @return the open channel, opened for writing if asked. */
    private FileChannel channel(boolean write) throws IOException {
        // Handles without a local path, such as the share root, cannot be read or written.
        if (localPath == null) {
            throw new IOException("No file behind " + getFullName());
        }
        if (channel != null && channel.isOpen()) {
            if (!write || channelWritable) {
                return channel;
            }
            // A read-only channel cannot be upgraded, so it is closed and replaced; the writable
            // replacement also serves later reads.
            channel.close();
        }
        channel = write
            ? FileChannel.open(localPath, StandardOpenOption.READ, StandardOpenOption.WRITE,
                StandardOpenOption.CREATE)
            : FileChannel.open(localPath, StandardOpenOption.READ);
        channelWritable = write;
        // Any successful open marks the handle open again, undoing an earlier closeFile.
        setClosed(false);
        return channel;
    }
}
