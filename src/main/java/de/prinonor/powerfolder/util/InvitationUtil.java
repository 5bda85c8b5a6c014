/*
 * Tells whether an invitation text is only the stock default message, by comparing it with that
 * message in every language Translator lists.
 */
package de.prinonor.powerfolder.util;

/**
 * Helpers for folder invitations.
 */
public final class InvitationUtil {

    /** Key of the default text of an invitation. */
    private static final String DEFAULT_MESSAGE_KEY = "invitation.default_message";

    private InvitationUtil() {
    }

    /**
     * @return true if the invitation text is the default text (in any language with texts,
     *         ignoring case and surrounding whitespace), i.e. the inviter wrote nothing of his own
     */
    public static boolean isDefaultMessage(String text) {
        // Blank text never counts as the default message; false is returned before any Translator
        // lookup.
        if (StringUtils.isBlank(text)) {
            return false;
        }
        String t = text.trim();
        for (String language : Translator.getLanguagesList()) {
            String defaultText = Translator.findOrCreate(null, language, null)
                .get(DEFAULT_MESSAGE_KEY);
            // Both sides are trimmed and compared ignoring case, so " Hello " matches "hello".
            if (t.equalsIgnoreCase(defaultText.trim())) {
                return true;
            }
        }
        return false;
    }
}
