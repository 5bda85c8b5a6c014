package de.prinonor.powerfolder.util.db;

/**
 * Basic store of persistent objects of one type.
 *
 * @param <T> the type of the stored objects
 */
public interface GenericDAO<T> {

    /**
     * Deletes the object from the store.
     */
    void delete(T object);

    /**
     * @return the object with that id, null if there is none
     */
    T findByID(String id);

    /**
     * Saves a new object or the changes of a stored one.
     */
    void store(T object);
}
