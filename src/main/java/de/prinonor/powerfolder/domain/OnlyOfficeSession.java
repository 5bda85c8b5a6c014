/*
 * Represents an editor session as a persisted row keyed by a generated id. The document is stored
 * as folder id plus relative name rather than object references, and createFileInfo rebuilds it on
 * demand. A request can be checked in turn with checkActive (kept fresh by touch),
 * checkWriteAllowed and checkPermission. Each check throws SecurityException on failure. The
 * nested enum's flag decides whether the session type itself permits changes.
 */
package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.util.IdGenerator;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An open document of the online editor: the file (folder and relative
 * name), the account that opened it, whether it may be changed, and when it
 * was last used. The document server refers to it by its id.
 */
@Entity
@Table(name = "OnlyOfficeSession")
public class OnlyOfficeSession implements Serializable {

    private static final long serialVersionUID = 100L;

    /**
     * What a session may do with its document.
     */
    public enum Type {
        /** Viewing only. */
        USER_VIEW(false),
        /** Editing, shared by everyone editing the same file. */
        COLLABORATIVE_EDIT(true);

        /**
         * Fixed per constant: false for USER_VIEW, true for COLLABORATIVE_EDIT. checkWriteAllowed
         * reads it.
         */
        private final boolean writeAllowed;

        Type(boolean writeAllowed) {
            this.writeAllowed = writeAllowed;
        }

        /**
         * @return true if the document may be changed in this session.
         */
        public boolean isWriteAllowed() {
            return writeAllowed;
        }
    }

    @Id
    @Column(length = 64)
    private String id;

    /**
     * Stored by constant name. Renaming a constant breaks loading existing rows, while reordering
     * constants does not.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private Type type;

    @Column(length = 255)
    private String folderID;

    /**
     * The folder id never changes after construction. This name does change, through
     * setRelativeName, when the document moves within its folder.
     */
    @Column(length = 2048)
    private String relativeName;

    @Column(length = 255)
    private String accountOID;

    /**
     * Set at creation and by touch(). checkActive compares it with the current time.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date touchDate;

    protected OnlyOfficeSession() {
        // For Hibernate
    }

    /**
     * A new session on the file, opened by the account of that OID.
     */
    public OnlyOfficeSession(Type type, FileInfo fileInfo, String accountOID) {
        this.id = IdGenerator.makeId();
        this.type = type;
        // fileInfo and its folder info are dereferenced, so null throws NullPointerException.
        this.folderID = fileInfo.getFolderInfo().getId();
        this.relativeName = fileInfo.getRelativeName();
        this.accountOID = accountOID;
        // The timeout counts from creation, so a new session passes checkActive for the full
        // timeout even before its first touch.
        this.touchDate = new Date();
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    /**
     * @return the id of the folder of the document.
     */
    public String getFolderID() {
        return folderID;
    }

    /**
     * @return the relative name of the document in its folder.
     */
    public String getRelativeName() {
        return relativeName;
    }

    /**
     * The document was moved or renamed within its folder.
     */
    public void setRelativeName(String relativeName) {
        this.relativeName = relativeName;
    }

    /**
     * @return the OID of the account that opened the session.
     */
    public String getAccountOID() {
        return accountOID;
    }

    /**
     * Marks the session as used now.
     */
    public void touch() {
        touchDate = new Date();
    }

    /**
     * @param timeoutMillis
     *            how long a session stays valid after its last use.
     * @throws SecurityException
     *             if the session was not used within the timeout.
     */
    public void checkActive(long timeoutMillis) {
        // The session is expired when last use plus timeout lies before now. For example, touched
        // at 10:00 with a 30-minute timeout, a check at 10:29 passes and one at 10:31 throws. The
        // comparison is strict, so exactly 10:30 passes. A null touchDate always counts as
        // expired.
        if (touchDate == null
            || touchDate.getTime() + timeoutMillis < System.currentTimeMillis())
        {
            throw new SecurityException("Editor session " + id
                + " expired. Last used: " + touchDate);
        }
    }

    /**
     * @throws SecurityException
     *             if the document may not be changed in this session.
     */
    public void checkWriteAllowed() {
        // A null type is refused just like USER_VIEW.
        if (type == null || !type.isWriteAllowed()) {
            throw new SecurityException("Editor session " + id
                + " does not allow changes (" + type + ")");
        }
    }

    /**
     * @throws SecurityException
     *             if the account may not change the document.
     */
    public void checkPermission(Account account) {
        // A missing account is rejected before any folder lookup.
        if (account == null) {
            throw new SecurityException("No account to edit " + relativeName
                + " in editor session " + id);
        }
        // Only the folder id is needed to build the permission, so a lookup instance is used
        // rather than the mounted folder.
        FolderInfo folder = FolderInfoFactory.lookupInstance(folderID);
        // Requires read-write on the whole folder, whatever the session type is. Write access for
        // the session needs checkWriteAllowed as well.
        if (!account.hasPermission(FolderPermission.readWrite(folder))) {
            throw new SecurityException(account.getUsername()
                + " may not change " + relativeName + " in folder " + folderID);
        }
    }

    /**
     * @return a lookup instance of the document, on a lookup instance of its
     *         folder.
     */
    public FileInfo createFileInfo() {
        return FileInfoFactory.lookupInstance(
            FolderInfoFactory.lookupInstance(folderID), relativeName);
    }

    /**
     * @return a lookup instance of the document, on the folder as mounted here
     *         (a lookup instance of the folder if it is not mounted).
     */
    public FileInfo createFileInfo(Controller controller) {
        // Prefers the folder info of the folder mounted on this server. If it is not mounted, it
        // falls back to the lookup instance built by createFileInfo().
        Folder folder = controller.getFolderRepository().getFolder(folderID);
        if (folder == null) {
            return createFileInfo();
        }
        return FileInfoFactory.lookupInstance(folder.getInfo(), relativeName);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by the generated id only. A session with a null id equals no object.
        return obj instanceof OnlyOfficeSession && id != null
            && id.equals(((OnlyOfficeSession) obj).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "OnlyOfficeSession " + id + " (" + type + ") " + folderID + "/"
            + relativeName + " by " + accountOID;
    }
}
