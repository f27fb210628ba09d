// Stand-in for the Bukkit API, not the real one: the materials the menu uses and a few to store.
package org.bukkit;

public enum Material {
    AIR,
    BARRIER,
    NETHER_STAR,
    GLASS_PANE,
    LIME_STAINED_GLASS_PANE,
    GRAY_STAINED_GLASS_PANE,
    STONE,
    DIRT,
    COBBLESTONE,
    OAK_LOG,
    DIAMOND,
    IRON_INGOT,
    GOLD_INGOT,
    DIAMOND_SWORD
}
