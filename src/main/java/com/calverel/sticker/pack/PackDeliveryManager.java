package com.calverel.sticker.pack;

import com.calverel.sticker.StickerPlugin;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unified Resource Pack Delivery Manager for StickerBridge.
 * Orchestrates the delivery of the resource pack to players using a tiered
 * fallback system:
 *
 * 1. Internal HTTP Server (Default) - Built-in HTTP server
 * 2. server.properties Native Provider - Writes resource-pack to server.properties
 * 3. External URL (User-hosted) - User provides their own URL via config
 * 4. None/Error - Pack URL not available
 *
 * The manager auto-detects the best method based on configuration settings.
 * Users can also force a specific method.
 *
 * Config section: pack-delivery
 * - strategy: AUTO (default), HTTP, SERVER_PROPERTIES, EXTERNAL
 * - fallback-to-server-properties: true (auto-fallback if HTTP can't start)
 */
public class PackDeliveryManager {

    private final StickerPlugin plugin;

    /** The internal HTTP server instance */
    private final PackHttpServer httpServer;

    /** The server.properties provider */
    private final ServerPropertiesPackProvider serverPropsProvider;

    /** Currently active delivery method */
    private DeliveryMethod activeMethod = DeliveryMethod.NONE;

    /** Whether the manager has been initialized */
    private boolean initialized = false;

    /**
     * Available delivery methods.
     */
    public enum DeliveryMethod {
        INTERNAL_HTTP("Internal HTTP Server"),
        SERVER_PROPERTIES("server.properties Native"),
        EXTERNAL_URL("External URL"),
        NONE("Not Configured");

        private final String displayName;

        DeliveryMethod(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    public PackDeliveryManager(@NotNull StickerPlugin plugin) {
        this.plugin = plugin;
        this.httpServer = new PackHttpServer(plugin);
        this.serverPropsProvider = new ServerPropertiesPackProvider(plugin);
    }

    /**
     * Initializes the pack delivery system using the configured strategy.
     */
    public void initialize() {
        // A repeat call first stops the HTTP server and resets the method, so each call chooses
        // from scratch.
        if (initialized) {
            shutdown();
        }

        // Matching is case-insensitive. Any unknown strategy value behaves like AUTO.
        String strategy = plugin.getConfig().getString("pack-delivery.strategy", "AUTO").toUpperCase();

        switch (strategy) {
            // An explicit HTTP strategy starts the server even when http-server is disabled. It
            // has no fallback if the start fails, so the method stays NONE.
            case "HTTP":
                tryHttpServer();
                break;
            case "SERVER_PROPERTIES":
                tryServerProperties();
                break;
            case "EXTERNAL":
                tryExternalUrl();
                break;
            case "AUTO":
            default:
                autoDetect();
                break;
        }

        // Set even when no method succeeded, so a later initialize still shuts down first.
        initialized = true;
        plugin.getLogger().info("[PackDelivery] Active delivery method: " + activeMethod.getDisplayName());
    }

    /**
     * Auto-detects the best delivery method.
     * Priority: HTTP Server -> server.properties -> External URL -> None
     */
    private void autoDetect() {
        // 1. Try internal HTTP server first
        if (plugin.getConfigManager().isHttpServerEnabled()) {
            // In AUTO mode the server is only tried when it is enabled in config.
            if (tryHttpServer()) {
                return;
            }
        }

        // 2. Try server.properties fallback
        boolean fallbackEnabled = plugin.getConfig().getBoolean("pack-delivery.fallback-to-server-properties", true);
        // Defaults to true when the key is absent.
        if (fallbackEnabled) {
            if (tryServerProperties()) {
                return;
            }
        }

        // 3. Try external URL
        if (tryExternalUrl()) {
            return;
        }

        // 4. Nothing available
        activeMethod = DeliveryMethod.NONE;
        plugin.getLogger().warning("[PackDelivery] No pack delivery method available! "
                + "Players will not receive the resource pack automatically. "
                + "Configure http-server.port, pack-delivery.fallback-url, or resource-pack.url in config.yml.");
    }

    /**
     * Tries to start the internal HTTP server.
     * @return true if the server started successfully
     */
    private boolean tryHttpServer() {
        int port = plugin.getConfigManager().getHttpServerPort();
        // Success is judged by isRunning after the start attempt. The warning below reports the
        // range port to port+10, e.g. 8080-8090.
        httpServer.start(port);
        if (httpServer.isRunning()) {
            activeMethod = DeliveryMethod.INTERNAL_HTTP;
            return true;
        }
        plugin.getLogger().warning("[PackDelivery] Internal HTTP server failed on ports "
                + port + "-" + (port + 10) + ". Trying fallback methods...");
        return false;
    }

    /**
     * Tries to set up the server.properties fallback.
     * @return true if the provider is active
     */
    private boolean tryServerProperties() {
        try {
            // We need a valid URL for server.properties - get it from config
            String packUrl = resolvePackUrlForServerProperties();
            // Without a URL nothing is written, so AUTO moves on to the external URL check.
            if (packUrl == null || packUrl.isEmpty()) {
                plugin.getLogger().warning("[PackDelivery] Cannot use server.properties fallback: "
                        + "no external URL configured. Set 'pack-delivery.fallback-url' in config.yml.");
                return false;
            }

            String sha1 = plugin.getResourcePackManager().getCachedSha1();
            boolean written = serverPropsProvider.writePackUrl(packUrl, sha1);

            if (written) {
                activeMethod = DeliveryMethod.SERVER_PROPERTIES;
                plugin.getLogger().info("[PackDelivery] server.properties updated with resource-pack URL. "
                        + "Pack will be delivered via Minecraft's native mechanism on next player join. "
                        + "NOTE: A server restart may be required for this to take effect.");
                return true;
            }
        } catch (Exception e) {
            // Any exception counts as unavailable rather than aborting initialize.
            plugin.getLogger().warning("[PackDelivery] server.properties fallback failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Tries to use the configured external URL.
     * @return true if an external URL is configured
     */
    private boolean tryExternalUrl() {
        // Only checks that a URL is set, and whitespace-only counts as unset. Reachability is not
        // tested. fallback-url wins over resource-pack.url, the same order resolveExternalUrl
        // uses.
        String fallbackUrl = plugin.getConfig().getString("pack-delivery.fallback-url", "");
        if (fallbackUrl != null && !fallbackUrl.trim().isEmpty()) {
            activeMethod = DeliveryMethod.EXTERNAL_URL;
            return true;
        }

        // Also check config.yml resource-pack.url as a fallback source
        String configUrl = plugin.getConfigManager().getPackUrl();
        if (configUrl != null && !configUrl.trim().isEmpty()) {
            activeMethod = DeliveryMethod.EXTERNAL_URL;
            return true;
        }

        return false;
    }

    /**
     * Queries ViaVersion to determine a player's actual client protocol version.
     * Returns -1 if ViaVersion is not installed or the query fails.
     */
    public int getClientProtocolVersion(@Nullable org.bukkit.entity.Player player) {
        if (player == null) return -1;
        // Reflection keeps ViaVersion an optional dependency. Catching Throwable also covers
        // class-loading errors when ViaVersion is absent or its API differs.
        try {
            if (!plugin.getServer().getPluginManager().isPluginEnabled("ViaVersion")) return -1;
            Class<?> viaClass = Class.forName("com.viaversion.viaversion.api.Via");
            Object api = viaClass.getMethod("getAPI").invoke(null);
            if (api == null) return -1;
            Object result = api.getClass().getMethod("getPlayerVersion", java.util.UUID.class)
                    .invoke(api, player.getUniqueId());
            // A result that is not a number falls through to -1.
            if (result instanceof Number) return ((Number) result).intValue();
        } catch (Throwable ignored) {
            // ViaVersion API not available or failed
        }
        return -1;
    }

    /**
     * Builds smart targeting query parameters based on the player's client version.
     */
    @NotNull
    private String buildSmartQueryParams(@Nullable org.bukkit.entity.Player player) {
        if (player == null) return "";
        int proto = getClientProtocolVersion(player);
        // Only a positive protocol adds params. A value of -1 leaves the URL bare.
        if (proto > 0) {
            // Up to 340 is legacy, 341 to 763 is standard, and 764 and above is modern. For
            // example, proto 763 gives "?proto=763&target=standard".
            String target = proto <= 340 ? "legacy" : proto < 764 ? "standard" : "modern";
            return "?proto=" + proto + "&target=" + target;
        }
        return "";
    }

    /**
     * Resolves the pack URL that should be sent to a player.
     * Checks public-url override first, then internal server and external fallback.
     * Appends protocol-based smart targeting parameters (except for server.properties).
     *
     * @param player to resolve the server host for (nullable)
     * @return The public download URL for the resource pack
     */
    @NotNull
    public String resolvePackUrl(@Nullable org.bukkit.entity.Player player) {
        // Computed up front, though the server.properties branch does not use it.
        String smartParams = buildSmartQueryParams(player);

        switch (activeMethod) {
            case INTERNAL_HTTP:
                // Check if a public-url override is configured (e.g. Cloudflare, DuckDNS)
                String publicUrl = plugin.getConfig().getString("http-server.public-url", "").trim();
                // A public-url override wins even if the internal server has stopped.
                if (!publicUrl.isEmpty()) {
                    // Forces the URL to end in pack.zip. "host/packs" and "host/packs/" both
                    // become "host/packs/pack.zip", and any value already ending in .zip is kept.
                    if (!publicUrl.endsWith(".zip") && !publicUrl.endsWith("/pack.zip")) {
                        publicUrl = publicUrl.endsWith("/") ? publicUrl + "pack.zip" : publicUrl + "/pack.zip";
                    }
                    return publicUrl + smartParams;
                }
                if (httpServer.isRunning()) {
                    String hostIp = plugin.getResourcePackManager().getServerHostIp(player);
                    return "http://" + hostIp + ":" + httpServer.getPort() + "/pack.zip" + smartParams;
                }
                plugin.getLogger().warning("[PackDelivery] HTTP server is no longer running, attempting recovery...");
                // On success, tryHttpServer keeps INTERNAL_HTTP. If it fails and an external URL
                // exists, activeMethod switches to EXTERNAL_URL so later calls skip recovery. If
                // both fail, the method stays INTERNAL_HTTP and every call retries.
                if (tryHttpServer()) {
                    String hostIp = plugin.getResourcePackManager().getServerHostIp(player);
                    return "http://" + hostIp + ":" + httpServer.getPort() + "/pack.zip" + smartParams;
                }
                if (tryExternalUrl()) {
                    return appendQueryParams(resolveExternalUrl(), smartParams);
                }
                return "";

            case SERVER_PROPERTIES:
                // No smart params are added, so the URL matches what was written to
                // server.properties.
                return resolvePackUrlForServerProperties();

            case EXTERNAL_URL:
                return appendQueryParams(resolveExternalUrl(), smartParams);

            default:
                return "";
        }
    }

    /**
     * Resolves the external URL from config.
     */
    @NotNull
    private String resolveExternalUrl() {
        // Check pack-delivery.fallback-url first
        String fallbackUrl = plugin.getConfig().getString("pack-delivery.fallback-url", "");
        // Returns the value trimmed, or an empty string when neither key is set.
        if (fallbackUrl != null && !fallbackUrl.trim().isEmpty()) {
            return fallbackUrl.trim();
        }
        // Fall back to resource-pack.url
        String configUrl = plugin.getConfigManager().getPackUrl();
        if (configUrl != null && !configUrl.trim().isEmpty()) {
            return configUrl.trim();
        }
        return "";
    }

    /**
     * Appends query params to a URL, joining with '&' if it already has a query string.
     */
    @NotNull
    private static String appendQueryParams(@NotNull String url, @NotNull String params) {
        if (params.isEmpty() || url.indexOf('?') < 0) {
            return url + params;
        }
        return url + "&" + params.substring(1);
    }

    /**
     * Resolves the pack URL for server.properties (uses external URL).
     */
    @Nullable
    private String resolvePackUrlForServerProperties() {
        // Returns null rather than an empty string when neither URL is set. tryServerProperties
        // checks for both.
        String fallbackUrl = plugin.getConfig().getString("pack-delivery.fallback-url", "");
        if (fallbackUrl != null && !fallbackUrl.trim().isEmpty()) {
            return fallbackUrl.trim();
        }

        String configUrl = plugin.getConfigManager().getPackUrl();
        if (configUrl != null && !configUrl.trim().isEmpty()) {
            return configUrl.trim();
        }

        return null;
    }

    /**
     * Reinitializes the manager after configuration changes.
     * Stops the existing HTTP server and re-runs initialization.
     */
    public void reinitialize() {
        // initialize only shuts down when already initialized. Calling shutdown here makes the
        // stop unconditional.
        shutdown();
        initialize();
    }

    /**
     * Shuts down all delivery methods and cleans up resources.
     */
    public void shutdown() {
        // Only the HTTP server is stopped. A URL already written to server.properties is left in
        // place.
        httpServer.stop();
        initialized = false;
        activeMethod = DeliveryMethod.NONE;
    }

    /**
     * Gets the currently active delivery method.
     * @return The active delivery method
     */
    public DeliveryMethod getActiveMethod() {
        return activeMethod;
    }

    /**
     * Gets the internal HTTP server instance (for status inspection).
     * @return The HTTP server instance
     */
    public PackHttpServer getHttpServer() {
        return httpServer;
    }

    /**
     * Gets the server.properties provider (for status inspection).
     * @return The server props provider
     */
    public ServerPropertiesPackProvider getServerPropsProvider() {
        return serverPropsProvider;
    }

    /**
     * Checks if the internal HTTP server is running.
     * @return true if running
     */
    public boolean isHttpRunning() {
        return httpServer.isRunning();
    }

    /**
     * Gets the HTTP server port.
     * @return The port number
     */
    public int getHttpPort() {
        return httpServer.getPort();
    }
}
