/*
 * Holds each player's storage in memory as page number mapped to a 28-slot item array, and mirrors
 * it to storage-data.yml under keys of the form players.<uuid>.pageN.slotM. load fills memory from
 * the file and must run first, since it also sets dataFile and dataConfig, which both save methods
 * use. getPage and setPage only touch memory; savePlayer and saveAll copy memory into the YAML
 * configuration and then write the file.
 */
package cloud.evdazo.vstorage.managers;

import cloud.evdazo.vstorage.VStorage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class StorageDataManager {

    private final VStorage plugin;
    private final Map<UUID, Map<Integer, ItemStack[]>> storageData = new HashMap<>();
    private File dataFile;
    private YamlConfiguration dataConfig;

    public StorageDataManager(VStorage plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // If the file cannot be created, the error is logged and loading still goes on with an
        // empty configuration.
        dataFile = new File(plugin.getDataFolder(), "storage-data.yml");
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create storage-data.yml: " + e.getMessage());
            }
        }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);

        if (dataConfig.contains("players")) {
            // A key that is not a valid UUID throws IllegalArgumentException and is skipped, while
            // the other players still load.
            for (String uuidStr : dataConfig.getConfigurationSection("players").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    Map<Integer, ItemStack[]> pages = new HashMap<>();

                    // Only pages 1..16 and slots 0..27 are read, so with UUID u, page 2 slot 5 is
                    // read from players.u.page2.slot5; any other keys stay in the file but are not
                    // loaded.
                    for (int page = 1; page <= 16; page++) {
                        String path = "players." + uuidStr + ".page" + page;
                        if (dataConfig.contains(path)) {
                            ItemStack[] items = new ItemStack[28];
                            for (int slot = 0; slot < 28; slot++) {
                                if (dataConfig.contains(path + ".slot" + slot)) {
                                    items[slot] = dataConfig.getItemStack(path + ".slot" + slot);
                                }
                            }
                            pages.put(page, items);
                        }
                    }
                    storageData.put(uuid, pages);
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    public void saveAll() {
        for (Map.Entry<UUID, Map<Integer, ItemStack[]>> playerEntry : storageData.entrySet()) {
            String uuidStr = playerEntry.getKey().toString();
            for (Map.Entry<Integer, ItemStack[]> pageEntry : playerEntry.getValue().entrySet()) {
                int page = pageEntry.getKey();
                ItemStack[] items = pageEntry.getValue();
                String path = "players." + uuidStr + ".page" + page;
                for (int slot = 0; slot < items.length; slot++) {
                    // Setting a slot path to null removes that key, so slots emptied in memory
                    // also disappear from the file.
                    if (items[slot] != null) {
                        dataConfig.set(path + ".slot" + slot, items[slot]);
                    } else {
                        dataConfig.set(path + ".slot" + slot, null);
                    }
                }
            }
        }
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save storage data: " + e.getMessage());
        }
    }

    public void savePlayer(UUID uuid) {
        if (!storageData.containsKey(uuid)) return;
        String uuidStr = uuid.toString();
        Map<Integer, ItemStack[]> pages = storageData.get(uuid);

        for (Map.Entry<Integer, ItemStack[]> pageEntry : pages.entrySet()) {
            int page = pageEntry.getKey();
            ItemStack[] items = pageEntry.getValue();
            String path = "players." + uuidStr + ".page" + page;
            for (int slot = 0; slot < items.length; slot++) {
                // Passing a null item removes the key, the same effect as the null branch in
                // saveAll.
                dataConfig.set(path + ".slot" + slot, items[slot]);
            }
        }
        try {
            dataConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player storage: " + e.getMessage());
        }
    }

    /**
     * An unknown player or page gets a new empty 28-slot array stored in the map, so the caller
     * always receives the stored array and never null.
     */
    public ItemStack[] getPage(UUID uuid, int page) {
        return storageData
                .computeIfAbsent(uuid, k -> new HashMap<>())
                .computeIfAbsent(page, k -> new ItemStack[28]);
    }

    /**
     * Replaces the whole page array, which is not written to disk until savePlayer or saveAll
     * runs.
     */
    public void setPage(UUID uuid, int page, ItemStack[] items) {
        storageData.computeIfAbsent(uuid, k -> new HashMap<>()).put(page, items);
    }
}
