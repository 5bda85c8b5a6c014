/*
 * Base for permissions that exist once, identified by their simple class name; on deserialization
 * it swaps the read copy for the registered instance.
 */
package de.prinonor.powerfolder.security;

/**
 * Base of the permissions that exist once (no folder, group or organization): their id is the
 * simple class name.
 */
public abstract class SingletonPermission extends Permission {

    private static final long serialVersionUID = 100L;

    @Override
    public String getId() {
        return getClass().getSimpleName();
    }

    /**
     * Deserialization keeps the one instance per kind.
     */
    protected Object readResolve() {
        // Looks up the shared instance by id. If fromId returns null, the deserialized copy is
        // kept instead of failing.
        Permission p = Permission.fromId(getId());
        return p != null ? p : this;
    }
}
