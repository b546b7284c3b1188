// Stand-in for the Paper API (org.bukkit.event.inventory.InventoryEvent), for building and running the plug-in here.
package org.bukkit.event.inventory;

import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {
    private final Inventory inventory;

    public InventoryEvent(Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public List<HumanEntity> getViewers() {
        return inventory.getViewers();
    }
}
