package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/** Stand-in for Bukkit's BukkitScheduler: tasks run on the main thread, by server tick. */
public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private long currentTick;

    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // The plugin argument is ignored, so tasks outlive a disabled plugin; Bukkit cancels a
        // plugin's tasks when it is disabled.
        return add(new BukkitTask(task, currentTick + 1, 0));
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(new BukkitTask(task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    private BukkitTask add(BukkitTask task) {
        tasks.add(task);
        return task;
    }

    /** One server tick: every task that is due runs, in the order it was scheduled. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : tasks) {
            if (task.isCancelled() || task.nextTick > currentTick) continue;
            if (task.period > 0) task.nextTick += task.period; else task.cancel();
            try {
                task.task.run();
            } catch (RuntimeException broken) {
                Logger.getLogger("Scheduler").log(Level.WARNING, "A scheduled task threw", broken);
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
