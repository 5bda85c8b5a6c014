package de.prinonor.powerfolder.server.analysis;

import de.prinonor.powerfolder.server.analysis.report.alfresco.AclEntry;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AclSpec;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AlfrescoNode;
import de.prinonor.powerfolder.server.analysis.report.alfresco.AlfrescoPerson;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Shared name/pattern filter helpers. All matching is case-insensitive.
 */
public final class SearchFilters {

    /**
     * Query clause that excludes forum, link, hidden, rendition and
     * working-copy nodes.
     */
    public static final String QUERY_EXCLUSIONS = " AND NOT TYPE:\"fm:forums\" AND NOT TYPE:\"fm:forum\" AND NOT TYPE:\"fm:topic\" AND NOT TYPE:\"fm:post\" AND NOT TYPE:\"cm:link\" AND NOT TYPE:\"app:filelink\" AND NOT TYPE:\"app:folderlink\" AND NOT ASPECT:\"cm:hidden\" AND NOT ASPECT:\"rn:rendition\" AND NOT ASPECT:\"cm:workingcopy\"";

    /** Name suffix of attachments folders. */
    private static final String ATTACHMENTS_SUFFIX = "-attachments";

    /**
     * Utility holder with only static members; the private constructor blocks instantiation.
     */
    private SearchFilters() {
    }

    /**
     * Splits a comma-separated string into a lowercased, trimmed
     * {@link Set}. Returns an empty set for blank input.
     */
    public static Set<String> parseLowercaseSet(String commaSeparated) {
        Set<String> set = new HashSet<>();
        if (StringUtils.isBlank(commaSeparated)) {
            return set;
        }
        for (String part : commaSeparated.split(",")) {
            // Lowercasing with Locale.ROOT keeps results independent of the default locale.
            // matchesLowercaseSet normalizes the same way, so lookups only hit when both sides use
            // it. Parts that trim to empty are dropped and duplicates collapse, so " A,,b ,a"
            // gives {a, b}.
            String trimmed = part.trim().toLowerCase(Locale.ROOT);
            if (!trimmed.isEmpty()) {
                set.add(trimmed);
            }
        }
        return set;
    }

    /**
     * Compiles a comma-separated wildcard string into case-insensitive
     * regex {@link Pattern}s. {@code *} matches any sequence of characters
     * including spaces; everything else is matched literally
     * (case-insensitive). Examples:
     * <ul>
     *   <li>{@code "test*"} matches {@code "test site"}, {@code "testAdmin"},
     *       {@code "Test Site 5"}</li>
     *   <li>{@code "*admin*"} matches {@code "adms-admin"},
     *       {@code "SuperAdministrator"}</li>
     *   <li>{@code "demo"} matches exactly {@code "demo"} or
     *       {@code "DEMO"} (whole-string, not substring)</li>
     * </ul>
     * Blank entries are skipped; an empty or null input yields an empty list.
     */
    public static List<Pattern> parsePatterns(String commaSeparated) {
        List<Pattern> patterns = new ArrayList<>();
        if (StringUtils.isBlank(commaSeparated)) {
            return patterns;
        }
        for (String part : commaSeparated.split(",")) {
            // The part is only trimmed here, not lowercased; case-insensitivity comes from the
            // CASE_INSENSITIVE flag on the compiled pattern.
            String trimmed = part.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            patterns.add(wildcardToPattern(trimmed));
        }
        return patterns;
    }

    /**
     * Converts a wildcard string ({@code *} = any sequence) into a
     * case-insensitive {@link Pattern} that matches the WHOLE string.
     * If the caller wants substring matching, they should wrap with
     * {@code *...*}.
     */
    private static Pattern wildcardToPattern(String wildcard) {
        // The capacity is only a sizing hint; quoting makes the regex longer than the wildcard.
        StringBuilder sb = new StringBuilder(wildcard.length() + 8);
        for (int i = 0; i < wildcard.length(); i++) {
            char c = wildcard.charAt(i);
            // Each '*' becomes ".*" and every other character is quoted on its own. So "a.b"
            // matches only a literal dot, never "axb", and "a*" compiles to "\Qa\E.*".
            if (c == '*') {
                sb.append(".*");
            } else {
                // Quote any regex special char so it matches literally
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        // The regex has no anchors. Whole-string matching holds only because callers use
        // matcher().matches() rather than find().
        return Pattern.compile(sb.toString(), Pattern.CASE_INSENSITIVE);
    }

    /**
     * Tests whether the trimmed {@code value} matches ANY of the given
     * patterns (case-insensitive, whole-string match). Returns
     * {@code false} for null values or null/empty pattern lists.
     */
    public static boolean matchesAnyPattern(String value, List<Pattern> patterns) {
        if (value == null || patterns == null || patterns.isEmpty()) {
            return false;
        }
        // Only the value is trimmed. Spaces inside a pattern stay significant, so "test site" must
        // match exactly, apart from case.
        String v = value.trim();
        for (Pattern p : patterns) {
            if (p.matcher(v).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {@code true} when a site or group should be skipped: it is
     * disabled, has no persisted group name, matches one of the excluded
     * patterns, or is not to be saved in the database.
     */
    public static boolean shouldSkip(String alfrescoName, boolean enabled,
        String persistedGroupName, boolean saveInDB,
        List<Pattern> excludedPatterns) {
        // Any one condition is enough. A null name or an empty pattern list never causes a skip on
        // its own, because matchesAnyPattern returns false for those.
        return !enabled || StringUtils.isBlank(persistedGroupName)
            || matchesAnyPattern(alfrescoName, excludedPatterns) || !saveInDB;
    }

    /**
     * Returns {@code true} when a person profile should be excluded from
     * the migration set (no email, disabled, or excluded by config).
     */
    public static boolean isProfileExcluded(AlfrescoPerson person,
        List<Pattern> excludedPersonPatterns) {
        return profileExclusionReason(person, excludedPersonPatterns) != null;
    }

    /**
     * Returns the reason a person profile should be excluded, or
     * {@code null} when it should be kept. Reasons:
     * <ul>
     *   <li>"no profile" — person is null</li>
     *   <li>"disabled" — flagged disabled in Alfresco</li>
     *   <li>"no e-mail" — missing or blank email</li>
     *   <li>"excluded by config" — username matches one of the
     *       excluded patterns</li>
     * </ul>
     */
    public static String profileExclusionReason(AlfrescoPerson p,
        List<Pattern> excludedPersonPatterns) {
        if (p == null) {
            return "no profile";
        }
        // The order of checks decides the reported reason. A disabled person with no e-mail
        // reports "disabled".
        if (!p.isEnabled()) {
            return "disabled";
        }
        if (StringUtils.isBlank(p.getEmail())) {
            return "no e-mail";
        }
        if (matchesAnyPattern(p.getId(), excludedPersonPatterns)) {
            return "excluded by config";
        }
        return null;
    }

    /**
     * Returns {@code true} if the given name OR displayName matches any of
     * the patterns.
     */
    public static boolean matchesEitherPattern(String name, String displayName,
        List<Pattern> patterns) {
        return matchesAnyPattern(name, patterns) || matchesAnyPattern(displayName, patterns);
    }

    /**
     * Returns {@code true} if the given name OR displayName (trimmed +
     * lowercased) appears in the pre-lowercased set.
     */
    public static boolean matchesLowercaseSet(String name, String displayName, Set<String> set) {
        // The set must not be null and its entries must already be lowercased, for example by
        // parseLowercaseSet. Mixed-case entries never match.
        if (set.isEmpty()) {
            return false;
        }
        if (name != null && set.contains(name.trim().toLowerCase(Locale.ROOT))) {
            return true;
        }
        return displayName != null && set.contains(displayName.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns {@code true} for forum and link nodes and for nodes carrying
     * the hidden, rendition or working-copy aspect.
     */
    public static boolean isIgnoredNode(AlfrescoNode node) {
        if (node == null) {
            return false;
        }
        String type = node.getType();
        // This mirrors the type and aspect lists in QUERY_EXCLUSIONS; change both together. The
        // "fm:" prefix accepts every forum type, not just the four named in the query.
        if (type != null && (type.startsWith("fm:") || type.equals("cm:link") || type.equals("app:filelink")
            || type.equals("app:folderlink"))) {
            return true;
        }
        List<?> aspects = node.getAspects();
        // Aspects are compared as exact strings with contains, so the case must match.
        return aspects != null
            && (aspects.contains("cm:hidden") || aspects.contains("rn:rendition")
                || aspects.contains("cm:workingcopy"));
    }

    /**
     * Returns {@code true} when the given name ends with
     * {@code -attachments} (case-insensitive).
     */
    public static boolean isAttachmentsFolder(String name) {
        if (name == null) {
            return false;
        }
        // The suffix constant is lowercase, so lowercasing first lets "Docs-ATTACHMENTS " match.
        // The trailing space is removed by trim.
        return name.toLowerCase(Locale.ROOT).trim().endsWith(ATTACHMENTS_SUFFIX);
    }

    /**
     * Returns {@code true} when the node's name, or the authority of any of
     * its ACL entries, is accepted by {@link #isAttachmentsFolder(String)}.
     */
    public static boolean hasAttachments(AlfrescoNode node) {
        if (node == null) {
            return false;
        }
        if (isAttachmentsFolder(node.getName())) {
            return true;
        }
        AclSpec acl = node.getAcl();
        if (acl != null && acl.getEntries() != null) {
            for (AclEntry entry : acl.getEntries()) {
                // ACL authorities are tested with the same suffix rule, and one matching entry is
                // enough.
                if (isAttachmentsFolder(entry.getAuthority())) {
                    return true;
                }
            }
        }
        return false;
    }
}
