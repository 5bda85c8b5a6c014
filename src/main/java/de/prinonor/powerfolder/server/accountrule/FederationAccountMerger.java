/*
 * Finds other federated hosts that hold an account under the same login names and pulls that
 * account's folders, tokens and invitations into the local account. needsAction looks up each
 * login name in the directory and reports whether any entry has mergeRequired set. apply first
 * ranks the local directory entry against each name's search results. Only when this service ranks
 * equal or better does it probe the remote hosts, collecting one probe response per server. It
 * then calls merge on every collected server, grants the folder permissions it receives, points
 * folder settings at that server, takes over usable tokens, creates missing invitations and stores
 * the account. Both entry points do nothing outside the configured active hours.
 */
package de.prinonor.powerfolder.server.accountrule;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.federation.AccountMerger;
import de.prinonor.powerfolder.server.federation.LdapDirectory;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Automatically merges accounts
 *
 */
public class FederationAccountMerger extends AccountChecker {
    /**
     * Directory client used both for the per-name lookups in needsAction and for the local lookup
     * and searches in apply.
     */
    private LdapDirectory federationClient;

    /**
     * Active within these hours. -1 to disable
     */
    private int activeStartHour = -1;
    /**
     * End hour of the active window, exclusive. It is read only when activeStartHour is not
     * negative.
     */
    private int activeEndHour;

    private FederationAccountMerger(Controller controller) {
        super(controller);
        this.federationClient = new LdapDirectory(getController());
    }

    /**
     * Restricts work to a window from 20:00 until just before 07:00, which spans midnight.
     */
    public static FederationAccountMerger createNightly(Controller controller) {
        FederationAccountMerger result = new FederationAccountMerger(controller);
        result.activeStartHour = 20;
        result.activeEndHour = 7;
        return result;
    }

    /**
     * Leaves activeStartHour at -1, so isWithinActiveHours always returns true.
     */
    public static FederationAccountMerger create(Controller controller) {
        return new FederationAccountMerger(controller);
    }

    private boolean isWithinActiveHours() {
        if (activeStartHour < 0) {
            return true;
        }
        int hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The OR form accepts hours on either side of midnight. With 20 and 7, hour 22 passes the
        // first test, hour 3 passes the second, and hour 12 passes neither.
        return hourOfDay >= activeStartHour || hourOfDay < activeEndHour;
    }

    @Override
    protected boolean isApplicable(Account acc) {
        return false;
    }

    @Override
    protected void cleanUp(Account acc) {
    }

    @Override
    public boolean needsAction(Account account) {
        if (!isWithinActiveHours()) {
            return false;
        }

        if (account.hasPermission(AdminPermission.INSTANCE)) {
            // Active admin - stick to local.
            return false;
        }
        if (StringUtils.isBlank(account.getEmail())) {
            return false;
        }

        // Any login name whose directory entry has mergeRequired set triggers action. The loop
        // stops at the first such name.
        Collection<String> toCheck = collectLoginNames(account);
        for (String email : toCheck) {
           LdapDirectory.AccountEntry remoteAccountEntry = federationClient.lookup(email);
           if (remoteAccountEntry.mergeRequired) {
                return true;
           }
        }
        return false;
    }

    private Collection<String> collectLoginNames(Account account) {
        // A HashSet drops duplicates, so a username that also appears among the emails is checked
        // only once. The username itself is included only when it has email form.
        Collection<String> toCheck = new HashSet<>();
        if (MailService.isValidEmail(account.getUsername())) {
            toCheck.add(account.getUsername());
        }
        toCheck.addAll(account.getEmails());
        return toCheck;
    }

    @Override
    public void apply(Account account) {
        if (!isWithinActiveHours()) {
            return;
        }

        if (isFine()) {
            logFine(account.getEmail() + ": Checking for duplicate accounts in federation");
        }
        ProfilingEntry perfLog = Profiling.start();
        // The local entry for the primary email is the reference against which each search result
        // list is ranked below.
        LdapDirectory.AccountEntry localResult = federationClient.lookup(account.getEmail());

        Date lastLoginDate = account.getLastLoginDate() != null ? account.getLastLoginDate() :
                account.getRegisterDate();

        AccountMerger merger = new AccountMerger(getController());

        // Result: <serverInfo, probe response>
        Map<ServerInfo, JSONObject> federatedServices = new HashMap<>();
        Collection<String> toCheck = collectLoginNames(account);
        // With no login names to match, the method returns before any search is made.
        if (toCheck.isEmpty()) {
            // No idea on matching
            return;
        }
        for (String email : toCheck) {
            List<LdapDirectory.AccountEntry> result = federationClient.search(email, true);
            if (isFine()) {
                logFine(email + ": Retrieved results: " + result);
            }
            if (result.isEmpty()) {
                continue;
            }
            // The search includes this service's own entry: when it is the best host, it is
            // the first result and compares equal.
            boolean betterOrEqualAccountFound = localResult.compareTo(result.get(0)) >= 0;
            // Remote hosts are probed only when this service ranks equal or better than the top
            // result. Otherwise the name is skipped with a fine-level log.
            if (betterOrEqualAccountFound) {
                for (LdapDirectory.AccountEntry remoteAccount : result) {
                    if (remoteAccount.server == null) {
                        // Not a valid remote account entry
                        continue;
                    }
                    if (isFine()) {
                        logFine(email + ": Processing result: " + remoteAccount);
                    }
                    // Probe for more details
                    try {
                        // probe may yield null for an unusable reply, or the NO_ACCOUNT sentinel,
                        // compared by reference, when the remote host has no such account. Both
                        // cases skip that server.
                        JSONObject probeResponse = merger.probe(remoteAccount.server, email);
                        if (probeResponse == null) {
                            logWarning(email + ": Not considering merge in federation. " +
                                     "Did not receive a valid response from " + remoteAccount.server);
                            continue;
                        }
                        if (probeResponse == AccountMerger.NO_ACCOUNT) {
                            continue;
                        }
                        // The map is keyed by server, so a server found under several names keeps
                        // only the last probe response and is merged once.
                        federatedServices.put(remoteAccount.server, probeResponse);
                    } catch (Exception e) {
                        logWarning(email + ": Federation Account merge failed: " +
                                 "Unable to retrieve account details from " +
                                remoteAccount.server + ". " + e);
                    }
                }
            } else {
                if (isFine()) {
                    logFine(email + ": This service is not best hoster. Found better: " + result.get(0));
                }
            }
        }

        // Nothing is merged when no remote host answered with an account.
        if (federatedServices.isEmpty()) {
           if (isFine()) {
               logFine(account.getEmail() + ": No account merge in federation required");
           }
           return;
        }

        for (ServerInfo remoteServer : federatedServices.keySet()) {
            JSONObject probeResponse = federatedServices.get(remoteServer);
            boolean changed = false;
            JSONObject json = null;
            try {
                // merge uses the username and id taken from the probe response. A null result
                // skips this server.
                json = merger.merge(
                        remoteServer, probeResponse.getString("username"), probeResponse.getString("id"));
                if (json == null) {
                    continue;
                }
                // Handle issued token from remote
                String accessToken = json.getString("access_token");
                String existingToken = account.getToken(remoteServer);

                // A fresh, unexpired token from the remote side replaces the stored one. Otherwise
                // an unexpired stored token is kept. A warning is logged only when neither is
                // usable. Only the first case marks the account as changed.
                if (StringUtils.isNotBlank(accessToken) && !Token.isExpired(accessToken)) {
                    account.setToken(remoteServer, accessToken);
                    changed = true;
                    logInfo(account + ": Received new access token for " +
                            remoteServer + ": " + Token.extractId(accessToken));
                } else if (StringUtils.isNotBlank(existingToken) && !Token.isExpired(existingToken)) {
                    logFine(account + ": Re-using existing token to access " +
                            remoteServer + ": " + Token.extractId(existingToken));
                } else {
                    logWarning(account + ": No valid access-token found for " +
                            remoteServer);
                }

                // Create entries for folders of invitations
                int numberOfNewEntries = 0;
                JSONArray folders = json.getJSONArray("folders");

                for (int i = 0; i < folders.length(); i++) {
                    JSONObject folder = folders.getJSONObject(i);

                    String id = folder.getString("ID");
                    String name = folder.getString("name");
                    String permission = folder.getString("permission");

                    FolderInfo folderInfo = findOrCreateFolder(id, name);

                    FolderSettings folderSettings =
                            getDAOProvider().getFolderSettingsDao().findByID(id);
                    // Folders that this service keeps in its own cloud storage and not in the
                    // federation are skipped entirely, so they are neither granted nor re-pointed.
                    if (folderSettings != null &&
                            folderSettings.isStoredInCloud() &&
                            !folderSettings.isStoredInFederation()) {
                        // Don't add
                        logFine(folderSettings.getFolder() + ": Stored local, not in federation for " + account);
                        continue;
                    }

                    // Create settings just to know where files are stored.
                    if (folderSettings == null) {
                        // A new settings object serves only to record the hosting server. It is
                        // stored only when its server differs from remoteServer in the comparison
                        // below.
                        folderSettings = new FolderSettings(folderInfo);
                    }

                    // AccessMode.valueOf throws IllegalArgumentException on an unknown permission
                    // name. The RuntimeException handler catches it, which abandons the rest of
                    // this server's merge.
                    FolderPermission folderPermission = FolderPermission.get(folderInfo, AccessMode.valueOf(permission));
                    // Grants are counted only when the account lacked the permission, so repeating
                    // a merge adds no new entries.
                    if (!account.hasPermission(folderPermission)) {
                        account.grant(folderPermission);
                        numberOfNewEntries++;
                        changed = true;
                    }
                    if (!remoteServer.equals(folderSettings.getServer())) {
                        folderSettings.setServer(remoteServer);
                        getDAOProvider().getFolderSettingsDao().store(folderSettings);
                        changed = true;
                    }
                }

                int numberOfNewInvitations = 0;
                // The token section has its own try block, so a missing or malformed tokens array
                // is logged at fine level and the merge continues with invitations.
                try {
                    JSONArray tokens = json.getJSONArray("tokens");
                    for (int i = 0; i < tokens.length(); i++) {
                        JSONObject token = tokens.getJSONObject(i);
                        String fedService = token.getString("fedService");
                        String authToken = token.getString("token");
                        // Tokens for services not registered here under that web URL are ignored.
                        ServerInfo fedServerInfo = getDAOProvider().getServerDAO().findByWebUrl(fedService);
                        if (fedServerInfo == null) {
                            continue;
                        }
                        // A token for another federated service is taken over only when the stored
                        // one is expired and the offered one is not.
                        if (Token.isExpired(account.getToken(fedServerInfo)) && !Token.isExpired(authToken)) {
                            account.setToken(fedServerInfo, authToken);
                            changed = true;
                        }
                    }
                } catch (Exception e) {
                    logFine(account.getUsername() + ": " +
                            "Unable to take over tokens of federated service. " + e);
                }
                JSONArray invites = json.getJSONArray("invitations");
                for (int i = 0; i < invites.length(); i++) {
                    JSONObject invite = invites.getJSONObject(i);

                    JSONObject folder = invite.getJSONObject("folder");
                    String name = folder.getString("name");
                    String id = folder.getString("ID");

                    FolderInfo folderInfo = findOrCreateFolder(id, name);
                    String permission = folder.getString("permission");
                    FolderPermission folderPermission = FolderPermission.get(folderInfo, AccessMode.valueOf(permission));

                    String invId = invite.getString("ID");
                    Invitation invitation = getDAOProvider().getInvitationDAO().findByID(invId);
                    // Invitations are keyed by their remote ID, so an ID that is already stored is
                    // neither overwritten nor counted.
                    if (invitation == null) {
                        invitation = new Invitation(folderPermission, invId);
                        if (invite.has("sender")) {
                            invitation.setSender(invite.getString("sender"));
                        }
                        invitation.setRecipient(invite.getString("recipient"));
                        invitation.setServer(remoteServer);
                        getDAOProvider().getInvitationDAO().store(invitation);
                        numberOfNewInvitations++;
                        changed = true;
                    }
                }

                if (changed) {
                    // Example: two new grants and three listed invitations give "Now hosted here.
                    // Granted 2(3) folders from" followed by the web URL. The note uses the total
                    // invitation count, while the log below uses the number newly created. The
                    // contains check keeps an identical note from being added twice.
                    String note = "Now hosted here. Granted " + numberOfNewEntries + "(" + invites.length() + ")" +
                            " folders from " + remoteServer.getWebUrl();
                    if (account.getNotes() == null || !account.getNotes().contains(note)) {
                        account.addNotesWithDate(note);
                    }
                    // The account is stored only when something changed for this server.
                    getDAOProvider().getAccountDAO().store(account);
                    if (numberOfNewEntries + numberOfNewInvitations > 0) {
                        logInfo(account + ": Merged accounts in federation. Granted " + numberOfNewEntries +
                                "(" + numberOfNewInvitations + ")" + " folders from " + remoteServer.getWebUrl());
                    } else {
                        logFine(account + ": Merged accounts in federation. Granted " + numberOfNewEntries +
                               "(" + numberOfNewInvitations + ")" + " folders from " + remoteServer.getWebUrl());
                    }
                }
                if (isFine()) {
                    logFine(account.getEmail() + ": Response from " + remoteServer + ": " + json);
                }
            } catch (IOException e) {
                logWarning(account.getEmail() + ": Federation Account merge failed: " +
                        "Error while executing at " + remoteServer + ". " + e + ". JSON: " + json);
            } catch (JSONException e) {
                logWarning(account.getEmail() + ": Federation Account merge failed: " +
                        "Error while executing at " + remoteServer + ". " + e + ". JSON: " + json);
            } catch (RuntimeException e) {
                logWarning(account.getEmail() + ": Federation Account merge failed: " +
                        "Error while executing at " + remoteServer + ". " + e + ". JSON: " + json);
            }
        }
        Profiling.end(perfLog);
    }

    /**
     * Reuses a stored folder unless it is missing or is only a lookup instance. In either of those
     * cases, a new top folder is built from id and name and stored.
     */
    private FolderInfo findOrCreateFolder(String id, String name) {
        FolderInfo lookup = getDAOProvider().getFolderInfoDAO().findByID(id);
        FolderInfo folderInfo = lookup != null && !lookup.isLookupInstance() ?
                lookup : FolderInfoFactory.newTopFolder(id, name);
        if (lookup == null || lookup.isLookupInstance()) {
            getDAOProvider().getFolderInfoDAO().store(folderInfo);
        }
        return folderInfo;
    }

    private DAOProvider getDAOProvider() {
        return DAOProvider.getInstance(getController());
    }
}
