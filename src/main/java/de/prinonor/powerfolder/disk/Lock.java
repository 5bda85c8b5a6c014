/*
 * Records who locked a file of a folder, by device and by account, and when the lock was taken, as
 * a fixed serializable value; the time is taken at construction.
 */
package de.prinonor.powerfolder.disk;

import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.MemberInfo;

import java.io.Serializable;
import java.util.Date;

/**
 * A lock on a file of a folder: the file is being edited by the given device
 * and account, see {@link Folder#lock(FileInfo, MemberInfo, AccountInfo)}.
 */
public class Lock implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FileInfo fileInfo;
    private final MemberInfo memberInfo;
    private final AccountInfo accountInfo;
    /**
     * Set to the current time at construction; getCreated returns this same Date object without
     * copying it.
     */
    private final Date created;

    /**
     * No argument is checked for null, and the getters return exactly what was passed.
     */
    public Lock(FileInfo fileInfo, MemberInfo memberInfo, AccountInfo accountInfo) {
        this.fileInfo = fileInfo;
        this.memberInfo = memberInfo;
        this.accountInfo = accountInfo;
        this.created = new Date();
    }

    /** @return the locked file. */
    public FileInfo getFileInfo() {
        return fileInfo;
    }

    /** @return the device holding the lock, may be null. */
    public MemberInfo getMemberInfo() {
        return memberInfo;
    }

    /** @return the account holding the lock, may be null. */
    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /** @return when the lock was taken. */
    public Date getCreated() {
        return created;
    }

    @Override
    public String toString() {
        // A null holder prints as null, e.g. Lock on f by null / device since the creation time.
        return "Lock on " + fileInfo + " by " + accountInfo + " / " + memberInfo + " since "
            + created;
    }
}
