/*
 * Binds to the configured LDAP server as the search account, then runs one subtree search below
 * the search base. The filter joins the configured search filter with an OR over the username and
 * mail attributes, and the login is passed as a filter argument rather than spliced into the
 * filter text. The first hit's distinguished name is returned; a blank login or no hit gives null,
 * and directory errors become a SecurityException. A context is opened for each lookup and always
 * closed.
 */
package de.prinonor.powerfolder.server.accounts.ldap;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.SecurityException;
import de.prinonor.powerfolder.server.ldap.LdapClient;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;

/**
 * Finds the entry of a user in one LDAP directory: among the entries the configured search
 * filter selects, the one whose username or e-mail attribute equals the login.
 */
public class LdapMatcher extends PFComponent {

    private final LDAPConfiguration config;

    public LdapMatcher(Controller controller, LDAPConfiguration config) {
        super(controller);
        Reject.ifNull(config, "LDAP configuration");
        this.config = config;
    }

    /**
     * @param login
     *            a username or e-mail address
     * @return the distinguished name of the matching entry, null if none matches.
     * @throws SecurityException
     *             if the directory cannot be searched
     */
    public String lookup(String login) {
        if (StringUtils.isBlank(login)) {
            return null;
        }
        InitialLdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(LdapClient.createEnvironment(config.getServerURL(),
                config.getSearchUsername(), plainPassword()), null);
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // No attributes are requested, since only the entry's name is used.
            controls.setReturningAttributes(new String[0]);
            // At most one entry is wanted, and the first one found is taken.
            controls.setCountLimit(1);
            NamingEnumeration<SearchResult> results = ctx.search(config.getSearchBase(),
                buildFilter(), new Object[]{login.trim()}, controls);
            if (!results.hasMore()) {
                return null;
            }
            return results.next().getNameInNamespace();
        } catch (NamingException e) {
            throw new SecurityException("Unable to search LDAP server "
                + config.getServerURL() + " for " + login + ": " + e, e);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    // Closed anyway
                }
            }
        }
    }

    /**
     * @return the search filter with the login as argument {0}, escaped by JNDI.
     */
    private String buildFilter() {
        // Keeps insertion order and drops duplicates, so "mail" listed under both mappings yields
        // a single term.
        Set<String> attributes = new LinkedHashSet<>();
        addAll(attributes, config.getMappingUsername());
        addAll(attributes, config.getMappingMail());
        // Defaults apply only when neither mapping names an attribute. Example: an Active
        // Directory with no mappings gets
        // "(|(sAMAccountName={0})(userPrincipalName={0})(mail={0}))".
        if (attributes.isEmpty()) {
            if (config.getServerType() == LDAPConfiguration.LDAPType.ACTIVE_DIRECTORY) {
                attributes.add("sAMAccountName");
                attributes.add("userPrincipalName");
            } else {
                attributes.add("uid");
            }
            attributes.add("mail");
        }
        StringBuilder any = new StringBuilder("(|");
        for (String attribute : attributes) {
            any.append('(').append(attribute).append("={0})");
        }
        any.append(')');
        // Both the configured filter and the attribute OR must hold for an entry to match.
        return "(&" + LdapClient.getSearchFilter(config) + any + ")";
    }

    /**
     * Splits a comma list, trims each name and skips blank pieces, so "uid, ,mail" adds uid and
     * mail.
     */
    private static void addAll(Set<String> attributes, String commaList) {
        if (StringUtils.isBlank(commaList)) {
            return;
        }
        for (String attribute : commaList.split(",")) {
            if (StringUtils.isNotBlank(attribute)) {
                attributes.add(attribute.trim());
            }
        }
    }

    /**
     * Password of the search account as plain text, or the empty string when none is stored.
     */
    private String plainPassword() {
        if (StringUtils.isBlank(config.getPasswordObf())) {
            return "";
        }
        return Util.toString(LoginUtil.deobfuscate(config.getPasswordObf()));
    }
}
