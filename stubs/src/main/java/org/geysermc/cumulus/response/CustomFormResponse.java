// Stand-in for the Cumulus API (org.geysermc.cumulus.response.CustomFormResponse), for building and running the plug-in here.
package org.geysermc.cumulus.response;

public interface CustomFormResponse {
    String asInput(int index);
}
