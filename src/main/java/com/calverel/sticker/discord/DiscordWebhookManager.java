/*
 * Bridges in-game activity to Discord through webhooks. The constructor loads settings from the
 * plugin config and starts one scheduled worker thread that polls a bounded queue. The public send
 * methods for chat, join, quit, death and advancements build a DiscordWebhookPayload and only
 * offer it to that queue; the worker sends it later with executePostTo. The server-stop notice and
 * the webhook test skip the queue and post directly. Toggles and setters change a field, write the
 * same key back to the config and save it, so a later reloadConfig reads the same values again.
 */
package com.calverel.sticker.discord;

import com.calverel.sticker.StickerPlugin;
import com.calverel.sticker.model.Sticker;
import com.calverel.sticker.util.ColorUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * All mutable settings are plain fields that reloadConfig and the toggles overwrite. The worker
 * thread reads them without locking, so a send in progress may see a mix of old and new values.
 */
public class DiscordWebhookManager {

    private final StickerPlugin plugin;
    /**
     * Holds at most 500 payloads. Every producer uses offer, so when the queue is full the new
     * payload is dropped silently and nothing is logged.
     */
    private final BlockingQueue<DiscordWebhookPayload> queue = new LinkedBlockingQueue<>(500);
    /**
     * A single thread keeps posts sequential, so the worker's fixed delay also spaces the
     * requests. The thread is a daemon so it cannot keep the JVM alive after the server stops.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "VebaStickers-DiscordWebhook-Worker");
        t.setDaemon(true);
        return t;
    });

    private boolean enabled;
    private String webhookUrl;
    private String eventsWebhookUrl;
    private String botName;
    private String botAvatarUrl;
    private String avatarProvider;
    private String avatarUrlTemplate;
    /**
     * Expected to be ALL_CHAT, STICKERS_AND_EMOJIS or STICKERS_ONLY, stored upper-cased.
     * sendChatMessage treats any other value like ALL_CHAT because it only checks for the two
     * restrictive modes.
     */
    private String mode;
    /**
     * Read only once, when startQueueWorker schedules the worker. Changing it later through
     * reloadConfig does not change the period of a worker that is already scheduled.
     */
    private int rateLimitDelayMs;
    private int queueCapacity;
    private int connectTimeoutMs;
    private int readTimeoutMs;
    private String userAgent;
    private boolean embedIncludeTimestamp;
    private String embedFooterText;
    private String embedFooterIconUrl;

    private boolean chatEnabled;
    private boolean chatFilterMentions;
    private String chatMentionReplacement;
    private boolean chatFilterRoleMentions;
    private String chatRoleMentionReplacement;
    private boolean chatFilterUserMentions;
    private String chatUserMentionReplacement;
    private int playerMaxMessagesWindow;
    private int playerRateLimitWindowSeconds;
    /**
     * Maps each player to the send times, in milliseconds, of their recent chat messages.
     * sendChatMessage prunes and appends to these lists while holding a lock on the list itself.
     * The map keeps a key after a player leaves, but the old times are removed on that player's
     * next message.
     */
    private final Map<UUID, List<Long>> playerMessageTimestamps = new java.util.concurrent.ConcurrentHashMap<>();
    private boolean chatFilterInvites;
    private String chatDiscordInviteReplacement;
    private boolean chatFilterWebLinks;
    private String chatWebLinkReplacement;
    private boolean chatIncludePrefix;
    private String chatUsernameFormat;
    private String chatMessageFormat;

    private boolean stickersEnabled;
    private boolean stickersSendEmbed;
    private int stickersEmbedColor;
    private String stickersEmbedTitle;
    private boolean stickersShowPlayerAuthor;
    private String stickersEmbedFooter;

    private boolean emojisEnabled;

    private boolean joinEnabled;
    private boolean joinUseEmbed;
    private int joinColor;
    private String joinEmbedTitle;
    private String joinEmbedDesc;
    private boolean joinShowAvatar;
    private String joinFormat;

    private boolean quitEnabled;
    private boolean quitUseEmbed;
    private int quitColor;
    private String quitEmbedTitle;
    private String quitEmbedDesc;
    private boolean quitShowAvatar;
    private String quitFormat;

    private boolean deathEnabled;
    private boolean deathUseEmbed;
    private int deathColor;
    private String deathEmbedTitle;
    private String deathEmbedDesc;
    private boolean deathShowAvatar;
    private String deathFormat;

    private boolean advancementEnabled;
    private boolean advancementUseEmbed;
    private int advancementColor;
    private String advancementEmbedTitle;
    private String advancementEmbedDesc;
    private String advancementEmbedFooter;
    private boolean advancementShowAvatar;
    private String advancementFormat;
    private boolean advancementFilterRecipes;

    private boolean lifecycleEnabled;
    private boolean lifecycleUseEmbed;
    private String lifecycleStartTitle;
    private String lifecycleStopTitle;
    private int lifecycleColorStart;
    private int lifecycleColorStop;
    private String lifecycleStartMsg;
    private String lifecycleStopMsg;

    /**
     * reloadConfig replaces this reference with a freshly built map instead of changing the
     * current one. A concurrent formatDiscordMessage therefore always iterates a complete map,
     * either the old one or the new one.
     */
    private volatile Map<String, String> customEmojiMap = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Matches invite links with or without a scheme or www prefix, followed by an alphanumeric
     * code. Used only when invite filtering is enabled.
     */
    private static final Pattern DISCORD_INVITE_PATTERN = Pattern.compile(
            "(https?://)?(www\\.)?(discord\\.(gg|io|me|li)|discordapp\\.com/invite|discord\\.com/invite)/[a-zA-Z0-9]+");
    /**
     * Matches http or https URLs whose host ends in a dot and at least two letters, plus an
     * optional path up to the next whitespace.
     */
    private static final Pattern WEB_LINK_PATTERN = Pattern.compile(
            "https?://[\\w.-]+(?:\\.[a-zA-Z]{2,})(?:/[^\\s]*)?");
    /**
     * Matches role mentions in Discord's raw form, an angle bracket, @&, digits and a closing
     * bracket.
     */
    private static final Pattern ROLE_MENTION_PATTERN = Pattern.compile("<@&[0-9]+>");
    /**
     * Matches user mentions, with or without the exclamation mark that Discord uses for the
     * nickname form.
     */
    private static final Pattern USER_MENTION_PATTERN = Pattern.compile("<@!?[0-9]+>");
    private static final Pattern CHANNEL_MENTION_PATTERN = Pattern.compile("<#[0-9]+>");
    private static final Pattern EVERYONE_HERE_PATTERN = Pattern.compile("(?i)@(everyone|here)");

    // Enable HTTP keep-alive so repeated webhook posts can reuse connections
    static {
        // Failures are swallowed, for example a security manager that refuses property writes. In
        // that case the defaults of the HTTP client stay in effect.
        try {
            System.setProperty("http.keepAlive", "true");
            System.setProperty("http.maxConnections", "20");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Config has to be loaded before the worker is scheduled, because startQueueWorker uses
     * rateLimitDelayMs to compute its period.
     */
    public DiscordWebhookManager(StickerPlugin plugin) {
        this.plugin = plugin;
        reloadConfig();
        startQueueWorker();
    }

    /**
     * Re-reads every setting from the plugin config. Several event toggles prefer a new nested key
     * and fall back to an older flat key only when the nested key is absent. Calling this again
     * does not reschedule the worker and does not clear the per-player rate-limit history.
     */
    public void reloadConfig() {
        this.enabled = plugin.getConfig().getBoolean("discord.webhook.enabled", false);
        // Trimmed so that a value made only of whitespace counts as empty. isMasterEnabled would
        // then report the bridge as disabled.
        this.webhookUrl = plugin.getConfig().getString("discord.webhook.url", "").trim();
        this.eventsWebhookUrl = plugin.getConfig().getString("discord.webhook.events-url", "").trim();
        this.botName = plugin.getConfig().getString("discord.webhook.bot-name", "Server Notification");
        this.botAvatarUrl = plugin.getConfig().getString("discord.webhook.bot-avatar-url", "").trim();
        // Upper-cased so that the comparisons in getPlayerAvatarUrl and cycleAvatarProvider ignore
        // case.
        this.avatarProvider = plugin.getConfig().getString("discord.webhook.avatar-provider", "MC_HEADS").toUpperCase();
        this.avatarUrlTemplate = plugin.getConfig().getString("discord.webhook.avatar-url", "https://mc-heads.net/avatar/{uuid}/128.png");
        this.mode = plugin.getConfig().getString("discord.webhook.mode", "ALL_CHAT").toUpperCase();
        this.rateLimitDelayMs = plugin.getConfig().getInt("discord.webhook.performance.rate-limit-delay-ms", 250);
        this.queueCapacity = plugin.getConfig().getInt("discord.webhook.performance.queue-capacity", 500);
        this.connectTimeoutMs = plugin.getConfig().getInt("discord.webhook.performance.connect-timeout-ms", 5000);
        this.readTimeoutMs = plugin.getConfig().getInt("discord.webhook.performance.read-timeout-ms", 5000);
        this.userAgent = plugin.getConfig().getString("discord.webhook.performance.user-agent", "VebaStickers-DiscordBridge/2.0");
        this.embedIncludeTimestamp = plugin.getConfig().getBoolean("discord.webhook.embeds.include-timestamp", true);
        this.embedFooterText = plugin.getConfig().getString("discord.webhook.embeds.footer-text", "VebaStickers Bridge");
        this.embedFooterIconUrl = plugin.getConfig().getString("discord.webhook.embeds.footer-icon-url", "");

        this.chatEnabled = plugin.getConfig().getBoolean("discord.webhook.chat.enabled", true);
        this.chatIncludePrefix = plugin.getConfig().getBoolean("discord.webhook.chat.include-prefix", false);
        this.chatUsernameFormat = plugin.getConfig().getString("discord.webhook.chat.username-format", "{prefix}{player}");
        this.chatMessageFormat = plugin.getConfig().getString("discord.webhook.chat.message-format", "{message}");
        this.chatFilterMentions = plugin.getConfig().getBoolean("discord.webhook.chat.filter-mentions", true);
        this.chatMentionReplacement = plugin.getConfig().getString("discord.webhook.chat.mention-replacement", "@\u200beveryone");
        this.chatFilterRoleMentions = plugin.getConfig().getBoolean("discord.webhook.chat.filter-role-mentions", true);
        this.chatRoleMentionReplacement = plugin.getConfig().getString("discord.webhook.chat.role-mention-replacement", "[Role Ping Blocked]");
        this.chatFilterUserMentions = plugin.getConfig().getBoolean("discord.webhook.chat.filter-user-mentions", true);
        this.chatUserMentionReplacement = plugin.getConfig().getString("discord.webhook.chat.user-mention-replacement", "[User Ping Blocked]");
        this.playerMaxMessagesWindow = plugin.getConfig().getInt("discord.webhook.chat.max-messages-per-player-window", 5);
        this.playerRateLimitWindowSeconds = plugin.getConfig().getInt("discord.webhook.chat.rate-limit-window-seconds", 5);
        this.chatFilterInvites = plugin.getConfig().getBoolean("discord.webhook.chat.filter-discord-invites", false);
        this.chatDiscordInviteReplacement = plugin.getConfig().getString("discord.webhook.chat.discord-invite-replacement", "[Blocked Invite]");
        this.chatFilterWebLinks = plugin.getConfig().getBoolean("discord.webhook.chat.filter-web-links", false);
        this.chatWebLinkReplacement = plugin.getConfig().getString("discord.webhook.chat.web-link-replacement", "[Link Removed]");

        this.stickersEnabled = plugin.getConfig().getBoolean("discord.webhook.stickers.enabled", true);
        // The new key wins when present. Otherwise the older send-sticker-embeds key supplies the
        // default, and when neither key exists the value is true.
        this.stickersSendEmbed = plugin.getConfig().getBoolean("discord.webhook.stickers.send-embed", 
                plugin.getConfig().getBoolean("discord.webhook.send-sticker-embeds", true));
        this.stickersEmbedColor = plugin.getConfig().getInt("discord.webhook.stickers.embed-color", 0xFFAA00);
        this.stickersEmbedTitle = plugin.getConfig().getString("discord.webhook.stickers.embed-title", "\u2726 Sticker: {name} \u2726");
        this.stickersShowPlayerAuthor = plugin.getConfig().getBoolean("discord.webhook.stickers.show-player-author", true);
        this.stickersEmbedFooter = plugin.getConfig().getString("discord.webhook.stickers.embed-footer", "Sent in chat by {player}");

        this.emojisEnabled = plugin.getConfig().getBoolean("discord.webhook.emojis.enabled", true);

        // Shared fallback for both join and quit. It is consulted only when the matching
        // events.*.enabled key is missing.
        boolean legacyJoinQuit = plugin.getConfig().getBoolean("discord.webhook.join-quit-messages", true);
        // Uses contains instead of a getBoolean default, so an explicit false under the new key
        // overrides a legacy true.
        this.joinEnabled = plugin.getConfig().contains("discord.webhook.events.join.enabled") ? 
                plugin.getConfig().getBoolean("discord.webhook.events.join.enabled") : legacyJoinQuit;
        this.joinUseEmbed = plugin.getConfig().getBoolean("discord.webhook.events.join.use-embed", true);
        this.joinColor = plugin.getConfig().getInt("discord.webhook.events.join.embed-color", 0x2ECC71);
        this.joinEmbedTitle = plugin.getConfig().getString("discord.webhook.events.join.embed-title", "\ud83d\udfe2 Player Joined");
        this.joinEmbedDesc = plugin.getConfig().getString("discord.webhook.events.join.embed-description", "**{player}** connected to the server. `({online}/{max} online)`");
        this.joinShowAvatar = plugin.getConfig().getBoolean("discord.webhook.events.join.show-avatar", true);
        this.joinFormat = plugin.getConfig().getString("discord.webhook.events.join.format", "\ud83d\udfe2 **{player}** joined the server! `({online}/{max})`");

        this.quitEnabled = plugin.getConfig().contains("discord.webhook.events.quit.enabled") ?
                plugin.getConfig().getBoolean("discord.webhook.events.quit.enabled") : legacyJoinQuit;
        this.quitUseEmbed = plugin.getConfig().getBoolean("discord.webhook.events.quit.use-embed", true);
        this.quitColor = plugin.getConfig().getInt("discord.webhook.events.quit.embed-color", 0xE74C3C);
        this.quitEmbedTitle = plugin.getConfig().getString("discord.webhook.events.quit.embed-title", "\ud83d\udd34 Player Left");
        this.quitEmbedDesc = plugin.getConfig().getString("discord.webhook.events.quit.embed-description", "**{player}** disconnected from the server. `({online}/{max} online)`");
        this.quitShowAvatar = plugin.getConfig().getBoolean("discord.webhook.events.quit.show-avatar", true);
        this.quitFormat = plugin.getConfig().getString("discord.webhook.events.quit.format", "\ud83d\udd34 **{player}** left the server. `({online}/{max})`");

        boolean legacyDeath = plugin.getConfig().getBoolean("discord.webhook.death-messages", true);
        this.deathEnabled = plugin.getConfig().contains("discord.webhook.events.death.enabled") ?
                plugin.getConfig().getBoolean("discord.webhook.events.death.enabled") : legacyDeath;
        this.deathUseEmbed = plugin.getConfig().getBoolean("discord.webhook.events.death.use-embed", true);
        this.deathColor = plugin.getConfig().getInt("discord.webhook.events.death.embed-color", 0x992D22);
        this.deathEmbedTitle = plugin.getConfig().getString("discord.webhook.events.death.embed-title", "\u2620\ufe0f Player Death");
        this.deathEmbedDesc = plugin.getConfig().getString("discord.webhook.events.death.embed-description", "{death_message}");
        this.deathShowAvatar = plugin.getConfig().getBoolean("discord.webhook.events.death.show-avatar", true);
        this.deathFormat = plugin.getConfig().getString("discord.webhook.events.death.format", "\u2620\ufe0f {death_message}");

        boolean legacyAdv = plugin.getConfig().getBoolean("discord.webhook.advancement-messages", true);
        this.advancementEnabled = plugin.getConfig().contains("discord.webhook.events.advancement.enabled") ?
                plugin.getConfig().getBoolean("discord.webhook.events.advancement.enabled") : legacyAdv;
        this.advancementUseEmbed = plugin.getConfig().getBoolean("discord.webhook.events.advancement.use-embed", true);
        this.advancementColor = plugin.getConfig().getInt("discord.webhook.events.advancement.embed-color", 0xF1C40F);
        this.advancementEmbedTitle = plugin.getConfig().getString("discord.webhook.events.advancement.embed-title", "\ud83c\udfc6 Achievement Unlocked!");
        this.advancementEmbedDesc = plugin.getConfig().getString("discord.webhook.events.advancement.embed-description", "**{player}** has achieved **[{title}]**!");
        this.advancementEmbedFooter = plugin.getConfig().getString("discord.webhook.events.advancement.embed-footer", "{description}");
        this.advancementShowAvatar = plugin.getConfig().getBoolean("discord.webhook.events.advancement.show-avatar", true);
        this.advancementFormat = plugin.getConfig().getString("discord.webhook.events.advancement.format", "\ud83c\udfc6 **{player}** earned achievement: **[{title}]**");
        this.advancementFilterRecipes = plugin.getConfig().getBoolean("discord.webhook.events.advancement.filter-recipes", true);

        this.lifecycleEnabled = plugin.getConfig().getBoolean("discord.webhook.events.server-lifecycle.enabled", true);
        this.lifecycleUseEmbed = plugin.getConfig().getBoolean("discord.webhook.events.server-lifecycle.use-embed", true);
        this.lifecycleStartTitle = plugin.getConfig().getString("discord.webhook.events.server-lifecycle.start-title", "\ud83d\udfe2 Server Online");
        this.lifecycleStopTitle = plugin.getConfig().getString("discord.webhook.events.server-lifecycle.stop-title", "\ud83d\udd34 Server Offline");
        this.lifecycleColorStart = plugin.getConfig().getInt("discord.webhook.events.server-lifecycle.color-start", 0x2ECC71);
        this.lifecycleColorStop = plugin.getConfig().getInt("discord.webhook.events.server-lifecycle.color-stop", 0xE67E22);
        this.lifecycleStartMsg = plugin.getConfig().getString("discord.webhook.events.server-lifecycle.start-message", "\ud83d\udfe2 **Server Online** (VebaStickers & Emojis Suite v{version})");
        this.lifecycleStopMsg = plugin.getConfig().getString("discord.webhook.events.server-lifecycle.stop-message", "\ud83d\udd34 **Server Stopped / Offline**");

        // Keys are lower-cased here. formatDiscordMessage looks them up by lower-cased sticker id
        // and by :key: shortcodes, so a shortcode typed with capitals, such as :Fire:, will not
        // match.
        Map<String, String> nextEmojiMap = new java.util.concurrent.ConcurrentHashMap<>();
        org.bukkit.configuration.ConfigurationSection sec = plugin.getConfig().getConfigurationSection("discord.webhook.custom-emoji-mapping");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                String value = sec.getString(key);
                // Entries whose value is not a string, for example nested sections, are skipped
                // rather than stored as null.
                if (value != null) {
                    nextEmojiMap.put(key.toLowerCase(), value);
                }
            }
        }
        // Published in a single assignment only after the map is fully built. See the field
        // comment.
        this.customEmojiMap = nextEmojiMap;

        // Logs only when the bridge would actually send, meaning it is enabled and has a non-empty
        // main URL.
        if (this.enabled && !this.webhookUrl.isEmpty()) {
            plugin.getLogger().info("[DiscordWebhook] Active and running in mode: " + mode);
        }
    }

    /**
     * Each run takes at most one payload, so throughput is limited to one post per period. With
     * the default 250 ms that is about four posts per second.
     */
    private void startQueueWorker() {
        executor.scheduleWithFixedDelay(() -> {
            try {
                DiscordWebhookPayload payload = queue.poll();
                // Payloads are still removed from the queue while the bridge is disabled, but they
                // are discarded. Messages queued before a disable are therefore lost rather than
                // held for later.
                if (payload != null && isMasterEnabled()) {
                    // An empty per-payload target falls back to the main webhook URL read at send
                    // time, not at enqueue time.
                    String target = (payload.getTargetUrl() != null && !payload.getTargetUrl().isEmpty()) ? 
                            payload.getTargetUrl() : webhookUrl;
                    if (target != null && !target.isEmpty()) {
                        executePostTo(target, payload);
                    }
                }
            } catch (Throwable t) {
                // Logged at fine level so that network failures do not fill the console. The try
                // block keeps the scheduled task alive, because an exception escaping a
                // scheduleWithFixedDelay task cancels all later runs.
                plugin.getLogger().fine("[DiscordWebhook] Worker loop error: " + t.getMessage());
            }
        }, 1000, Math.max(50, rateLimitDelayMs > 0 ? rateLimitDelayMs : 250), TimeUnit.MILLISECONDS);
    }

    /**
     * Both conditions are required: the enabled flag and a non-empty main URL. An events URL on
     * its own does not enable the bridge.
     */
    public boolean isMasterEnabled() {
        return enabled && !webhookUrl.isEmpty();
    }

    public boolean isEnabled() {
        return isMasterEnabled();
    }

    /**
     * Join, quit, death, advancement and lifecycle posts go to the separate events URL when one is
     * set, otherwise to the main chat webhook.
     */
    public String getEffectiveEventsUrl() {
        if (eventsWebhookUrl != null && !eventsWebhookUrl.isEmpty()) {
            return eventsWebhookUrl;
        }
        return webhookUrl;
    }

    public String getPlayerAvatarUrl(Player player) {
        return getPlayerAvatarUrl(player.getUniqueId(), player.getName());
    }

    /**
     * The dashes are removed from the UUID, so a standard 36-character UUID becomes 32 hex
     * characters before it replaces {uuid}. {name} is substituted too, with a fixed default when
     * the name is null, so a custom template may use either placeholder.
     */
    public String getPlayerAvatarUrl(UUID uuid, String name) {
        String uuidStr = uuid.toString().replace("-", "");
        String tpl;
        // Unknown provider names fall through to the MC_HEADS template. CUSTOM also falls back to
        // that template when avatarUrlTemplate is empty.
        switch (avatarProvider) {
            case "CRAVATAR":
                tpl = "https://cravatar.eu/helmavatar/{uuid}/128.png";
                break;
            case "MINOTAR":
                tpl = "https://minotar.net/helm/{uuid}/128.png";
                break;
            case "VISAGE":
                tpl = "https://visage.surgeplay.com/bust/128/{uuid}";
                break;
            case "CUSTOM":
                tpl = (avatarUrlTemplate != null && !avatarUrlTemplate.isEmpty()) ? avatarUrlTemplate : "https://mc-heads.net/avatar/{uuid}/128.png";
                break;
            case "MC_HEADS":
            default:
                tpl = "https://mc-heads.net/avatar/{uuid}/128.png";
                break;
        }
        return tpl.replace("{uuid}", uuidStr).replace("{name}", name != null ? name : "Steve");
    }

    /**
     * Builds the webhook display name. Prefix and suffix are fetched only when chatIncludePrefix
     * is on. An empty format picks {prefix}{player} or {player} according to that flag.
     * Section-sign color codes and anything in angle brackets are then removed and the result is
     * trimmed, so an empty prefix leaves no leading space.
     */
    public String getCleanUsername(Player player) {
        String name = player.getName();
        String prefix = "";
        String suffix = "";
        if (chatIncludePrefix) {
            prefix = getPlayerPrefix(player);
            suffix = getPlayerSuffix(player);
        }

        // A configured format is used as is even when it contains {prefix} and chatIncludePrefix
        // is off. In that case the placeholder is replaced with an empty string.
        String format = (chatUsernameFormat != null && !chatUsernameFormat.isEmpty())
                ? chatUsernameFormat
                : (chatIncludePrefix ? "{prefix}{player}" : "{player}");

        String result = format
                .replace("{prefix}", prefix)
                .replace("{player}", name)
                .replace("{suffix}", suffix);

        return result.replaceAll("§[0-9a-fk-orA-FK-OR]", "")
                     .replaceAll("<[^>]*>", "")
                     .trim();
    }

    /**
     * Returns the stripped prefix with one trailing space, or an empty string when there is no
     * permission manager, when the prefix is empty, or when the lookup throws. The trailing space
     * separates the prefix from the name in the default format.
     */
    public String getPlayerPrefix(Player player) {
        if (plugin.getPermissionManager() != null) {
            try {
                String p = plugin.getPermissionManager().getPlayerPrefix(player);
                if (p == null || p.isEmpty()) return "";
                return ColorUtil.stripColor(p).trim() + " ";
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    /**
     * Mirror of getPlayerPrefix with the space placed in front, so {player}{suffix} reads as the
     * name, a space and the suffix.
     */
    public String getPlayerSuffix(Player player) {
        if (plugin.getPermissionManager() != null) {
            try {
                String s = plugin.getPermissionManager().getPlayerSuffix(player);
                if (s == null || s.isEmpty()) return "";
                return " " + ColorUtil.stripColor(s).trim();
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    /**
     * Must run after any event-specific footer has been set. The global footer is applied only
     * when the embed has none, so sticker and advancement footers take priority. The timestamp
     * comes from Instant.toString, which gives an ISO-8601 UTC string.
     */
    private void applyGlobalEmbedSettings(DiscordWebhookPayload.Embed embed) {
        if (embedIncludeTimestamp) {
            embed.setTimestamp(Instant.now().toString());
        }
        if (embedFooterText != null && !embedFooterText.isEmpty() && embed.getFooterText() == null) {
            embed.setFooter(embedFooterText, embedFooterIconUrl);
        }
    }

    /**
     * Precedence: the configured bot avatar, then the given player's head, then a fixed default
     * head when no player is given.
     */
    public String getEffectiveBotAvatarUrl(Player fallbackPlayer) {
        if (botAvatarUrl != null && !botAvatarUrl.isEmpty()) {
            return botAvatarUrl;
        }
        if (fallbackPlayer != null) {
            return getPlayerAvatarUrl(fallbackPlayer);
        }
        return "https://mc-heads.net/avatar/MHF_Steve/128.png";
    }

    /**
     * Decides whether a chat line is mirrored, applies the mode filter and a per-player rate
     * limit, then queues a payload that uses the player's name and head. At most one sticker embed
     * is attached.
     */
    public void sendChatMessage(Player player, String rawMessage, List<Sticker> stickers) {
        if (!isMasterEnabled()) return;

        boolean hasStickers = false;
        boolean hasEmojis = false;
        if (stickers != null && !stickers.isEmpty()) {
            // Each entry may count as a sticker, an emoji or both. The loop stops early once both
            // kinds have been seen.
            for (Sticker s : stickers) {
                if (s.isSticker()) hasStickers = true;
                if (s.isEmoji()) hasEmojis = true;
                if (hasStickers && hasEmojis) break;
            }
        }

        // A sticker message is still forwarded when plain chat mirroring is off. Text-only and
        // emoji-only messages are not.
        if (!chatEnabled && !hasStickers) return;

        // Modes only narrow which messages pass. In STICKERS_AND_EMOJIS, a message with just an
        // emoji passes here but still needs chatEnabled from the earlier check.
        if ("STICKERS_ONLY".equals(mode) && !hasStickers) {
            return;
        }

        if ("STICKERS_AND_EMOJIS".equals(mode) && !hasStickers && !hasEmojis) {
            return;
        }

        // Per-player sliding-window rate limit
        if (player != null && !plugin.getPermissionManager().hasCooldownBypass(player)) {
            // Worked example with max 5 in a 5-second window: sends at 0, 1, 2, 3 and 4 s are
            // accepted, and a sixth at 4.5 s is dropped. At 5.5 s the entry from 0 s is older than
            // 5000 ms and is pruned, leaving 4, so the message is accepted.
            long now = System.currentTimeMillis();
            // Values that are zero or negative fall back to 5 seconds and 5 messages, so a bad
            // config cannot disable the limit or produce a zero-length window.
            long windowMs = (playerRateLimitWindowSeconds > 0 ? playerRateLimitWindowSeconds : 5) * 1000L;
            int maxMsgs = (playerMaxMessagesWindow > 0 ? playerMaxMessagesWindow : 5);

            List<Long> timestamps = playerMessageTimestamps.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>());
            // ArrayList is not thread-safe. Locking on the list makes prune, check and append
            // atomic for each player, while the concurrent map handles creating the list.
            synchronized (timestamps) {
                timestamps.removeIf(t -> now - t > windowMs);
                if (timestamps.size() >= maxMsgs) {
                    return;
                }
                // Only accepted messages are recorded. A rejected message does not extend the
                // window.
                timestamps.add(now);
            }
        }

        DiscordWebhookPayload payload = new DiscordWebhookPayload();
        payload.setUsername(getCleanUsername(player));
        payload.setAvatarUrl(getPlayerAvatarUrl(player));
        // Chat always targets the main webhook, never the events URL.
        payload.setTargetUrl(webhookUrl);

        // Filtering runs before the format is applied, so text from the format template itself is
        // not filtered.
        String discordContent = formatDiscordMessage(rawMessage);
        // The plain {message} template is skipped as a shortcut, since it would produce the same
        // text.
        if (chatMessageFormat != null && !chatMessageFormat.isEmpty() && !"{message}".equals(chatMessageFormat)) {
            discordContent = chatMessageFormat
                    .replace("{player}", player.getName())
                    .replace("{message}", discordContent);
        }
        payload.setContent(discordContent);

        if (stickersEnabled && stickersSendEmbed && hasStickers) {
            // Only the first sticker in the message gets an embed
            for (Sticker s : stickers) {
                if (!s.isSticker()) continue;
                DiscordWebhookPayload.Embed embed = new DiscordWebhookPayload.Embed();
                String title = (stickersEmbedTitle != null && !stickersEmbedTitle.isEmpty())
                        ? stickersEmbedTitle
                        : "\u2726 Sticker: {name} \u2726";
                // Tags are stripped only from the sticker name. Id and code are inserted raw.
                title = title.replace("{name}", stripTags(s.getName()))
                             .replace("{id}", s.getId())
                             .replace("{code}", s.getCode())
                             .replace("{player}", player.getName());
                embed.setTitle(title);
                embed.setColor(stickersEmbedColor);
                if (stickersShowPlayerAuthor) {
                    embed.setAuthor(player.getName(), getPlayerAvatarUrl(player));
                }
                if (stickersEmbedFooter != null && !stickersEmbedFooter.isEmpty()) {
                    String footer = stickersEmbedFooter
                            .replace("{player}", player.getName())
                            .replace("{name}", stripTags(s.getName()))
                            .replace("{id}", s.getId())
                            .replace("{code}", s.getCode());
                    embed.setFooter(footer, embedFooterIconUrl);
                }
                // Called after the sticker footer is set, so the global footer only applies when
                // stickersEmbedFooter is empty.
                applyGlobalEmbedSettings(embed);

                // When a public HTTP base URL is configured, the image is linked from there and no
                // file is uploaded. For example, a base ending in a slash loses the slash and gets
                // /textures/<id>.png appended.
                String publicHttp = plugin.getConfig().getString("http-server.public-url", "").trim();
                if (!publicHttp.isEmpty()) {
                    if (publicHttp.endsWith("/")) publicHttp = publicHttp.substring(0, publicHttp.length() - 1);
                    embed.setImageUrl(publicHttp + "/textures/" + s.getId() + ".png");
                } else {
                    File imgFile = findStickerFile(s.getId());
                    if (imgFile != null && imgFile.exists()) {
                        // When no file is found, the embed is sent without an image rather than
                        // being skipped.
                        payload.setFileAttachment(imgFile, s.getId() + ".png");
                        embed.setImageUrl("attachment://" + s.getId() + ".png");
                    }
                }

                payload.addEmbed(embed);
                break;
            }
        }

        // Enqueue only; the HTTP request happens later on the worker thread.
        queue.offer(payload);
    }

    public void sendJoinMessage(Player player) {
        if (!isMasterEnabled() || !joinEnabled) return;
        // Counted as the event fires. Whether the joining player is already included depends on
        // when the caller invokes this method.
        int online = Bukkit.getOnlinePlayers().size();
        int max = Bukkit.getMaxPlayers();

        DiscordWebhookPayload payload = new DiscordWebhookPayload();
        payload.setUsername(botName);
        payload.setAvatarUrl(getEffectiveBotAvatarUrl(player));
        // Event messages use the bot name and the events URL, unlike chat, which impersonates the
        // player.
        payload.setTargetUrl(getEffectiveEventsUrl());

        // Either an embed or plain content is built, never both. The embed and plain formats are
        // configured separately.
        if (joinUseEmbed) {
            DiscordWebhookPayload.Embed embed = new DiscordWebhookPayload.Embed();
            String title = joinEmbedTitle
                    .replace("{player}", player.getName())
                    .replace("{online}", String.valueOf(online))
                    .replace("{max}", String.valueOf(max));
            String desc = joinEmbedDesc
                    .replace("{player}", player.getName())
                    .replace("{online}", String.valueOf(online))
                    .replace("{max}", String.valueOf(max));
            embed.setTitle(title);
            embed.setDescription(desc);
            embed.setColor(joinColor);
            if (joinShowAvatar) {
                embed.setThumbnail(getPlayerAvatarUrl(player));
            }
            applyGlobalEmbedSettings(embed);
            payload.addEmbed(embed);
        } else {
            String formatted = joinFormat
                    .replace("{player}", player.getName())
                    .replace("{online}", String.valueOf(online))
                    .replace("{max}", String.valueOf(max));
            payload.setContent(formatted);
        }
        queue.offer(payload);
    }

    public void sendQuitMessage(Player player) {
        if (!isMasterEnabled() || !quitEnabled) return;
        // Subtracts one on the assumption that the leaving player still counts as online, clamped
        // at zero. For example, 10 online gives 9, and 0 online gives 0 instead of -1.
        int online = Math.max(0, Bukkit.getOnlinePlayers().size() - 1);
        int max = Bukkit.getMaxPlayers();

        DiscordWebhookPayload payload = new DiscordWebhookPayload();
        payload.setUsername(botName);
        payload.setAvatarUrl(getEffectiveBotAvatarUrl(player));
        payload.setTargetUrl(getEffectiveEventsUrl());

        if (quitUseEmbed) {
            DiscordWebhookPayload.Embed embed = new DiscordWebhookPayload.Embed();
            String title = quitEmbedTitle
                    .replace("{player}", player.getName())
                    .replace("{online}", String.valueOf(online))
                    .replace("{max}", String.valueOf(max));
            String desc = quitEmbedDesc
                    .replace("{player}", player.getName())
                    .replace("{online}", String.valueOf(online))
                    .replace("{max}", String.valueOf(max));
            embed.setTitle(title);
            embed.setDescription(desc);
            embed.setColor(quitColor);
            if (quitShowAvatar) {
                embed.setThumbnail(getPlayerAvatarUrl(player));
            }
            applyGlobalEmbedSettings(embed);
            payload.addEmbed(embed);
        } else {
            String formatted = quitFormat
                    .replace("{player}", player.getName())
                    .replace("{online}", String.valueOf(online))
                    .replace("{max}", String.valueOf(max));
            payload.setContent(formatted);
        }
        queue.offer(payload);
    }

    /**
     * Empty or null death text is ignored. The text is cleaned of tags and color codes before both
     * {death_message} substitutions.
     */
    public void sendDeathMessage(Player player, String deathMsg) {
        if (!isMasterEnabled() || !deathEnabled) return;
        if (deathMsg == null || deathMsg.isEmpty()) return;
        String clean = stripTags(deathMsg);

        DiscordWebhookPayload payload = new DiscordWebhookPayload();
        payload.setUsername(botName);
        payload.setAvatarUrl(getEffectiveBotAvatarUrl(player));
        payload.setTargetUrl(getEffectiveEventsUrl());

        if (deathUseEmbed) {
            DiscordWebhookPayload.Embed embed = new DiscordWebhookPayload.Embed();
            String title = deathEmbedTitle
                    .replace("{player}", player.getName())
                    .replace("{death_message}", clean);
            String desc = deathEmbedDesc
                    .replace("{player}", player.getName())
                    .replace("{death_message}", clean);
            embed.setTitle(title);
            embed.setDescription(desc);
            embed.setColor(deathColor);
            if (deathShowAvatar) {
                embed.setThumbnail(getPlayerAvatarUrl(player));
            }
            applyGlobalEmbedSettings(embed);
            payload.addEmbed(embed);
        } else {
            String formatted = deathFormat
                    .replace("{player}", player.getName())
                    .replace("{death_message}", clean);
            payload.setContent(formatted);
        }
        queue.offer(payload);
    }

    public void sendAdvancementMessage(Player player, String title, String description, String frameType) {
        if (!isMasterEnabled() || !advancementEnabled) return;
        // A missing title aborts the post. A missing description becomes an empty string and a
        // missing frame becomes Task, so every placeholder always gets a value.
        if (title == null || title.isEmpty()) return;

        String cleanTitle = stripTags(title);
        String cleanDesc = description != null ? stripTags(description) : "";
        String frame = frameType != null ? frameType : "Task";

        DiscordWebhookPayload payload = new DiscordWebhookPayload();
        payload.setUsername(botName);
        payload.setAvatarUrl(getEffectiveBotAvatarUrl(player));
        payload.setTargetUrl(getEffectiveEventsUrl());

        if (advancementUseEmbed) {
            DiscordWebhookPayload.Embed embed = new DiscordWebhookPayload.Embed();
            String embTitle = advancementEmbedTitle
                    .replace("{player}", player.getName())
                    .replace("{title}", cleanTitle)
                    .replace("{description}", cleanDesc)
                    .replace("{frame}", frame);
            String embDesc = advancementEmbedDesc
                    .replace("{player}", player.getName())
                    .replace("{title}", cleanTitle)
                    .replace("{description}", cleanDesc)
                    .replace("{frame}", frame);
            embed.setTitle(embTitle);
            embed.setDescription(embDesc);
            embed.setColor(advancementColor);
            if (advancementShowAvatar) {
                embed.setThumbnail(getPlayerAvatarUrl(player));
            }
            // An empty per-event footer leaves the embed footer unset, so applyGlobalEmbedSettings
            // can add the global footer instead.
            if (advancementEmbedFooter != null && !advancementEmbedFooter.isEmpty()) {
                String footer = advancementEmbedFooter
                        .replace("{player}", player.getName())
                        .replace("{title}", cleanTitle)
                        .replace("{description}", cleanDesc)
                        .replace("{frame}", frame);
                embed.setFooter(footer, embedFooterIconUrl);
            }
            applyGlobalEmbedSettings(embed);
            payload.addEmbed(embed);
        } else {
            String formatted = advancementFormat
                    .replace("{player}", player.getName())
                    .replace("{title}", cleanTitle)
                    .replace("{description}", cleanDesc)
                    .replace("{frame}", frame);
            payload.setContent(formatted);
        }
        queue.offer(payload);
    }

    /**
     * Start notices are queued like other events. Stop notices are posted on the calling thread,
     * which blocks for up to the connect and read timeouts.
     */
    public void sendServerLifecycleMessage(boolean isStart) {
        if (!isMasterEnabled() || !lifecycleEnabled) return;
        String ver = plugin.getDescription().getVersion();
        String text = isStart 
                ? lifecycleStartMsg.replace("{version}", ver) 
                : lifecycleStopMsg.replace("{version}", ver);

        DiscordWebhookPayload payload = new DiscordWebhookPayload();
        payload.setUsername(botName);
        // Unlike other events, this never falls back to a player head. Without a bot avatar, the
        // webhook's own default avatar is used.
        if (botAvatarUrl != null && !botAvatarUrl.isEmpty()) {
            payload.setAvatarUrl(botAvatarUrl);
        }
        payload.setTargetUrl(getEffectiveEventsUrl());

        if (lifecycleUseEmbed) {
            DiscordWebhookPayload.Embed embed = new DiscordWebhookPayload.Embed();
            String title = isStart ? lifecycleStartTitle : lifecycleStopTitle;
            embed.setTitle(title.replace("{version}", ver));
            embed.setDescription(text);
            embed.setColor(isStart ? lifecycleColorStart : lifecycleColorStop);
            applyGlobalEmbedSettings(embed);
            payload.addEmbed(embed);
        } else {
            payload.setContent(text);
        }
        if (isStart) {
            queue.offer(payload);
        } else {
            // On shutdown the queue worker may already be gone, so send synchronously
            try {
                // Same target resolution as the worker loop. It is repeated here because this path
                // bypasses the queue.
                String target = (payload.getTargetUrl() != null && !payload.getTargetUrl().isEmpty()) ?
                        payload.getTargetUrl() : webhookUrl;
                if (target != null && !target.isEmpty()) {
                    executePostTo(target, payload);
                }
            } catch (Throwable t) {
                // Errors are swallowed so that a network failure cannot break the shutdown
                // sequence of the plugin.
                plugin.getLogger().fine("[DiscordWebhook] Shutdown dispatch error: " + t.getMessage());
            }
        }
    }

    /**
     * Runs on the common fork-join pool, because supplyAsync is given no executor. It ignores the
     * enabled flag and the queue and posts straight to the main URL. The returned text uses
     * angle-bracket color tags for display to the sender. A 2xx status counts as success; any
     * other status, or an exception, becomes an error string instead of a failed future.
     */
    public CompletableFuture<String> testWebhook(CommandSender sender) {
        return CompletableFuture.supplyAsync(() -> {
            if (webhookUrl == null || webhookUrl.isEmpty()) {
                return "<red>Error: discord.webhook.url is empty in config.yml! Use <yellow>/vsa discord seturl <URL></yellow> to configure it.</red>";
            }
            long start = System.currentTimeMillis();
            try {
                DiscordWebhookPayload payload = new DiscordWebhookPayload();
                payload.setUsername(botName);
                payload.setAvatarUrl("https://mc-heads.net/avatar/MHF_Steve/128.png");
                payload.setContent("\ud83c\udf89 **VebaStickers Discord Webhook Connected!**\n"
                        + "\u2022 Status: Operational\n"
                        + "\u2022 Emojis: :fire: :star: :heart:\n"
                        + "\u2022 Provider: `" + avatarProvider + "`");

                DiscordWebhookPayload.Embed embed = new DiscordWebhookPayload.Embed();
                embed.setTitle("\u2726 VebaStickers & Emojis Suite \u2726");
                embed.setDescription("The bridge between Minecraft and Discord is operational!\n\u2022 Mode: `" + mode
                        + "`\n\u2022 Chat Mirror: " + (chatEnabled ? "ON" : "OFF"));
                embed.setColor(0x57F287);
                payload.addEmbed(embed);

                int code = executePostTo(webhookUrl, payload);
                // Elapsed time covers the whole request and the draining of the response, not only
                // the network round trip.
                long elapsed = System.currentTimeMillis() - start;

                if (code >= 200 && code < 300) {
                    return "<green>\u2714 Discord Webhook test successful! (HTTP " + code + ", " + elapsed + "ms latency) - Test message dispatched!</green>";
                } else {
                    return "<red>\u2716 Discord Webhook test failed! (HTTP " + code + ", " + elapsed + "ms) - Please verify the Webhook URL.</red>";
                }
            } catch (Exception e) {
                return "<red>\u2716 Discord Webhook test exception: " + e.getMessage() + "</red>";
            }
        });
    }

    /**
     * Flips one setting, writes it back to the config and saves. Lookup ignores case, and several
     * aliases map to the same flag. Unknown names throw before anything is saved. Changes apply to
     * the next send; queued payloads keep what was built when they were created.
     */
    public boolean toggleFeature(String feature) {
        boolean newVal;
        switch (feature.toLowerCase()) {
            case "master":
            case "enabled":
                enabled = !enabled;
                plugin.getConfig().set("discord.webhook.enabled", enabled);
                newVal = enabled;
                break;
            case "chat":
                chatEnabled = !chatEnabled;
                plugin.getConfig().set("discord.webhook.chat.enabled", chatEnabled);
                newVal = chatEnabled;
                break;
            case "stickers":
                stickersEnabled = !stickersEnabled;
                plugin.getConfig().set("discord.webhook.stickers.enabled", stickersEnabled);
                newVal = stickersEnabled;
                break;
            case "emojis":
                emojisEnabled = !emojisEnabled;
                plugin.getConfig().set("discord.webhook.emojis.enabled", emojisEnabled);
                newVal = emojisEnabled;
                break;
            case "join":
                joinEnabled = !joinEnabled;
                plugin.getConfig().set("discord.webhook.events.join.enabled", joinEnabled);
                newVal = joinEnabled;
                break;
            case "quit":
                quitEnabled = !quitEnabled;
                plugin.getConfig().set("discord.webhook.events.quit.enabled", quitEnabled);
                newVal = quitEnabled;
                break;
            case "death":
                deathEnabled = !deathEnabled;
                plugin.getConfig().set("discord.webhook.events.death.enabled", deathEnabled);
                newVal = deathEnabled;
                break;
            case "advancement":
            case "achievement":
                advancementEnabled = !advancementEnabled;
                plugin.getConfig().set("discord.webhook.events.advancement.enabled", advancementEnabled);
                newVal = advancementEnabled;
                break;
            case "lifecycle":
            case "server":
                lifecycleEnabled = !lifecycleEnabled;
                plugin.getConfig().set("discord.webhook.events.server-lifecycle.enabled", lifecycleEnabled);
                newVal = lifecycleEnabled;
                break;
            case "mentions":
                chatFilterMentions = !chatFilterMentions;
                plugin.getConfig().set("discord.webhook.chat.filter-mentions", chatFilterMentions);
                newVal = chatFilterMentions;
                break;
            case "embeds":
                // All five event embed flags are set to the inverse of the join flag, so flags
                // that differed before the toggle end up equal. The join value is reported as the
                // new state.
                boolean currentEmbed = joinUseEmbed;
                joinUseEmbed = !currentEmbed;
                quitUseEmbed = !currentEmbed;
                deathUseEmbed = !currentEmbed;
                advancementUseEmbed = !currentEmbed;
                lifecycleUseEmbed = !currentEmbed;
                plugin.getConfig().set("discord.webhook.events.join.use-embed", joinUseEmbed);
                plugin.getConfig().set("discord.webhook.events.quit.use-embed", quitUseEmbed);
                plugin.getConfig().set("discord.webhook.events.death.use-embed", deathUseEmbed);
                plugin.getConfig().set("discord.webhook.events.advancement.use-embed", advancementUseEmbed);
                plugin.getConfig().set("discord.webhook.events.server-lifecycle.use-embed", lifecycleUseEmbed);
                newVal = joinUseEmbed;
                break;
            case "links":
            case "weblinks":
                chatFilterWebLinks = !chatFilterWebLinks;
                plugin.getConfig().set("discord.webhook.chat.filter-web-links", chatFilterWebLinks);
                newVal = chatFilterWebLinks;
                break;
            case "roles":
            case "rolementions":
                chatFilterRoleMentions = !chatFilterRoleMentions;
                plugin.getConfig().set("discord.webhook.chat.filter-role-mentions", chatFilterRoleMentions);
                newVal = chatFilterRoleMentions;
                break;
            case "users":
            case "usermentions":
                chatFilterUserMentions = !chatFilterUserMentions;
                plugin.getConfig().set("discord.webhook.chat.filter-user-mentions", chatFilterUserMentions);
                newVal = chatFilterUserMentions;
                break;
            case "prefix":
                chatIncludePrefix = !chatIncludePrefix;
                plugin.getConfig().set("discord.webhook.chat.include-prefix", chatIncludePrefix);
                newVal = chatIncludePrefix;
                break;
            case "timestamp":
            case "timestamps":
                embedIncludeTimestamp = !embedIncludeTimestamp;
                plugin.getConfig().set("discord.webhook.embeds.include-timestamp", embedIncludeTimestamp);
                newVal = embedIncludeTimestamp;
                break;
            default:
                throw new IllegalArgumentException("Unknown feature: " + feature);
        }
        // Saves the whole config each time, so other pending in-memory config edits are written as
        // well.
        plugin.saveConfig();
        return newVal;
    }

    /**
     * The URL must not be null because it is trimmed. An empty string disables the bridge through
     * isMasterEnabled on the next send.
     */
    public void setWebhookUrl(String url) {
        this.webhookUrl = url.trim();
        plugin.getConfig().set("discord.webhook.url", this.webhookUrl);
        plugin.saveConfig();
    }

    /**
     * An empty value makes event messages fall back to the main URL.
     */
    public void setEventsWebhookUrl(String url) {
        this.eventsWebhookUrl = url.trim();
        plugin.getConfig().set("discord.webhook.events-url", this.eventsWebhookUrl);
        plugin.saveConfig();
    }

    /**
     * The stored value is upper-cased but not validated. An unrecognised mode behaves like
     * ALL_CHAT.
     */
    public void setMode(String mode) {
        this.mode = mode.toUpperCase();
        plugin.getConfig().set("discord.webhook.mode", this.mode);
        plugin.saveConfig();
    }

    /**
     * Cycles ALL_CHAT to STICKERS_AND_EMOJIS, then to STICKERS_ONLY, then back to ALL_CHAT. Any
     * other current value resets to ALL_CHAT.
     */
    public void cycleMode() {
        if ("ALL_CHAT".equals(mode)) {
            setMode("STICKERS_AND_EMOJIS");
        } else if ("STICKERS_AND_EMOJIS".equals(mode)) {
            setMode("STICKERS_ONLY");
        } else {
            setMode("ALL_CHAT");
        }
    }

    public void setAvatarProvider(String provider) {
        this.avatarProvider = provider.toUpperCase();
        plugin.getConfig().set("discord.webhook.avatar-provider", this.avatarProvider);
        plugin.saveConfig();
    }

    /**
     * Cycles through the four built-in providers. CUSTOM and unknown values reset to MC_HEADS, and
     * CUSTOM is never produced by cycling.
     */
    public void cycleAvatarProvider() {
        switch (avatarProvider) {
            case "MC_HEADS":
                setAvatarProvider("CRAVATAR");
                break;
            case "CRAVATAR":
                setAvatarProvider("MINOTAR");
                break;
            case "MINOTAR":
                setAvatarProvider("VISAGE");
                break;
            case "VISAGE":
                setAvatarProvider("MC_HEADS");
                break;
            default:
                setAvatarProvider("MC_HEADS");
                break;
        }
    }

    public String getWebhookUrl() { 
        return webhookUrl; 
    }

    public String getEventsWebhookUrl() {
        return eventsWebhookUrl;
    }

    public String getBotName() { 
        return botName; 
    }

    public String getBotAvatarUrl() { 
        return botAvatarUrl; 
    }

    public String getAvatarProvider() { 
        return avatarProvider; 
    }

    public String getMode() { 
        return mode; 
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public boolean isChatFilterMentions() {
        return chatFilterMentions;
    }

    public boolean isChatFilterRoleMentions() {
        return chatFilterRoleMentions;
    }

    public String getChatRoleMentionReplacement() {
        return chatRoleMentionReplacement;
    }

    public boolean isChatFilterUserMentions() {
        return chatFilterUserMentions;
    }

    public String getChatUserMentionReplacement() {
        return chatUserMentionReplacement;
    }

    public int getPlayerMaxMessagesWindow() {
        return playerMaxMessagesWindow;
    }

    public int getPlayerRateLimitWindowSeconds() {
        return playerRateLimitWindowSeconds;
    }

    public boolean isChatFilterInvites() {
        return chatFilterInvites;
    }

    public boolean isChatFilterWebLinks() {
        return chatFilterWebLinks;
    }

    public boolean isChatIncludePrefix() {
        return chatIncludePrefix;
    }

    public String getChatUsernameFormat() {
        return chatUsernameFormat;
    }

    public String getChatMessageFormat() {
        return chatMessageFormat;
    }

    public boolean isStickersEnabled() {
        return stickersEnabled;
    }

    public boolean isStickersSendEmbed() {
        return stickersSendEmbed;
    }

    public String getStickersEmbedTitle() {
        return stickersEmbedTitle;
    }

    public boolean isStickersShowPlayerAuthor() {
        return stickersShowPlayerAuthor;
    }

    public String getStickersEmbedFooter() {
        return stickersEmbedFooter;
    }

    public boolean isEmojisEnabled() {
        return emojisEnabled;
    }

    public boolean isJoinEnabled() {
        return joinEnabled;
    }

    public boolean isJoinUseEmbed() {
        return joinUseEmbed;
    }

    public String getJoinEmbedTitle() {
        return joinEmbedTitle;
    }

    public String getJoinEmbedDesc() {
        return joinEmbedDesc;
    }

    public boolean isJoinShowAvatar() {
        return joinShowAvatar;
    }

    public boolean isQuitEnabled() {
        return quitEnabled;
    }

    public boolean isQuitUseEmbed() {
        return quitUseEmbed;
    }

    public String getQuitEmbedTitle() {
        return quitEmbedTitle;
    }

    public String getQuitEmbedDesc() {
        return quitEmbedDesc;
    }

    public boolean isQuitShowAvatar() {
        return quitShowAvatar;
    }

    public boolean isDeathEnabled() {
        return deathEnabled;
    }

    public boolean isDeathUseEmbed() {
        return deathUseEmbed;
    }

    public String getDeathEmbedTitle() {
        return deathEmbedTitle;
    }

    public String getDeathEmbedDesc() {
        return deathEmbedDesc;
    }

    public boolean isDeathShowAvatar() {
        return deathShowAvatar;
    }

    public boolean isAdvancementEnabled() {
        return advancementEnabled;
    }

    public boolean isAdvancementUseEmbed() {
        return advancementUseEmbed;
    }

    public String getAdvancementEmbedTitle() {
        return advancementEmbedTitle;
    }

    public String getAdvancementEmbedDesc() {
        return advancementEmbedDesc;
    }

    public String getAdvancementEmbedFooter() {
        return advancementEmbedFooter;
    }

    public boolean isAdvancementShowAvatar() {
        return advancementShowAvatar;
    }

    public boolean isLifecycleEnabled() {
        return lifecycleEnabled;
    }

    public boolean isLifecycleUseEmbed() {
        return lifecycleUseEmbed;
    }

    public String getLifecycleStartTitle() {
        return lifecycleStartTitle;
    }

    public String getLifecycleStopTitle() {
        return lifecycleStopTitle;
    }

    public boolean isEmbedIncludeTimestamp() {
        return embedIncludeTimestamp;
    }

    public String getEmbedFooterText() {
        return embedFooterText;
    }

    public String getEmbedFooterIconUrl() {
        return embedFooterIconUrl;
    }

    public int getRateLimitDelayMs() {
        return rateLimitDelayMs;
    }

    /**
     * Reports the configured value only. The queue itself was created with a fixed capacity of
     * 500.
     */
    public int getQueueCapacity() {
        return queueCapacity;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Sends one payload and returns the HTTP status. When the payload has an existing attached
     * file, the request is multipart with the JSON in payload_json and the image in files[0];
     * otherwise the JSON is the whole body. Connection and IO failures propagate to the caller as
     * exceptions.
     */
    private int executePostTo(String urlString, DiscordWebhookPayload payload) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        // Non-positive timeouts fall back to 5000 ms, because a value of zero would make
        // HttpURLConnection wait indefinitely.
        conn.setConnectTimeout(connectTimeoutMs > 0 ? connectTimeoutMs : 5000);
        conn.setReadTimeout(readTimeoutMs > 0 ? readTimeoutMs : 5000);
        conn.setRequestProperty("User-Agent", userAgent != null && !userAgent.isEmpty() ? userAgent : "VebaStickers-DiscordBridge/2.0");
        conn.setRequestProperty("Connection", "keep-alive");

        if (payload.getAttachedFile() != null && payload.getAttachedFile().exists()) {
            // Multipart upload: JSON payload part followed by the image file part
            String boundary = "===VebaBoundary" + System.currentTimeMillis() + "===";
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            try (OutputStream os = conn.getOutputStream();
                 PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8), true)) {

                writer.append("--").append(boundary).append("\r\n");
                writer.append("Content-Disposition: form-data; name=\"payload_json\"\r\n");
                writer.append("Content-Type: application/json; charset=UTF-8\r\n\r\n");
                writer.append(payload.toJson()).append("\r\n");
                // The writer must be flushed before raw bytes go to the underlying stream.
                // Otherwise buffered header text could land after the file bytes and corrupt the
                // multipart body.
                writer.flush();

                writer.append("--").append(boundary).append("\r\n");
                writer.append("Content-Disposition: form-data; name=\"files[0]\"; filename=\"")
                      .append(payload.getAttachedFileName()).append("\"\r\n");
                writer.append("Content-Type: image/png\r\n\r\n");
                writer.flush();

                try (FileInputStream fis = new FileInputStream(payload.getAttachedFile())) {
                    byte[] buf = new byte[4096];
                    int r;
                    // Copies the file in 4 KB chunks straight to the socket stream, bypassing the
                    // character writer so the binary data is not re-encoded.
                    while ((r = fis.read(buf)) != -1) {
                        os.write(buf, 0, r);
                    }
                    os.flush();
                }

                // The closing boundary has two trailing dashes and is preceded by CRLF to end the
                // file part.
                writer.append("\r\n").append("--").append(boundary).append("--\r\n");
                writer.flush();
            }
        } else {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] body = payload.toJson().getBytes(StandardCharsets.UTF_8);
            // A fixed length lets the body stream out without the client buffering it to compute
            // Content-Length. The length is the UTF-8 byte count, not the character count.
            conn.setFixedLengthStreamingMode(body.length);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
                os.flush();
            }
        }

        // Blocks until the server answers or the read timeout expires.
        int responseCode = conn.getResponseCode();
        InputStream is = null;
        // Drain the response so the connection can be reused
        try {
            is = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (is != null) {
                byte[] buf = new byte[512];
                while (is.read(buf) != -1) {
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (is != null) {
                try { is.close(); } catch (Throwable ignored2) {}
            }
        }
        return responseCode;
    }

    private String formatDiscordMessage(String text) {
        if (text == null) return "";

        String result = text;

        // Color codes are removed first, so codes placed inside a mention or link cannot stop the
        // later patterns from matching.
        result = result.replaceAll("§[0-9a-fk-orA-FK-OR]", "");

        if (chatFilterRoleMentions) {
            String rep = (chatRoleMentionReplacement != null && !chatRoleMentionReplacement.isEmpty())
                    ? chatRoleMentionReplacement : "[Role Ping Blocked]";
            result = ROLE_MENTION_PATTERN.matcher(result).replaceAll(rep);
        }

        if (chatFilterUserMentions) {
            String rep = (chatUserMentionReplacement != null && !chatUserMentionReplacement.isEmpty())
                    ? chatUserMentionReplacement : "[User Ping Blocked]";
            result = USER_MENTION_PATTERN.matcher(result).replaceAll(rep);
        }

        // Channel and slash-command mentions are always neutralised, with no config switch.
        result = CHANNEL_MENTION_PATTERN.matcher(result).replaceAll("[Channel]");
        result = result.replaceAll("</[a-zA-Z0-9_-]+:[0-9]+>", "[Slash Command]");

        if (chatFilterMentions) {
            // Insert a zero-width space so @everyone / @here do not ping
            result = EVERYONE_HERE_PATTERN.matcher(result).replaceAll(mr -> {
                String g = mr.group();
                return "@\u200b" + g.substring(1);
            });
        }

        if (chatFilterInvites) {
            String rep = (chatDiscordInviteReplacement != null && !chatDiscordInviteReplacement.isEmpty())
                    ? chatDiscordInviteReplacement : "[Blocked Invite]";
            // Invites are replaced before generic links, so with both filters on, an invite gets
            // the invite replacement rather than the link replacement.
            result = DISCORD_INVITE_PATTERN.matcher(result).replaceAll(rep);
        }

        if (chatFilterWebLinks) {
            String rep = (chatWebLinkReplacement != null && !chatWebLinkReplacement.isEmpty())
                    ? chatWebLinkReplacement : "[Link Removed]";
            result = WEB_LINK_PATTERN.matcher(result).replaceAll(rep);
        }

        if (emojisEnabled) {
            // The private-use scan is a cheap pre-check that avoids looping over every sticker
            // when the text has no custom glyphs.
            if (containsPuaChar(result) && plugin.getStickerManager() != null) {
                for (Sticker s : plugin.getStickerManager().getAllStickers()) {
                    if (!s.getUnicode().isEmpty() && result.contains(s.getUnicode())) {
                        // Replacement precedence: the custom mapping for the lower-cased sticker
                        // id, then the sticker's fallback character, then its code.
                        String replacement = customEmojiMap.get(s.getId().toLowerCase());
                        if (replacement == null) {
                            replacement = s.getFallbackChar().isEmpty() ? s.getCode() : s.getFallbackChar();
                        }
                        result = result.replace(s.getUnicode(), replacement);
                    }
                }
            }

            if (!customEmojiMap.isEmpty()) {
                for (Map.Entry<String, String> entry : customEmojiMap.entrySet()) {
                    // Shortcodes use the key in colons. Because keys were lower-cased at load,
                    // only lower-case shortcodes match. A replacement value that itself contains
                    // :key: for a later entry may be replaced again, depending on iteration order.
                    result = result.replace(":" + entry.getKey() + ":", entry.getValue());
                }
            }
        }

        // Discord message content limit
        if (result.length() > 2000) {
            // Cut to 1997 characters plus three dots, exactly 2000. For example, a 2500-character
            // message keeps its first 1997 characters.
            result = result.substring(0, 1997) + "...";
        }

        return result;
    }

    /**
     * Searches the item sticker textures, then the font sticker textures, then the font emoji
     * textures under the plugin data folder, and returns the first match or null.
     */
    private File findStickerFile(String stickerId) {
        File f1 = new File(plugin.getDataFolder(), "resource_pack/assets/minecraft/textures/item/stickers/" + stickerId + ".png");
        if (f1.exists()) return f1;
        File f2 = new File(plugin.getDataFolder(), "resource_pack/assets/minecraft/textures/font/stickers/" + stickerId + ".png");
        if (f2.exists()) return f2;
        File f3 = new File(plugin.getDataFolder(), "resource_pack/assets/minecraft/textures/font/emojis/" + stickerId + ".png");
        if (f3.exists()) return f3;
        return null;
    }

    private String stripTags(String text) {
        // Removes angle-bracket tags first, then section-sign color codes, then trims. The
        // argument must not be null.
        return text.replaceAll("<[^>]*>", "").replaceAll("§[0-9a-fk-orA-FK-OR]", "").trim();
    }

    // Checks for characters in the Unicode Private Use Area, where custom font glyphs live
    private static boolean containsPuaChar(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Checks single UTF-16 units from U+E000 to U+F8FF. Supplementary private-use planes
            // are stored as surrogate pairs and are not detected.
            if (c >= '\uE000' && c <= '\uF8FF') return true;
        }
        return false;
    }

    public void shutdown() {
        // Interrupts the worker without draining the queue, so payloads still waiting are never
        // sent. The stop notice avoids this by posting synchronously.
        executor.shutdownNow();
    }
}
