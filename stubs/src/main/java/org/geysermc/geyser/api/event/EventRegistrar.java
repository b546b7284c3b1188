// Stand-in for the Geyser API (org.geysermc.geyser.api.event.EventRegistrar), for building and running the plug-in here.
package org.geysermc.geyser.api.event;

public interface EventRegistrar {
}
