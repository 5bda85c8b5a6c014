/*
 * Carries folder invitations between federated services through AccountMerger.post. It sends an
 * invitation to the recipient's service, and it reports the recipient's accept or decline back to
 * the service the invitation came from. sendInvitation records, for each service, whether its
 * answer said "accepted", and isAccepted reads that record; only the latest answer per service is
 * kept. sendAcceptance and sendDecline share sendResponse, which posts nothing for an invitation
 * without a federated origin service.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.util.Reject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Carries folder invitations between the services of the federation: sends an invitation to the
 * service of its recipient, and reports accepting or declining an invitation back to the service
 * it came from.
 */
public class FederationInvitationService extends PFComponent {

    /** HTTP status reported when a service could not be reached. */
    private static final int UNREACHABLE = 503;

    /** Per service: whether its answer to the invitation was that it is accepted already. */
    private final Map<ServerInfo, Boolean> accepted = new HashMap<>();

    public FederationInvitationService(Controller controller) {
        super(controller);
    }

    /**
     * Sends the invitation to the service of the recipient.
     *
     * @return the HTTP status of the answer, 200 if the service took the invitation
     */
    public int sendInvitation(ServerInfo service, Invitation invitation, Account recipient,
        Account sender)
    {
        Reject.ifNull(service, "Service");
        Reject.ifNull(invitation, "Invitation");
        FolderPermission permission = invitation.getPermission();
        // An invitation without a permission falls back to its own folder field, and its
        // permission parameter is then sent as null.
        FolderInfo folder = permission != null ? permission.getFolder() : invitation.folder;
        try {
            // Sender and recipient use the usernames of the passed accounts when given and fall
            // back to the names stored in the invitation, so either account may be null.
            JSONObject answer = AccountMerger.post(getController(), service, "invite",
                "invitationID", invitation.getOID(),
                "folderID", folder.getId(),
                "folderName", folder.getName(),
                "permission", permission != null ? permission.getMode().name() : null,
                "sender", sender != null ? sender.getUsername() : invitation.getSender(),
                "recipient", recipient != null ? recipient.getUsername()
                    : invitation.getRecipient(),
                "text", invitation.getInvitationText());
            // The invite action of FederationServlet always answers accepted=false, and a missing
            // key also records false here; 200 is returned whenever the post did not throw.
            accepted.put(service, answer.optBoolean("accepted", false));
            return 200;
        } catch (IOException e) {
            logWarning("Unable to send invitation to " + folder + " to " + service + ". " + e);
            // Overwrites any earlier true for this service, so isAccepted does not report an
            // acceptance from an older send after a failed one.
            accepted.put(service, false);
            return UNREACHABLE;
        }
    }

    /**
     * @return true if the service answered the last invitation sent to it by accepting it
     *         at once.
     */
    public boolean isAccepted(ServerInfo service) {
        // Boolean.TRUE.equals treats a service that was never sent to (null in the map) as not
        // accepted.
        return Boolean.TRUE.equals(accepted.get(service));
    }

    /**
     * Tells the service the invitation came from that it was accepted here.
     */
    public void sendAcceptance(Invitation invitation) {
        sendResponse(invitation, "accept");
    }

    /**
     * Tells the service the invitation came from that it was declined here.
     */
    public void sendDecline(Invitation invitation) {
        sendResponse(invitation, "decline");
    }

    private void sendResponse(Invitation invitation, String action) {
        Reject.ifNull(invitation, "Invitation");
        ServerInfo service = invitation.getServer();
        // An invitation with no origin server, or with one that is not federated, has no remote
        // service to tell, so nothing is posted.
        if (service == null || !service.isFederatedService()) {
            return;
        }
        try {
            // Only the invitation id and the recipient name are sent; the respond action of
            // FederationServlet looks the invitation up by id and requires that the caller hosts
            // the recipient's account.
            AccountMerger.post(getController(), service, action,
                "invitationID", invitation.getOID(),
                "recipient", invitation.getRecipient());
        } catch (IOException e) {
            // A failed report is only logged and nothing here retries it, so the invitation stays
            // stored at the origin service until another report arrives.
            logWarning("Unable to report " + action + " of invitation " + invitation.getOID()
                + " to " + service + ". " + e);
        }
    }
}
