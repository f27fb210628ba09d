// Stand-in for the Bukkit API, not the real one: the base of every event.
package org.bukkit.event;

public abstract class Event {
}
