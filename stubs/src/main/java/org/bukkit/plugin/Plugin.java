package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

/** Stand-in for Bukkit's Plugin: the members SKPaycore calls on a plug-in. */
public interface Plugin {

    Server getServer();

    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    Logger getLogger();

    /** A file bundled in the plug-in's jar, or null. */
    InputStream getResource(String name);
}
