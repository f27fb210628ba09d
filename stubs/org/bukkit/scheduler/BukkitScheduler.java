// Stand-in for the Bukkit API, not the real one: tasks on a later tick of the server's main
// thread, and async tasks on a pool of daemon threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private record Task(long dueTick, Runnable runnable) {}

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public void runTask(Plugin plugin, Runnable task) { runTaskLater(plugin, task, 1); }

    /** A delay below one tick runs on the next tick. */
    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1, delay), task));
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) { async.execute(task); }

    /** Stand-in host use: one tick passes and the tasks due by then run, in the order they came. */
    public void tick() {
        currentTick++;
        List<Task> due = tasks.stream().filter(t -> t.dueTick() <= currentTick).toList();
        tasks.removeAll(due);
        due.forEach(t -> t.runnable().run());
    }
}
