/*
 * Records who may access one folder and how: store() reads the member accounts, groups, shared
 * links and folder settings from the DAOs, resolves the organization and folder path, then writes
 * this object via Java serialisation plus a pretty-printed JSON copy and a timestamped JSON
 * history file. load and loadForFolder read the serialised file back, and the permission getters
 * look up stored entries by OID. The list fields stay null on a fresh instance until store() fills
 * them; the getters tolerate that, while the JSON builders run only after store() has filled them.
 */
package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.FolderSettings;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.logging.Loggable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Snapshot of the folder permissions and folder details.
 * <p>
 * Stored in the folder system directory. Uses Java serialisation for persistence.
 */
public class FolderPermissionSnapshot extends Loggable implements Serializable {

    /**
     * Existing snapshot files hold serialised instances, so changing this value or the field
     * layout makes load return null for them.
     */
    private static final long serialVersionUID = 1L;

    public static final String DB_FILE_NAME = "FolderPermissionSnapshot.db";
    public static final String JSON_FILE_NAME = "FolderPermissionSnapshot.json";
    public static final String HISTORY_DIR_NAME = "FolderPermissionSnapshot";

    /**
     * Second resolution: two stores within the same second map to the same history file name, and
     * the later one replaces the earlier.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static final int JSON_INDENT = 2;

    /**
     * Key used to pick each stored account's and group's permission for this folder.
     */
    private final FolderInfo folderInfo;

    /**
     * Set by store() from the folder settings base path, or the system directory's parent as a
     * fallback.
     */
    private String folderPath;
    private Organization organization;
    private List<Account> members;
    private List<Group> groups;
    private List<FileLink> sharedLinks;

    /**
     * @param folderInfo  the folder info
     */
    public FolderPermissionSnapshot(FolderInfo folderInfo) {
        Reject.ifNull(folderInfo, "FolderInfo");
        this.folderInfo = folderInfo;
    }

    /**
     * @return the folder info
     */
    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    /**
     * @return the folder path on disk
     */
    public String getFolderPath() {
        return folderPath;
    }

    /**
     * @return the organization the folder belongs to
     */
    public Organization getOrganization() {
        return organization;
    }

    /**
     * @return members with this folder
     */
    public List<Account> getMembers() {
        return members;
    }

    /**
     * @return groups with this folder
     */
    public List<Group> getGroups() {
        return groups;
    }

    /**
     * @return shared links
     */
    public List<FileLink> getSharedLinks() {
        return sharedLinks;
    }

    /**
     * @param dbFile path to a FolderPermissionSnapshot.db file
     * @return the deserialized snapshot, or null if not found/not readable
     */
    public static FolderPermissionSnapshot load(Path dbFile) {
        // A missing file returns null without logging; read, class or cast failures are logged and
        // also return null.
        if (!Files.exists(dbFile)) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(
                new BufferedInputStream(Files.newInputStream(dbFile)))) {
            return (FolderPermissionSnapshot) in.readObject();
        } catch (Exception e) {
            Logger.getLogger(FolderPermissionSnapshot.class.getName())
                    .warning(dbFile + ": Problem reading FolderPermissionSnapshot.db. " + e);
            return null;
        }
    }

    /**
     * Convenience: load from the folder's system directory.
     *
     * @param controller the controller
     * @param folderInfo the folder
     * @return the snapshot, or null
     */
    public static FolderPermissionSnapshot loadForFolder(Controller controller,
            FolderInfo folderInfo) {
        Reject.ifNull(controller, "Controller");
        Reject.ifNull(folderInfo, "FolderInfo");
        // Null when the folder is not known to this controller or has no system directory,
        // matching load's null result.
        Folder folder = folderInfo.getFolder(controller);
        if (folder == null || folder.getSystemSubDir() == null) {
            return null;
        }
        return load(folder.getSystemSubDir().resolve(DB_FILE_NAME));
    }

    /**
     * @param account the account
     * @return the account's access mode for this folder, or null if not found
     */
    public AccessMode getAccountPermission(Account account) {
        // Matching is by OID, so an account with a blank OID, or a snapshot not yet filled, gives
        // null.
        if (account == null || members == null || StringUtils.isBlank(account.getOID())) {
            return null;
        }
        for (Account member : members) {
            if (account.getOID().equals(member.getOID())) {
                // Reads the permission held by the stored member, so the result reflects the state
                // at snapshot time, not the passed account's current state; a stored member
                // without an entry for this folder also gives null.
                return toAccessMode(member.getPermissionFor(folderInfo));
            }
        }
        return null;
    }

    /**
     * @param group the group
     * @return the group's access mode for this folder, or null if not found
     */
    public AccessMode getGroupPermission(Group group) {
        if (group == null || groups == null || StringUtils.isBlank(group.getOID())) {
            return null;
        }
        for (Group storedGroup : groups) {
            if (group.getOID().equals(storedGroup.getOID())) {
                return toAccessMode(storedGroup.getPermissionFor(folderInfo));
            }
        }
        return null;
    }

    /**
     * Maps a missing permission to null so callers see one "no access recorded" value.
     */
    private static AccessMode toAccessMode(FolderPermission folderPermission) {
        return folderPermission != null ? folderPermission.getMode() : null;
    }

    /**
     * Reads all data from the DB and writes snapshot files (.db, .json, history .json).
     *
     * @param controller  the controller
     * @return          true if saved successfully
     */
    public boolean store(Controller controller) {
        Reject.ifNull(controller, "Controller");

        Folder folder = folderInfo.getFolder(controller);
        // Without a system directory nothing is queried or written and store reports false.
        if (folder == null || folder.getSystemSubDir() == null) {
            return false;
        }
        Path sysDir = folder.getSystemSubDir();

        DAOProvider dao = DAOProvider.getInstance(controller);
        // Each DAO result is copied into an ArrayList, so the snapshot owns lists that are
        // serialised together with it.
        this.members = new ArrayList<>(dao.getAccountDAO().findByFolderPermission(folderInfo));
        this.groups = new ArrayList<>(dao.getGroupDAO().findWithFolderPermission(folderInfo));
        this.sharedLinks = new ArrayList<>(dao.getFileLinkDAO().findByFolder(folderInfo));
        FolderSettings folderSettings = dao.getFolderSettingsDao().findByID(folderInfo.id);
        // Both resolvers must run before writing, because the .db and JSON files include the
        // organization and path.
        resolveOrganization(folderSettings, dao);
        resolveFolderPath(folderSettings, sysDir);

        // Only runtime exceptions arrive here; I/O failures are logged inside the writers, and
        // store still returns true after them.
        try {
            // The .db file is written first, then the JSON files from the same field values.
            writeDbFile(sysDir.resolve(DB_FILE_NAME));
            writeJsonFiles(sysDir);
            return true;
        } catch (RuntimeException e) {
            logWarning(folderInfo + ": Error while saving permission snapshot. " + e, e);
            return false;
        }
    }

    private void writeDbFile(Path file) {
        try {
            // The old file is removed before writing, so a failed write leaves no .db file and
            // load then returns null.
            Files.deleteIfExists(file);
            try (ObjectOutputStream out = new ObjectOutputStream(
                    new BufferedOutputStream(Files.newOutputStream(file)))) {
                // Serialises the whole object graph: folder info, accounts, groups, links and
                // organization.
                out.writeObject(this);
            }
            if (isFiner()) {
                logFiner("Permission snapshot stored to " + file);
            }
        } catch (IOException e) {
            logWarning("Writing db file " + file + " failed. " + e);
        }
    }

    private void writeJsonFiles(Path sysDir) {
        try {
            // Does nothing when the directory already exists; a failure skips all JSON output.
            Files.createDirectories(sysDir);
        } catch (IOException e) {
            logWarning("Could not create directory " + sysDir + ". " + e);
            return;
        }

        String json;
        try {
            // Built once and reused, so the current file and the history copy have identical
            // content.
            json = toJson().toString(JSON_INDENT) + System.lineSeparator();
        } catch (JSONException e) {
            logWarning("Failed to build JSON for " + folderInfo + ". " + e);
            return;
        }

        writeTextFile(sysDir.resolve(JSON_FILE_NAME), json);

        try {
            Path historyDir = sysDir.resolve(HISTORY_DIR_NAME);
            Files.createDirectories(historyDir);
            String timestamp = LocalDateTime.now().format(TIMESTAMP_FORMAT);
            // Produces names such as FolderPermissionSnapshot.json_yyyyMMdd-HHmmss.json, one per
            // store call.
            Path historyFile = historyDir.resolve(JSON_FILE_NAME + "_" + timestamp + ".json");
            writeTextFile(historyFile, json);
        } catch (IOException e) {
            logWarning("Unable to create history directory. " + e);
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("folderName", folderInfo.getLocalizedName());
        json.put("folderId", folderInfo.getId());
        // Empty strings replace nulls because org.json's put with a null value removes the key,
        // and these keys should always appear.
        json.put("folderPath", folderPath != null ? folderPath : "");
        json.put("organizationOID", organization != null ? organization.getOID() : "");
        json.put("organization", organization != null ? organization.getName() : "");

        json.put("members", membersToJson());
        json.put("groups", groupsToJson());
        json.put("sharedLinks", sharedLinksToJson());

        return json;
    }

    private JSONArray membersToJson() throws JSONException {
        JSONArray arr = new JSONArray();
        for (Account member : members) {
            FolderPermission fp = member.getPermissionFor(folderInfo);
            // Members without an entry for this folder are left out with a warning, so the JSON
            // may list fewer members than were stored.
            if (fp == null) {
                logWarning(folderInfo + ": " + member + " should have permission but information is missing.");
                continue;
            }
            JSONObject entry = new JSONObject();
            entry.put("username", member.getUsername());
            entry.put("id", member.getOID());
            entry.put("permission", fp.getMode().toString());
            arr.put(entry);
        }
        return arr;
    }

    private JSONArray groupsToJson() throws JSONException {
        JSONArray arr = new JSONArray();
        for (Group group : groups) {
            FolderPermission fp = group.getPermissionFor(folderInfo);
            // Groups without an entry for this folder are likewise left out of the JSON.
            if (fp == null) {
                logWarning(folderInfo + ": " + group + " should have permission but information is missing.");
                continue;
            }
            JSONObject entry = new JSONObject();
            entry.put("name", group.getName());
            entry.put("id", group.getOID());
            entry.put("permission", fp.getMode().toString());
            arr.put(entry);
        }
        return arr;
    }

    private JSONArray sharedLinksToJson() throws JSONException {
        JSONArray arr = new JSONArray();
        for (FileLink link : sharedLinks) {
            JSONObject entry = new JSONObject();
            entry.put("id", link.getId());
            entry.put("path", link.getRelativeName());
            entry.put("creator", link.getAccountUsername());
            // Links without a public permission get an empty permission string rather than a
            // missing key.
            entry.put("permission", link.getPublicPermission() != null ? link.getPublicPermission().getMode().toString() : "");
            entry.put("passwordProtected", link.isPasswordProtected());
            entry.put("createdAt", link.getCreationDate() != null ? link.getCreationDate().toString() : "");
            entry.put("validTill", link.getExpirationDate() != null ? link.getExpirationDate().toString() : "");
            arr.put(entry);
        }
        return arr;
    }

    private void writeTextFile(Path file, String content) {
        try {
            Files.deleteIfExists(file);
            // Files.writeString encodes the text as UTF-8.
            Files.writeString(file, content);
            logFine("Permission snapshot stored to " + file);
        } catch (IOException e) {
            logWarning("Writing file " + file + " failed. " + e);
        }
    }

    private void resolveOrganization(FolderSettings folderSettings, DAOProvider dao) {
        if (folderSettings != null && StringUtils.isNotBlank(folderSettings.getOrganizationOID())) {
            // Reset to null when the settings name no organization, so a stale value from an
            // earlier store is not kept.
            organization = dao.getOrganizationDAO().findByID(folderSettings.getOrganizationOID());
        } else {
            organization = null;
        }
    }

    private void resolveFolderPath(FolderSettings folderSettings, Path sysDir) {
        if (folderSettings != null && folderSettings.getBasePath() != null) {
            folderPath = folderSettings.getBasePath().toString();
        } else if (sysDir.getParent() != null) {
            folderPath = sysDir.getParent().toString();
        } else {
            folderPath = null;
        }
    }
}
