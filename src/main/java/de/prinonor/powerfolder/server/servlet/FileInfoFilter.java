package de.prinonor.powerfolder.server.servlet;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.DocumentType;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.disk.Folder;
import de.prinonor.powerfolder.light.FileInfo;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This filters file lists by deleted state, media type, extension, modifier name, hidden names,
 * exclusions and file or directory kind. The settings are kept per instance.
 */
public class FileInfoFilter extends PFComponent {

    private boolean includeDeleted;
    private boolean includeHidden;
    /**
     * Include audio files.
     */
    private boolean includeAudio;
    /**
     * Include video files.
     */
    private boolean includeVideo;
    /**
     * Include image files.
     */
    private boolean includeImages;
    private String nameFilter;
    private String extensionFilter;
    private boolean includeFiles;
    private boolean includeDirectories;
    private boolean ignoreExclusions;

    public FileInfoFilter(Controller controller) {
        super(controller);
        includeDeleted = false;
        includeHidden = false;
        includeAudio = true;
        includeVideo = true;
        includeImages = true;
        includeFiles = true;
        includeDirectories = true;
        ignoreExclusions = false;
    }

    /**
     * Filters the files in the given list. The list is edited directly.
     *
     * @param files
     * @return the media types found in the list.
     */
    public synchronized MatchedTypes filter(List<FileInfo> files) {
        return filterAndSort(files, null);
    }

    /**
     * Filters and sorts the files in the given list.
     * @param fileList
     * @return the media types found in the list.
     */
    public synchronized MatchedTypes filterAndSort(List<FileInfo> fileList,
                                                   Comparator<FileInfo> fileInfoComparator) {
        MatchedTypes mt = new MatchedTypes();
        // The list must support removal through its iterator. Types are recorded in mt while
        // matching, so they cover every media file that passed the deleted check, including
        // removed ones.
        for (Iterator<FileInfo> it = fileList.iterator(); it.hasNext();) {
            FileInfo fInfo = it.next();
            if (!matches(fInfo, mt)) {
                it.remove();
            }
        }
        if (fileInfoComparator != null) {
            fileList.sort(fileInfoComparator);
        }
        return mt;
    }

    /**
     * Uses the defined settings to decide if a file can be included.
     * 
     * @param info
     *            the FileInfo to inspect.
     * @return true if the file matches all filter settings.
     */
    private boolean matches(FileInfo info, MatchedTypes mt) {
        Reject.ifNull(info, "FileInfo");
        if (!includeDeleted && info.isDeleted()) {
            return false;
        }

        // Decide audio, video or image.
        String ext = info.getExtension();

        // Media types are decided first. An excluded media type returns directly; other media
        // files go on to the extension, name, hidden, exclusion and directory checks.
        if (isAudio(ext)) {
            mt.audio = true;
            if (!includeAudio) {
                return false;
            }
        } else if (isVideo(ext)) {
            mt.video = true;
            if (!includeVideo) {
                return false;
            }
        } else if (isImage(ext)) {
            mt.image = true;
            if (!includeImages) {
                return false;
            }
        }

        if(extensionFilter != null){
            // This is a substring test against the upper-cased filter, so "PD" matches "PDF". ext
            // is compared as getExtension returns it.
            if (!ext.contains(extensionFilter)) {
                return false;
            }
        }

        if (nameFilter != null) {
            // With a name filter set, files without a modifying account never match.
            if (info.getModifiedByAccount() == null) {
                return false;
            } else {
                String nameToCheck = info.getModifiedByAccount()
                        .getDisplayName() + info.getModifiedByAccount().getUsername();
                if (info.getModifiedBy() != null) {
                    nameToCheck += info.getModifiedBy().nick;
                }
                // Display name, user name and nick are joined without separators. For example,
                // "Ann Lee" + "alee" gives "ANN LEEALEE", which matches the filter "lee".
                if (!nameToCheck.toUpperCase().contains(nameFilter)) {
                    return false;
                }
            }
        }

        if (!includeHidden) {
            // A file is hidden when its last path segment starts with '.'. For a top level name
            // lastIndexOf gives -1, so char 0 is checked: ".profile" is hidden. A name ending in
            // '/' is never hidden.
            int lastPathDelim = info.getRelativeName().lastIndexOf('/');
            if (lastPathDelim != info.getRelativeName().length() - 1
                && info.getRelativeName().charAt(lastPathDelim + 1) == '.')
            {
                return false;
            }
        }

        if (!ignoreExclusions) {
            Folder folder = info.getFolder(getController().getFolderRepository());
            // Exclusions apply only when the folder is known to the local repository.
            if (folder != null && folder.getDiskItemFilter().isExcluded(info)) {
                return false;
            }
        }

        if (info.isDiretory()) {
            return includeDirectories;
        }
        return includeFiles;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public void setIncludeDeleted(boolean includeDeleted) {
        this.includeDeleted = includeDeleted;
    }

    public boolean isIncludeAudio() {
        return includeAudio;
    }

    public void setIncludeAudio(boolean includeAudio) {
        this.includeAudio = includeAudio;
    }

    public boolean isIncludeVideo() {
        return includeVideo;
    }

    public void setIncludeVideo(boolean includeVideo) {
        this.includeVideo = includeVideo;
    }

    public boolean isIncludeImages() {
        return includeImages;
    }

    public void setIncludeImages(boolean includeImages) {
        this.includeImages = includeImages;
    }

    public boolean isIncludeFiles() {
        return includeFiles;
    }

    public void setIncludeFiles(boolean includeFiles) {
        this.includeFiles = includeFiles;
    }

    public boolean isIncludeDirectories() {
        return includeDirectories;
    }

    public void setIncludeDirectories(boolean includeDirectories) {
        this.includeDirectories = includeDirectories;
    }

    public boolean isIncludeHidden() {
        return includeHidden;
    }

    public void setIncludeHidden(boolean includeHidden) {
        this.includeHidden = includeHidden;
    }

    public static boolean isAudio(String extension) {
        if (StringUtils.isBlank(extension)) {
            return false;
        }
        return DocumentType.AUDIO.getExtensions().contains(
            extension.trim().toLowerCase());
    }

    public static boolean isVideo(String extension) {
        if (StringUtils.isBlank(extension)) {
            return false;
        }
        return DocumentType.VIDEO.getExtensions().contains(
            extension.trim().toLowerCase());
    }

    public static boolean isImage(String extension) {
        if (StringUtils.isBlank(extension)) {
            return false;
        }
        return DocumentType.IMAGE.getExtensions().contains(
            extension.trim().toLowerCase());
    }

    /**
     * Check the type of files, if mostly images, recommend for a images view.
     * @param files the files to check
     * @return true if more than half of the files are images
     */
    public static boolean isMostlyImages(Collection<FileInfo> files) {
        int imageCount = 0;
        for (FileInfo fInfo : files) {
            if (isImage(fInfo.getExtension())) {
                imageCount++;
            }
        }
        // The check needs strictly more than half. 3 of 5 images is true, 2 of 4 is false, and an
        // empty collection is false.
        return imageCount * 2 > files.size();
    }

    public void setNameFilter(String nameFilter) {
        // The filter is stored upper-cased, because matches upper-cases the names before
        // comparing.
        this.nameFilter = nameFilter != null
            ? nameFilter.toUpperCase().trim()
            : null;
    }

    public void setExtensionFilter(String extensionFilter) {
        this.extensionFilter = extensionFilter != null ?
                extensionFilter.toUpperCase().trim() :
                null;
    }

    /**
     * Container class for the media types found by a filter operation.
     */
    public static class MatchedTypes{
        /**
         * These flags are set even when the matching type itself is excluded.
         */
        public boolean audio;
        public boolean video;
        public boolean image;
    }
}
