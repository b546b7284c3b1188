// Stand-in for the Geyser API (org.geysermc.geyser.api.connection.GeyserConnection), for building and running the plug-in here.
package org.geysermc.geyser.api.connection;

import java.util.UUID;
import org.geysermc.cumulus.form.Form;

public interface GeyserConnection {
    UUID playerUuid();

    String name();

    boolean sendForm(Form form);
}
