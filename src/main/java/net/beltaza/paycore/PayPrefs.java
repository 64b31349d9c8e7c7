package net.beltaza.paycore;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import net.beltaza.paycore.lib.storage.Storage;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The three switches of a player, cached in memory by uuid and written to the
 * storage in the background.
 *
 * <p>One record per player holds all of their switches.</p>
 */
public final class PayPrefs {

    /**
     * Every player's record is kept under this one namespace in the storage.
     */
    private static final String NS = "paycore-prefs";

    static final String BLOCKED = "blocked";
    static final String SILENT = "silent";
    static final String CONFIRM = "confirm";

    private final Plugin plugin;
    private final Storage storage;
    private final Executor writer;
    /**
     * The player map and each inner map are concurrent maps, so calls from different threads need
     * no lock.
     */
    private final Map<UUID, Map<String, Boolean>> byPlayer = new ConcurrentHashMap<>();

    /** Answers for confirm when there is no record. */
    private volatile boolean confirmDefault;

    public PayPrefs(Plugin plugin, Storage storage, Executor writer) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
    }

    /** The default answer of {@code confirm}; records beat it. */
    public void confirmDefault(boolean defaultValue) {
        this.confirmDefault = defaultValue;
    }

    // --------------------------------------------------------------------------
    // Reading
    // --------------------------------------------------------------------------

    public boolean blocked(UUID player) {
        return flag(player, BLOCKED, false);
    }

    public boolean silent(UUID player) {
        return flag(player, SILENT, false);
    }

    /**
     * Whether the player wants to confirm payments; falls back to the
     * configured default.
     */
    public boolean confirms(UUID player) {
        return flag(player, CONFIRM, confirmDefault);
    }

    private boolean flag(UUID player, String key, boolean def) {
        // A null uuid gives the default here, because ConcurrentHashMap.get(null) would throw.
        Map<String, Boolean> prefs = player == null ? null : byPlayer.get(player);
        if (prefs == null) return def;
        Boolean value = prefs.get(key);
        return value == null ? def : value;
    }

    public int size() {
        return byPlayer.size();
    }

    // --------------------------------------------------------------------------
    // Writing
    // --------------------------------------------------------------------------

    /**
     * Flips one of the three switches and reports what it is now. The flip
     * starts from the same default the reading uses.
     */
    public boolean toggle(UUID player, String key) {
        // A missing confirm flips from the configured default, and the other two flip from false.
        // Example: with a default of true and no record, the first toggle stores confirm=false.
        boolean now = !flag(player, key, CONFIRM.equals(key) && confirmDefault);
        Map<String, Boolean> prefs = byPlayer.computeIfAbsent(player, p -> new ConcurrentHashMap<>());
        prefs.put(key, now);
        // The copy is taken now, so the background write stores the values of this moment and
        // always the whole record, not just the flipped switch.
        queue(player, snapshot(prefs));
        return now;
    }

    private static Map<String, String> snapshot(Map<String, Boolean> prefs) {
        Map<String, String> values = new LinkedHashMap<>();
        prefs.forEach((key, on) -> values.put(key, String.valueOf(on)));
        return values;
    }

    private void queue(UUID player, Map<String, String> values) {
        Runnable write = () -> {
            try {
                storage.write(NS, player.toString(), values);
                storage.flush();
            } catch (RuntimeException broken) {
                plugin.getLogger().log(Level.WARNING, "Could not save the pay switches of " + player, broken);
            }
        };
        try {
            writer.execute(write);
        } catch (RejectedExecutionException shutdown) {
            // The writer is gone; the value in memory is written by the closing save.
            plugin.getLogger().warning("Pay switches of " + player + " were changed during shutdown - written by the closing save.");
        }
    }

    // --------------------------------------------------------------------------
    // Loading
    // --------------------------------------------------------------------------

    /**
     * Fills the cache from the store. A key that is not a uuid is skipped.
     */
    public void load() {
        // Clearing first lets a reload drop players no longer stored. Migration runs before
        // readAll, so carried-over records are read in the same pass.
        byPlayer.clear();
        migrateOldFile();

        int skipped = 0;
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
            UUID player;
            try {
                player = UUID.fromString(entry.getKey().trim());
            } catch (IllegalArgumentException notAUuid) {
                skipped++;
                continue;
            }
            Map<String, Boolean> prefs = new ConcurrentHashMap<>();
            put(prefs, entry.getValue(), BLOCKED);
            put(prefs, entry.getValue(), SILENT);
            put(prefs, entry.getValue(), CONFIRM);
            // A record with none of the three switches filled in is not cached, so that player
            // reads the defaults.
            if (!prefs.isEmpty()) byPlayer.put(player, prefs);
        }

        plugin.getLogger().info("Pay switches: " + byPlayer.size() + " players"
                + (skipped > 0 ? " (" + skipped + " unreadable and skipped)" : "") + ".");
    }

    private static void put(Map<String, Boolean> prefs, Map<String, String> record, String key) {
        String stored = record.get(key);
        if (stored == null || stored.isBlank()) return;
        // Anything that does not spell true is false.
        prefs.put(key, Boolean.parseBoolean(stored.trim()));
    }

    /** Writes everything once more, on shutdown. */
    public void saveAll() {
        try {
            // Every cached player is written, changed or not, with one flush at the end. An
            // exception stops the writes that remain.
            byPlayer.forEach((player, prefs) -> storage.write(NS, player.toString(), snapshot(prefs)));
            storage.flush();
        } catch (RuntimeException broken) {
            plugin.getLogger().log(Level.SEVERE, "Could not write the pay switches on shutdown", broken);
        }
    }

    // --------------------------------------------------------------------------
    // Old file
    // --------------------------------------------------------------------------

    /**
     * Carries {@code data/pay-options.yml} over once, and renames it so it is
     * not imported again.
     */
    private void migrateOldFile() {
        File old = new File(plugin.getDataFolder(), "data/pay-options.yml");
        if (!old.isFile()) return;

        // The old file holds one list of uuids per switch.
        YamlConfiguration file = YamlConfiguration.loadConfiguration(old);
        Map<UUID, Map<String, Boolean>> moved = new LinkedHashMap<>();
        int switches = 0;
        switches += collect(moved, file.getStringList("blocked"), BLOCKED);
        switches += collect(moved, file.getStringList("silent"), SILENT);
        switches += collect(moved, file.getStringList("confirm"), CONFIRM);

        if (moved.isEmpty()) {
            plugin.getLogger().info("data/pay-options.yml held nothing to carry over.");
        } else {
            try {
                moved.forEach((player, prefs) -> storage.write(NS, player.toString(), snapshot(prefs)));
                storage.flush();
            } catch (RuntimeException broken) {
                // The file stays in place so the next start can try again.
                plugin.getLogger().log(Level.SEVERE, "Could not carry data/pay-options.yml over"
                        + " - the file is left untouched so the next start can try again", broken);
                // Returning here skips the rename, which is what keeps the file in place.
                return;
            }
            plugin.getLogger().info("Carried " + switches + " switch(es) for " + moved.size()
                    + " player(s) over from data/pay-options.yml.");
        }
        // The rename also runs when nothing was carried over, so an empty or unreadable file is
        // not read again on every start.
        if (!old.renameTo(new File(old.getParentFile(), "pay-options.yml.migrated"))) {
            plugin.getLogger().warning("Could not rename data/pay-options.yml to" +
                    " pay-options.yml.migrated. Move it away by hand, or it will be imported" +
                    " again on the next start and undo today's changes.");
        }
    }

    /**
     * Returns the number of accepted entries. A uuid listed twice under one switch counts twice
     * but is stored once.
     */
    private static int collect(Map<UUID, Map<String, Boolean>> moved, List<String> players, String key) {
        int counted = 0;
        for (String raw : players) {
            // A broken uuid is skipped; the entries after it are still read.
            UUID player;
            try {
                player = UUID.fromString(raw.trim());
            } catch (IllegalArgumentException notAUuid) {
                continue;
            }
            // A player found in several lists ends up with one record holding several switches.
            moved.computeIfAbsent(player, p -> new LinkedHashMap<>()).put(key, true);
            counted++;
        }
        return counted;
    }

}
