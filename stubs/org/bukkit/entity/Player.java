// Stand-in for the Bukkit API, not the real one: a player with permissions, an open menu, a cursor
// and an own inventory, who can click and drag as the stand-in host tells.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender, HumanEntity, OfflinePlayer {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Location location = new Location(new World("world"), 0.5, 64, 0.5);
    private boolean op;
    private boolean online;
    private boolean playedBefore;
    private ItemStack cursor;
    private Inventory openMenu;

    /** The UUID comes from the name, as on a server in offline mode, so it stays across restarts. */
    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public boolean hasPlayedBefore() { return playedBefore; }

    public boolean isOp() { return op; }

    /** A value set on the player wins, then the default in plugin.yml; other nodes are for ops only. */
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        if (set != null) return set;
        String def = String.valueOf(server.getPermissionDefault(node)).toLowerCase();
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(String message) { server.print("[" + name + "] " + message); }

    public World getWorld() { return location.getWorld(); }

    public Location getLocation() { return location; }

    public PlayerInventory getInventory() { return inventory; }

    public ItemStack getItemOnCursor() { return cursor; }

    public void setItemOnCursor(ItemStack item) { cursor = item; }

    /** An open menu is closed first, with its close event. */
    public void openInventory(Inventory inv) {
        closeInventory();
        openMenu = inv;
    }

    public void closeInventory() {
        Inventory closing = openMenu;
        if (closing == null) return;
        openMenu = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(this, closing));
    }

    // ── Stand-in host use ────────────────────────────────────────────────────────

    public Inventory getOpenMenu() { return openMenu; }

    public void join(boolean asOp) {
        op = asOp;
        online = true;
        playedBefore = true;
    }

    public void quit() {
        closeInventory();
        online = false;
    }

    public void setPermission(String node, boolean value) { permissions.put(node, value); }

    /**
     * Clicks a raw slot: the menu's slots first, then the player's own. Unless cancelled, PICKUP_ALL
     * and PLACE_ALL swap the slot with the cursor; other actions move nothing here.
     * @return false when a handler cancelled the click
     */
    public boolean click(int rawSlot, InventoryAction action) {
        InventoryClickEvent event = new InventoryClickEvent(this, openMenu, rawSlot, action);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        if (action == InventoryAction.PICKUP_ALL || action == InventoryAction.PLACE_ALL) {
            ItemStack inSlot = slotOwner(rawSlot).getItem(slotIndex(rawSlot));
            slotOwner(rawSlot).setItem(slotIndex(rawSlot), cursor);
            cursor = inSlot;
        }
        return true;
    }

    /**
     * Drags the cursor over raw slots. Unless cancelled, each slot gets an even share of the cursor's
     * amount and the rest stays on the cursor.
     * @return false when a handler cancelled the drag
     */
    public boolean drag(Set<Integer> rawSlots) {
        InventoryDragEvent event = new InventoryDragEvent(this, openMenu, rawSlots);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        int share = cursor == null ? 0 : cursor.getAmount() / rawSlots.size();
        if (share == 0) return true;
        for (int raw : rawSlots) slotOwner(raw).setItem(slotIndex(raw), new ItemStack(cursor.getType(), share));
        cursor.setAmount(cursor.getAmount() - share * rawSlots.size());
        if (cursor.getAmount() == 0) cursor = null;
        return true;
    }

    private Inventory slotOwner(int rawSlot) {
        return rawSlot < openMenu.getSize() ? openMenu : inventory;
    }

    private int slotIndex(int rawSlot) {
        return rawSlot < openMenu.getSize() ? rawSlot : rawSlot - openMenu.getSize();
    }
}
