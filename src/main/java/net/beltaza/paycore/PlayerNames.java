package net.beltaza.paycore;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import net.beltaza.paycore.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * The server's players, remembered by name, so that {@code /pay <name>} can
 * find somebody who is <b>offline</b>.
 *
 * <p>Lookups are served from memory; {@link #load()} fills it from storage. Writes
 * go through the shared single-thread writer.
 */
public final class PlayerNames {

    private static final String NS = "paycore-players";
    private static final String F_UUID = "uuid";
    private static final String F_NAME = "name";

    private final Plugin plugin;
    private final Storage storage;
    private final Executor writer;

    /** name.toLowerCase() -> who they are. Concurrent because lookups can come
     * from other threads. */
    private final Map<String, Known> byName = new ConcurrentHashMap<>();

    /** uuid -> name, for the other direction. */
    private final Map<UUID, String> byUuid = new ConcurrentHashMap<>();

    /** A write failed and the index has not managed to land since. */
    private volatile boolean writeFailed;

    /** One remembered player. */
    public record Known(UUID uuid, String name) {
    }

    public PlayerNames(Plugin plugin, Storage storage, Executor writer) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
    }

    // ----------------------------------------------------------------- startup

    /** Reads every remembered player from storage, skipping rows without a valid UUID. */
    public void load() {
        // Clearing first means a second load() replaces the index instead of merging into it.
        byName.clear();
        byUuid.clear();
        int unreadable = 0;
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
            Map<String, String> row = entry.getValue();
            UUID uuid;
            try {
                // A missing uuid field becomes "", which fails to parse, so the row is counted as
                // unreadable and skipped.
                uuid = UUID.fromString(row.getOrDefault(F_UUID, "").trim());
            } catch (IllegalArgumentException unreadableRow) {
                unreadable++;
                continue;
            }
            // With no name field, the row key is used as the name. The lowercased key is what
            // find() matches on.
            String name = row.getOrDefault(F_NAME, entry.getKey());
            byName.put(entry.getKey().toLowerCase(Locale.ROOT), new Known(uuid, name));
            byUuid.put(uuid, name);
        }
        plugin.getLogger().info("Known players: " + byName.size()
                + (unreadable > 0 ? " (" + unreadable + " unreadable and skipped)" : "") + ".");
    }

    // ------------------------------------------------------------------ update

    /**
     * Remembers (or re-remembers) a player. Cheap when nothing changed - no
     * write is queued then.
     */
    public void remember(UUID uuid, String name) {
        if (uuid == null || name == null || name.isEmpty()) {
            return;
        }
        String key = name.toLowerCase(Locale.ROOT);
        Known existing = byName.get(key);
        // A player who changes name keeps the old lowercased key in byName. The old name still
        // finds them until another UUID takes it.
        if (existing != null && existing.uuid().equals(uuid) && existing.name().equals(name)) {
            return; // same name already paired with the same uuid - nothing to write
        }

        // Memory is updated before the write is queued, so the player can be found immediately
        // even if the save later fails.
        byName.put(key, new Known(uuid, name));
        byUuid.put(uuid, name);

        Map<String, String> row = new LinkedHashMap<>();
        row.put(F_UUID, uuid.toString());
        row.put(F_NAME, name);
        queue(key, row);
    }

    /** Looks a player up by name from memory - offline included. */
    public Known find(String name) {
        // Lookup is case-insensitive: the key is lowercased with Locale.ROOT, the same way it was
        // stored.
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** The name a player had when they were last seen, or null. */
    public String nameOf(UUID uuid) {
        return uuid == null ? null : byUuid.get(uuid);
    }

    public int size() {
        return byName.size();
    }

    public Collection<Known> all() {
        // This is a live view of the map. It reflects later remember() calls and load() clears.
        return byName.values();
    }

    private void queue(String key, Map<String, String> row) {
        Runnable task = () -> {
            try {
                storage.write(NS, key, row);
                storage.flush();
                // Any later successful write clears the flag, not just a retry of the failed one.
                writeFailed = false;
            } catch (RuntimeException ex) {
                writeFailed = true;
                plugin.getLogger().log(Level.WARNING, "Could not save the player name index", ex);
            }
        };
        try {
            writer.execute(task);
        } catch (RejectedExecutionException disabling) {
            // A writer that has already shut down counts as a failed write.
            writeFailed = true;
        }
    }

    /** True while a write has failed and nothing since has landed - i.e. the names
     * on disk may be missing players remembered recently. */
    public boolean writeFailed() {
        return writeFailed;
    }
}
