// Stand-in for the Bukkit API, not the real one: the server members vStorage calls, and the state
// the stand-in host (standin.StandInServer) fills in.
package org.bukkit;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    /** Every player who joined, online or not, by lower-case name. */
    protected final Map<String, Player> players = new LinkedHashMap<>();
    /** Command names and aliases from plugin.yml. */
    protected final Map<String, PluginCommand> commands = new HashMap<>();
    /** Permission defaults from plugin.yml: true, false, op or not op. */
    protected final Map<String, String> permissionDefaults = new HashMap<>();
    private final PrintStream out;

    public Server(PrintStream out) {
        this.out = out;
    }

    public String getName() { return "Stand-in Server"; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** A name the server has never seen gets a fresh player that has not played before. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player known = players.get(name.toLowerCase());
        return known != null ? known : new Player(this, name);
    }

    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new Inventory(size, title);
    }

    /** Runs a command line (without the slash) for the sender, as a player's chat command would. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
            return false;
        }
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The default of a permission node in plugin.yml, or null when plugin.yml does not name it. */
    public String getPermissionDefault(String node) { return permissionDefaults.get(node); }

    /** Stand-in output: what players and the console are told. */
    public void print(String line) { out.println(line); }
}
