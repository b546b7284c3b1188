// Stand-in for the Paper API (org.bukkit.OfflinePlayer), for building and running the plug-in here.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();
}
