package org.bukkit.plugin;

/** Stand-in for Bukkit's ServicePriority: the higher registration wins. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
