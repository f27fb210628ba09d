// Stand-in for the Bukkit API, not the real one: the click actions vStorage and the stand-in use.
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL,
    PLACE_ALL,
    COLLECT_TO_CURSOR,
    HOTBAR_SWAP,
    HOTBAR_MOVE_AND_READD
}
