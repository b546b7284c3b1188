// Stand-in for the Geyser API (org.geysermc.geyser.api.GeyserApiHolder), for building and running the plug-in here.
package org.geysermc.geyser.api;

public final class GeyserApiHolder {
    private static volatile GeyserApi api;

    private GeyserApiHolder() {
    }

    public static GeyserApi get() {
        return api;
    }

    public static void set(GeyserApi newApi) {
        api = newApi;
    }
}
