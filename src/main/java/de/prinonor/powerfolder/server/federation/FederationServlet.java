/*
 * Serves the federation's POST endpoint. doPost checks that federation is enabled, identifies the
 * calling service by header and source address in findCaller, then dispatches the action parameter
 * to one handler, which returns a JSON object or null. A null answer becomes a 404, an unknown
 * action a 400 and an unknown caller a 403; any other answer is written as UTF-8 JSON. Handlers
 * act only on accounts this service hosts (hostedAccount) and on folders whose settings name the
 * caller as their storing service (findOrCreateFolder). All reads and writes go through the
 * controller's DAOProvider.
 */
package de.prinonor.powerfolder.server.federation;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.cluster.AccountStateNotifier;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The federation API ({@value AccountMerger#FEDERATION_PATH}): answers what the other services
 * of the federation (instances of this program) send with {@link AccountMerger},
 * {@link FederationInvitationService}, {@link SharedSpacePublisher} and
 * {@link FederatedFolderPublisher}. A POST carries the form parameter {@code action} and the
 * header {@value AccountMerger#SERVICE_URL_HEADER}, the web URL of the calling service; the
 * answer is a JSON object.
 * <p>
 * Only a validated federated service may call (a {@link ServerInfo} without node whose link
 * both sides confirmed), from an address of the host of its web URL, and only while federation
 * is enabled here.
 */
public class FederationServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = Logger.getLogger(FederationServlet.class.getName());

    private final transient Controller controller;

    public FederationServlet(Controller controller) {
        Reject.ifNull(controller, "Controller is null");
        this.controller = controller;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Checked first and answered with 404, so while federation is disabled the endpoint looks
        // absent to every caller, known or not.
        if (!ConfigurationEntry.SERVER_FEDERATION_ENABLED.getValueBoolean(controller)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Federation is not enabled");
            return;
        }
        // Must come before the first getParameter call, because the container decodes the form
        // body on that first read; setting the encoding later has no effect on the parameters.
        req.setCharacterEncoding(StandardCharsets.UTF_8.name());
        ServerInfo caller = findCaller(req);
        if (caller == null) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Unknown federated service");
            return;
        }
        String action = req.getParameter("action");
        JSONObject answer;
        // These action names must match the ones posted by AccountMerger,
        // FederationInvitationService, SharedSpacePublisher and FederatedFolderPublisher. The
        // caller is passed to every handler whose checks or stored data depend on the service;
        // probe and publish do not take it.
        if ("probe".equals(action)) {
            answer = probe(req.getParameter("login"));
        } else if ("merge".equals(action)) {
            answer = merge(caller, req.getParameter("username"), req.getParameter("id"));
        } else if ("invite".equals(action)) {
            answer = invite(caller, req);
        } else if ("accept".equals(action)) {
            answer = respond(caller, req.getParameter("invitationID"), true);
        } else if ("decline".equals(action)) {
            answer = respond(caller, req.getParameter("invitationID"), false);
        } else if ("permission".equals(action)) {
            answer = permission(caller, req);
        } else if ("publish".equals(action)) {
            answer = publish(req.getParameter("folderID"), req.getParameter("folderName"));
        } else if ("folders".equals(action)) {
            answer = folders(caller, req.getParameter("username"));
        } else {
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action");
            return;
        }
        // Handlers return null for missing parameters, unknown accounts and folders stored at
        // another service alike, so the caller gets the same 404 for each of these.
        if (answer == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Not found");
            return;
        }
        resp.setContentType("application/json");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resp.getWriter().write(answer.toString());
    }

    // Actions ****************************************************************

    /**
     * @return {username, id, lastLogin} of the account hosted here for the login; empty if none.
     */
    private JSONObject probe(String login) {
        // An unknown login gets an empty object rather than null, so probe always answers 200.
        JSONObject answer = new JSONObject();
        Account account = hostedAccount(login);
        if (account != null) {
            answer.put("username", account.getUsername());
            answer.put("id", account.getOID());
            // Falls back to the registration date, so an account that never logged in still has a
            // date to rank by; LdapDirectory.search sorts accounts by this value, with the most
            // recent first.
            java.util.Date lastLogin = account.getLastLoginDate() != null
                ? account.getLastLoginDate() : account.getRegisterDate();
            if (lastLogin != null) {
                answer.put("lastLogin", lastLogin.getTime());
            }
        }
        return answer;
    }

    /**
     * Hands the account over to the calling service: an access token for the account here, its
     * folders, its tokens for other services and its pending invitations. From now on the
     * account here is hosted by the caller.
     */
    private JSONObject merge(ServerInfo caller, String username, String id) {
        Account account = hostedAccount(username);
        // The caller must send both the username and the account's OID, which it can learn from
        // probe; if they do not match, nothing is handed over and the answer is 404.
        if (account == null || !account.getOID().equals(id)) {
            return null;
        }
        Integer seconds = ConfigurationServerEntry.SECURITY_TOKENS_CLIENT_VALID_TIME_SECONDS
            .getValueInt(controller);
        // The lifetime is the configured client token time converted to milliseconds, e.g. 3600
        // seconds give 3,600,000 ms; an unset value gives 0. The 1000L keeps the product in long,
        // so large second values do not overflow int.
        Token token = Token.newAccessToken(1000L * (seconds != null ? seconds : 0),
            account.createInfo(), null);
        // The secret is taken before the token is stored, and it goes back to the caller only as
        // access_token in the answer.
        String accessToken = token.generateSecret();
        dao().getTokenDAO().store(token);

        JSONArray folders = new JSONArray();
        for (Permission permission : account.getPermissions()) {
            if (permission instanceof FolderPermission) {
                folders.put(folderJSON((FolderPermission) permission));
            }
        }
        JSONArray tokens = new JSONArray();
        for (Map.Entry<ServerInfo, String> entry : account.getTokens().entrySet()) {
            // Tokens of servers without a web URL are left out, because the caller identifies
            // services by that URL.
            if (entry.getKey().getWebUrl() != null) {
                tokens.put(new JSONObject().put("fedService", entry.getKey().getWebUrl())
                    .put("token", entry.getValue()));
            }
        }
        JSONArray invitations = new JSONArray();
        for (Invitation invitation : dao().getInvitationDAO().findByRecipient(account)) {
            // Join requests and invitations without a permission carry no folder entry to hand
            // over, so they are skipped.
            if (invitation.isJoinRequest() || invitation.getPermission() == null) {
                continue;
            }
            JSONObject json = new JSONObject().put("ID", invitation.getOID())
                .put("recipient", invitation.getRecipient())
                .put("folder", folderJSON(invitation.getPermission()));
            if (invitation.getSender() != null) {
                json.put("sender", invitation.getSender());
            }
            invitations.put(json);
        }

        // Moving the account to the caller is the last step, done after the token, folders, tokens
        // and invitations have been collected; the account record itself stays stored here with
        // the new server.
        account.setServer(caller);
        dao().getAccountDAO().store(account);
        LOG.info(account.getUsername() + ": Merged into the account at " + caller.getWebUrl());
        return new JSONObject().put("access_token", accessToken).put("folders", folders)
            .put("tokens", tokens).put("invitations", invitations);
    }

    /**
     * Stores the invitation of an account hosted here to a folder stored at the caller.
     */
    private JSONObject invite(ServerInfo caller, HttpServletRequest req) {
        // The recipient must be an account hosted here, and both ids must be present; otherwise
        // the answer is 404 and nothing is stored.
        Account recipient = hostedAccount(req.getParameter("recipient"));
        String invitationID = req.getParameter("invitationID");
        String folderID = req.getParameter("folderID");
        if (recipient == null || StringUtils.isBlank(invitationID)
            || StringUtils.isBlank(folderID))
        {
            return null;
        }
        // Returns null, and so 404, when the folder is already known as stored at another service.
        FolderInfo folder = findOrCreateFolder(folderID, req.getParameter("folderName"), caller);
        if (folder == null) {
            return null;
        }
        // READ is named as the fallback, and NO_ACCESS is raised to READ below, so a stored
        // invitation never carries NO_ACCESS.
        AccessMode mode = AccessMode.fromString(req.getParameter("permission"),
            AccessMode.READ.name());
        if (mode == AccessMode.NO_ACCESS) {
            mode = AccessMode.READ;
        }
        // Repeating an invite with the same id stores nothing and notifies no one, yet it still
        // answers accepted=false, so a resend has no further effect.
        if (dao().getInvitationDAO().findByID(invitationID) == null) {
            Invitation invitation = new Invitation(FolderPermission.get(folder, mode),
                invitationID);
            invitation.setSender(req.getParameter("sender"));
            invitation.setRecipient(recipient.getUsername());
            invitation.setInvitationText(req.getParameter("text"));
            invitation.setServer(caller);
            dao().getInvitationDAO().store(invitation);
            // Signals that the recipient's account state changed, after the invitation has been
            // stored.
            new AccountStateNotifier(controller).accountStateChanged(recipient);
        }
        // Always false: the invitation waits here until the recipient answers it, and that answer
        // is later reported back to the caller with accept or decline.
        return new JSONObject().put("accepted", false);
    }

    /**
     * The recipient at the caller accepted or declined an invitation sent from here: an
     * accepted one grants its permission to the recipient's account here, then it is deleted.
     */
    private JSONObject respond(ServerInfo caller, String invitationID, boolean accepted) {
        if (StringUtils.isBlank(invitationID)) {
            return null;
        }
        Invitation invitation = dao().getInvitationDAO().findByID(invitationID);
        // A missing invitation gets an empty success rather than a 404, so accepting or declining
        // it a second time does not look like an error to the caller.
        if (invitation == null) {
            // Granted at once when sent, or answered already.
            return new JSONObject();
        }
        Account recipient = dao().getAccountDAO().findByNameOrEmail(invitation.getRecipient());
        // Only the service that now hosts the recipient's account may answer for that recipient;
        // any other caller gets 404 and the invitation is kept.
        if (recipient == null || !caller.equals(recipient.getServer())) {
            return null;
        }
        // Declining, or accepting an invitation without a permission, grants nothing; every
        // request that gets this far deletes the invitation.
        if (accepted && invitation.getPermission() != null) {
            recipient.grant(invitation.getPermission());
            dao().getAccountDAO().store(recipient);
        }
        dao().getInvitationDAO().delete(invitation);
        return new JSONObject();
    }

    /**
     * Sets the access of an account hosted here to a folder stored at the caller.
     */
    private JSONObject permission(ServerInfo caller, HttpServletRequest req) {
        Account account = hostedAccount(req.getParameter("username"));
        String folderID = req.getParameter("folderID");
        if (account == null || StringUtils.isBlank(folderID)) {
            return null;
        }
        FolderInfo folder = findOrCreateFolder(folderID, req.getParameter("folderName"), caller);
        if (folder == null) {
            return null;
        }
        // Unlike invite, a missing or unknown permission falls back to NO_ACCESS here, which means
        // taking the access away.
        AccessMode mode = AccessMode.fromString(req.getParameter("permission"),
            AccessMode.NO_ACCESS.name());
        // All permissions on the folder are revoked first, so the new mode replaces the old one
        // instead of adding to it; with NO_ACCESS the account is left with none.
        account.revokeAllFolderPermission(folder);
        if (mode != AccessMode.NO_ACCESS) {
            account.grant(FolderPermission.get(folder, mode));
        }
        dao().getAccountDAO().store(account);
        return new JSONObject();
    }

    /**
     * Takes over the current name of a folder stored at the caller.
     */
    private JSONObject publish(String folderID, String folderName) {
        // Only a folder already known here as a full (non-lookup) instance is renamed. Unknown
        // folders are not created, and an unchanged name stores nothing; the answer is an empty
        // success either way.
        if (StringUtils.isBlank(folderID) || StringUtils.isBlank(folderName)) {
            return null;
        }
        FolderInfo known = dao().getFolderInfoDAO().findByID(folderID);
        if (known != null && !known.isLookupInstance() && !folderName.equals(known.getName())) {
            dao().getFolderInfoDAO().store(FolderInfoFactory.rename(known, folderName));
        }
        return new JSONObject();
    }

    /**
     * Tells the devices of an account hosted here to reload its folders.
     */
    private JSONObject folders(ServerInfo caller, String username) {
        Account account = hostedAccount(username);
        if (account == null) {
            return null;
        }
        // Only signals the account; no folder data is sent in either direction.
        new AccountStateNotifier(controller).accountStateChanged(account);
        return new JSONObject();
    }

    // Internal ***************************************************************

    /**
     * @return the validated federated service named by the request header, if the request
     *         comes from an address of its host; null otherwise.
     */
    private ServerInfo findCaller(HttpServletRequest req) {
        String url = req.getHeader(AccountMerger.SERVICE_URL_HEADER);
        if (StringUtils.isBlank(url)) {
            return null;
        }
        url = url.trim();
        // A header URL that ends in one or more slashes is looked up without them.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        ServerInfo service = dao().getServerDAO().findByWebUrl(url);
        // The service must be both federated and validated; a service that is merely known is
        // refused.
        if (service == null || !service.isFederatedService() || !service.isValidated()) {
            LOG.warning("Refused federation request from " + req.getRemoteAddr()
                + " as unknown service " + url);
            return null;
        }
        try {
            // The header alone does not identify the caller: the request's remote address must
            // equal one of the addresses that the host of the stored web URL resolves to.
            String host = URI.create(service.getWebUrl()).getHost();
            // For a literal IP address, getByName parses the address without a name lookup.
            InetAddress remote = InetAddress.getByName(req.getRemoteAddr());
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address.equals(remote)) {
                    return service;
                }
            }
        } catch (IllegalArgumentException | UnknownHostException e) {
            LOG.warning("Unable to resolve federated service " + service + ": " + e);
        }
        LOG.warning("Refused federation request from " + req.getRemoteAddr() + " as " + service
            + ": not its host");
        return null;
    }

    /**
     * @return the account of the login that this service hosts (not a federated account).
     */
    private Account hostedAccount(String login) {
        if (StringUtils.isBlank(login)) {
            return null;
        }
        // The login is trimmed and lower-cased before the lookup; an account marked as federated
        // counts as not hosted here and yields null.
        Account account = dao().getAccountDAO().findByNameOrEmail(login.trim().toLowerCase());
        return account != null && !account.isFederatedAccount() ? account : null;
    }

    /**
     * @return the known folder if the caller stores it, else a new one stored with the caller as
     *         the service storing it; null if the known folder is stored elsewhere.
     */
    private FolderInfo findOrCreateFolder(String id, String name, ServerInfo storedAt) {
        FolderInfo folder = dao().getFolderInfoDAO().findByID(id);
        // A missing folder, or a lookup instance, is replaced by a new top folder with the given
        // id. It is named by the given name, or by the id if the name is blank.
        if (folder == null || folder.isLookupInstance()) {
            folder = FolderInfoFactory.newTopFolder(id, StringUtils.isNotBlank(name) ? name : id);
            dao().getFolderInfoDAO().store(folder);
        }
        FolderSettings settings = dao().getFolderSettingsDao().findByID(id);
        // The first service to mention a folder becomes its storing service; after that, any other
        // caller gets null, so it cannot change access to that folder here.
        if (settings == null) {
            settings = new FolderSettings(folder);
            settings.setServer(storedAt);
            dao().getFolderSettingsDao().store(settings);
        } else if (!storedAt.equals(settings.getServer())) {
            return null;
        }
        return folder;
    }

    /**
     * Builds the folder entry used both in the folders list and in each invitation of merge:
     * folder id, name and the name of the access mode.
     */
    private static JSONObject folderJSON(FolderPermission permission) {
        return new JSONObject().put("ID", permission.getFolder().getId())
            .put("name", permission.getFolder().getName())
            .put("permission", permission.getMode().name());
    }

    private DAOProvider dao() {
        return DAOProvider.getInstance(controller);
    }
}
