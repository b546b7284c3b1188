// Stand-in for the Paper API (org.bukkit.entity.TextDisplay), for building and running the plug-in here.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

public interface TextDisplay extends Display {
    void text(Component text);

    void setBackgroundColor(Color color);

    void setShadowed(boolean shadow);

    void setSeeThrough(boolean seeThrough);
}
