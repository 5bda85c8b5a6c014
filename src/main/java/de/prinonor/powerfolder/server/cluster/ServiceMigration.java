/*
 * Copies organizations, groups and accounts, with their folders, file links, invitations and
 * tokens, from a remote source service into the local repositories. The source is reached through
 * the controller's server client, and the data is stored through the DAO provider. Progress is
 * kept as a migration status and date inside each organization's or account's JSON.
 * copyOrganization runs copyAccountTree for each member account. copyAccountRecursive copies one
 * account and then follows folder permissions to related accounts outside organizations, using a
 * visited set to stop. One concurrent set of OIDs is shared by the organization and account copy
 * paths, so only one copy per OID runs at a time. Migration percentages compare the in-sync sizes
 * of local and remote server nodes per folder.
 */
package de.prinonor.powerfolder.server.cluster;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.ClusterService;
import de.prinonor.powerfolder.clientserver.FileLinkFilterModel;
import de.prinonor.powerfolder.clientserver.FolderService;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.clientserver.RemoteCallException;
import de.prinonor.powerfolder.clientserver.ServerClient;
import de.prinonor.powerfolder.disk.SyncProfile;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.domain.FolderSettingsFilterModel;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.light.FolderStatisticInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Identity;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.message.Problem;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.security.SystemSettingsPermission;
import de.prinonor.powerfolder.security.Token;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.server.servlet.ImageManager;
import de.prinonor.powerfolder.server.servlet.EmailTemplate;
import de.prinonor.powerfolder.server.servlet.MailService;
import de.prinonor.powerfolder.server.web.velocity.AccountContextFiller;
import de.prinonor.powerfolder.server.web.security.WebAuth;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Translator;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.Waiter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import org.apache.velocity.VelocityContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central migration logic to migrate information from existing service system.
 * 
 */
public class ServiceMigration extends PFComponent {

    /**
     * The key to store the migration status in json of accounts and organizations.
     */
    public static final String STATUS_KEY = "migrationStatus";

    /**
     * The key to store the migration date in json of accounts and organizations.
     */
    public static final String DATE_KEY = "migrationDate";
    /**
     * The key to store the percentage in json of organization.
     */
    public static final String PERCENTAGE_KEY = "migrationPercentage";

    /**
     * Tracks active copies ({@link Account#getOID()} and {@link Organization#getOID()}s).
     */
    private final Set<String> activeCopies = ConcurrentHashMap.newKeySet();

    /**
     * Only hands the controller to the base component. Every service, client and DAO is looked up
     * through the controller on each call, so the only state this object holds is the set of
     * active copies.
     */
    public ServiceMigration(Controller controller) {
        super(controller);
    }

    /**
     * @return {@code true} if the source system runs at least the given {@code serverVersion}.
     */
    public boolean supportsSourceVersion(String serverVersion) {
        // This is the identity last received from the source server. A null identity counts as
        // unsupported, so version-gated copy steps are skipped with a warning instead of failing.
        Identity identity = getServiceClient().getServer().getIdentity();
        if (identity == null) {
            return false;
        }
        String sourceVersion = identity.getProgramVersion();
        // The required version goes first and the source version second, and the result of
        // Util.compareVersions is negated. Callers pass minimum versions such as "17.2" or
        // "18.0.102".
        return Util.compareVersions(serverVersion, sourceVersion) == false;
    }

    /**
     * You may want to call {@link #reportConnectionProblem()}.
     * 
     * @return true if we are connected to the source service.
     */
    public boolean isServiceConnected() {
        // Reads only the client's own connected flag. It does not prompt nodes to connect and does
        // not wait, unlike findConnectionProblem.
        return getServiceClient().isConnected();
    }

    /**
     * Call {@link #findConnectionProblem()} and log any found problem.
     * 
     * @return see {@link #findConnectionProblem()}
     */
    public String reportConnectionProblem() {
        // Runs the full check, so this call can block for up to five seconds for each cluster node
        // that is not connected.
        String problem = findConnectionProblem();
        if (!StringUtils.isBlank(problem)) {
            // A null or blank result is not logged. Any other problem is logged as a warning and
            // also returned, so the caller can show it.
            logWarning(problem);
        }
        return problem;
    }

    /**
     * Checks if a connection problem is existing with the source system.
     * 
     * @return null if everything is fine or a problem description.
     */
    public String findConnectionProblem() {
        // This is checked first. When connecting is switched off, no node is contacted and the
        // message names the config key to set to true.
        if (!ConfigurationEntry.SERVER_CONNECT.getValueBoolean(getController())) {
            return "Not setup to connect to remote service. Please set in config "
                    + ConfigurationEntry.SERVER_CONNECT.getConfigKey() + "=true";
        }

        boolean connectedAll = true;
        StringBuilder notConnected = new StringBuilder();
        // Each cluster node of the source that is not completely connected is asked to connect
        // right away, then polled until it connects or five seconds pass. With three unreachable
        // nodes the method takes about fifteen seconds in total.
        for (Member serverNode : getServiceClient().getServersInCluster()) {
            if (!serverNode.isCompletelyConnected()) {
                serverNode.markForImmediateConnect();
                // The Waiter has a 5000 ms timeout. waitABit pauses between polls, so the loop
                // does not spin while it waits.
                Waiter w = new Waiter(5000);
                while (!w.isTimeout() && !serverNode.isCompletelyConnected()) {
                    w.waitABit();
                }
                // Checked again after the wait, so a node that connected during polling is not
                // reported.
                if (!serverNode.isCompletelyConnected()) {
                    connectedAll = false;
                    // Builds a comma-separated list such as "node1: reason, node2", adding the
                    // last problem message of each node that has one.
                    if (notConnected.length() > 0) {
                        notConnected.append(", ");
                    }
                    notConnected.append(serverNode.toString());
                    Problem problem = serverNode.getLastProblem();
                    if (problem != null) {
                        notConnected.append(": ").append(problem.message);
                    }
                }
            }
        }
        // The checks run from most to least specific: failed nodes, then the client's overall
        // connection, then login, then the federated-merge setting. Only the first matching
        // problem is returned.
        if (!connectedAll) {
            return "Not connected to all cluster nodes of remote source service: "
                    + getServiceClient().getServerString() + ". Not connected: " + notConnected
                    + ". See server log (WARN) for the detailed connection failure reason.";
        } else if (!getServiceClient().isConnected()) {
            return "Not connected to all cluster nodes of remote source service: "
                    + getServiceClient().getServerString();
        } else if (!getServiceClient().isLoggedIn()) {
            return "Not logged into remote source service: " + getServiceClient().getServerString();
        } else if (isServiceConnected() && ConfigurationEntry.SERVER_FEDERATED_MERGE.getValueBoolean(getController())) {
            return "Service migration disabled, not supported when merge in federation is enabled. Please set in config "
                    + ConfigurationEntry.SERVER_FEDERATED_MERGE.getConfigKey() + "=false";
        }
        // Connection all good.
        return null;
    }

    public void cacheAvatar(String oid) {
        // The avatar URL is the source's web path "/avatars/" plus the OID encoded as UTF-8. The
        // WebDAV token, when present, is added as the Token query parameter so the download is
        // accepted.
        ServerClient serviceClient = getServiceClient();
        String avatarURL = serviceClient.getWebURL("/avatars/" + URLEncoder.encode(oid, StandardCharsets.UTF_8), false);
        String token = serviceClient.getWebDAVToken();
        if (StringUtils.isNotBlank(token)) {
            avatarURL += "?Token=" + token;
        }
        ImageManager cache = ImageManager.getInstance(getController());
        try {
            // Stored in the local image cache under the same OID. Organizations, groups and
            // accounts all use this method for their pictures.
            cache.downloadAvatar(new URL(avatarURL), oid);
        } catch (MalformedURLException e) {
            // Ignore
        } catch (FileNotFoundException e) {
            // No avatar on source: drop the cached one
            try {
                // When the source has no avatar, the cached one is deleted so a removed picture
                // does not stay here. Errors while checking or deleting are ignored.
                if (cache.hasAvatar(oid)) {
                    cache.deleteAvatar(oid);
                }
            } catch (IOException e1) {
                // ignore
            }
        } catch (IOException e) {
            // Any other IO failure is only logged, and the calling copy goes on without the
            // avatar.
            logWarning(oid + ": Unable to retrieve avatar from " + avatarURL + ": " + e, e);
        }
    }

    // Organization ****************************************************************************************************

    public List<Organization> listOrganizations(OrganizationFilterModel filterModel) {
        // Queries the source's account service, not the local DAO. The filter's max results is
        // then set to the number returned, so the caller's filter reflects the result size.
        try {
            List<Organization> localOrgs = getServiceClient().getAccountService().getAll(filterModel);
            filterModel.setMaxResults(localOrgs.size());
            return localOrgs;
        } catch (RemoteCallException e) {
            // A failed remote call is logged and the method returns null, not an empty list, so
            // callers must check for null.
            logWarning("Organization getAll failed from " + getServiceClient().getServerString() + ": "
                    + e.getMessage(), e);
        }
        return null;
    }

    /**
     * A null organization counts as UNKNOWN. Otherwise the status is read from STARTED-style enum
     * names stored under STATUS_KEY in its JSON.
     */
    public static MigrationStatus getMigrationStatus(Organization org) {
        if (org == null) {
            return MigrationStatus.UNKNOWN;
        }
        return parseMigrationStatus(org.getJSONObject());
    }

    public static Date getMigrationDate(Organization org) {
        // Expects a non-null organization. Returns null when no date was ever stored.
        return parseMigrationDate(org.getJSONObject());
    }

    public static void setMigrationStatus(Organization org, MigrationStatus migrationStatus) {
        // Writes the enum name and the current epoch millis into the JSON and sets it back on the
        // organization. Nothing is persisted here, so callers store the organization through the
        // DAO afterwards.
        try {
            JSONObject jsonObject = org.getJSONObject();
            jsonObject.put(STATUS_KEY, migrationStatus.name());
            jsonObject.put(DATE_KEY, System.currentTimeMillis());
            org.setJSONObject(jsonObject);
        } catch (JSONException e) {
            // This method is static and has no component logger, so a JSON failure goes to a plain
            // JDK logger. The status is then left as it was.
            Logger.getLogger(ServiceMigration.class.getName()).warning(e.toString());
        }
    }

    /**
     * Same as computeMigrationPercentage, but without logging the per-file differences.
     */
    public double getMigrationPercentage(Organization organization) {
        return computeMigrationPercentage(organization, false);
    }

    public double computeMigrationPercentage(Organization organization, boolean showDiff) {
        // The result is ignored. The call only prompts unconnected source nodes to connect before
        // the statistics are gathered.
        findConnectionProblem();

        MigrationStatus migrationStatus = getMigrationStatus(organization);
        // A placeholder organization was only created as a reference while copying some account.
        // No percentage is computed for it, and -1 tells callers the value is unknown.
        if (migrationStatus == MigrationStatus.PLACEHOLDER) {
            // -1 = can not determine / unknown
            return -1;
        }

        // The node infos of every server in the local server DAO. Any other server node found in
        // the folder statistics is treated as the source side.
        Collection<MemberInfo> servers = new HashSet<>();
        for (ServerInfo serverNode : getRepositories().getServerDAO().getAllServers()) {
            servers.add(serverNode.getNode());
        }
        long localSizes = 0;
        long remoteSizes = 0;

        // Only folders stored locally for this organization are counted. Folders that exist only
        // on the source add nothing to either sum.
        FolderSettingsFilterModel filterModel = FolderSettingsFilterModel.storedOfOrganization(organization);
        Collection<FolderSettings> folders = getRepositories().getFolderSettingsDao().findByFilter(filterModel);
        Collection<FolderInfo> folderInfos = new ArrayList<>(folders.size());
        for (FolderSettings settings : folders) {
            folderInfos.add(settings.getFolder());
        }
        FolderService service = RemoteServiceRegistry.getService(getController(), FolderService.class);
        // For each folder, the sizes-in-sync map is keyed by member. The inner loop picks one
        // local server node and one remote server node, and when several match, the last one
        // iterated wins.
        for (FolderStatisticInfo folderStatisticInfo : service.getCloudStatisticInfo(folderInfos).values()) {
            MemberInfo localNodeInfo = null;
            MemberInfo remoteNodeInfo = null;
            FolderInfo folderInfo = folderStatisticInfo.getFolder();
            for (MemberInfo node : folderStatisticInfo.getSizesInSync().keySet()) {
                if (servers.contains(node)) {
                    localNodeInfo = node;
                } else if (node.getNode(getController(), true).isServer()) {
                    // Is remote node? (other server node than local server)
                    remoteNodeInfo = node;
                }
            }
            // Without a local node there is nothing to compare, so the folder is skipped and adds
            // to neither sum.
            if (localNodeInfo == null) {
                logWarning(describeMigrationTarget(organization, null, folderInfo) + ": No local server found. Remote server: "
                        + remoteNodeInfo);
                continue;
            }
            // The key was taken from the same map, so the entry is present when the value is
            // unboxed.
            long localSize = folderStatisticInfo.getSizesInSync().get(localNodeInfo);
            if (remoteNodeInfo == null) {
                // Folder matches to an other server in cloud?
                FolderService sourceFolderService = getServiceClient().getFolderService(folderInfo);
                // No remote server holds the folder, so the source is asked whether the folder is
                // hosted on it or in its federation. If neither, the folder belongs to another
                // service and is skipped, logged at info level unless the status is FINISHED.
                if (sourceFolderService != null
                        && !sourceFolderService.isHostedOnThisService(folderInfo)
                        && !sourceFolderService.isHostedInFederation(folderInfo)) {
                    if (migrationStatus != MigrationStatus.FINISHED && isInfo()) {
                        logInfo(describeMigrationTarget(organization, null, folderInfo)
                                + ": Not stored on source system: " + getServiceClient().getServerString());
                    }
                    continue;
                }
                // No remote node found for folder? Warning if got more servers.
                if (migrationStatus != MigrationStatus.ACTIVE && migrationStatus != MigrationStatus.FINISHED) {
                    if (sourceFolderService != null && sourceFolderService.isHostedInFederation(folderInfo)) {
                    	continue; //avoid verbose log
                    }
                    logWarning(describeMigrationTarget(organization, null, folderInfo) + ": No remote server found. Local server: "
                            + localNodeInfo.getNick() + ". Members: " + folderStatisticInfo.getSizesInSync());
                }
                continue;
            }
            // Only folders with both a local and a remote node add to the sums. For example, 40
            // local bytes and 50 remote bytes add 40 and 50.
            long remoteSize = folderStatisticInfo.getSizesInSync().get(remoteNodeInfo);
            localSizes += localSize;
            remoteSizes += remoteSize;
            // A local size larger than the remote one is logged but still summed, so the overall
            // result can go above 100.
            if (localSize > remoteSize) {
                logWarning(describeMigrationTarget(organization, null, folderInfo) + ": Weird state: " + folderStatisticInfo.getSyncPercentage(localNodeInfo)
                        + "%, localSize=" + localSize + ", remoteSize=" + remoteSize + ": " + folderStatisticInfo);
            }

            // With showDiff, the folder service of the hosting node logs the files that differ
            // between the two nodes, which can be long for large folders.
            if (showDiff) {
                RemoteServiceRegistry.getFolderService(getController(), folderInfo).logDiffFiles(folderInfo,
                        localNodeInfo, remoteNodeInfo);
            }
        }
        // With no remote bytes at all, whether there were no comparable folders or only empty
        // ones, the result stays at 100.
        double percentage = 100d;
        if (remoteSizes > 0) {
            // Rounds to two decimals. With local 9999 and remote 10000: 9999 × 10000 / 10000 =
            // 9999.0, rounded to 9999, divided by 100 gives 99.99.
            percentage = Math.round(localSizes * 100d * 100d / remoteSizes) / 100d;
            // With local 999999 and remote 1000000 the formula gives 9999.99, which rounds to
            // 10000, i.e. 100.0. Because bytes are still missing, it is capped at 99.99, so 100
            // only appears when the sums are equal or local is larger.
            if (percentage == 100d && localSizes < remoteSizes) {
                // We are not finished yet but by rounding we can get to 100.
                percentage = 99.99d;
            }
        }
        return percentage;
    }

    /**
     * Only one copy per organization OID runs at a time; a second concurrent call returns false at
     * once. From here on, the finally block removes the OID on every exit, including returns and
     * exceptions.
     */
    public boolean copyOrganization(Organization org, boolean activate) {
        if (!activeCopies.add(org.getOID())) {
            logInfo(org.getName() + ": Not executing copy. Migration already running.");
            return false;
        }
        try {
            // The copy note is added only once, because later copies find it in the notes already.
            // Organizations with null notes get no note.
            if (org.getNotes() != null && !org.getNotes().contains(getCopyNote())) {
                org.addNotesWithDate(getCopyNote());
            }

            // The locally stored version decides the current status. The organization passed in is
            // the source's copy and will overwrite the local one.
            Organization localOrg = getRepositories().getOrganizationDAO().findByID(org.getOID());

            // With activate the target is ACTIVE, otherwise STARTED. A local ACTIVE or FINISHED
            // refuses the copy. A lower local status is raised to the target: local PLACEHOLDER
            // without activate becomes STARTED, and local STARTED with activate becomes ACTIVE.
            MigrationStatus targetStatus = activate ? MigrationStatus.ACTIVE : MigrationStatus.STARTED;
            MigrationStatus status = targetStatus;

            if (localOrg != null) {
                status = getMigrationStatus(localOrg);
                if (status == MigrationStatus.ACTIVE || status == MigrationStatus.FINISHED) {
                    logWarning(localOrg.getName() + ": Not executing copy. Not allowed in current status: "
                            + status);
                    return false;
                }
                // Only 'upgrade' status
                if (status.ordinal() < targetStatus.ordinal()) {
                    status = targetStatus;
                }
            }

            // Any local organization bound to the same LDAP DN, possibly this organization's own
            // earlier copy, loses the DN, gets a note and is stored before the incoming
            // organization is stored.
            if (org.getLdapDN() != null) {
                final Organization ldapOrg = getRepositories().getOrganizationDAO().findByLdapDN(
                    org.getLdapDN());
                if (ldapOrg != null) {
                    ldapOrg.setLdapDN(null);
                    ldapOrg.addNotesWithDate("Unlinked from LDAP (" + org.getLdapDN() + ")");
                    logInfo(ldapOrg.getName() + ": Unlinked from LDAP (" + org.getLdapDN() + ")");
                    getRepositories().getOrganizationDAO().store(ldapOrg);
                }
            }

            // When activating, the organization is stored as STARTED first and only raised to
            // ACTIVE at the end, after every account copied. A failed or interrupted run therefore
            // leaves it at STARTED.
            setMigrationStatus(org, activate ? MigrationStatus.STARTED : status);
            getRepositories().getOrganizationDAO().store(org);
            cacheAvatar(org.getOID());

            // Find problem before we delete local accounts.
            boolean success = findConnectionProblem() == null;

            // Copy accounts and their folders
            AccountFilterModel filterModel = new AccountFilterModel();
            // The same filter is used against the source and the local DAO, so both lists cover
            // the members of this organization.
            filterModel.setMemberOfOrganizationOID(org.getOID());
            List<Account> accounts = getServiceClient().getAccountService().getAll(filterModel);
            List<Account> localAccounts = getRepositories().getAccountDAO().findByFilter(filterModel);

            // Config saving of the folder repository is suspended during the bulk removals. It is
            // switched back on in the finally block even if a removal throws.
            getController().getFolderRepository().setSuspendConfigSave(true);
            try {
                for (Account localAccount : localAccounts) {
                    // A local member missing from the source's member list is deleted only when
                    // the source has no account with that username at all. An account that moved
                    // to another organization keeps its local copy. The membership test relies on
                    // Account equality.
                    if (!accounts.contains(localAccount)) {
                        // Delete and try not to let loose files behind.
                        AccountFilterModel afm = new AccountFilterModel();
                        afm.setUsername(localAccount.getUsername());
                        List<Account> sameNameAccounts = getServiceClient().getAccountService().getAll(afm);
                        if (sameNameAccounts.isEmpty()) {
                            if (isInfo()) {
                                logInfo(describeMigrationTarget(null, localAccount, null)
                                        + ": Deleting account here - was deleted on source system");
                            }
                            // The account is deleted first, then each folder it was charged for is
                            // removed through the folder service of its hosting node. Folders for
                            // which no service is found are left in place.
                            getRepositories().getAccountDAO().delete(localAccount);

                            for (FolderInfo folderInfo : localAccount.getFoldersCharged()) {
                                FolderService folderService = RemoteServiceRegistry.getFolderService(getController(), folderInfo);
                                if (folderService != null) {
                                    folderService.removeFolder(folderInfo, true, true);
                                }
                            }
                        }

                    }
                }
            } finally {
                getController().getFolderRepository().setSuspendConfigSave(false);
            }

            // Before each account, findConnectionProblem reconnects nodes that dropped mid-run;
            // its result is not used here. One failed account makes the overall result false, but
            // the loop still copies the rest.
            for (Account account : accounts) {
                findConnectionProblem();
                success &= copyAccountTree(account, activate);
            }

            // This loop only reports. It logs folders of member accounts that are on the source
            // but not here yet, such as folders of another organization not migrated yet, and
            // copies nothing.
            if (ConfigurationServerEntry.SERVICE_MIGRATION_COPY_FOLDERS_ENABLED.getValueBoolean(getController())) {
                for (Account account : accounts) {
                    FolderService remoteFolderService = getServiceClient().getFolderService();
                    FolderService localFolderService = RemoteServiceRegistry.getService(getController(), FolderService.class);
                    for (FolderInfo fi : account.getFolders()) {
                        if (!localFolderService.isHostedOnThisService(fi) && remoteFolderService.isHostedOnThisService(fi)) {
                            FolderPermission permissionFor = account.getPermissionFor(fi);
                            // NO_ACCESS is shown when the account holds no explicit permission for
                            // the folder.
                            AccessMode accessMode = permissionFor != null ? permissionFor.getMode() : AccessMode.NO_ACCESS;
                            logInfo(describeMigrationTarget(org, account, fi) + "/" + accessMode
                                    + ": Not stored/copied on this cloud (yet). Might be from another organization which has not been migrated yet.");
                        }
                    }
                }
            }

            // Given the guards above, status is ACTIVE only when activate is set, so only an
            // activating run in which every account copied raises the organization from STARTED to
            // ACTIVE.
            if (success && activate && status == MigrationStatus.ACTIVE) {
                // All accounts copied and activate mode? => Copy succeeded to END
                setMigrationStatus(org, MigrationStatus.ACTIVE);
                getRepositories().getOrganizationDAO().store(org);
            }

            if (success) {
                // The summary logs show the status now set on the organization object, which can
                // still be STARTED after an activating run that failed.
                if (isInfo()) {
                    logInfo(describeMigrationTarget(org, null, null) + ": "
                            + String.format("Successfully copied with %s accounts. Status: %s", accounts.size(),
                                            getMigrationStatus(org)));
                }
            } else {
                if (isWarning()) {
                    logWarning(describeMigrationTarget(org, null, null) + ": "
                            + String.format("FAILED to copy with %s accounts. Status: %s. Check logs for details",
                                            accounts.size(), getMigrationStatus(org)));
                }
            }
            return success;
        } catch (Exception e) {
            // Any exception, including a failed remote call, is logged and returns false. The
            // finally block still frees the OID for the next copy.
            logWarning(describeMigrationTarget(org, null, null) + ": " + e, e);
            return false;
        } finally {
            activeCopies.remove(org.getOID());
        }
    }

    // Group ***********************************************************************************************************

    public List<Group> listGroups(GroupFilterModel filterModel) {
        // Same pattern as listOrganizations: the source is queried, max results is set to the
        // count, and null is returned on a failed remote call.
        try {
            List<Group> localGroups = getServiceClient().getAccountService().getAll(filterModel);
            filterModel.setMaxResults(localGroups.size());
            return localGroups;
        } catch (RemoteCallException e) {
            logWarning("Group getAll failed from " + getServiceClient().getServerString() + ": " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Stores the source group locally as it is. Missing local folders, a missing organization, or
     * a missing organization the group administers only cause warnings, so a group can be copied
     * before the things it refers to.
     */
    public void copyGroup(Group group) {
        if (group.getNotes() != null && !group.getNotes().contains(getCopyNote())) {
            group.addNotesWithDate(getCopyNote());
        }

        for (FolderInfo folder : group.getFolders()) {
            // Only checks presence through the local folder service. Folders are not created here.
            if (!RemoteServiceRegistry.getService(getController(), FolderService.class).isHostedOnThisService(folder)) {
                logWarning(String.format("%s: folder not locally existing (yet) %s", group, folder));
            }
        }
        if (group.getOrganizationOID() != null) {
            boolean found = getRepositories().getOrganizationDAO().findByID(group.getOrganizationOID()) != null;
            if (!found) {
                logWarning(String.format("%s: Organization not locally existing (yet) %s", group, group.getOrganizationOID()));
            }
        }
        for (OrganizationAdminPermission orgPermission : group.getOrgAdminPermissions()) {
            boolean found = getRepositories().getOrganizationDAO().findByID(orgPermission.getOrganizationOID()) != null;
            if (!found) {
                logWarning(String.format("%s: Organization the group is admin of not locally existing (yet) %s", group, orgPermission.getOrganizationOID()));
            }
        }

        // Unlike accounts and organizations, groups get no migration status, no active-copy guard
        // and no connection check.
        getRepositories().getGroupDAO().store(group);
        cacheAvatar(group.getOID());
        logInfo(String.format("%s: Successfully copied", group));
    }

    // Account *********************************************************************************************************

    public List<Account> listAccounts(AccountFilterModel filterModel) {
        // Same pattern as listOrganizations, but for accounts. Null is returned when the remote
        // call fails.
        try {
            List<Account> localAccounts = getServiceClient().getAccountService().getAll(filterModel);
            filterModel.setMaxResults(localAccounts.size());
            return localAccounts;
        } catch (RemoteCallException e) {
            logWarning("Account getAll failed from " + getServiceClient().getServerString() + ": " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * A null account counts as UNKNOWN. Otherwise the status is parsed from the account's JSON.
     */
    public static MigrationStatus getMigrationStatus(Account account) {
        if (account == null) {
            return MigrationStatus.UNKNOWN;
        }
        return parseMigrationStatus(account.getJSONObject());
    }

    /**
     * Same as computeMigrationPercentage without diff logging.
     */
    public double getMigrationPercentage(Account account) {
        return computeMigrationPercentage(account, false);
    }

    /**
     * Same algorithm and rounding as the organization variant, but over the folders the account is
     * charged for instead of the organization's stored folder settings.
     */
    public double computeMigrationPercentage(Account account, boolean showDiff) {
        // A null account throws through Reject instead of returning a value.
        Reject.ifNull(account, "Account");
        findConnectionProblem();

        MigrationStatus migrationStatus = getMigrationStatus(account);
        if (migrationStatus == MigrationStatus.PLACEHOLDER) {
            // -1 = can not determine / unknown
            return -1;
        }

        Collection<MemberInfo> servers = new HashSet<>();
        for (ServerInfo serverNode : getRepositories().getServerDAO().getAllServers()) {
            servers.add(serverNode.getNode());
        }

        long localSizes = 0;
        long remoteSizes = 0;

        Collection<FolderInfo> foldersCharged = account.getFoldersCharged();
        // An account with no charged folders has nothing to migrate and gets 100 without asking
        // for statistics. This test comes after the placeholder check, so a placeholder still gets
        // -1.
        if (foldersCharged == null || foldersCharged.isEmpty()) {
            return 100d;
        }

        FolderService service = RemoteServiceRegistry.getService(getController(), FolderService.class);
        for (FolderStatisticInfo folderStatisticInfo : service.getCloudStatisticInfo(foldersCharged).values()) {
            MemberInfo localNodeInfo = null;
            MemberInfo remoteNodeInfo = null;
            FolderInfo fi = folderStatisticInfo.getFolder();
            for (MemberInfo node : folderStatisticInfo.getSizesInSync().keySet()) {
                if (servers.contains(node)) {
                    localNodeInfo = node;
                    // Is remote node? (other server node than local server)
                } else if (node.getNode(getController(), true).isServer()) {
                    remoteNodeInfo = node;
                }
            }
            // Without a local server node the folder is skipped. The warning lists every member
            // and size seen in the statistics.
            if (localNodeInfo == null) {
                logWarning(describeMigrationTarget(null, account, fi) + ": No local server found. Members: " + folderStatisticInfo.getSizesInSync());
                continue;
            }
            long localSize = folderStatisticInfo.getSizesInSync().get(localNodeInfo);
            if (remoteNodeInfo == null) {
                // Folder matches to an other server in cloud?
                FolderService remoteService = getServiceClient().getFolderService(fi);
                // Same rule as for organizations: a folder hosted neither on the source nor in its
                // federation belongs elsewhere and is skipped.
                if (remoteService != null && !remoteService.isHostedOnThisService(fi)
                        && !remoteService.isHostedInFederation(fi)) {
                    if (migrationStatus != MigrationStatus.FINISHED && isInfo()) {
                        logInfo(describeMigrationTarget(null, account, fi) + ": Not stored on source system");
                    }
                    continue;
                }

                // No remote node found for folder? Warning if got more
                // servers.
                if (migrationStatus != MigrationStatus.ACTIVE
                    && migrationStatus != MigrationStatus.FINISHED
                    && (remoteService == null || !remoteService.isHostedInFederation(fi))) {
                    // Warns before ACTIVE unless the source reports the folder as federated. When
                    // the source service is null, the warning is also logged.
                    logWarning(describeMigrationTarget(null, account, fi) + ": No remote server found. Local server: "
                            + localNodeInfo.getNick() + ". Members: " + folderStatisticInfo.getSizesInSync());
                }
                continue;
            }
            long remoteSize = folderStatisticInfo.getSizesInSync().get(remoteNodeInfo);
            localSizes += localSize;
            remoteSizes += remoteSize;
            if (localSize > remoteSize) {
                logWarning(describeMigrationTarget(null, account, fi) + ": Weird state: " + folderStatisticInfo.getSyncPercentage(localNodeInfo)
                        + "%, localSize=" + localSize + ", remoteSize=" + remoteSize);
            }

            if (showDiff) {
                RemoteServiceRegistry.getFolderService(getController(), fi).logDiffFiles(fi, localNodeInfo,
                        remoteNodeInfo);
            }
        }
        double percentage = 100d;
        if (remoteSizes > 0) {
            // Same rounding and 99.99 cap as in the organization variant.
            percentage = Math.round(localSizes * 100d * 100d / remoteSizes) / 100d;
            if (percentage == 100d && localSizes < remoteSizes) {
                // We are not finished yet but by rounding we can get to 100.
                percentage = 99.99d;
            }
        }
        return percentage;
    }

    /**
     * Expects a non-null account. Returns null when no date is stored.
     */
    public static Date getMigrationDate(Account account) {
        return parseMigrationDate(account.getJSONObject());
    }

    /**
     * Same as the organization variant. Nothing is persisted, so callers store the account
     * afterwards.
     */
    public static void setMigrationStatus(Account account, MigrationStatus migrationStatus) {
        try {
            JSONObject jsonObject = account.getJSONObject();
            jsonObject.put(STATUS_KEY, migrationStatus.name());
            jsonObject.put(DATE_KEY, System.currentTimeMillis());
            account.setJSONObject(jsonObject);
        } catch (JSONException e) {
            Logger.getLogger(ServiceMigration.class.getName()).warning(e.toString());
        }
    }

    /**
     * Refreshes an account that was copied before. It never creates accounts, does not change the
     * migration status and does not take the active-copy guard. Success starts as the connection
     * check and is cleared by a folder failure or any exception.
     */
    public boolean copyAccount(Account account) {
        // Make sure connection is ok
        boolean success = findConnectionProblem() == null;
        if (account.getNotes() != null && !account.getNotes().contains(getCopyNote())) {
            account.addNotesWithDate(getCopyNote());
        }

        // Accounts with no local copy return false here. New accounts go through copyAccountTree
        // instead.
        Account localAccount = getRepositories().getAccountDAO().findByOID(account.getOID());

        if (localAccount == null) {
            // Only accounts already copied here get updated.
            if (isInfo()) {
                logInfo(describeMigrationTarget(null, account, null) + ": Account not copied yet on here");
            }
            return false;
        }

        // The local server assignment is kept, so the account stays on the node it already lives
        // on.
        account.setServer(localAccount.getServer());
        // Folders no longer charged must be deleted.
        getController().getFolderRepository().setSuspendConfigSave(true);
        try {
            // Folders the local copy is charged for but the source account no longer owns are
            // removed, with config saving suspended around the loop.
            for (FolderInfo folderInfo : localAccount.getFoldersCharged()) {
                if (!account.hasOwnerPermission(folderInfo)) {
                    FolderService folderService = RemoteServiceRegistry.getFolderService(getController(), folderInfo);
                    if (folderService != null) {
                        folderService.removeFolder(folderInfo, true, true);
                    }
                }
            }
        } finally {
            getController().getFolderRepository().setSuspendConfigSave(false);
        }

        // DEVICE
        for (MemberInfo device : account.getDevices()) {
            // Devices whose ID matches a server in the local server DAO are dropped, so cluster
            // nodes are not kept as user devices. lastLoginFrom is cleared by the same rule.
            final ServerInfo serverInfo = getRepositories().getServerDAO().findByID(device.id);
            if (serverInfo != null) {
                logFine(describeMigrationTarget(null, account, null) + ": Not coping server overriding device " + device);
                account.removeDevice(device);
            }
        }
        MemberInfo lastLoginFrom = account.getLastLoginFrom();
        if (lastLoginFrom != null) {
            final ServerInfo serverInfo = getRepositories().getServerDAO().findByID(lastLoginFrom.id);
            if (serverInfo != null) {
                logFine(describeMigrationTarget(null, account, null) + ": Not coping server overriding device " + account.getLastLoginFrom());
                account.setLastLoginFrom(null);
            }
        }

        try {
            // Organizations the account refers to through its groups, its membership and its
            // organization-admin permissions are gathered in two forms. Those found locally go
            // into accountOrgs, and every OID goes into a filter for the source.
            Collection<Organization> accountOrgs = new LinkedList<>();
            OrganizationFilterModel orgAllFilterModel = new OrganizationFilterModel();
            for (Group group: account.getGroups()) {
                String orgOid = group.getOrganizationOID();
                if (orgOid != null) {
                    Organization org = getRepositories().getOrganizationDAO().findByID(orgOid);
                    if (org != null) {
                        accountOrgs.add(org);
                    }
                    orgAllFilterModel.addOrgOID(orgOid);
                } else {
                    // A group without an organization gets the account's organization OID, which
                    // is null for accounts outside organizations.
                    group.setOrganizationOID(account.getOrganizationOID());
                }
            }
            // All groups of the account are stored in one call, and their avatars are fetched
            // afterwards.
            getRepositories().getGroupDAO().store(account.getGroups().toArray(new Group[0]));
            for (Group group: account.getGroups()) {
                cacheAvatar(group.getOID());
            }

            if (account.isMemberOfOrganization()) {
                Organization org = getRepositories().getOrganizationDAO().findByID(account.getOrganizationOID());
                if (org != null) {
                    accountOrgs.add(org);
                }
                orgAllFilterModel.addOrgOID(account.getOrganizationOID());
            }
            for (Permission permission : account.getPermissions()) {
                if (permission instanceof OrganizationAdminPermission) {
                    String orgOid = ((OrganizationAdminPermission)permission).getOrganizationOID();
                    Organization org = getRepositories().getOrganizationDAO().findByID(orgOid);
                    if (org != null) {
                        accountOrgs.add(org);
                    }
                    orgAllFilterModel.addOrgOID(orgOid);
                }
            }

            // Organizations the source returns that are not already local are stored as
            // PLACEHOLDER, so the references resolve here. Local ones are not touched. The check
            // relies on Organization equality.
            if (!orgAllFilterModel.isEmptyOrgOIDs()) {
                List<Organization> orgsAll = getServiceClient().getAccountService().getAll(orgAllFilterModel);
                for (Organization org : orgsAll) {
                    if (!accountOrgs.contains(org)) {
                        setMigrationStatus(org, MigrationStatus.PLACEHOLDER);
                        getRepositories().getOrganizationDAO().store(org);
                        cacheAvatar(org.getOID());
                        if (isInfo()) {
                            logInfo(describeMigrationTarget(org, account, null) + ": Copied (new) placeholder organization");
                        }
                    }
                }
            }

            // TOKEN
            for (ServerInfo serverInfo : account.getTokens().keySet()) {
                // Keeps only tokens keyed by a server found in the local server DAO; each removed
                // token is logged at info level.
                if (getRepositories().getServerDAO().findByID(serverInfo.getId()) == null) {
                    logInfo(describeMigrationTarget(null, account, null) + ": Removed access token for " + serverInfo);
                    account.removeToken(serverInfo);
                }
            }

            Account byUsername = getRepositories().getAccountDAO().findByUsername(account.getUsername());
            if (byUsername != null && byUsername.isFederatedAccount()) {
                
            }

            // A different local account with the same username stops the copy with an exception,
            // which the catch below turns into a logged failure. An account with the same OID is
            // updated in place.
            if (byUsername != null && !byUsername.getOID().equals(account.getOID())) {
                throw new IllegalStateException("Not copied duplicate account with same username: " + account + ". Already got: " + byUsername);
            }
            getRepositories().getAccountDAO().store(account);
            cacheAvatar(account.getOID());

            // Copies folders without unique renaming or archive settings. A folder failure makes
            // the result false, but links, invitations and tokens are still copied.
            success &= copyFoldersBasic(account);

            // Each extra copy step runs only if supportsSourceVersion accepts its minimum version.
            // A skipped step only logs a warning and does not change the result.
            if (supportsSourceVersion("17.2")) {
                copyFileLinks(account);
            } else {
                logWarning(describeMigrationTarget(null, account, null) + ": Coping links unsupported by source system. Requires Version 17.2 or higher");
            }
            if (supportsSourceVersion("17.3")) {
                // Keep invitations
                copyInvitations(account);
            } else {
                logWarning(describeMigrationTarget(null, account, null) + ": Coping invitations unsupported by source system. Requires Version 17.3 or higher");
            }
            if (supportsSourceVersion("18.0.102")) {
                // Keep tokens
                copyTokens(account);
            } else {
                logWarning(describeMigrationTarget(null, account, null) + ": Coping tokens unsupported by source system. Requires Version 18.0.102 or higher");
            }

            boolean updated = localAccount != null;
            if (isInfo()) {
                logInfo(describeMigrationTarget(null, account, null) + ": "
                        + String.format("Copied %s with %s folders. Status: %s",
                                        (updated ? "(updated)" : "(new)"),
                                        account.getFoldersCharged().size(),
                                        getMigrationStatus(localAccount)));
            }
        } catch (Exception e) {
            // Any exception, including the duplicate-username check, is logged and gives false.
            // Anything stored before the failure stays stored.
            logWarning(describeMigrationTarget(null, account, null) + ": " + String.format("FAILED to copy: %s",e), e);
            success = false;
        }
        return success;
    }

    /**
     * Each call starts its own concurrent visited set, so the related-account walk of one tree
     * does not see accounts visited by another call.
     */
    public boolean copyAccountTree(Account account, boolean activate) {
        Collection<AccountInfo> visit = ConcurrentHashMap.newKeySet();
        return copyAccountRecursive(account, visit, activate);
    }

    private boolean copyAccountRecursive(Account account, Collection<AccountInfo> visit, boolean activate) {
        // Make sure connection is ok
        boolean success = findConnectionProblem() == null;
        // The account used to log into the source service is never copied, and the call returns
        // false. An organization containing that account therefore never reports full success.
        if (account.equals(getController().getOSClient().getAccount())) {
            logWarning(describeMigrationTarget(null, account, null) + ": Not migrating account used for migration login at remote service");
            return false;
        }
        // Accounts with admin or system-settings permission are never copied and return false,
        // with the same effect on the organization result.
        if (account.hasPermission(AdminPermission.INSTANCE) || account.hasPermission(SystemSettingsPermission.INSTANCE)) {
            logWarning(describeMigrationTarget(null, account, null) + ": Not migrating admin account");
            return false;
        }
        Account webSessionAccount = WebAuth.getAccount();
        // The account of the current thread's web session, matched by equality or by username
        // ignoring case, is not copied, so the account in use is not replaced underneath its
        // session.
        if (account.equals(webSessionAccount) || webSessionAccount != null && webSessionAccount.getUsername().equalsIgnoreCase(account.getUsername())) {
            logWarning(describeMigrationTarget(null, account, null) + ": Not migrating account which is currently logged in");
            return false;
        }

        boolean marked = false;
        try {
            MigrationStatus targetStatus;

            // Activating an organization member requires its local organization to be STARTED,
            // ACTIVE or FINISHED. A missing local organization reads as UNKNOWN and, like
            // PLACEHOLDER, refuses with false.
            if (activate && account.isMemberOfOrganization()) {
                Organization org = getRepositories().getOrganizationDAO().findByID(account.getOrganizationOID());
                MigrationStatus organizationMigrationStatus = getMigrationStatus(org);
                if (organizationMigrationStatus != MigrationStatus.STARTED
                    && organizationMigrationStatus != MigrationStatus.ACTIVE
                    && organizationMigrationStatus != MigrationStatus.FINISHED) {
                    // Not ready to set account ACTIVE yet.
                    logWarning(describeMigrationTarget(org, account, null) + ": Refusing to set account ACTIVE because organization is " + organizationMigrationStatus);
                    return false;
                }
            }
            
            // This is only checked after the guards and the organization-readiness test, so those
            // run even while another copy of this account is in progress. The finally block clears
            // the OID again on every exit once it was added here.
            marked = activeCopies.add(account.getOID());
            if (!marked) {
                logInfo(describeMigrationTarget(null, account, null) + ": Not executing copy. Migration already running.");
                return false;
            }

            Account localAccount;
            // For a federated source account, a local non-federated account with the same OID, or
            // else the same username, takes precedence. The proxy is not copied and the call
            // reports success.
            if (account.isFederatedAccount()) {
                localAccount = getRepositories().getAccountDAO().findByOID(account.getOID());
                if (localAccount == null) {
                    // Check for conflicting already migrated local accounts
                    localAccount = getRepositories().getAccountDAO().findByUsername(account.getUsername());
                }
                if (localAccount != null && !localAccount.isFederatedAccount()) {
                    logInfo(describeMigrationTarget(null, account, null) + ": Not coping federated proxy account. Full account existing on this service already: " + localAccount);
                    return true;
                }
            }

            if (account.getNotes() != null && !account.getNotes().contains(getCopyNote())) {
                account.addNotesWithDate(getCopyNote());
            }

            // Re-read by OID whatever happened above. A local federated account with this OID has
            // its permissions merged into the incoming account and is then deleted, so the full
            // account replaces it.
            localAccount = getRepositories().getAccountDAO().findByOID(account.getOID());
            if (localAccount != null && localAccount.isFederatedAccount()) {
                logInfo(describeMigrationTarget(null, localAccount, null) + ": Overwriting existing federated account. Found by same OID.");
                // Keep same permissions
                grantMissingPermissions(account, localAccount);
                getRepositories().getAccountDAO().delete(localAccount);
                localAccount = null;
            }
            // Same upgrade-only rule as for organizations. A local ACTIVE or FINISHED returns true
            // without copying, and lower statuses are raised to the target.
            targetStatus = activate ? MigrationStatus.ACTIVE : MigrationStatus.STARTED;
            MigrationStatus status = targetStatus;
            if (localAccount == null) {
                // New account: select a server to keep the account on.
                ServerInfo matchingNode = null;
                // For a new organization member, the server of a non-federated colleague in the
                // same organization is preferred, so members share a node. The last such colleague
                // in iteration order wins.
                if (account.isMemberOfOrganization()) {
                    Collection<Account> orgAccounts = getRepositories().getAccountDAO().findByOrganizationOID(account.getOrganizationOID());
                    // Removed by equality, so an existing local entry of this same account is not
                    // used as a colleague.
                    orgAccounts.remove(account); // skip self
                    for (Account orgAccount : orgAccounts) {
                        if (!orgAccount.isFederatedAccount() && orgAccount.getServer() != null) {
                            matchingNode = orgAccount.getServer();
                        }
                    }
                }

                // Assign a server unless the account's server is in the local cluster.
                if (account.getServer() == null || getRepositories().getServerDAO().findByID(account.getServer().getId()) == null) {
                    // The chosen node is only applied when the account's server is unknown here.
                    // Without a colleague's node, the cluster service picks the node for new
                    // accounts.
                    if (matchingNode == null) {
                        ClusterService clusterService = RemoteServiceRegistry.getService(getController(), ClusterService.class);
                        matchingNode = clusterService.getNodeForNewAccounts(null);
                    }
                    account.setServer(matchingNode);
                }
                
                // A new account gets no base path from the source.
                account.setBasePath(null);
                //user must re-accept current S version
                account.setAgreedToSVersion(0);
                
            } else {
                status = getMigrationStatus(localAccount);
                if (status == MigrationStatus.ACTIVE || status == MigrationStatus.FINISHED) {
                    if (isInfo()) {
                        logInfo(describeMigrationTarget(null, localAccount, null) + ": Already " + status
                                + ". Skipping copy.");
                    }
                    return true;
                }
                // Only 'upgrade' status
                if (status.ordinal() < targetStatus.ordinal()) {
                    status = targetStatus;
                }
                // Leave server and base path untouched.
                account.setServer(localAccount.getServer());
                // Base path and agreed version are taken from the local copy, so an update does
                // not reset them as a new copy would.
                account.setBasePath(localAccount.getBasePath());
                account.setAgreedToSVersion(localAccount.getAgreedToSVersion());
                // Folders no longer charged must be deleted.
                getController().getFolderRepository().setSuspendConfigSave(true);
                try {
                    // Folders the local copy is charged for but the source no longer owns are
                    // removed, as in copyAccount.
                    for (FolderInfo folderInfo : localAccount.getFoldersCharged()) {
                        if (!account.hasOwnerPermission(folderInfo)) {
                            FolderService folderService = RemoteServiceRegistry.getFolderService(getController(), folderInfo);
                            if (folderService != null) {
                                folderService.removeFolder(folderInfo, true, true);
                            }
                        }
                    }
                } finally {
                    getController().getFolderRepository().setSuspendConfigSave(false);
                }
            }
            // While activating, the account is set to STARTED. It is raised to ACTIVE only at the
            // end after all sub-copies succeed, so an interrupted run does not leave ACTIVE
            // behind.
            setMigrationStatus(account, activate ? MigrationStatus.STARTED : status);

            // DEVICE
            for (MemberInfo device : account.getDevices()) {
                // Devices that are local servers are dropped, and lastLoginFrom is cleared when it
                // points at one.
                final ServerInfo serverInfo = getRepositories().getServerDAO().findByID(device.id);
                if (serverInfo != null) {
                    if (isFine()) {
                        logFine(describeMigrationTarget(null, account, null) + ": Not coping server overriding device " + device);
                    }
                    account.removeDevice(device);
                }
            }
            MemberInfo lastLoginFrom = account.getLastLoginFrom();
            if (lastLoginFrom != null) {
                final ServerInfo serverInfo = getRepositories().getServerDAO().findByID(lastLoginFrom.id);
                if (serverInfo != null) {
                    if (isFine()) {
                        logFine(describeMigrationTarget(null, account, null) + ": Not coping server overriding device " + account.getLastLoginFrom());
                    }
                    account.setLastLoginFrom(null);
                }
            }

            // The same organization gathering and placeholder creation as in copyAccount, so
            // orphan references get PLACEHOLDER organizations here too.
            Collection<Organization> accountOrgs = new LinkedList<>();
            OrganizationFilterModel orgAllFilterModel = new OrganizationFilterModel();
            for (Group group: account.getGroups()) {
                String orgOid = group.getOrganizationOID();
                if (orgOid != null) {
                    Organization org = getRepositories().getOrganizationDAO().findByID(orgOid);
                    if (org != null) {
                        accountOrgs.add(org);
                    }
                    orgAllFilterModel.addOrgOID(orgOid);
                } else {
                    group.setOrganizationOID(account.getOrganizationOID());
                }
            }
            getRepositories().getGroupDAO().store(account.getGroups().toArray(new Group[0]));
            for (Group group: account.getGroups()) {
                cacheAvatar(group.getOID());
            }

            if (account.isMemberOfOrganization()) {
                Organization org = getRepositories().getOrganizationDAO().findByID(account.getOrganizationOID());
                if (org != null) {
                    accountOrgs.add(org);
                }
                orgAllFilterModel.addOrgOID(account.getOrganizationOID());
            }
            for (Permission permission : account.getPermissions()) {
                if (permission instanceof OrganizationAdminPermission) {
                    String orgOid = ((OrganizationAdminPermission)permission).getOrganizationOID();
                    Organization org = getRepositories().getOrganizationDAO().findByID(orgOid);
                    if (org != null) {
                        accountOrgs.add(org);
                    }
                    orgAllFilterModel.addOrgOID(orgOid);
                }
            }

            if (!orgAllFilterModel.isEmptyOrgOIDs()) {
                List<Organization> orgsAll = getServiceClient().getAccountService().getAll(orgAllFilterModel);
                for (Organization org : orgsAll) {
                    if (!accountOrgs.contains(org)) {
                        setMigrationStatus(org, MigrationStatus.PLACEHOLDER);
                        getRepositories().getOrganizationDAO().store(org);
                        cacheAvatar(org.getOID());
                        if (isInfo()) {
                            logInfo(describeMigrationTarget(org, account, null) + ": Copied (new) placeholder organization");
                        }
                    }
                }
            }

            // Unlike copyAccount, a different local account with the same username is replaced
            // here. Tokens the incoming account lacks are taken over, federated permissions are
            // merged, and the old account is deleted before the new one is stored.
            Account byUsername = getRepositories().getAccountDAO().findByUsername(account.getUsername());
            if (byUsername != null && !byUsername.getOID().equals(account.getOID())) {
                // Keep ServerInfos/Tokens
                logWarning(describeMigrationTarget(null, byUsername, null)
                        + ": Overwriting existing account. Found by same username. Taking over tokens:"
                        + byUsername.getTokens());
                // Only servers missing from the incoming token map are filled, so tokens the
                // source already holds are kept.
                for (ServerInfo tokenServerInfo : byUsername.getTokens().keySet()) {
                    String accountToken = account.getToken(tokenServerInfo);
                    if (accountToken == null) {
                        accountToken = byUsername.getToken(tokenServerInfo);
                        account.setToken(tokenServerInfo, accountToken);
                    }
                }
                if (byUsername.isFederatedAccount()) {
                    // Keep same permissions
                    grantMissingPermissions(account, byUsername);
                }
                getRepositories().getAccountDAO().delete(byUsername);
            }

            // TOKEN
            for (ServerInfo serverInfo : account.getTokens().keySet()) {
                // Pruning runs after the takeover, so tokens taken over for servers not in the
                // local cluster are removed as well.
                if (getRepositories().getServerDAO().findByID(serverInfo.getId()) == null) {
                    logInfo(describeMigrationTarget(null, account, null) + ": Removed access token for " + serverInfo);
                    account.removeToken(serverInfo);
                }
            }

            // Start
            getRepositories().getAccountDAO().store(account);
            cacheAvatar(account.getOID());

            // With folder copying disabled, folders, file links and invitations are skipped
            // entirely, but tokens below are still copied.
            if (ConfigurationServerEntry.SERVICE_MIGRATION_COPY_FOLDERS_ENABLED.getValueBoolean(getController())) {
                // Start sync of folders of this account.
                success &= copyFolders(account, activate);
                if (supportsSourceVersion("17.2")) {
                    copyFileLinks(account);
                } else {
                    logWarning(describeMigrationTarget(null, account, null) + ": Coping links unsupported by source system. Requires Version 17.2 or higher");
                }
                if (supportsSourceVersion("17.3")) {
                    // Keep invitations
                    copyInvitations(account);
                } else {
                    logWarning(describeMigrationTarget(null, account, null) + ": Coping invitations unsupported by source system. Requires Version 17.3 or higher");
                }
            }

            if (supportsSourceVersion("18.0.102")) {
                // Keep tokens
                copyTokens(account);
            } else {
                logWarning(describeMigrationTarget(null, account, null) + ": Coping tokens unsupported by source system. Requires Version 18.0.102 or higher");
            }

            // status is ACTIVE only when activating, so ACTIVE is stored only after a fully
            // successful activating run. A run without activate keeps the STARTED status set
            // above.
            if (success && activate && status == MigrationStatus.ACTIVE) {
                // All sub-stuff copied and activate mode? => Copy succeeded to END
                setMigrationStatus(account, MigrationStatus.ACTIVE);
                getRepositories().getAccountDAO().store(account);
            }

            boolean updated = localAccount != null;
            if (isInfo()) {
                // Shared folders are counted as all folders minus charged ones; for example, 10
                // folders with 3 charged gives 7 shared.
                int ownedFolders = account.getFoldersCharged().size();
                int sharedFolders = account.getFolders().size() - ownedFolders;
                logInfo(describeMigrationTarget(null, account, null) + ": "
                        + String.format("Copied %s with %s owned folders, %s shared folders permissions, %s total permissions. Status: %s",
                        (updated ? "(updated)" : "(new)"),
                        ownedFolders, sharedFolders,
                        account.getPermissions().size(),
                        getMigrationStatus(account)));
            }

            // Related accounts are followed only from accounts outside organizations. Members are
            // copied through their organization instead.
            if (!account.isMemberOfOrganization()) {
                success &= copyRelatedAccounts(account, visit, activate);
            }
        } catch (Exception e) {
            logWarning(describeMigrationTarget(null, account, null) + ": " + String.format("FAILED to copy: %s",e), e);
            success = false;
        } finally {
            // Only the call that added the OID removes it, so an early return before marking never
            // frees the entry of another running copy.
            if (marked) {
                activeCopies.remove(account.getOID());
            }
        }
        return success;
    }

    private boolean copyRelatedAccounts(Account source, Collection<AccountInfo> visit, boolean activate) {
        // Stop recursion
        if (!visit.add(source.createInfo())) {
            // Already seen, ok stop 
            return true;
        }
        // Make sure all related accounts of this non-organization account (including related groups) are copied too.
        Collection<Account> related = new HashSet<>();

        // Collects every account that holds a permission on a folder of the source or of its
        // groups, as reported by the source's security service, with one remote call per folder.
        Collection<AccountInfo> relatedAccountInfos = new HashSet<>();
        for (FolderInfo folder : source.getFolders()) {
            Map<AccountInfo, FolderPermission> permissions = getServiceClient().getSecurityService().getFolderPermissions(folder);
            relatedAccountInfos.addAll(permissions.keySet());
        }
        for (Group group : source.getGroups()) {
            for (FolderInfo folderInfo : group.getFolders()) {
                Map<AccountInfo, FolderPermission> permissions = getServiceClient().getSecurityService().getFolderPermissions(folderInfo);
                relatedAccountInfos.addAll(permissions.keySet());
            }
        }
        // Accounts already visited are not fetched again. The others are fetched from the source
        // by passing their OID as the query name, which may match more than one account.
        for (AccountInfo acc : relatedAccountInfos) {
            if (visit.contains(acc)) {
                continue;
            }
            // Fetch the account by its OID through the query name.
            AccountFilterModel filterModel = new AccountFilterModel();
            filterModel.setQueryname(acc.getOID());
            List<Account> accByOid = getServiceClient().getAccountService().getAll(filterModel);
            related.addAll(accByOid);
        }

        boolean success = true;
        // Copies depth first. The visited check is repeated because deeper calls may have marked
        // accounts in the meantime, and organization members are skipped.
        for (Account relatedAccount : related) {
            if (visit.contains(relatedAccount.createInfo())) {
                continue;
            }
            if (relatedAccount.isMemberOfOrganization()) {
                logInfo(describeMigrationTarget(null, relatedAccount, null) + ": Related account is member of an organization. <- " + source);
                continue;
            }
            logInfo(describeMigrationTarget(null, relatedAccount, null) +  ": Copying related account of " + source);
            success &= copyAccountRecursive(relatedAccount, visit, activate);
        }
        
        return success;
    }

    /**
     * Adds each permission of the local account that the incoming account lacks. Permissions
     * already held are not granted twice, and none are removed.
     */
    private void grantMissingPermissions(Account account, Account localAccount) {
        Collection<Permission> localPermissions = localAccount.getPermissions();
        for (Permission localPermission : localPermissions) {
            if (!account.hasPermission(localPermission)) {
                account.grant(localPermission);
            }
        }
    }

    /**
     * Mails only the locally stored members that administer this organization. With
     * ORGANIZATION_ADMIN_RESTRICT on, they must also hold the create-organization permission, so
     * an admin without it gets no mail.
     */
    public void sendMigrationEmails(Organization org) {
        AccountFilterModel af = new AccountFilterModel();
        af.setMemberOfOrganizationOID(org.getOID());
        List<Account> accounts = getRepositories().getAccountDAO().findByFilter(af);
        boolean orgAdminRestrict = ConfigurationServerEntry.ORGANIZATION_ADMIN_RESTRICT.getValueBoolean(getController());
        for (Account account : accounts) {
            // Only mail organization admins, and with the admin restriction only those that may
            // create organizations
            if (!(account.hasPermission(new OrganizationAdminPermission(org))
                    && (!orgAdminRestrict || account.hasPermission(OrganizationCreatePermission.INSTANCE)))) {
                continue; 
            }

            VelocityContext context = new VelocityContext();
            new AccountContextFiller(getController()).fill(context, account);

            context.put("name", account.getDisplayName());
            // The translator is resolved for the account with the configured default language; the
            // context language falls back to the same default when the account has none.
            Translator translator = Translator.findOrCreate(null, ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()), account);
            context.put("t", translator);
            if (account.getLanguage() != null) {
                context.put("language", account.getLanguage());
            } else {
                context.put("language", ConfigurationServerEntry.DEFAULT_LANGUAGE.getValue(getController()));
            }

            final MailService mailService = MailService.getInstance(getController());
            String to = mailService.getEmailAddress(account);
            String message = EmailTemplate.SERVICE_MIGRATION.render(getController(), context, account);
            String subject = translator.get("mail.subject.service_migration");

            MimeMessage mailMessage = mailService.createMessage(to, subject, message);
            try {
                // A failure while setting the sender or saving changes is only logged. The message
                // is still handed to send, whose boolean result decides which log line follows.
                mailMessage.setFrom(mailService.getFromAddress());
                mailMessage.saveChanges();
            } catch (Exception e) {
                logWarning("Failed to send email to " + to + ". " + e, e);
            }

            boolean send = mailService.send(mailMessage);
            if (!send) {
                logWarning(describeMigrationTarget(org, account, null) + ": Failed to send email service migration welcome mail to " + to);
            } else {
                if (isInfo()) {
                    logInfo(describeMigrationTarget(org, account, null) + ": Service migration email sent to " + to);
                }
            }
        }
    }

    /**
     * Tries to create the folder and treats an IllegalStateException as a name clash. Each retry
     * renames from the original name: "Docs (2)", "Docs (3)" and so on. After 99 failed creations
     * the last exception is rethrown. Callers must use the returned, possibly renamed, info.
     */
    private FolderInfo createFolderUniquely(Account account, FolderService folderService, FolderInfo rootFolder) {
        String baseName = rootFolder.getName();
        int tryCount = 2;
        while (true) {
            try {
                folderService.createFolder(rootFolder);
                break;
            } catch (IllegalStateException e) {
                String newName = baseName + " (" + tryCount + ")";
                logInfo(describeMigrationTarget(null, account, rootFolder) + ": Duplicate folder name. Renaming to " + newName);
                rootFolder = FolderInfoFactory.rename(rootFolder, newName);
                tryCount++;
                if (tryCount > 100) {
                    throw e;
                }
            }
        }
        return rootFolder;
    }

    /**
     * For each charged folder: creates it locally when it exists only on the source, removes it
     * locally when the source lost it, and copies settings when both have it. A failed folder is
     * logged and makes the result false, but the loop goes on.
     */
    private boolean copyFolders(Account account, boolean copyArchive) {
        boolean success = true;
        for (FolderInfo folderInfo : account.getFoldersCharged()) {
            try {
                findConnectionProblem();

                // Slashes in folder names become dashes; for example, "a/b" becomes "a-b". The
                // renamed info is used for every later call for this folder.
                if (folderInfo.getName().contains("/")) {
                    String newName = folderInfo.getName().replaceAll("/", "-");
                    if (isInfo()) {
                        logInfo(describeMigrationTarget(null, account, folderInfo)
                                + ": Adjusted to new name: " + newName);
                    }
                    folderInfo = FolderInfoFactory.rename(folderInfo, newName);
                }

                // The folder service of the node the account is assigned to. An account without a
                // server throws here, which counts as a failed folder.
                Member member = account.getServer().getNode().getNode(getController(), true);
                FolderService folderService = RemoteServiceRegistry.getServiceOnMember(getController(), member, FolderService.class);

                FolderService remoteFolderService = getServiceClient().getFolderService(folderInfo);
                // remote means hosted on the source, and local means hosted on the account's node.
                // Together they decide between create, remove and update.
                boolean remote = remoteFolderService.isHostedOnThisService(folderInfo);
                boolean local = folderService.isHostedOnThisService(folderInfo);
                if (!local && remote) {
                    // A newly created folder gets the default sync profile and the source's
                    // versions per file. When the source refuses with a SecurityException, the
                    // configured default archive versions are used.
                    folderInfo = createFolderUniquely(account, folderService, folderInfo);
                    folderService.setSyncProfile(folderInfo, SyncProfile.getDefault(getController()));
                    int versionsPerFile;
                    try {
                        versionsPerFile = remoteFolderService.getVersionsPerFile(folderInfo);
                    } catch (de.prinonor.powerfolder.security.SecurityException e) {
                        versionsPerFile = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController());
                        if (isInfo()) {
                            logInfo(describeMigrationTarget(null, account, folderInfo)
                                    + ": Unable to retrieve number of versions from remote system. Possibly encrypted folder - Using default ("
                                    + versionsPerFile + ").");
                        }
                    }
                    folderService.setArchiveMode(folderInfo, versionsPerFile);
                    local = true;
                } else if (local && !remote) {
                    // Still not existing on remote, delete here.
                    folderService.removeFolder(folderInfo, true, true);
                    local = false;
                }
                
                if (local && remote) {
                    // Later calls go to the service of the node that actually hosts the folder
                    // when one is found. Otherwise they stay on the account's node.
                    FolderService localFolderService = RemoteServiceRegistry.getFolderService(getController(), folderInfo);
                    if (localFolderService != null) {
                        folderService = localFolderService;
                    }
                    // Copy upload form.
                    remoteFolderService = getServiceClient().getFolderService(folderInfo);
                    try {
                        // A failure copying the upload form is only logged, and the folder still
                        // counts as copied.
                        folderService.storeUploadForm(folderInfo, remoteFolderService.getUploadForm(folderInfo));
                    } catch (Exception e) {
                        logWarning(describeMigrationTarget(null, account, folderInfo) + ": Failed to copy upload form", e);
                    }

                    // When activating, the source's archive version count is applied to existing
                    // folders too, with the same default when the source refuses.
                    if (copyArchive) {
                        // Take over the number of archived versions from the source
                        int versionsPerFile;
                        try {
                            versionsPerFile = remoteFolderService.getVersionsPerFile(folderInfo);
                        } catch (de.prinonor.powerfolder.security.SecurityException e) {
                            versionsPerFile = ConfigurationEntry.DEFAULT_ARCHIVE_VERSIONS.getValueInt(getController());
                            if (isInfo()) {
                                logInfo(describeMigrationTarget(null, account, folderInfo)
                                        + ": Unable to retrieve number of versions from remote system. Possibly encrypted folder - Using default ("
                                        + versionsPerFile + ").");
                            }
                        }
                        folderService.setArchiveMode(folderInfo, versionsPerFile);
                    }

                    // Encryption test
                    AccountInfo localAccount = getServiceClient().getAccountInfo();
                    // Checks whether the account used for the source login can read the folder. A
                    // missing read permission is only logged at fine level and does not fail the
                    // folder.
                    boolean localHasReadPermission = getServiceClient().getSecurityService(folderInfo).hasPermission(localAccount,
                            FolderPermission.read(folderInfo));
                    if (!localHasReadPermission) {
                        logFine(describeMigrationTarget(null, account, folderInfo)
                                + ": No read permission on source system with " + localAccount + ". Maybe encrypted on source?");
                    }
                }
            } catch (Exception e) {
                logWarning(describeMigrationTarget(null, account, folderInfo) + ": " + String.format("FAILED to copy: %s",e), e);
                success = false;
            }
        }
        return success;
    }
    
    // Like copyFolders, but without unique renaming and archive settings; stops at the first failure.
    private boolean copyFoldersBasic(Account account) {
        // Creates folders under their exact, dash-adjusted name, so a name clash throws and ends
        // the loop with false.
        for (FolderInfo folderInfo : account.getFoldersCharged()) {
            try {
                findConnectionProblem();

                if (folderInfo.getName().contains("/")) {
                    String newName = folderInfo.getName().replaceAll("/", "-");
                    if (isInfo()) {
                        logInfo(describeMigrationTarget(null, account, folderInfo)
                                + ": Adjusted to new name: " + newName);
                    }
                    folderInfo = FolderInfoFactory.rename(folderInfo, newName);
                }

                Member member = account.getServer().getNode().getNode(getController(), true);
                FolderService folderService = RemoteServiceRegistry.getServiceOnMember(getController(), member, FolderService.class);

                FolderService remoteFolderService = getServiceClient().getFolderService(folderInfo);
                boolean remote = remoteFolderService.isHostedOnThisService(folderInfo);
                boolean local = folderService.isHostedOnThisService(folderInfo);
                if (!local && remote) {
                    folderService.createFolder(folderInfo);
                    local = true;
                } else if (local && !remote) {
                    // Still not existing on remote, delete here.
                    folderService.removeFolder(folderInfo, true, true);
                    local = false;
                }
                
                if (local && remote) {
                    // The hosting node's folder service replaces the account node's one when it is
                    // found, and the upload form failure here fails the whole call.
                    if (RemoteServiceRegistry.getFolderService(getController(), folderInfo) != null) {
                        folderService = RemoteServiceRegistry.getFolderService(getController(), folderInfo);
                    }
                    // Copy upload form.
                    folderService.storeUploadForm(folderInfo, remoteFolderService.getUploadForm(folderInfo));

                    // Encryption test
                    AccountInfo localAccount = getServiceClient().getAccountInfo();
                    boolean localHasReadPermission = getServiceClient().getSecurityService(folderInfo).hasPermission(localAccount,
                            FolderPermission.read(folderInfo));
                    if (!localHasReadPermission) {
                        logFine(describeMigrationTarget(null, account, folderInfo)
                                + ": No read permission on source system with " + localAccount + ". Maybe encrypted on source?");
                    }
                }
            } catch (Exception e) {
                logWarning(describeMigrationTarget(null, account, folderInfo) + ": " + String.format("FAILED to copy: %s",e), e);
                return false;
            }
        }
        return true;
    }
    

    /**
     * Fetches all links of the charged folders in one source query and stores them as returned.
     * Nothing is queried when the account has no charged folders.
     */
    private void copyFileLinks(final Account account) {
        FileLinkFilterModel filterModel = new FileLinkFilterModel();
        filterModel.setFolders(account.getFoldersCharged());
        if (!filterModel.getFolders().isEmpty()) {
            List remoteLinks = getServiceClient().getFolderService().getAll(filterModel);
            getRepositories().getFileLinkDAO().storeAll(remoteLinks);
        }
    }

    private void copyInvitations(final Account account) {
        // Invitations tied to a server not in the local server DAO are skipped. The sender device
        // is stored before the invitation that refers to it.
        Collection<Invitation> invitations = getServiceClient().getAccountService().getInvitationsFor(account.createInfo());
        for (Invitation inv : invitations) {
            if (inv.getServer() != null && getRepositories().getServerDAO().findByID(inv.getServer().getId()) == null) {
                logWarning(describeMigrationTarget(null, account, null) + ": Ignoring federated: " + inv);
                continue;
            }
            if (inv.getSenderDevice() != null) {
                getRepositories().getMemberInfoDAO().store(inv.getSenderDevice());
            }
            getRepositories().getInvitationDAO().store(inv);
        }
    }

    private void copyTokens(final Account account) {
        Collection<Token> tokens = getServiceClient().getAccountService().getTokensFor(account.createInfo());
        // Invalid tokens and tokens with service info are skipped. The node info of a copied token
        // is stored before the token itself.
        for (Token token : tokens) {
            if (!token.isValid() || token.getServiceInfo() != null) {
                continue;
            }
            if (token.getNodeInfo() != null) {
                getRepositories().getMemberInfoDAO().store(token.getNodeInfo());
            }
            getRepositories().getTokenDAO().store(token);
        }
    }

    /**
     * The note contains the source's server string, and callers use contains on it, so copying
     * from a differently addressed source adds a second note.
     */
    private String getCopyNote() {
        return "Copied from " + getServiceClient().getServerString();
    }

    private static MigrationStatus parseMigrationStatus(JSONObject jsonObject) {
        // Missing JSON or a missing key gives UNKNOWN. A JSON read failure is logged and also
        // gives UNKNOWN.
        if (jsonObject != null && jsonObject.has(STATUS_KEY)) {
            try {
                return MigrationStatus.valueOf(jsonObject.getString(STATUS_KEY));
            } catch (JSONException e) {
                Logger.getLogger(ServiceMigration.class.getName()).warning(e.toString());
            }
        }
        return MigrationStatus.UNKNOWN;
    }

    private static Date parseMigrationDate(JSONObject jsonObject) {
        // A missing key gives null. A value that cannot be read as a long is logged and also gives
        // null.
        if (!jsonObject.has(DATE_KEY)) {
            return null;
        }
        try {
            return new Date(jsonObject.getLong(DATE_KEY));
        } catch (JSONException e) {
            Logger.getLogger(ServiceMigration.class.getName()).warning(e.toString());
        }
        return null;
    }

    private ServerClient getServiceClient() {
        // The source client is the controller's OS client, the same one whose login
        // findConnectionProblem checks.
        return getController().getOSClient();
    }

    private DAOProvider getRepositories() {
        // Repositories are looked up per call from the controller rather than held in a field.
        return DAOProvider.getInstance(getController());
    }

    /**
     * Builds labels like "org/user/folder" for log lines and drops missing parts; for example,
     * organization Sales and user user1 with no folder gives "Sales/user1". Without an account,
     * the folder's owner is looked up, and the organization comes from the account or the folder's
     * settings, so each label can cost DAO queries.
     */
    private String describeMigrationTarget(Organization org, Account account, FolderInfo folderInfo) {
        String accountName = null;
        if (account == null) {
            if (folderInfo != null) {
                // Fall back to the folder owner
                account = getRepositories().getAccountDAO().findOwner(folderInfo);
                if (account != null) {
                    accountName = account.getUsername();
                }
            }
        } else {
            accountName = account.getUsername();
        }

        if (org == null && account != null && account.isMemberOfOrganization()) {
            // Find organization
            org = getRepositories().getOrganizationDAO().findByID(account.getOrganizationOID());
        }
        if (org == null && folderInfo != null) {
            // Find organization
            final FolderSettings settings = getRepositories().getFolderSettingsDao().findByID(folderInfo.getId());
            if (settings != null && settings.getOrganizationOID() != null) {
                org = getRepositories().getOrganizationDAO().findByID(settings.getOrganizationOID());
            }
        }
        
        StringBuilder sb = new StringBuilder();
        if (org != null) {
            sb.append(org.getName()).append("/");
        }
        if (accountName != null) {
            sb.append(accountName).append("/");
        }
        if (folderInfo != null) {
            sb.append(folderInfo);
        }
        String result = sb.toString();
        // Removes the single trailing slash left when the last part present is an organization or
        // user.
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }


    // General ********************************************************************************************************

    public enum MigrationStatus {
        /**
         * Order matters: status upgrades compare ordinals, so later constants count as further
         * along and a status is never moved backwards.
         */
        UNKNOWN, PLACEHOLDER, STARTED, ACTIVE, FINISHED;
    }
}
