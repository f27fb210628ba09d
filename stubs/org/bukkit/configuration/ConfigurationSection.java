// Stand-in for the Bukkit API, not the real one: nested sections addressed by dotted paths, with
// defaults that the getters without a default of their own fall back to.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();
    protected ConfigurationSection defaults;

    /** The keys of this section; the stand-in lists no deeper keys, as vStorage asks for none. */
    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(values.keySet()); }

    public Object get(String path) { return get(path, defaults == null ? null : defaults.get(path)); }

    /** An unset path gives def; the defaults are not asked. */
    public Object get(String path, Object def) {
        String[] keys = path.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.values.get(keys[i]) instanceof ConfigurationSection child)) return def;
            section = child;
        }
        Object value = section.values.get(keys[keys.length - 1]);
        return value != null ? value : def;
    }

    /** Creates the sections on the way; a null value removes the path. */
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        ConfigurationSection section = this;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.values.get(keys[i]);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new ConfigurationSection();
                section.values.put(keys[i], child);
            }
            section = (ConfigurationSection) child;
        }
        if (value == null) section.values.remove(keys[keys.length - 1]);
        else section.values.put(keys[keys.length - 1], value);
    }

    public boolean contains(String path) { return get(path) != null; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        Object def = defaults == null ? null : defaults.get(path);
        return getString(path, def == null ? null : def.toString());
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : null;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    /** An unset path, or one that holds no list, gives an empty list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) list.forEach(o -> out.add(String.valueOf(o)));
        return out;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }
}
