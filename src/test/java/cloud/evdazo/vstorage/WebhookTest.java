/*
 * Checks the webhook feature against a local HTTP listener that queues each posted body and
 * answers with a settable status. webhook.yml is edited on disk and reloaded as an op would, and
 * each reload itself posts a log event, so every edit is followed by taking one post off the
 * queue. Posts arrive on another thread, so reads wait with a timeout and absences are checked
 * over a short window.
 */
package cloud.evdazo.vstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.evdazo.vstorage.managers.WebhookManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WebhookTest extends StandInTest {

    /**
     * A URL of the accepted webhook form, used only to test adding and updating.
     */
    private static final String DISCORD = "https://discord.com/api/webhooks/1/abc";

    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    /**
     * Written by the test thread and read by the listener's thread, hence volatile.
     */
    private volatile int status = 204;
    private HttpServer listener;
    private Path webhookFile;

    @BeforeEach
    void listen() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is written.
        listener = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        listener.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        listener.start();
        webhookFile = dataFile("Plugin Config/webhook.yml").toPath();
        run("join Op op", "join Steve");
    }

    @AfterEach
    void stopListening() {
        listener.stop(0);
    }

    /** Points every type at the listener and reloads, as an op would after editing webhook.yml. */
    private void pointAtListener() throws Exception {
        // String.replace changes every empty url line in the file, so every type posts to the
        // listener.
        editWebhookFile("  url: ''", "  url: 'http://127.0.0.1:" + listener.getAddress().getPort() + "/hook'");
        assertNotNull(nextPost(), "the reload's log event");
    }

    private void editWebhookFile(String from, String to) throws Exception {
        Files.writeString(webhookFile, Files.readString(webhookFile).replace(from, to));
        run("Op: /vs reload");
    }

    private String nextPost() throws InterruptedException {
        // Null after five seconds without a post.
        return posts.poll(5, TimeUnit.SECONDS);
    }

    private void assertNoPost(String why) throws InterruptedException {
        assertNull(posts.poll(300, TimeUnit.MILLISECONDS), why);
    }

    @Test
    void switchChangesTheMasterKey() throws Exception {
        // Only ops may flip the switch, and its value is written to webhook.yml under vStorage.
        assertTrue(run("Steve: /vs features webhook disable").contains("§cYou do not have permission to do that."));
        assertTrue(run("Op: /vs features webhook disable").contains("§cWebhook system §4§ldisabled§c!"));
        assertTrue(Files.readString(webhookFile).contains("vStorage: false"));
        assertTrue(run("Op: /vs features webhook enable").contains("§aWebhook system §2§lenabled§a!"));
        assertTrue(Files.readString(webhookFile).contains("vStorage: true"));
    }

    @Test
    void urlsAreAddedUpdatedAndRemoved() throws Exception {
        // The type is matched regardless of case and saved in lowercase.
        assertTrue(run("Op: /vs features webhook add LOGS " + DISCORD).contains("§a✔ Webhook for §2logs §aadded successfully!"));
        assertTrue(Files.readString(webhookFile).contains("url: " + DISCORD));
        // add refuses a type that already has a URL; update replaces it, and remove writes back an
        // empty string.
        assertTrue(run("Op: /vs features webhook add logs " + DISCORD + "2").contains("§eA webhook for §flogs §ealready exists!"));
        assertTrue(run("Op: /vs features webhook update logs " + DISCORD + "2").contains("§aupdated successfully!"));
        assertTrue(Files.readString(webhookFile).contains("url: " + DISCORD + "2"));
        assertTrue(run("Op: /vs features webhook remove logs").contains("§a✔ Webhook for §2logs §aremoved!"));
        assertTrue(Files.readString(webhookFile).contains("url: ''"));
        assertTrue(run("Op: /vs features webhook remove logs").contains("§eNo webhook is set for §flogs§e."));

        // An unknown type, a URL on another host, missing arguments and bare subcommands each get
        // their own error or help text.
        assertTrue(run("Op: /vs features webhook add trash " + DISCORD).contains("§cInvalid type! Use:"));
        assertTrue(run("Op: /vs features webhook add items https://example.org/hook").contains("§cThat doesn't look like a valid Discord webhook URL!"));
        assertTrue(run("Op: /vs features webhook add items").contains("§cUsage: §f/vs features webhook add <logs|commands|items> <webhook_url>"));
        assertTrue(run("Op: /vs features webhook update items").contains("§cUsage: §f/vs features webhook update"));
        assertTrue(run("Op: /vs features webhook remove").contains("§cUsage: §f/vs features webhook remove"));
        assertTrue(run("Op: /vs features webhook").contains("§7Webhook options:"));
        assertTrue(run("Op: /vs features").contains("§7Features:"));
    }

    @Test
    void eventsArePostedAsEmbedsOfTheirType() throws Exception {
        pointAtListener();
        // pointAtListener already took the first reload's post, so this reload's post is the next
        // one.
        run("Op: /vs reload");
        String log = nextPost();
        assertTrue(log.startsWith("{\"username\":\"vStorage Logs\",\"embeds\":[{\"title\":\"📋 vStorage — Plugin Log\",\"color\":3066993,\"fields\":[{\"name\":\"Event\",\"value\":\"🔄 RELOADED by Op\",\"inline\":true}"), log);

        // Opening page 2 by command posts a command event that includes the page.
        run("Op: /vs 2");
        String command = nextPost();
        assertTrue(command.contains("\"title\":\"⚡ vStorage — Command Executed\"") && command.contains("{\"name\":\"Player\",\"value\":\"Op\",\"inline\":true}")
                && command.contains("{\"name\":\"Command\",\"value\":\"`/vs 2`\",\"inline\":true},{\"name\":\"Page\",\"value\":\"2\",\"inline\":true}"), command);

        // Closing the menu posts the stored stacks: Total Items counts two stacks, not 67 items,
        // and names are title-cased from the material.
        run("put Op 10 DIAMOND 3", "put Op 11 STONE 64", "close Op");
        String items = nextPost();
        assertTrue(items.contains("\"title\":\"📦 vStorage — Items Stored\"") && items.contains("{\"name\":\"Total Items\",\"value\":\"2\",\"inline\":true}")
                && items.contains("{\"name\":\"Item List\",\"value\":\"• Diamond x3\\n• Stone x64\\n\",\"inline\":false}"), items);

        List<String> warnings = Collections.synchronizedList(new ArrayList<>());
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { warnings.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        // Captures the plugin logger's messages to see how a failed post is reported.
        plugin().getLogger().addHandler(handler);
        status = 500;
        run("Op: /vs");
        assertNotNull(nextPost());
        // The body is queued before the 500 reaches the plugin, so the warning can only be logged
        // after nextPost returns.
        Thread.sleep(300);
        plugin().getLogger().removeHandler(handler);
        assertTrue(warnings.contains("[Webhook] HTTP 500"), warnings.toString());
    }

    @Test
    void switchesAndThresholdsHoldPostsBack() throws Exception {
        pointAtListener();
        WebhookManager webhooks = plugin().getWebhookManager();
        Player op = (Player) Bukkit.getOfflinePlayer("Op");

        editWebhookFile("ignore-subcommands: []", "ignore-subcommands: [help]");
        assertNotNull(nextPost());
        // HELP is still ignored against help, so the match ignores case.
        webhooks.sendCommandEvent(op, "/vs help", "HELP", 1, "");
        assertNoPost("an ignored subcommand");
        webhooks.sendCommandEvent(op, "/vs", "", 1, "");
        assertNotNull(nextPost(), "an empty subcommand is never ignored");

        editWebhookFile("min-items-to-trigger: 0", "min-items-to-trigger: 2");
        assertNotNull(nextPost());
        // One stored stack is below the threshold of 2: the command event still posts, the items
        // event does not.
        run("Op: /vs", "put Op 10 DIAMOND 1", "close Op");
        assertTrue(nextPost().contains("Command Executed"));
        assertNoPost("one item is below min-items-to-trigger");

        editWebhookFile("commands:\n  enabled: true", "commands:\n  enabled: false");
        assertNotNull(nextPost());
        run("Op: /vs");
        assertNoPost("commands are turned off");

        // With the master switch off, even the reload's own log event is held back.
        run("Op: /vs features webhook disable", "Op: /vs reload");
        assertNoPost("the master switch is off");
    }

    @Test
    void embedsEscapeTextHonourToggleAndCutLongItemLists() throws Exception {
        pointAtListener();
        WebhookManager webhooks = plugin().getWebhookManager();
        // Quotes and backslashes are escaped, and the carriage return before the line feed is
        // dropped, leaving a single escaped line break.
        webhooks.sendLogEvent("say \"hi\" C:\\dir\r\nnext");
        assertTrue(nextPost().contains("{\"name\":\"Event\",\"value\":\"say \\\"hi\\\" C:\\\\dir\\nnext\",\"inline\":true}"));

        // Turning both toggles off removes their fields, so Time follows Event directly.
        editWebhookFile("show-server-name: true\n      show-plugin-version: true", "show-server-name: false\n      show-plugin-version: false");
        String toggled = nextPost();
        assertTrue(toggled.contains("\"fields\":[{\"name\":\"Event\",\"value\":\"🔄 RELOADED by Op\",\"inline\":true},{\"name\":\"Time\""), toggled);

        List<ItemStack> stored = new ArrayList<>();
        ItemStack named = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = named.getItemMeta();
        // A display name is listed in place of the material name.
        meta.setDisplayName("Excalibur");
        named.setItemMeta(meta);
        stored.add(named);
        // Sixty more full stacks push the list past its limit.
        for (int i = 0; i < 60; i++) stored.add(new ItemStack(Material.GOLD_INGOT, 64));
        webhooks.sendItemsStoredEvent((Player) Bukkit.getOfflinePlayer("Op"), 1, stored);
        String body = nextPost();
        // Cuts the list out of the JSON between its key and the next World field, turning escaped
        // line breaks back into real ones.
        String list = body.substring(body.indexOf("\"Item List\",\"value\":\"") + 21, body.indexOf("\",\"inline\":false},{\"name\":\"World\"")).replace("\\n", "\n");
        assertTrue(list.startsWith("• Excalibur x1\n• Gold Ingot x64\n"), list);
        assertTrue(list.endsWith("\n*(truncated)*"), list);
        // The exact length pins where the cut falls, before the truncation note.
        assertEquals(914, list.length());
    }
}
