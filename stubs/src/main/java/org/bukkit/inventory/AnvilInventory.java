// Stand-in for the Paper API (org.bukkit.inventory.AnvilInventory), for building and running the plug-in here.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
    String getRenameText();
}
