package de.prinonor.powerfolder.server.dao;

import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.util.db.GenericDAO;

import java.util.Collection;

/**
 * The stored nodes (devices and servers).
 */
public interface MemberInfoDAO extends GenericDAO<MemberInfo> {

    /**
     * @return the nodes whose nick or id contains the text (ignoring case),
     *         ordered by nick; at most maxResults of them (0 or less: all).
     */
    Collection<MemberInfo> search(String text, int maxResults);
}
