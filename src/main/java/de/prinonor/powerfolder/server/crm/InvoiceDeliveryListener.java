/*
 * Core listener notified with a SiteUtils argument when a cloud account, cloud organization or CMP
 * invoice is delivered.
 */
package de.prinonor.powerfolder.server.crm;

import de.prinonor.powerfolder.event.CoreListener;

public interface InvoiceDeliveryListener extends CoreListener {

    void deliveredCloudAccount(SiteUtils invoiced);

    void deliveredCloudOrganization(SiteUtils invoiced);

    void deliveredCMP(SiteUtils siteUtils);

}
