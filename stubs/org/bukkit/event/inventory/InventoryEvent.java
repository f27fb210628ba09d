// Stand-in for the Bukkit API, not the real one: an event on an open menu.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {

    private final Inventory inventory;

    protected InventoryEvent(Inventory inventory) { this.inventory = inventory; }

    /** The open menu, the top inventory of the view. */
    public Inventory getInventory() { return inventory; }
}
