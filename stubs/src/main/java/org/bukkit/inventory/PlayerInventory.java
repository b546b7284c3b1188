// Stand-in for the Paper API (org.bukkit.inventory.PlayerInventory), for building and running the plug-in here.
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory extends Inventory {
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);
}
