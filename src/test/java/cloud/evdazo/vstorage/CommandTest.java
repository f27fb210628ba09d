/*
 * Drives the storage command through scripted console lines and checks the chat it prints: which
 * help sections a non-op and an op see, that reload rereads edited config and message files, how
 * tab completion narrows by permission and typed prefix, and that the console cannot use the
 * command.
 */
package cloud.evdazo.vstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CommandTest extends StandInTest {

    @Test
    void helpShowsTheAdminSectionToOpsOnly() throws Exception {
        String plain = run("join Steve", "Steve: /vs help");
        // Help is checked from its very start, so the header must be the first line printed after
        // the join message.
        assertTrue(plain.startsWith("Steve joined\n[Steve] §8§m--§r §a§lvStorage Help §8§m--\n[Steve] §a/vs [page] §8- §7Open your storage\n"), plain);
        assertTrue(plain.contains("[Steve] §7Need a trash can? Try §avTrash§7.\n[Steve] §7Want more everyday commands? Try §avEssentials§7.\n"), plain);
        assertFalse(plain.contains("Admin Commands"), plain);
        String op = run("join Op op", "Op: /vs help");
        assertTrue(op.contains("[Op] §8§m--§r §a§lAdmin Commands §8§m--\n[Op] §a/vs reload §8- §7Reload config & messages\n"), op);
    }

    @Test
    void reloadPicksUpEditedFiles() throws Exception {
        Path messages = dataFile("Plugin Config/messages.yml").toPath();
        Path config = dataFile("Plugin Config/config.yml").toPath();
        // Both files are edited on disk before the reload, so the new texts can only appear if
        // reload rereads them.
        Files.writeString(messages, Files.readString(messages).replace("&aOpened storage page &f%page%&a.", "&bPage %page% is open"));
        Files.writeString(config, Files.readString(config).replace("&a&lvStorage &8| &7Page", "&6Vault"));

        assertTrue(run("join Steve", "Steve: /vs reload").contains("§cYou do not have permission to do that."));
        assertTrue(run("join Op op", "Op: /vs reload").contains("[Op] §8[§a§lvStorage§8] §aConfig, messages and webhooks reloaded."));
        String opened = run("Op: /vs", "show Op");
        // The edited title still has the page numbers appended after it.
        assertTrue(opened.contains("§bPage 1 is open") && opened.contains("[menu] §6Vault 1§8/§716"), opened);
    }

    @Test
    void tabCompletionFollowsPermissions() throws Exception {
        String pages = "1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16";
        run("join Steve", "join Op op");
        // Without extra permissions only help and page numbers are offered, and nothing after a
        // page number; an op also gets reload, features and the online players' names.
        assertEquals("[tab] help " + pages + "\n", run("tab Steve /vs "));
        assertEquals("[tab] \n", run("tab Steve /vs 1 "));
        assertEquals("[tab] help reload features " + pages + " Steve Op\n", run("tab Op /vs "));
        // Matching ignores case, so FE completes to features.
        assertEquals("[tab] features\n", run("tab Op /vs FE"));
        assertEquals("[tab] enable disable add update remove\n", run("tab Op /vs features webhook "));
        assertEquals("[tab] logs commands items\n", run("tab Op /vs features webhook remove "));
        assertEquals("[tab] <discord_webhook_url>\n", run("tab Op /vs features webhook add logs "));
        assertEquals("[tab] Steve\n", run("tab Op /vs 2 S"));

        // vstorage.others alone adds player names, as the first or the second argument, without
        // the admin words.
        run("perm Steve vstorage.others true");
        assertEquals("[tab] Op\n", run("tab Steve /vs O"));
        assertEquals("[tab] Steve Op\n", run("tab Steve /vs 2 "));
        // The console gets the same list as a plain player, and nothing after features.
        assertEquals("[tab] help " + pages + "\n", run("tab console /vs "));
        assertEquals("[tab] \n", run("tab console /vs features "));
    }

    @Test
    void consoleIsRefused() throws Exception {
        assertEquals("[console] §cOnly players can use this command!\n", run("console: /vs"));
    }
}
