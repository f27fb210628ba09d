/*
 * Starts the plugin by creating the config, storage-data and webhook managers, loading saved pages
 * and webhook settings, then registering the menu listener and routing the vstorage command's
 * execution and tab completion to a single StorageCommand. Other classes reach these shared
 * objects through the getters. On shutdown, players the listener tracks as viewing a menu have it
 * closed before every page is saved.
 */
package cloud.evdazo.vstorage;

import cloud.evdazo.vstorage.commands.StorageCommand;
import cloud.evdazo.vstorage.listeners.StorageMenuListener;
import cloud.evdazo.vstorage.managers.ConfigManager;
import cloud.evdazo.vstorage.managers.StorageDataManager;
import cloud.evdazo.vstorage.managers.WebhookManager;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class: creates the managers, registers the menu listener and hands /vstorage to
 * StorageCommand.
 */
public class VStorage extends JavaPlugin {

    private ConfigManager configManager;
    private StorageDataManager dataManager;
    private WebhookManager webhookManager;
    private StorageMenuListener menuListener;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        dataManager = new StorageDataManager(this);
        // Saved pages are read before any listener or command is registered.
        dataManager.load();
        webhookManager = new WebhookManager(this);
        webhookManager.load();

        menuListener = new StorageMenuListener(this);
        getServer().getPluginManager().registerEvents(menuListener, this);

        StorageCommand storageCommand = new StorageCommand(this);
        // getCommand gives null for a name not declared in plugin.yml, so vstorage must be
        // declared there.
        PluginCommand command = getCommand("vstorage");
        command.setExecutor(storageCommand);
        command.setTabCompleter(storageCommand);
    }

    @Override
    public void onDisable() {
        // A menu still open is closed first, so that its close handler saves the page.
        if (menuListener != null) {
            for (Player player : getServer().getOnlinePlayers()) {
                // Only tracked viewers are closed; other players' inventories are left as they
                // are.
                if (menuListener.getViewerData().containsKey(player.getUniqueId())) player.closeInventory();
            }
        }
        // Null when onEnable failed before the data was loaded.
        if (dataManager != null) dataManager.saveAll();
    }

    public ConfigManager getConfigManager() { return configManager; }

    public StorageDataManager getDataManager() { return dataManager; }

    public WebhookManager getWebhookManager() { return webhookManager; }

    public StorageMenuListener getMenuListener() { return menuListener; }
}
