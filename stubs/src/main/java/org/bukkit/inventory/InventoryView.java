package org.bukkit.inventory;

/** Stand-in for Bukkit's InventoryView: what a player has open, the top inventory of it. */
public final class InventoryView {

    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public Inventory getTopInventory() {
        return top;
    }
}
