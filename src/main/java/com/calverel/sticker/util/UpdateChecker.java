/*
 * Checks whether a newer release of the plugin exists and can fetch its jar so it is installed on
 * the next restart. checkAsync asks the GitHub latest-release endpoint for the configured repo,
 * and asks Modrinth only when GitHub gives no usable tag. Either source writes the shared volatile
 * fields latestVersion, updateAvailable and releasePageUrl, while only GitHub sets jarDownloadUrl
 * and releaseNotes. downloadAndApplyUpdateAsync needs an earlier successful GitHub check for its
 * URL, streams the asset into plugins/update through a temporary file, and reports back through
 * SchedulerUtil. The join listener reads the same fields to notify permitted players.
 */
package com.calverel.sticker.util;

import com.calverel.sticker.StickerPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Update checker + 1-click download for VebaStickers.
 *
 * Sources (tried in order):
 *  1) GitHub Releases API — repo set in config.yml (updates.github-repo)
 *  2) Modrinth API v2 — fallback
 *
 * Features:
 *  - Async update check
 *  - Notify admins on join (configurable in config.yml)
 *  - Downloads the .jar asset from GitHub Releases into the plugins/update/ folder
 */
public class UpdateChecker implements Listener {

    private final StickerPlugin plugin;
    private final String currentVersion;

    /**
     * These are written by the async check and read from other threads, such as the join handler
     * and the getters, hence volatile; they are null until a check succeeds.
     */
    private volatile String latestVersion = null;
    private volatile boolean updateAvailable = false;
    private volatile String releasePageUrl = null;
    private volatile String jarDownloadUrl = null;
    private volatile String releaseNotes = null;
    /**
     * Guards against overlapping downloads; it is set before the async task starts and cleared on
     * both its success and failure paths.
     */
    private boolean isDownloading = false;

    private static final String MODRINTH_PROJECT_SLUG = "vebastickers";
    /**
     * Asks for only the newest version (limit=1), filtered to the paper, spigot and bukkit
     * loaders, so the first version_number in the returned array is the latest.
     */
    private static final String MODRINTH_API_URL =
            "https://api.modrinth.com/v2/project/" + MODRINTH_PROJECT_SLUG
            + "/version?limit=1&loaders=[\"paper\",\"spigot\",\"bukkit\"]";

    /**
     * Each new instance registers its own join listener; currentVersion comes from the plugin
     * description and is the baseline for every comparison.
     */
    public UpdateChecker(StickerPlugin plugin) {
        this.plugin = plugin;
        this.currentVersion = plugin.getDescription().getVersion();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Runs the async update check and stores the result.
     */
    public CompletableFuture<Boolean> checkAsync() {
        // Runs on the default async executor of CompletableFuture, so network I/O stays off the
        // calling thread; the future yields updateAvailable, not whether a source answered.
        return CompletableFuture.supplyAsync(() -> {
            boolean enabled = plugin.getConfig().getBoolean("updates.check-updates", true);
            if (!enabled) return false;

            String githubRepo = plugin.getConfig().getString("updates.github-repo", "example-owner/example-repo");

            // Modrinth is asked only when GitHub returned false (bad status, no tag_name, or any
            // exception). Fields are not cleared first, so if both sources fail, values from an
            // earlier successful check remain and are reported below.
            boolean found = checkGitHubReleases(githubRepo);
            if (!found) {
                found = checkModrinth();
            }

            if (updateAvailable) {
                plugin.getLogger().info("[UpdateChecker] A new version is available: v"
                        + latestVersion + " (current: v" + currentVersion + ")"
                        + " -> " + (releasePageUrl != null ? releasePageUrl : "GitHub"));
            } else {
                plugin.getLogger().info("[UpdateChecker] VebaStickers is up to date (v" + currentVersion + ").");
            }
            return updateAvailable;
        });
    }

    /**
     * Checks the GitHub Releases API for the latest release of the given repo.
     */
    private boolean checkGitHubReleases(String repo) {
        // A null or blank repo skips GitHub entirely and hands the check to the Modrinth fallback.
        if (repo == null || repo.trim().isEmpty()) return false;
        try {
            String apiBase = plugin.getConfig().getString("updates.api-url", "https://api.github.com");
            String apiUrl = apiBase.replaceAll("/+$", "") + "/repos/" + repo.trim() + "/releases/latest";
            URL url = new URL(apiUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "VebaStickers/" + currentVersion);
            conn.setRequestProperty("Accept", "application/vnd.github.v3+json");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);

            int code = conn.getResponseCode();
            // Any status other than 200 counts as no result and triggers the fallback.
            if (code != HttpURLConnection.HTTP_OK) {
                plugin.getLogger().fine("[UpdateChecker] GitHub API returned HTTP " + code);
                return false;
            }

            // Lines are joined without separators; the JSON stays valid because line breaks inside
            // string values arrive as escape sequences.
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }
            String json = sb.toString();

            String tagName = extractJsonField(json, "tag_name");
            // A missing or empty tag_name makes the response unusable, so false lets Modrinth try.
            // A tag "v2.1.0" becomes "2.1.0"; only one leading lowercase v is removed.
            if (tagName == null || tagName.isEmpty()) return false;
            latestVersion = tagName.replaceFirst("^v", "").trim();
            // extractJsonField returns the first matching key anywhere in the text, so these take
            // whichever html_url and body appear first in the response.
            releasePageUrl = extractJsonField(json, "html_url");
            releaseNotes = extractJsonField(json, "body");

            // Extract browser_download_url for .jar asset
            jarDownloadUrl = extractJarAssetUrl(json);

            // Reaching here returns true even when the release is not newer, which stops the
            // Modrinth fallback; updateAvailable alone decides whether anyone is notified.
            updateAvailable = isNewerVersion(latestVersion, currentVersion);
            return true;
        } catch (Exception e) {
            plugin.getLogger().fine("[UpdateChecker] GitHub check failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Fallback: checks Modrinth for latest version.
     */
    private boolean checkModrinth() {
        try {
            URL url = new URL(MODRINTH_API_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "VebaStickers/" + currentVersion);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;

            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }
            String json = sb.toString();

            String versionNumber = extractJsonField(json, "version_number");
            if (versionNumber == null || versionNumber.isEmpty()) return false;
            latestVersion = versionNumber.replaceFirst("^v", "").trim();
            // This path sets no asset link, so jarDownloadUrl and releaseNotes keep whatever an
            // earlier GitHub check left, and the release page points at the project page.
            releasePageUrl = "https://modrinth.com/plugin/" + MODRINTH_PROJECT_SLUG;
            updateAvailable = isNewerVersion(latestVersion, currentVersion);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Downloads the plugin JAR from GitHub Releases and saves it
     * into the plugins/update/ folder, to be applied on the next restart.
     *
     * @param sender Command sender to receive progress/result feedback
     * @return future that completes when the download is done
     */
    public CompletableFuture<Boolean> downloadAndApplyUpdateAsync(CommandSender sender) {
        // These checks and the start message run on the caller's thread before any async work, so
        // a refused request completes at once with false.
        if (isDownloading) {
            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                    + "<yellow>An update download is already in progress. Please wait...</yellow>"));
            return CompletableFuture.completedFuture(false);
        }

        // The URL exists only after a GitHub check found a .jar asset; without it the sender gets
        // a clickable link to the release page, or a generic one when none is known.
        if (jarDownloadUrl == null || jarDownloadUrl.trim().isEmpty()) {
            sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                    + "<red>Direct JAR download link not available. Please visit: </red>"
                    + "<aqua><click:open_url:'" + (releasePageUrl != null ? releasePageUrl : "https://github.com") + "'><u>"
                    + (releasePageUrl != null ? releasePageUrl : "GitHub") + "</u></click></aqua>"));
            return CompletableFuture.completedFuture(false);
        }

        // Set before supplyAsync so that a second call made while this download runs is refused.
        isDownloading = true;
        sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                + "<gold>⏳ Downloading VebaStickers <yellow>v" + (latestVersion != null ? latestVersion : "") + "</yellow> from GitHub Releases...</gold>"));

        return CompletableFuture.supplyAsync(() -> {
            try {
                // Resolve paths
                File pluginsDir = plugin.getDataFolder().getParentFile();
                // The parent of the plugin's data folder is taken as the plugins directory, and
                // its update subfolder is created on demand.
                File updateDir = new File(pluginsDir, "update");
                if (!updateDir.exists()) {
                    updateDir.mkdirs();
                }

                // File name to save under
                File runningJar = null;
                try {
                    // The running jar's name is reused for the file in update. If the code source
                    // cannot be resolved to a file, the fallback name is used and the cleanup
                    // below is skipped.
                    runningJar = new File(plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
                } catch (Exception ignored) {}

                String jarName = (runningJar != null && runningJar.getName().endsWith(".jar"))
                        ? runningJar.getName()
                        : "VebaStickers.jar";

                File targetJar = new File(updateDir, jarName);
                // Data goes into a .download sibling first, so a partial or rejected download
                // never sits under the jar name.
                File tempJar = new File(updateDir, jarName + ".download");

                // Connect and download
                HttpURLConnection conn = openConnectionFollowingRedirects(jarDownloadUrl);
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);

                int responseCode = conn.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    throw new IOException("HTTP error response: " + responseCode);
                }

                // Counts the bytes actually written; the total drives both the size check and the
                // KB figure in the success message.
                long totalBytes = 0;
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(tempJar)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        totalBytes += len;
                    }
                }

                // A body below 50000 bytes is rejected and the temp file removed; an HTML error
                // page of a few kilobytes, for example, stops here.
                if (totalBytes < 50000) { // too small to be the real plugin jar
                    tempJar.delete();
                    throw new IOException("Downloaded file is too small (" + totalBytes + " bytes). Download likely corrupted.");
                }

                // Check if it's a valid JAR/ZIP structure
                byte[] header = new byte[4];
                try (FileInputStream fis = new FileInputStream(tempJar)) {
                    fis.read(header);
                }
                // Every JAR is a ZIP whose entries begin with the bytes 0x50 0x4B, so anything
                // else is discarded before it can replace the target.
                if (header[0] != 0x50 || header[1] != 0x4B) { // "PK" ZIP signature
                    tempJar.delete();
                    throw new IOException("Downloaded file is not a valid JAR archive.");
                }

                // Replace old file in update folder
                Files.move(tempJar.toPath(), targetJar.toPath(), StandardCopyOption.REPLACE_EXISTING);

                // Delete other VebaStickers jars in the plugins folder, keeping the running one
                File[] existingJars = pluginsDir.listFiles((dir, name) ->
                        name.toLowerCase().startsWith("vebastickers") && name.toLowerCase().endsWith(".jar"));

                // Name matching is case-insensitive on the "vebastickers" prefix and the .jar
                // suffix. The running jar and any file named jarName are kept, and nothing is
                // deleted when the running jar is unknown.
                if (existingJars != null && runningJar != null) {
                    for (File f : existingJars) {
                        if (!f.getAbsolutePath().equals(runningJar.getAbsolutePath())) {
                            if (!f.getName().equals(jarName)) {
                                try {
                                    f.delete();
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                }

                // Cleared before the messages are scheduled, so a new download can be requested as
                // soon as this one has finished writing.
                isDownloading = false;

                // Feedback to the sender via the scheduler
                final long finalKb = totalBytes / 1024;
                // Feedback goes through SchedulerUtil.runSender rather than being sent straight
                // from the worker thread.
                SchedulerUtil.runSender(plugin, sender, () -> {
                    sender.sendMessage(ColorUtil.parse("<dark_gray>────────────────────────────────────────</dark_gray>"));
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                            + "<green><b>✔ Update Successfully Downloaded! (" + finalKb + " KB)</b></green>"));
                    sender.sendMessage(ColorUtil.parse(" <gray>Saved to: </gray><yellow>plugins/update/" + jarName + "</yellow>"));
                    sender.sendMessage(ColorUtil.parse(" <gold>▶ Next Step:</gold> <white>Restart the server to automatically apply <b>v" + latestVersion + "</b>!</white>"));
                    sender.sendMessage(ColorUtil.parse("<dark_gray>────────────────────────────────────────</dark_gray>"));
                });

                return true;
            } catch (Exception e) {
                // Every exception ends here, including the HTTP, size and signature checks thrown
                // above. The flag is reset so a later attempt is possible, and the message carries
                // the exception text.
                isDownloading = false;
                plugin.getLogger().warning("[UpdateChecker] Download failed: " + e.getMessage());

                SchedulerUtil.runSender(plugin, sender, () -> {
                    sender.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                            + "<red>Failed to auto-download update: " + e.getMessage() + "</red>"));
                    if (releasePageUrl != null) {
                        sender.sendMessage(ColorUtil.parse(" <gray>Manual download: </gray><aqua><click:open_url:'" + releasePageUrl + "'><u>" + releasePageUrl + "</u></click></aqua>"));
                    }
                });
                return false;
            }
        });
    }

    /**
     * Opens a HTTP connection to a URL, following up to 5 redirects manually.
     */
    private HttpURLConnection openConnectionFollowingRedirects(String urlStr) throws IOException {
        String currentUrl = urlStr;
        // Six iterations allow the first request plus five redirects. If the sixth response is
        // still a redirect, the loop ends and the exception below is thrown.
        for (int i = 0; i < 6; i++) {
            URL url = new URL(currentUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "VebaStickers/" + currentVersion);
            // Each hop opens a fresh connection with automatic redirects off, so every Location is
            // seen and the User-Agent is sent on each request.
            conn.setInstanceFollowRedirects(false); // Handle manually

            int status = conn.getResponseCode();
            // HttpURLConnection has no named constants for 307 and 308, so they appear as numbers.
            if (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == 307 || status == 308) {
                String newUrl = conn.getHeaderField("Location");
                // With no Location there is nowhere to go, so the redirect response itself is
                // returned for the caller to reject.
                if (newUrl == null) return conn;
                currentUrl = newUrl;
                conn.disconnect();
                continue;
            }
            return conn;
        }
        throw new IOException("Too many redirects: " + urlStr);
    }

    /**
     * Sends an update notification with a 1-click download button to admins on join.
     */
    @EventHandler
    public void onAdminJoin(PlayerJoinEvent event) {
        // Nothing is sent until a check has found a newer version, so players who join before the
        // async check finishes see no notice.
        if (!updateAvailable || latestVersion == null) return;
        if (!plugin.getConfig().getBoolean("updates.notify-admins", true)) return;

        Player player = event.getPlayer();
        if (!player.hasPermission("sticker.admin")) return;

        // The message is scheduled 50L later through SchedulerUtil.runEntityLater for this player;
        // the online check inside covers players who leave during that delay.
        SchedulerUtil.runEntityLater(plugin, player, () -> {
            if (!player.isOnline()) return;

            player.sendMessage(ColorUtil.parse("<dark_gray>────────────────────────────────────────</dark_gray>"));
            player.sendMessage(ColorUtil.parse(plugin.getConfigManager().getPrefix()
                    + "<gradient:#FF8C00:#FFD700><b>✦ VebaStickers Update Available! ✦</b></gradient>"));
            player.sendMessage(ColorUtil.parse(" <gray>Current: </gray><red>v" + currentVersion + "</red>"
                    + " <dark_gray>➔</dark_gray> <gray>Latest: </gray><green>v" + latestVersion + "</green>"));
            player.sendMessage(ColorUtil.parse(""));
            // The button runs /vsa update download, and the release link is appended only when a
            // release page URL is known.
            player.sendMessage(ColorUtil.parse(" <click:run_command:'/vsa update download'><hover:show_text:'<green>Click to download and install automatically into plugins/update/!</green>'><gold><b>[⚡ Click to 1-Click Update]</b></gold></hover></click>"
                    + (releasePageUrl != null
                    ? " <dark_gray>|</dark_gray> <click:open_url:'" + releasePageUrl + "'><hover:show_text:'<gray>View release notes on GitHub</gray>'><aqua><b>[🌐 Release Notes]</b></aqua></hover></click>"
                    : "")));
            player.sendMessage(ColorUtil.parse("<dark_gray>────────────────────────────────────────</dark_gray>"));
        }, 50L);
    }

    /**
     * Numeric version comparison: remote > local?
     */
    private boolean isNewerVersion(String remote, String local) {
        try {
            // Every character except digits and dots is stripped, then the parts are compared left
            // to right, with a missing part counting as 0. "v1.10.2" against "1.9" gives 1=1, then
            // 10>9, so true; "1.2" against "1.2.0" is equal, so false.
            String[] remoteParts = remote.replaceAll("[^0-9.]", "").split("\\.");
            String[] localParts  = local.replaceAll("[^0-9.]", "").split("\\.");
            int len = Math.max(remoteParts.length, localParts.length);
            for (int i = 0; i < len; i++) {
                int r = i < remoteParts.length ? Integer.parseInt(remoteParts[i]) : 0;
                int l = i < localParts.length  ? Integer.parseInt(localParts[i])  : 0;
                if (r > l) return true;
                if (r < l) return false;
            }
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Minimal JSON field extractor — avoids external library deps.
     * Handles escaped double quotes inside the value.
     */
    private String extractJsonField(String json, String field) {
        // Matches only a key followed by a quoted string, so numeric, boolean or null values yield
        // null; the first occurrence in the text wins whatever its nesting.
        Matcher key = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"").matcher(json);
        if (!key.find()) return null;
        int start = key.end();
        int end = start;
        // Skip quotes that are escaped inside the value
        while ((end = json.indexOf("\"", end)) != -1 && json.charAt(end - 1) == '\\') end++;
        // With no closing quote, the value is taken as truncated and null is returned.
        if (end == -1) return null;
        return json.substring(start, end).replace("\\\"", "\"");
    }

    /**
     * Extracts the `browser_download_url` string value of the first asset ending with `.jar`
     * from GitHub releases JSON response.
     */
    private String extractJarAssetUrl(String json) {
        // The lazy match stays inside one quoted string and needs an https URL ending in .jar.
        // Other assets are skipped, and the first jar in document order is taken.
        Pattern pattern = Pattern.compile(
                "\"browser_download_url\"\\s*:\\s*\"(https://[^\"]+?\\.jar)\"");
        Matcher matcher = pattern.matcher(json);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /**
     * These read the fields last written by the async check, so they return null or false before
     * any check succeeds.
     */
    public boolean isUpdateAvailable()  { return updateAvailable; }
    public String getLatestVersion()    { return latestVersion; }
    public String getCurrentVersion()   { return currentVersion; }
    public String getReleasePageUrl()   { return releasePageUrl; }
    public String getJarDownloadUrl()   { return jarDownloadUrl; }
    public String getReleaseNotes()     { return releaseNotes; }
    public boolean isDownloading()      { return isDownloading; }
}
