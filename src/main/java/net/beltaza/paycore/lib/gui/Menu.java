/*
 * Base for per-viewer chest menus. open creates the inventory with this object as its holder, lets
 * the subclass draw into it and then shows it. MenuListener later routes clicks back to onClick by
 * that holder, and subclasses supply the title, the rows and the click handling.
 */
package net.beltaza.paycore.lib.gui;

import net.beltaza.paycore.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * One viewer's chest menu. The menu is the holder of its own inventory, which
 * is how {@link MenuListener} finds it again when the viewer clicks.
 */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    /** Fills the inventory; called once it exists, before it is shown. */
    protected abstract void draw();

    /** A click in this menu; the listener has already cancelled it. */
    protected abstract void onClick(InventoryClickEvent event);

    /** Creates the inventory, draws it and shows it to the viewer. */
    public void open() {
        // The inventory has rows() times nine slots and a colour-translated title. It is assigned
        // before draw runs, so draw can fill it through getInventory.
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** True for a click in the menu itself, false for one in the player's own inventory below it. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        // Compares identity with this menu's own inventory; a click outside every inventory gives
        // a null clicked inventory and so false.
        return event.getClickedInventory() == inventory;
    }
}
