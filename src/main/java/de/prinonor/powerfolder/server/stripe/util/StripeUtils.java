/*
 * Tells whether Stripe billing is available by checking that the secret-key setting
 * StripeConfig.of reads holds a non-blank value.
 */
package de.prinonor.powerfolder.server.stripe.util;

import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.Controller;

/**
 * Whether billing through Stripe is set up on this server.
 */
public final class StripeUtils {

    private StripeUtils() {
    }

    /**
     * @return true if a Stripe secret key is configured.
     */
    public static boolean isEnabled(Controller controller) {
        return ConfigurationServerEntry.STRIPE_SECRET_KEY.hasNonBlankValue(controller);
    }
}
