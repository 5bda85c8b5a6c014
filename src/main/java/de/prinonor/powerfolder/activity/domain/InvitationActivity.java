/*
 * News entity for an invitation event, stored under discriminator INVITATION. It keeps the
 * invitation's OID, the access mode offered and the action, and it takes the folder straight from
 * the invitation. getDescription phrases the text from the point of view of the stream owner.
 */
package de.prinonor.powerfolder.activity.domain;

import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/**
 * The account received an invitation to a folder, or an invitation it sent was accepted or
 * declined.
 */
@Entity
@DiscriminatorValue("INVITATION")
public class InvitationActivity extends ActivityItem {

    private static final long serialVersionUID = 100L;

    /** What happened to the invitation. */
    public enum Action {
        RECEIVED, ACCEPTED, DECLINED
    }

    @Column(length = 255)
    private String invitationOID;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private AccessMode mode;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private Action action;

    protected InvitationActivity() {
        // For Hibernate
    }

    public InvitationActivity(String accountOID, String actor, Invitation invitation,
        Action action)
    {
        // The folder field is read directly and may be null; the base constructor then leaves the
        // folder columns empty.
        super(accountOID, actor, invitation.folder);
        this.invitationOID = invitation.getOID();
        // The mode stays null when the invitation has no permission.
        this.mode = invitation.getPermission() != null
            ? invitation.getPermission().getMode() : null;
        this.action = action;
    }

    public String getInvitationOID() {
        return invitationOID;
    }

    public AccessMode getMode() {
        return mode;
    }

    public Action getAction() {
        return action;
    }

    @Override
    public String getDescription() {
        switch (action) {
            case ACCEPTED :
                return getActor() + " accepted your invitation to folder '"
                    + getFolderName() + "'";
            case DECLINED :
                return getActor() + " declined your invitation to folder '"
                    + getFolderName() + "'";
            // RECEIVED lands here, the only action that also shows the access mode.
            default :
                return getActor() + " invited you to folder '" + getFolderName() + "' ("
                    + mode + ")";
        }
    }
}
