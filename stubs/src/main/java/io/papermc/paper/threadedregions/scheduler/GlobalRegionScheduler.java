package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Stand-in for Folia's GlobalRegionScheduler, a type only: the stand-in server is not Folia. */
public interface GlobalRegionScheduler {

    /**
     * Only this method is declared; Folia's also has execute, run, runDelayed and cancelTasks.
     */
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
