package com.calverel.sticker.pack;

import com.calverel.sticker.StickerPlugin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Built-in HTTP server that hands the generated resource pack to clients.
 *
 * Routes:
 * - GET /pack.zip            : the current pack zip (query string ignored)
 * - GET /textures/<id>.png   : one sticker or emoji texture of the generated pack
 *
 * The zip is read at request time, since the pack is rebuilt in place on reload.
 */
public class PackHttpServer {

    /** The start tries the configured port and the next ten. */
    private static final int PORT_ATTEMPTS = 11;

    private static final String[] TEXTURE_FOLDERS = {
            "resource_pack/assets/minecraft/textures/item/stickers",
            "resource_pack/assets/minecraft/textures/font/stickers",
            "resource_pack/assets/minecraft/textures/font/emojis"
    };

    private final StickerPlugin plugin;
    private final AtomicLong totalDownloads = new AtomicLong();
    private final AtomicLong totalBytesServed = new AtomicLong();
    private HttpServer server;
    private int port = -1;

    public PackHttpServer(@NotNull StickerPlugin plugin) {
        // Nothing is bound here: the object exists even when HTTP delivery is never used.
        this.plugin = plugin;
    }

    /**
     * Binds the first free port of port..port+10 on all interfaces. A running server is stopped
     * first. Failures leave the server stopped; nothing is thrown.
     */
    public synchronized void start(int port) {
        stop();
        for (int candidate = port; candidate < port + PORT_ATTEMPTS; candidate++) {
            try {
                HttpServer created = HttpServer.create(new InetSocketAddress(candidate), 0);
                created.createContext("/", this::handle);
                created.start();
                this.server = created;
                this.port = candidate;
                plugin.getLogger().info("[HTTP] Pack server listening on port " + candidate);
                return;
            } catch (IOException | IllegalArgumentException e) {
                plugin.getLogger().fine("[HTTP] Port " + candidate + " unavailable: " + e.getMessage());
            }
        }
    }

    /** Stops the server and frees its port at once; safe when never started. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    /** The port actually bound, or -1 before the first successful start. */
    public int getPort() {
        return port;
    }

    public long getTotalDownloads() {
        return totalDownloads.get();
    }

    public long getTotalBytesServed() {
        return totalBytesServed.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            File file = null;
            String type = "image/png";
            boolean get = "GET".equalsIgnoreCase(exchange.getRequestMethod());
            if (get && "/pack.zip".equals(path)) {
                file = plugin.getResourcePackManager() != null ? plugin.getResourcePackManager().getPackZipFile() : null;
                type = "application/zip";
            } else if (get && path.startsWith("/textures/") && path.endsWith(".png")) {
                file = findTexture(path.substring("/textures/".length(), path.length() - 4));
            }
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
            if (type.equals("application/zip")) {
                totalDownloads.incrementAndGet();
            }
            totalBytesServed.addAndGet(data.length);
        } finally {
            exchange.close();
        }
    }

    @Nullable
    private File findTexture(@NotNull String id) {
        // The id is reduced to [a-z0-9_] so that no request can leave the texture folders.
        String safeId = id.toLowerCase().replaceAll("[^a-z0-9_]", "");
        if (safeId.isEmpty()) return null;
        for (String folder : TEXTURE_FOLDERS) {
            File file = new File(new File(plugin.getDataFolder(), folder), safeId + ".png");
            if (file.isFile()) return file;
        }
        return null;
    }
}
