package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

/** Stand-in for Bukkit's Entity: only Folia's per-entity scheduler, which the stand-in lacks. */
public interface Entity {

    EntityScheduler getScheduler();
}
