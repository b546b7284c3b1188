// Stand-in for the Paper API (org.bukkit.inventory.InventoryView), for building and running the plug-in here.
package org.bukkit.inventory;

public abstract class InventoryView {
}
