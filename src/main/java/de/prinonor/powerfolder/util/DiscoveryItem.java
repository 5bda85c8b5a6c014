/*
 * Immutable value holding one WOPI discovery action: its name, its file extension and its host
 * page URL template.
 */
package de.prinonor.powerfolder.util;

/**
 * One action of a WOPI host's discovery: what the host does with files of an extension (e.g.
 * "view" or "edit" of "docx") and the URL of its page for that ("urlsrc").
 */
public class DiscoveryItem {

    private final String action;
    private final String extension;
    private final String actionUrlSrc;

    /**
     * @param action
     *            the action name, e.g. "edit"
     * @param extension
     *            the file extension, e.g. "docx"
     * @param actionUrlSrc
     *            the "urlsrc" of the action, the host page URL with its placeholders
     */
    public DiscoveryItem(String action, String extension, String actionUrlSrc) {
        this.action = action;
        this.extension = extension;
        this.actionUrlSrc = actionUrlSrc;
    }

    /**
     * @return the host page URL of the action ("urlsrc"), with the placeholders of the
     *         discovery
     */
    public String getActionUrlSrc() {
        return actionUrlSrc;
    }

    @Override
    public String toString() {
        // Gives e.g. "DiscoveryItem[edit .docx: " followed by the urlsrc and "]". Action and
        // extension have no getters, so in this class this is the only place they appear.
        return "DiscoveryItem[" + action + " ." + extension + ": " + actionUrlSrc + "]";
    }
}
