/*
 * Writes one info line when a plug-in has started, built from its name and the version in its
 * description.
 */
package net.beltaza.paycore.lib.platform;

import org.bukkit.plugin.Plugin;

/** The line that tells the owner a plug-in has started. */
public final class Startup {

    private Startup() {
    }

    /** Logs that the plug-in has started, with its name and version. */
    public static void announce(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " " + plugin.getDescription().getVersion() + " started.");
    }
}
