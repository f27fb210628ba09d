// Stand-in for the Bukkit API, not the real one: YAML files through SnakeYAML. ItemStacks are
// written as maps marked "==: ItemStack" and read back as ItemStacks.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    private static final String ITEM_MARK = "ItemStack";

    /** Errors are logged and give an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("YamlConfiguration").severe("Cannot load " + file + ": " + e.getMessage());
            return new YamlConfiguration();
        }
    }

    /**
     * A YAML syntax error thrown here as a runtime exception, whereas Bukkit's loader logs it and
     * returns an empty configuration.
     */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        Object root = new Yaml().load(reader);
        if (root instanceof Map<?, ?> map) fill(config, map);
        return config;
    }

    @SuppressWarnings("unchecked")
    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        map.forEach((key, value) -> {
            // Only maps marked ItemStack become objects; any other marked map is read as a plain
            // section, whereas Bukkit rebuilds every registered serializable type.
            if (value instanceof Map<?, ?> child && ITEM_MARK.equals(child.get("=="))) {
                section.set(String.valueOf(key), ItemStack.deserialize((Map<String, Object>) child));
            } else if (value instanceof Map<?, ?> child) {
                ConfigurationSection inner = new ConfigurationSection();
                fill(inner, child);
                section.set(String.valueOf(key), inner);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        return new Yaml(options).dump(plain(this));
    }

    private static Object plain(Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (value instanceof ConfigurationSection section) {
            for (String key : section.getKeys(false)) map.put(key, plain(section.get(key, null)));
        } else if (value instanceof ItemStack item) {
            map.put("==", ITEM_MARK);
            map.putAll(item.serialize());
        } else {
            return value;
        }
        return map;
    }
}
