/*
 * Runs the storage command for players. With no arguments or a page number it opens the sender's
 * own storage page. With a player name, or a page number followed by a name, it opens another
 * player's storage. The keywords help, reload and features show help, reload the configuration,
 * and manage Discord webhook URLs by type. onCommand checks the base permission first, then
 * dispatches on the first argument; it sends command and log events through WebhookManager and
 * opens menus through StorageMenuManager. onTabComplete follows the same argument layout and
 * permission split, with filter doing case-insensitive prefix matching.
 */
package cloud.evdazo.vstorage.commands;

import cloud.evdazo.vstorage.VStorage;
import cloud.evdazo.vstorage.managers.ConfigManager;
import cloud.evdazo.vstorage.managers.StorageMenuManager;
import cloud.evdazo.vstorage.managers.WebhookManager;
import cloud.evdazo.vstorage.utils.PluginDetector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as both the executor and the tab completer. Its only instance state is the plugin
 * reference, and managers are fetched from it on each call, so after a reload every call sees the
 * current manager objects.
 */
public class StorageCommand implements CommandExecutor, TabCompleter {

    private final VStorage plugin;
    /**
     * Used only for tab suggestions; command handling validates types through wh.isValidType, so
     * the two lists must be kept in step by hand.
     */
    private static final List<String> WEBHOOK_TYPES = Arrays.asList("logs", "commands", "items");

    public StorageCommand(VStorage plugin) {
        this.plugin = plugin;
    }

    /**
     * Operator status alone is enough. This gates the features subcommand, the admin section of
     * help and the admin tab suggestions. Reload is checked separately against vstorage.reload.
     */
    private boolean isAdmin(Player player) {
        return player.isOp() || player.hasPermission("vstorage.admin");
    }

    /**
     * Every path returns true, so Bukkit never prints the command's usage string; all feedback
     * comes from the messages sent here.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders are rejected up front because every branch needs a Player for
        // permission checks, menus and event logging.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getConfigManager().colorize("&cOnly players can use this command!"));
            return true;
        }

        ConfigManager cfg = plugin.getConfigManager();
        WebhookManager wh = plugin.getWebhookManager();

        // vstorage.use is required for every form of the command, including help and reload,
        // before any argument is looked at.
        if (!player.hasPermission("vstorage.use")) {
            player.sendMessage(cfg.getMessage("no-permission"));
            return true;
        }

        if (args.length == 0) {
            // The command event is sent with page 1 and an empty target before openForSelf runs,
            // so it is logged even if that page is then refused.
            wh.sendCommandEvent(player, "/" + label, "", 1, "");
            openForSelf(player, 1, cfg, label);
            return true;
        }

        switch (args[0].toLowerCase()) {

            case "help" -> sendHelp(player, label);

            case "reload" -> {
                if (!player.hasPermission("vstorage.reload")) {
                    player.sendMessage(cfg.getMessage("no-permission"));
                    return true;
                }
                // If cfg.reload throws, wh.reload is skipped. Any exception from either call ends
                // in reload-failed for the player and a severe log line, and the log event is sent
                // only after both calls return.
                try {
                    cfg.reload();
                    wh.reload();
                    player.sendMessage(cfg.getMessage("reload-success"));
                    wh.sendLogEvent("🔄 RELOADED by " + player.getName());
                } catch (Exception e) {
                    player.sendMessage(cfg.getMessage("reload-failed"));
                    plugin.getLogger().severe("Reload error: " + e.getMessage());
                }
            }

            case "features" -> {
                if (!isAdmin(player)) {
                    player.sendMessage(cfg.getMessage("no-permission"));
                    return true;
                }

                // The second argument must be "webhook", in any case; a missing or different word
                // shows the feature usage instead.
                if (args.length < 2 || !args[1].equalsIgnoreCase("webhook")) {
                    sendFeaturesUsage(player, label);
                    return true;
                }

                // /<label> features webhook <subcommand>
                if (args.length < 3) {
                    sendWebhookUsage(player, label);
                    return true;
                }

                switch (args[2].toLowerCase()) {

                    case "enable" -> {
                        wh.setMasterEnabled(true);
                        player.sendMessage(cfg.colorize("&8[&a&lvStorage&8] &aWebhook system &2&lenabled&a!"));
                        wh.sendLogEvent("🟢 WEBHOOK ENABLED by " + player.getName());
                    }

                    case "disable" -> {
                        // Unlike enable, disabling sends no log event.
                        wh.setMasterEnabled(false);
                        player.sendMessage(cfg.colorize("&8[&a&lvStorage&8] &cWebhook system &4&ldisabled&c!"));
                    }

                    case "add" -> {
                        // /<label> features webhook add <type> <url>
                        if (args.length < 5) {
                            player.sendMessage(cfg.colorize("&8[&a&lvStorage&8] &cUsage: &f/" + label + " features webhook add <logs|commands|items> <webhook_url>"));
                            player.sendMessage(cfg.colorize("&7Example: &f/" + label + " features webhook add logs https://discord.com/api/webhooks/..."));
                            return true;
                        }

                        String type = args[3].toLowerCase();
                        if (!wh.isValidType(type)) {
                            player.sendMessage(cfg.colorize("&cInvalid type! Use: &flogs&c, &fcommands&c, or &fitems"));
                            return true;
                        }

                        // Already has a webhook for this type?
                        String existingUrl = wh.getUrl(type);
                        if (!existingUrl.isEmpty()) {
                            player.sendMessage(cfg.colorize("&8[&a&lvStorage&8] &eA webhook for &f" + type + " &ealready exists! Use &f/" + label + " features webhook update " + type + " <url> &eto update it."));
                            return true;
                        }

                        String url = args[4];
                        if (!isValidWebhookUrl(url)) {
                            player.sendMessage(cfg.colorize("&cThat doesn't look like a valid Discord webhook URL!"));
                            player.sendMessage(cfg.colorize("&7It should start with: &fhttps://discord.com/api/webhooks/"));
                            return true;
                        }

                        // A false result from setUrl means the URL was not saved; the player is
                        // told to check the console for details.
                        if (wh.setUrl(type, url)) {
                            player.sendMessage(cfg.colorize("&8[&a&lvStorage&8] &a✔ Webhook for &2" + type + " &aadded successfully!"));
                            wh.sendLogEvent("🔗 WEBHOOK ADDED [" + type.toUpperCase() + "] by " + player.getName());
                        } else {
                            player.sendMessage(cfg.colorize("&cFailed to save webhook! Check console."));
                        }
                    }

                    case "update" -> {
                        // /<label> features webhook update <type> <url>
                        if (args.length < 5) {
                            player.sendMessage(cfg.colorize("&8[&a&lvStorage&8] &cUsage: &f/" + label + " features webhook update <logs|commands|items> <new_webhook_url>"));
                            return true;
                        }

                        String type = args[3].toLowerCase();
                        if (!wh.isValidType(type)) {
                            player.sendMessage(cfg.colorize("&cInvalid type! Use: &flogs&c, &fcommands&c, or &fitems"));
                            return true;
                        }

                        String url = args[4];
                        if (!isValidWebhookUrl(url)) {
                            player.sendMessage(cfg.colorize("&cThat doesn't look like a valid Discord webhook URL!"));
                            return true;
                        }

                        if (wh.setUrl(type, url)) {
                            player.sendMessage(cfg.colorize("&8[&a&lvStorage&8] &a✔ Webhook for &2" + type + " &aupdated successfully!"));
                            wh.sendLogEvent("✏️ WEBHOOK UPDATED [" + type.toUpperCase() + "] by " + player.getName());
                        } else {
                            player.sendMessage(cfg.colorize("&cFailed to save! Check console."));
                        }
                    }

                    case "remove" -> {
                        // /<label> features webhook remove <type>
                        if (args.length < 4) {
                            player.sendMessage(cfg.colorize("&8[&a&lvStorage&8] &cUsage: &f/" + label + " features webhook remove <logs|commands|items>"));
                            return true;
                        }

                        String type = args[3].toLowerCase();
                        if (!wh.isValidType(type)) {
                            player.sendMessage(cfg.colorize("&cInvalid type! Use: &flogs&c, &fcommands&c, or &fitems"));
                            return true;
                        }

                        // Removal is refused when no URL is stored, so removeUrl is only called
                        // for a type that is set.
                        if (wh.getUrl(type).isEmpty()) {
                            player.sendMessage(cfg.colorize("&8[&a&lvStorage&8] &eNo webhook is set for &f" + type + "&e."));
                            return true;
                        }

                        if (wh.removeUrl(type)) {
                            player.sendMessage(cfg.colorize("&8[&a&lvStorage&8] &a✔ Webhook for &2" + type + " &aremoved!"));
                            wh.sendLogEvent("🗑️ WEBHOOK REMOVED [" + type.toUpperCase() + "] by " + player.getName());
                        } else {
                            player.sendMessage(cfg.colorize("&cFailed to remove! Check console."));
                        }
                    }

                    default -> sendWebhookUsage(player, label);
                }
            }

            // Any other first argument is either a page number or a player name. Traces: "3" opens
            // own page 3; "bob" opens bob's page 1; "3 bob" opens bob's page 3; "bob 3" sends
            // unknown-command.
            default -> {
                try {
                    int page = Integer.parseInt(args[0]);
                    // 1 to 16 is the fixed outer range. The per-player page limit is checked
                    // later, in openForSelf.
                    if (page < 1 || page > 16) {
                        player.sendMessage(cfg.getMessage("invalid-page"));
                        return true;
                    }
                    // "<page> <player>" is handled below
                    if (args.length != 2) {
                        wh.sendCommandEvent(player, "/" + label + " " + page, "", page, "");
                        openForSelf(player, page, cfg, label);
                    }
                } catch (NumberFormatException e) {
                    // A first argument that is not a number is taken as a player name, which needs
                    // vstorage.others.
                    if (!player.hasPermission("vstorage.others")) {
                        player.sendMessage(cfg.getMessage("no-others-permission"));
                        return true;
                    }
                    if (args.length == 1) {
                        wh.sendCommandEvent(player, "/" + label + " " + args[0], "", 1, args[0]);
                        openForOther(player, args[0], 1, cfg);
                    } else {
                        // For a name followed by more arguments; the two-argument block below then
                        // fails to parse the name and adds nothing.
                        player.sendMessage(cfg.getMessage("unknown-command"));
                    }
                }
                // This handles "<page> <player>". The page is parsed and range-checked again
                // because the earlier variable is scoped to the try block.
                if (args.length == 2) {
                    if (!player.hasPermission("vstorage.others")) {
                        player.sendMessage(cfg.getMessage("no-others-permission"));
                        return true;
                    }
                    try {
                        int page = Integer.parseInt(args[0]);
                        if (page < 1 || page > 16) {
                            player.sendMessage(cfg.getMessage("invalid-page"));
                            return true;
                        }
                        wh.sendCommandEvent(player, "/" + label + " " + page + " " + args[1], "", page, args[1]);
                        openForOther(player, args[1], page, cfg);
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        return true;
    }

    private void openForSelf(Player player, int page, ConfigManager cfg, String label) {
        // Example: with a limit of 3, asking for page 5 sends no-page-access with %page% 5 and
        // %max% 3, and no menu opens.
        int maxPages = StorageMenuManager.getMaxPages(player, plugin);
        if (page > maxPages) {
            player.sendMessage(cfg.getMessage("no-page-access", "%page%", String.valueOf(page), "%max%", String.valueOf(maxPages)));
            return;
        }
        player.sendMessage(cfg.getMessage("storage-opened", "%page%", String.valueOf(page)));
        // The owner's UUID and name are passed apart from the viewer, so the same menu code also
        // serves views of other players.
        StorageMenuManager.openStorage(player, player.getUniqueId(), player.getName(), page, plugin);
    }

    private void openForOther(Player viewer, String targetName, int page, ConfigManager cfg) {
        // The lookup by name always returns an object. The played-before and online check rejects
        // names this server has never seen.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            viewer.sendMessage(cfg.getMessage("player-not-found", "%player%", targetName));
            return;
        }
        // getName can be null for such profiles, so the typed name is used for messages and the
        // menu title.
        String displayName = target.getName() != null ? target.getName() : targetName;
        viewer.sendMessage(cfg.getMessage("viewing-other", "%player%", displayName, "%page%", String.valueOf(page)));
        StorageMenuManager.openStorage(viewer, target.getUniqueId(), displayName, page, plugin);
    }

    /**
     * The header and lines come from config, the admin block is fixed text, and the closing lines
     * depend on which other plugins are detected.
     */
    private void sendHelp(Player player, String label) {
        ConfigManager cfg = plugin.getConfigManager();
        player.sendMessage(cfg.getRawMessage("help-header"));
        for (String line : cfg.getMessageList("help-lines")) {
            player.sendMessage(line);
        }
        if (isAdmin(player)) {
            player.sendMessage(cfg.colorize(" "));
            player.sendMessage(cfg.colorize("&8&m--&r &a&lAdmin Commands &8&m--"));
            player.sendMessage(cfg.colorize("&a/" + label + " reload &8- &7Reload config & messages"));
            player.sendMessage(cfg.colorize("&a/" + label + " features webhook enable &8- &7Enable all webhooks"));
            player.sendMessage(cfg.colorize("&a/" + label + " features webhook disable &8- &7Disable all webhooks"));
            player.sendMessage(cfg.colorize("&a/" + label + " features webhook add <logs|commands|items> <url> &8- &7Add a webhook"));
            player.sendMessage(cfg.colorize("&a/" + label + " features webhook update <logs|commands|items> <url> &8- &7Update a webhook"));
            player.sendMessage(cfg.colorize("&a/" + label + " features webhook remove <logs|commands|items> &8- &7Remove a webhook"));
        }
        player.sendMessage(cfg.colorize("&8&m--&r &7Other Plugins &8&m--"));
        // The footer is shown only without vTrash, and the vEssentials line only when that plugin
        // is missing; the last two lines always appear.
        if (!PluginDetector.hasVTrash()) player.sendMessage(cfg.getRawMessage("help-footer"));
        if (PluginDetector.missingVEssentials()) player.sendMessage(cfg.getRawMessage("help-vessentials"));
        player.sendMessage(cfg.getRawMessage("help-footer2"));
        player.sendMessage(cfg.getRawMessage("help-discord"));
    }

    /**
     * Shown when the features subcommand lacks "webhook" as its second argument.
     */
    private void sendFeaturesUsage(Player player, String label) {
        ConfigManager cfg = plugin.getConfigManager();
        player.sendMessage(cfg.colorize("&8[&a&lvStorage&8] &7Features:"));
        player.sendMessage(cfg.colorize("  &a/" + label + " features webhook enable|disable"));
        player.sendMessage(cfg.colorize("  &a/" + label + " features webhook add <logs|commands|items> <url>"));
        player.sendMessage(cfg.colorize("  &a/" + label + " features webhook update <logs|commands|items> <url>"));
        player.sendMessage(cfg.colorize("  &a/" + label + " features webhook remove <logs|commands|items>"));
    }

    /**
     * Shown when the webhook action is missing or not recognised.
     */
    private void sendWebhookUsage(Player player, String label) {
        ConfigManager cfg = plugin.getConfigManager();
        player.sendMessage(cfg.colorize("&8[&a&lvStorage&8] &7Webhook options:"));
        player.sendMessage(cfg.colorize("  &a/" + label + " features webhook enable &8- &7Enable all webhooks"));
        player.sendMessage(cfg.colorize("  &a/" + label + " features webhook disable &8- &7Disable all webhooks"));
        player.sendMessage(cfg.colorize("  &a/" + label + " features webhook add &8<logs|commands|items> <url>"));
        player.sendMessage(cfg.colorize("  &a/" + label + " features webhook update &8<logs|commands|items> <url>"));
        player.sendMessage(cfg.colorize("  &a/" + label + " features webhook remove &8<logs|commands|items>"));
    }

    /**
     * The match is exact and case-sensitive on the scheme and host, and accepts three hostnames.
     */
    private boolean isValidWebhookUrl(String url) {
        return url.startsWith("https://discord.com/api/webhooks/")
                || url.startsWith("https://discordapp.com/api/webhooks/")
                || url.startsWith("https://canary.discord.com/api/webhooks/");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Console senders are never treated as admin, so they only get the non-admin suggestions.
        boolean admin = sender instanceof Player p && isAdmin(p);
        if (args.length == 1) {
            // The first argument offers help, admin keywords, page numbers 1 to 16 matching the
            // command's range, and online player names for those with vstorage.others.
            List<String> opts = new ArrayList<>(List.of("help"));
            if (admin) opts.addAll(List.of("reload", "features"));
            for (int i = 1; i <= 16; i++) opts.add(String.valueOf(i));
            if (sender instanceof Player p && p.hasPermission("vstorage.others"))
                Bukkit.getOnlinePlayers().forEach(pl -> opts.add(pl.getName()));
            return filter(opts, args[0]);
        }
        // Non-admins get suggestions only for the second argument, and only names, matching the
        // "<page> <player>" form.
        if (!admin) {
            if (args.length == 2 && sender instanceof Player p && p.hasPermission("vstorage.others")) {
                List<String> names = new ArrayList<>();
                Bukkit.getOnlinePlayers().forEach(pl -> names.add(pl.getName()));
                return filter(names, args[1]);
            }
            return Collections.emptyList();
        }
        // For admins, suggestions follow the features path one argument at a time: webhook, then
        // the action, then the type.
        if (args.length == 2 && args[0].equalsIgnoreCase("features")) return filter(List.of("webhook"), args[1]);
        if (args.length == 3 && args[0].equalsIgnoreCase("features") && args[1].equalsIgnoreCase("webhook"))
            return filter(List.of("enable", "disable", "add", "update", "remove"), args[2]);
        if (args.length == 4 && args[0].equalsIgnoreCase("features") && args[1].equalsIgnoreCase("webhook")) {
            String sub = args[2].toLowerCase();
            // Only the actions that take a type get type suggestions; enable and disable end here.
            if (sub.equals("add") || sub.equals("update") || sub.equals("remove"))
                return filter(WEBHOOK_TYPES, args[3]);
        }
        if (args.length == 5 && args[0].equalsIgnoreCase("features") && args[1].equalsIgnoreCase("webhook")) {
            String sub = args[2].toLowerCase();
            if (sub.equals("add") || sub.equals("update"))
                return List.of("<discord_webhook_url>");
        }
        // An admin's second argument outside the features path falls back to player names, as for
        // non-admins with vstorage.others.
        if (args.length == 2 && sender instanceof Player p && p.hasPermission("vstorage.others")) {
            List<String> names = new ArrayList<>();
            Bukkit.getOnlinePlayers().forEach(pl -> names.add(pl.getName()));
            return filter(names, args[1]);
        }
        return Collections.emptyList();
    }

    /**
     * Keeps options in their given order whose lowercase form starts with the lowercase partial.
     * An empty partial keeps all of them, so "" returns the full list and "He" matches "help".
     */
    private List<String> filter(List<String> options, String partial) {
        List<String> result = new ArrayList<>();
        for (String s : options) if (s.toLowerCase().startsWith(partial.toLowerCase())) result.add(s);
        return result;
    }
}
