// Stand-in for the Floodgate API (org.geysermc.floodgate.api.InstanceHolder), for building and running the plug-in here.
package org.geysermc.floodgate.api;

public final class InstanceHolder {
    private static volatile FloodgateApi api;

    private InstanceHolder() {
    }

    public static FloodgateApi getApi() {
        return api;
    }

    public static void setApi(FloodgateApi newApi) {
        api = newApi;
    }
}
