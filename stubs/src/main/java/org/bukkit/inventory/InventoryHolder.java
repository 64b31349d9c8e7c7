package org.bukkit.inventory;

/** Stand-in for Bukkit's InventoryHolder: whatever an inventory belongs to. */
public interface InventoryHolder {

    Inventory getInventory();
}
