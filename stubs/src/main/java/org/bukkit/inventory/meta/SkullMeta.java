package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** Stand-in for Bukkit's SkullMeta: a player head and whose skin it shows. */
public final class SkullMeta extends ItemMeta {

    private OfflinePlayer owningPlayer;

    public OfflinePlayer getOwningPlayer() {
        return owningPlayer;
    }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owningPlayer = owner;
        return true;
    }
}
