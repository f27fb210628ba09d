// Stand-in for the Bukkit API, not the real one: the cursor's items dragged over raw slots.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryInteractEvent {

    private final Set<Integer> rawSlots;

    public InventoryDragEvent(HumanEntity who, Inventory inventory, Set<Integer> rawSlots) {
        super(who, inventory);
        this.rawSlots = rawSlots;
    }

    public Set<Integer> getRawSlots() { return rawSlots; }
}
