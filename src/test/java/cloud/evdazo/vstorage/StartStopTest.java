/*
 * Starts the plugin on an empty folder and checks that the default files are written, that both
 * command names open the first page with its border and close button, and that a page changed in
 * memory is written to storage-data.yml on stop.
 */
package cloud.evdazo.vstorage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class StartStopTest extends StandInTest {

    @Test
    void loadsFromPluginYmlOpensTheMenuAndSavesOnStop() throws Exception {
        for (String name : new String[]{"Plugin Config/config.yml", "Plugin Config/messages.yml", "Plugin Config/webhook.yml", "storage-data.yml"}) {
            assertTrue(dataFile(name).isFile(), name);
        }

        String shown = run("join Steve", "Steve: /vstorage", "show Steve");
        assertTrue(shown.contains("[Steve] §8[§a§lvStorage§8] §aOpened storage page §f1§a."), shown);
        assertTrue(shown.contains("[menu] §a§lvStorage §8| §7Page 1§8/§71"), shown);
        assertTrue(shown.contains("49: BARRIER x1"), shown);
        assertTrue(shown.contains("0: LIME_STAINED_GLASS_PANE"), shown);
        assertTrue(run("Steve: /vs").contains("Opened storage page"));

        // The stack is written straight into page 2's array with no menu open, so only the save at
        // stop can put it on disk.
        plugin().getDataManager().getPage(Bukkit.getOfflinePlayer("Steve").getUniqueId(), 2)[0] = new ItemStack(Material.DIAMOND, 3);
        assertFalse(server.console("stop"));
        String saved = Files.readString(dataFile("storage-data.yml").toPath());
        assertTrue(saved.contains("type: DIAMOND") && saved.contains("amount: 3"), saved);
    }
}
