/*
 * Pages through an LDAP subtree search for the accounts that match the configured filter. Each
 * result's distinguished name is mapped through OrgUnitImporter.unitOf to a unit at the configured
 * depth, and then one organization is found or created per distinct unit. Organizations are
 * created only after the whole search succeeded and the context is closed, so a failed read
 * creates none.
 */
package de.prinonor.powerfolder.server.auth.provider;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.server.ldap.LdapClient;
import de.prinonor.powerfolder.server.ldap.OrgUnitImporter;
import de.prinonor.powerfolder.util.Reject;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.PagedResultsControl;

/**
 * Creates the organizations of an LDAP directory: one per organizational unit (at the configured
 * depth) that holds accounts, as {@link OrgUnitImporter} assigns the accounts to them.
 */
public class LdapOrganizationImporter extends PFComponent {

    private static final int PAGE_SIZE = 1000;

    private final LDAPConfiguration config;

    public LdapOrganizationImporter(Controller controller, LDAPConfiguration config) {
        super(controller);
        Reject.ifNull(config, "LDAP configuration");
        this.config = config;
    }

    /**
     * @return the number of organizations of the directory (found or created), -1 if the
     *         directory could not be read.
     */
    public int importOrganizations() {
        // A depth below 1 turns the import off and reports 0 without contacting the server.
        if (config.getOrgDepth() < 1) {
            return 0;
        }
        // The LinkedHashSet drops the duplicates that arise when many accounts share one unit, and
        // keeps first-found order, which is the order in which organizations are created.
        Set<String> units = new LinkedHashSet<>();
        String password = LdapClient.plain(config.getPasswordObf());
        InitialLdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(LdapClient.createEnvironment(config.getServerURL(),
                config.getSearchUsername(), password), null);
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // No attributes are requested, because only the name of each result is used.
            controls.setReturningAttributes(new String[0]);
            byte[] cookie = null;
            do {
                // The control is set before every search. The first search passes a null cookie
                // and later ones pass the previous page's cookie, so each call returns the next
                // page of up to 1000 entries. Marking it critical makes the server fail the search
                // rather than ignore paging.
                ctx.setRequestControls(new Control[]{
                    new PagedResultsControl(PAGE_SIZE, cookie, Control.CRITICAL)});
                NamingEnumeration<SearchResult> results = ctx.search(config.getSearchBase(),
                    LdapClient.getSearchFilter(config), controls);
                while (results.hasMore()) {
                    String unit = OrgUnitImporter.unitOf(results.next().getNameInNamespace(),
                        config.getOrgDepth());
                    if (unit != null) {
                        units.add(unit);
                    }
                }
                // An absent or empty cookie ends the loop. For example, 2500 accounts come as
                // pages of 1000, 1000 and 500, after which the cookie is empty.
                cookie = LdapClient.nextPageCookie(ctx);
            } while (cookie != null && cookie.length > 0);
        } catch (NamingException | java.io.IOException e) {
            // The IOException comes from constructing PagedResultsControl; on any failure the
            // units gathered so far are discarded.
            logWarning("Unable to read organizational units of " + config.getServerURL() + ". "
                + e);
            return -1;
        } finally {
            // The context is closed on success and failure alike, and a close error is ignored
            // because the result is already decided.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    // Closed anyway
                }
            }
        }
        // Every unit found is passed on whether it is new or already exists, so the returned count
        // includes organizations that existed before.
        for (String unit : units) {
            OrgUnitImporter.findOrCreate(getController(), unit);
        }
        logInfo("Imported " + units.size() + " organizations from " + config.getServerURL());
        return units.size();
    }
}
