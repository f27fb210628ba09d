// Stand-in for the Bukkit API, not the real one: numbered slots of items, and a title for a menu.
package org.bukkit.inventory;

public class Inventory {

    private final ItemStack[] items;
    private final String title;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }

    public ItemStack getItem(int index) { return items[index]; }

    public void setItem(int index, ItemStack item) { items[index] = item; }

    /** The first slot without an item, or -1 when every slot holds one. */
    public int firstEmpty() {
        for (int i = 0; i < items.length; i++) if (items[i] == null) return i;
        return -1;
    }

    /** Stand-in: the title the menu was created with. */
    public String getTitle() { return title; }
}
