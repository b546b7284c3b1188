// Stand-in for the Geyser API (org.geysermc.geyser.api.event.EventBus), for building and running the plug-in here.
package org.geysermc.geyser.api.event;

import java.util.function.Consumer;

public interface EventBus<R> {
    <T> void subscribe(R owner, Class<T> eventClass, Consumer<T> consumer);
}
