// Stand-in for the Cumulus API (org.geysermc.cumulus.util.FormImage), for building and running the plug-in here.
package org.geysermc.cumulus.util;

public interface FormImage {
    enum Type {
        PATH,
        URL
    }
}
