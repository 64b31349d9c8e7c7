package net.beltaza.paycore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Sound cues, kept in config instead of typed into the code.
 *
 * <p>Each cue is a section with a sound name and a volume/pitch pair. The name
 * is kept as a lowercased key string and played by key. An entry with a blank
 * name is treated as "no sound".
 */
public final class Sounds {
    private record Cue(String key, float volume, float pitch) {}

    private final Map<String, Cue> byName = new HashMap<>();

    public Sounds(ConfigurationSection section) {
        if (section == null) return;
        for (String name : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(name);
            if (entry == null) continue;

            // A missing name reads as "" and is skipped like a blank one.
            String key = entry.getString("name", "").trim().toLowerCase(Locale.ROOT);
            if (key.isEmpty()) {
                continue; // a blank cue means "leave this event silent"
            }
            // Cues are keyed by the config section name as written, not lowercased, so play() must
            // use exactly the same spelling.
            byName.put(name, new Cue(key,
                    (float) entry.getDouble("volume", 1.0),
                    (float) entry.getDouble("pitch", 1.0)));
        }
    }

    /** Plays a cue to one player. Silently does nothing for unknown/blank cues. */
    public void play(Player player, String name) {
        Cue cue = byName.get(name);
        // An unknown cue or a null player does nothing.
        if (cue == null || player == null) return;
        // The sound is played by its key string at the player's own location, so only that player
        // hears it.
        player.playSound(player.getLocation(), cue.key(), cue.volume(), cue.pitch());
    }

}
