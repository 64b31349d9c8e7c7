/*
 * Routes inventory clicks to the Menu that owns the top inventory of the open view, cancelling
 * each click before the menu sees it.
 */
package net.beltaza.paycore.lib.gui;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;

/**
 * Hands clicks to the {@link Menu} they happened in. Every click while a menu is
 * open is cancelled, in the player's own inventory too, so no item can be taken
 * out of the menu or shift-clicked into it.
 */
public final class MenuListener implements Listener {

    /**
     * @param plugin the plug-in that registers the listener; a menu is found by its
     *               holder, so nothing else is needed of it
     */
    public MenuListener(Plugin plugin) {
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // The top inventory is tested rather than the clicked one, so clicks in the player's own
        // inventory under a menu are cancelled and passed on too; views of any other holder are
        // left alone.
        if (!(event.getView().getTopInventory().getHolder() instanceof Menu menu)) return;
        event.setCancelled(true);
        menu.onClick(event);
    }
}
