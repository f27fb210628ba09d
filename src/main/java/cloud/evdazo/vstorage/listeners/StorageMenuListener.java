/*
 * Runs the paged storage chest menu from the click, drag and close events: it remembers which
 * storage and page each viewer has open, blocks changes to border and button slots, handles the
 * close, previous and next buttons, and writes the content slots back to the data manager when the
 * page changes or the menu closes. StorageMenuManager.openStorage must call registerSession before
 * opening the chest, because every handler first checks that the event's inventory is the one
 * stored for that viewer. A MONITOR handler also clears stray menu decorations from the cursor and
 * the player's inventory one tick after each click.
 */
package cloud.evdazo.vstorage.listeners;

import cloud.evdazo.vstorage.VStorage;
import cloud.evdazo.vstorage.managers.StorageMenuManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class StorageMenuListener implements Listener {

    private final VStorage plugin;

    // viewer -> {target UUID, current page, open inventory}
    private final Map<UUID, Object[]> sessions = new HashMap<>();

    /**
     * Viewers whose close button has scheduled a delayed close; it stops repeated clicks from
     * queueing more tasks, and clearing an entry makes an already scheduled close do nothing.
     */
    private final Set<UUID> pendingClose = new HashSet<>();

    public StorageMenuListener(VStorage plugin) {
        this.plugin = plugin;
    }

    /**
     * Replaces any earlier session array, and dropping the viewer from pendingClose means a close
     * still queued from the previous page will not shut this new inventory.
     */
    public void registerSession(UUID viewer, UUID target, int page, Inventory inv) {
        sessions.put(viewer, new Object[]{target, page, inv});
        pendingClose.remove(viewer);
    }

    /**
     * Matches only the exact inventory stored for this viewer, so other chests the player opens
     * are ignored.
     */
    public boolean isOurInventory(UUID viewerUUID, Inventory inv) {
        Object[] s = sessions.get(viewerUUID);
        return s != null && inv.equals(s[2]);
    }

    /**
     * Plain and stained glass panes both end in "_GLASS_PANE", and the plain pane is also matched
     * by its exact name; barrier and nether star are the default close and page button items.
     */
    private boolean isProtectedMaterial(Material mat) {
        if (mat == null || mat == Material.AIR) return false;
        if (mat == Material.BARRIER || mat == Material.NETHER_STAR) return true;
        String name = mat.name();
        return name.endsWith("_STAINED_GLASS_PANE") || name.endsWith("_GLASS_PANE") || name.equals("GLASS_PANE");
    }

    /**
     * Matches an item that is similar, meta included, to one in a protected slot of the menu, so a
     * player's own barrier, nether star or glass pane is not taken for a decoration.
     */
    private boolean isMenuDecoration(ItemStack item, Inventory menu) {
        for (int slot = 0; slot < 54; slot++) {
            if (StorageMenuManager.isProtectedSlot(slot) && item.isSimilar(menu.getItem(slot))) return true;
        }
        return false;
    }

    /**
     * The configured seconds are clamped to 1..10 and multiplied by 20 ticks, so 0 gives 20 ticks,
     * 3 gives 60 and 30 gives 200.
     */
    private int getCloseDelayTicks() {
        int seconds = plugin.getConfigManager().getConfig().getInt("settings.close-delay", 2);
        seconds = Math.max(1, Math.min(10, seconds));
        return seconds * 20;
    }

    /**
     * Runs with ignoreCancelled false, so the menu rules are applied even when another listener
     * has already cancelled the click.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory topInv = event.getInventory();

        if (!isOurInventory(player.getUniqueId(), topInv)) return;

        int raw = event.getRawSlot();
        InventoryAction action = event.getAction();

        // Raw slots 0..53 are the 54-slot menu, and raw slots from 54 up are the player's own
        // inventory, so only menu border and button slots are locked here.
        if (raw >= 0 && raw < 54 && StorageMenuManager.isProtectedSlot(raw)) {
            event.setCancelled(true);

            if (raw == StorageMenuManager.CLOSE_SLOT) {
                // The close button is not instant: the first click schedules the close, and later
                // clicks during the delay are ignored while the viewer is still in pendingClose.
                if (!pendingClose.contains(player.getUniqueId())) {
                    pendingClose.add(player.getUniqueId());
                    int delay = getCloseDelayTicks();
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        // The close only happens if the player is still online and the entry has
                        // not been cleared by navigation, a reopen or a close in the meantime.
                        if (player.isOnline() && pendingClose.contains(player.getUniqueId())) {
                            pendingClose.remove(player.getUniqueId());
                            player.closeInventory();
                        }
                    }, delay);
                }
            } else if (raw == StorageMenuManager.PREV_SLOT) {
                Object[] s = sessions.get(player.getUniqueId());
                if (s == null) return;
                int cur = (int) s[1];
                // The page is 1-based, so on page 1 the previous button does nothing.
                if (cur > 1) saveAndNavigate(player, topInv, (UUID) s[0], cur, cur - 1);
            } else if (raw == StorageMenuManager.NEXT_SLOT) {
                Object[] s = sessions.get(player.getUniqueId());
                if (s == null) return;
                int cur = (int) s[1];
                // The limit comes from the clicking player's permissions at click time, not from
                // the target whose storage is shown.
                int max = StorageMenuManager.getMaxPages(player, plugin);
                if (cur < max) saveAndNavigate(player, topInv, (UUID) s[0], cur, cur + 1);
            }
            return;
        }

        // A double-click collect gathers matching items from the whole view, including protected
        // slots, so it is blocked everywhere while the menu is open.
        if (action == InventoryAction.COLLECT_TO_CURSOR) {
            event.setCancelled(true);
            return;
        }

        if (action == InventoryAction.HOTBAR_SWAP || action == InventoryAction.HOTBAR_MOVE_AND_READD) {
            if (raw >= 0 && raw < 54 && StorageMenuManager.isProtectedSlot(raw)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Runs at MONITOR priority after every other handler, so the sweep reacts to whatever the
     * click finally did.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInventoryClickMonitor(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory menu = event.getInventory();
        if (!isOurInventory(player.getUniqueId(), menu)) return;

        // Next tick, strip any menu decoration items that ended up on the cursor or in the player's inventory
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The player may have logged out between the click and the next tick.
            if (!player.isOnline()) return;

            ItemStack cursor = player.getItemOnCursor();
            // The cheap material check runs first, so the 54-slot similarity scan in
            // isMenuDecoration runs only for glass panes, barriers and nether stars.
            if (cursor != null && isProtectedMaterial(cursor.getType()) && isMenuDecoration(cursor, menu)) {
                player.setItemOnCursor(new ItemStack(Material.AIR));
            }

            for (int i = 0; i < player.getInventory().getSize(); i++) {
                ItemStack item = player.getInventory().getItem(i);
                if (item != null && isProtectedMaterial(item.getType()) && isMenuDecoration(item, menu)) {
                    player.getInventory().setItem(i, null);
                }
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!isOurInventory(player.getUniqueId(), event.getInventory())) return;

        // One protected slot anywhere in the drag cancels the whole drag.
        for (int slot : event.getRawSlots()) {
            if (slot < 54 && StorageMenuManager.isProtectedSlot(slot)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        Inventory inv = event.getInventory();

        Object[] s = sessions.get(player.getUniqueId());
        // A close for any inventory other than the registered one, such as the old page left
        // behind during navigation, is ignored here.
        if (s == null || !inv.equals(s[2])) return;

        // The session and any pending close are dropped before saving, so a later event for this
        // inventory finds no session.
        sessions.remove(player.getUniqueId());
        pendingClose.remove(player.getUniqueId());

        savePageContents(player, inv, (UUID) s[0], (int) s[1]);
        player.sendMessage(plugin.getConfigManager().getMessage("storage-saved"));
    }

    /**
     * Saves the current page, then rebuilds the chest for the new page; openStorage registers the
     * new inventory before opening it, so the close event for the old page fails the inventory
     * match and is not saved a second time.
     */
    private void saveAndNavigate(Player player, Inventory inv, UUID targetUUID, int from, int to) {
        savePageContents(player, inv, targetUUID, from);
        Object[] s = sessions.get(player.getUniqueId());
        if (s != null) {
            s[1] = to;
        }
        StorageMenuManager.openStorage(player, targetUUID, "", to, plugin);
    }

    private void savePageContents(Player player, Inventory inv, UUID targetUUID, int page) {
        // Index i of content matches CONTENT_SLOTS[i], so items keep their positions, for example
        // slot 19 goes to index 7; empty or air slots stay null.
        ItemStack[] content = new ItemStack[28];
        int[] slots = StorageMenuManager.CONTENT_SLOTS;

        List<ItemStack> nonNull = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) {
            ItemStack item = inv.getItem(slots[i]);
            if (item != null && item.getType() != Material.AIR) {
                // Clones are stored so later edits to the open chest do not change the saved page
                // until the next save.
                content[i] = item.clone();
                nonNull.add(item.clone());
            }
        }

        // The page array is replaced in memory, then the target's whole storage is written to the
        // data file at once.
        plugin.getDataManager().setPage(targetUUID, page, content);
        plugin.getDataManager().savePlayer(targetUUID);

        // nonNull holds only the occupied slots and is used only for the webhook report.
        plugin.getWebhookManager().sendItemsStoredEvent(player, page, nonNull);
    }

    /**
     * Returns the live session map itself, so changes made through it affect this listener's
     * sessions.
     */
    public Map<UUID, Object[]> getViewerData() { return sessions; }
}
