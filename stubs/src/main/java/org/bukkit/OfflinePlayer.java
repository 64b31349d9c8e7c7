package org.bukkit;

import java.util.UUID;

/** Stand-in for Bukkit's OfflinePlayer: an account known by uuid, with the name last seen. */
public class OfflinePlayer {

    private final UUID uuid;
    private final String name;

    public OfflinePlayer(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /**
     * Fixed false here; Bukkit's OfflinePlayer reports whether the player is online.
     */
    public boolean isOnline() {
        return false;
    }
}
