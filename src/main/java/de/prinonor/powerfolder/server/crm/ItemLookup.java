/*
 * Finds an Item for a charge string, or lists all items.
 */
package de.prinonor.powerfolder.server.crm;

import de.prinonor.powerfolder.pro.register.domain.Item;

import java.util.List;

public interface ItemLookup {
    Item findItem(String charge);
    List<Item> listItems();
}
