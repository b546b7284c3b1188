// Stand-in for the Floodgate API (org.geysermc.floodgate.api.FloodgateApi), for building and running the plug-in here.
package org.geysermc.floodgate.api;

import java.util.UUID;
import org.geysermc.cumulus.form.Form;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public interface FloodgateApi {
    static FloodgateApi getInstance() {
        return InstanceHolder.getApi();
    }

    boolean isFloodgatePlayer(UUID uuid);

    FloodgatePlayer getPlayer(UUID uuid);

    boolean sendForm(UUID uuid, Form form);
}
