/*
 * A single class serves as a network message and as a JPA row, identified by its OID, which equals
 * and hashCode use. The permission is stored split into folder and AccessMode, and getPermission
 * rebuilds it on each call. The copy constructor issues a new OID and copies the addressing fields
 * but not the audit fields. setCreatedNowBy and setModifiedNowBy fill those audit fields through
 * the Auditable interface.
 */
package de.prinonor.powerfolder.message;

import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Auditable;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;

import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An invitation to a folder with a permission, from a sender to a recipient (usernames or
 * emails). A join request is the reverse: the recipient asks to join a moderated folder. Sent to
 * nodes as message and persistent as table Invitation (folder by column folder_id).
 */
@Entity
@Table(name = "Invitation")
public class Invitation extends Message implements Auditable {

    private static final long serialVersionUID = 100L;

    /**
     * Primary key and the only basis of equality; the public constructors require it to be
     * non-blank, while the Hibernate constructor leaves it as loaded.
     */
    @Id
    @Column(length = 255)
    private String oid;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "folder_id")
    public FolderInfo folder;

    /** The mode of the permission offered on the folder. */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private AccessMode permissionMode;

    @Column(length = 512)
    private String sender;

    @Column(length = 512)
    private String recipient;

    @Column(length = 100000)
    private String invitationText;

    private boolean joinRequest;

    /** The service the invitation came from or goes to, null for this service. */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "server_id")
    private ServerInfo server;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "senderDevice_id")
    private MemberInfo senderDevice;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdDate;

    @Column(length = 512)
    private String createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedDate;

    @Column(length = 512)
    private String modifiedBy;

    /**
     * Skips the null and blank checks of the public constructors.
     */
    protected Invitation() {
        // For Hibernate
    }

    /**
     * A new invitation with a fresh OID.
     */
    public Invitation(FolderPermission permission) {
        this(permission, IdGenerator.makeId());
    }

    public Invitation(FolderPermission permission, String oid) {
        Reject.ifNull(permission, "Permission is null");
        Reject.ifBlank(oid, "OID is blank");
        this.oid = oid;
        // Goes through setPermission, so folder and mode always come from the same permission
        // object.
        setPermission(permission);
    }

    /**
     * A copy with a fresh OID, e.g. to re-address it to another sender or recipient.
     */
    public Invitation(Invitation original) {
        Reject.ifNull(original, "Invitation is null");
        // A new OID makes the copy a separate entity, unequal to the original; its created and
        // modified fields stay null until setCreatedNowBy is called.
        this.oid = IdGenerator.makeId();
        this.folder = original.folder;
        this.permissionMode = original.permissionMode;
        this.sender = original.sender;
        this.recipient = original.recipient;
        this.invitationText = original.invitationText;
        this.joinRequest = original.joinRequest;
        this.server = original.server;
        this.senderDevice = original.senderDevice;
    }

    public String getOID() {
        return oid;
    }

    /**
     * @return the permission offered on the folder.
     */
    public FolderPermission getPermission() {
        // NO_ACCESS is treated like a missing mode, so callers get null for both and cannot tell
        // them apart.
        if (folder == null || permissionMode == null
            || permissionMode == AccessMode.NO_ACCESS)
        {
            return null;
        }
        return FolderPermission.get(folder, permissionMode);
    }

    /**
     * Sets permission and folder.
     */
    public void setPermission(FolderPermission permission) {
        Reject.ifNull(permission, "Permission is null");
        this.folder = permission.getFolder();
        // The mode is stored by its enum name (EnumType.STRING), so renaming an AccessMode
        // constant stops stored rows from loading.
        this.permissionMode = permission.getMode();
    }

    /**
     * @return username or email of the sender.
     */
    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * @return username or email of the recipient.
     */
    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    /**
     * @return the personal text of the sender, null if none.
     */
    public String getInvitationText() {
        return invitationText;
    }

    /**
     * @param invitationText
     *            the personal text of the sender (of a join request: the requester's comment)
     */
    public void setInvitationText(String invitationText) {
        this.invitationText = invitationText;
    }

    /**
     * @return true for a request of the recipient to join the folder.
     */
    public boolean isJoinRequest() {
        return joinRequest;
    }

    /**
     * @param joinRequest
     *            true if the recipient asks to join the folder (set by the client that sends the
     *            request, see SecurityService.requestJoin)
     */
    public void setJoinRequest(boolean joinRequest) {
        this.joinRequest = joinRequest;
    }

    public ServerInfo getServer() {
        return server;
    }

    public void setServer(ServerInfo server) {
        this.server = server;
    }

    /**
     * @return the node the invitation was sent from, null if unknown.
     */
    public MemberInfo getSenderDevice() {
        return senderDevice;
    }

    public void setSenderDevice(MemberInfo senderDevice) {
        this.senderDevice = senderDevice;
    }

    @Override
    public void setCreatedNowBy(Account account) {
        // On creation the modified fields copy the created ones, so both are always set together;
        // a null account records a null user.
        createdDate = new Date();
        createdBy = account != null ? account.getUsername() : null;
        modifiedDate = createdDate;
        modifiedBy = createdBy;
    }

    @Override
    public void setModifiedNowBy(Account account) {
        // Leaves the created fields untouched.
        modifiedDate = new Date();
        modifiedBy = account != null ? account.getUsername() : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Invitation)) {
            return false;
        }
        // Instances with the same OID are equal even when their other fields differ, e.g. a loaded
        // row and an edited copy of it.
        return Objects.equals(getOID(), ((Invitation) obj).getOID());
    }

    @Override
    public int hashCode() {
        String o = getOID();
        return o != null ? o.hashCode() : 0;
    }

    @Override
    public String toString() {
        return (joinRequest ? "Join request" : "Invitation") + " " + oid + " to " + folder
            + " (" + permissionMode + ") from " + sender + " to " + recipient;
    }
}
