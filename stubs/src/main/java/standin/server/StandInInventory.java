// Stand-in for the Paper server's inventories (Inventory, AnvilInventory, PlayerInventory): slots, holder, title, viewers.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    protected final ItemStack[] items;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title == null ? Component.text("Chest") : title;
        this.items = new ItemStack[size];
    }

    /** The title the menu was created with. */
    public Component title() {
        return title;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public synchronized void clear() {
        java.util.Arrays.fill(items, null);
    }

    @Override
    public List<HumanEntity> getViewers() {
        synchronized (viewers) {
            return new ArrayList<>(viewers);
        }
    }

    void addViewer(HumanEntity viewer) {
        synchronized (viewers) {
            if (!viewers.contains(viewer)) viewers.add(viewer);
        }
    }

    void removeViewer(HumanEntity viewer) {
        synchronized (viewers) {
            viewers.remove(viewer);
        }
    }

    /** Puts items into the first free slots; what does not fit is returned by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            int free = -1;
            // Only empty slots take items here, each whole stack in one slot; Bukkit first tops up
            // matching stacks to their max size and splits oversized stacks.
            for (int s = 0; s < storageSize() && free < 0; s++) if (items[s] == null) free = s;
            if (free < 0) left.put(i, toAdd[i]);
            else items[free] = toAdd[i];
        }
        return left;
    }

    protected int storageSize() {
        return items.length;
    }

    /** An anvil: slot 0 the item, slot 2 the result, and the text typed into the rename field. */
    public static class Anvil extends StandInInventory implements AnvilInventory {
        private final String renameText;

        public Anvil(InventoryHolder holder, String renameText) {
            super(holder, 3, Component.text("Repair & Name"));
            this.renameText = renameText;
        }

        @Override
        public String getRenameText() {
            return renameText;
        }
    }

    /** A player's inventory: 36 storage slots (0-8 the hotbar, slot 0 held), armour 36-39, off hand 40. */
    public static class Player extends StandInInventory implements PlayerInventory {
        public Player(InventoryHolder holder) {
            super(holder, 41, Component.text("Crafting"));
        }

        @Override
        protected int storageSize() {
            return 36;
        }

        @Override
        public ItemStack getItemInMainHand() {
            // Main hand is always slot 0 here, also in setItemInMainHand, whereas Bukkit uses the
            // player's selected hotbar slot.
            ItemStack i = getItem(0);
            return i == null ? new ItemStack(Material.AIR) : i;
        }

        @Override
        public ItemStack getItemInOffHand() {
            ItemStack i = getItem(40);
            return i == null ? new ItemStack(Material.AIR) : i;
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            setItem(0, item);
        }

        @Override
        public void setItemInOffHand(ItemStack item) {
            setItem(40, item);
        }
    }
}
