/*
 * Loads webhook settings from a YAML file in the plugin's data folder, with the bundled copy
 * attached as defaults, and turns three kinds of events (plugin log lines, executed commands and
 * stored items) into JSON embed posts. Each send method checks the master switch, its type's
 * enabled flag and URL, and any type-specific filter. It then appends one JSON field per enabled
 * show-* option, strips the trailing comma and passes the result to sendEmbed, which performs the
 * HTTP POST on an asynchronous scheduler task. The load method must run before any other method,
 * because webhookConfig and webhookFile stay null until it does. The setters change the in-memory
 * config and write it back to disk at once.
 */
package cloud.evdazo.vstorage.managers;

import cloud.evdazo.vstorage.VStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class WebhookManager {

    // Embed colors
    private static final int COLOR_LOGS     = 0x2ECC71; // Green
    private static final int COLOR_COMMANDS = 0xE67E22; // Orange
    private static final int COLOR_ITEMS    = 0x57F287; // Green

    // Embed titles
    private static final String TITLE_LOGS     = "📋 vStorage — Plugin Log";
    private static final String TITLE_COMMANDS = "⚡ vStorage — Command Executed";
    private static final String TITLE_ITEMS    = "📦 vStorage — Items Stored";

    // Footer
    private static final String FOOTER = "vStorage • site.example";

    /**
     * Supplies the data folder, bundled resources, logger, scheduler and server info used
     * throughout.
     */
    private final VStorage plugin;

    /**
     * Null until load runs; the setters mutate it and save writes it back to webhookFile.
     */
    private FileConfiguration webhookConfig;
    private File webhookFile;

    public WebhookManager(VStorage plugin) {
        this.plugin = plugin;
    }

    // ════════════════════════════════════════════════════════════════════════════
    // CONFIG LOAD / RELOAD / SAVE
    // ════════════════════════════════════════════════════════════════════════════

    public void load() {
        File configFolder = new File(plugin.getDataFolder(), "Plugin Config");
        if (!configFolder.exists()) configFolder.mkdirs();

        webhookFile = new File(configFolder, "webhook.yml");
        // saveResource with replace=false only copies the bundled file when none exists, so a
        // user's edited webhook.yml is never overwritten here.
        if (!webhookFile.exists()) {
            plugin.saveResource("Plugin Config/webhook.yml", false);
        }

        webhookConfig = YamlConfiguration.loadConfiguration(webhookFile);
        // The bundled copy becomes the defaults layer, so keys missing from the user's file can
        // still be resolved from the shipped values.
        InputStream defaultStream = plugin.getResource("Plugin Config/webhook.yml");
        if (defaultStream != null) {
            webhookConfig.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8)
            ));
        }
    }

    /**
     * Builds a new config object from the file, so any value that failed to save since the last
     * successful save is lost.
     */
    public void reload() {
        load();
    }

    public boolean isMasterEnabled() {
        // The fallback of true means webhooks stay on unless the key is explicitly false.
        return webhookConfig.getBoolean("vStorage", true);
    }

    public void setMasterEnabled(boolean enabled) {
        webhookConfig.set("vStorage", enabled);
        save();
    }

    /**
     * Sets the webhook URL for a given type ("logs", "commands", "items").
     * @return true if type was valid and config saved.
     */
    public boolean setUrl(String type, String url) {
        // Only the type is checked; the URL is stored as given and is first used when a send opens
        // a connection.
        if (!isValidType(type)) return false;
        webhookConfig.set(type + ".url", url);
        return save();
    }

    /**
     * Removes the webhook URL for a given type.
     * @return true if type was valid and config saved.
     */
    public boolean removeUrl(String type) {
        if (!isValidType(type)) return false;
        // Blanks the URL instead of deleting the key; getUrl and every send method treat an empty
        // URL as "no webhook configured".
        webhookConfig.set(type + ".url", "");
        return save();
    }

    public String getUrl(String type) {
        // Returns an empty string rather than null, so callers can test isEmpty without a null
        // check.
        return webhookConfig.getString(type + ".url", "");
    }

    /** @return true if type is one of "logs", "commands", "items" */
    public boolean isValidType(String type) {
        // Case-sensitive, so "Logs" is rejected; type must not be null.
        return type.equals("logs") || type.equals("commands") || type.equals("items");
    }

    /**
     * On IOException the in-memory value is already changed but the file is not, and false is
     * returned to the caller.
     */
    private boolean save() {
        try {
            webhookConfig.save(webhookFile);
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save webhook.yml: " + e.getMessage());
            return false;
        }
    }

    // ════════════════════════════════════════════════════════════════════════════
    // PUBLIC SEND METHODS
    // ════════════════════════════════════════════════════════════════════════════

    public void sendLogEvent(String event) {
        if (!isMasterEnabled() || !webhookConfig.getBoolean("logs.enabled", true)) return;
        String url = getUrl("logs");
        if (url.isEmpty()) return;

        StringBuilder sb = new StringBuilder();
        String path = "logs.embed.fields.";

        // Every field() result ends with a comma, and trim at the end removes the last one; if
        // every flag is off, the embed gets an empty fields array.
        if (webhookConfig.getBoolean(path + "show-event",         true)) sb.append(field("Event",   event, true));
        if (webhookConfig.getBoolean(path + "show-server-name",   true)) sb.append(field("Server",  plugin.getServer().getName(), true));
        if (webhookConfig.getBoolean(path + "show-plugin-version",true)) sb.append(field("Version", "v" + plugin.getDescription().getVersion(), true));
        // Sends epoch seconds in a <t:seconds:F> tag rather than a preformatted date string.
        if (webhookConfig.getBoolean(path + "show-time",          true)) sb.append(field("Time",    "<t:" + Instant.now().getEpochSecond() + ":F>", false));

        String username = webhookConfig.getString("logs.username",   "vStorage Logs");
        String avatar   = webhookConfig.getString("logs.avatar-url", "");
        sendEmbed(url, username, avatar, TITLE_LOGS, COLOR_LOGS, trim(sb.toString()));
    }

    public void sendCommandEvent(Player player, String commandUsed, String subcommand,
                                  int pageOpened, String viewingOther) {
        if (!isMasterEnabled() || !webhookConfig.getBoolean("commands.enabled", true)) return;
        String url = getUrl("commands");
        if (url.isEmpty()) return;

        // Check ignore-subcommands list
        List<String> ignoreList = webhookConfig.getStringList("commands.ignore-subcommands");
        // An empty subcommand is never filtered, and matching ignores case, so with ignore list
        // [reload] the subcommand "RELOAD" sends nothing.
        if (!subcommand.isEmpty() && ignoreList.stream().anyMatch(s -> s.equalsIgnoreCase(subcommand))) {
            return; // Silently skip
        }

        StringBuilder sb = new StringBuilder();
        String path = "commands.embed.fields.";

        if (webhookConfig.getBoolean(path + "show-player-name",  true))  sb.append(field("Player",   player.getName(), true));
        if (webhookConfig.getBoolean(path + "show-player-uuid",  true))  sb.append(field("UUID",     "`" + player.getUniqueId() + "`", false));
        if (webhookConfig.getBoolean(path + "show-command-used", true))  sb.append(field("Command",  "`" + commandUsed + "`", true));
        if (webhookConfig.getBoolean(path + "show-page-opened",  true))  sb.append(field("Page",     String.valueOf(pageOpened), true));
        // Requires both the flag and a non-empty name; callers must pass an empty string, not
        // null, when no other player is viewed.
        if (webhookConfig.getBoolean(path + "show-viewing-other",true) && !viewingOther.isEmpty()) sb.append(field("Viewing Player", viewingOther, true));
        if (webhookConfig.getBoolean(path + "show-world",        true))  sb.append(field("World",    player.getWorld().getName(), true));
        if (webhookConfig.getBoolean(path + "show-location",     true))  sb.append(field("Location", loc(player), true));
        if (webhookConfig.getBoolean(path + "show-time",         true))  sb.append(field("Time",     "<t:" + Instant.now().getEpochSecond() + ":F>", false));

        String username = webhookConfig.getString("commands.username",   "vStorage Commands");
        String avatar   = webhookConfig.getString("commands.avatar-url", "");
        sendEmbed(url, username, avatar, TITLE_COMMANDS, COLOR_COMMANDS, trim(sb.toString()));
    }

    public void sendItemsStoredEvent(Player player, int page, List<ItemStack> storedItems) {
        if (!isMasterEnabled() || !webhookConfig.getBoolean("items.enabled", true)) return;
        String url = getUrl("items");
        if (url.isEmpty()) return;

        // Minimum items threshold
        int minItems = webhookConfig.getInt("items.min-items-to-trigger", 0);
        // The default of 0 lets every call through, even with an empty list; with a minimum of 3
        // and 2 items, nothing is sent.
        if (storedItems.size() < minItems) return;

        StringBuilder sb = new StringBuilder();
        String path = "items.embed.fields.";

        if (webhookConfig.getBoolean(path + "show-player-name",  true)) sb.append(field("Player",      player.getName(), true));
        if (webhookConfig.getBoolean(path + "show-player-uuid",  true)) sb.append(field("UUID",        "`" + player.getUniqueId() + "`", false));
        if (webhookConfig.getBoolean(path + "show-page-number",  true)) sb.append(field("Page",        String.valueOf(page), true));
        if (webhookConfig.getBoolean(path + "show-item-count",   true)) sb.append(field("Total Items", String.valueOf(storedItems.size()), true));
        if (webhookConfig.getBoolean(path + "show-item-list",    true)) sb.append(field("Item List",   buildItemList(storedItems), false));
        if (webhookConfig.getBoolean(path + "show-world",        true)) sb.append(field("World",       player.getWorld().getName(), true));
        if (webhookConfig.getBoolean(path + "show-time",         true)) sb.append(field("Time",        "<t:" + Instant.now().getEpochSecond() + ":F>", false));

        String username = webhookConfig.getString("items.username",   "vStorage Tracker");
        String avatar   = webhookConfig.getString("items.avatar-url", "");
        sendEmbed(url, username, avatar, TITLE_ITEMS, COLOR_ITEMS, trim(sb.toString()));
    }

    // ════════════════════════════════════════════════════════════════════════════
    // CORE SENDER
    // ════════════════════════════════════════════════════════════════════════════

    private void sendEmbed(String webhookUrl, String username, String avatarUrl,
                            String title, int color, String fieldsJson) {
        // All config reads happen on the calling thread before this point; the async task only
        // uses its captured arguments, so the HTTP round-trip does not block the caller.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // When no avatar is set, the avatar_url key is left out of the payload entirely.
                String avatar = (avatarUrl != null && !avatarUrl.isEmpty())
                        ? ",\"avatar_url\":\"" + esc(avatarUrl) + "\""
                        : "";

                // fieldsJson is inserted unescaped because field() already escaped each name and
                // value; the timestamp is Instant's ISO-8601 text.
                String payload = "{"
                        + "\"username\":\"" + esc(username) + "\""
                        + avatar
                        + ",\"embeds\":[{"
                        + "\"title\":\"" + esc(title) + "\","
                        + "\"color\":" + color + ","
                        + "\"fields\":[" + fieldsJson + "],"
                        + "\"footer\":{\"text\":\"" + esc(FOOTER) + "\"},"
                        + "\"timestamp\":\"" + Instant.now() + "\""
                        + "}]}";

                // Connect and read timeouts are 5 seconds each, which caps how long a slow
                // endpoint can hold the async task.
                HttpURLConnection conn = (HttpURLConnection) new URL(webhookUrl).openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                // The output stream is closed before getResponseCode, so the request body is
                // complete before the response is read.
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(payload.getBytes(StandardCharsets.UTF_8));
                }

                int code = conn.getResponseCode();
                // Both 200 and 204 count as success; any other status is logged once and not
                // retried.
                if (code != 204 && code != 200) {
                    plugin.getLogger().warning("[Webhook] HTTP " + code);
                }
                conn.disconnect();

            } catch (Exception e) {
                // Catches every exception, including a malformed URL from the config, so a bad
                // setting only produces a warning.
                plugin.getLogger().warning("[Webhook] Error: " + e.getMessage());
            }
        });
    }

    // ════════════════════════════════════════════════════════════════════════════
    // HELPERS
    // ════════════════════════════════════════════════════════════════════════════

    private String field(String name, String value, boolean inline) {
        // The trailing comma is always present so fields can be concatenated; trim removes the
        // final one.
        return "{\"name\":\"" + esc(name) + "\",\"value\":\"" + esc(value) + "\",\"inline\":" + inline + "},";
    }

    private String trim(String s) {
        // Removes at most one trailing comma, which matches the single comma each field() adds.
        return s.endsWith(",") ? s.substring(0, s.length() - 1) : s;
    }

    private String esc(String s) {
        if (s == null) return "";
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // a"b becomes a\"b, newlines become \n, and carriage returns are dropped.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "");
    }

    private String loc(Player p) {
        // The (int) cast truncates toward zero: 12.9 becomes 12 and -3.7 becomes -3.
        return "X:" + (int)p.getLocation().getX()
                + " Y:" + (int)p.getLocation().getY()
                + " Z:" + (int)p.getLocation().getZ();
    }

    private String buildItemList(List<ItemStack> items) {
        // An empty list shows "None" instead of an empty field value.
        if (items.isEmpty()) return "None";
        StringBuilder sb = new StringBuilder();
        for (ItemStack item : items) {
            // A custom display name takes priority over the material name.
            String name = item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                    ? item.getItemMeta().getDisplayName()
                    : fmtMaterial(item.getType().name());
            sb.append("• ").append(name).append(" x").append(item.getAmount()).append("\n");
        }
        String r = sb.toString();
        // Caps the list at 900 characters; a 950-character list keeps its first 900 characters
        // plus the truncated marker, and the cut can fall mid-line.
        return r.length() > 900 ? r.substring(0, 900) + "\n*(truncated)*" : r;
    }

    private String fmtMaterial(String mat) {
        // DIAMOND_SWORD becomes "diamond sword" and then "Diamond Sword"; the empty check skips
        // blanks left by consecutive underscores.
        String[] words = mat.toLowerCase().replace("_", " ").split(" ");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (!w.isEmpty())
                sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(" ");
        }
        // trim drops the space appended after the last word.
        return sb.toString().trim();
    }

    // ── Getters ──────────────────────────────────────────────────────────────────

    public FileConfiguration getWebhookConfig() { return webhookConfig; }
}
