// Stand-in for the Paper API (org.bukkit.entity.HumanEntity), for building and running the plug-in here.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    void closeInventory();

    InventoryView openInventory(Inventory inventory);
}
