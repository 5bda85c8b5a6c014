/*
 * Queries organizations through Hibernate criteria and HQL, each query in its own transactional
 * session that is committed on success and rolled back on a runtime exception. Lookups by name or
 * LDAP DN need an exact match. findByFilter narrows by explicit OIDs, by the organizations an
 * admin account administers, and by a name substring that ignores case. calculateUsedStorage reads
 * members through the account store of the shared DAOProvider, so the provider must be open;
 * countMembers counts accounts with HQL.
 */
package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.clientserver.OrganizationFilterModel;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.dao2.AbstractHibernateDAO;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate implementation of {@link OrganizationDAO}.
 */
public class HibernateOrganizationDAO extends AbstractHibernateDAO<Organization>
    implements OrganizationDAO
{

    public HibernateOrganizationDAO(DAOProvider daoProvider) {
        super(daoProvider);
    }

    @Override
    protected String getIdOfClass(Organization o) {
        return o.getOID();
    }

    @Override
    public Organization findByName(String name) {
        Reject.ifBlank(name, "Name is blank");
        return findOne("name", name);
    }

    @Override
    public Organization findByLdapDN(String ldapDN) {
        Reject.ifBlank(ldapDN, "LDAP DN is blank");
        return findOne("ldapDN", ldapDN);
    }

    private Organization findOne(String property, String value) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Organization.class)
                .add(Restrictions.eq(property, value))
                .addOrder(Order.asc("oid"));
            Organization org = uniqueResult(crit);
            hibernateManager.commit(session);
            return org;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Organization> findByFilter(OrganizationFilterModel filter) {
        Reject.ifNull(filter, "Filter is null");
        // null means no OID restriction, while an empty set means nothing can match; the two cases
        // must stay distinct.
        Set<String> oids = null;
        if (!filter.isEmptyOrgOIDs()) {
            // A copy in a new HashSet, so the retainAll below never changes the filter's own OID
            // list.
            oids = new HashSet<>(filter.getOrgOIDs());
        }
        // The administered OIDs are intersected with the explicit ones; e.g. OIDs {A, B} and
        // administered {B, C} leave {B}. Without explicit OIDs, the administered set is used as it
        // is.
        if (StringUtils.isNotBlank(filter.getAdminAccountOID())) {
            Set<String> administered = findAdministeredOIDs(filter
                .getAdminAccountOID());
            if (oids == null) {
                oids = administered;
            } else {
                oids.retainAll(administered);
            }
        }
        // An empty set returns at once, which skips the session and an IN restriction with no
        // values.
        if (oids != null && oids.isEmpty()) {
            return Collections.emptyList();
        }

        Session session = hibernateManager.getTransactionalSession();
        try {
            Criteria crit = session.createCriteria(Organization.class);
            if (StringUtils.isNotBlank(filter.getName())) {
                // The trimmed name may appear anywhere in the organization name, in any case.
                crit.add(Restrictions.ilike("name", filter.getName().trim(),
                    MatchMode.ANYWHERE));
            }
            if (oids != null) {
                crit.add(Restrictions.in("oid", oids));
            }
            // Sorted by name before the limit is applied, so maxResults keeps the first names in
            // alphabetical order; a value of 0 or less means no limit.
            crit.addOrder(Order.asc("name"));
            if (filter.getMaxResults() > 0) {
                crit.setMaxResults(filter.getMaxResults());
            }
            List<Organization> result = crit.list();
            hibernateManager.commit(session);
            return result;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    /**
     * @return the OIDs of the organizations the account administers, empty
     *         for an unknown account.
     */
    private Set<String> findAdministeredOIDs(String accountOID) {
        Set<String> oids = new HashSet<>();
        Account account = daoProvider.getAccountDAO().findByID(accountOID);
        // An unknown account gives an empty set, which makes findByFilter return an empty list.
        if (account == null) {
            return oids;
        }
        // Only OrganizationAdminPermission entries add an OID; other permissions are ignored.
        for (Permission permission : account.getPermissions()) {
            if (permission instanceof OrganizationAdminPermission) {
                oids.add(((OrganizationAdminPermission) permission)
                    .getOrganizationOID());
            }
        }
        return oids;
    }

    @Override
    public long calculateUsedStorage(Organization organization, Account except) {
        Reject.ifNull(organization, "Organization is null");
        long used = 0;
        Collection<Account> members = daoProvider.getAccountDAO()
            .findByOrganizationOID(organization.getOID());
        for (Account member : members) {
            // except is compared by OID, not by reference, so a separately loaded copy of the same
            // account is still skipped; a null except skips no one.
            if (except != null && except.getOID().equals(member.getOID())) {
                continue;
            }
            // Members without a subscription or with an unlimited one add nothing; e.g. storage
            // sizes 10, unlimited and 5 sum to 15.
            if (member.getOSSubscription() == null
                || member.getOSSubscription().isUnlimited())
            {
                continue;
            }
            used += member.getOSSubscription().getStorageSize();
        }
        return used;
    }

    @Override
    public long countMembers(String organizationOID) {
        Session session = hibernateManager.getTransactionalSession();
        try {
            Number count;
            // A null OID counts the accounts in no organization. It needs its own IS NULL query
            // because an equality test never matches NULL in SQL.
            if (organizationOID == null) {
                count = (Number) session.createQuery(
                    "SELECT count(*) FROM Account a WHERE a.organizationOID IS NULL")
                    .uniqueResult();
            } else {
                count = (Number) session.createQuery(
                    "SELECT count(*) FROM Account a WHERE a.organizationOID = :oid")
                    .setString("oid", organizationOID).uniqueResult();
            }
            hibernateManager.commit(session);
            // A null count is read as 0.
            return count != null ? count.longValue() : 0L;
        } catch (RuntimeException e) {
            hibernateManager.rollback(session);
            throw e;
        }
    }

    @Override
    public boolean matchesDomain(String username) {
        if (StringUtils.isBlank(username)) {
            return false;
        }
        // Loads every organization and asks each whether the username is in its domain list; the
        // first match returns true.
        for (Organization org : findAll()) {
            if (org.isInDomainList(username)) {
                return true;
            }
        }
        return false;
    }
}
