// Stand-in for the Paper API (org.bukkit.inventory.Inventory), for building and running the plug-in here.
package org.bukkit.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;

public interface Inventory {
    InventoryHolder getHolder();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    int getSize();

    ItemStack[] getContents();

    List<HumanEntity> getViewers();

    void clear();
}
