// Stand-in for the Cumulus API (org.geysermc.cumulus.response.SimpleFormResponse), for building and running the plug-in here.
package org.geysermc.cumulus.response;

public interface SimpleFormResponse {
    int clickedButtonId();
}
