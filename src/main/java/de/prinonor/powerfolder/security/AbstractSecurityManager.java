/*
 * Serves as the base for security managers and remembers permission decisions per node id and
 * permission. Subclasses wrap each real check in cachedPermission. A decision, true or false, is
 * reused until clearPermissionCache drops it for one node or for all nodes.
 */
package de.prinonor.powerfolder.security;

import de.prinonor.powerfolder.Controller;
import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.PFComponent;
import de.prinonor.powerfolder.light.MemberInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Base of security managers: a component of the controller with a cache of permission decisions
 * per node. Subclasses decide with {@link #cachedPermission(MemberInfo, Permission, BooleanSupplier)}
 * and drop the cache when accounts or sessions change.
 */
public abstract class AbstractSecurityManager extends PFComponent implements SecurityManager {

    /** Node id -> permission -> decision. */
    private final Map<String, Map<Permission, Boolean>> permissionCache = new ConcurrentHashMap<>();

    protected AbstractSecurityManager(Controller controller) {
        super(controller);
    }

    /**
     * @return the cached decision about the node's permission, or the decision of the check,
     *         which is then cached.
     */
    protected boolean cachedPermission(MemberInfo node, Permission permission,
        BooleanSupplier check)
    {
        // Without a node or a permission there is no cache key, so the check runs every time and
        // nothing is stored.
        if (node == null || permission == null) {
            return check.getAsBoolean();
        }
        Map<Permission, Boolean> decisions = permissionCache.computeIfAbsent(node.getId(),
            id -> new ConcurrentHashMap<>());
        Boolean decision = decisions.get(permission);
        if (decision == null) {
            // Both true and false results are stored, so a denied permission stays denied until
            // the cache is cleared.
            decision = check.getAsBoolean();
            decisions.put(permission, decision);
        }
        return decision;
    }

    /**
     * Drops all cached permission decisions.
     */
    public void clearPermissionCache() {
        permissionCache.clear();
    }

    /**
     * Drops the cached permission decisions of the node.
     */
    public void clearPermissionCache(Member node) {
        // Entries are keyed by the same node id that cachedPermission uses, so only this node's
        // decisions are removed.
        if (node != null && node.getId() != null) {
            permissionCache.remove(node.getId());
        }
    }
}
