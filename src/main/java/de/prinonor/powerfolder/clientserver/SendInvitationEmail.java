/*
 * Wraps one Invitation in a serializable object; the reference is stored as given, null included,
 * and getInvitation returns that same object.
 */
package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.message.Invitation;

import java.io.Serializable;

/**
 * Request to send a folder invitation by e-mail.
 *
 * @deprecated a client sends the {@link Invitation} itself, see
 *             {@link FolderService#sendInvitation(Invitation, boolean)}.
 */
@Deprecated
public class SendInvitationEmail implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Invitation invitation;

    public SendInvitationEmail(Invitation invitation) {
        this.invitation = invitation;
    }

    /** @return the invitation to send. */
    public Invitation getInvitation() {
        return invitation;
    }
}
