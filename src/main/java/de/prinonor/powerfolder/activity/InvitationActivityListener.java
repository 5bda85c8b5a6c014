/*
 * Turns invitation events into InvitationActivity items in the streams of the sender or the
 * recipient. Each event picks whose stream gets the item and whose display name is the actor, then
 * hands both to add(). add() drops invitations without a permission or without a matching local
 * account, and catches and logs any RuntimeException so that a failing news write never reaches
 * the invitation flow.
 */
package de.prinonor.powerfolder.activity;

import de.prinonor.powerfolder.activity.domain.InvitationActivity;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.util.Reject;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records invitations in the activity streams: a received invitation in the recipient's stream,
 * an accepted or declined one in the sender's. Invitations name them by username or email; one
 * without a local account gets no item.
 */
public class InvitationActivityListener implements InvitationListener {

    private static final Logger LOG = Logger.getLogger(InvitationActivityListener.class.getName());

    private final ActivityManager activityManager;

    public InvitationActivityListener(ActivityManager activityManager) {
        Reject.ifNull(activityManager, "Activity manager is null");
        this.activityManager = activityManager;
    }

    /**
     * Records the invitation in the stream of its recipient.
     *
     * @param sender
     *            the account that sent it, null if unknown
     */
    public void invitationReceived(Account sender, Invitation invitation) {
        Reject.ifNull(invitation, "Invitation is null");
        // A known account shows its display name; otherwise the raw sender string of the
        // invitation is used as the actor.
        String actor = sender != null ? sender.getDisplayName() : invitation.getSender();
        add(invitation.getRecipient(), actor, invitation, InvitationActivity.Action.RECEIVED);
    }

    @Override
    public void invitationAccept(Account recipient, Invitation invitation) {
        Reject.ifNull(invitation, "Invitation is null");
        // The item goes to the sender's stream, and the recipient is the actor: accepting sends
        // news back to whoever invited.
        add(invitation.getSender(), displayName(recipient, invitation), invitation,
            InvitationActivity.Action.ACCEPTED);
    }

    @Override
    public void invitationDecline(Account recipient, Invitation invitation) {
        Reject.ifNull(invitation, "Invitation is null");
        add(invitation.getSender(), displayName(recipient, invitation), invitation,
            InvitationActivity.Action.DECLINED);
    }

    /**
     * Falls back to the recipient string of the invitation when no account is given.
     */
    private static String displayName(Account account, Invitation invitation) {
        return account != null ? account.getDisplayName() : invitation.getRecipient();
    }

    private void add(String usernameOrEmail, String actor, Invitation invitation,
        InvitationActivity.Action action)
    {
        // An invitation without a permission yields no item, which also keeps InvitationActivity's
        // mode from being null.
        if (invitation.getPermission() == null) {
            return;
        }
        try {
            String accountOID = activityManager.resolveAccountOID(usernameOrEmail);
            // The name does not belong to a local account, so there is no stream to add to.
            if (accountOID == null) {
                return;
            }
            activityManager.add(new InvitationActivity(accountOID, actor, invitation,
                action));
        } catch (RuntimeException e) {
            // News are not essential: a failure must not break the invitation.
            LOG.log(Level.WARNING, "Unable to record " + action + " of " + invitation + ": "
                + e);
        }
    }
}
