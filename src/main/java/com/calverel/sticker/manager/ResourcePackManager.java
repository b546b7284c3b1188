/*
 * Locates the pack ZIP, hashes it, and builds the URLs players download the pack and sticker
 * textures from. Delivery itself is handed to a PackDeliveryManager created in initDelivery. Pack
 * URLs come from the delivery manager first, then the public-url setting, then the configured pack
 * URL. Host resolution separately walks public-url, the configured host, a loopback client and
 * local network interfaces. sendPack rehashes the ZIP before every send and tries several
 * setResourcePack overloads in turn. Per-player state lives in a status map and a loaded-UUID set
 * that the mark, set, purge and shutdown methods update together.
 */
package com.calverel.sticker.manager;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.gui.PackPromptMenu;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.pack.PackDeliveryManager;
import com.calverel.sticker.pack.PackHttpServer;
import com.calverel.sticker.util.ColorUtil;
import com.calverel.sticker.util.SchedulerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resource Pack Manager.
 * <p>
 * Orchestrates resource pack delivery through the {@link PackDeliveryManager}.
 * <p>
 * Provides:
 * <ul>
 * <li>Pack URL resolution</li>
 * <li>Per-player texture URL resolution (HTTP)</li>
 * <li>Player load state tracking</li>
 * <li>SHA-1 calculation of the pack ZIP</li>
 * </ul>
 */
public class ResourcePackManager {

    private final StickerPlugin plugin;
    /**
     * Null until initDelivery runs; the methods that read it check for null first and fall back to
     * config values or fixed defaults.
     */
    private PackDeliveryManager deliveryManager;
    /**
     * Holds the UUIDs marked loaded alongside playerStatuses; isLoaded accepts either record, so
     * markLoaded, markUnloaded and setStatus add to or remove from both.
     */
    private final Set<UUID> loadedPlayers = new HashSet<>();
    /**
     * Lowercase hex SHA-1 of the pack ZIP, or empty when no pack has been hashed; while it is
     * empty, sendPack passes no hash.
     */
    private String cachedSha1 = "";

    public ResourcePackManager(@NotNull StickerPlugin plugin) {
        this.plugin = plugin;
    }

    // ─────────────────────────── Initialization ──────────────────────────

    /**
     * Initializes the delivery system.
     */
    public void initDelivery() {
        // The manager must exist before initialize is called, and the hash is refreshed first so
        // the cache matches whatever ZIP is on disk at startup.
        this.deliveryManager = new PackDeliveryManager(plugin);
        // Warm up the SHA-1 cache
        updateCachedSha1();
        this.deliveryManager.initialize();
    }

    /**
     * Alias for {@link #initDelivery()}.
     */
    public void initServer() {
        initDelivery();
    }

    /**
     * Updates the cached SHA-1 from the pack ZIP file.
     */
    public synchronized void updateCachedSha1() {
        // When the ZIP is missing or hashing throws, cachedSha1 keeps its previous value, so a
        // failed recalculation leaves the old hash in place rather than clearing it.
        File packZip = getPackZipFile();
        if (packZip != null && packZip.exists()) {
            try {
                cachedSha1 = calculateSha1(packZip);
                plugin.getLogger().info("Resource Pack SHA-1: " + cachedSha1);
            } catch (Exception e) {
                plugin.getLogger().warning("SHA-1 calculation failed: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the pack ZIP file.
     */
    @Nullable
    public File getPackZipFile() {
        // Checks the plugin data folder first, then the directory two levels above it. If neither
        // file exists, the data-folder path is still returned, so the result is in practice
        // non-null and callers must check exists().
        File packZip = new File(plugin.getDataFolder(), "VebaStickers_ResourcePack.zip");
        if (packZip.exists())
            return packZip;
        packZip = new File(plugin.getDataFolder().getParentFile().getParentFile(), "VebaStickers_ResourcePack.zip");
        if (packZip.exists())
            return packZip;

        return new File(plugin.getDataFolder(), "VebaStickers_ResourcePack.zip");
    }

    /**
     * A name-based UUID from a fixed string, so it is the same on every start. The newest
     * setResourcePack overload and the per-UUID removeResourcePack fallback both use it to
     * identify this pack.
     */
    public static final UUID PACK_UUID = UUID
            .nameUUIDFromBytes("VebaStickers_Pack".getBytes(StandardCharsets.UTF_8));

    // ─────────────────── Server IPv4 Detection ────────────────────────

    /**
     * Retrieves server address dynamically.
     * Prioritizes public-url > config HTTP host > auto IPv4 resolution.
     * If client's connected IP is localhost (127.0.0.1), use that directly.
     */
    @NotNull
    public String getServerHostIp(@Nullable Player player) {
        // 1. Honor explicit public-url if configured
        String publicUrl = plugin.getConfig().getString("http-server.public-url", "");
        // Only the host of the public URL is used; its scheme, port and path are dropped. A
        // malformed URL, or one without a host, falls through to the next source.
        if (publicUrl != null && !publicUrl.trim().isEmpty()) {
            try {
                URI uri = URI.create(publicUrl.trim());
                if (uri.getHost() != null) {
                    return uri.getHost();
                }
            } catch (Exception ignored) {
                // Malformed URI, fallback
            }
        }

        // 2. Check config http-host
        String host = plugin.getConfigManager().getHttpServerHost();
        // The value auto, in any case, counts as blank and defers to detection below.
        if (host != null && !host.trim().isEmpty() && !host.equalsIgnoreCase("auto")) {
            return host.trim();
        }

        // 3. Check if player is connecting via localhost/127.0.0.1
        if (player != null && player.getAddress() != null) {
            InetAddress clientAddr = player.getAddress().getAddress();
            if (clientAddr != null && (clientAddr.isLoopbackAddress()
                    || clientAddr.getHostAddress().equals("127.0.0.1")
                    || clientAddr.getHostAddress().equals("0:0:0:0:0:0:0:1"))) {
                return "127.0.0.1";
            }
        }

        // 4. Default strict IPv4 detector filtering out docker/virtual/vpn links
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                // Skips interfaces that are down, loopback or virtual, then any whose name starts
                // with a container, bridge or tunnel prefix. The first remaining IPv4 address that
                // is not link-local wins, in enumeration order.
                if (iface.isLoopback() || !iface.isUp() || iface.isVirtual()) {
                    continue;
                }

                String name = iface.getName().toLowerCase();
                if (name.startsWith("docker") || name.startsWith("br-") || name.startsWith("veth") ||
                        name.startsWith("virbr") || name.startsWith("tun") || name.startsWith("tap")) {
                    continue;
                }

                Enumeration<InetAddress> addresses = iface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress() && !addr.isLinkLocalAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
            // With no usable interface, or if enumeration throws, the loopback address is
            // returned.
            return "127.0.0.1";
        } catch (Exception ignored) {
            return "127.0.0.1";
        }
    }

    @NotNull
    public String getServerHostIp() {
        return getServerHostIp(null);
    }

    /**
     * Resolves the individual texture URL for a sticker (HTTP only).
     *
     * @param player  The player (optional, used for dynamic IP resolution).
     * @param sticker The sticker
     * @return The full HTTP texture URL, or null if no server is configured
     */
    @Nullable
    public String resolveTextureUrl(@Nullable Player player, @NotNull Sticker sticker) {
        // Texture URLs exist only while the HTTP server is running; any other delivery state
        // yields null.
        if (deliveryManager != null && deliveryManager.isHttpRunning()) {
            // Derive texture base from the pack URL's scheme and authority
            String baseUrl = resolvePackBaseUrl(player);
            if (baseUrl.isEmpty())
                return null;

            try {
                URI uri = URI.create(baseUrl);
                String base = uri.getScheme() + "://" + uri.getAuthority();
                return base + "/textures/" + sticker.getId() + ".png";
            } catch (Exception e) {
                // Fallback
                String host = getServerHostIp(player);
                return "http://" + host + ":" + deliveryManager.getHttpPort() + "/textures/" + sticker.getId()
                        + ".png";
            }
        }

        return null;
    }

    /**
     * Resolves the pack URL for delivery to players.
     */
    @NotNull
    public String resolvePackUrl(@Nullable Player player) {
        return resolvePackBaseUrl(player);
    }

    /**
     * Internal method to resolve the pack base URL without requiring a sticker.
     */
    @NotNull
    private String resolvePackBaseUrl(@Nullable Player player) {
        // Try dynamic resolution from DeliveryManager first
        if (deliveryManager != null) {
            // A non-empty URL from the delivery manager takes precedence over both config sources
            // below.
            String resolved = deliveryManager.resolvePackUrl(player);
            if (!resolved.isEmpty()) {
                return resolved;
            }
        }

        // Fallback to static config (e.g. for proxies or static hosting)
        String publicUrl = plugin.getConfig().getString("http-server.public-url", "");
        if (publicUrl != null && !publicUrl.trim().isEmpty()) {
            String url = publicUrl.trim();
            // If URL point to the pack zip, return it directly
            if (url.endsWith(".zip") || url.endsWith("/pack.zip")) {
                return url;
            }
            // Otherwise append /pack.zip if it looks like a base URL
            return url.endsWith("/") ? url + "pack.zip" : url + "/pack.zip";
        }

        String configuredUrl = plugin.getConfigManager().getPackUrl();
        if (configuredUrl != null && !configuredUrl.trim().isEmpty()) {
            return configuredUrl.trim();
        }

        // An empty string, not null, signals that no delivery source is available; sendPack checks
        // for it and returns early.
        return "";
    }

    // ─────────────────────── Pack Sending ────────────────────────

    /**
     * Sends the resource pack to a player.
     * Falls back to older setResourcePack overloads if newer ones are unavailable.
     */
    public void sendPack(@NotNull Player player, boolean force) {
        // The ZIP is rehashed on every send so a regenerated pack is announced with its current
        // hash, which clients compare the download against.
        updateCachedSha1();

        String url = resolvePackUrl(player);
        if (url.isEmpty()) {
            plugin.getLogger().warning("[Pack] Cannot send pack to " + player.getName()
                    + ": no delivery method available. Configure http-server or pack-delivery in config.yml.");
            return;
        }

        String promptMsg = plugin.getConfigManager().getPackPrompt();
        // A null or empty configured prompt falls back to the built-in formatted default text.
        Component prompt = ColorUtil.parse(promptMsg != null && !promptMsg.isEmpty() ? promptMsg
                : "<gradient:#FF8C00:#FFD700><b>✦ Veba Sticker Pack ✦</b></gradient><newline>"
                        + "<gray>Please download the pack to see HD stickers and custom emojis in chat.</gray>");

        plugin.getLogger().info("[Pack] Sending resource pack to " + player.getName() + ": " + url + " (SHA-1: "
                + cachedSha1 + ")");

        try {
            // Each attempt catches Throwable, so a missing overload on an older server API moves
            // on to the next, older signature. The hash bytes are null while cachedSha1 is empty.
            // The last attempt takes only the URL and sends neither hash nor prompt.
            byte[] hashBytes = (cachedSha1 != null && !cachedSha1.isEmpty()) ? hexStringToByteArray(cachedSha1) : null;
            player.setResourcePack(PACK_UUID, url, hashBytes, prompt, force);
        } catch (Throwable t1) {
            try {
                byte[] hashBytes = (cachedSha1 != null && !cachedSha1.isEmpty()) ? hexStringToByteArray(cachedSha1)
                        : null;
                player.setResourcePack(url, hashBytes, prompt, force);
            } catch (Throwable t2) {
                try {
                    // This overload takes the hash as the hex string instead of raw bytes.
                    player.setResourcePack(url, cachedSha1, force, prompt);
                } catch (Throwable t3) {
                    player.setResourcePack(url);
                }
            }
        }
    }

    /**
     * Purges server cached pack file and resets player prompt choices,
     * then reopens the setup menu so players can choose their preferred asset
     * fidelity.
     */
    public void purgeCacheAndPrompt(@Nullable CommandSender initiator, @Nullable Player target, boolean allPlayers) {
        plugin.getLogger().info("[Pack] Purging resource pack cache and resetting prompt choices...");
        // 1. Regenerate the resource pack ZIP
        if (plugin.getDynamicPackManager() != null) {
            // The pack is regenerated before the rehash below so the new SHA-1 describes the fresh
            // ZIP.
            plugin.getDynamicPackManager().generateAndSyncPack();
        }

        // 2. Clear loaded player tracking and update SHA-1
        loadedPlayers.clear();
        // Only LOADED entries are dropped. Players recorded as prompted, downloading, failed or
        // declined keep those statuses, while everyone loses loaded status.
        playerStatuses.values().removeIf(s -> s == PackStatus.LOADED);
        updateCachedSha1();

        // With allPlayers set, target is ignored; otherwise the target is reset, or else a player
        // initiator. A console initiator with neither only gets a hint, though the regeneration
        // and status clearing above have already happened.
        if (allPlayers) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                clearPack(p);
                plugin.getPlayerDataManager().resetPackPrompt(p.getUniqueId());
                // The menu is opened through SchedulerUtil.runEntity, scheduled against the player
                // rather than called inline.
                SchedulerUtil.runEntity(plugin, p, () -> {
                    new PackPromptMenu(plugin, p).open();
                });
            }
            if (initiator != null) {
                initiator.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                        + "<green><b>✔ Cache and preferences reset!</b> Setup menu opened for all players "
                        + "(<yellow>SHA-1: " + ((cachedSha1.length() >= 8) ? cachedSha1.substring(0, 8) : cachedSha1)
                        + "...</yellow>).</green>"));
            }
        } else if (target != null) {
            clearPack(target);
            plugin.getPlayerDataManager().resetPackPrompt(target.getUniqueId());
            SchedulerUtil.runEntity(plugin, target, () -> {
                new PackPromptMenu(plugin, target).open();
            });
            // A player resetting themselves gets only the target message below, not a second
            // initiator message.
            if (initiator != null && !initiator.equals(target)) {
                initiator.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                        + "<green><b>✔ Reset cache and preferences for " + target.getName()
                        + "</b>, setup menu opened.</green>"));
            }
            target.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                    + "<green><b>✔ Your pack cache and preferences have been reset!</b> Please choose your preference in the menu.</green>"));
        } else if (initiator instanceof Player) {
            Player pInit = (Player) initiator;
            clearPack(pInit);
            plugin.getPlayerDataManager().resetPackPrompt(pInit.getUniqueId());
            SchedulerUtil.runEntity(plugin, pInit, () -> {
                new PackPromptMenu(plugin, pInit).open();
            });
            pInit.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                    + "<green><b>✔ Your pack cache and preferences have been reset!</b> Please choose your preference in the menu.</green>"));
        } else if (initiator != null) {
            initiator.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                    + "<green><b>✔ Cache cleared!</b> To reset preferences for all players and open menu: <yellow>/vsa remove-cache all</yellow></green>"));
        }
    }

    public void purgeCacheAndResend(@Nullable CommandSender initiator, boolean allPlayers) {
        // A player initiator becomes the target, so without allPlayers they reset themselves. A
        // console initiator passes null and falls to the hint branch.
        purgeCacheAndPrompt(initiator, (initiator instanceof Player) ? (Player) initiator : null, allPlayers);
    }

    /**
     * Removes the resource pack from a player.
     */
    public void clearPack(@NotNull Player player) {
        try {
            // Called by reflection so neither method has to exist on the running server API. All
            // packs are removed first; failing that, just PACK_UUID; if neither method exists,
            // nothing happens.
            Method m = player.getClass().getMethod("removeResourcePacks");
            m.invoke(player);
        } catch (Throwable ignored) {
            try {
                Method m = player.getClass().getMethod("removeResourcePack", UUID.class);
                m.invoke(player, PACK_UUID);
            } catch (Throwable ignored2) {
                // Ignore older versions
            }
        }
    }

    /**
     * Force-clears the old pack and instantly pushes the fresh one.
     */
    public void clearAndSendPack(@NotNull Player player) {
        clearPack(player);
        // Passes true as the force flag to whichever setResourcePack overload succeeds.
        sendPack(player, true);
    }

    // ─────────────────── Player Status Tracking ───────────────────

    /**
     * Per-player resource pack status for admin monitoring.
     */
    public enum PackStatus {
        /**
         * Display strings are colour-tagged text for admin views; ACCEPTED is shown as
         * downloading.
         */
        NOT_SENT("<gray>Not Sent</gray>"),
        PROMPTED("<yellow>Prompted</yellow>"),
        ACCEPTED("<gold>Downloading</gold>"),
        LOADED("<green>Loaded</green>"),
        FAILED("<red>Failed</red>"),
        DECLINED("<dark_red>Declined</dark_red>");

        private final String display;

        PackStatus(String display) {
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }
    }

    /**
     * A concurrent map of each player's last recorded status; players with no entry read as
     * NOT_SENT.
     */
    private final Map<UUID, PackStatus> playerStatuses = new ConcurrentHashMap<>();

    public void markLoaded(@NotNull UUID uuid) {
        playerStatuses.put(uuid, PackStatus.LOADED);
        loadedPlayers.add(uuid);
    }

    public void markUnloaded(@NotNull UUID uuid) {
        // Removes both records, so getStatus returns NOT_SENT again and isLoaded returns false.
        playerStatuses.remove(uuid);
        loadedPlayers.remove(uuid);
    }

    public void setStatus(@NotNull UUID uuid, @NotNull PackStatus status) {
        playerStatuses.put(uuid, status);
        // Any status other than LOADED also drops the UUID from loadedPlayers, keeping isLoaded in
        // step with the map.
        if (status == PackStatus.LOADED) {
            loadedPlayers.add(uuid);
        } else {
            loadedPlayers.remove(uuid);
        }
    }

    @NotNull
    public PackStatus getStatus(@NotNull UUID uuid) {
        return playerStatuses.getOrDefault(uuid, PackStatus.NOT_SENT);
    }

    public boolean isLoaded(@NotNull UUID uuid) {
        // True if either record says loaded; purgeCacheAndPrompt and shutdown clear both.
        return playerStatuses.get(uuid) == PackStatus.LOADED || loadedPlayers.contains(uuid);
    }

    public int getLoadedCount() {
        // Counts only the status map, not loadedPlayers.
        return (int) playerStatuses.values().stream().filter(s -> s == PackStatus.LOADED).count();
    }

    public int getFailedCount() {
        return (int) playerStatuses.values().stream().filter(s -> s == PackStatus.FAILED).count();
    }

    public String getCachedSha1() {
        return cachedSha1 != null ? cachedSha1 : "";
    }

    // ─────────────────────────── Status ──────────────────────────────

    /**
     * Returns the active delivery method for admin display.
     */
    @NotNull
    public String getDeliveryMethodDisplay() {
        if (deliveryManager == null)
            return "Not initialized";
        return deliveryManager.getActiveMethod().getDisplayName();
    }

    /**
     * Returns the enum delivery method.
     */
    @NotNull
    public PackDeliveryManager.DeliveryMethod getDeliveryMethod() {
        if (deliveryManager == null)
            return PackDeliveryManager.DeliveryMethod.NONE;
        return deliveryManager.getActiveMethod();
    }

    /**
     * Returns the delivery status summary.
     */
    @NotNull
    public Map<String, String> getDeliveryStatusSummary() {
        Map<String, String> summary = new LinkedHashMap<>();
        summary.put("method", getDeliveryMethodDisplay());
        // Resolved without a player, so no client-specific address is involved.
        summary.put("url", resolvePackUrl(null));
        summary.put("sha1", getCachedSha1());

        File packZip = getPackZipFile();
        // Size in mebibytes to two decimals; for example, 3,145,728 bytes gives 3.00 MB.
        summary.put("pack_size", packZip != null && packZip.exists()
                ? String.format("%.2f MB", packZip.length() / (1024.0 * 1024.0))
                : "Not generated");

        // The HTTP port and download counters are added only while the HTTP server runs; the
        // LinkedHashMap keeps insertion order for display.
        if (deliveryManager != null && deliveryManager.isHttpRunning()) {
            summary.put("http_port",
                    String.valueOf(deliveryManager.getHttpPort()));
            summary.put("http_downloads",
                    String.valueOf(deliveryManager.getHttpServer().getTotalDownloads()));
            summary.put("http_bytes_served",
                    formatBytes(deliveryManager.getHttpServer().getTotalBytesServed()));
        }

        summary.put("players_loaded", String.valueOf(getLoadedCount()));
        summary.put("players_failed", String.valueOf(getFailedCount()));

        String publicUrl = plugin.getConfig().getString("http-server.public-url", "");
        if (publicUrl != null && !publicUrl.trim().isEmpty()) {
            summary.put("public_url", publicUrl.trim());
            summary.put("reverse_proxy", "Configured (nginx/caddy)");
        }

        return summary;
    }

    private String formatBytes(long bytes) {
        // Thresholds are powers of 1024. For example, 1536 bytes gives 1.5 KB, and 1023 stays 1023
        // B.
        if (bytes < 1024)
            return bytes + " B";
        if (bytes < 1024 * 1024)
            return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024)
            return String.format("%.2f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Shuts down all delivery services.
     */
    public void shutdown() {
        if (deliveryManager != null)
            deliveryManager.shutdown();
        // Both player records are cleared after the delivery manager stops.
        loadedPlayers.clear();
        playerStatuses.clear();
    }

    // ─────────────────────────── Utilities ───────────────────────────

    private static String calculateSha1(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream is = new FileInputStream(file)) {
            // Reads in 16 KiB chunks so a large ZIP is never held in memory whole; the loop ends
            // when read returns -1 at end of file.
            byte[] buffer = new byte[16384];
            int read;
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] hash = digest.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            // Each byte becomes two lowercase hex digits, so SHA-1's 20 bytes give a 40-character
            // string.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] hexStringToByteArray(String s) {
        s = s.trim().toLowerCase();
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Expects an even number of hex digits, as calculateSha1 produces, and turns each pair
            // into one byte. For example, a3 gives (10 << 4) + 3 = 163, stored as the signed byte
            // -93.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    // ──────────────────────────── Accessors ────────────────────────────

    public PackHttpServer getHttpServer() {
        // Null when delivery was never initialized.
        return deliveryManager != null ? deliveryManager.getHttpServer() : null;
    }

    public PackDeliveryManager getDeliveryManager() {
        return deliveryManager;
    }
}
