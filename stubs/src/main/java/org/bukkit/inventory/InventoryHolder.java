// Stand-in for the Paper API (org.bukkit.inventory.InventoryHolder), for building and running the plug-in here.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
