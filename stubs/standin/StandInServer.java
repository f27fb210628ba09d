// Stand-in for a Minecraft server, not a real one: it loads the plugin that plugin.yml on the
// classpath names, gives it <folder>/plugins/<name>/ as data folder, registers its commands and
// aliases, enables it, and lets players join and act through console lines (see README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Drives one plugin through console lines instead of a network, so only that one plugin is ever
 * loaded. Each console call acts at once on the caller's thread, and scheduled tasks run only when
 * tick is called, so a test decides when time passes. A bad line throws a runtime exception to the
 * caller, which main prints, rather than being answered as a real server would.
 */
public class StandInServer extends Server {

    private final CommandSender console = message -> print("[console] " + message);
    private final JavaPlugin plugin;
    /** From main, ticks take 50 ms each (20 a second); in tests they pass at once. */
    private boolean paced;

    @SuppressWarnings("unchecked")
    public StandInServer(File folder, PrintStream out) throws ReflectiveOperationException {
        super(out);
        Bukkit.setServer(this);
        Map<String, Object> yml = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        PluginDescriptionFile description = new PluginDescriptionFile((String) yml.get("name"), String.valueOf(yml.get("version")), (String) yml.get("main"));
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((name, entry) -> {
            PluginCommand command = new PluginCommand();
            commands.put(name, command);
            ((List<String>) entry.getOrDefault("aliases", List.of())).forEach(alias -> commands.put(alias, command));
        });
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((node, entry) ->
                permissionDefaults.put(node, String.valueOf(entry.get("default"))));
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        getPluginManager().addPlugin(plugin);
        plugin.setEnabled(true);
    }

    public JavaPlugin getPlugin() { return plugin; }

    public void tick(int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            if (paced) Thread.sleep(50);
            getScheduler().tick();
        }
    }

    /** Runs one console line; false once the line was stop. */
    public boolean console(String line) throws InterruptedException {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "join" -> {
                players.computeIfAbsent(w[1].toLowerCase(), key -> new Player(this, w[1])).join(w.length > 2 && w[2].equals("op"));
                print(w[1] + " joined");
            }
            case "quit" -> player(w[1]).quit();
            case "perm" -> player(w[1]).setPermission(w[2], Boolean.parseBoolean(w[3]));
            case "tab" -> {
                String[] words = line.substring(line.indexOf('/') + 1).split(" ", -1);
                PluginCommand command = getPluginCommand(words[0]);
                List<String> options = command == null ? List.of() : command.getTabCompleter().onTabComplete(
                        sender(w[1]), command, words[0], Arrays.copyOfRange(words, 1, words.length));
                print("[tab] " + String.join(" ", options));
            }
            case "put" -> {
                Player player = menuPlayer(w[1]);
                player.setItemOnCursor(item(w, 3));
                report(player.click(Integer.parseInt(w[2]), InventoryAction.PLACE_ALL));
            }
            case "click" -> report(menuPlayer(w[1]).click(Integer.parseInt(w[2]),
                    w.length > 3 ? InventoryAction.valueOf(w[3].toUpperCase()) : InventoryAction.PICKUP_ALL));
            case "drag" -> {
                Set<Integer> slots = new LinkedHashSet<>();
                for (int i = 2; i < w.length; i++) slots.add(Integer.parseInt(w[i]));
                report(menuPlayer(w[1]).drag(slots));
            }
            case "give" -> {
                Inventory inventory = player(w[1]).getInventory();
                // Unlike vanilla /give, the stack is not merged with matching stacks: it goes
                // whole into the first empty slot, and with no empty slot the item is lost rather
                // than dropped at the player's feet.
                if (inventory.firstEmpty() >= 0) inventory.setItem(inventory.firstEmpty(), item(w, 2));
            }
            case "close" -> player(w[1]).closeInventory();
            case "show" -> show(player(w[1]));
            case "wait" -> tick(Integer.parseInt(w[1]));
            case "stop" -> {
                plugin.setEnabled(false);
                return false;
            }
            default -> {
                int at = line.indexOf(": /");
                if (at < 0) throw new IllegalArgumentException("unknown console line: " + line);
                dispatchCommand(sender(line.substring(0, at).trim()), line.substring(at + 3));
            }
        }
        return true;
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? console : player(name);
    }

    private Player player(String name) {
        Player player = players.get(name.toLowerCase());
        if (player == null || !player.isOnline()) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Player menuPlayer(String name) {
        Player player = player(name);
        if (player.getOpenMenu() == null) throw new IllegalArgumentException(name + " has no menu open");
        return player;
    }

    private static ItemStack item(String[] w, int at) {
        return new ItemStack(Material.valueOf(w[at].toUpperCase()), w.length > at + 1 ? Integer.parseInt(w[at + 1]) : 1);
    }

    private void report(boolean done) {
        print(done ? "[event] done" : "[event] cancelled");
    }

    private void show(Player player) {
        Inventory menu = player.getOpenMenu();
        print(menu == null ? "[menu] none" : "[menu] " + menu.getTitle());
        if (menu != null) printSlots(menu);
        print("[inventory]");
        printSlots(player.getInventory());
    }

    private void printSlots(Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null) continue;
            String name = item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? " \"" + item.getItemMeta().getDisplayName() + "\"" : "";
            print("  " + i + ": " + item.getType() + " x" + item.getAmount() + name);
        }
    }

    /** Reads console lines from standard input while ticks pass, 20 a second; end of input stops. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out);
        server.paced = true;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().forEach(lines::add);
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // A tick passes only after 50 ms with no line, so lines arriving faster than that hold
            // back the scheduler, whereas a real server keeps ticking 20 times a second whatever
            // the console does.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                server.getScheduler().tick();
                continue;
            }
            if (line.isBlank()) continue;
            try {
                if (!server.console(line)) return;
            } catch (RuntimeException e) {
                server.print("[error] " + e.getMessage());
            }
        }
    }
}
