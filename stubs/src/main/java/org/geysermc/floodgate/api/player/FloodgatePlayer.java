// Stand-in for the Floodgate API (org.geysermc.floodgate.api.player.FloodgatePlayer), for building and running the plug-in here.
package org.geysermc.floodgate.api.player;

import org.geysermc.cumulus.form.Form;

public interface FloodgatePlayer {
    boolean sendForm(Form form);
}
