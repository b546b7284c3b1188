// Stand-in for the Geyser API (org.geysermc.geyser.api.GeyserApi), for building and running the plug-in here.
package org.geysermc.geyser.api;

import java.util.UUID;
import org.geysermc.cumulus.form.Form;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.EventBus;
import org.geysermc.geyser.api.event.EventRegistrar;

public interface GeyserApi {
    static GeyserApi api() {
        return GeyserApiHolder.get();
    }

    boolean isBedrockPlayer(UUID uuid);

    GeyserConnection connectionByUuid(UUID uuid);

    boolean sendForm(UUID uuid, Form form);

    EventBus<EventRegistrar> eventBus();
}
