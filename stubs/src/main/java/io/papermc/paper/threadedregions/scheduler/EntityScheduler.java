package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Stand-in for Folia's EntityScheduler, a type only: the stand-in server is not Folia. */
public interface EntityScheduler {

    /**
     * Folia's EntityScheduler also has execute, runDelayed and runAtFixedRate, which this stub
     * lacks.
     */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
