package cloud.evdazo.vstorage.utils;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Name lookups are exact, and a plugin that is installed but disabled counts as absent.
 */
public class PluginDetector {

    /** Returns true if vTrash is installed and enabled. */
    public static boolean hasVTrash() {
        Plugin p = Bukkit.getPluginManager().getPlugin("vTrash");
        return p != null && p.isEnabled();
    }

    /** Returns true if vEssentials is not installed or not enabled. */
    public static boolean missingVEssentials() {
        // Inverted sense: true when vEssentials is absent or disabled.
        Plugin p = Bukkit.getPluginManager().getPlugin("vEssentials");
        return p == null || !p.isEnabled();
    }
}
