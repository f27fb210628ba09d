// Stand-in for the Bukkit API, not the real one: a click on a raw slot of a view (the menu first,
// then the player's own inventory).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends InventoryInteractEvent {

    private final int rawSlot;
    private final InventoryAction action;

    public InventoryClickEvent(HumanEntity who, Inventory inventory, int rawSlot, InventoryAction action) {
        super(who, inventory);
        this.rawSlot = rawSlot;
        this.action = action;
    }

    public int getRawSlot() { return rawSlot; }

    public InventoryAction getAction() { return action; }
}
