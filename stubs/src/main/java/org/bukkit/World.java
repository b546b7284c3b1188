// Stand-in for the Paper API (org.bukkit.World), for building and running the plug-in here.
package org.bukkit;

import java.util.function.Consumer;
import org.bukkit.entity.Entity;

public interface World {
    <T extends Entity> T spawn(Location location, Class<T> clazz);

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
}
