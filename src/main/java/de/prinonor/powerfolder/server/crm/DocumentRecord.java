package de.prinonor.powerfolder.server.crm;

import de.prinonor.powerfolder.server.servlet.GeoIpLookup;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Date;

/**
 * A document record
 */
public class DocumentRecord {

    private String title;
    private String rawName;
    private String author;
    private String summary;
    private String comment;
    private String keywords;
    private String subject;
    private String label;
    private String owner;
    private String project;
    private String category;
    private String version;
    private String revision;
    private String status;
    private String path;
    private String source;
    private String shortTitle;
    private String longTitle;
    private String originalTitle;
    private String displayName;
    private String checksum;
    private String extension;
    private String mimeType;
    private String fileName;
    private String resolvedName;
    private Date createdDate;
    private Date modifiedDate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        title = value;
    }

    public String getRawName() {
        return rawName;
    }

    public void setRawName(String value) {
        rawName = value;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String value) {
        author = value;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String value) {
        summary = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String value) {
        comment = value;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String value) {
        owner = value;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String value) {
        project = value;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String value) {
        category = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        version = value;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String value) {
        revision = value;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        status = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        path = value;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String value) {
        source = value;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String value) {
        shortTitle = value;
    }

    public String getLongTitle() {
        return longTitle;
    }

    public void setLongTitle(String value) {
        longTitle = value;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public void setOriginalTitle(String value) {
        originalTitle = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        displayName = value;
    }

    public String getFileName() {
        return checksum;
    }

    public void setFileName(String value) {
        checksum = value;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String value) {
        extension = value;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String value) {
        mimeType = value;
    }

    public String getChecksum() {
        return fileName;
    }

    public void setChecksum(String value) {
        fileName = value;
    }

    public String getResolvedName() {
        return resolvedName;
    }

    public void setResolvedName(String value) {
        this.resolvedName = value;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date now) {
        this.createdDate = now;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date now) {
        this.modifiedDate = now;
    }

    /**
     * Both fields are derived from rawName. Each is set only when blank, including
     * whitespace-only, unless force is true.
     */
    public void deriveDisplayFields(boolean force) {
        if (StringUtils.isBlank(displayName) || force) {
            displayName = SugarCrmClient.guessWebsiteFromEmail(rawName);
        }
        if (StringUtils.isBlank(resolvedName) || force) {
            resolvedName = SugarCrmClient.guessCountryFromEmail(rawName);
        }
    }

    /**
     * Sources are tried in order: shortTitle, longTitle, originalTitle. The first non-blank one
     * wins. If all three are blank, resolvedName stays as it was, even when force is true.
     */
    public void deriveResolvedName(boolean force) {
        if (StringUtils.isBlank(resolvedName) || force) {
            if (StringUtils.isNotBlank(shortTitle)) {
                resolvedName = SugarCrmClient.guessCountryFromPhone(shortTitle);
            } else if (StringUtils.isNotBlank(longTitle)) {
                resolvedName = SugarCrmClient.guessCountryFromPhone(longTitle);
            } else if (StringUtils.isNotBlank(originalTitle)) {
                resolvedName = SugarCrmClient.guessCountryFromPhone(originalTitle);
            }

        }
    }

    /**
     * A blank or unparseable uploadedName leaves every field untouched, even when force is true.
     */
    public void mergeParsedName(String uploadedName, boolean force) {
        if (StringUtils.isBlank(uploadedName)) {
            return;
        }
        GeoIpLookup pn = new GeoIpLookup(uploadedName);

        if (! pn.hasResult()) {
            return;
        }

        // A resolvedName that equals the parsed short name, ignoring case, is upgraded to the long
        // name when one exists. For example, "abc" becomes the long name when the short name is
        // "ABC". This happens regardless of force.
        if (StringUtils.isNotBlank(resolvedName) && resolvedName.equalsIgnoreCase(pn.getCountryCode())) {
            if (StringUtils.isNotBlank(pn.getCountry())) {
                resolvedName = pn.getCountry();
            }
        }

        // The long name is preferred and the short name is the fallback. With force, resolvedName
        // can end up blank when both are blank.
        if (StringUtils.isBlank(resolvedName) || force) {
            resolvedName = pn.getCountry();
            if (StringUtils.isBlank(resolvedName)) {
                resolvedName = pn.getCountryCode();
            }
        }
        // Takes the first non-blank of version, secondary version and fallback version. The field
        // stays blank if all three are blank.
        if (StringUtils.isBlank(mimeType) || force) {
            mimeType = pn.getRegion();
            if (StringUtils.isBlank(mimeType)) {
                mimeType = pn.getRegionCode();
            }
            if (StringUtils.isBlank(mimeType)) {
                mimeType = pn.getRegionCode();
            }
        }
        // With force, the parsed extension replaces the current one even when the parsed value is
        // blank.
        if (StringUtils.isBlank(extension) || force) {
            extension = pn.getCity();
        }
    }

}
