/*
 * Chooses once, when the class loads, between Folia's region schedulers and the BukkitScheduler,
 * and hides the difference behind timer and atEntity. The Task interface wraps either kind of
 * scheduled task, so a caller can cancel a timer without knowing which scheduler made it.
 */
package net.beltaza.paycore.lib.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs tasks on the right thread on both kinds of server: on Folia through the
 * global region scheduler and each entity's own scheduler, elsewhere through the
 * BukkitScheduler on the main thread.
 */
public final class Scheduler {

    /** A repeating task that can be stopped. */
    public interface Task {
        void cancel();
    }

    /**
     * Computed once, when the class is first used, so every call takes the same branch.
     */
    private static final boolean FOLIA = detectFolia();

    private Scheduler() {
    }

    /** Whether the server is Folia. */
    public static boolean folia() {
        return FOLIA;
    }

    private static boolean detectFolia() {
        try {
            // The presence of this class marks a Folia server; loading it by name avoids a hard
            // link to it.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException notFolia) {
            return false;
        }
    }

    /** Runs the task after delayTicks, then every periodTicks. */
    public static Task timer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA) {
            // Folia refuses a first delay below one tick.
            ScheduledTask scheduled = plugin.getServer().getGlobalRegionScheduler()
                    .runAtFixedRate(plugin, t -> task.run(), Math.max(1, delayTicks), periodTicks);
            // A method reference to the task's cancel satisfies the one-method Task interface, and
            // the same is done for the Bukkit task below.
            return scheduled::cancel;
        }
        BukkitTask scheduled = plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        return scheduled::cancel;
    }

    /** Runs the task on the next tick, on the thread that owns the entity. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        if (FOLIA) {
            // A retired entity (one that left the world) simply drops the task.
            entity.getScheduler().run(plugin, t -> task.run(), null);
            return;
        }
        // Off Folia the entity is not needed, because the task runs on the main thread on the next
        // tick.
        plugin.getServer().getScheduler().runTask(plugin, task);
    }
}
