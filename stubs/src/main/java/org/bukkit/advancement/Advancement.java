// Stand-in for the Paper API (org.bukkit.advancement.Advancement), for building and running the plug-in here.
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;
import org.bukkit.NamespacedKey;

public interface Advancement {
    NamespacedKey getKey();

    AdvancementDisplay getDisplay();
}
