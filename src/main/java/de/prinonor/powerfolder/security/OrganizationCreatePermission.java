/*
 * Has a single shared INSTANCE behind a private constructor; Permission.singletons lists it, which
 * lets Permission.fromId map its stored id back to it.
 */
package de.prinonor.powerfolder.security;

/**
 * Allows to create organizations.
 */
public class OrganizationCreatePermission extends SingletonPermission {

    private static final long serialVersionUID = 100L;

    public static final OrganizationCreatePermission INSTANCE = new OrganizationCreatePermission();

    private OrganizationCreatePermission() {
    }
}
