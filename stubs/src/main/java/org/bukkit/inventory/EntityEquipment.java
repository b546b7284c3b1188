// Stand-in for the Paper API (org.bukkit.inventory.EntityEquipment), for building and running the plug-in here.
package org.bukkit.inventory;

public interface EntityEquipment {
    void setHelmet(ItemStack helmet);
}
