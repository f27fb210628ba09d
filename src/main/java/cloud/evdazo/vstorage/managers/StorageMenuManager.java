/*
 * Builds the 54-slot storage chest: a configurable glass-pane border, a close button, and
 * nether-star previous and next buttons shown only when such a page exists, with the target's
 * stored page placed in the inner 7x4 area. The number of pages comes from the viewer's
 * permissions and a configured default. openStorage registers the new inventory with the menu
 * listener before opening it, and the listener relies on CONTENT_SLOTS and isProtectedSlot to
 * decide which slots players may change and which are saved.
 */
package cloud.evdazo.vstorage.managers;

import cloud.evdazo.vstorage.VStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StorageMenuManager {

    /**
     * The 28 slots in row-major order, 10..16, 19..25, 28..34 and 37..43, so array index i of a
     * stored page always maps to CONTENT_SLOTS[i].
     */
    public static final int[] CONTENT_SLOTS = buildContentSlots();
    public static final int PREV_SLOT  = 48;
    public static final int CLOSE_SLOT = 49;
    public static final int NEXT_SLOT  = 50;

    // Inner 7x4 area of the 6-row chest, inside the border
    private static int[] buildContentSlots() {
        int[] slots = new int[28];
        int idx = 0;
        for (int row = 1; row <= 4; row++) {
            for (int col = 1; col <= 7; col++) {
                // For example, row 1 column 1 gives 10 and row 4 column 7 gives 43.
                slots[idx++] = row * 9 + col;
            }
        }
        return slots;
    }

    public static int getMaxPages(Player player, VStorage plugin) {
        // vstorage.use.all always gives 16; otherwise the highest granted vstorage.use.N for N
        // from 2 to 16 replaces the configured default, even if it is lower, so a default of 3
        // with only vstorage.use.2 yields 2.
        if (player.hasPermission("vstorage.use.all")) return 16;
        int max = plugin.getConfigManager().getConfig().getInt("settings.default-pages", 1);
        for (int i = 2; i <= 16; i++) {
            if (player.hasPermission("vstorage.use." + i)) {
                max = i;
            }
        }
        return max;
    }

    public static void openStorage(Player viewer, UUID targetUUID, String targetName, int page, VStorage plugin) {
        ConfigManager cfg = plugin.getConfigManager();
        int maxPages = getMaxPages(viewer, plugin);

        String rawTitle = cfg.getConfig().getString("settings.menu-title", "&a&lvStorage &8| &7Page %page%&8/&7%maxpage%");
        // The placeholders are filled in before colour codes are translated.
        String title = cfg.colorize(rawTitle
                .replace("%page%", String.valueOf(page))
                .replace("%maxpage%", String.valueOf(maxPages)));

        Inventory inv = Bukkit.createInventory(null, 54, title);

        String matName = cfg.getConfig().getString("settings.border-material", "LIME_STAINED_GLASS_PANE");
        Material borderMat;
        // A material name that is unknown or missing falls back to the lime stained glass pane.
        try { borderMat = Material.valueOf(matName.toUpperCase()); }
        catch (Exception e) { borderMat = Material.LIME_STAINED_GLASS_PANE; }
        String borderName = cfg.colorize(cfg.getConfig().getString("settings.border-name", "&a "));
        ItemStack border = makeItem(borderMat, borderName, null, false);

        // These loops fill the top row, the bottom row, and columns 0 and 8 of rows 1..5; the
        // buttons placed later overwrite slots 48..50 of the bottom row.
        for (int i = 0; i < 9; i++) inv.setItem(i, border);
        for (int i = 45; i < 54; i++) inv.setItem(i, border);
        for (int r = 1; r < 6; r++) {
            inv.setItem(r * 9, border);
            inv.setItem(r * 9 + 8, border);
        }
        String cMatName = cfg.getConfig().getString("settings.close-button.material", "BARRIER");
        String cName = cfg.colorize(cfg.getConfig().getString("settings.close-button.name", "&c&lClose"));
        List<String> cLore = colorizeList(cfg.getConfig().getStringList("settings.close-button.lore"), cfg);
        Material cMat;
        try { cMat = Material.valueOf(cMatName.toUpperCase()); }
        catch (Exception e) { cMat = Material.BARRIER; }
        inv.setItem(CLOSE_SLOT, makeItem(cMat, cName, cLore, false));

        // On page 1 the previous slot and on the last allowed page the next slot show the border
        // item instead, so the listener's page bounds match what the player sees.
        if (page > 1) {
            String pName = cfg.colorize(cfg.getConfig().getString("settings.prev-button.name", "&e&l« Previous Page").replace("%page%", String.valueOf(page)));
            List<String> pLore = colorizeList(cfg.getConfig().getStringList("settings.prev-button.lore"), cfg);
            // %page% in the button name and lore is the current page, not the page the button
            // leads to.
            pLore.replaceAll(l -> l.replace("%page%", String.valueOf(page)));
            boolean ench = cfg.getConfig().getBoolean("settings.prev-button.enchanted", true);
            inv.setItem(PREV_SLOT, makeItem(Material.NETHER_STAR, pName, pLore, ench));
        } else {
            inv.setItem(PREV_SLOT, border);
        }

        if (page < maxPages) {
            String nName = cfg.colorize(cfg.getConfig().getString("settings.next-button.name", "&e&lNext Page »").replace("%page%", String.valueOf(page)));
            List<String> nLore = colorizeList(cfg.getConfig().getStringList("settings.next-button.lore"), cfg);
            nLore.replaceAll(l -> l.replace("%page%", String.valueOf(page)));
            boolean ench = cfg.getConfig().getBoolean("settings.next-button.enchanted", true);
            inv.setItem(NEXT_SLOT, makeItem(Material.NETHER_STAR, nName, nLore, ench));
        } else {
            inv.setItem(NEXT_SLOT, border);
        }

        // getPage creates and stores an empty page if none exists, so null entries here simply
        // leave the slot empty.
        ItemStack[] stored = plugin.getDataManager().getPage(targetUUID, page);
        for (int i = 0; i < CONTENT_SLOTS.length; i++) {
            if (stored[i] != null) {
                // Clones are placed so edits in the chest do not touch the stored array until the
                // listener saves the page.
                inv.setItem(CONTENT_SLOTS[i], stored[i].clone());
            }
        }

        // Registration comes before openInventory, so the close event fired for a previously open
        // page no longer matches the viewer's session.
        plugin.getMenuListener().registerSession(viewer.getUniqueId(), targetUUID, page, inv);

        viewer.openInventory(inv);
    }

    public static boolean isBorderSlot(int slot) {
        // Example: 5 is in the top row, 18 (18 % 9 == 0) and 26 (26 % 9 == 8) are side columns,
        // and 20 is an inner slot.
        if (slot < 9 || slot >= 45) return true;
        return (slot % 9 == 0) || (slot % 9 == 8);
    }

    public static boolean isProtectedSlot(int slot) {
        return isBorderSlot(slot) || slot == CLOSE_SLOT || slot == PREV_SLOT || slot == NEXT_SLOT;
    }

    /**
     * With enchanted set, a level-1 enchantment is added with level limits ignored and then
     * hidden, so the item shows only the glint.
     */
    private static ItemStack makeItem(Material mat, String name, List<String> lore, boolean enchanted) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // If the material yields no meta, the item is returned without a name, lore or
        // enchantment.
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore != null && !lore.isEmpty()) meta.setLore(lore);
            if (enchanted) {
                // The second name is tried only when the first lookup returns null.
                Enchantment ench = getEnchantSafe("luck_of_the_sea");
                if (ench == null) ench = getEnchantSafe("luck");
                if (ench != null) {
                    meta.addEnchant(ench, 1, true);
                    meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
                }
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    // Tries the namespaced key first, then the legacy enchantment name
    private static Enchantment getEnchantSafe(String key) {
        try {
            Enchantment e = Enchantment.getByKey(NamespacedKey.minecraft(key));
            if (e != null) return e;
        } catch (Exception ignored) {}

        try {
            return Enchantment.getByName(key.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }

    private static List<String> colorizeList(List<String> list, ConfigManager cfg) {
        // Works on a new list, so the configuration's list is never changed and callers can run
        // replaceAll on the result to fill in %page%.
        List<String> out = new ArrayList<>(list);
        out.replaceAll(cfg::colorize);
        return out;
    }
}
