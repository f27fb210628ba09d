// Stand-in for the Bukkit API, not the real one: the command that a handler is called for.
package org.bukkit.command;

public class Command {
}
