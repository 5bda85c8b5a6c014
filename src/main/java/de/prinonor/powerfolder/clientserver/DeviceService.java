package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.security.Account;

/**
 * Remote service for the devices of accounts.
 */
public interface DeviceService {

    /**
     * Removes a device from the account, together with the companion devices
     * registered with it, and disconnects it.
     */
    void deleteDeviceWithCompanions(Member device, Account account);
}
