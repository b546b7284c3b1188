// Stand-in for the Paper API (org.bukkit.inventory.ItemFlag), for building and running the plug-in here.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS,
    HIDE_ATTRIBUTES
}
