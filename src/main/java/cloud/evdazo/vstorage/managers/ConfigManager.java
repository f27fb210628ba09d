package cloud.evdazo.vstorage.managers;

import cloud.evdazo.vstorage.VStorage;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads Plugin Config/config.yml and Plugin Config/messages.yml, and turns their colour codes
 * into chat colours.
 */
public class ConfigManager {

    private final VStorage plugin;

    private FileConfiguration config;
    private FileConfiguration messages;

    public ConfigManager(VStorage plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        config = load("config.yml");
        messages = load("messages.yml");
    }

    /**
     * Copies the bundled file only when none exists, and lays the bundled copy under the loaded
     * file as defaults, as WebhookManager does for webhook.yml.
     */
    private FileConfiguration load(String name) {
        String path = "Plugin Config/" + name;
        File file = new File(plugin.getDataFolder(), path);
        if (!file.exists()) {
            plugin.saveResource(path, false);
        }
        FileConfiguration loaded = YamlConfiguration.loadConfiguration(file);
        InputStream defaultStream = plugin.getResource(path);
        if (defaultStream != null) {
            loaded.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8)
            ));
        }
        return loaded;
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Prefix and message, with each placeholder of the pairs replaced by the value after it. For
     * example ("%page%", "3") turns %page% into 3.
     */
    public String getMessage(String key, String... placeholderValuePairs) {
        String message = text("prefix") + text(key);
        for (int i = 0; i + 1 < placeholderValuePairs.length; i += 2) {
            message = message.replace(placeholderValuePairs[i], placeholderValuePairs[i + 1]);
        }
        return colorize(message);
    }

    /** The message without the prefix. */
    public String getRawMessage(String key) {
        return colorize(text(key));
    }

    public List<String> getMessageList(String key) {
        List<String> lines = messages.getStringList(key);
        lines.replaceAll(this::colorize);
        return lines;
    }

    // A key missing from both the file and the bundled copy reads as empty.
    private String text(String key) {
        return Objects.requireNonNullElse(messages.getString(key), "");
    }
}
