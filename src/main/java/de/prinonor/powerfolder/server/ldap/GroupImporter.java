/*
 * Syncs an account's group memberships with the group DNs listed in one attribute of its LDAP
 * entry, read by binding with the configured search account. importGroups reads the DNs and
 * filters them by search base and regular expression. For each DN left it finds or creates a local
 * group by the lower-cased DN and adds the account, then removes the account from every other
 * group that carries an LDAP DN. New groups are stored through the group DAO, but the account is
 * only changed in memory here and isn't stored.
 */
package de.prinonor.powerfolder.server.ldap;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupDAO;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Makes an LDAP account a member of the groups its directory entry lists (attribute "memberOf"
 * or the configured one): each such LDAP group becomes a group here (found or created by its
 * DN); LDAP groups the entry no longer lists are left.
 */
public class GroupImporter extends PFComponent {

    private static final String DEFAULT_MEMBER_OF = "memberOf";

    private final LDAPConfiguration config;

    public GroupImporter(Controller controller, LDAPConfiguration config) {
        super(controller);
        Reject.ifNull(config, "LDAP configuration");
        this.config = config;
    }

    /**
     * @param searchBase
     *            only groups whose DN ends with it are imported (blank: all)
     * @param memberOf
     *            the attribute of the entry that lists its groups (blank: memberOf)
     * @param expression
     *            a regular expression the group DN must contain a match of (blank: all)
     * @return the number of LDAP groups the account is member of now; -1 if the entry could
     *         not be read.
     */
    public long importGroups(Account account, String searchBase, String memberOf,
        String expression)
    {
        Reject.ifNull(account, "Account");
        // An account without an LDAP DN has no entry to read, so it gets 0 and no membership
        // change.
        if (StringUtils.isBlank(account.getLdapDN())) {
            return 0;
        }
        String attribute = StringUtils.isNotBlank(memberOf) ? memberOf.trim() : DEFAULT_MEMBER_OF;
        Pattern filter = null;
        if (StringUtils.isNotBlank(expression)) {
            try {
                // The pattern is case-insensitive and is run against the lower-cased DN. An
                // invalid expression returns -1 before the server is contacted and leaves
                // memberships as they were.
                filter = Pattern.compile(expression.trim(), Pattern.CASE_INSENSITIVE);
            } catch (PatternSyntaxException e) {
                logWarning("Invalid group expression " + expression + ". " + e);
                return -1;
            }
        }
        Set<String> groupDNs;
        try {
            groupDNs = readGroupDNs(account.getLdapDN(), attribute);
        } catch (NamingException e) {
            logWarning(account + ": Unable to read LDAP groups of " + account.getLdapDN() + ". "
                + e);
            // A read failure also returns -1 with memberships unchanged.
            return -1;
        }
        // The base test is a plain suffix check on lower-cased strings, without DN parsing. For
        // example, base "OU=Groups,DC=ex" accepts "cn=Sales,ou=groups,dc=ex" but not "cn=Sales,
        // ou=groups, dc=ex", which has spaces.
        String base = StringUtils.isNotBlank(searchBase) ? searchBase.trim().toLowerCase() : null;
        GroupDAO groupDAO = DAOProvider.getInstance(getController()).getGroupDAO();
        Set<String> kept = new LinkedHashSet<>();
        for (String dn : groupDNs) {
            // The lower-cased DN is the key for lookup, storage and the kept set, and the original
            // case only feeds a new group's name.
            String groupDN = dn.toLowerCase();
            if (base != null && !groupDN.endsWith(base)) {
                continue;
            }
            if (filter != null && !filter.matcher(groupDN).find()) {
                continue;
            }
            Group group = groupDAO.findByLdapDN(groupDN);
            if (group == null) {
                // A new group takes the account's organization and is stored at once, so the next
                // account listing the same DN finds it.
                group = new Group(nameOf(dn));
                group.setLdapDN(groupDN);
                group.setOrganizationOID(account.getOrganizationOID());
                group.addNotesWithDate("Imported from LDAP/Active Directory");
                groupDAO.store(group);
                logInfo("Imported LDAP group " + group.getName() + " (" + groupDN + ")");
            }
            account.addGroup(group);
            kept.add(groupDN);
        }
        // Leave the LDAP groups the entry no longer lists.
        List<Group> left = new ArrayList<>();
        // Any group with an LDAP DN that was not kept is left, including groups that the base or
        // the expression excluded in this call.
        for (Group group : account.getGroups()) {
            if (StringUtils.isNotBlank(group.getLdapDN())
                && !kept.contains(group.getLdapDN().toLowerCase()))
            {
                left.add(group);
            }
        }
        // Removal runs only after the loop over account.getGroups() has ended.
        for (Group group : left) {
            account.removeGroup(group);
        }
        // Counts the distinct lower-cased DNs that passed both filters.
        return kept.size();
    }

    private Set<String> readGroupDNs(String entryDN, String attribute) throws NamingException {
        Set<String> dns = new LinkedHashSet<>();
        InitialLdapContext ctx = null;
        try {
            // Binds with the configured search account, not the user, and requests only the one
            // attribute.
            ctx = new InitialLdapContext(LdapClient.createEnvironment(config.getServerURL(),
                config.getSearchUsername(), LdapClient.plain(config.getPasswordObf())), null);
            Attributes attributes = ctx.getAttributes(entryDN, new String[]{attribute});
            Attribute values = attributes.get(attribute);
            // An entry without the attribute gives an empty set, which makes importGroups leave
            // all of the account's LDAP groups.
            if (values == null) {
                return dns;
            }
            NamingEnumeration<?> all = values.getAll();
            while (all.hasMore()) {
                Object value = all.next();
                if (value != null && StringUtils.isNotBlank(value.toString())) {
                    // Values are trimmed and blank ones dropped, and the linked set drops repeats
                    // while keeping the server's order.
                    dns.add(value.toString().trim());
                }
            }
            return dns;
        } finally {
            LdapClient.close(ctx);
        }
    }

    /**
     * @return the value of the first element of the DN, e.g. "Sales" of "cn=Sales,ou=groups".
     */
    public static String nameOf(String dn) {
        try {
            // getRdns lists the rightmost RDN first, so the last index is the leftmost one:
            // "cn=Sales,ou=groups" gives [ou=groups, cn=Sales] and the name "Sales". An empty DN
            // has no RDNs and is returned as is.
            List<Rdn> rdns = new LdapName(dn).getRdns();
            if (!rdns.isEmpty()) {
                return String.valueOf(rdns.get(rdns.size() - 1).getValue());
            }
        } catch (NamingException e) {
            // Not a DN: the whole value is the name.
        }
        return dn;
    }
}
