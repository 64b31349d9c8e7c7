/*
 * Keeps one YAML file in the plug-in's data folder in step with the copy bundled in the jar. load
 * writes the bundled copy out when the file is missing and reads the file into the held
 * configuration. With fillMissing it then merges in the leaf keys that the bundled copy has and
 * the file lacks, and saves only when something was added. Sections registered as own are skipped
 * by that merge while the file still holds them. yaml() returns whatever the latest load read, so
 * a caller holding an older result keeps the old values after a reload.
 */
package net.beltaza.paycore.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * One YAML file in the plug-in's folder, backed by the copy bundled in the jar:
 * the bundled copy is written out when the file is missing, and can fill in
 * keys that an older file lacks.
 */
public final class ConfigFile {

    private final Plugin plugin;
    private final String fileName;
    /** Sections whose keys belong to the owner: never filled in, so a removed entry stays removed. */
    private final Set<String> ownSections = new LinkedHashSet<>();
    /**
     * Starts empty so that yaml() never returns null before the first load.
     */
    private YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(Plugin plugin, String fileName) {
        this.plugin = plugin;
        this.fileName = fileName;
    }

    /**
     * Reads the file, writing the bundled copy first when it is missing. With
     * fillMissing, keys that the bundled copy has and the file lacks are added and
     * the file is saved. Sections named as own stay own for every later load.
     */
    public ConfigFile load(boolean fillMissing, String... ownSections) {
        // Names are added and never removed, so a later load with no names still honours the
        // sections named earlier.
        this.ownSections.addAll(Arrays.asList(ownSections));
        File file = new File(plugin.getDataFolder(), fileName);
        if (!file.isFile()) {
            writeBundled(file);
        }
        // Read after any write, so a fresh install loads the bundled values straight away.
        yaml = YamlConfiguration.loadConfiguration(file);
        // The && short-circuits, so the bundled copy is read only when filling is asked for, and
        // the file is saved only when fillFrom reports an addition; an unchanged file is left
        // untouched.
        if (fillMissing && fillFrom(bundled())) {
            try {
                yaml.save(file);
            } catch (IOException ex) {
                plugin.getLogger().log(Level.WARNING, "Could not add the new keys to " + fileName, ex);
            }
        }
        return this;
    }

    public ConfigFile load(boolean fillMissing) {
        return load(fillMissing, new String[0]);
    }

    /** The loaded file. */
    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The file's path inside the plug-in's folder. */
    public String realPath() {
        return fileName;
    }

    private void writeBundled(File file) {
        try (InputStream in = plugin.getResource(fileName)) {
            // With no bundled resource of that name nothing is written, and load reads whatever is
            // on disk.
            if (in == null) return;
            // Creates the subfolders, such as data/, that the file name may include.
            file.getParentFile().mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "Could not write the default " + fileName, ex);
        }
    }

    private YamlConfiguration bundled() {
        InputStream in = plugin.getResource(fileName);
        if (in == null) return new YamlConfiguration();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (IOException ex) {
            return new YamlConfiguration();
        }
    }

    /** Adds every value the bundled copy has and the file lacks; true when anything was added. */
    private boolean fillFrom(YamlConfiguration bundled) {
        boolean changed = false;
        // getKeys(true) lists every nested path, sections included, but only leaf values are
        // copied, so a section the file lacks is rebuilt key by key. Example: the bundled copy has
        // a.b: 1 and a.c: 2 and the file holds only a.b, so a.c is added and the result is true.
        for (String path : bundled.getKeys(true)) {
            if (bundled.isConfigurationSection(path) || yaml.contains(path) || insideOwn(path)) continue;
            yaml.set(path, bundled.get(path));
            changed = true;
        }
        return changed;
    }

    /** An own section that the file still has is left as the owner wrote it; a missing one comes back whole. */
    private boolean insideOwn(String path) {
        for (String section : ownSections) {
            // The trailing dot keeps own section "pay" from matching "payments.x". With own
            // section menu.items present in the file, menu.items.close is never filled in; if the
            // file has no menu.items at all, every key under it is copied back.
            if (path.startsWith(section + ".") && yaml.contains(section)) return true;
        }
        return false;
    }
}
