/*
 * Closes open menus across the server; the caller's predicate decides which top-inventory holders
 * count.
 */
package net.beltaza.paycore.lib.gui;

import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/** Helpers for the menus that are open across the server. */
public final class Menus {

    private Menus() {
    }

    /**
     * Closes the open menu of every online player whose top inventory's holder
     * passes the test, so that no menu outlives the layout or the plug-in it was built from.
     */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> test) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // A player with nothing open still has a view, whose top holder is the player's own,
            // so the test also sees plain player holders.
            InventoryHolder holder = player.getOpenInventory().getTopInventory().getHolder();
            if (holder != null && test.test(holder)) {
                player.closeInventory();
            }
        }
    }
}
