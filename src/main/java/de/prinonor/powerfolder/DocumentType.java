/*
 * Groups lower-case file extensions, without dot, into document kinds; each constant keeps its
 * extensions as an unmodifiable list.
 */
package de.prinonor.powerfolder;

import java.util.List;

/**
 * Kinds of documents, by file extension (lower case, without dot). Each extension belongs to
 * one kind.
 */
public enum DocumentType {
    IMAGE("jpg", "jpeg", "png", "gif", "bmp", "webp"),
    AUDIO("mp3", "ogg", "oga", "wav", "m4a", "aac", "flac"),
    VIDEO("mp4", "m4v", "webm", "ogv", "mov"),
    TEXT("txt", "log", "csv", "md", "json", "xml"),
    PDF("pdf"),
    DOCUMENT("docx", "doc", "odt", "rtf"),
    SPREADSHEET("xlsx", "xls", "ods"),
    PRESENTATION("pptx", "ppt", "odp");

    private final List<String> extensions;

    DocumentType(String... extensions) {
        // List.of makes an unmodifiable copy, so getExtensions can hand it out directly, and it
        // throws on a null extension.
        this.extensions = List.of(extensions);
    }

    /**
     * @return the file extensions of this kind, lower case, without dot
     */
    public List<String> getExtensions() {
        return extensions;
    }
}
