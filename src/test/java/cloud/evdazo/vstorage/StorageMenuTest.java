/*
 * Exercises the storage menu end to end: page limits from permissions, viewing another player's
 * pages, saving on close and across restarts, page buttons, the delayed close and its clamped
 * delay, protection of border and button slots, and loading a hand-edited data file with bad keys.
 */
package cloud.evdazo.vstorage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.evdazo.vstorage.managers.StorageMenuManager;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class StorageMenuTest extends StandInTest {

    private static final String PREFIX = "§8[§a§lvStorage§8] ";

    @Test
    void opensOwnPagesUpToTheLimit() throws Exception {
        // vstorage.use.3 raises Bob's limit to three pages, so page 2 shows both a previous button
        // at 48 and a next button at 50.
        String page2 = run("join Bob", "perm Bob vstorage.use.3 true", "Bob: /vs 2", "show Bob");
        assertTrue(page2.contains("[menu] §a§lvStorage §8| §7Page 2§8/§73"), page2);
        assertTrue(page2.contains("48: NETHER_STAR x1 \"§e§l« Previous Page\"") && page2.contains("50: NETHER_STAR x1 \"§e§lNext Page »\""), page2);
        // A page within 1 to 16 but above the player's own limit gets a different message from one
        // outside 1 to 16.
        assertEquals("[Bob] " + PREFIX + "§cYou cannot open page 4. Your pages go up to 3.\n", run("Bob: /vs 4"));
        assertEquals("[Bob] " + PREFIX + "§cPages go from 1 to 16.\n", run("Bob: /vs 0"));
        assertEquals("[Bob] " + PREFIX + "§cPages go from 1 to 16.\n", run("Bob: /vs 17"));
    }

    @Test
    void viewsAnotherPlayersPages() throws Exception {
        // Alice fills page 1, turns to page 2 with the button at 50, fills that too, closes and
        // leaves, so Bob later reads the stored data of an offline player.
        run("join Alice", "perm Alice vstorage.use.2 true", "Alice: /vs", "put Alice 10 DIAMOND 4", "click Alice 50",
                "put Alice 11 GOLD_INGOT 2", "close Alice", "quit Alice", "join Bob");
        assertTrue(run("Bob: /vs Alice").contains("§cYou do not have permission to view other players' storage."));

        run("perm Bob vstorage.others true");
        String page1 = run("Bob: /vs Alice", "show Bob");
        assertTrue(page1.contains("§aViewing §fAlice§a's storage, page §f1§a.") && page1.contains("10: DIAMOND x4"), page1);
        assertTrue(run("Bob: /vs 2 Alice", "show Bob").contains("11: GOLD_INGOT x2"));
        assertTrue(run("Bob: /vs Nobody").contains("§cPlayer §fNobody §cwas not found."));
        // Two arguments that are neither a page nor a known word are refused as an unknown
        // command.
        assertEquals("[Bob] " + PREFIX + "§cUnknown command. Use §f/vs help§c.\n", run("Bob: /vs foo bar"));
    }

    @Test
    void storedItemsComeBackOnReopenAndAfterRestart() throws Exception {
        // Menu slot 10 is stored as slot0 and slot 43 as slot27, so stored slots count the content
        // slots in order and skip the border.
        String closed = run("join Steve", "Steve: /vs", "put Steve 10 DIAMOND 5", "put Steve 43 OAK_LOG 7", "close Steve");
        assertTrue(closed.contains("[Steve] " + PREFIX + "§aStorage saved."), closed);
        String saved = Files.readString(dataFile("storage-data.yml").toPath());
        assertTrue(saved.contains("slot0:") && saved.contains("type: DIAMOND") && saved.contains("slot27:") && saved.contains("type: OAK_LOG"), saved);
        String reopened = run("Steve: /vs", "show Steve");
        assertTrue(reopened.contains("10: DIAMOND x5") && reopened.contains("43: OAK_LOG x7"), reopened);

        restart();
        // The gold stays in a menu that is still open, so only the shutdown, which closes open
        // menus first, can save it for the next start.
        String afterRestart = run("join Steve", "Steve: /vs", "put Steve 11 GOLD_INGOT 3", "show Steve");
        assertTrue(afterRestart.contains("10: DIAMOND x5") && afterRestart.contains("43: OAK_LOG x7"), afterRestart);

        restart();
        assertTrue(run("join Steve", "Steve: /vs", "show Steve").contains("11: GOLD_INGOT x3"), "a menu open at the stop is saved");
    }

    @Test
    void buttonsTurnPagesAndCloseAfterTheDelay() throws Exception {
        run("join Steve", "perm Steve vstorage.use.2 true", "Steve: /vs", "put Steve 10 DIAMOND 1");
        // The next button saves the current page before turning, so the diamond is on disk at
        // once.
        String next = run("click Steve 50", "show Steve");
        assertTrue(next.contains("Page 2§8/§72"), next);
        assertTrue(Files.readString(dataFile("storage-data.yml").toPath()).contains("type: DIAMOND"));
        assertTrue(run("click Steve 50", "show Steve").contains("Page 2§8/§72"), "the next button stops at the limit");
        assertTrue(run("click Steve 48", "show Steve").contains("10: DIAMOND x1"));

        // close-delay is 2 seconds: 40 ticks.
        assertTrue(run("click Steve 49", "click Steve 49", "wait 39", "show Steve").contains("[menu] §a"));
        // The 40th tick closes the menu, which also saves it.
        assertTrue(run("wait 1", "show Steve").contains("§aStorage saved.\n[menu] none"));

        // Clicking close schedules it; turning the page 20 ticks later cancels the pending close,
        // and the menu is still open 100 ticks on.
        run("Steve: /vs", "click Steve 49", "wait 20", "click Steve 50");
        assertTrue(run("wait 100", "show Steve").contains("Page 2§8/§72"), "a page change cancels the close");

        // The setting is changed in memory with no reload, so the delay is read at each click; 0
        // is raised to 1 second, 20 ticks.
        plugin().getConfigManager().getConfig().set("settings.close-delay", 0);
        assertTrue(run("click Steve 49", "wait 19", "show Steve").contains("[menu] §a"));
        assertTrue(run("wait 1", "show Steve").contains("[menu] none"), "a delay below 1 second is 1 second");
        // 30 is lowered to 10 seconds, so the close lands at tick 200.
        plugin().getConfigManager().getConfig().set("settings.close-delay", 30);
        assertTrue(run("Steve: /vs", "click Steve 49", "wait 199", "show Steve").contains("[menu] §a"));
        assertTrue(run("wait 1", "show Steve").contains("[menu] none"), "a delay above 10 seconds is 10 seconds");
    }

    @Test
    void borderAndButtonsAreProtected() throws Exception {
        run("join Steve", "Steve: /vs", "give Steve GLASS_PANE 2");
        // Border slots 0 and 17 and the buttons at 49 and 50 refuse clicks; a drag touching border
        // slot 45, and collecting to the cursor even from content slot 10, are refused too.
        for (String line : new String[]{"click Steve 0", "click Steve 17", "click Steve 49", "click Steve 50",
                "drag Steve 10 45", "click Steve 10 COLLECT_TO_CURSOR"}) {
            assertEquals("[event] cancelled\n", run(line), line);
        }
        assertEquals("[event] done\n", run("drag Steve 10 11"));
        assertEquals("[event] done\n", run("click Steve 20"));

        // Decorations that reach the cursor or the inventory are removed a tick after a click; the player's own
        // items of the same materials stay.
        Player steve = (Player) Bukkit.getOfflinePlayer("Steve");
        // These copies carry the menu's names, unlike the plain barrier given next.
        steve.getInventory().setItem(5, steve.getOpenMenu().getItem(49).clone());
        steve.getInventory().setItem(6, steve.getOpenMenu().getItem(0).clone());
        assertTrue(run("give Steve BARRIER", "show Steve").contains("5: BARRIER x1 \"§c§lClose\"\n  6: LIME_STAINED_GLASS_PANE"));
        // A click at 54, past the menu's 54 slots, starts the sweep: a tick later only the plain
        // barrier is left in the inventory, and the ordinary glass pane on the cursor stays.
        assertTrue(run("click Steve 54", "wait 1", "show Steve").endsWith("[inventory]\n  1: BARRIER x1\n"));
        assertEquals(Material.GLASS_PANE, steve.getItemOnCursor().getType());
        // A decoration held on the cursor is cleared a tick after even a refused click.
        steve.setItemOnCursor(steve.getOpenMenu().getItem(45).clone());
        run("click Steve 0", "wait 1");
        assertEquals(Material.AIR, steve.getItemOnCursor().getType());
    }

    @Test
    void maxPagesComeFromPermissionsThenTheDefault() throws Exception {
        run("join Bob");
        Player bob = (Player) Bukkit.getOfflinePlayer("Bob");
        // With no use.N permission the config default applies, read again at each call.
        assertEquals(1, StorageMenuManager.getMaxPages(bob, plugin()));
        plugin().getConfigManager().getConfig().set("settings.default-pages", 5);
        assertEquals(5, StorageMenuManager.getMaxPages(bob, plugin()));
        run("perm Bob vstorage.use.3 true", "perm Bob vstorage.use.2 true");
        assertEquals(3, StorageMenuManager.getMaxPages(bob, plugin()), "the highest use.N wins over a higher default");
        run("perm Bob vstorage.use.all true");
        // use.all gives the full 16.
        assertEquals(16, StorageMenuManager.getMaxPages(bob, plugin()));
    }

    @Test
    void contentSlotsAreTheUnprotectedOnes() {
        // The content slots are exactly the unprotected ones, in ascending order, 28 of the 54.
        int[] unprotected = java.util.stream.IntStream.range(0, 54).filter(slot -> !StorageMenuManager.isProtectedSlot(slot)).toArray();
        assertArrayEquals(unprotected, StorageMenuManager.CONTENT_SLOTS);
        assertEquals(28, Arrays.stream(StorageMenuManager.CONTENT_SLOTS).distinct().count());
    }

    @Test
    void loadSkipsKeysThatAreNotUuidsAndPagesOutsideTheRange() throws Exception {
        UUID uuid = UUID.randomUUID();
        server.console("stop");
        // The file is written while the server is stopped; of its entries only page 1 of the real
        // id loads, while the key that is not an id and pages 0 and 17 are skipped.
        Files.writeString(dataFile("storage-data.yml").toPath(), "players:\n"
                + "  not-a-uuid:\n    page1:\n      slot0: {'==': ItemStack, type: STONE, amount: 1}\n"
                + "  " + uuid + ":\n"
                + "    page0:\n      slot0: {'==': ItemStack, type: DIRT, amount: 1}\n"
                + "    page1:\n      slot3: {'==': ItemStack, type: DIAMOND, amount: 2}\n"
                + "    page17:\n      slot0: {'==': ItemStack, type: DIRT, amount: 1}\n");
        startServer();
        ItemStack loaded = plugin().getDataManager().getPage(uuid, 1)[3];
        assertEquals(Material.DIAMOND, loaded.getType());
        assertEquals(2, loaded.getAmount());
        // getPage still answers for pages 0 and 17, with nothing in slot 0.
        assertNull(plugin().getDataManager().getPage(uuid, 0)[0]);
        assertNull(plugin().getDataManager().getPage(uuid, 17)[0]);
    }
}
