package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Bukkit's ConfigurationSection: keys mapped to values or child
 * sections, read and written by dotted paths. Only what SKPaycore calls.
 */
public class ConfigurationSection {

    protected final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection child) {
                child.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1)) : null;
    }

    /** Sets a value, creating the sections on the way; a map becomes a section, null removes. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            // Here a null value on a path whose sections are missing still creates them, empty;
            // Bukkit returns without creating any.
            if (!(values.get(head) instanceof ConfigurationSection)) values.put(head, new ConfigurationSection());
            ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection child = new ConfigurationSection();
            map.forEach((key, inner) -> child.set(String.valueOf(key), inner));
            values.put(path, child);
        } else {
            values.put(path, value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection child ? child : null;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        // Here a section gives the default; Bukkit's getString returns the section's toString.
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean flag ? flag : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> raw) {
            // Every non-null item is kept as text, even lists and maps; Bukkit keeps only strings
            // and primitive wrappers.
            for (Object item : raw) if (item != null) list.add(String.valueOf(item));
        }
        return list;
    }

    /** Numbers and numeric strings of the list at the path; anything else is skipped. */
    public List<Integer> getIntegerList(String path) {
        List<Integer> list = new ArrayList<>();
        for (String item : getStringList(path)) {
            try {
                // A number such as 2.5 is skipped here, because parseInt rejects "2.5"; Bukkit
                // takes its intValue, 2.
                list.add(Integer.parseInt(item.trim()));
            } catch (NumberFormatException skipped) {
                // not a whole number
            }
        }
        return list;
    }

    /** The section as plain maps and lists, for writing. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key,
                value instanceof ConfigurationSection child ? child.toMap() : value));
        return map;
    }
}
