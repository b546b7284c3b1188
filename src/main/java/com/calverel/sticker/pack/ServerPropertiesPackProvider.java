package com.calverel.sticker.pack;

import com.calverel.sticker.StickerPlugin;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Delivers the resource pack URL via native Minecraft `server.properties`.
 * 
 * How it works:
 * Minecraft's vanilla server reads `resource-pack`, `resource-pack-sha1`,
 * and `resource-pack-prompt` from `server.properties` and automatically
 * sends the resource pack to connecting players.
 * 
 * This provider reads the server directory's `server.properties`,
 * updates the `resource-pack` line with our hosted URL, and writes
 * the SHA1 hash and prompt.
 * 
 * NOTE: After updating server.properties, a server restart may be required
 * for the `resource-pack` property to take effect.
 */
public class ServerPropertiesPackProvider {

    private final StickerPlugin plugin;
    private final File serverPropertiesFile;

    public ServerPropertiesPackProvider(@NotNull StickerPlugin plugin) {
        this.plugin = plugin;
        // server.properties lives in the server root directory:
        // the plugin data folder is plugins/<name>/, so its grandparent is the server root
        this.serverPropertiesFile = new File(
                plugin.getDataFolder().getParentFile().getParentFile(),
                "server.properties");
    }

    /**
     * Writes the resource pack URL to `server.properties`.
     *
     * This modifies (adding lines that are missing):
     * - resource-pack= <URL>
     * - resource-pack-sha1= <hash> (empty if none provided)
     * - resource-pack-prompt= <msg> (always replaced with our default)
     *
     * @param url The resource pack download URL
     * @param sha1 The SHA1 hash of the pack (lowercase hex), or null to write an empty hash
     * @return true if the file was updated successfully
     */
    public boolean writePackUrl(@NotNull String url, @Nullable String sha1) {
        // An existing, writable file is required. This method never creates server.properties.
        if (!serverPropertiesFile.exists() || !serverPropertiesFile.canWrite()) {
            plugin.getLogger().warning(
                "[ServerProperties] Cannot access server.properties: " +
                serverPropertiesFile.getAbsolutePath());
            return false;
        }

        try {
            // Read existing content
            List<String> lines = Files.readAllLines(serverPropertiesFile.toPath(), StandardCharsets.UTF_8);
            List<String> newLines = new ArrayList<>();

            boolean foundUrl = false;
            boolean foundSha1 = false;
            boolean foundPrompt = false;

            // Matching keys are rewritten where they stand, and every duplicate is rewritten. The
            // flags only decide whether a key must be appended at the end. Lines starting with
            // '#', or written with spaces around '=', do not match and are copied unchanged. The
            // prompt is always replaced, so a custom prompt does not survive a write.
            for (String line : lines) {
                String trimmed = line.trim();

                // Matching uses the trimmed line, so a rewritten line loses any leading whitespace
                // it had.
                if (trimmed.startsWith("resource-pack=") && !trimmed.startsWith("resource-pack-")) {
                    newLines.add("resource-pack=" + url);
                    foundUrl = true;
                } else if (trimmed.startsWith("resource-pack-sha1=")) {
                    // A null hash still writes the key, with an empty value.
                    newLines.add("resource-pack-sha1=" + (sha1 != null ? sha1 : ""));
                    foundSha1 = true;
                } else if (trimmed.startsWith("resource-pack-prompt=")) {
                    // Replace prompt with our default
                    newLines.add("resource-pack-prompt=" +
                            "\\u00a76\\u00a7l\u2726 Veba Stickers Pack \u2726\\n\\u00a77Please accept to see HD chat stickers!");
                    foundPrompt = true;
                } else {
                    newLines.add(line);
                }
            }

            // Add missing lines if they weren't found
            if (!foundUrl) {
                newLines.add("resource-pack=" + url);
            }
            // Missing keys are appended in the fixed order url, sha1, prompt, after all existing
            // lines.
            if (!foundSha1) {
                newLines.add("resource-pack-sha1=" + (sha1 != null ? sha1 : ""));
            }
            if (!foundPrompt) {
                newLines.add("resource-pack-prompt=" +
                        "\\u00a76\\u00a7l\u2726 Veba Stickers Pack \u2726\\n\\u00a77Please accept to see HD chat stickers!");
            }

            // Write to temp file, then replace the original
            File tempFile = new File(serverPropertiesFile.getParentFile(), "server.properties.tmp");
            // The temp file sits in the same directory as the target. A failed write leaves the
            // original untouched. A stale .tmp left from an earlier run is truncated and
            // overwritten. REPLACE_EXISTING is required because the target always exists at this
            // point.
            Files.write(tempFile.toPath(), newLines, StandardCharsets.UTF_8);
            Files.move(tempFile.toPath(), serverPropertiesFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);

            plugin.getLogger().info("[ServerProperties] Updated server.properties with resource-pack URL: " + url);
            return true;

        } catch (IOException e) {
            // Only IOException is caught here. Other exceptions reach the caller.
            plugin.getLogger().severe("[ServerProperties] Failed to write server.properties: " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads the current resource pack URL from `server.properties`.
     *
     * @return The current resource-pack URL, or null if not set
     */
    @Nullable
    public String readCurrentPackUrl() {
        // A missing file, a read error, or a blank value all give null.
        if (!serverPropertiesFile.exists()) {
            return null;
        }

        try {
            List<String> lines = Files.readAllLines(serverPropertiesFile.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                String trimmed = line.trim();
                // The first matching line wins, and its value is trimmed. For example,
                // "resource-pack= x " gives "x".
                if (trimmed.startsWith("resource-pack=") && !trimmed.startsWith("resource-pack-")) {
                    Properties props = new Properties();
                    props.load(new StringReader(trimmed));
                    String value = props.getProperty("resource-pack", "").trim();
                    return value.isEmpty() ? null : value;
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("[ServerProperties] Cannot read server.properties: " + e.getMessage());
        }

        return null;
    }

    /**
     * Clears the resource pack URL from `server.properties`, effectively
     * disabling server-native resource pack delivery.
     */
    public void clearPackUrl() {
        // This returns without logging when the file is missing or read-only.
        if (!serverPropertiesFile.exists() || !serverPropertiesFile.canWrite()) {
            return;
        }

        try {
            List<String> lines = Files.readAllLines(serverPropertiesFile.toPath(), StandardCharsets.UTF_8);
            List<String> newLines = new ArrayList<>();

            for (String line : lines) {
                String trimmed = line.trim();
                // The keys are kept with empty values rather than removed. resource-pack-prompt is
                // left as it is.
                if (trimmed.startsWith("resource-pack=") && !trimmed.startsWith("resource-pack-")) {
                    newLines.add("resource-pack=");
                } else if (trimmed.startsWith("resource-pack-sha1=")) {
                    newLines.add("resource-pack-sha1=");
                } else {
                    newLines.add(line);
                }
            }

            Files.write(serverPropertiesFile.toPath(), newLines, StandardCharsets.UTF_8);
            plugin.getLogger().info("[ServerProperties] Cleared resource-pack fields from server.properties.");
        } catch (IOException e) {
            plugin.getLogger().warning("[ServerProperties] Failed to clear server.properties: " + e.getMessage());
        }
    }

    /**
     * Checks if the server.properties file currently has a resource pack URL set.
     */
    public boolean isActive() {
        String url = readCurrentPackUrl();
        return url != null && !url.isEmpty();
    }
}
