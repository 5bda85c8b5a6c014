package de.prinonor.powerfolder.server.crm;

/**
 * The customer site an invoice run delivered to, as passed to
 * {@link InvoiceDeliveryListener}. The invoice generator of this package fills it.
 */
public class SiteUtils {
}
