/*
 * A shared base for the library's plug-ins, adding only a way for a plug-in to disable itself
 * through the server when its start goes wrong.
 */
package net.beltaza.paycore.lib;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The base of every plug-in built on this library: a JavaPlugin that can take
 * itself out of the server when its start fails.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plug-in through the server's plugin manager, which runs onDisable. */
    protected void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }
}
