/*
 * Turns an organization into the JSON object other APIs reuse when they list organizations. The
 * servlet itself registers no actions.
 */
package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.security.OnlineStorageSubscription;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.server.dao.OrganizationDAO;

import org.json.JSONObject;

/**
 * The organizations API. Its JSON form of an organization is shared by the other APIs that
 * list organizations (e.g. those of a group).
 */
@SuppressWarnings("serial")
public class OrganizationsAPIServlet extends AbstractAPIServlet {

    public OrganizationsAPIServlet(Controller controller) {
        super(controller);
    }

    /**
     * @param organization
     * @param organizationDAO
     *            counts the members and the used storage
     * @return the organization as JSON: ID, name, maxUsers (-1 if unlimited), members,
     *         storageSize (bytes, -1 unlimited), usedStorage (bytes), hasBranding.
     */
    public static JSONObject organizationToJSON(Organization organization,
        OrganizationDAO organizationDAO)
    {
        JSONObject json = new JSONObject();
        json.put("ID", organization.getOID());
        json.put("name", organization.getName());
        // -1 marks no limit: an organization without a maximum number of users gets maxUsers -1
        // rather than a missing key.
        json.put("maxUsers", organization.hasMaxUsers() ? organization.getMaxUsers() : -1);
        // Each conversion makes two DAO calls, the member count and the used storage, so a list of
        // n organizations makes 2n calls.
        json.put("members", organizationDAO.countMembers(organization.getOID()));
        OnlineStorageSubscription subscription = organization.getOSSubscription();
        // Without a subscription the storage size is -1, the same marker the javadoc gives for
        // unlimited.
        json.put("storageSize", subscription != null ? subscription.getStorageSize() : -1);
        json.put("usedStorage", organizationDAO.calculateUsedStorage(organization, null));
        json.put("hasBranding", organization.hasBranding());
        return json;
    }
}
