/*
 * Creates the Storage that the config asks for: a YAML file under the plug-in's folder, named by
 * storage.file or by default data/storage.yml.
 */
package net.beltaza.paycore.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Builds the storage that the config's {@code storage} section describes. */
public final class StorageFactory {

    /** Beside the old data/pay-options.yml, so all saved data sits in one folder. */
    private static final String DEFAULT_FILE = "data/storage.yml";

    private StorageFactory() {
    }

    /** One YAML file inside the plug-in's folder ({@code storage.file}); a missing section means the defaults. */
    public static Storage build(Plugin plugin, ConfigurationSection storage) {
        // A null section falls back exactly like a section without a file key.
        String fileName = storage == null ? DEFAULT_FILE : storage.getString("file", DEFAULT_FILE);
        return new Storage(new File(plugin.getDataFolder(), fileName));
    }
}
