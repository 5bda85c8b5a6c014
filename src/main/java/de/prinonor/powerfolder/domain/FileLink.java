package de.prinonor.powerfolder.domain;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.disk.FolderRepository;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.light.FileInfoFactory;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.security.AccessMode;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.FolderReadWritePermission;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A link that gives access to a file or directory of a folder without an
 * account: the public permission (read or read/write), an optional password,
 * an expiration date and a download limit. Links to files in subfolders that
 * inherit the permissions of their top folder are kept on the top folder.
 */
@Entity
@Table(name = "FileLink")
public class FileLink implements Serializable {

    private static final long serialVersionUID = 100L;

    /** Web path of the link's landing page. */
    private static final String LINK_PATH = "/getlink/";
    /** Web path of the link's download. */
    private static final String DOWNLOAD_PATH = "/dl/";

    @Id
    @Column(length = 64)
    private String id;

    @ManyToOne
    @JoinColumn(name = "folderInfo_id")
    private FolderInfo folderInfo;

    @Column(length = 2048)
    private String relativeName;

    @Embedded
    private AccountInfo creator;

    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date expirationDate;

    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private AccessMode publicMode;

    @Column(length = 512)
    private String passwordHash;

    private int maxDownloads = -1;

    private int downloads;

    protected FileLink() {
        // For Hibernate
    }

    /**
     * A new link to the file, without public permission.
     *
     * @param randomId
     *            true for a random id, false for an id made from folder and
     *            path (the same file always gets the same id).
     */
    public FileLink(FileInfo fileInfo, boolean randomId) {
        FileInfo target = fileInfo;
        if (target.getFolderInfo().isSubFolder()
            && target.getFolderInfo().inheritsPermissions())
        {
            target = FileInfoFactory.mapToTopFolder(target);
        }
        this.folderInfo = target.getFolderInfo();
        this.relativeName = target.getRelativeName();
        this.id = randomId ? IdGenerator.makeId() : fixedId(folderInfo.getId(),
            relativeName);
        this.creationDate = new Date();
    }

    private static String fixedId(String folderId, String relativeName) {
        byte[] digest = sha256(folderId + "/" + relativeName);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
            .substring(0, 24);
    }

    public String getId() {
        return id;
    }

    /**
     * @return the folder of the linked file (the top folder for files in
     *         subfolders that inherit its permissions).
     */
    public FolderInfo getFolderInfo() {
        return folderInfo;
    }

    /**
     * @return the path of the linked file in its folder, "" for the folder
     *         itself.
     */
    public String getRelativeName() {
        return relativeName;
    }

    /**
     * The linked file was moved or renamed within its folder.
     */
    public void moveTo(String newRelativeName) {
        this.relativeName = newRelativeName;
    }

    /**
     * @param creator
     *            the account that created the link, may be null.
     */
    public void setCreator(AccountInfo creator) {
        this.creator = creator;
    }

    /**
     * @return the username of the creator, null if unknown.
     */
    public String getAccountUsername() {
        return creator != null ? creator.getUsername() : null;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * @return the end of the link's validity, null for none.
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * @return the number of downloads allowed, negative for no limit.
     */
    public int getMaxDownloads() {
        return maxDownloads;
    }

    public void setMaxDownloads(int maxDownloads) {
        this.maxDownloads = maxDownloads;
    }

    /**
     * One more download through the link.
     */
    public void countDownload() {
        downloads++;
    }

    /**
     * @return true if the allowed number of downloads is used up.
     */
    public boolean isDownloadLimitHit() {
        return maxDownloads >= 0 && downloads >= maxDownloads;
    }

    /**
     * @return the permission everyone with the link has (read or read/write)
     *         on the linked file, null for none.
     */
    public FolderPermission getPublicPermission() {
        return publicMode != null ? FolderPermission.get(folderInfo, publicMode)
            : null;
    }

    /**
     * @param permission
     *            the permission everyone with the link gets, null for none.
     */
    public void setPublicPermission(FolderPermission permission) {
        this.publicMode = permission != null ? permission.getMode() : null;
    }

    // Password ***************************************************************

    /**
     * @param password
     *            the password the link asks for, blank for none.
     */
    public void setPassword(String password) {
        this.passwordHash = StringUtils.isBlank(password) ? null
            : LoginUtil.hashPassword(password.toCharArray());
    }

    public boolean isPasswordProtected() {
        return passwordHash != null;
    }

    public boolean isCorrectPassword(String password) {
        return isPasswordProtected() && password != null
            && LoginUtil.passwordMatches(password.toCharArray(), passwordHash);
    }

    /**
     * @return the token that stands for the password in URLs, null if the
     *         password is wrong or the link has none.
     */
    public String getToken(String password) {
        return isCorrectPassword(password) ? token() : null;
    }

    /**
     * @return true if the token is the one of the link's password.
     */
    public boolean isCorrectToken(String token) {
        return isPasswordProtected() && token != null
            && MessageDigest.isEqual(token().getBytes(StandardCharsets.UTF_8),
                token.getBytes(StandardCharsets.UTF_8));
    }

    private String token() {
        return Base64.getUrlEncoder().withoutPadding()
            .encodeToString(sha256(id + ":" + passwordHash));
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(
                text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    // Access *****************************************************************

    /**
     * @param credential
     *            the link's password or its token; ignored for links without
     *            password.
     * @return true if the link gives read access to the file.
     */
    public boolean hasReadPermissions(Controller controller, FileInfo file,
        String credential)
    {
        return getPublicPermission() != null && grantsAccess(controller, file,
            credential);
    }

    /**
     * @param credential
     *            the link's password or its token; ignored for links without
     *            password.
     * @return true if the link gives write access to the file.
     */
    public boolean hasWritePermissions(Controller controller, FileInfo file,
        String credential)
    {
        return getPublicPermission() instanceof FolderReadWritePermission
            && grantsAccess(controller, file, credential);
    }

    private boolean grantsAccess(Controller controller, FileInfo file,
        String credential)
    {
        if (file == null) {
            return false;
        }
        if (expirationDate != null && new Date().after(expirationDate)) {
            return false;
        }
        if (isPasswordProtected() && !isCorrectToken(credential)
            && !isCorrectPassword(credential))
        {
            return false;
        }
        FileInfo target = file;
        if (target.getFolderInfo().isSubFolder()
            && target.getFolderInfo().inheritsPermissions())
        {
            target = FileInfoFactory.mapToTopFolder(target);
        }
        if (!folderInfo.equals(target.getFolderInfo())) {
            return false;
        }
        if (relativeName.equals(target.getRelativeName())) {
            return true;
        }
        // Files inside a linked directory.
        boolean inside = relativeName.isEmpty()
            || target.getRelativeName().startsWith(relativeName + "/");
        return inside && getFileInfo(controller).isDiretory();
    }

    // The linked file ********************************************************

    /**
     * @return the linked file as the mounted folder knows it; a lookup
     *         instance (a directory if it is one on disk) if unknown.
     */
    public FileInfo getFileInfo(Controller controller) {
        FolderRepository repository = controller.getFolderRepository();
        FileInfo lookup = relativeName.isEmpty()
            ? FileInfoFactory.lookupDirectory(folderInfo, relativeName)
            : FileInfoFactory.lookupInstance(folderInfo, relativeName);
        FileInfo known = lookup.getLocalFileInfo(repository);
        if (known != null) {
            return known;
        }
        Path diskFile = lookup.getDiskFile(repository);
        if (!lookup.isDiretory() && diskFile != null
            && Files.isDirectory(diskFile))
        {
            return FileInfoFactory.lookupDirectory(folderInfo, relativeName);
        }
        return lookup;
    }

    /**
     * @return the linked file on disk, null if its folder is not mounted here.
     */
    public Path getDiskFile(Controller controller) {
        return getFileInfo(controller).getDiskFile(
            controller.getFolderRepository());
    }

    /**
     * @return the name to show: the file name, or the folder name for a link
     *         to the folder itself.
     */
    public String getDisplayName() {
        if (relativeName.isEmpty()) {
            return folderInfo.getName();
        }
        int i = relativeName.lastIndexOf('/');
        return i >= 0 ? relativeName.substring(i + 1) : relativeName;
    }

    /**
     * @return the extension of the linked file in upper case, "" if none.
     */
    public String getExtension() {
        String name = getDisplayName();
        int i = name.lastIndexOf('.');
        if (relativeName.isEmpty() || i <= 0 || i == name.length() - 1) {
            return "";
        }
        return name.substring(i + 1).toUpperCase();
    }

    /**
     * @return the web path of the link's landing page.
     */
    public String getLinkURI() {
        return LINK_PATH + id;
    }

    /**
     * @return the web path of the link's download.
     */
    public String getDownloadURI() {
        return DOWNLOAD_PATH + id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof FileLink && id != null
            && id.equals(((FileLink) obj).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "FileLink " + id + " to "
            + (folderInfo != null ? folderInfo.getName() : null) + "/"
            + relativeName;
    }
}
