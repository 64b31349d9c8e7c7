package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Stand-in for Bukkit's static entry point: hands every call to the running stand-in server. */
public final class Bukkit {

    static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    /** The online player of that name, case ignored, or null. */
    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    /** The online player of that uuid, or null. */
    public static Player getPlayer(UUID uuid) {
        for (Player player : server.getOnlinePlayers()) {
            if (player.getUniqueId().equals(uuid)) return player;
        }
        return null;
    }

    /** The player of that uuid, online or not; one never seen has no name. */
    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        OfflinePlayer known = server.knownPlayer(uuid);
        return known != null ? known : new OfflinePlayer(uuid, null);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }
}
