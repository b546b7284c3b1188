// Stand-in for the Paper API (org.bukkit.entity.LivingEntity), for building and running the plug-in here.
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {
    EntityEquipment getEquipment();

    void setCanPickupItems(boolean pickup);

    void setCollidable(boolean collidable);
}
