// Stand-in for the Paper API (org.bukkit.inventory.meta.SkullMeta), for building and running the plug-in here.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);

    OfflinePlayer getOwningPlayer();

    @Override
    SkullMeta clone();
}
