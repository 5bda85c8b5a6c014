/*
 * Maps an account's LDAP DN to an organization. unitOf reduces the DN to the DN of one enclosing
 * "ou" unit, findOrCreate looks that DN up through the organization DAO and stores a new
 * organization if there is none, and importOrgUnits sets the account's organization OID from the
 * result. The configured depth is read on every call. The account is only changed in memory;
 * nothing here stores it.
 */
package de.prinonor.powerfolder.server.ldap;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.LDAPConfiguration;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.dao.OrganizationDAO;
import de.prinonor.powerfolder.server.dao.DAOProvider;
import de.prinonor.powerfolder.util.IdGenerator;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Puts an LDAP account into the organization of its organizational unit: the unit the account's
 * DN lies in, counted from the top down to {@link LDAPConfiguration#getOrgDepth()} levels (1: the
 * top unit). The organization is found or created by the unit's DN.
 */
public class OrgUnitImporter extends PFComponent {

    /**
     * Supplies the organization depth that importOrgUnits reads on each call.
     */
    private final LDAPConfiguration config;

    public OrgUnitImporter(Controller controller, LDAPConfiguration config) {
        super(controller);
        Reject.ifNull(config, "LDAP configuration");
        this.config = config;
    }

    /**
     * @return true if the organization of the account changed.
     */
    public boolean importOrgUnits(Account account) {
        Reject.ifNull(account, "Account");
        // A null unit leaves the account's current organization as it is. That happens for a blank
        // or unparsable DN, a depth below 1, or an entry with no "ou" above it.
        String unitDN = unitOf(account.getLdapDN(), config.getOrgDepth());
        if (unitDN == null) {
            return false;
        }
        Organization organization = findOrCreate(getController(), unitDN);
        // Objects.equals also covers an account with no organization yet: its null OID differs
        // from the found one, so the account gets assigned.
        if (Objects.equals(organization.getOID(), account.getOrganizationOID())) {
            return false;
        }
        account.setOrganizationOID(organization.getOID());
        logInfo(account + ": Now member of organization " + organization.getName());
        return true;
    }

    /**
     * @return the organization of the unit (lower-case DN), created and stored if new.
     */
    public static Organization findOrCreate(Controller controller, String unitDN) {
        OrganizationDAO organizationDAO = DAOProvider.getInstance(controller)
            .getOrganizationDAO();
        // The lookup uses the DN exactly as given. unitOf lower-cases it, so one unit written in
        // different case maps to a single organization when the DN comes from there.
        Organization organization = organizationDAO.findByLdapDN(unitDN);
        if (organization == null) {
            // A new organization gets a generated id, the unit's DN and no user or storage limit.
            // It is stored at once, so the next lookup of the same DN finds it.
            organization = new Organization(IdGenerator.makeId());
            organization.setName(GroupImporter.nameOf(unitDN));
            organization.setLdapDN(unitDN);
            organization.setUnlimitedUsers();
            organization.getOSSubscription().setStorageSizeUnlimited();
            organization.addNotesWithDate("Imported from LDAP/Active Directory");
            organizationDAO.store(organization);
        }
        return organization;
    }

    /**
     * @return the DN (lower case) of the organizational unit at that depth the entry lies in;
     *         the deepest unit it has if it has fewer; null if it lies in no unit.
     */
    public static String unitOf(String entryDN, int depth) {
        if (StringUtils.isBlank(entryDN) || depth < 1) {
            return null;
        }
        try {
            List<Rdn> rdns = new LdapName(entryDN).getRdns();
            // From the root: rdns.get(0) is the last element of the written DN.
            List<Rdn> prefix = new ArrayList<>();
            int units = 0;
            LdapName unit = null;
            // The last RDN, the entry's own, is left out, so an entry that is itself an "ou" is
            // not its own unit. For "cn=a,ou=sales,ou=emea,dc=corp" with depth 1, the loop stops
            // at ou=emea and yields "ou=emea,dc=corp". With depth 3 it runs out after ou=sales and
            // yields the deepest unit, "ou=sales,ou=emea,dc=corp".
            for (int i = 0; i < rdns.size() - 1; i++) {
                Rdn rdn = rdns.get(i);
                prefix.add(rdn);
                if ("ou".equalsIgnoreCase(rdn.getType())) {
                    units++;
                    // The unit is rebuilt from the root-side prefix, so it keeps the components
                    // above the unit and drops those below it.
                    unit = new LdapName(prefix);
                    if (units == depth) {
                        break;
                    }
                }
            }
            // Lower-casing the whole DN makes organization lookups independent of how the
            // directory capitalises its names.
            return unit != null ? unit.toString().toLowerCase() : null;
        } catch (InvalidNameException e) {
            // An unparsable DN counts as lying in no unit.
            return null;
        }
    }
}
