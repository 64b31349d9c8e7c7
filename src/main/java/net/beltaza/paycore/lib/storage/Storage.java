/*
 * Holds nested records, namespace to key to field to string value, in memory and writes them to
 * one YAML file. The constructor reads the whole file once; write and readAll work only on memory,
 * one marking it changed and the other copying it out. flush rewrites the whole file only when a
 * write has happened since the last successful flush, and close is simply a final flush.
 */
package net.beltaza.paycore.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Records of string fields, grouped by namespace and key, kept in memory and
 * written to one YAML file: one top-level section per namespace, one section
 * per key. The writer thread and the main thread both use it, so every method
 * holds the lock.
 */
public final class Storage {

    private final File file;
    private final Map<String, Map<String, Map<String, String>>> namespaces = new LinkedHashMap<>();
    /** Whether memory holds anything the file does not. */
    private boolean dirty;

    Storage(File file) {
        this.file = file;
        // A missing file means an empty store; the file appears with the first flush after a
        // write.
        if (!file.isFile()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String namespace : yaml.getKeys(false)) {
            ConfigurationSection records = yaml.getConfigurationSection(namespace);
            // Top-level plain values and keys that are not sections are skipped, so only the
            // namespace, key and field shape is loaded.
            if (records == null) continue;
            Map<String, Map<String, String>> byKey = new LinkedHashMap<>();
            for (String key : records.getKeys(false)) {
                ConfigurationSection record = records.getConfigurationSection(key);
                if (record == null) continue;
                Map<String, String> fields = new LinkedHashMap<>();
                // Every field is read back as a string, so a stored true or 5 comes back as text.
                for (String field : record.getKeys(false)) fields.put(field, record.getString(field, ""));
                byKey.put(key, fields);
            }
            namespaces.put(namespace, byKey);
        }
    }

    /** Replaces the record of that key. */
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        // The fields are copied, so later changes to the caller's map do not reach the store.
        namespaces.computeIfAbsent(namespace, n -> new LinkedHashMap<>()).put(key, new LinkedHashMap<>(fields));
        dirty = true;
    }

    /** Every record of the namespace, key to fields, as a copy the caller may keep. */
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        namespaces.getOrDefault(namespace, Map.of()).forEach((key, fields) -> copy.put(key, new LinkedHashMap<>(fields)));
        return copy;
    }

    /**
     * Writes the file when anything changed since the last flush.
     *
     * @throws UncheckedIOException when the file cannot be written; the changes stay pending
     */
    public synchronized void flush() {
        if (!dirty) return;
        YamlConfiguration yaml = new YamlConfiguration();
        // The file is rebuilt from scratch every time, so a record gone from memory is gone from
        // the file, and every value is saved as a string, which is why "true" is written quoted.
        namespaces.forEach((namespace, records) -> records.forEach((key, fields) ->
                fields.forEach((field, value) -> yaml.set(namespace + "." + key + "." + field, value))));
        try {
            yaml.save(file);
        } catch (IOException ex) {
            throw new UncheckedIOException("Could not write " + file, ex);
        }
        // Reached only when the save succeeded, since the throw above skips this line.
        dirty = false;
    }

    /** Writes what is still pending; the file holds everything afterwards. */
    public synchronized void close() {
        flush();
    }
}
