// Stand-in for the Geyser API (org.geysermc.geyser.api.event.bedrock.ClientEmoteEvent), for building and running the plug-in here.
package org.geysermc.geyser.api.event.bedrock;

import org.geysermc.geyser.api.connection.GeyserConnection;

public class ClientEmoteEvent {
    private final GeyserConnection connection;
    private final String emoteId;

    public ClientEmoteEvent(GeyserConnection connection, String emoteId) {
        this.connection = connection;
        this.emoteId = emoteId;
    }

    public GeyserConnection connection() {
        return connection;
    }

    public String emoteId() {
        return emoteId;
    }
}
