package org.bukkit;

import java.util.Locale;

/** Stand-in for Bukkit's Material: only the items the shipped menu uses. */
public enum Material {
    /**
     * Any other material name, valid in Bukkit, gives null here.
     */
    LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, PLAYER_HEAD;

    /** The material of a name such as "player_head" or "minecraft:player_head", or null. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        for (Material material : values()) {
            if (material.name().equals(key)) return material;
        }
        return null;
    }
}
