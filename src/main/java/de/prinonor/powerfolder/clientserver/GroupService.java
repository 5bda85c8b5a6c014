package de.prinonor.powerfolder.clientserver;

import de.prinonor.powerfolder.security.Group;

/**
 * Remote service for groups.
 */
public interface GroupService {

    /** Deletes the group and removes it from its members. */
    void deleteGroup(Group group);
}
