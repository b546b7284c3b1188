// Stand-in for the Paper API (org.bukkit.inventory.ItemStack), for building and running the plug-in here.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.item.BookMetaImpl;
import standin.item.ItemMetaImpl;
import standin.item.SkullMetaImpl;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(Material type, int amount, short damage) {
        this(type, amount);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        // Any stored meta counts, even an empty one; Paper reports false for empty meta.
        return meta != null && !type.isAir();
    }

    public ItemMeta getItemMeta() {
        if (type == null || type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : newMeta(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Always true here; Paper returns false when the meta does not fit the material.
        this.meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    private static ItemMeta newMeta(Material type) {
        return switch (type) {
            case WRITTEN_BOOK, WRITABLE_BOOK -> new BookMetaImpl();
            case PLAYER_HEAD -> new SkullMetaImpl();
            default -> new ItemMetaImpl();
        };
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
